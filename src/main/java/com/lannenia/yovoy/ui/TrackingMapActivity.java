/*
 * Shows a single order's tracking screen. It loads the order details once in onCreate, then polls
 * the order's status every five seconds while the status calls for it, and it also takes status
 * updates from a local broadcast. Each status update resets the five progress labels, re-enables
 * the ones reached and redraws the map markers. The map and the details result can arrive in
 * either order, so drawing waits on both mapReady and non-zero user coordinates. The cancel, rate
 * and contact dialogs put their input into loader bundles, and the results come back through
 * onSuccess or onFailure, chosen by loader id.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.BaseLoadingFragment;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.CancelOrderLoader;
import com.lannenia.yovoy.network.loaders.GetServiceDetailsLoader;
import com.lannenia.yovoy.network.loaders.RateOrderLoader;
import com.lannenia.yovoy.network.loaders.ServiceStatusLoader;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the callback for the map, for view clicks, for EasyPermissions results and for the base
 * class's loader-failure listener, so all of these meet in this one instance.
 */
public class TrackingMapActivity extends BaseLoadingActivity
        implements OnMapReadyCallback, View.OnClickListener,
        EasyPermissions.PermissionCallbacks, BaseLoadingFragment.OnFailureListener {

    /**
     * Each loader id must stay distinct. restartLoader replaces whatever loader holds the same id,
     * and onCreateLoader, onSuccess and onFailure all switch on these values.
     */
    private static final int LOADER_GET_SERVICE_DETAILS = 0;
    private static final int LOADER_GET_SERVICE_STATUS = 1;
    private static final int LOADER_CANCEL_ORDER = 2;
    private static final int LOADER_RATE_SERVICE = 3;
    /**
     * Request code passed to EasyPermissions for CALL_PHONE. onPermissionsGranted does not check
     * it, because this is the only permission this class requests.
     */
    private static final int RC_CALL_PERM = 123;

    /**
     * Bundle keys shared between the dialogs that fill loader args and onCreateLoader, which reads
     * them back.
     */
    private static final String KEY_CANCEL_DESCRIPTION = "cancel_description";
    private static final String KEY_RATE_DESCRIPTION = "rate_description";
    public static final String KEY_RATING = "rating";
    private GoogleMap mMap;

    private Handler mHandler;
    private TextView tvRecibidoRepartidor;
    private TextView tvRepartidorTienda;
    private TextView tvSurtiendoPedido;
    private TextView tvPedidoCamino;
    private TextView tvPedidoEntregado;
    private AppCompatButton btnCancelOrder;
    /**
     * Measured height of the info block. It stays 0 until a layout pass reports a positive height,
     * and it is then used both as the sheet's peek height and as the map's bottom padding.
     */
    private int wrapperTrackingInfoHeight;
    private long orderId;
    /**
     * The user's delivery coordinates from the details loader. A value of 0.0 in both is read as
     * "not loaded yet" by onMapReady, and drawDelivererLocation uses these to frame both markers.
     */
    private double latitude;
    private double longitude;
    /**
     * Set only in onMapReady, and every use of mMap is gated on it, because the map arrives
     * asynchronously.
     */
    private boolean mapReady;
    /**
     * Set after a rating succeeds. showDialogRateService shows nothing once it is true, so a later
     * "C2" status from a push or from onResume cannot reopen the dialog.
     */
    private boolean alreadyRated;
    /**
     * True from the first run of mStatusChecker until stopRepeatingTask. startRepeatingTask checks
     * it, so each polled "R1"/"R2" result does not start a second posting chain.
     */
    private boolean isRunning;
    /**
     * The details response string, passed unchanged to OrderDetailActivity. It is null until the
     * details loader succeeds.
     */
    private String mOrderDetails;
    /**
     * Pay type from the details result. The value 1 selects the cancel_order_success_cash message,
     * and any other value selects the card message.
     */
    private int payType;


    private UpdateStatusReceiver mHandlerMessageBroadcastReceiver;

    /**
     * Each run sends one status request and re-posts itself. The finally block keeps the chain
     * alive even if checkStatus throws, and only removeCallbacks in stopRepeatingTask ends it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                isRunning = true;
                checkStatus();
            } finally {
                // Poll interval in milliseconds: 5 × 1000 = 5000, so one status request every five
                // seconds.
                int REFRESH_RATE = 5 * 1000;
                mHandler.postDelayed(mStatusChecker, REFRESH_RATE);
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_map);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map callback comes later and may come before or after the details loader finishes,
        // hence the mapReady checks on both paths.
        mapFragment.getMapAsync(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvRecibidoRepartidor = (TextView) findViewById(R.id.tv_recibido_repartidor);
        tvRepartidorTienda = (TextView) findViewById(R.id.tv_repartidor_tienda);
        tvSurtiendoPedido = (TextView) findViewById(R.id.tv_surtiendo_pedido);
        tvPedidoCamino = (TextView) findViewById(R.id.tv_pedido_camino);
        tvPedidoEntregado = (TextView) findViewById(R.id.tv_pedido_entregado);
        btnCancelOrder = (AppCompatButton) findViewById(R.id.btn_cancel_order);

        // The launching intent must carry extras, or getExtras() yields null here. A missing "id"
        // gives 0, which no status update with a real id will match.
        orderId = getIntent().getExtras().getLong("id", 0);

        final View bottomSheetTicket = findViewById(R.id.bottom_sheet_tracking);
        final View wrapperTrackingInfo = findViewById(R.id.wrapper_tracking_info);

        // This listener is never removed, so it runs on every layout pass. It keeps the sheet's
        // peek height and the map's bottom padding equal to the info block's current height, which
        // keeps markers above the sheet. If the map is not ready yet, onMapReady reads the stored
        // height instead.
        wrapperTrackingInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = wrapperTrackingInfo.getHeight();

                // Early layout passes report 0 before the view is measured. They are skipped, so
                // the peek height is never set to 0.
                if (height > 0) {

                    wrapperTrackingInfoHeight = height;
                    if (bottomSheetTicket != null) {
                        final BottomSheetBehavior mBottomSheetBehaviorTracking =
                                BottomSheetBehavior.from(bottomSheetTicket);
                        mBottomSheetBehaviorTracking.setPeekHeight(wrapperTrackingInfoHeight);
                    }

                    if (mapReady) {
                        int padding = getResources().getDimensionPixelSize(R.dimen.dimen_map_padding);
                        mMap.setPadding(padding, padding, padding, wrapperTrackingInfoHeight);
                    }


                }


            }
        });

        // Created on the main thread, so mStatusChecker and its loader restarts run on the main
        // looper.
        mHandler = new Handler();
        mHandlerMessageBroadcastReceiver = new UpdateStatusReceiver();

        ImageButton btnContact = (ImageButton) findViewById(R.id.btn_contact);
        ImageButton btnCheckOrder = (ImageButton) findViewById(R.id.btn_check_order);

        btnCheckOrder.setOnClickListener(this);
        btnCancelOrder.setOnClickListener(this);
        btnContact.setOnClickListener(this);

        // Routes loader failures to this class's onFailure.
        setFailureListener(this);

        // restartLoader discards any earlier details loader, and forceLoad starts the load now
        // instead of waiting for a content change.
        getSupportLoaderManager().restartLoader(LOADER_GET_SERVICE_DETAILS, null, this).forceLoad();

        // The tutorial button appears only while the stored flag is set. Tapping it hides the
        // button and saves false, so later visits skip it.
        if (NetworkUtils.showTutorialMapTracking(this)) {
            final AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
            btnTutorial.setVisibility(View.VISIBLE);
            btnTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnTutorial.setVisibility(View.INVISIBLE);
                    NetworkUtils.setShowTutorialMapTracking(false, TrackingMapActivity.this);

                }
            });
        }


    }

    @Override
    public void onClick(View v) {

        // tv_contact_number lives in the contact dialog's custom view, which registers this
        // activity as its click listener in showDialogContact.
        switch (v.getId()) {

            case R.id.btn_contact:
                showDialogContact();
                break;

            case R.id.btn_check_order:

                Intent intent = new Intent(this, OrderDetailActivity.class);
                // Carries null if the details loader has not succeeded yet.
                intent.putExtra("checkout_server_response", mOrderDetails);
                startActivity(intent);
                break;

            case R.id.btn_cancel_order:
                showDialogCancelOrder();
                break;

            case R.id.tv_contact_number:
                callToLocation();
                break;


        }


    }

    /**
     * The Accept button stays disabled until the trimmed reason has at least 10 characters.
     * Accepting starts the cancel loader with that reason.
     */
    private void showDialogCancelOrder() {

        final Typeface mIntroLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");

        MaterialDialog cancelOrderDialog = new MaterialDialog.Builder(this)
                .title(R.string.tracking_cancel_order)
                .typeface(mIntroLight, mIntroLight)
                .customView(R.layout.dialog_cancel_order, false)
                .positiveText(R.string.accept)
                .positiveColorRes(R.color.oxxo_red)
                .negativeColorRes(R.color.oxxo_light_gray_color)
                .negativeText(R.string.deny_cancel_order)
                .titleColorRes(R.color.color_accent)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View view = dialog.getCustomView();
                        if (view != null) {
                            AppCompatEditText etCancelDescription = (AppCompatEditText) view.findViewById(R.id.et_cancel_description);
                            String description = etCancelDescription.getText().toString().trim();
                            Bundle bundle = new Bundle();
                            bundle.putString(KEY_CANCEL_DESCRIPTION, description);
                            // restartLoader replaces any earlier cancel request still in progress
                            // with this one.
                            getSupportLoaderManager().restartLoader(LOADER_CANCEL_ORDER, bundle, TrackingMapActivity.this).forceLoad();
                        }

                    }
                })
                .build();

        final View view = cancelOrderDialog.getCustomView();
        final View positiveAction = cancelOrderDialog.getActionButton(DialogAction.POSITIVE);
        // Without a custom view, the Accept button is never disabled and no length check applies.
        if (view != null) {

            positiveAction.setEnabled(false);

            TextView tvCancelOrder = (TextView) view.findViewById(R.id.tv_cancel_order);
            final AppCompatEditText etCancelDescription = (AppCompatEditText) view.findViewById(R.id.et_cancel_description);

            tvCancelOrder.setTypeface(mIntroLight);
            etCancelDescription.setTypeface(mIntroLight);

            etCancelDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    String description = s.toString().trim();
                    // Example: "  no thanks " trims to "no thanks", which is 9 characters, so the
                    // button stays disabled. One more character enables it.
                    positiveAction.setEnabled(description.length() > 9);


                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

        }
        cancelOrderDialog.show();
    }

    /**
     * Does nothing once a rating has succeeded. The dialog cannot be dismissed by tapping outside,
     * so the user must either send a rating or decline, and declining leaves for MainActivity.
     */
    private void showDialogRateService() {

        if (!alreadyRated) {
            final Typeface mIntroLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");

            MaterialDialog rateDialog = new MaterialDialog.Builder(this)
                    .title(R.string.order_delivered)
                    .typeface(mIntroLight, mIntroLight)
                    .customView(R.layout.dialog_order_delivered_rate, false)
                    .positiveText(R.string.send)
                    .positiveColorRes(R.color.oxxo_red)
                    .negativeColorRes(R.color.oxxo_light_gray_color)
                    .negativeText(R.string.order_delivered_dont_rate)
                    .titleColorRes(R.color.color_accent)
                    .cancelable(false)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            goToMainActivity();
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            View view = dialog.getCustomView();
                            if (view != null) {

                                AppCompatRatingBar ratingBar = (AppCompatRatingBar) view.findViewById(R.id.rating_bar);
                                AppCompatEditText etCancelDescription = (AppCompatEditText) view.findViewById(R.id.et_delivered_comments);
                                String description = etCancelDescription.getText().toString().trim();
                                Bundle bundle = new Bundle();
                                // The rating is truncated to a whole number of stars, for example
                                // 3.5 becomes 3.
                                bundle.putInt(KEY_RATING, (int) ratingBar.getRating());
                                bundle.putString(KEY_RATE_DESCRIPTION, description);
                                getSupportLoaderManager().restartLoader(LOADER_RATE_SERVICE, bundle, TrackingMapActivity.this).forceLoad();

                            }
                        }
                    })
                    .build();

            View view = rateDialog.getCustomView();

            if (view != null) {
                TextView tvOrderDelivered = (TextView) view.findViewById(R.id.tv_order_delivered);
                AppCompatEditText etDeliveredComments = (AppCompatEditText) view.findViewById(R.id.et_delivered_comments);
                AppCompatRatingBar ratingBar = (AppCompatRatingBar) view.findViewById(R.id.rating_bar);

                // For a RatingBar's LayerDrawable, layer 0 is the background and layers 1 and 2
                // are the secondary and main progress. The empty color goes on the background and
                // the full color on both progress layers. Any other drawable gets the full color
                // as a single tint.
                if (ratingBar.getProgressDrawable() instanceof LayerDrawable) {
                    Resources res = getResources();
                    LayerDrawable ratingBarDrawables = (LayerDrawable) ratingBar.getProgressDrawable();
                    DrawableCompat.setTint(DrawableCompat.wrap(ratingBarDrawables.getDrawable(0)), res.getColor(R.color.rating_bar_empty));
                    DrawableCompat.setTint(DrawableCompat.wrap(ratingBarDrawables.getDrawable(1)), res.getColor(R.color.rating_bar_full));
                    DrawableCompat.setTint(DrawableCompat.wrap(ratingBarDrawables.getDrawable(2)), res.getColor(R.color.rating_bar_full));
                } else {
                    DrawableCompat.setTint(ratingBar.getProgressDrawable(), ContextCompat.getColor(this, R.color.rating_bar_full));
                }

                tvOrderDelivered.setTypeface(mIntroLight);
                etDeliveredComments.setTypeface(mIntroLight);

            }

            rateDialog.show();

        }

    }

    /**
     * Shows the contact text and number. Tapping the number goes through onClick to
     * callToLocation.
     */
    private void showDialogContact() {
        final Typeface mIntroLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");

        MaterialDialog contactDialog = new MaterialDialog.Builder(this)
                .title(R.string.order_questions)
                .typeface(mIntroLight, mIntroLight)
                .customView(R.layout.dialog_contact_order_questions, false)
                .positiveText(R.string.close)
                .titleColorRes(R.color.color_accent)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        View view = contactDialog.getCustomView();
        if (view != null) {
            TextView tvContact = (TextView) view.findViewById(R.id.tv_contact);
            TextView tvContactNumber = (TextView) view.findViewById(R.id.tv_contact_number);

            tvContact.setTypeface(mIntroLight);
            tvContactNumber.setTypeface(mIntroLight);
            // The activity handles the tap, so the permission check and call stay in one place.
            tvContactNumber.setOnClickListener(this);
        }

        contactDialog.show();

    }

    private void enableCancelOrder(boolean enabled) {
        btnCancelOrder.setEnabled(enabled);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case android.R.id.home:

                goToMainActivity();

                return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and drops the activities above it.
     * finish() then closes this screen.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(TrackingMapActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onFailureNetwork(Bundle data, int idLoader) {

    }

    @Override
    protected void onFailureServer(Bundle data, int idLoader) {

    }

    /**
     * Shows a progress dialog for every load except status polling, so the five-second poll never
     * flashes a dialog. Unknown ids return null. The cancel and rate cases need non-null args,
     * while the details and status loaders are started with null args and don't read them.
     */
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_SERVICE_DETAILS:

                showProgressDialog();
                loader = new GetServiceDetailsLoader(this, orderId);
                break;

            case LOADER_GET_SERVICE_STATUS:
                loader = new ServiceStatusLoader(this, orderId);
                break;

            case LOADER_CANCEL_ORDER:
                showProgressDialog();
                // The reason_cancel text is used only if the bundle lacks the key. The cancel
                // dialog always puts it.
                String comment = args.getString(KEY_CANCEL_DESCRIPTION, getString(R.string.reason_cancel));
                loader = new CancelOrderLoader(this, orderId, comment);
                break;

            case LOADER_RATE_SERVICE:
                showProgressDialog();
                int rating = args.getInt(KEY_RATING, 0);
                String description = args.getString(KEY_RATE_DESCRIPTION, getString(R.string.reason_rate));
                loader = new RateOrderLoader(this, orderId, rating, description);
                break;
        }
        return loader;
    }

    /**
     * Only the details, cancel and rate cases dismiss the progress dialog, which matches the cases
     * that showed one in onCreateLoader.
     */
    @Override
    protected void onSuccess(Bundle result, int idLoader) {

        switch (idLoader) {
            case LOADER_GET_SERVICE_DETAILS:


                String colName;
                String addressDescription;
                AppCompatTextView tvOrderNumber = (AppCompatTextView) findViewById(R.id.tv_order_number);
                AppCompatTextView tvAddressName = (AppCompatTextView) findViewById(R.id.tv_address_name);
                AppCompatTextView tvAddressDescription = (AppCompatTextView) findViewById(R.id.tv_address_description);


                // Storing the coordinates first lets onMapReady draw the user pin later if the map
                // is not ready yet.
                mOrderDetails = result.getString("checkout_server_response");
                payType = result.getInt("checkout_pay_type");
                colName = result.getString("name", "");
                addressDescription = result.getString("point", "");
                latitude = result.getDouble("latitude", 0.0);
                longitude = result.getDouble("longitude", 0.0);

                tvAddressName.setText(colName);
                tvAddressDescription.setText(addressDescription);
                tvOrderNumber.setText(getString(R.string.tracking_order_number, orderId));

                if (mapReady) {
                    drawUserLocation();
                }
                dismissProgressDialog();
                break;

            case LOADER_GET_SERVICE_STATUS:
                // These locals shadow the fields of the same name. The coordinates here are the
                // deliverer's, not the user's. A missing status falls back to "CANCEL", which
                // reaches updateStatus's default branch.
                long orderId = result.getLong("id", 0);
                String status = result.getString("status", "CANCEL");
                double latitude = result.getDouble("latitude", 0.0);
                double longitude = result.getDouble("longitude", 0.0);
                updateStatus(orderId, status, latitude, longitude, false);
                break;

            case LOADER_CANCEL_ORDER:
                dismissProgressDialog();
                showDialogCancelOrderSuccess();
                break;

            // The Play Store prompt appears only for exactly 5 stars when the user was never asked
            // before. For example, 4 stars, or 5 stars after an earlier yes/no, goes straight to
            // the thank-you dialog.
            case LOADER_RATE_SERVICE:
                dismissProgressDialog();
                alreadyRated = true;
                int stars = result.getInt("rating", 0);
                if (!NetworkUtils.alreadyRatedPlayStore(this) && stars == 5) {
                    showDialogRatePlayStore();
                } else {
                    showThankYouPurchase();

                }

                break;

        }
    }

    /**
     * The positive and negative choices both save the flag so the prompt never returns. The
     * neutral choice saves nothing, so the next 5-star rating asks again. onAny runs for every
     * button in addition to the specific callback, so the thank-you dialog follows any choice.
     */
    private void showDialogRatePlayStore() {
        final TrackingMapActivity activity = this;
        new MaterialDialog.Builder(this)
                .title(R.string.rate_play_store_title)
                .content(R.string.rate_play_store_content)
                .positiveColorRes(R.color.oxxo_red)
                .positiveText(R.string.rate_play_store_positive)
                .neutralText(R.string.rate_play_store_neutral)
                .negativeText(R.string.rate_play_store_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        NetworkUtils.setAlreadyRatedPlayStore(true, activity);
                        goToPlayStore();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        NetworkUtils.setAlreadyRatedPlayStore(true, activity);
                    }
                })
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showThankYouPurchase();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Opens this app's listing through a market: URI built from the package name. If no installed
     * app handles it, the user sees the thank-you dialog and a toast instead.
     */
    private void goToPlayStore() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intentMarket = new Intent(Intent.ACTION_VIEW);
        try {

            intentMarket.setData(uri);
            startActivity(intentMarket);
        } catch (ActivityNotFoundException e) {
            showThankYouPurchase();
            Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Not cancelable, so leaving goes through Accept and back to MainActivity. The order id is
     * formatted into the message as a string.
     */
    private void showDialogCancelOrderSuccess() {

        int messageRes = payType == 1 ? R.string.cancel_order_success_cash : R.string.cancel_order_success_card;
        new MaterialDialog.Builder(this)
                .title(R.string.cancel_order_success_title)
                .content(getString(messageRes, String.valueOf(orderId)))
                .positiveText(R.string.accept)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        goToMainActivity();
                    }
                })
                .cancelable(false)
                .show();


    }


    /**
     * Until the info block has been measured, the bottom padding falls back to the generic
     * padding, and the layout listener corrects it later. The user pin is drawn here only if the
     * details already arrived. Otherwise onSuccess draws it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        int padding = getResources().getDimensionPixelSize(R.dimen.dimen_map_padding);
        int bottomPadding = wrapperTrackingInfoHeight > 0 ? wrapperTrackingInfoHeight : padding;

        mMap.setPadding(padding, padding, padding, bottomPadding);

        mapReady = true;

        if (latitude != 0.0 && longitude != 0.0) {
            drawUserLocation();
        }


    }

    /**
     * clear() removes every marker, including any deliverer pin. Callers that want the deliverer
     * shown must add it again afterwards, as updateStatus does. The camera is centered first and
     * then zoomed to level 14.
     */
    private void drawUserLocation() {

        mMap.clear();

        LatLng position = new LatLng(latitude, longitude);

        mMap.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.gen_usuario_pin)));

        mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
    }

    /**
     * Requests the status once on every resume, so the screen catches up after being paused. The
     * receiver registered here must be unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkStatus();


        LocalBroadcastManager.getInstance(this).registerReceiver(mHandlerMessageBroadcastReceiver,
                new IntentFilter("com.lannenia.yovoy.GCM_RECEIVED"));
    }

    /**
     * Stops polling and clears isRunning, so the first "R1"/"R2" result after the next resume
     * restarts the chain.
     */
    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandlerMessageBroadcastReceiver);
        stopRepeatingTask();
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        goToMainActivity();
    }

    /**
     * Push updates carry no coordinates, so 0.0 is passed and no deliverer marker is drawn. A
     * missing status becomes "CANCEL".
     */
    public class UpdateStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras != null) {
                long orderId = extras.getLong("id", 0);
                String status = extras.getString("status", "CANCEL");
                updateStatus(orderId, status, 0.0, 0.0, true);
            }

        }
    }


    /**
     * Adds the deliverer pin beside the user pin and fits the camera to the box holding both
     * points. It uses the user coordinates stored in the fields, with markers padding at the
     * edges.
     */
    private void drawDelivererLocation(double latitude, double longitude) {

        LatLng position = new LatLng(latitude, longitude);


        MarkerOptions marker =
                new MarkerOptions().position(position)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pedido_moto_pin));

        mMap.addMarker(marker);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng userPosition = new LatLng(this.latitude, this.longitude);
        builder.include(position);
        builder.include(userPosition);

        LatLngBounds bounds = builder.build();

        int padding = getResources().getDimensionPixelSize(R.dimen.dimen_map_markers_padding);
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        mMap.moveCamera(cu);
    }

    /**
     * Ignores updates for any other order. Every matching update first enables cancel and disables
     * all five labels, then the status re-enables what was reached. "C2" enables all five.
     * "C1"/"R2" enable four, all but tv_pedido_entregado. "R1" enables three. "D2" enables only
     * the first. Any other status leaves everything disabled with cancel enabled.
     */
    private void updateStatus(long orderId, String status, double latitude, double longitude, boolean isPushNotification) {


        if (this.orderId == orderId) {

            // This also clears the old deliverer marker before "R2" draws the new one. Before the
            // map is ready there is nothing to draw on; onMapReady draws the user's marker.
            if (mapReady) {
                drawUserLocation();
            }
            enableCancelOrder(true);
            tvRecibidoRepartidor.setEnabled(false);
            tvRepartidorTienda.setEnabled(false);
            tvSurtiendoPedido.setEnabled(false);
            tvPedidoCamino.setEnabled(false);
            tvPedidoEntregado.setEnabled(false);

            switch (status) {

                // Final state. Polling stops and the rating dialog is offered, and returning here
                // skips the shared first-step line.
                case "C2":
                    tvRecibidoRepartidor.setEnabled(true);
                    tvRepartidorTienda.setEnabled(true);
                    tvSurtiendoPedido.setEnabled(true);
                    tvPedidoCamino.setEnabled(true);
                    tvPedidoEntregado.setEnabled(true);
                    enableCancelOrder(false);
                    stopRepeatingTask();
                    showDialogRateService();
                    enableCancelOrder(false);

                    return;

                case "C1":// at the user's door, still on its way
                case "R2":
                    tvPedidoCamino.setEnabled(true);

                    // stopRepeatingTask clears isRunning, so the fall-through into "R1" calls
                    // startRepeatingTask, which runs a check at once and restarts the five-second
                    // chain from this moment.
                    if (isPushNotification) {
                        stopRepeatingTask();
                    }

                    // 0.0 coordinates (a push, or a missing value), or a map not ready yet, mean no
                    // deliverer marker is drawn.
                    if (mapReady && latitude != 0.0 && longitude != 0.0) {
                        drawDelivererLocation(latitude, longitude);
                    }
                    // falls through: an order on its way has also passed the R1 steps

                case "R1":
                    tvSurtiendoPedido.setEnabled(true);
                    tvRepartidorTienda.setEnabled(true);
                    enableCancelOrder(false);
                    // Starts polling only when no chain is already running. On later polled
                    // results this is a no-op.
                    startRepeatingTask();

                    break;

                // Cancel stays enabled and polling is not started for this status.
                case "D2":
                    break;

                default:
                    return;
            }

            // Reached only from "C1", "R2", "R1" and "D2". Every status past the default has the first
            // step done.
            tvRecibidoRepartidor.setEnabled(true);
        }

    }

    /**
     * Only rating failures are handled here, and the bundle must hold "error_message_first".
     * Brackets and quotes are stripped for the toast, for example ["Sorry"] becomes Sorry. The
     * rate dialog then reopens, because alreadyRated is still false.
     */
    @Override
    public void onFailure(Bundle bundle, int idLoader) {

        if (idLoader == LOADER_RATE_SERVICE) {
            String errorMessage = bundle.getString("error_message_first").replace("[", "").replace("]", "").replace("\"", "");
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            showDialogRateService();
        }

    }

    /**
     * restartLoader drops any status load still in progress, so at most one status request is
     * active at a time.
     */
    private void checkStatus() {
        getSupportLoaderManager().restartLoader(LOADER_GET_SERVICE_STATUS, null, this).forceLoad();
    }


    /**
     * Calls run() directly, so the first check happens now and the next one five seconds later.
     */
    void startRepeatingTask() {
        if (!isRunning)
            mStatusChecker.run();

    }

    void stopRepeatingTask() {
        isRunning = false;
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Passes the result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        callPhone();
    }

    /**
     * A denial leaves the contact dialog open and places no call.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Calls at once if CALL_PHONE is already granted. Otherwise it asks, showing the rationale
     * text, and the call happens in onPermissionsGranted.
     */
    private void callToLocation() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            callPhone();
        } else {


            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    RC_CALL_PERM, Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * Spaces are removed from the resource number before building the tel: URI. ACTION_CALL places
     * the call directly, which is why CALL_PHONE is required first.
     */
    private void callPhone() {

        String phone = getString(R.string.call_us_number).replace(" ", "");
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);

    }

    /**
     * The closing step of both rating paths. It cannot be dismissed by tapping outside, and Accept
     * returns to MainActivity.
     */
    private void showThankYouPurchase() {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_thank_you_title)
                .titleColorRes(R.color.color_accent)
                .content(R.string.dialog_thank_you_content)
                .cancelable(false)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.action_button_accept)
                .positiveColorRes(R.color.oxxo_red)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        goToMainActivity();
                    }
                })
                .show();
    }

}
