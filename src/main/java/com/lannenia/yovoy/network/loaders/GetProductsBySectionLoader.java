/*
 * Loads the products of one menu section for a client and returns them as a ProductAvailable list
 * under product_list. The rows, columns, background URL and water flag given to the constructor
 * are never sent to the server. They are only copied into the bundle on success, so the caller
 * gets the section layout back alongside its products. On a nonzero status the response goes
 * through isTokenValid, and only then are the generic no-items message and status 1 written.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetProductsBySectionLoader extends BaseLoader {

    private final long sectionId;
    private final int rows, columns;
    private final String backgroundURL;
    private final boolean isWater;
    private final long clientId;

    /**
     * Column count comes before row count in this parameter list, the reverse of the field order,
     * so callers must keep the two apart.
     */
    public GetProductsBySectionLoader(Context context, long cId, long sectionId, int cols, int rows, String url,
                                      boolean isWater) {
        super(context);
        this.sectionId = sectionId;
        this.columns = cols;
        this.rows = rows;
        this.backgroundURL = url;
        this.isWater = isWater;
        this.clientId = cId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {
        // Only sectionId and clientId reach the request; the layout fields play no part in it.
        String result = NetworkOperations.menuSectionList(sectionId, clientId);
        JSONObject jsonObject = new JSONObject(result);
        final boolean success = jsonObject.getInt("request_status_code") == 0;
        // server_response must be an object in both branches; an array here throws JSONException
        // before the status is checked.
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");

        if(success) {
            JSONArray resultsArray = serverResponse.getJSONArray("results");
            final ArrayList<ProductAvailable> productsAvailable = new ArrayList<>();
            boolean isDeleted, promotion, hasPhoto, isAvailable;
            long productID;
            String productName, productImageSize, productDescription;
            double price;
            // Every result entry must carry all nine keys, because a missing one makes a get call
            // throw and aborts the whole load rather than skipping that product. Deleted and
            // unavailable products are kept, with their flags passed on.
            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject productObject = resultsArray.getJSONObject(i);
                isDeleted= productObject.getBoolean("is_deleted");
                productID = productObject.getLong("id");
                productName = productObject.getString("name");
                price = productObject.getDouble("price");
                productDescription = productObject.getString("description");
                promotion = productObject.getBoolean("promo");
                productImageSize = productObject.getString("image_size");
                hasPhoto = productObject.getBoolean("has_photo");
                isAvailable = productObject.getBoolean("is_available");
                // The constructor order differs from the read order: isDeleted is passed seventh,
                // after the image size.
                ProductAvailable productAvailable = new ProductAvailable(productID,productName,price,productDescription,
                        promotion,productImageSize,isDeleted,hasPhoto,isAvailable);
                productsAvailable.add(productAvailable);
            }

            // An empty results array still yields an empty list with operation_status 0.
            bundle.putParcelableArrayList("product_list", productsAvailable);
            bundle.putInt("operation_status", 0);
            bundle.putInt("section_rows", rows);
            bundle.putInt("section_columns", columns);
            bundle.putString("section_background_url", backgroundURL);
            bundle.putBoolean("is_water", isWater);
        }else{
            if(isTokenValid(serverResponse.toString(), bundle)) {
                // Every failure that passes isTokenValid shows the same no-items text, and any
                // server detail is not used.
                String error = context.getResources().getString(R.string.error_no_items_found);
                bundle.putString("error_message_first", error);
                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
