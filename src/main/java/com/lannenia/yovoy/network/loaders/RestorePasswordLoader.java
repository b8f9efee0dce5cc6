/*
 * Requests a password recovery for an email address and records the outcome in the caller's
 * Bundle: operation_status 0 on a request_status_code of 0, otherwise the server's
 * non_field_errors text and operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class RestorePasswordLoader extends BaseLoader {

	final String email;

	public RestorePasswordLoader(Context context, String email) {
		super(context);
		this.email = email;
	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,

			JSONException, GeneralSecurityException {

		// Only the email is sent, with no Context, and the error branch below makes no
		// isTokenValid call, so an error always sets operation_status 1.
		String responseString = NetworkOperations.recoveryPassword(this.email);
		JSONObject responseObj = new JSONObject(responseString);

		int requestStatusCode = responseObj.getInt("request_status_code");
		boolean requestOK = (requestStatusCode == 0);

		JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

		if (requestOK) {
			data.putInt("operation_status", 0);

		} else {
			String errorMessage = serverResponseObj.getString("non_field_errors");

			// Brackets and double quotes are stripped, so text like ["No account"] becomes No
			// account.
			errorMessage = errorMessage.replace("[", "");
			errorMessage = errorMessage.replace("]", "");
			errorMessage = errorMessage.replace("\"", "");

			data.putString("error_message_first",
					errorMessage);
			data.putInt("operation_status", 1);
		}

		return data;

	}
}
