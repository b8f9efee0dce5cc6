/*
 * Sends a latitude/longitude pair to the server and unpacks the address it returns into separate
 * bundle strings: city, state, exterior number and street. The internal_cols entries become a
 * parcelable list of Cols under cols_list. Any failure that isTokenValid accepts is reported with
 * the generic localized no-items message rather than the server's own text, together with
 * operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Cols;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetAddressByPointLoader extends BaseLoader {
    /**
     * The coordinates are passed as they are to NetworkOperations.getAddressByPoint, which
     * receives no Context.
     */
    private double latitude;
    private double longitude;

    public GetAddressByPointLoader(Context context, double latitude, double longitude) {
        super(context);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.getAddressByPoint(latitude, longitude);
        boolean requestSuccess;
        JSONObject rootNode = new JSONObject(result);

        requestSuccess = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSuccess) {
            String city = serverResponse.getString("city");
            String state = serverResponse.getString("state");
            String numExt = serverResponse.getString("numext");
            String street = serverResponse.getString("street");

            // Each internal_cols element becomes a Cols built from its id and name, in server
            // order. An empty array still stores an empty list under cols_list.
            JSONArray colsArray = serverResponse.getJSONArray("internal_cols");
            ArrayList<Cols> cols = new ArrayList<>();

            for (int i = 0; i < colsArray.length(); i++) {
                JSONObject internal = colsArray.getJSONObject(i);
                long id = internal.getLong("id");
                String name = internal.getString("name");
                Cols col = new Cols(id, name);
                cols.add(col);
            }

            bundle.putString("city", city);
            bundle.putString("state", state);
            bundle.putString("numext", numExt);
            bundle.putString("street", street);
            bundle.putParcelableArrayList("cols_list", cols);

            bundle.putInt("operation_status", 0);
        } else {
            // The server's error content is not read here; only the token check uses it before the
            // generic message is chosen.
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String error = context.getResources().getString(R.string.error_no_items_found);
                bundle.putString("error_message_first", error);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
