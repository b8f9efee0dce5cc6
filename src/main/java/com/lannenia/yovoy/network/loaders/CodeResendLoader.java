/*
 * Asks the server to resend the validation code and reports the outcome in the bundle. A
 * request_status_code of 0 gives operation_status 0. Otherwise, once isTokenValid accepts the
 * response, the status is 1 and an error message may be added.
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

/**
 * Requests a resend of the validation code.
 */

public class CodeResendLoader extends BaseLoader {
    public CodeResendLoader(Context context) {
        super(context);
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException,
            GeneralSecurityException {

        String result = NetworkOperations.resendCodeGet(getContext());
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestSuccess) {
            bundle.putInt("operation_status", 0);
        } else {
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                // The failure reply must carry a numeric count. Only a count of 0 adds the
                // localized no-items message. Any other count sets status 1 with no
                // error_message_first.
                int count = serverResponse.getInt("count");
                if (count == 0) {
                    String error = context.getResources().getString(R.string.error_no_items_found);
                    bundle.putString("error_message_first", error);
                }
                bundle.putInt("operation_status", 1);
            }
        }

        return bundle;
    }
}
