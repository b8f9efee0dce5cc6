/*
 * Loads the profile of the stored user id and copies its fields, phones and optional avatar into
 * the bundle. It also saves the promo-email preference through NetworkUtils. A request status of 0
 * gives operation_status 0. Otherwise, if isTokenValid returns true, the detail text is stripped
 * of brackets and quotes and returned with status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetUserInfoLoader extends BaseLoader {

    public GetUserInfoLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        // The id is whatever was last stored through NetworkUtils.setUserId, which the login
        // loaders do on success.
        long userIdInternal = NetworkUtils.getUserId(context);
        String result = NetworkOperations.userInfoGet(userIdInternal, context);

        JSONObject jsonObject = new JSONObject(result);
        boolean success = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");

        if (success) {
            long userId = serverResponse.getLong("id");
            String firstName = serverResponse.getString("first_name");
            String lastName = serverResponse.getString("last_name");
            String email = serverResponse.getString("email");
            String birthdate = serverResponse.getString("birthdate");
            String sex = serverResponse.getString("sex");
            int sexInt;
            boolean sendPromo = serverResponse.getBoolean("send_promo");
            // Sex is mapped to an int: "M" gives 1, any other non-empty value such as "F" or "X"
            // gives 2, and an empty string gives 0.
            if (sex.length() > 0) {
                sexInt = sex.equals("M") ? 1 : 2;
            } else {
                sexInt = 0;
            }

            JSONArray phonesResponse = serverResponse.getJSONArray("phones");
            ArrayList<Phone> phoneNumbers = new ArrayList<>();
            // Each phone entry needs both id and number; a missing key throws and fails the whole
            // load.
            for (int i = 0; i < phonesResponse.length(); i++) {
                JSONObject phoneResponse = phonesResponse.getJSONObject(i);
                long idPhone = phoneResponse.getLong("id");
                String number = phoneResponse.getString("number");
                phoneNumbers.add(new Phone(idPhone, number));
            }

            // isNull is true for both an absent key and a JSON null, so avatar keys are written
            // only when an avatar object exists. A malformed avatar is caught here rather than
            // failing the profile. Because both values are read before either put, neither key is
            // set in that case.
            if (!serverResponse.isNull("avatar")) {
                try {
                    JSONObject avatarobj = serverResponse.getJSONObject("avatar");
                    String imageURL = avatarobj.getString("avatar_url");
                    long avatarId = avatarobj.getLong("id");
                    bundle.putLong("avatar_id", avatarId);
                    bundle.putString("avatar_url", NetworkUtils.getImageURL(imageURL));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The preference is persisted on every successful load, before the bundle is filled.
            NetworkUtils.setReceiveNotificationsEmail(sendPromo, context);
            bundle.putLong("id", userId);
            bundle.putString("first_name", firstName);
            bundle.putString("last_name", lastName);
            bundle.putString("email", email);
            bundle.putString("birthdate", birthdate);
            bundle.putInt("sex", sexInt);
            bundle.putParcelableArrayList("phones", phoneNumbers);
            bundle.putInt("operation_status", 0);
        } else {
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = serverResponse.getString("detail");
                // The cleanup works on plain text, so ["Not found."] becomes Not found. Any
                // bracket or double quote inside the message itself is removed as well.
                errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
