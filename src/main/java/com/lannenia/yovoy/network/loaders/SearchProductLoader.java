/*
 * Searches a client's catalogue for products matching text and returns them as ProductAvailable
 * objects in the caller's Bundle. On a request_status_code of 0 each entry in results becomes one
 * item and operation_status is 0. Otherwise, if isTokenValid returns true, a fixed no-items
 * message and operation_status 1 are added.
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

public class SearchProductLoader extends BaseLoader {

	private final String productSearch;
	private final long clientId;


	/**
	 * The constructor takes clientId before productSearch, but searchProduct below takes them in
	 * the reverse order.
	 */
	public SearchProductLoader(Context context, long clientId, String productSearch) {
		super(context);
		this.clientId = clientId;
		this.productSearch = productSearch;
	}

	@Override
	public Bundle internalLoadInBackground(Bundle data) throws IOException,

			JSONException, GeneralSecurityException {

		String responseString = NetworkOperations.searchProduct(this.productSearch, this.clientId);
		JSONObject responseObj = new JSONObject(responseString);

		int requestStatusCode = responseObj.getInt("request_status_code");
		boolean requestOK = (requestStatusCode == 0);

		JSONObject serverResponseObj = responseObj.getJSONObject("server_response");

		if (requestOK) {
			JSONArray resultsArray = serverResponseObj.getJSONArray("results");

			ArrayList<ProductAvailable> productsAvailableList = new ArrayList<ProductAvailable>();

			for (int i = 0; i < resultsArray.length(); i++) {
				JSONObject productObj = resultsArray.getJSONObject(i);

				// All nine product keys are read with no fallback values, so every item in results
				// must carry each of them.
				long product_id = productObj.getLong("id");
				String name = productObj.getString("name");
				double price = productObj.getDouble("price");
				String description = productObj.getString("description");
				boolean is_deleted = productObj.getBoolean("is_deleted");
				boolean promo = productObj.getBoolean("promo");
				String image_size = productObj.getString("image_size");
				boolean has_photo = productObj.getBoolean("has_photo");
				boolean is_available = productObj.getBoolean("is_available");

				// The argument order here puts promo before is_deleted, which differs from the
				// order the keys are read; keep it matching the ProductAvailable constructor when
				// editing.
				ProductAvailable productAvailable = new ProductAvailable(product_id, name, price,
						description, promo, image_size, is_deleted, has_photo, is_available);

				productsAvailableList.add(productAvailable);
			}

			data.putParcelableArrayList("product_list", productsAvailableList);
			data.putInt("operation_status", 0);
		} else {
			boolean isTokenOK = isTokenValid(serverResponseObj.toString(), data);

			if(isTokenOK) {
				// Any failure that passes the token check is reported as no items found, whatever
				// the server actually returned.
				String error = context.getResources().getString(R.string.error_no_items_found);
				data.putString("error_message_first",
						error);
				data.putInt("operation_status", 1);
			}

		}

		return data;

	}
}
