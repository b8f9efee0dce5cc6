/*
 * Fetches a business's sections and builds a Section list for the caller's Bundle under
 * section_list. On a request_status_code of 0 it walks results, turns icon and shelf image paths
 * into URLs through NetworkUtils.getImageURL, upper-cases names and inserts a synthetic favourites
 * section ahead of the first real one. On failure, if isTokenValid returns true, it adds an error
 * message and operation_status 1.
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

public class SectionListLoader extends BaseLoader {

    final long businessId;


    public SectionListLoader(Context context, long businessId) {
        super(context);
        this.businessId = businessId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle data) throws IOException,
            JSONException, GeneralSecurityException {

        // Only businessId is sent; no Context is passed to sectionList.
        String responseString = NetworkOperations.sectionList(businessId);
        JSONObject responseObj = new JSONObject(responseString);
        int requestStatusCode = responseObj.getInt("request_status_code");
        boolean requestOK = (requestStatusCode == 0);

        JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

        if (requestOK) {

            JSONArray sectionJSONArray = serverResponseObj.getJSONArray("results");
            ArrayList<Section> sectionArrayList = new ArrayList<Section>();

            for (int i = 0; i < sectionJSONArray.length(); i++) {

                JSONObject sectionObject = sectionJSONArray.getJSONObject(i);
                long id = sectionObject.getLong("id");
                String name = sectionObject.getString("name");
                int order = sectionObject.getInt("order");
                String slug = sectionObject.getString("slug");
                String alert = sectionObject.getString("alert");
                String icon = sectionObject.getString("icon");
                String iconActive = sectionObject.getString("icon_active");
                // Empty icon strings stay empty and only non-empty paths are converted to image
                // URLs.
                if (icon.length() > 0) {
                    icon = NetworkUtils.getImageURL(icon);
				}
				if (iconActive.length() > 0) {
					iconActive = NetworkUtils.getImageURL(iconActive);
				}


                JSONObject anaquelObj = sectionObject.getJSONObject("anaquel");
                long anaquel_id = anaquelObj.getLong("id");
                String anaquel_name = anaquelObj.getString("name");
                String anaquel_image_android = anaquelObj.getString("image_android");
                // The shelf image path is always passed to getImageURL, with no emptiness check
                // unlike the icons.
                anaquel_image_android = NetworkUtils.getImageURL(anaquel_image_android);
                int anaquel_cols = anaquelObj.getInt("cols");
                int anaquel_rows = anaquelObj.getInt("rows");

                // the favourites section is always listed first
                if (i == 0) {
                    // This runs only on the first pass, so an empty results array gives an empty
                    // list with no favourites entry; the entry has id 0, borrows the first
                    // section's icons and passes 3, 3 in the rows and cols slots.
                    Section sectionFavoritos = new Section(0, "favoritos".toUpperCase(Locale.getDefault()),
                            0, 0, "", "", 3, 3, "favoritos", icon, iconActive, "");
                    sectionArrayList.add(sectionFavoritos);
                }

                // Names are upper-cased with the device's default locale; with three results the
                // list holds four Sections, the favourites entry at index 0 and the real ones
                // after it in server order.
                Section section = new Section(id, name.toUpperCase(Locale.getDefault()), order,
                        anaquel_id, anaquel_name, anaquel_image_android, anaquel_rows, anaquel_cols,
                        slug, icon, iconActive, alert);
                sectionArrayList.add(section);
            }
            data.putParcelableArrayList("section_list", sectionArrayList);
            data.putInt("operation_status", 0);
        } else {

            boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

            if(isTokenOK) {
                // getErrorMessage is asked for the email key, even though this request carries no
                // email field.
                String errorMessage = getErrorMessage(serverResponseObj, "email");
                data.putString("error_message_first",
                        errorMessage);
                data.putInt("operation_status", 1);
            }
        }
        return data;
    }
}
