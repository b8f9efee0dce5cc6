/*
 * Sends a full update of an existing user address and reports the outcome. Success also requires
 * the returned id to be nonzero. On failure, after isTokenValid, the first message from the listed
 * field keys is returned with status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class ModifyUserAddressLoader extends BaseLoader {

    final long idAddress, colId;
    final String addressName, streetName, numExt, numInt, street1, street2, reference;
    final boolean corner;
    final double latitude, longitude;

    /**
     * idcol becomes colId. It is passed to the request after street2 and before reference,
     * matching this parameter order.
     */
    public ModifyUserAddressLoader(Context context, long idAddress, String name, String street, String num_ext, String num_int,
                                   boolean corner, String street1, String street2, long idcol, String reference, double latitude, double longitud) {
        super(context);
        this.idAddress = idAddress;
        this.addressName = name;
        this.streetName = street;
        this.numExt = num_ext;
        this.numInt = num_int;
        this.corner = corner;
        this.street1 = street1;
        this.street2 = street2;
        this.colId = idcol;
        this.reference = reference;
        this.latitude = latitude;
        this.longitude = longitud;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {

        String result = NetworkOperations.modifyUserAddressPut(idAddress, addressName, streetName, numExt, numInt,
                corner, street1, street2, colId, reference, latitude, longitude, context);

        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");

        if (success) {
            long addressId = serverResponse.getLong("id");
            // A status-0 reply whose id is 0 still yields operation_status 1. No
            // error_message_first is set in that case.
            bundle.putInt("operation_status", (addressId != 0) ? 0 : 1);
        } else {
            if (isTokenValid(serverResponse.toString(), bundle)) {
                // These are the keys handed to getErrorMessage to find the error text, in this
                // order.
                String error = getErrorMessage(serverResponse, "point", "street", "street1", "id", "numext");
                bundle.putString("error_message_first", error);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
