/*
 * Logs in with email and password. On success it saves the user id, auth token and
 * email-validation flag through NetworkUtils and clears the social-login marker. The id and
 * is_valid_mail flag are returned with operation_status 0. Errors are read from non_field_errors,
 * stripped of brackets and quotes, and returned with status 1, with no isTokenValid check.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class LoginLoader extends BaseLoader {

    final String email, password;

    public LoginLoader(Context context, String email, String password) {
        super(context);
        this.email = email;
        this.password = password;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.login(email, password, context);

        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        // The four values are read before any is stored, so a malformed reply throws before the
        // session changes.
        if (success) {
            long userId = serverResponse.getLong("id");
            String authToken = serverResponse.getString("auth_token");
            boolean hasValidatedCode = serverResponse.getBoolean("validation_email");
            boolean validEmail = serverResponse.getBoolean("is_valid_mail");
            NetworkUtils.setUserId(userId, context);
            NetworkUtils.setAuthorizationToken(authToken, context);
            NetworkUtils.setCodeValidated(hasValidatedCode, context);

            bundle.putBoolean("facebook_valid_email", validEmail);
            bundle.putLong("id", userId);
            // Passing false replaces a true value left by an earlier Facebook or Google login.
            NetworkUtils.setLoggedViaSocial(false, context);
            bundle.putInt("operation_status", 0);
        } else {
            // For example, ["Unable to log in."] becomes Unable to log in.
            String errorMessage = serverResponse.getString("non_field_errors");
            errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
            bundle.putString("error_message_first", errorMessage);
            bundle.putInt("operation_status", 1);
        }
        return bundle;
    }
}
