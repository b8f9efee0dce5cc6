/*
 * Submits the entered code for validation. A request_status_code of 0 marks the code as validated
 * through NetworkUtils and reports operation_status 0. On failure, after isTokenValid accepts the
 * response, the non_field_errors text is cleaned into a plain message and stored with
 * operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

public class CodeValidationLoader extends BaseLoader {

    final String code;

    public CodeValidationLoader(Context context, String code) {
        super(context);
        this.code = code;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException,
            GeneralSecurityException {

        String result = NetworkOperations.codeValidation(code, context);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestSuccess) {
            // The validated flag is set only on success; a rejected code leaves it untouched by
            // this method.
            NetworkUtils.setCodeValidated(true, context);
            bundle.putInt("operation_status", 0);
        } else {
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = serverResponse.getString("non_field_errors");
                // non_field_errors comes back as the text of a JSON array. Stripping brackets and
                // quotes turns ["Invalid code"] into Invalid code. Any such characters inside the
                // message itself are removed as well.
                errorMessage = errorMessage.replace("[", "").replace("]", "").replace("\"", "");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }

        return bundle;
    }
}
