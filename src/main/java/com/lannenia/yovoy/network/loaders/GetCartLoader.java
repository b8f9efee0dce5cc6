/*
 * Fetches the shopping cart for the given client id. Each cart line's quantity and id are combined
 * with its nested product_detail into a ProductShop, and the list is stored under product_shop
 * with operation_status 0. On failure, after isTokenValid accepts the response, the detail message
 * from getErrorMessage is stored with operation_status 1.
 */
package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Loads a bundle with the shopping cart
 */
public class GetCartLoader extends BaseLoader {
    private final long clientId;

    public GetCartLoader(Context context, long clientId) {
        super(context);

        this.clientId = clientId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle bundle) throws IOException, JSONException, GeneralSecurityException {

        String result = NetworkOperations.getShoppingCart(context, clientId);
        boolean requestSuccess;
        JSONObject jsonObject = new JSONObject(result);

        requestSuccess = jsonObject.getInt("request_status_code") == 0;

        if (requestSuccess) {

            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            // Items come from the shoppingcar array inside server_response. An empty array gives
            // an empty list under product_shop.
            JSONArray cartJSON = serverResponse.getJSONArray("shoppingcar");
            int cartSize = cartJSON.length();
            ArrayList<ProductShop> productShopArrayList = new ArrayList<>();
            for (int i = 0; i < cartSize; i++) {
                JSONObject cartObject = cartJSON.getJSONObject(i);
                JSONObject productDetail = cartObject.getJSONObject("product_detail");

                int quantity = cartObject.getInt("quantity");
                // The cart line's own id becomes the basket id, kept separate from the product id
                // in product_detail.
                long basketId = cartObject.getLong("id");
                long productId = productDetail.getLong("id");
                String productName = productDetail.getString("name");
                double price = productDetail.getDouble("price");
                String imageURL = productDetail.getString("image_size");

                // The image_size value is turned into a full URL by NetworkUtils.getImageURL. The
                // final argument is the constant true for every item built here.
                ProductShop productShop = new ProductShop(basketId, productId, productName, quantity, price,
                        NetworkUtils.getImageURL(imageURL),true);

                productShopArrayList.add(productShop);
            }

            bundle.putParcelableArrayList("product_shop", productShopArrayList);
            bundle.putInt("operation_status", 0);
        } else {
            // server_response is parsed only on failure, as an object, and its text goes to
            // isTokenValid before any error message is read.
            JSONObject serverResponse = jsonObject.getJSONObject("server_response");
            boolean tokenValid = isTokenValid(serverResponse.toString(), bundle);
            if (tokenValid) {
                String errorMessage = getErrorMessage(serverResponse, "detail");
                bundle.putString("error_message_first", errorMessage);

                bundle.putInt("operation_status", 1);
            }
        }
        return bundle;
    }
}
