/*
 * Sends the user's choice about promotional email to the server and stores the server's answer
 * locally. On a request_status_code of 0 it saves the returned send_promo flag through
 * NetworkUtils and sets operation_status 0; otherwise, if isTokenValid returns true, it sets a
 * generic error and operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class ReceivePromosViaEmailLoader extends BaseLoader {

	final boolean receivePromosViaEmail;

	public ReceivePromosViaEmailLoader(Context context, boolean receivePromosViaEmail) {
		super(context);
		this.receivePromosViaEmail = receivePromosViaEmail;
	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,

			JSONException, GeneralSecurityException {

		String responseString = NetworkOperations.receivePromosViaEmail(context,
				receivePromosViaEmail);
		JSONObject responseObj = new JSONObject(responseString);

		int requestStatusCode = responseObj.getInt("request_status_code");
		boolean requestOK = (requestStatusCode == 0);

		JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

		if (requestOK) {
			
			// The preference saved is the server's send_promo reply, not the receivePromosViaEmail
			// value that was sent.
			boolean send_promo = serverResponseObj.getBoolean("send_promo");			
			NetworkUtils.setReceiveNotificationsEmail(send_promo, context);
			data.putInt("operation_status", 0);

		} else {
            boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
                // The error text is a fixed string resource; the content of server_response is not
                // used for it.
                String errorMessage = context.getString(R.string.error_server_response);

                data.putInt("operation_status", 1);
                data.putString("error_message_first",
                        errorMessage);
            }
		}

		return data;

	}
}
