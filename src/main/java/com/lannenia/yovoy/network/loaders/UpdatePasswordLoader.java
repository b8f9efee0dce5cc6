package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Changes the password and stores the auth token that the server returns.
 */
public class UpdatePasswordLoader extends BaseLoader {

    final String oldPassword;
    final String newPassword;

    public UpdatePasswordLoader(Context context, String oldPassword, String newPassword) {
        super(context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para actualizar la contrasena del usuario
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String jsonData = NetworkOperations.updatePassword(oldPassword, newPassword, context);
        JSONObject rootNode = new JSONObject(jsonData);
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSucceed) {
            String authToken = serverResponse.getString("token");
            bundle.putInt("operation_status", 0);
            // After a successful change, the new token replaces the stored one, so later requests
            // use it.
            NetworkUtils.setAuthorizationToken(authToken, context);
        } else {
            if (isTokenValid(serverResponse.toString(), bundle)) {
                // This reads detail directly, with no generic fallback. If detail is missing,
                // JSONException is thrown, which the base loader reports as status 3.
                String errorMessage = serverResponse.getString("detail").replace("[", "").replace("]", "").replace("\"", "");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
