/*
 * Asks the server to remove a product from the user's favourites and records the outcome in the
 * caller's Bundle. A request_status_code of 0 gives operation_status 0; otherwise, if isTokenValid
 * returns true, the server's detail text becomes the error and operation_status is 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class RemoveFavoriteLoader extends BaseLoader {

    final long productId;

    public RemoveFavoriteLoader(Context context, long productId) {
        super(context);
        this.productId = productId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle data) throws IOException,

            JSONException, GeneralSecurityException {

        String responseString = NetworkOperations.removeFavourite(this.productId, this.context);
        JSONObject responseObj = new JSONObject(responseString);

        int requestStatusCode = responseObj.getInt("request_status_code");
        boolean requestOK = (requestStatusCode == 0);

        // server_response is parsed only on failure, so a success reply needs no such key.
        if (requestOK) {
            data.putInt("operation_status", 0);
        } else {
            JSONObject serverResponseObj = responseObj.getJSONObject("server_response");
            boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
                String errorMessage = serverResponseObj.getString("detail");
                // Brackets and double quotes are removed, so a detail of ["Not found"] becomes Not
                // found.
                errorMessage = errorMessage.replace("[", "");
                errorMessage = errorMessage.replace("]", "");
                errorMessage = errorMessage.replace("\"", "");
                data.putString("error_message_first",
                        errorMessage);
                data.putInt("operation_status", 1);
            }
        }

        return data;

    }
}
