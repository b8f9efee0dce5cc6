/*
 * Sends an edited user profile to the server in the background and turns the reply into a Bundle.
 * internalLoadInBackground passes the stored fields to NetworkOperations.userInfoPut, parses the
 * JSON reply, and on success copies the returned profile and phone list into the caller's Bundle
 * with operation_status 0. On failure it asks isTokenValid first, and only then adds error text
 * and operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

public class PutUserInfoLoader extends BaseLoader {

	/**
	 * Profile values are fixed at construction and forwarded unchanged to userInfoPut; gender and
	 * send_promo travel as ints and are not read back from the reply.
	 */
	final long userId;
	final String firstName;
	final String lastName;
	final String email;
	final String phone;
	final String birthdate;
	final int gender;
	final int send_promo;



	public PutUserInfoLoader(Context context, long userId,
					String firstName,
					String lastName,
					String email,
					String phone,
					String birthdate,
					int gender,
					int send_promo) {
		super(context);
		this.userId = userId;
		this.firstName = firstName;
		this.lastName= lastName;
		this.email = email;
		this.phone = phone;
		this.birthdate = birthdate;
		this.gender = gender;
		this.send_promo = send_promo;

	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,

			JSONException, GeneralSecurityException {

		String responseString = NetworkOperations.userInfoPut(this.userId, this.firstName, this.lastName,
				this.email, this.phone, this.birthdate, this.gender, this.send_promo, context);
		JSONObject responseObj = new JSONObject(responseString);

		int requestStatusCode = responseObj.getInt("request_status_code");
		// A request_status_code of 0 is success and any other value takes the error branch;
		// server_response is read before the branch, so it must be present in both cases.
		boolean requestOK = (requestStatusCode == 0);

		JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

		if (requestOK) {
			// The locals email and birthdate shadow the fields of the same name, so the bundle
			// carries the server's values rather than the ones that were sent.
			long user_id = serverResponseObj.getLong("id");
			String first_name = serverResponseObj.getString("first_name");
			String last_name= serverResponseObj.getString("last_name");
			String email = serverResponseObj.getString("email");
			String birthdate = serverResponseObj.getString("birthdate");

			String gender = serverResponseObj.getString("sex");

			// sex stays -1 when the server sends an empty string; "M" maps to 1 and any other
			// non-empty value maps to 0, so "F" gives 0.
			int sex = -1;

			if (gender.length() > 0) {
				sex = gender.equals("M") ? 1 : 0;
			}

			JSONArray phonesArray = serverResponseObj.getJSONArray("phones");
			ArrayList<Phone> phonesList = new ArrayList<Phone>();

			for (int i = 0; i < phonesArray.length(); i++) {
				JSONObject phoneObj = phonesArray.getJSONObject(i);
				long phone_id = phoneObj.getLong("id");
				String phone_number = phoneObj.getString("number");

				Phone phone = new Phone(phone_id, phone_number);
				phonesList.add(phone);
			}

			data.putLong("id", user_id);
			data.putString("first_name", first_name);
			data.putString("last_name", last_name);
			data.putString("email", email);
			data.putString("birthdate", birthdate);
			data.putInt("sex", sex);
			data.putParcelableArrayList("phones", phonesList);
			data.putInt("operation_status", 0);
		} else {
		    // Error keys and operation_status are written only when isTokenValid returns true;
		    // otherwise this method adds nothing more to the bundle.
		    boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
                // getErrorMessage is given the five editable field names, and error_message_full
                // keeps the whole server_response text next to it.
                String errorMessage = getErrorMessage(serverResponseObj, "birthdate",
                        "first_name", "last_name", "email", "phone");

                data.putString("error_message_first",
                        errorMessage);
                data.putString("error_message_full",
                        serverResponseObj.toString());
                data.putInt("operation_status", 1);
            }
		}

		return data;

	}
}
