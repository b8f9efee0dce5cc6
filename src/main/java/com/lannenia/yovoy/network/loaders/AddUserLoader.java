package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Loader that start the connection for when  a user tries to add a new account for using YoVoy service.
 */
public class AddUserLoader extends BaseLoader {
    /**
     * Holds the same context that was passed to the base class.
     */
    private Context context;
    final String email;
    final String password;

    /**
     * <p>Constructor for {@link AddUserLoader} class which uses the <code>context</code> attribute to retrieve the service list and access the network.</p>
     *
     * @param context The context, used to retrieve the service list and access the network.
     */
    public AddUserLoader(Context context, String email, String password) {
        super(context);
        this.context = context;
        this.email = email;
        this.password = password;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addUser(email, password, context);
        JSONObject jsonObject = new JSONObject(response);
        // No isTokenValid check is made here because no token exists yet; every failure, including
        // a 401, is reported as operation_status 1.
        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestWasSuccessful) {
            // All five values are read before anything is stored. If one is missing, getter throws
            // and no partial account state is saved.
            long id = serverResponse.getLong("id");
            String token = serverResponse.getString("auth_token");
            String returnedEmail = serverResponse.getString("email");
            boolean termsAccepted = serverResponse.getBoolean("terms_accepted");
            boolean codeValidated = serverResponse.getBoolean("validation_email");
            initialBundle.putLong("id", id);
            initialBundle.putString("email", returnedEmail);
            NetworkUtils.setUserId(id, context);
            NetworkUtils.setCodeValidated(codeValidated, context);
            NetworkUtils.setReadTermsService(termsAccepted, context);
            NetworkUtils.setAuthorizationToken(token, context);
            initialBundle.putInt("operation_status", 0);
        } else {
            // The first of these keys present, in this order, supplies the message. The full
            // response is passed on as well.
            String errorMessage = getErrorMessage(serverResponse, "email", "password", "terms_accepted");
            initialBundle.putString("error_message_first", errorMessage);
            initialBundle.putString("error_message_full", serverResponse.toString());
            initialBundle.putInt("operation_status", 1);
        }
        return initialBundle;
    }
}
