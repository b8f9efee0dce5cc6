/*
 * Displays a completed order from a JSON checkout response passed as the
 * "checkout_server_response" extra. It parses the order id, payment type, subtotal, delivery
 * price, address and cart lines, then fills a product RecyclerView and the summary text views.
 * Every JSON read happens before any view is filled, so a JSONException prints its stack trace and
 * leaves all views as laid out. The home button finishes the activity.
 */
package com.lannenia.yovoy.ui;

import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calvidex.cloudtools.network.JSONArray;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.BaseActivity;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.OrderDetailAdapter;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.util.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

/**
 * Activity to show the order detail
 *
 */
public class OrderDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);


        // Guards against a missing action bar before enabling the up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String serverResponseStr;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing or empty response skips all parsing and leaves the screen unfilled.
            serverResponseStr = bundle.getString("checkout_server_response", "");
            if (serverResponseStr != null && serverResponseStr.length() > 0) {
                try {
                    JSONObject serverResponse = new JSONObject(serverResponseStr);

                    long orderId = serverResponse.getLong("id");
                    int payType = serverResponse.getInt("pay_type");
                    double subtotalAmount = serverResponse.getDouble("orderamount");
                    double deliveryPrice = serverResponse.getDouble("price");
                    // The total is computed locally as subtotal plus delivery, for example 80 +
                    // 25.5 = 105.5, shown as "$105.50".
                    double total = subtotalAmount + deliveryPrice;

                    // The address is nested as user_address1 → col_detail; placeholder_col
                    // receives the street, the exterior number and the col name, in that order.
                    JSONObject addressNode = serverResponse.getJSONObject("user_address1");
                    JSONObject colNode = addressNode.getJSONObject("col_detail");

                    String streetName = addressNode.getString("street");
                    String streetNumber = addressNode.getString("numext");
                    String colName = colNode.getString("name");

                String addressFormatted = String.format(getString(R.string.placeholder_col),
                        streetName, streetNumber, colName);

                JSONObject orderObject = serverResponse.getJSONObject("order");
                // Each element of order.detail is one cart line: its own "id" is the basket line
                // id, and its nested "product" object holds the product id, name, price and image
                // data.
                JSONArray cartJSON = orderObject.getJSONArray("detail");
                int cartSize = cartJSON.length();

                ArrayList<ProductShop> productShopArrayList = new ArrayList<>();

                for (int i = 0; i < cartSize; i++) {
                    JSONObject cartObject = cartJSON.getJSONObject(i);
                    JSONObject productDetail = cartObject.getJSONObject("product");

                    int quantity = cartObject.getInt("quantity");
                    long basketId = cartObject.getLong("id");
                    long productId = productDetail.getLong("id");
        
                    String productName = productDetail.getString("name");
                    double price = productDetail.getDouble("price");
                    final String imageURL = productDetail.getString("image_size");
                    final boolean hasPhoto = productDetail.getBoolean("has_photo");

                    // The stored image name is turned into a full URL by NetworkUtils.getImageURL
                    // before being kept in the ProductShop.
                    ProductShop productShop = new ProductShop(basketId, productId, productName, quantity, price,
                            NetworkUtils.getImageURL(imageURL), hasPhoto);

                    productShopArrayList.add(productShop);
                }

                OrderDetailAdapter orderDetailAdapter =
                        new OrderDetailAdapter(this, productShopArrayList);

                RecyclerView productList = (RecyclerView) findViewById(R.id.products_list);

                productList.setLayoutManager(new LinearLayoutManager(this));
                // Marks the list size as fixed, so content changes are not expected to resize the
                // RecyclerView.
                productList.setHasFixedSize(true);
                productList.setAdapter(orderDetailAdapter);

                // The same US currency formatter is used for all three amounts, so they share
                // symbol and decimals.
                NumberFormat currencyInstance = DecimalFormat.getCurrencyInstance(Locale.US);
                String totalStr = currencyInstance.format(total);
                String subtotalStr = currencyInstance.format(subtotalAmount);
                String deliveryCostStr = currencyInstance.format(deliveryPrice);

                AppCompatTextView tvDeliveryCost = (AppCompatTextView) findViewById(R
                        .id.delivery_cost_txt);
                AppCompatTextView tvSubtotal = (AppCompatTextView) findViewById(R.id.subtotal_txt);
                AppCompatTextView tvTotal = (AppCompatTextView) findViewById(R.id.total_txt);
                AppCompatTextView tvOrderNumber = (AppCompatTextView) findViewById(R.id
                        .tv_order_number);
                AppCompatTextView tvDeliveryAddress = (AppCompatTextView) findViewById(R.id
                        .tv_address_name);
                AppCompatTextView tvPaymentType = (AppCompatTextView) findViewById(R.id
                        .tv_payment_method);

                tvDeliveryCost.setText(deliveryCostStr);
                tvSubtotal.setText(subtotalStr);
                tvTotal.setText(totalStr);
                tvOrderNumber.setText(String.valueOf(orderId));
                tvDeliveryAddress.setText(addressFormatted);
                // The numeric payment type is turned into display text by Utils.getPaymentMethod.
                tvPaymentType.setText(Utils.getPaymentMethod(payType));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}

/**
 * Home finishes the screen and reports the item as handled; other items are passed to the
 * superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {

        case android.R.id.home:
            finish();
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
    }
    return handled;
}
}
