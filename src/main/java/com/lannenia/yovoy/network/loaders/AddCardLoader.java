package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * The <code>AddCardLoader</code> class is an asynchronous class used for the execution of
 * the network operation of addition of a credit card.
 */
public class AddCardLoader  extends BaseLoader {

    final String cardToken;
    final String cardType;
    final String cardName;

    /**
     * Constructs the <code>AddCardLoader</code> object and initializes all the input data
     *
     * @param context  the context, used to retrieve the service list and access the network
     * @param cardToken the unique token which identify a user's card.
     * @param cardType the card's brand
     * @param cardName the name of the card
     */
    public AddCardLoader(Context context, String cardToken, String cardType, String cardName) {
        super(context);
        this.cardToken = cardToken;
        this.cardType = cardType;
        this.cardName = cardName;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addCard(context, cardToken, cardType, cardName);
        JSONObject jsonObject = new JSONObject(response);
        // A request_status_code of 0 means success, reported as operation_status 0.
        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        if (requestWasSuccessful) {
            initialBundle.putInt("operation_status", 0);
        } else {
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            // On a 401, isTokenValid sets operation_status 5 and no message is added. Any other
            // failure gives operation_status 1 with the first "detail" message.
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                initialBundle.putString("error_message_first", errorMessage);
                initialBundle.putInt("operation_status", 1);
            }
        }
        // This is the same bundle BaseLoader passed in; a 401 leaves only status 5 in it.
        return initialBundle;
    }
}
