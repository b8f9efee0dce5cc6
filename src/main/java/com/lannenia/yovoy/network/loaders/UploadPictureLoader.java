package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Compresses the image at filePath and uploads it as the user's avatar.
 */
public class UploadPictureLoader extends BasePictureLoader {

    /**
     * Constructor para instanciar un cargador generico
     * que usa el contexto de la aplicacion
     *
     * @param context contexto de la aplicacion
     */
    public UploadPictureLoader(Context context, String filePath) {
        super(context, filePath);
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para subir la imagen de avatar del usuario
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        // espera un segundo antes de comprimir y subir la imagen
        try {
            // The upload waits one second. If the wait is interrupted, that is only logged and the
            // upload goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Compression must finish before the file at filePath is sent.
        compressImage();
        String jsonData = NetworkOperations.addAvatarImage(filePath, context);
        JSONObject rootNode = new JSONObject(jsonData);
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSucceed) {
            bundle.putInt("operation_status", 0);
        } else {
            if (isTokenValid(serverResponse.toString(), bundle)) {
                // Only the first entry of the avatar array is shown. A missing or empty array
                // throws, and the base loader reports status 3.
                JSONArray errorMessageArray = serverResponse.getJSONArray("avatar");
                String errorMessage = errorMessageArray.getString(0).replace("[", "").replace("]", "").replace("\"", "");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
