package com.lannenia.yovoy.network.loaders;

import android.content.Context;
import android.os.Bundle;

import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkOperations;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * <p>{@link AddShoppingCartLoader} is a data loader container that handles the storing of products into the shopping cart data stored
 * in the server</p>
 */
public class AddShoppingCartLoader extends BaseLoader {

    /**
     * Holds the same context that was passed to the base class.
     */
    private Context context;
    private final long clientId;
    private ArrayList<ProductShop> productsArrayList;

    /**
     * <p>Constructor for the {@link AddShoppingCartLoader} object. It initializes the list of products and needed
     * parameters.</p>
     *
     * @param context         the context, used to retrieve the service list and access the network.
     * @param clientId        the ID of the client who owns the shopping cart.
     * @param productsArrayList the products stored in the client's shopping cart.
     */
    public AddShoppingCartLoader(Context context, long clientId, ArrayList<ProductShop> productsArrayList) {
        super(context);
        this.context = context;
        this.productsArrayList = productsArrayList;
        this.clientId = clientId;
    }

    @Override
    public Bundle internalLoadInBackground(Bundle initialBundle) throws IOException, JSONException, GeneralSecurityException {
        String response = NetworkOperations.addShoppingCart(context, clientId, productsArrayList);
        JSONObject jsonObject = new JSONObject(response);
        boolean requestWasSuccessful = jsonObject.getInt("request_status_code") == 0;
        // server_response is read before branching, so it must be present on success as well as on
        // failure.
        JSONObject serverResponse = jsonObject.getJSONObject("server_response");
        if (requestWasSuccessful) {
            // The caller gets age_required together with success, so it can ask for age
            // confirmation.
            boolean ageRequired = serverResponse.getBoolean("age_required");
            initialBundle.putBoolean("age_required", ageRequired);
            initialBundle.putInt("operation_status", 0);
        } else {
            boolean validToken = isTokenValid(serverResponse.toString(), initialBundle);
            if (validToken) {
                // getInt throws if "count" is missing. A count of 0 adds the "no items found"
                // text; other counts give status 1 with no message.
                int count = serverResponse.getInt("count");
                if (count == 0) {
                    String errorMessage = context.getResources().getString(R.string.error_no_items_found);
                    initialBundle.putString("error_message_first", errorMessage);
                }
                initialBundle.putInt("operation_status", 1);
            }
        }
        return initialBundle;
    }
}
