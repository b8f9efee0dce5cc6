/*
 * Fetches the clients of one client type near a latitude/longitude pair and converts the
 * server_response array into Client objects in the caller's Bundle. It follows the same flow as
 * the other loaders here: one NetworkOperations.getClientsType call, then a request_status_code
 * check. After that it runs either a parse loop or the isTokenValid check followed by a "no items
 * found" message. Location and type are fixed at construction.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Client;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Used to obtain the clients of a given client type
 * */
public class GetClientsTypeLoader extends BaseLoader {

    final double latitude;
    final double longitude;
    /**
     * This is passed to the server as a String, while each returned client's own type is read as a
     * long from "client_type".
     */
    final String clientType;

    /**
     * Constructor
     * @param context the application context
     */
    public GetClientsTypeLoader(final Context context, final double latitude,
                                final double longitude, final String clientType){
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
        this.clientType = clientType;
    }

    /**
     * Mutates and returns the given Bundle. Success puts "clients_list" with "operation_status" 0.
     * A failed request with a valid token puts "error_message_first" and 1; otherwise nothing is
     * added here.
     */
    @Override
    public Bundle internalLoadInBackground(final Bundle args) throws IOException,
            JSONException, GeneralSecurityException{
        final Bundle results;
        String response;
        JSONObject responseJSON;
        JSONArray serverResponse;
        boolean requestSuccess;

        results = args;
        response = NetworkOperations.getClientsType(this.latitude, this.longitude, this.clientType);

        responseJSON = new JSONObject(response);
        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        // This is read as an array before the branch, so failing replies must also hold an array
        // under server_response.
        serverResponse = responseJSON.getJSONArray("server_response");

        if(requestSuccess){
            Client client;
            ArrayList<Client> clientArrayList;

            clientArrayList = new ArrayList<>();
            // An empty array yields an empty list with status 0. A JSONException on any entry
            // propagates before anything is stored.
            for(int i = 0; i < serverResponse.length(); i++){

                JSONObject currentClient;
                long id;
                String name;
                String logo;
                String point;
                String timetable;
                boolean isOpen;
                // This local shadows the clientType field inside the loop. It is the long from the
                // reply, not the String filter sent to the server.
                long clientType;
                JSONObject anaquelSearch;
                String urlImageSearch;
                int colsSearch;
                int rowsSearch;
                JSONObject anaquelFavorites;
                String urlImageFavorites;
                int colsFavorites;
                int rowsFavorites;
                String tel;

                currentClient = serverResponse.getJSONObject(i);
                id = currentClient.getLong("pk");
                name = currentClient.getString("name");
                logo = currentClient.getString("logo");
                point = currentClient.getString("point");
                timetable = currentClient.getString("timetable");
                isOpen = currentClient.getBoolean("is_open");
                clientType = currentClient.getLong("client_type");
                tel = currentClient.getString("tel");
                anaquelSearch = currentClient.getJSONObject("anaquel_search");
                urlImageSearch = anaquelSearch.getString("image_android");
                colsSearch = anaquelSearch.getInt("cols");
                rowsSearch = anaquelSearch.getInt("rows");
                anaquelFavorites = currentClient.getJSONObject("anaquel_favorites");
                urlImageFavorites = anaquelFavorites.getString("image_android");
                colsFavorites = anaquelFavorites.getInt("cols");
                rowsFavorites = anaquelFavorites.getInt("rows");

                // The logo string is passed to Client as received, with no URL expansion step.
                client = new Client(id, name, logo, point, timetable, isOpen,
                        clientType, tel, urlImageSearch, colsSearch, rowsSearch, urlImageFavorites,
                        colsFavorites, rowsFavorites);
                clientArrayList.add(client);

            }

            results.putParcelableArrayList("clients_list", clientArrayList);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{

            final boolean isValid;

            // The generic message is only written when isTokenValid reports the token as valid.
            isValid = isTokenValid(serverResponse.toString(), results);
            if(isValid){
                final String message;

                message = context.getResources().getString(R.string.error_no_items_found);
                results.putString("error_message_first", message);
                results.putInt("operation_status", 1);
            }

        }

        return results;
    }

}
