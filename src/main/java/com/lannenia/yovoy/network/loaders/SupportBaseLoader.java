package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.calvidex.cloudtools.network.JSONObject;
import com.calvidex.cloudtools.network.NetworkTools;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * <p>
 * Clase abstracta para la implementacion generica de
 * la estructura basica de un Loader, recibe como parametro
 * el contexto de la aplicacion para asegurar el funcionamiento
 * del Loader fuera de un activity
 * </p>
 * <p/>
 * El Bundle retornado por este Loader implementa una entrada
 * correspondiente al status de la operacion
 * </p>
 * <p/>
 * operation_status : 0 OK
 * operation_status : 1 Error del servidor
 * operation_status : 2 Falla de interfaz de red
 * operation_status : 3 Falla de networking
 * operation_status : 4 Falla de token
 * operation_status : 5 Token expirado
 *
 * Las clases hijas DEBEN de implementar la funcion internalLoadInBackground()
 */
public abstract class SupportBaseLoader extends AsyncTaskLoader<Bundle> {

    protected static final String DETAIL_ERROR = "detail";
    protected static final String NON_FIELD_ERROR = "non_field_errors";

    protected final Context context;

    /**
     * Constructor para instanciar un Generic Loader que usa
     * el contexto recibido
     */
    public SupportBaseLoader(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Define las funciones necesarias que deben implementarse en Loaders personalizados
     * tales como verificar estado de conexion
     * (@see NetworkTools.isOnline) , la funcion puede manejar throws IOExeptions
     * retornando esta situacion en el status del Bundle
     * <p/>
     * constante definida operation_status : 3
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    public abstract Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException;

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * Lanza un llamado a la funcion
     * {@link SupportBaseLoader#internalLoadInBackground(Bundle)}, que la clase hija DEBE de definir
     * e implementar.
     *
     * @return Bundle con los resultados de la operacion
     */
    @Override
    public Bundle loadInBackground() {
        // A fresh bundle is created for every load. Subclasses write their results into this same
        // object.
        Bundle bundle = new Bundle();

        // When offline, the subclass is never called and only status 2 is returned.
        if (NetworkTools.isOnline(context)) {
            try {
                // If the subclass throws, any entries it had already written stay in the bundle
                // alongside status 3 or 4.
                bundle = internalLoadInBackground(bundle);
            } catch (IOException | JSONException e) {
                bundle.putInt("operation_status", 3);
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                bundle.putInt("operation_status", 4);
                e.printStackTrace();
            }
        } else {
            bundle.putInt("operation_status", 2);
        }
        return bundle;
    }

    /**
     * Obtiene el mensaje de error correcto del servidor. El servidor
     * puede regresar uno u otro campo indistintamente.
     * Se quitan [ ] y comillas para obtener el error sin arrays o caracteres especiales.
     * This is [ Password too simple ]
     * by
     * This is Password too simple
     *
     * @param serverMessage Mensaje del servidor tipo JSToken
     * @param params        Parametros a extraer del mensaje
     * @return String con el mensaje de error
     */
    protected String getErrorMessage(JSONObject serverMessage, String... params) throws JSONException {
        // The keys are tried in the order given, and the first one that is a key of the response
        // and found as a whole word in the serialized response wins.
        String errorMessageString = serverMessage.toString();

        if (errorMessageString == null) {
            errorMessageString = "";
        }

        String errorMessage = "";
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            if (serverMessage.has(param) && containExactWord(errorMessageString, param)) {
                errorMessage = serverMessage.getString(param);
                //si tiene error dentro del ciclo la variable i debe valer el numero de params length para romper
                i = params.length;
            }
        }

        //si ningun campo tiene error se pone un mensaje generico
        if (errorMessage.length() < 2) {
            errorMessage = "Ocurrió un error.";
        }

        //nos aseguramos de quitar los caracteres indeseables.
        return errorMessage.replace("[", "").replace("]", "").replace("\"", "");
    }

    /**
     * Busca la palabra exacta dentro de la cadena usando un regex con limites de palabra.
     *
     * @param errorMessageString mensaje del servidor tipo JSToken {"email":["This field is required."],"password":["This field is required."],"non_valid":["ss"]}
     * @param partWord           palabra concordante
     * @return boolean verdadero si encontro la palabra exacta en la cadena
     */
    private boolean containExactWord(String errorMessageString, String partWord) {
        // partWord is compiled as a regex, so callers pass plain word keys, and metacharacters
        // would not match literally.
        String exactWord = "\\b" + partWord + "\\b";
        Pattern exactWordPattern = Pattern.compile(exactWord);
        Matcher matcher = exactWordPattern.matcher(errorMessageString);
        return matcher.find();
    }


    /**
     * Returns false and stores status 5 only when status_code is 401. A missing status_code or
     * unparsable text counts as valid.
     */
    protected boolean isTokenValid(String errorMessageString, Bundle bundle) {
        boolean isValid = true;
        try {
            JSONObject detailObject = new JSONObject(errorMessageString);
            boolean tokenExpired = detailObject.getLong("status_code") == 401;
            if (tokenExpired) {
                bundle.putInt("operation_status", 5);
                isValid = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isValid;
    }

}
