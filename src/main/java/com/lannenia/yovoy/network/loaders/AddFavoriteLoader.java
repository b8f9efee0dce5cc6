package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * <p>{@link AddFavoriteLoader} is an asynchronous wrapper that executes the network connection
 * which allows adding a new product as a favorite</p>
 */
public class AddFavoriteLoader extends BaseLoader {

    final long productId;
    final long clientId;

    /**
     * <p>Constructs the {@link AddFavoriteLoader} object and initializes the values of
     * the client and product.</p>
     *
     * @param context the context, used to retrieve the service list and access the network.
     */
    public AddFavoriteLoader(Context context, long clientId, long productId) {
        super(context);
        this.productId = productId;
        this.clientId = clientId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addFavourite(clientId, productId, context);
        JSONObject jsonObject = new JSONObject(response);
        // A request_status_code of 0 means success, reported as operation_status 0.
        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        if (requestWasSuccessful) {
            initialBundle.putInt("operation_status", 0);
        } else {
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            // On a 401, isTokenValid has already set operation_status 5. Any other failure reports
            // status 1 with the server's "non_field_errors" text.
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                String errorMessage = getErrorMessage(serverResponse, NON_FIELD_ERROR);
                initialBundle.putString("error_message_first", errorMessage);
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }
}
