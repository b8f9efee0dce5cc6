/*
 * Looks up places matching free text and returns them as a Place list in the caller's Bundle.
 * internalLoadInBackground calls getAddressGoogle, and when server_response reports status OK it
 * builds one Place per result with operation_status 0. Otherwise, if isTokenValid returns true, it
 * adds the server's error_message and operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.Place;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

public class SearchAddressInGoogleLoader extends BaseLoader {

	final String searchText;
	final double latitude;
	final double longitude;



	public SearchAddressInGoogleLoader(Context context, String searchText) {
		super(context);
		this.searchText = searchText;
		// Latitude and longitude are fixed at 0.0, so every call to getAddressGoogle passes that
		// point.
		this.latitude = 0.0;
		this.longitude = 0.0;
	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,
			JSONException, GeneralSecurityException {

		String responseString = NetworkOperations.getAddressGoogle(this.searchText, latitude, longitude);
		JSONObject responseObj = new JSONObject(responseString);
		JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

		String status = serverResponseObj.getString("status");
		// Success is decided by the status string equalling OK; request_status_code is never read
		// in this loader.
		if(status.equals("OK")) {
			JSONArray searchArray = serverResponseObj.getJSONArray("results");

            ArrayList<Place> placesList = new ArrayList<Place>();

			for(int i = 0; i < searchArray.length(); i ++) {
				JSONObject resultObj = searchArray.getJSONObject(i);
				String address = resultObj.getString("formatted_address");
				String place_name = resultObj.getString("name");
				JSONObject geometryObj = resultObj.getJSONObject("geometry");

				JSONObject locationObj = geometryObj.getJSONObject("location");
				// These locals shadow the latitude and longitude fields, so each Place gets its
				// own coordinates from geometry.location.
				double latitude = locationObj.getDouble("lat");
				double longitude = locationObj.getDouble("lng");

				Place place = new Place(place_name, address, latitude, longitude);
				placesList.add(place);
			}


			// The places go under cols_list, so callers must read that key to get them.
			data.putParcelableArrayList("cols_list", placesList);
            data.putInt("operation_status", 0);
		} else {
			// isTokenValid is given the whole response text here, not only server_response.
			boolean isTokenOK = isTokenValid(responseObj.toString(), data);

			if(isTokenOK) {
				String errorMessage =  serverResponseObj.getString("error_message");
				data.putString("error_message_first", errorMessage);
				data.putInt("operation_status", 1);
			}
		}



		return data;

	}
}
