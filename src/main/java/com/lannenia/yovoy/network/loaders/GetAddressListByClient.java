/*
 * Fetches the addresses belonging to the client id given at construction. On success,
 * server_response is itself a JSON array. Each element is parsed into Address fields, and only
 * entries not flagged is_deleted are collected under user_addresses with operation_status 0. On
 * failure, server_response is an object. After isTokenValid accepts it, the detail message is
 * extracted and cleaned, and operation_status is set to 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Loads an address user list as a parcelable array list
 */
public class GetAddressListByClient extends BaseLoader {

    public GetAddressListByClient(Context context, long clientId) {
        super(context);
        this.clientId = clientId;
    }

    /**
     * The field is declared after the constructor, but it is final and assigned there before any
     * load runs.
     */
    final long clientId;

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.getAddressByClient(context, clientId);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);
        requestSuccess = jsonObject.getInt("request_status_code") == 0;

        if (requestSuccess) {
            // In this reply, the array is server_response directly. GetAddressesUserLoader instead
            // reads a results array nested inside a server_response object.
            JSONArray addressesJSONArray = jsonObject.getJSONArray("server_response");
            ArrayList<Address> addressArrayList = new ArrayList<>();
            for (int i = 0; i < addressesJSONArray.length(); i++) {
                JSONObject addressObject = addressesJSONArray.getJSONObject(i);
                long addressId = addressObject.getLong("id");
                String streetName = addressObject.getString("street");
                String numExt = addressObject.getString("numext");
                String numInt = addressObject.getString("numint");
                boolean corner = addressObject.getBoolean("corner");
                String street1 = addressObject.getString("street1");
                String street2 = addressObject.getString("street2");
                String reference = addressObject.getString("reference");
                String point = addressObject.getString("point");
                // Every field, including the nested col_detail id, name and point, is read before
                // the deleted check. A deleted entry must therefore still contain all of these
                // keys for parsing to succeed.
                boolean isDeleted = addressObject.getBoolean("is_deleted");
                JSONObject colDetailNode = addressObject.getJSONObject("col_detail");
                long colDetailId = colDetailNode.getLong("id");
                String colDetailName = colDetailNode.getString("name");
                String colDetailPoint = colDetailNode.getString("point");
                String addressName = addressObject.getString("name");
                Address mAddress = null;
                // Deleted addresses are skipped and the rest keep server order. The isDeleted
                // passed to Address is always false on this path.
                if (!isDeleted) {
                    mAddress = new Address(addressId, addressName, streetName, numExt, numInt, corner, street1,
                            street2, reference, point, isDeleted, colDetailId, colDetailName, colDetailPoint);
                    addressArrayList.add(mAddress);
                }

            }
            bundle.putParcelableArrayList("user_addresses", addressArrayList);
            bundle.putInt("operation_status", 0);

        } else {
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                // getErrorMessage's result is cleaned of brackets and quotes, so ["Not found."]
                // ends up as Not found.
                errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
