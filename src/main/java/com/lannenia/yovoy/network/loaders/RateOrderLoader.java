/*
 * Submits a rating and comment for an order and reports the outcome in the caller's Bundle. A
 * request_status_code of 0 gives operation_status 0 plus the rating; otherwise, if isTokenValid
 * returns true, an error message and operation_status 1 are added.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class RateOrderLoader extends BaseLoader {


    private final long orderId;
    private final int rating;
    private final String comment;


    public RateOrderLoader(Context context, long order_id, int rating, String comment) {
        super(context);
        this.orderId = order_id;
        this.comment = comment;
        this.rating = rating;
    }


    @Override
    public Bundle internalLoadInBackground(Bundle data) throws IOException, JSONException, GeneralSecurityException {

        String responseString = NetworkOperations.rateService(this.orderId,
                this.rating, this.comment, this.context);

        JSONObject responseObj = new JSONObject(responseString);

        int requestStatusCode = responseObj.getInt("request_status_code");
        boolean requestOK = (requestStatusCode == 0);

        JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

        if (requestOK) {
            // The rating stored is the one this loader sent, not a value read back from the
            // server.
            data.putInt("rating", rating);
            data.putInt("operation_status", 0);

        } else {

			 boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
                String errorMessage;

                // This is a substring search over the whole serialized response, so the word
                // service anywhere in a key or a message selects getErrorMessage; otherwise the
                // first entry of the rate array is taken.
                if(serverResponseObj.toString().contains("service"))
                    errorMessage = getErrorMessage(serverResponseObj,
                            "service");
                else
                    errorMessage = serverResponseObj.getJSONArray("rate").getString(0);

				// Brackets and double quotes are stripped from either message, so text like ["Too
				// late"] becomes Too late.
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
