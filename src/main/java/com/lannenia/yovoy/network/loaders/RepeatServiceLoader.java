/*
 * Asks the server to repeat an earlier order and records the outcome in the caller's Bundle. A
 * request_status_code of 0 gives operation_status 0; otherwise, if isTokenValid returns true, an
 * error from non_field_errors and operation_status 1 are added.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class RepeatServiceLoader extends BaseLoader {

	final long serviceId;

	public RepeatServiceLoader(Context context, long serviceId) {
		super(context);
		this.serviceId = serviceId;
	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,

			JSONException, GeneralSecurityException {

		// serviceId is passed to repeatOrder as the id of the order to repeat.
		String responseString = NetworkOperations.repeatOrder(this.serviceId, this.context);
		JSONObject responseObj = new JSONObject(responseString);

		int requestStatusCode = responseObj.getInt("request_status_code");
		boolean requestOK = (requestStatusCode == 0);

		if (requestOK) {
			data.putInt("operation_status", 0);
		} else {
			JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

            boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
		        // Only the non_field_errors key is offered to getErrorMessage, because this
		        // request carries no editable fields.
		        String errorMessage = getErrorMessage(serverResponseObj,
				        "non_field_errors");
		        data.putString("error_message_first",
				        errorMessage);
		        data.putInt("operation_status", 1);
            }
		}

		return data;

	}
}
