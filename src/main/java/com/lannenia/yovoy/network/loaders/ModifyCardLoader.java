/*
 * Sends a card update and reports only an operation status, reading no data from a successful
 * reply. On failure the server response goes through isTokenValid. Only then is the message from
 * getErrorMessage on detail written with status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class ModifyCardLoader extends BaseLoader {

    final long cardId;
    final String cardToken, cardType, cardName;

    /**
     * The constructor takes the token before the type, while the network call below takes the type
     * first.
     */
    public ModifyCardLoader(Context context, long cardId, String cardToken,String cardType,String cardName) {
        super(context);
        this.cardId = cardId;
        this.cardToken = cardToken;
        this.cardType = cardType;
        this.cardName = cardName;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.modifyCard(context, cardId, cardType, cardToken, cardName);
        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        if (success)
            bundle.putInt("operation_status", 0);
        else {
            // server_response is read only on failure, so a successful reply need not contain it.
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
