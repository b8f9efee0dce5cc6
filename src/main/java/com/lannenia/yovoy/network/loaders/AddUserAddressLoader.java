package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Loader that add the address that a user has added into the server
 */
public class AddUserAddressLoader extends BaseLoader{

    final String addressName;
    final String streetName;
    final String numExt;
    final String numInt;
    final boolean corner;
    final String street1;
    final String street2;
    final long colId;
    final String reference;
    final double latitude;
    final double longitude;

    /**
     * Constructs the loader instance and retrieves all the input data required to execute the network connection.
     *
     * @param context the context, used to retrieve the service list and access the network.
     * @param addressName the name of the address that the user has chosen
     * @param streetName the street name
     * @param numExt the exterior number
     * @param numInt the interior number
     * @param corner indicates whether the address is near a corner
     * @param street1 the first cross street
     * @param street2 the second cross street
     * @param colId the ID of the neighborhood for the address.
     * @param reference references near the location to provide ease of access to clients or Shoppers.
     * @param latitude the latitude for the new address.
     * @param longitude the longitude for the new address
     */
    public AddUserAddressLoader(Context context, String addressName, String streetName, String numExt, String numInt, boolean corner,
                                String street1, String street2, long colId, String reference, double latitude, double longitude) {
        super(context);
        this.addressName = addressName;
        this.streetName = streetName;
        this.numExt = numExt;
        this.numInt = numInt;
        this.corner = corner;
        this.street1 = street1;
        this.street2 = street2;
        this.colId = colId;
        this.reference = reference;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addUserAddress(addressName, streetName, numExt, numInt, corner, street1, street2, colId, reference, latitude, longitude, context);
        JSONObject jsonObject = new JSONObject(response);
        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        // Success needs both request_status_code 0 and a positive "id".
        if (requestWasSuccessful) {
            long id = serverResponse.getLong("id");
            // An id of 0 or below is reported as operation_status 1 with no error message, so
            // callers must allow for a missing error_message_first.
            if(id > 0)
                initialBundle.putInt("operation_status", 0);
            else
                initialBundle.putInt("operation_status", 1);
        } else {
            // A 401 leaves operation_status 5 from isTokenValid and skips the error fields.
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                // The first of these keys found as a whole word in the response supplies the
                // message, so their order sets which field error is shown.
                String errorMessage = getErrorMessage(serverResponse, "point", "street1", "street", "id", "numext");
                initialBundle.putString("error_message_first", errorMessage);
                // The raw response is also passed on so callers can show errors for every field,
                // not just the first one.
                initialBundle.putString("error_message_full", serverResponse.toString());
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }

}
