/*
 * Confirms an order before checkout and submits it. onCreate reads the delivery price, client,
 * logo and address from the launching intent, then builds a two-page ViewPager with an information
 * fragment and a product-list fragment. The fragments report back through callbacks (subtotal,
 * address, payment type, observations), and the activity keeps those values in fields. An address
 * change restarts the delivery-cost loader, and both a subtotal callback and a delivery-cost
 * result recompute the total and broadcast it locally. The confirm button validates the user and
 * the collected fields, then runs the checkout loader, whose result opens the tracking map either
 * directly or after a confirmation dialog.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.OrderInformationFragment;
import com.lannenia.yovoy.fragment.OrderProductListFragment;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.CheckoutLoader;
import com.lannenia.yovoy.network.loaders.GetDeliveryCostLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This activity helps to confirm an order details before to checkout
 * It provides two tabs:
 * 1.  Information
 * 2.  Products
 * `
 * Information tab collects the delivery address, the observations about the delivery
 * and the payment method (cash or card).
 * Products tab shows a list of all the products included in the order.
 *
 * @see BaseLoadingActivity
 */
public class OrderConfirmationActivity extends BaseLoadingActivity
                                    implements View.OnClickListener,
                                                OrderProductListFragment.onDataChangedListener,
                                                OrderInformationFragment.OnObservationsChanged {
    /**
     * ID to  identify the loader for get the delivery cost
     */
    private static final int LOADER_DELIVERY_COST = 0;
    /**
     * ID to  identify the loader for request the checkout
     */
    private static final int LOADER_CHECKOUT = 1;

    /**
     * Client whose delivery cost and checkout are requested; read from the intent before the
     * fragments and loaders are created, since both use it.
     */
    private long clientId;
    /**
     * 0 means no address chosen; onCreate only requests a delivery cost for a positive id, and
     * onClick refuses checkout while it is 0.
     */
    private long addressId;
    /**
     * 0 means no payment method chosen; 1 is the cash path that uses payWith, and any other
     * non-zero value is the card path that uses cardId.
     */
    private int payType;
    /**
     * Cash the user will hand over; onClick requires it to be at least mTotal before checkout.
     */
    private double payWith;
    private long cardId;
    /**
     * Stays null until the information fragment reports; a null value becomes "" in onCreateLoader
     * because Bundle.getString returns the default for a null mapping.
     */
    private String mObservations;

    /**
     * mDeliveryCost + mSubtotal, recomputed in updateTotal; onClick compares payWith against it.
     */
    private double mTotal;
    private double mSubtotal;
    private double mDeliveryCost;
    private AppCompatTextView txtSubtotal;
    private AppCompatTextView txtTotal;
    private AppCompatTextView txtDeliveryCost;
    private String clientLogoURL;

    /**
     * Starts with no address selected, the 0 value that onCreate and onClick test.
     */
    public OrderConfirmationActivity() {
        addressId = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        txtSubtotal = (AppCompatTextView) findViewById(R.id.subtotal_txt);
        txtTotal = (AppCompatTextView) findViewById(R.id.total_txt);
        txtDeliveryCost = (AppCompatTextView) findViewById(R.id.delivery_cost_txt);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The intent's delivery price is shown in US currency format, for example 25.5 becomes
            // "$25.50"; mTotal is not recomputed here, only in updateTotal.
            mDeliveryCost = extras.getDouble("deliveryprice", 0);
            String deliveryCostFormatted = DecimalFormat.getCurrencyInstance(Locale.US).format
                    (mDeliveryCost);

            txtDeliveryCost.setText(deliveryCostFormatted);

            // clientId must be set before notifyAddressChanged, because onCreateLoader builds the
            // delivery-cost loader from it.
            clientId = extras.getLong("client_id", 54);
            clientLogoURL = extras.getString("client_logo", "");
            // A missing "id" gives 0, so no delivery-cost request is made until the information
            // fragment reports an address.
            addressId = extras.getLong("id");
            if (addressId > 0) {
                notifyAddressChanged(addressId);
            }
        }
        // The pager is built after the extras are read, because the information fragment is
        // created with clientId, clientLogoURL and addressId.
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        if (tabLayout != null) {
            tabLayout.setupWithViewPager(viewPager);
        }

        ImageButton btnOk = (ImageButton) findViewById(R.id.btn_save);
        if (btnOk != null) {
            btnOk.setOnClickListener(this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home finishes the activity but still passes the item on to the superclass.
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    private void setupViewPager(ViewPager viewPager) {
        // The order of addFragment calls sets the tab order: information is page 0 and products is
        // page 1, and page 0 is selected.
        OrderConfirmationActivity.Adapter adapter = new OrderConfirmationActivity.Adapter
                (getSupportFragmentManager());
        adapter.addFragment(OrderInformationFragment.newInstance(clientId, clientLogoURL,
                addressId), getString(R.string
                .tab_info));
        adapter.addFragment(OrderProductListFragment.newInstance(clientId), getString(R.string
                .tab_products));

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Invoked when the subtotal value changed at products list
     *
     * @param subtotal new subtotal value
     */
    @Override
    public void notifyTotalChanged(float subtotal) {
        mSubtotal = subtotal;
        String subTotal;
        // "#.00" requires no integer digit, so 0 would print as ".00"; this branch gives "0.00"
        // instead. 12.5 formats as "12.50".
        if (subtotal == 0) {
            subTotal = "0.00";
        } else {
            DecimalFormat df = new DecimalFormat("#.00");
            subTotal = df.format(subtotal);
        }
        String totalFormatted = getString(R.string.placeholder_price, subTotal);
        txtSubtotal.setText(totalFormatted);

        // mSubtotal is stored first because updateTotal reads it.
        updateTotal();
    }

    /**
     * Invoked when the user changes the delivery destination address in {@link
     * com.lannenia.yovoy.fragment.OrderInformationFragment}. This method requests the delivery costs
     *
     * @param addressId address id
     */
    @Override
    public void notifyAddressChanged(long addressId) {
        // Stored so that onClick can send it at checkout and so that onClick's address check sees
        // it.
        this.addressId = addressId;

        Bundle params = new Bundle();
        params.putLong("_id", addressId);

        // The address id travels in the bundle under "_id", which onCreateLoader reads back;
        // restartLoader replaces any earlier delivery-cost request under the same id, and
        // forceLoad starts it at once.
        getSupportLoaderManager().restartLoader(LOADER_DELIVERY_COST, params, this).forceLoad();
    }

    /**
     * Notify when the payment type and payment info changed
     *
     * @param type type of payment
     * @param cardId identifier of the card
     * @param payWith cash amount to be paid with
     */
    @Override
    public void notifyPayTypeChanged(int type, long cardId, double payWith) {
        this.payType = type;
        // if selected payWith give value
        if (type == 1) {
            this.payWith = payWith;
        } else {
            this.cardId = cardId;
        }

    }


    /**
     * Called when a view has been clicked
     *
     * @param v The view that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // The checks run in this order: guest first, then code validation, then cart,
                // payment and address. Each failure shows a snack and stops checkout.
                if (NetworkUtils.isGuest(this)) {
                    showSnackError(R.string.register_is_a_must);
                    break;
                }

                if (!NetworkUtils.isCodeValidated(this)) {
                    showSnackError(R.string.validation_code_is_a_must);
                    break;
                }

                // Checkout needs a non-zero subtotal, a payment method and an address; the else
                // branch names the first one that is missing.
                if (mSubtotal != 0 && payType != 0 && addressId != 0) {
                    Bundle params = new Bundle();


                    params.putInt("checkout_pay_type", payType);
                    // The address id is sent as a string, and onCreateLoader reads it with
                    // getString.
                    params.putString("checkout_address_id", String.valueOf(addressId));
                    params.putString("checkout_observations", mObservations);

                    if (payType == 1) {
                        // Cash must cover the total. With a total of 120.00, paying with 100 shows
                        // an error, while paying with 150 puts 150 into the request.
                        if (payWith >= mTotal) {
                            params.putDouble("checkout_pay_with", payWith);
                        } else {
                            showSnackError(R.string.error_invalid_payment_amount);
                            break;
                        }
                    } else {
                        // On the card path the card id is sent as a string; the cash amount is
                        // left out and defaults to 0 in onCreateLoader.
                        params.putString("card_id", String.valueOf
                                (cardId));
                    }

                    getSupportLoaderManager().restartLoader(LOADER_CHECKOUT, params, this).forceLoad();
                } else {
                    // Reports only the first missing item, in this order: empty cart, payment
                    // method, address.
                    if (mSubtotal == 0)
                        showSnackError(R.string.error_empty_cart);
                    else if (payType == 0)
                        showSnackError(R.string.error_select_payment_method);
                    else if (addressId == 0)
                        showSnackError(R.string.error_no_address_selected);
                }
                break;
        }
    }


    /**
     * it is called when Observations content has been changed
     */
    @Override
    public void observationsChanged(@NonNull String observations) {
        mObservations = observations;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        // The progress dialog is shown each time a loader is created and dismissed in onSuccess.
        showProgressDialog();

        BaseLoader loader = null;
        switch (id) {
            case LOADER_DELIVERY_COST:
                // This local addressId shadows the field and comes from the bundle built in
                // notifyAddressChanged.
                long addressId = params.getLong("_id");
                loader = new GetDeliveryCostLoader(this, clientId, addressId);
                break;
            case LOADER_CHECKOUT:
                String addressIdCheckout = params.getString("checkout_address_id");
                int payType = params.getInt("checkout_pay_type");
                // The defaults cover the path not taken: payWith is 0 when paying by card, and
                // cardId is "" when paying cash.
                double payWith = params.getDouble("checkout_pay_with", 0);
                String cardId = params.getString("card_id", "");
                String observations = params.getString("checkout_observations", "");

                loader = new CheckoutLoader(this,
                        clientId, addressIdCheckout, payType, payWith,
                        cardId,
                        observations);
                break;
        }
        // An unknown id returns null.
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();
        switch (loaderId) {
            case LOADER_DELIVERY_COST:
                if (data != null) {
                    // The fetched cost replaces the one from the intent; it is shown with the same
                    // "0.00"/"#.00" rule as the subtotal, and the total is recomputed.
                    mDeliveryCost = data.getDouble("deliveryprice");
                    String strDeliveryCost;
                    if (mDeliveryCost == 0) {
                        strDeliveryCost = "0.00";
                    } else {
                        DecimalFormat df = new DecimalFormat("#.00");
                        strDeliveryCost = df.format(mDeliveryCost);
                    }
                    txtDeliveryCost.setText(getString(R.string.placeholder_price, strDeliveryCost));
                    updateTotal();
                }
                break;
            case LOADER_CHECKOUT:
                if (data != null) {

                    // The checkout result carries its own pay type. A value of 1 goes straight to
                    // the tracking map, and any other shows the confirmation dialog first.
                    String orderamount = data.getString("orderamount");
                    int payType = data.getInt("checkout_pay_type");


                    if (payType == 1) {
                        goToTrackingMap(data);
                        break;
                    }
                    showCheckoutSuccessfulPopup(orderamount, data);
                }
                break;
        }
    }

    private void goToTrackingMap(Bundle data) {
        Intent intent = new Intent(this, TrackingMapActivity.class);
        // Copies every mapping of the checkout result into the tracking map's intent extras.
        Bundle bundle = new Bundle(data);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showCheckoutSuccessfulPopup(String orderamount, final Bundle data) {
        // The dialog cannot be cancelled, so its accept button is the only way on, and accepting
        // opens the tracking map with the same result bundle. orderamount is inserted into
        // payment_confirmed_format.
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title(R.string.payment_confirmed_title)
                .titleColorRes(R.color.color_accent)
                .content(String.format(getResources().getString(R.string.payment_confirmed_format), orderamount))
                .contentColorRes(R.color.oxxo_dark_gray_color)
                .positiveText(R.string.action_button_accept)
                .positiveColorRes(R.color.colorSecondary)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        goToTrackingMap(data);
                    }
                })
                .show();
    }

    private void updateTotal() {
        // With a subtotal of 80 and a delivery cost of 25.5, the total is 105.5 and is shown as
        // "105.50" through placeholder_price.
        mTotal = mDeliveryCost + mSubtotal;
        String strTotal;
        if (mTotal == 0) {
            strTotal = "0.00";
        } else {
            DecimalFormat df = new DecimalFormat("#.00");
            strTotal = df.format(mTotal);
        }
        String totalFormatted = getString(R.string.placeholder_price, strTotal);
        txtTotal.setText(totalFormatted);

        // After each recompute the new total is broadcast to in-process listeners.
        notifyTotalChangedToFragment();
    }


    private void notifyTotalChangedToFragment() {
        // A local broadcast with this action carries the total under "amount_cash_selected";
        // LocalBroadcastManager delivers it only inside the app process.
        Intent newIntent = new Intent("com.lannenia.yovoy.TOTAL_AMOUNT_CHANGED_RECEIVER");
        newIntent.putExtra("amount_cash_selected", getTotal());
        LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
    }

    public double getTotal() {
        return mTotal;
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }


    /**
     * Pager adapter backed by two parallel lists: addFragment appends to both, so index i holds a
     * page and its tab title.
     */
    static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; no request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
