/*
 * Loads a client's favourite products and maps them to ProductAvailable objects. It makes one
 * NetworkOperations.getFavourites call and checks request_status_code. Each entry of
 * server_response's "results" array is a wrapper carrying its own deleted and available flags,
 * plus a nested "product_detail" object with the product data. On failure the token is checked
 * before a "no items found" message is added.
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

/**
 * Retrieves the Favourites
 * */
public class GetFavouritesLoader extends BaseLoader {

    final long clientId;

    /**
     * Constructor
     * @param context the application context
     */
    public GetFavouritesLoader(final Context context, final long clientId){
        super(context);
        this.clientId = clientId;
    }

    /**
     * Fills and returns the given Bundle: "product_list" and status 0 on success. On a failed
     * request with a valid token it adds "error_message_first" and status 1.
     */
    @Override
    public Bundle internalLoadInBackground(final Bundle args) throws IOException,
            JSONException, GeneralSecurityException{
        final Bundle results;
        String response;
        JSONObject responseJSON;
        JSONObject serverResponse;
        boolean requestSuccess;

        results = args;
        response = NetworkOperations.getFavourites(context, clientId);
        responseJSON = new JSONObject(response);
        requestSuccess = responseJSON.getInt("request_status_code") == 0;
        serverResponse = responseJSON.getJSONObject("server_response");

        if(requestSuccess){
            ProductAvailable product;
            ArrayList<ProductAvailable> productList;
            JSONArray resultsArray;

            resultsArray = serverResponse.getJSONArray("results");
            productList = new ArrayList<>();
            // Every entry becomes one product, deleted ones included. A JSONException on any entry
            // propagates before the list is stored.
            for(int i = 0; i < resultsArray.length(); i++){

                JSONObject currentObject;
                JSONObject productDetail;
                long id;
                String name;
                double price;
                String description;
                boolean promo;
                boolean deleted;
                String imageSize;
                boolean hasPhoto;
                boolean isAvailable;

                currentObject = resultsArray.getJSONObject(i);
                // is_deleted and is_available come from the wrapper; every other field comes from
                // product_detail.
                deleted = currentObject.getBoolean("is_deleted");

                productDetail = currentObject.getJSONObject("product_detail");
                // The id is the product's id taken from product_detail, not any id of the wrapper.
                id = productDetail.getLong("id");
                name = productDetail.getString("name");
                price = productDetail.getDouble("price");
                description = productDetail.getString("description");
                promo = productDetail.getBoolean("promo");
                imageSize = productDetail.getString("image_size");
                hasPhoto = productDetail.getBoolean("has_photo");
                isAvailable = currentObject.getBoolean("is_available");

                // Positional arguments: imageSize precedes deleted, matching the constructor order
                // used by the other product loader.
                product = new ProductAvailable(id, name, price, description, promo, imageSize,
                        deleted, hasPhoto, isAvailable);
                productList.add(product);
            }

            results.putParcelableArrayList("product_list", productList);
            results.putInt("operation_status", 0);
        }
        //there was an error!
        else{
            final boolean isValid;

            isValid = isTokenValid(serverResponse.toString(), results);
            if(isValid){
                final String message;

                message = context.getResources().getString(R.string.error_no_items_found);
                results.putString("error_message_first", message);
                results.putInt("operation_status", 1);
            }
        }

        return results;
    }

}
