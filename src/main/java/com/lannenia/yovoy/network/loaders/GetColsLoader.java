/*
 * Searches neighborhoods by a text query and turns the server's reply into Neighborhood objects.
 * internalLoadInBackground calls NetworkOperations.getCols with the query and context, then checks
 * request_status_code. It reads server_response as an object whose "results" array holds one entry
 * per neighborhood, with its city nested inside. On failure it checks the token and reads "count"
 * to decide whether to add a "no items found" message.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Neighborhood;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Obtains the Neighborhoods
 */
public class GetColsLoader extends BaseLoader{

    /**
     * The search text is passed unchanged to getCols.
     */
    final String colSearch;

    /**
     * Constructor
     * @param context the application context
     */
    public GetColsLoader(final Context context, final String colSearch){
        super(context);
        this.colSearch = colSearch;
    }

    /**
     * Mutates and returns the given Bundle. On success it holds "cols_list" and "operation_status"
     * 0. On a failed request with a valid token it holds status 1.
     */
    @Override
    public Bundle internalLoadInBackground(final Bundle args) throws 
	IOException,
	JSONException,
	GeneralSecurityException{
        final Bundle results;
        String response;
        JSONObject responseJSON;
        JSONObject serverResponse;
        boolean requestSuccess;

        results = args;
		

        response = NetworkOperations.getCols(this.colSearch, context);
		

        responseJSON = new JSONObject(response);
        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        serverResponse = responseJSON.getJSONObject("server_response");

        if(requestSuccess){
        	
			
            final JSONArray resultsArray;
            ArrayList<Neighborhood> colsList;

            serverResponse.getInt("count");
            resultsArray = serverResponse.getJSONArray("results");
			
            colsList = new ArrayList<>();
            //iterate all the colonies
            for(int i = 0; i < resultsArray.length(); i++){

                final JSONObject currentCol;
                final JSONObject currentCity;
                final Neighborhood currentColObj;
                long cityID;
                long cityImage;
                long colID;
                String colName;
                String cityName;
                boolean google_check;
                long postalCode;
                String point;
                boolean isServiceAvailable;

                currentCol = resultsArray.getJSONObject(i);

                // Each entry nests its city as an object. The city's "state" value is stored as
                // cityImage and passed to Neighborhood in that slot.
                currentCity = currentCol.getJSONObject("city");
                colID = currentCol.getLong("id");
                cityID = currentCity.getLong("id");
                cityName = currentCity.getString("name");
                cityImage = currentCity.getLong("state");
                colName = currentCol.getString("name");
                postalCode = currentCol.getLong("postal_code");
                google_check = currentCol.getBoolean("google_check");
                isServiceAvailable = currentCol.getBoolean("in_service");
                point = currentCol.getString("point");

                // Constructor arguments are positional: neighborhood id and city id first, then
                // city name and cityImage. After those come the neighborhood name, postal code,
                // the google_check and in_service flags, and the point string.
                currentColObj = new Neighborhood(colID, cityID, cityName, cityImage, 
					colName, postalCode, google_check, isServiceAvailable,
                    point);

                //add the current neighborhood to the list
                colsList.add(currentColObj);
            }

            results.putParcelableArrayList("cols_list", colsList);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{

            final boolean isValid;

            isValid = isTokenValid(serverResponse.toString(), results);
            if(isValid){
                final String message;
                final int countColonies;

                // A failed reply must carry "count" in server_response for this branch. When it is
                // 0 the "no items found" message is added; otherwise only status 1 is set, with no
                // message.
                countColonies = serverResponse.getInt("count");

                if(countColonies == 0){
                    message = context.getResources().getString(R.string.error_no_items_found);
                    results.putString("error_message_first", message);
                }
                results.putInt("operation_status", 1);
            }

        }

        return results;
    }

}
