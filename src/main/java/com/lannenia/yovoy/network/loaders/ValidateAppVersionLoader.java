package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.util.Utils;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Asks the server for the latest Android version code and compares it with the installed one.
 */
public class ValidateAppVersionLoader extends BaseLoader {

    private static final boolean VALIDATE_MEDIUM_VERSION = false;

    /**
     * Constructor para instanciar un cargador generico
     * que usa el contexto de la aplicacion
     *
     * @param context contexto de la aplicacion
     */
    public ValidateAppVersionLoader(Context context) {
        super(context);
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para validar si la aplicacion requiere actualizarse
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        // This request sends no context, so it carries no user token.
        String jsonData = NetworkOperations.getNetworkAppVersion();
        JSONObject rootNode = new JSONObject(jsonData);
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSucceed) {
            try {
                int networkAppVersion = serverResponse.getInt("android_version");
                int installedAppVersion = Utils.getAppVersionCode(context);
                // An update is required only when the server code is strictly greater; for
                // example, 12 against 11 gives true. The success path puts no operation_status, so
                // callers read app_requires_update.
                bundle.putBoolean("app_requires_update", networkAppVersion > installedAppVersion);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                bundle.putInt("operation_status", 4);
            }
        } else {
            // Every server failure is reported as 4, without a token check or an error message.
            bundle.putInt("operation_status", 4);
        }
        return bundle;
    }

}
