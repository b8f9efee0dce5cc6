/*
 * Fetches the user's avatar list and reduces it to the first avatar's id and image URL, which go
 * into the result bundle with operation_status 0. A nonzero request status takes the error branch
 * instead. There the server response goes to isTokenValid first, and the error message and status
 * 1 are written only when that call returns true.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class GetPictureLoader extends BaseLoader {

    public GetPictureLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.getAvatarList(context);

        JSONObject rootNode = new JSONObject(response);
        boolean success = rootNode.getInt("request_status_code") == 0;
        // This is read as an array before the branch, so an error reply whose server_response is
        // not an array throws JSONException instead of reaching isTokenValid.
        JSONArray serverResponse = rootNode.getJSONArray("server_response");

        if (success) {
            int results = serverResponse.length();
            if (results > 0) {
                // Only the first entry is used, and any further avatars in the list are ignored.
                JSONObject responseObject = serverResponse.getJSONObject(0);
                String avatarURL = responseObject.getString("avatar_url");
                avatarURL = NetworkUtils.getImageURL(avatarURL);
                long avatarID = responseObject.getLong("id");
                bundle.putLong("avatar_id", avatarID);
                bundle.putString("avatar_url", avatarURL);
            } else
                bundle.putLong("avatar_id", 0);

            bundle.putInt("operation_status", 0);
        } else {
            // When isTokenValid returns false, no operation_status is written here.
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = context.getString(R.string.error_server_response);
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
