package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 *
 * <p>{@link AddNoServiceLoader} class is an {@link SupportBaseLoader} class that allows the setup of
 * parameters required to execute the network operation which allows adding a new point to be included
 * into Yo Voy's service</p>
 */
public class AddNoServiceLoader extends SupportBaseLoader {

    final String email;
    final double latitude;
    final double longitude;
    final String suggestion;

    /**
     * Constructor for the <code>AddNoServiceLoader</code> object which initializes all the
     * fields of the object required to execute the network operation.
     *
     * @param context    the context, used to retrieve the service list and access the network
     * @param email      the user's email of account.
     * @param latitude   the latitude for the new service point.
     * @param longitude  the longitude for the new service point
     * @param suggestion the suggestion given by the customer about a point in which the client may want service
     */
    public AddNoServiceLoader(Context context, String email, double latitude, double longitude, String suggestion) {
        super(context);
        this.email = email;
        this.latitude =latitude;
        this.longitude = longitude;
        this.suggestion = suggestion;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addNoService(email, latitude, longitude, suggestion);
        JSONObject jsonObject = new JSONObject(response);

        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        // server_response is read before branching, so a response without it throws JSONException
        // even when the request succeeded.
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestWasSuccessful) {
            // The values are not kept. getString throws if "email" or "point" is missing, so such
            // a response is never reported as success.
            serverResponse.getString("email");
            serverResponse.getString("point");
            initialBundle.putInt("operation_status", 0);
        } else {
            // A 401 leaves operation_status 5 from isTokenValid. Otherwise the message comes from
            // the "email" field, or the generic text if that field is absent.
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                String errorMessage = getErrorMessage(serverResponse, "email");
                initialBundle.putString("error_message_first", errorMessage);
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }

}
