/*
 * Exchanges a Google access token for an app session. On success it persists the auth token,
 * email-validation flag and user id, marks the login as social through NetworkUtils, and returns
 * the id and is_valid_mail. On failure the non_field_errors text, cleaned of brackets and quotes,
 * is returned with status 1 without calling isTokenValid.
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

public class LoginGoogleLoader extends BaseLoader {

    private final String accessToken;

    public LoginGoogleLoader(Context context, String accessToken) {
        super(context);
        this.accessToken = accessToken;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.loginGoogle(accessToken, context);
        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        // Every field is read before the first NetworkUtils write, so a missing key leaves stored
        // session data untouched.
        if (success) {
            long userId = serverResponse.getLong("id");
            String authToken = serverResponse.getString("auth_token");
            boolean hasValidatedCode = serverResponse.getBoolean("validation_email");
            boolean validEmail = serverResponse.getBoolean("is_valid_mail");
            NetworkUtils.setAuthorizationToken(authToken, context);
            NetworkUtils.setCodeValidated(hasValidatedCode, context);
            NetworkUtils.setUserId(userId, context);

            // The shared facebook_valid_email key holds Google's is_valid_mail too, matching the
            // other login loaders.
            bundle.putBoolean("facebook_valid_email", validEmail);
            bundle.putLong("id", userId);
            NetworkUtils.setLoggedViaSocial(true, context);
            bundle.putInt("operation_status", 0);
        } else {
            // A failure reply lacking non_field_errors throws. For example, ["Bad token"] becomes
            // Bad token.
            String errorMessage = serverResponse.getString("non_field_errors");
            errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
            bundle.putString("error_message_first", errorMessage);
            bundle.putInt("operation_status", 1);
        }
        return bundle;
    }
}
