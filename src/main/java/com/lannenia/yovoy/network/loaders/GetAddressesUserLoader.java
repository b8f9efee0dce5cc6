/*
 * Loads the current user's address list, with no id passed, from the results array inside
 * server_response. It keeps only entries whose is_deleted is false, stored as Address parcelables
 * under user_addresses. On failure it expects server_response to hold a results object with a
 * detail message. After isTokenValid accepts the response, that message is cleaned and stored with
 * operation_status 1.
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
public class GetAddressesUserLoader extends BaseLoader {


    public GetAddressesUserLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.retrieveUserAddress(context);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);
        requestSuccess = jsonObject.getInt("request_status_code") == 0;

        // This is read before branching, so both success and failure replies must contain a
        // server_response object.
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestSuccess) {

            JSONArray addressesJSONArray = serverResponse.getJSONArray("results");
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
                // Every key, including those of the nested col_detail object, is read before the
                // deleted check, so a deleted entry must still carry all of them.
                boolean isDeleted = addressObject.getBoolean("is_deleted");
                JSONObject colDetailNode = addressObject.getJSONObject("col_detail");
                long colDetailId = colDetailNode.getLong("id");
                String colDetailName = colDetailNode.getString("name");
                String colDetailPoint = colDetailNode.getString("point");
                String addressName = addressObject.getString("name");
                Address mAddress = null;
                // The literal false matches isDeleted, because this branch runs only for entries
                // that are not deleted.
                if (!isDeleted) {
                    mAddress = new Address(addressId, addressName, streetName, numExt, numInt, corner, street1,
                            street2, reference, point, false, colDetailId, colDetailName, colDetailPoint);
                    addressArrayList.add(mAddress);
                }

            }
            bundle.putParcelableArrayList("user_addresses", addressArrayList);
            bundle.putInt("operation_status", 0);

        } else {
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                // On failure, results is an object rather than the array seen on success, and its
                // detail text is cleaned so that ["Not found."] becomes Not found.
                JSONObject errorObject =  serverResponse.getJSONObject("results");
                String errorMessage = errorObject.getString("detail");
                errorMessage=errorMessage.replace("[", "").replace("]","").replace("\"","");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
