/*
 * Asks the server for a client's delivery price, either to a saved address or to a coordinate
 * pair. It stores the returned "deliveryprice", or an error message, in the caller's Bundle. The
 * constructor chosen fixes which target is used, and the unused one holds -1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Obtains the delivery cost
 * */
public class GetDeliveryCostLoader extends BaseLoader {

    /**
     * This is -1 when built from coordinates, and latitude and longitude are -1 when built from an
     * address id. All four values are passed to getDeliveryCost, which receives both targets.
     */
    final long addressId;
    final double latitude;
    final double longitude;
    final long clientId;

    /**
     * Constructor
     * @param context the application context
     * @param addressId the address id
     */
    public GetDeliveryCostLoader(final Context context, final long clientId, final long addressId){
        super(context);
        this.addressId = addressId;
        this.latitude = -1;
        this.longitude = -1;
        this.clientId = clientId;
    }

    /**
     * Constructor
     * @param context the application context
     * @param latitude the latitude target
     * @param longitude the longitude target
     * */
    public GetDeliveryCostLoader(final Context context, final long clientId, final double latitude,
                                 final double longitude){
        super(context);
        this.addressId = -1;
        this.latitude = latitude;
        this.longitude = longitude;
        this.clientId = clientId;
    }

    /**
     * Mutates and returns the given Bundle; success adds "deliveryprice" and status 0.
     */
    @Override
    public Bundle internalLoadInBackground(final Bundle args) throws IOException,
            JSONException, GeneralSecurityException{
        final Bundle results;
        String response;
        JSONObject responseJSON;
        JSONObject serverResponse;
        boolean requestSuccess;

        results = args;
        response = NetworkOperations.getDeliveryCost(clientId, addressId,latitude, longitude, context);
        responseJSON = new JSONObject(response);
        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        serverResponse = responseJSON.getJSONObject("server_response");

        if(requestSuccess){
            final double deliveryCost;

            deliveryCost = serverResponse.getDouble("deliveryprice");

            results.putDouble("deliveryprice", deliveryCost);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{
            final boolean isValid;

            isValid = isTokenValid(serverResponse.toString(), results);
            if(isValid){
                final String message;

                // Unlike the list loaders, the message comes from the server reply:
                // getErrorMessage is given server_response and the keys "detail" and "id_address".
                message = getErrorMessage(serverResponse, "detail", "id_address");
                results.putString("error_message_first", message);
                results.putInt("operation_status", 1);
            }
        }

        return results;
    }

}
