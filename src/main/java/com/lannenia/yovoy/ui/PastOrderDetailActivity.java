/*
 * Shows one past order, taken from the "extras_past_order" parcel: order number, address, payment
 * type, client logo, product list and prices formatted as US currency. The repeat button starts a
 * loader for this order's service id. onCreateLoader shows a progress dialog, and on success the
 * dialog is dismissed and OrderConfirmationActivity opens with the client id and delivery price.
 * Failures only show a snackbar.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.OrderDetailAdapter;
import com.lannenia.yovoy.data.parcel.PastOrder;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.loaders.RepeatServiceLoader;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PastOrderDetailActivity extends BaseLoadingActivity {
    private static final int LOADER_REPEAT_SERVICE = 0;

    /**
     * serviceId, clientId and deliveryCost are set from the parcel in onCreate and read later by
     * the loader and goToConfirmation.
     */
    private long serviceId;
    private long clientId;
    private double deliveryCost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_order_detail);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppCompatTextView tvDeliveryPrice = (AppCompatTextView) findViewById(R.id.tv_delivery_price);
        AppCompatTextView tvGrandTotal = (AppCompatTextView) findViewById(R.id.tv_grand_total);
        AppCompatTextView tvSubtotal = (AppCompatTextView) findViewById(R.id.tv_subtotal);
        AppCompatButton btnRepeatOrder = (AppCompatButton) findViewById(R.id.repeat_order_btn);
        AppCompatTextView tvOrderNumber = (AppCompatTextView) findViewById(R.id.tv_order_number);
        AppCompatTextView tvAddressName = (AppCompatTextView) findViewById(R.id.tv_address_name);
        AppCompatTextView tvPaymentMethod = (AppCompatTextView) findViewById(R.id.tv_payment_method);
        AppCompatImageView ivClientLogo = (AppCompatImageView) findViewById(R.id.iv_client_logo);

        RecyclerView productList = (RecyclerView) findViewById(R.id.products_list);
        productList.setFocusable(false);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The parcel is read without a null check, so any extras bundle must contain it.
            PastOrder pastOrder = (PastOrder) extras.get("extras_past_order");
            deliveryCost = pastOrder.getDeliveryPrice();
            // US currency format: for example, a delivery price of 25.5 is shown as "$25.50".
            NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance(Locale.US);
            String deliveryPrice = currencyFormat.format(deliveryCost);
            String subtotal = currencyFormat.format(pastOrder.getOrderTotal());
            String grandTotal = currencyFormat.format(pastOrder.getGrandTotal());
            String clientLogoURL = pastOrder.getClientLogo();
            // The logo is loaded only for a non-empty URL, and Picasso shows a bundled drawable if
            // the load fails.
            if (clientLogoURL != null && clientLogoURL.length() > 0) {
                Picasso.with(this).load(clientLogoURL).error(R.drawable.menu_mispedidos_oxxo_img).into(ivClientLogo);
            }
            tvPaymentMethod.setText(pastOrder.getPayType());
            tvAddressName.setText(pastOrder.getAddressName());
            serviceId = pastOrder.getOrderId();
            clientId = pastOrder.getClientId();

            tvOrderNumber.setText(String.valueOf(serviceId));
            tvGrandTotal.setText(grandTotal);
            tvSubtotal.setText(subtotal);
            tvDeliveryPrice.setText(deliveryPrice);

            ArrayList<ProductShop> productShopArrayList = pastOrder.getProductsBought();
            OrderDetailAdapter orderDetailAdapter = new OrderDetailAdapter(this, productShopArrayList);

            productList.setLayoutManager(new LinearLayoutManager(this));
            productList.setHasFixedSize(true);
            productList.setAdapter(orderDetailAdapter);
            // The listener is set only when extras exist, so without them the button does nothing.
            btnRepeatOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSupportLoaderManager().restartLoader(LOADER_REPEAT_SERVICE, null,
                            PastOrderDetailActivity.this).forceLoad();
                }
            });
        }

    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        showProgressDialog();
        RepeatServiceLoader loader = null;
        switch (id) {
            case LOADER_REPEAT_SERVICE:
                loader = new RepeatServiceLoader(this, serviceId);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();
        switch (loaderId) {
            case LOADER_REPEAT_SERVICE:
                goToConfirmation();
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    private void goToConfirmation(){
        // Passes the client id and delivery price under "client_id" and "deliveryprice". This
        // activity stays on the back stack.
        Intent intent = new Intent(PastOrderDetailActivity.this, OrderConfirmationActivity.class);
        intent.putExtra("client_id", clientId);
        intent.putExtra("deliveryprice", deliveryCost);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home finishes the activity, and the item is still passed on to the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
