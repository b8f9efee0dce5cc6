/*
 * Fetches the section list, parses each result and its nested "anaquel" object into a Section, and
 * returns the list in the caller's Bundle under "section_list" with operation_status 0. When the
 * request fails, it passes the server response to isTokenValid, and only if that returns true does
 * it store an error message with status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.Section;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class SectionListReunionLoader extends BaseLoader {

    /**
     * Constructor para instanciar un cargador generico
     * que usa el contexto de la aplicacion
     *
     * @param context contexto de la aplicacion
     */
    public SectionListReunionLoader(Context context) {
        super(context);
    }

    /**
     * Funcion llamada por el Loader Manager en un background thread
     * para obtener la lista de secciones
     *
     * @return Bundle con los resultados de la operacion
     * @throws IOException              falla de conexion: IO
     * @throws JSONException            falla de networking: JSON parsing
     * @throws GeneralSecurityException falla de token, reservado para operaciones que requieren o retornan Tokens de autenticacion
     */
    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        String jsonData = NetworkOperations.sectionListReunion();
        JSONObject rootNode = new JSONObject(jsonData);
        // A request_status_code of 0 means success; any other value takes the error branch.
        boolean requestSucceed = rootNode.getInt("request_status_code") == 0;
        // server_response is read before branching, so a response without it throws JSONException
        // on both paths.
        JSONObject serverResponse = rootNode.getJSONObject("server_response");
        if (requestSucceed) {
            JSONArray sectionJSONArray = serverResponse.getJSONArray("results");
            ArrayList<Section> productList = new ArrayList<>();
            for (int i = 0; i < sectionJSONArray.length(); i++) {
                JSONObject sectionItem = sectionJSONArray.getJSONObject(i);
                long id = sectionItem.getLong("id");
                String name = sectionItem.getString("name");
                int order = sectionItem.getInt("order");
                String iconDefault = sectionItem.getString("icon");
                String iconActive = sectionItem.getString("icon_active");
                // An empty icon stays empty instead of being turned into a URL; the anaquel image
                // below is always converted.
                if (iconDefault.length() > 0) {
                    iconDefault = NetworkUtils.getImageURL(iconDefault);
                }
                if (iconActive.length() > 0) {
                    iconActive = NetworkUtils.getImageURL(iconActive);
                }
                String slug = sectionItem.getString("slug");
                String alert = sectionItem.getString("alert");

                JSONObject anaquelObject = sectionItem.getJSONObject("anaquel");
                long anaquelId = anaquelObject.getLong("id");
                String anaquelName = anaquelObject.getString("name");
                String anaquelImageURL = NetworkUtils.getImageURL(anaquelObject.getString("image_android"));
                int anaquelCols = anaquelObject.getInt("cols");
                int anaquelRows = anaquelObject.getInt("rows");
                // Only on the first result, a "FAVORITOS" entry with id 0 and a 3 by 3 grid is
                // added first, reusing that result's icons. An empty results array therefore
                // yields an empty list with no favorites entry.
                if (i == 0) {
                    Section section = new Section(0, "favoritos".toUpperCase(Locale.getDefault()), 0, 0, "", "", 3, 3, "favoritos", iconDefault, iconActive, "");
                    productList.add(section);
                }
                // The constructor takes rows before cols, the reverse of the order they are read
                // above.
                Section section = new Section(id, name.toUpperCase(Locale.getDefault()), order, anaquelId, anaquelName, anaquelImageURL, anaquelRows, anaquelCols, slug, iconDefault, iconActive, alert);
                productList.add(section);
            }
            bundle.putParcelableArrayList("section_list", productList);
            bundle.putInt("operation_status", 0);
        } else {
            // The error text is looked up under the "email" key of the response.
            if (isTokenValid(serverResponse.toString(), bundle)) {
                String errorMessage = getErrorMessage(serverResponse, "email");
                bundle.putString("error_message_first", errorMessage);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }

}
