/*
 * Cancels an order with a comment through the server and maps the reply into the result bundle: 0
 * on success, 1 with a message taken from "description", or 5 set by isTokenValid when the server
 * answers 401. It runs inside BaseLoader.loadInBackground, which adds the offline and exception
 * codes.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class CancelOrderLoader extends BaseLoader{

    private final long orderId;
    private final String comment;

    public CancelOrderLoader(Context context, long orderId, String comment) {
        super(context);
        this.orderId = orderId;
        this.comment = comment;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.cancelService(orderId, comment, context);
        JSONObject rootNode = new JSONObject(response);
        boolean requestWasSuccessful = rootNode.getInt("request_status_code") == 0;
        // Read before the branch, so a reply without "server_response" throws even on success,
        // which BaseLoader turns into status 3.
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestWasSuccessful) {
            initialBundle.putInt("operation_status", 0);
        } else {
            // When the token is rejected, isTokenValid has already stored status 5 and no error
            // message is added.
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                String errorMessage = getErrorMessage(serverResponse, "description");
                initialBundle.putString("error_message_first", errorMessage);
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }

}
