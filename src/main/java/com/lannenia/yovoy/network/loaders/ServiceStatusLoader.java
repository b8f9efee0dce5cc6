package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONException;

/**
 * Fetches the status and the last known vehicle position for the order given in the constructor.
 */
public class ServiceStatusLoader extends BaseLoader {

    final long orderId;

    /**
     * Constructor para instanciar un cargador generico
     * que usa el contexto de la aplicacion
     *
     * @param context contexto de la aplicacion
     */
    public ServiceStatusLoader(Context context, long orderId) {
        super(context);
        this.orderId = orderId;
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para obtener el estado del servicio
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String jsonData = NetworkOperations.getServiceStatus(orderId, context);
        JSONObject rootNode = new JSONObject(jsonData);
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSucceed) {
            // This shadows the field. The bundle gets the id echoed by the server.
            long orderId = serverResponse.getLong("id");
            String status = serverResponse.getString("status");
            double latitude;
            double longitude;
            // A missing vehicle, a missing location or a point that does not read as two numbers
            // falls back to 0.0, 0.0 rather than failing the load.
            try {
                JSONObject vehicleObject = serverResponse.getJSONObject("vehicle");
                JSONObject latestLocationObject = vehicleObject.getJSONObject("latestlocation");
                String point = latestLocationObject.getString("point");
                // The text between "(" and the last character is split on a space, longitude
                // first. For example, "POINT(-99.1 19.4)" gives latitude 19.4 and longitude -99.1.
                int start = point.indexOf("(") + 1;
                int last = point.length() - 1;
                point = point.substring(start, last);
                String[] latlong = point.split(" ");
                latitude = Double.parseDouble(latlong[1]);
                longitude = Double.parseDouble(latlong[0]);
            } catch (JSONException | StringIndexOutOfBoundsException | NumberFormatException
                    | ArrayIndexOutOfBoundsException e) {
                latitude = 0.0d;
                longitude = 0.0d;
            }
            bundle.putLong("id", orderId);
            bundle.putString("status", status);
            bundle.putDouble("latitude", latitude);
            bundle.putDouble("longitude", longitude);
            bundle.putInt("operation_status", 0);
        } else {
            // On a 401, isTokenValid has already stored status 5, and no error message is added.
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
