/*
 * Requests deletion of the card whose id was given at construction. It reports operation_status 0
 * when request_status_code is 0. server_response is read only on failure. There, after
 * isTokenValid accepts it, getErrorMessage extracts the "detail" text and the status becomes 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Loads a bundle after a delete card request is made
 */
public class DeleteCardLoader extends BaseLoader {

    private final long cardId;

    public DeleteCardLoader(Context context, long cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {

        String result = NetworkOperations.deleteCard(context, cardId);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;

        if (requestSuccess) {

            bundle.putInt("operation_status", 0);
        } else {
            // A successful reply is not inspected beyond its status code, so server_response is
            // parsed only on this path.
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                bundle.putString("error_message_first", errorMessage);

                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
