/*
 * Deletes one user address by id through NetworkOperations.modifyUserAddressDelete and reports the
 * result in the bundle. On failure it reads the "detail" field directly instead of calling
 * getErrorMessage, cleans it, and sets operation_status 1 once isTokenValid accepts the response.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Deletes a address and returns a bundle
 */
public class DeleteUserAddressLoader extends BaseLoader {

    final long idAddress;

    public DeleteUserAddressLoader(Context context, @NonNull long idAddress) {
        super(context);
        this.idAddress = idAddress;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException,
            GeneralSecurityException {
        String result = NetworkOperations.modifyUserAddressDelete(idAddress, context);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;
        // This is read before branching, so even a successful reply must contain a server_response
        // object.
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestSuccess) {
            bundle.putInt("operation_status", 0);
        } else {
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = serverResponse.getString("detail");
                // This strips array brackets and quotes, so ["Not found."] becomes Not found.
                errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
                bundle.putInt("operation_status", 1);
                bundle.putString("error_message_first", errorMessage);
            }
        }
        return bundle;
    }
}
