package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Checks the given password with the server.
 */
public class ValidatePasswordLoader extends BaseLoader {

    private final String password;

    public ValidatePasswordLoader(Context context, String password) {
        super(context);
        this.password = password;
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para validar la contrasena del usuario
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String jsonData = NetworkOperations.validatePassword(password, context);
        JSONObject rootNode = new JSONObject(jsonData);
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        if (requestSucceed) {
            bundle.putInt("operation_status", 0);
        } else {
            // server_response is read only on failure, so a success reply does not need it.
            JSONObject serverResponse = rootNode.getJSONObject("server_response");
            if (isTokenValid(serverResponse.toString(), bundle)) {
                // An error on the password field takes priority over non_field_errors.
                String errorMessage = getErrorMessage(serverResponse, "password", NON_FIELD_ERROR);
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
