/*
 * Fetches one service's details, turning its user_address1 into a display street line plus
 * latitude and longitude. The whole server_response and its pay_type are passed on for the
 * checkout screen to parse itself. Success writes operation_status 0. On failure, after
 * isTokenValid, the message comes from getErrorMessage on the detail key.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class GetServiceDetailsLoader extends BaseLoader {

    final long serviceId;

    public GetServiceDetailsLoader(Context context, long serviceId) {
        super(context);
        this.serviceId = serviceId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String result = NetworkOperations.getServiceDetail(context, serviceId);
        JSONObject jsonObject = new JSONObject(result);
        final boolean success = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");

        if (success) {
            JSONObject address = serverResponse.getJSONObject("user_address1");
            JSONObject address_detail = address.getJSONObject("col_detail");

            //Parse colonia response
            String name = address_detail.getString("name");
            String street = address.getString("street");
            String num_ext = address.getString("numext");
            // The formatted street, exterior number and colonia name from the placeholder_col
            // resource replace the raw street, and this text is what is stored under the "point"
            // key.
            street = String.format(context.getString(R.string.placeholder_col), street, num_ext, name);

            //Parse point response
            String point = address.getString("point");
            // The text kept runs from just after the first "(" up to, but not including, the last
            // character. For example, POINT(-99.1 19.4) becomes "-99.1 19.4". With no "(", indexOf
            // gives -1, so the substring starts at 0.
            int posOpen = point.indexOf("(") + 1;
            int posClose = point.length() - 1;
            point = point.substring(posOpen, posClose);
            // The split is on single spaces and longitude comes first: "-99.1 19.4" gives
            // longitude -99.1 and latitude 19.4. A doubled space would shift the indices and leave
            // an empty string to parse.
            String[] coordinates = point.split(" ");
            double latitude = Double.parseDouble(coordinates[1]);
            double longitude = Double.parseDouble(coordinates[0]);

            //Parse panel information
            int payType = serverResponse.getInt("pay_type");
            // The full JSON text is forwarded unchanged, so the checkout side parses pay details
            // itself.
            String panelResponse = serverResponse.toString();

            bundle.putString("checkout_server_response", panelResponse);
            bundle.putInt("checkout_pay_type", payType);

            bundle.putString("name", name);
            bundle.putString("point", street);
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);

            bundle.putInt("operation_status", 0);
        } else {
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
