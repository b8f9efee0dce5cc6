/*
 * Sends a quantity change or deletion for one basket entry of a client and reports only the
 * outcome. On success it writes status 0. On failure, after isTokenValid returns true, it writes
 * getErrorMessage's detail text with status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class ModifyShoppingCartLoader extends BaseLoader {

    final long basketId;
    final int quantity;
    final boolean delete;
    final long clientId;

    /**
     * clientId comes before basketId here, and both are longs, so swapping them still compiles.
     */
    public ModifyShoppingCartLoader(Context context, long clientId, long basketId, int quantity, boolean delete) {
        super(context);
        this.basketId = basketId;
        this.quantity = quantity;
        this.delete = delete;
        this.clientId = clientId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        // quantity and the delete flag are always sent together; this loader does not check them.
        String result = NetworkOperations.modifyShoppingCart(context, clientId, basketId, quantity,delete);
        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        if (success)
            bundle.putInt("operation_status", 0);
        else {
            // server_response is read only on failure, so a success reply without it still works.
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
