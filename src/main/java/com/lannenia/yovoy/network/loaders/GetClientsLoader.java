/*
 * Fetches the clients near a latitude/longitude pair and turns the server's JSON reply into Client
 * objects. internalLoadInBackground makes one NetworkOperations.getClients call and checks
 * request_status_code. On success it walks the server_response array, building each Client and a
 * list of distinct client types. On failure it lets isTokenValid inspect the reply before writing
 * a "no items found" message. The coordinates are fixed at construction.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Client;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Retrieves the Client list
 */
public class GetClientsLoader extends SupportBaseLoader{

    final double latitude;
    final double longitude;

    /**
     * Constructor
     * @param context the application context
     */
    public GetClientsLoader(final Context context, final double latitude,
                            final double longitude){
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Fills and returns the Bundle it is given rather than a new one. On success it sets
     * "operation_status" to 0. On a failed request with a valid token it sets 1 and
     * "error_message_first". If isTokenValid returns false, this method adds no keys itself.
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
        response = NetworkOperations.getClients(this.latitude, this.longitude);

        responseJSON = new JSONObject(response);
        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        // This is read as an array before the success check, so a failed reply must also carry an
        // array here or the error branch is never reached.
        serverResponse = responseJSON.getJSONArray("server_response");

        if(requestSuccess){
            Client client;
            ArrayList<Client> clientArrayList;
            ArrayList<Integer> clientTypesList;

            clientArrayList = new ArrayList<>();
            clientTypesList = new ArrayList<>();
            // Nothing is stored until the loop ends, so a JSONException on any entry propagates
            // with no partial list. An empty array gives empty lists and status 0.
            for(int i = 0; i < serverResponse.length(); i++){

                JSONObject currentClient;
                long id;
                String name;
                String logo;
                String point;
                String timetable;
                boolean isOpen;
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
                String urlCompleteLogo;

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

                //replace with the current base image URL
                urlCompleteLogo = NetworkUtils.getImageURL(logo);

                // Client receives the expanded logo URL rather than the raw logo value.
                client = new Client(id, name, urlCompleteLogo, point, timetable, isOpen,
                        clientType, tel, urlImageSearch, colsSearch, rowsSearch, urlImageFavorites,
                        colsFavorites, rowsFavorites);
                clientArrayList.add(client);

                // Keeps each client type once, in first-seen order. The long is narrowed to int
                // and boxed, so contains compares Integer values. For types 3, 1, 3 the list
                // becomes [3, 1].
                if(!clientTypesList.contains((int)clientType))
                    clientTypesList.add((int)clientType);

            }

            // The request coordinates go back with the lists, so the result carries the location
            // it was fetched for.
            results.putDouble("latitude", this.latitude);
            results.putDouble("longitude", this.longitude);
            results.putIntegerArrayList("client_type_list", clientTypesList);
            results.putParcelableArrayList("clients_list", clientArrayList);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{

            final boolean isValid;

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
