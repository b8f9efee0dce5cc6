/*
 * Runs a product-ordering screen: it loads store sections and products through numbered loaders,
 * shows them in a paged grid, keeps a local cart, and hands the cart to a confirmation screen. The
 * intent extras choose the client and the section source, and each loader result in onSuccess
 * often starts the next load. For example, sections lead to favourites-and-recommended, which for
 * non-guests leads to favourites, and only that last step closes the progress dialog. Three bottom
 * sheets (ticket, product detail, categories) share one shadow callback, and the cart list
 * orderProducts is the single source for every total shown. An age check from the stored birth
 * date or a date picker decides whether checkout may continue when the server says age is
 * required.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.CategoriesAdapter;
import com.lannenia.yovoy.data.adapter.OrderProductsAdapter;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.data.parcel.Section;
import com.lannenia.yovoy.fragment.OverviewPagerFragment;
import com.lannenia.yovoy.fragment.OverviewPieceFragment;
import com.lannenia.yovoy.fragment.products.BaseProductFragment;
import com.lannenia.yovoy.fragment.products.ProductsFragment1x3;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x3_S;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x3_W;
import com.lannenia.yovoy.fragment.products.ProductsFragment2x4;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x1;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x3;
import com.lannenia.yovoy.fragment.products.ProductsFragment3x5;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.AddFavoriteLoader;
import com.lannenia.yovoy.network.loaders.AddShoppingCartLoader;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetCartLoader;
import com.lannenia.yovoy.network.loaders.GetDeliveryCostLoader;
import com.lannenia.yovoy.network.loaders.GetFavouritesAndRecommendedLoader;
import com.lannenia.yovoy.network.loaders.GetFavouritesLoader;
import com.lannenia.yovoy.network.loaders.GetProductsBySectionLoader;
import com.lannenia.yovoy.network.loaders.RemoveFavoriteLoader;
import com.lannenia.yovoy.network.loaders.SearchProductLoader;
import com.lannenia.yovoy.network.loaders.SectionListLoader;
import com.lannenia.yovoy.network.loaders.SectionListOxxoLoader;
import com.lannenia.yovoy.network.loaders.SectionListReunionLoader;
import com.lannenia.yovoy.util.Utils;
import com.lannenia.yovoy.widget.MarginDecoration;
import com.lannenia.yovoy.widget.SearchView;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProductsActivity extends BaseLoadingActivity implements View.OnClickListener,
        BaseProductFragment.OnProductAction, OrderProductsAdapter.onLocalQuantityChangedListener,
        OverviewPieceFragment.OnSectionSelected,
        SearchView.OnQueryTextListener, DatePickerDialog.OnDateSetListener {
    /**
     * Action of the local broadcast that onBackPressed sends instead of leaving the screen
     * directly.
     */
    public static final String BACK_PRESSED_RECEIVED = "com.lannenia.yovoy.BACK_PRESSED_RECEIVED";
    public static String KEY_CATEGORY = "product_category";
    private static final String KEY_FAVOURITE_ID = "favourite_id";
    private static final String SLUG_FAVOURITES = "FAVORITOS";
    /**
     * Delay in milliseconds before a bottom sheet is expanded or collapsed after its contents are
     * set.
     */
    private static final int DELAY_HANDLER = 250;
    private static final String FRAG_TAG_OVERVIEW_PRODUCTS = "frag_tag_overview_products";
    private static final String KEY_SEARCH_PRODUCT = "search_product";
    /**
     * Loader ids; each must be unique because onCreateLoader and onSuccess both switch on them,
     * and restartLoader with a reused id replaces the running load.
     */
    private static final int LOADER_GET_FAVOURITES_AND_RECOMMENDED = 3;
    private static final int LOADER_GET_DELIVERY_COST = 4;
    private static final int LOADER_GET_FAVOURITES = 2;
    private static final int LOADER_GET_OXXO_SECTIONS = 0;
    private static final int LOADER_GET_REUNION_SECTIONS = 1;
    private static final int LOADER_GET_PRODUCTS_BY_SECTION = 6;
    private static final int LOADER_GET_SHOPPING_CART = 10;
    private static final int LOADER_ADD_FAVOURITE = 7;
    private static final int LOADER_REMOVE_FAVOURITE = 8;
    private static final int LOADER_SEARCH_PRODUCT = 9;
    private static final int LOADER_ADD_SHOPPINGCART = 5;
    private AppCompatButton btnContinueCheckout;
    private AppCompatButton btnTicketEmpty;
    private AppCompatTextView tvCounterTotalProducts;
    private AppCompatTextView tvCounterTotalPrice;

    /**
     * Cart lines, one per distinct product id; recalculateTotal, the ticket adapter and the
     * checkout loader all read this same list.
     */
    private ArrayList<ProductShop> orderProducts = new ArrayList<>();
    private AppCompatTextView tvTicketSubtotal;
    private AppCompatTextView tvTicketTotal;
    private AppCompatTextView tvTicketDeliveryCost;

    /***Bottom sheet: Product detail*/
    private ImageView ivProductDetail;
    private AppCompatTextView tvDetailProductName;
    private AppCompatTextView tvDetailProductDescription;
    private AppCompatTextView tvDetailPriceUnit;
    private AppCompatTextView tvDetailTotalCurrentProduct;
    private ImageButton btnDetailAdd;
    private ImageButton btnDetailRemove;
    private AppCompatTextView tvDetailCounterCurrentProduct;
    private AppCompatButton btnDetailAddCart;
    private ImageView ivAddFavourite;

    /**
     * Price times chosen quantity for the product open in the detail sheet; it is rewritten by the
     * plus and minus buttons.
     */
    private double detailTotal;
    private AppCompatTextView tvDetailTotalProducts;
    private AppCompatTextView tvDetailTotalPrice;

    private BottomSheetBehavior mBottomSheetBehaviorTicket;
    private BottomSheetBehavior mBottomSheetBehaviorDetail;
    private BottomSheetBehavior mBottomSheetBehaviorCategories;

    private RecyclerView recyclerViewTicket;
    /**
     * Delivery price from the delivery-cost loader; it stays 0 until that result arrives and is
     * added to the cart total for the grand total.
     */
    private double deliveryCost = 0;

    private View counterView;

    /**
     * Last favourites list from the server, used only by isFavouriteProduct to set the heart state
     * in the detail sheet.
     */
    private final ArrayList<ProductAvailable> favouriteProducts = new ArrayList<>();
    private View viewShadow;
    private AppCompatTextView tvNoProducts;

    /*****Search View*/
    private SearchView mSearchView;
    private String clientLogoURL;
    /**
     * Address id and client id passed on to the confirmation screen; clientId also selects the
     * loaders and the grid shape.
     */
    private long addressId;
    private long clientId;

    private AppCompatTextView tvDateBirth;
    /**
     * True while the pager should show favourites-and-recommended; a category choice clears it so
     * a late favourites reload cannot overwrite the section being shown.
     */
    private boolean isShowingFavouriteSection;
    /**
     * Mirrors whether the pager (true) or the overview fragment (false) is visible; back and Up
     * use it to decide whether to return to the overview.
     */
    private boolean showingProductSection;

    /**
     * Result of validateOlder: true only when the birth date is strictly earlier than today minus
     * eighteen years.
     */
    private boolean isOlder;
    private boolean resumeFromConfirmation;
    /**
     * True when the intent carried a birth date; then an under-age user gets an error instead of
     * the date-entry dialog.
     */
    private boolean dateSet;
    private SoundPool soundPool;
    /**
     * Sound id from SoundPool.load; -1 means no sound is loaded and playCashierSound does nothing.
     */
    private int beepId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        //Default view is Fav-reco products
        counterView = findViewById(R.id.wrapper_counter);

        AppCompatTextView tvToolbarCategory = (AppCompatTextView) findViewById(R.id.toolbar_title);
        tvToolbarCategory.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageButton btnToggleOverview = (AppCompatImageButton) findViewById(R.id.btn_toggle_overview);

        AppCompatImageButton btnSeeFavourites = (AppCompatImageButton) findViewById(R.id.btn_favourites);
        btnToggleOverview.setOnClickListener(this);
        btnSeeFavourites.setOnClickListener(this);

        /**Age required: Check if user birth year is > that user age*/
        Bundle args = getIntent().getExtras();
        if (args != null) {
            try {
                // A value longer than 4 characters counts as a date and is parsed as yyyy-MM-dd.
                // Calendar.MONTH is zero-based, which matches the month that validateOlder and the
                // date picker use.
                String birthDate = args.getString("birthdate", "");
                if (birthDate != null && birthDate.length() > 4) {
                    //There is date
                    dateSet = true;
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date formattedDate = df.parse(birthDate);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(formattedDate);
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    validateOlder(year, month, day);
                } else {
                    isOlder = false;
                    dateSet = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            clientLogoURL = args.getString("client_logo", "");
            addressId = args.getLong("id");

            // A missing category defaults to 1. That is the only value that adds the overview
            // fragment and loads the Oxxo sections. Any other value loads the sections of the
            // store in "client_id" (the reunion store by default) and goes straight to the
            // product pager.
            long categoryId = args.getLong(KEY_CATEGORY, 1);
            // clientId is assigned inside each branch before the delivery-cost loader starts
            // below, because onCreateLoader passes clientId to that loader.
            if (categoryId == 1) {
                getSupportLoaderManager().initLoader(LOADER_GET_OXXO_SECTIONS, null, this).forceLoad();
                //Add fragment
                OverviewPagerFragment overviewPagerFragment = OverviewPagerFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.frame_fragment, overviewPagerFragment, FRAG_TAG_OVERVIEW_PRODUCTS);
                ft.commit();
                //Set client ID
                clientId = 54;
            } else {
                //Set client ID
                clientId = args.getLong("client_id", 345);
                getSupportLoaderManager().initLoader(LOADER_GET_REUNION_SECTIONS, null, this).forceLoad();
            }
            //Set dynamic data to basshet-ticket
            getSupportLoaderManager().initLoader(LOADER_GET_DELIVERY_COST, args, this).forceLoad();
        }

        // Must run before the adapter setup below, since it finds recyclerViewTicket and the
        // bottom sheets that later code uses.
        setUpInitialViews();
        /** Recyclerview: Setup adapter */
        final OrderProductsAdapter orderProductsAdapter = new OrderProductsAdapter(this, orderProducts);
        recyclerViewTicket.setAdapter(orderProductsAdapter);
        orderProductsAdapter.setLocalQuantityChangedListener(this);
        viewShadow = findViewById(R.id.view_shadow);
        tvNoProducts = (AppCompatTextView) findViewById(R.id.tv_no_products);
        setToolbarCategoryTitle(SLUG_FAVOURITES);
        /**Tutorial*/
        if (NetworkUtils.showTutorialOverview(this)) {
            AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
            btnTutorial.setVisibility(View.VISIBLE);
            btnTutorial.setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new SoundPool is created on every resume and released in onPause, so the beep is
        // loaded again each time the screen returns.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        beepId = soundPool.load(this, R.raw.beep, 0);
        //If comes from confirmation : Restart cart
        if ((orderProducts != null && orderProducts.size() > 0) && resumeFromConfirmation) {
            getSupportLoaderManager().restartLoader(LOADER_GET_SHOPPING_CART, null, this).forceLoad();
        }
        resumeFromConfirmation = false;
    }

    /**
     * Shows the dim overlay for true and hides it for false; the view may still be null if a sheet
     * callback fires before onCreate finds it.
     */
    private void showShadow(boolean showShadow) {
        int visibility = showShadow ? View.VISIBLE : View.INVISIBLE;
        if (viewShadow != null) {
            viewShadow.setVisibility(visibility);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up returns to the overview only while the pager shows the sections of client 54.
                // Otherwise it either asks about the cart or, with search open, clears and hides
                // the search.
                if (showingProductSection && clientId == 54) {
                    showProductSectionAndHideOverView(false);
                    return true;
                } else {
                    if (mSearchView.getVisibility() == View.INVISIBLE) {
                        showDialogLoseCart();
                    } else {
                        //Search is open so close it
                        mSearchView.setQuery("", false);
                        mSearchView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With search open, back closes it and reloads favourites instead of leaving; otherwise it
        // only sends the local broadcast and does not finish the activity itself.
        if (mSearchView.getVisibility() == View.VISIBLE) {
            mSearchView.setVisibility(View.INVISIBLE);
            onFavouritesSelected(false);
        } else {
            hideCircularMenu();
        }
    }

    /**
     * Back handling in steps: each call closes at most one expanded sheet, checked in the order
     * ticket, detail, categories. Only when none is expanded does it return to the overview
     * (client 54 with the pager showing) or fall through to the lose-cart check.
     */
    public void continueBackPressed() {
        if (!hideTicket()) {
            if (!hideProductInfo()) {
                if (!hideCategories()) {
                    if (showingProductSection && clientId == 54) {
                        showProductSectionAndHideOverView(false);
                    } else {
                        showDialogLoseCart();
                    }
                }
            }
        }
    }

    /**
     * Collapses the ticket sheet only if it is expanded and returns whether it did; the detail and
     * categories versions below follow the same pattern.
     */
    private boolean hideTicket() {
        boolean hidden = false;
        if (mBottomSheetBehaviorTicket.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviorTicket.setState(BottomSheetBehavior.STATE_COLLAPSED);
            hidden = true;
        }
        return hidden;
    }

    private boolean hideProductInfo() {
        boolean hidden = false;
        if (mBottomSheetBehaviorDetail.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviorDetail.setState(BottomSheetBehavior.STATE_COLLAPSED);
            hidden = true;
        }
        return hidden;
    }

    private boolean hideCategories() {
        boolean hidden = false;
        if (mBottomSheetBehaviorCategories.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehaviorCategories.setState(BottomSheetBehavior.STATE_COLLAPSED);
            hidden = true;
        }
        return hidden;
    }

    /**
     * With an empty cart it leaves at once; otherwise the user must confirm losing the cart first.
     */
    private void showDialogLoseCart() {
        if (orderProducts.size() > 0) {
            new MaterialDialog.Builder(this)
                    .title(R.string.warning_lose_cart_title)
                    .titleColorRes(R.color.color_accent)
                    .content(R.string.warning_lose_cart_content)
                    .contentColorRes(R.color.oxxo_light_gray_color)
                    .positiveText(R.string.accept)
                    .negativeText(R.string.cancel)
                    .positiveColorRes(R.color.oxxo_red)
                    .negativeColorRes(R.color.oxxo_light_gray_color)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Calls the superclass back handling directly, because this class's
                            // onBackPressed is overridden to broadcast instead of finishing.
                            ProductsActivity.super.onBackPressed();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Every load shows the progress dialog here; the onSuccess branches that end a chain are
        // the ones that dismiss it.
        showProgressDialog();
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_OXXO_SECTIONS:
                loader = new SectionListOxxoLoader(this);
                break;
            case LOADER_GET_REUNION_SECTIONS:
                // For the sections id, client 345 uses SectionListReunionLoader and any other
                // client uses SectionListLoader with its clientId.
                loader = clientId == 345 ? new SectionListReunionLoader(this) : new SectionListLoader(this, clientId);
                break;
            case LOADER_GET_FAVOURITES:
                loader = new GetFavouritesLoader(this, clientId);
                break;
            case LOADER_GET_FAVOURITES_AND_RECOMMENDED:
                loader = new GetFavouritesAndRecommendedLoader(this, clientId);
                break;
            case LOADER_GET_DELIVERY_COST:
                double latitude = args.getDouble("latitude", 0);
                double longitude = args.getDouble("longitude", 0);
                loader = new GetDeliveryCostLoader(this, clientId, latitude, longitude);
                break;
            case LOADER_ADD_SHOPPINGCART:
                loader = new AddShoppingCartLoader(this, clientId, orderProducts);
                break;
            case LOADER_GET_PRODUCTS_BY_SECTION:
                // These keys are written by onCategorySelected; the defaults give a 3 by 3 grid
                // with no background and the non-water layout.
                long sectionId = args.getLong("section_id", 0);
                int columns = args.getInt("section_columns", 3);
                int rows = args.getInt("section_rows", 3);
                String backgroundURL = args.getString("section_background_url", "");
                boolean isWater = args.getBoolean("is_water", false);
                loader = new GetProductsBySectionLoader(this, clientId, sectionId, columns, rows, backgroundURL, isWater);
                break;
            case LOADER_ADD_FAVOURITE:
                // The product id travels under KEY_FAVOURITE_ID for both the add and the remove
                // loader; add also sends clientId, remove does not.
                long favouriteIdAdd = args.getLong(KEY_FAVOURITE_ID, 0);
                loader = new AddFavoriteLoader(this, clientId, favouriteIdAdd);
                break;
            case LOADER_REMOVE_FAVOURITE:
                long favouriteIdRemove = args.getLong(KEY_FAVOURITE_ID, 0);
                loader = new RemoveFavoriteLoader(this, favouriteIdRemove);
                break;
            case LOADER_SEARCH_PRODUCT:
                String productSearch = args.getString(KEY_SEARCH_PRODUCT, "");
                loader = new SearchProductLoader(this, clientId, productSearch);
                break;
            case LOADER_GET_SHOPPING_CART:
                loader = new GetCartLoader(this, clientId);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        switch (loaderId) {
            case LOADER_GET_OXXO_SECTIONS:
                FragmentManager fm = getSupportFragmentManager();
                OverviewPagerFragment overviewPagerFragment = (OverviewPagerFragment) fm.findFragmentByTag(FRAG_TAG_OVERVIEW_PRODUCTS);
                // The overview fragment and the categories list are only updated when both the
                // fragment and the list exist; the favourites load is started in every case.
                ArrayList<Section> sectionArrayList = (ArrayList<Section>) result.get("section_list");
                if (overviewPagerFragment != null && sectionArrayList != null) {
                    overviewPagerFragment.setSectionIds(sectionArrayList);
                    /***Categories*/
                    setCategoriesRecycler(sectionArrayList);
                }
                /**Get fav reco products**/
                getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES_AND_RECOMMENDED, null, this).forceLoad();
                isShowingFavouriteSection = true;
                break;

            case LOADER_GET_REUNION_SECTIONS:
                // This flag is set before favourites-and-recommended is requested so that its
                // result is shown in the pager that showProductSectionAndHideOverView makes
                // visible.
                isShowingFavouriteSection = true;
                showProductSectionAndHideOverView(true);
                ArrayList<Section> sectionReunionArrayList = (ArrayList<Section>) result.get("section_list");
                /***Categories*/
                setCategoriesRecycler(sectionReunionArrayList);
                getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES_AND_RECOMMENDED, null, this).forceLoad();
                break;
            case LOADER_GET_FAVOURITES:
                ArrayList<ProductAvailable> productsAvailableLoaded = (ArrayList<ProductAvailable>) result.get("product_list");
                favouriteProducts.clear();
                favouriteProducts.addAll(productsAvailableLoaded);
                dismissProgressDialog();
                break;
            case LOADER_GET_FAVOURITES_AND_RECOMMENDED:
                final ArrayList<ProductAvailable> productsAvailableRecommendedLoaded = (ArrayList<ProductAvailable>) result.get("product_list");
                // The result is applied only if no category was chosen in the meantime. Client 54
                // gets 3 rows by 3 columns; other clients get 2 rows by 4 columns, which
                // HelpPagerAdapter maps to the 2x4 fragment.
                if (isShowingFavouriteSection) {
                    if (clientId == 54) {
                        setViewPagerData(productsAvailableRecommendedLoaded, 3, 3, "", false);
                    } else {
                        setViewPagerData(productsAvailableRecommendedLoaded, 2, 4, "", false);
                    }
                }
                toggleNoProducts(false);
                /*** Get favourites*/
                if (NetworkUtils.isGuest(this)) {
                    dismissProgressDialog();
                } else {
                    getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES, null, this).forceLoad();
                }
                break;
            case LOADER_GET_DELIVERY_COST:
                deliveryCost = result.getDouble("deliveryprice");
                String strDeliveryCost;
                // Zero is written out as 0.00 because the pattern #.00 has no required integer
                // digit and would give .00. For example, 35.5 formats as 35.50.
                if (deliveryCost == 0) {
                    strDeliveryCost = "0.00";
                } else {
                    DecimalFormat df = new DecimalFormat("#.00");
                    strDeliveryCost = df.format(deliveryCost);
                }
                tvTicketDeliveryCost.setText(getString(R.string.delivery_cost_initial, strDeliveryCost));
                break;
            case LOADER_ADD_SHOPPINGCART:
                dismissProgressDialog();
                // A missing age_required counts as required. Checkout goes ahead if the user is
                // old enough. If a stored date says otherwise, an error shows; with no stored
                // date, the user is asked for a birth date.
                boolean ageRequired = result.getBoolean("age_required", true);
                if (ageRequired) {
                    if (isOlder) {
                        goToConfirmation();
                    } else {
                        if (dateSet) {
                            showSnackError(R.string.age_required_content_one);
                        } else {
                            showDialogAgeVerification();
                        }
                    }
                } else {
                    goToConfirmation();
                }
                break;
            case LOADER_GET_PRODUCTS_BY_SECTION:
                ArrayList<ProductAvailable> productsAvailableBySection = (ArrayList<ProductAvailable>) result.get("product_list");
                // The grid shape, water flag and background are read back from the loader's
                // result, not from the request bundle, so the pager uses whatever the result
                // carries.
                int rows = result.getInt("section_rows", 3);
                int columns = result.getInt("section_columns", 3);
                boolean isWater = result.getBoolean("is_water", false);
                String backgroundURL = result.getString("section_background_url", "");
                setViewPagerData(productsAvailableBySection, rows, columns, backgroundURL, isWater);
                boolean emptyProducts = productsAvailableBySection.size() < 1;
                toggleNoProducts(emptyProducts);
                dismissProgressDialog();
                break;
            case LOADER_ADD_FAVOURITE:
                dismissProgressDialog();
                // The Boolean tag on the heart button is what its click listener reads to choose
                // between add and remove, so the tag must change together with the icon.
                ivAddFavourite.setImageResource(R.drawable.oxxo_detalleproducto_basicos_btn_on);
                ivAddFavourite.setTag(true);
                // Reloading favourites-and-recommended also refreshes favouriteProducts for
                // non-guests, so reopening the detail sheet shows the new heart state.
                getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES_AND_RECOMMENDED, null, this).forceLoad();
                break;
            case LOADER_REMOVE_FAVOURITE:
                ivAddFavourite.setImageResource(R.drawable.oxxo_detalleproducto_basicos_btn_off);
                ivAddFavourite.setTag(false);
                dismissProgressDialog();
                //Reload favourites
                getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES_AND_RECOMMENDED, null, this).forceLoad();
                break;
            case LOADER_SEARCH_PRODUCT:
                ArrayList<ProductAvailable> productsAvailableSearch = (ArrayList<ProductAvailable>) result.get("product_list");
                // Search results always use the 3 by 3 layout with no background and are shown in
                // the pager even if the overview was visible.
                setViewPagerData(productsAvailableSearch, 3, 3, "", false);
                showProductSectionAndHideOverView(true);
                toggleNoProducts(productsAvailableSearch.size() < 1);
                dismissProgressDialog();
                break;
            case LOADER_GET_SHOPPING_CART:
                // resetToZero empties the cart and schedules the ticket to collapse; the server
                // cart then replaces the local list, and with a null result the cart stays empty.
                resetToZero();
                if (result != null) {
                    ArrayList<ProductShop> mProducts = (ArrayList<ProductShop>) result.get("product_shop");
                    orderProducts.clear();
                    orderProducts.addAll(mProducts);
                    OrderProductsAdapter orderProductsAdapter = (OrderProductsAdapter) recyclerViewTicket.getAdapter();
                    if (orderProductsAdapter != null) {
                        orderProductsAdapter.swapData(orderProducts);
                        orderProductsAdapter.notifyDataSetChanged();
                    }
                }
                //Recalculate total
                recalculateTotal();
                dismissProgressDialog();
                break;
        }
    }

    /**
     * The positive button only continues when a date chosen in the picker has set isOlder; then
     * isOlder is reset to false before going to confirmation. Cancelling shows the age error
     * instead.
     */
    private void showDialogAgeVerification() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.warning_age_required_title)
                .customView(R.layout.dialog_age_required, false)
                .positiveText(R.string.accept)
                .negativeText(R.string.cancel_dialog)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (isOlder) {
                            dialog.dismiss();
                            isOlder = false;
                            goToConfirmation();
                        } else {
                            Toast.makeText(ProductsActivity.this, R.string.age_required_not_older, Toast.LENGTH_SHORT).show();
                        }

                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        showSnackError(R.string.age_required_content_one);
                    }
                }).build();
        View view = dialog.getCustomView();
        if (view != null) {
            // tvDateBirth is kept in a field because onDateSet, called later by the picker, writes
            // the chosen date into it.
            tvDateBirth = (AppCompatTextView) view.findViewById(R.id.tv_date_of_birth);
            tvDateBirth.setText(getCurrentDate());
            tvDateBirth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
        }
        dialog.show();
    }

    private void goToConfirmation() {
        // Set before starting the next screen so that onResume on return reloads the cart from the
        // server.
        resumeFromConfirmation = true;
        Intent intent = new Intent(ProductsActivity.this, OrderConfirmationActivity.class);
        intent.putExtra("deliveryprice", deliveryCost);
        intent.putExtra("client_id", clientId);
        intent.putExtra("client_logo", clientLogoURL);
        intent.putExtra("id", addressId);
        startActivity(intent);
    }


    /**
     * Replaces the pager adapter with a new one built over a copy of the list. It then sizes the
     * flying product image to one grid cell, using Utils.getProductDimension with the column count
     * and, only for 3 columns, the horizontal grid margin.
     */
    private void setViewPagerData(ArrayList<ProductAvailable> productsAvailableLoaded, int rows,
                                  int columns, String backgroundURL, boolean isWater) {
        ArrayList<ProductAvailable> productsAvailable = new ArrayList<>();
        productsAvailable.addAll(productsAvailableLoaded);
        HelpPagerAdapter helpPagerAdapter = new HelpPagerAdapter(getSupportFragmentManager(),
                productsAvailable, rows, columns, backgroundURL, isWater);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager_section_selected);
        if (mViewPager != null) {
            mViewPager.setAdapter(helpPagerAdapter);
        }
        //Adjust product view size
        int cashierProductSize = Utils.getProductDimension(this, columns,
                columns == 3 ? R.dimen.margin_horizontal_items_grid : 0);
        AppCompatImageView ivProductAdded = (AppCompatImageView) findViewById(R.id.iv_product_added);
        if (ivProductAdded != null) {
            ViewGroup.LayoutParams productParams = ivProductAdded.getLayoutParams();
            if (productParams != null) {
                productParams.height = cashierProductSize;
                productParams.width = cashierProductSize;
            }
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {

    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {

    }

    @Override
    public void onFavouritesSelected(boolean isOverview) {
        isShowingFavouriteSection = true;
        getSupportLoaderManager().restartLoader(LOADER_GET_FAVOURITES_AND_RECOMMENDED, null, this).forceLoad();
        showProductSectionAndHideOverView(true);
        setToolbarCategoryTitle(SLUG_FAVOURITES);
        mBottomSheetBehaviorCategories.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (isOverview) {
            //Select favourite cell
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_categories);
            CategoriesAdapter adapter = (CategoriesAdapter) recyclerView.getAdapter();
            adapter.setSelectedItem("favoritos");
        }
    }

    private void toggleNoProducts(boolean visible) {
        tvNoProducts.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCategorySelected(String categoryName, String slug, long sectionId, int columns,
                                   int rows, String backgroundURL, boolean isOverview, String alert) {
        // A non-empty alert is shown in a dialog, but the section still loads without waiting for
        // the user to close it.
        if (alert != null && alert.length() > 0) {
            showDialogCategory(alert);
        }
        showProductSectionAndHideOverView(true);
        Bundle bundle = new Bundle();
        bundle.putLong("section_id", sectionId);
        bundle.putInt("section_columns", columns);
        bundle.putInt("section_rows", rows);
        bundle.putString("section_background_url", backgroundURL);
        // Only the exact slug "agua-en-garrafon" sets isWater, which picks ProductsFragment2x3_W
        // over ProductsFragment2x3_S for 2 by 3 sections.
        boolean isWater = slug.equals("agua-en-garrafon");
        setToolbarCategoryTitle(categoryName);
        isShowingFavouriteSection = false;
        bundle.putBoolean("is_water", isWater);
        getSupportLoaderManager().restartLoader(LOADER_GET_PRODUCTS_BY_SECTION, bundle, this).forceLoad();
        mBottomSheetBehaviorCategories.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (isOverview) {
            //Select category cell
            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_categories);
            CategoriesAdapter categoriesAdapter = (CategoriesAdapter) recyclerView.getAdapter();
            categoriesAdapter.setSelectedItem(slug);
        }
    }

    private void setToolbarCategoryTitle(String title) {
        AppCompatTextView tvToolbarCategory = (AppCompatTextView) findViewById(R.id.toolbar_title);
        tvToolbarCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        // An empty title falls back to the categories string; the size is set to 11sp on every
        // call.
        tvToolbarCategory.setText(title.length() < 1 ? getString(R.string.categories) : title);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.toolbar_title:
                mBottomSheetBehaviorCategories.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case R.id.btn_toggle_overview:
            // Both the toggle button and the price counter open the ticket, but only when the cart
            // has items.
            case R.id.wrapper_price_count:
                if (orderProducts.size() > 0) {
                    showTicket();
                } else {
                    showSnackError(R.string.error_empty_cart);
                }
                break;
            case R.id.btn_favourites:
                onFavouritesSelected(true);
                break;
            case R.id.btn_search:
                mSearchView.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_tutorial:
                // Each tap clears the first tutorial flag still set, in the order overview,
                // product info, categories, shopping cart, and changes the overlay's background or
                // hides it. When all four are off, the product-detail and order-list flags decide
                // whether the overlay hides.
                if (NetworkUtils.showTutorialOverview(this)) {
                    NetworkUtils.setShowTutorialOverview(false, this);
                    v.setVisibility(View.INVISIBLE);
                } else if (NetworkUtils.showTutorialProductInfo(this)) {
                    NetworkUtils.setShowTutorialProductInfo(false, this);
                    v.setBackgroundResource(R.drawable.tres);
                } else if (NetworkUtils.showTutorialCategories(this)) {
                    NetworkUtils.setShowTutorialCategories(false, this);
                    v.setBackgroundResource(R.drawable.uno);
                } else if (NetworkUtils.showTutorialShoppingCart(this)) {
                    v.setVisibility(View.INVISIBLE);
                    NetworkUtils.setShowTutorialShoppingCart(false, this);
                } else {
                    if (!NetworkUtils.showTutorialProductInfoDetail(this)) {
                        v.setVisibility(View.INVISIBLE);
                    }
                    if (!NetworkUtils.showTutorialOrderList(this)) {
                        v.setVisibility(View.INVISIBLE);
                        v.setBackgroundResource(R.drawable.dos);
                    }
                }
                break;
            case R.id.btn_ticket_empty:
                showDialogConfirmEmpty();
                break;
            case R.id.btn_ticket_continue:
                // Checkout first sends the whole cart with the add-to-cart loader; its result then
                // decides about the age check and confirmation.
                if (orderProducts.size() > 0) {
                    getSupportLoaderManager().restartLoader(LOADER_ADD_SHOPPINGCART, null, this).forceLoad();
                } else {
                    showSnackError(R.string.error_empty_cart);
                }
                break;
        }
    }

    /**
     * Toggles between the product pager with the cart counter (true) and the overview fragment
     * (false), hides the empty label, and records the choice in showingProductSection. The
     * product-info tutorial overlay appears only when switching to the pager.
     */
    private void showProductSectionAndHideOverView(boolean showpager) {
        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager_section_selected);
        View viewFragment = findViewById(R.id.frame_fragment);
        if (showpager) {
            viewFragment.setVisibility(View.INVISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
            if (NetworkUtils.showTutorialProductInfo(this)) {
                AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
                btnTutorial.setBackgroundResource(R.drawable.cinco);
                btnTutorial.setVisibility(View.VISIBLE);
                btnTutorial.setOnClickListener(this);
            }
        } else {
            viewFragment.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.INVISIBLE);
            counterView.setVisibility(View.INVISIBLE);
        }
        //Hide empty products label
        toggleNoProducts(false);
        showingProductSection = showpager;
    }

    private void setUpInitialViews() {
        View WrapperPriceCount = findViewById(R.id.wrapper_price_count);
        WrapperPriceCount.setOnClickListener(this);
        View bottomSheetTicket = findViewById(R.id.bottom_sheet_ticket);
        View bottomSheetDetail = findViewById(R.id.bottom_sheet_detail);
        View bottomSheetCategories = findViewById(R.id.bottom_sheet_categories);
        mBottomSheetBehaviorTicket = BottomSheetBehavior.from(bottomSheetTicket);
        mBottomSheetBehaviorDetail = BottomSheetBehavior.from(bottomSheetDetail);
        mBottomSheetBehaviorCategories = BottomSheetBehavior.from(bottomSheetCategories);
        // One callback serves all three sheets: expanding any of them shows the shadow and
        // collapsing any of them hides it.
        BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    showShadow(false);
                }
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    showShadow(true);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        };
        mBottomSheetBehaviorTicket.setBottomSheetCallback(bottomSheetCallback);
        mBottomSheetBehaviorCategories.setBottomSheetCallback(bottomSheetCallback);
        mBottomSheetBehaviorDetail.setBottomSheetCallback(bottomSheetCallback);


        /**Set up bottomsheet-ticket views*/
        recyclerViewTicket = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewTicket.setHasFixedSize(true);
        recyclerViewTicket.setLayoutManager(new LinearLayoutManager(this));

        tvCounterTotalProducts = (AppCompatTextView) findViewById(R.id.tv_counter_total_products);
        tvCounterTotalPrice = (AppCompatTextView) findViewById(R.id.tv_counter_total_price);
        tvDetailTotalProducts = (AppCompatTextView) findViewById(R.id.tv_detail_total_products);
        tvDetailTotalPrice = (AppCompatTextView) findViewById(R.id.tv_detail_total_price);
        ivProductDetail = (ImageView) findViewById(R.id.iv_product_detail);
        tvDetailProductName = (AppCompatTextView) findViewById(R.id.tv_product_name);
        ivAddFavourite = (ImageButton) findViewById(R.id.btn_detail_add_favorites);
        tvDetailProductDescription = (AppCompatTextView) findViewById(R.id.tv_product_description);
        tvDetailPriceUnit = (AppCompatTextView) findViewById(R.id.tv_product_price_unit);
        tvDetailTotalCurrentProduct = (AppCompatTextView) findViewById(R.id.tv_detail_total_current_product);
        tvDetailCounterCurrentProduct = (AppCompatTextView) findViewById(R.id.counter_txt);
        btnDetailAdd = (ImageButton) findViewById(R.id.add_btn);
        btnDetailRemove = (ImageButton) findViewById(R.id.remove_btn);
        btnDetailAddCart = (AppCompatButton) findViewById(R.id.btn_detail_add_cart);

        btnContinueCheckout = (AppCompatButton) findViewById(R.id.btn_ticket_continue);
        btnTicketEmpty = (AppCompatButton) findViewById(R.id.btn_ticket_empty);
        tvTicketSubtotal = (AppCompatTextView) findViewById(R.id.tv_ticket_subtotal);
        tvTicketTotal = (AppCompatTextView) findViewById(R.id.tv_ticket_total);
        tvTicketDeliveryCost = (AppCompatTextView) findViewById(R.id.tv_ticket_delivery_cost);
        btnContinueCheckout.setOnClickListener(this);
        btnTicketEmpty.setOnClickListener(this);

        AppCompatImageButton searchButton = (AppCompatImageButton) findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);
        mSearchView = (SearchView) findViewById(R.id.searchview);
        // The search view starts cleared of focus, and query submits go to onQueryTextSubmit.
        if (mSearchView != null) {
            mSearchView.clearFocus();
            mSearchView.setOnQueryTextListener(this);
        }
    }

    private void showDialogConfirmEmpty() {
        new MaterialDialog.Builder(this)
                .title(R.string.confirm_empty_ticket_header)
                .titleColorRes(R.color.color_accent)
                .content(R.string.confirm_empty_ticket_content)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.confirm_empty_ticket_positive)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.oxxo_red)
                .negativeColorRes(R.color.oxxo_light_gray_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Confirming empties the cart locally only; no loader is started.
                        resetToZero();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void showDialogCategory(String alert) {
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .titleColorRes(R.color.color_accent)
                .content(alert)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.accept)
                .positiveColorRes(R.color.oxxo_red)
                .show();
    }

    /**
     * Clears the cart, refreshes the ticket list and totals, then collapses the ticket after
     * DELAY_HANDLER milliseconds.
     */
    private void resetToZero() {
        orderProducts.clear();
        recyclerViewTicket.getAdapter().notifyDataSetChanged();
        recalculateTotal();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomSheetBehaviorTicket.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }, DELAY_HANDLER);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once the views exist so the counters and ticket show zero totals before any item is
        // added.
        recalculateTotal();
    }

    /**
     * Sums each line's getTotal and getQuantity and writes both to the counter, the detail sheet
     * and the ticket, in US currency format. For example, lines of 10.50 (quantity 3) and 4.00
     * (quantity 1) with delivery 25 give "4 products" (per the plural resource), $14.50 and a
     * grand total of $39.50.
     */
    private void recalculateTotal() {
        int differentProductsCount = orderProducts.size();
        double total = 0;
        int totalArticles = 0;
        for (int i = 0; i < differentProductsCount; i++) {
            ProductShop product = orderProducts.get(i);
            total += product.getTotal();
            totalArticles += product.getQuantity();
        }
        String totalArticlesString = getResources().getQuantityString(R.plurals.number_products, totalArticles, totalArticles);
        tvCounterTotalProducts.setText(totalArticlesString);
        tvDetailTotalProducts.setText(totalArticlesString);
        String totalPrice = DecimalFormat.getCurrencyInstance(Locale.US).format(total);
        tvCounterTotalPrice.setText(totalPrice);
        tvDetailTotalPrice.setText(totalPrice);

        String subtotalCurrencyFormatted = DecimalFormat.getCurrencyInstance(Locale.US).format(total);
        String subTotal = String.format(getResources().getString(R.string.confirm_ticket_subtotal), subtotalCurrencyFormatted);
        String grandTotal = DecimalFormat.getCurrencyInstance(Locale.US).format(deliveryCost + total);

        tvTicketSubtotal.setText(subTotal);
        tvTicketTotal.setText(grandTotal);
    }

    @Override
    public void addProductToBasket(ProductAvailable productToAdd) {
        // A null product or a quantity of 0 changes nothing: no total, animation or sound.
        if (productToAdd == null || productToAdd.getQuantity() == 0) {
            return;
        }
        // Products are merged by id. For example, a cart line for id 7 with quantity 2, plus id 7
        // with quantity 3, becomes one line with quantity 5, and no new line is added.
        int totalArticlesInt = orderProducts.size();
        if (totalArticlesInt == 0) {
            addNewProductShop(productToAdd);
        } else {
            boolean addedToBasket = false;
            for (int i = 0; i < totalArticlesInt; i++) {
                ProductShop productInBasket = orderProducts.get(i);
                long productInBasketId = productInBasket.getProductId();
                long productToAddId = productToAdd.getProductId();
                if (productInBasketId == productToAddId) {
                    //Product is already in basket: Add to quantity, finish loop
                    int productInBasketQuantity = productInBasket.getQuantity();
                    int productToAddQuantity = productToAdd.getQuantity();
                    productInBasket.setQuantity(productInBasketQuantity + productToAddQuantity);
                    // Setting the index to the size ends the loop after the first matching line.
                    i = totalArticlesInt;
                    addedToBasket = true;
                }
            }
            if (!addedToBasket) {
                addNewProductShop(productToAdd);
            }
        }
        recalculateTotal();
        //Animation
        animateCashier(productToAdd.getImageAndroid());
        playCashierSound();
    }

    private void playCashierSound() {
        // Plays at full volume on both channels, priority 1, no loop, normal rate, and only while
        // a sound id is loaded.
        if (soundPool != null && beepId != -1) {
            soundPool.play(beepId, 1, 1, 1, 0, 1f);
        }
    }

    private void showTicket() {
        if (NetworkUtils.showTutorialOrderList(this)) {
            AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
            btnTutorial.setBackgroundResource(R.drawable.siete);
            btnTutorial.setVisibility(View.VISIBLE);
            btnTutorial.setOnClickListener(this);
            NetworkUtils.setShowTutorialOrderList(false, this);
        }
        // The checkout and empty buttons are disabled for an empty cart; the ticket still expands
        // after the delay.
        if (orderProducts.size() > 0) {
            btnContinueCheckout.setEnabled(true);
            btnTicketEmpty.setEnabled(true);
            OrderProductsAdapter orderProductsAdapter = (OrderProductsAdapter) recyclerViewTicket.getAdapter();
            orderProductsAdapter.swapData(orderProducts);
        } else {
            btnTicketEmpty.setEnabled(false);
            btnContinueCheckout.setEnabled(false);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomSheetBehaviorTicket.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, DELAY_HANDLER);
    }

    private void addNewProductShop(ProductAvailable productAvailable) {
        long productId = productAvailable.getProductId();
        String productName = productAvailable.getProductName();
        double price = productAvailable.getPrice();
        int quantity = productAvailable.getQuantity();
        String imageURL = productAvailable.getImageAndroid();
        boolean hasPhoto = productAvailable.hasPhoto();
        // The product id is passed twice to the ProductShop constructor; the quantity is whatever
        // the detail sheet or grid set on the ProductAvailable.
        ProductShop newProductShop = new ProductShop(productId, productId, productName,
                quantity, price, imageURL, hasPhoto);
        orderProducts.add(newProductShop);
    }

    @Override
    public void showProductInfo(final ProductAvailable productAvailable) {
        // The detail tutorial overlay is shown once, and its flag is cleared right away.
        if (NetworkUtils.showTutorialProductInfoDetail(this)) {
            AppCompatButton btnTutorial = (AppCompatButton) findViewById(R.id.btn_tutorial);
            btnTutorial.setBackgroundResource(R.drawable.seis);
            btnTutorial.setVisibility(View.VISIBLE);
            btnTutorial.setOnClickListener(this);
            NetworkUtils.setShowTutorialProductInfoDetail(false, this);
        }
        //Set up details:
        setUpDetailView(productAvailable);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomSheetBehaviorDetail.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }, DELAY_HANDLER);
    }

    private void setUpDetailView(final ProductAvailable productAvailable) {
        detailTotal = productAvailable.getPrice();
        //QuantityDefault
        productAvailable.setQuantity(1);
        String imageURL = productAvailable.getImageAndroid();
        final double priceUnitDouble = productAvailable.getPrice();
        String priceUnit = DecimalFormat.getCurrencyInstance(Locale.US).format(priceUnitDouble);
        String productName = productAvailable.getProductName();
        String productDescription = productAvailable.getProductDescription();
        String priceTotal = DecimalFormat.getCurrencyInstance(Locale.US).format(detailTotal);
        Picasso.with(this).load(imageURL).into(ivProductDetail);
        tvDetailProductName.setText(productName);
        tvDetailProductDescription.setText(productDescription);
        String priceUnitFormatted = String.format(getResources().getString(R.string.price_per_unit), priceUnit);
        tvDetailPriceUnit.setText(priceUnitFormatted);

        tvDetailTotalCurrentProduct.setText(priceTotal);
        tvDetailCounterCurrentProduct.setText(String.valueOf(productAvailable.getQuantity()));
        // The listeners are replaced on every opening, so they always act on the product shown
        // last.
        btnDetailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int quantityAdd = productAvailable.getQuantity() + 1;
                productAvailable.setQuantity(quantityAdd);
                // The total is recomputed from quantity times unit price rather than added up. For
                // example, unit price 12.50 at quantity 3 shows $37.50.
                detailTotal = quantityAdd * priceUnitDouble;
                String priceTotal = DecimalFormat.getCurrencyInstance(Locale.US).format(detailTotal);
                tvDetailTotalCurrentProduct.setText(priceTotal);
                tvDetailCounterCurrentProduct.setText(String.valueOf(quantityAdd));
            }
        });
        btnDetailRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1; a quantity of 0 can only come from elsewhere, and
                // addProductToBasket ignores it.
                if (productAvailable.getQuantity() > 1) {
                    int quantityRemove = productAvailable.getQuantity() - 1;
                    productAvailable.setQuantity(quantityRemove);
                    detailTotal = quantityRemove * priceUnitDouble;
                    String priceTotal = DecimalFormat.getCurrencyInstance(Locale.US).format(detailTotal);
                    tvDetailTotalCurrentProduct.setText(priceTotal);
                    tvDetailCounterCurrentProduct.setText(String.valueOf(quantityRemove));
                }
            }
        });
        btnDetailAddCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addProductToBasket(productAvailable);
                mBottomSheetBehaviorDetail.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // The heart state comes from the cached favouriteProducts list, so it is only as fresh as
        // the last favourites load.
        boolean favourite = isFavouriteProduct(productAvailable);
        ivAddFavourite.setTag(favourite);
        //Hide favourites if user is guest
        if (NetworkUtils.isGuest(this)) {
            ivAddFavourite.setVisibility(View.GONE);
        } else {
            ivAddFavourite.setVisibility(View.VISIBLE);
        }

        if (favourite) {
            ivAddFavourite.setImageResource(R.drawable.oxxo_detalleproducto_basicos_btn_on);
        } else {
            ivAddFavourite.setImageResource(R.drawable.oxxo_detalleproducto_basicos_btn_off);
        }
        ivAddFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Boolean tag set here or by the add and remove results chooses which loader
                // runs; an absent tag would fail this cast.
                boolean isFavourite = (boolean) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putLong(KEY_FAVOURITE_ID, productAvailable.getProductId());
                if (!isFavourite) {
                    //Add to favourites
                    getSupportLoaderManager().restartLoader(LOADER_ADD_FAVOURITE, bundle, ProductsActivity.this).forceLoad();
                } else {
                    //Remove from favourites
                    getSupportLoaderManager().restartLoader(LOADER_REMOVE_FAVOURITE, bundle, ProductsActivity.this).forceLoad();
                }
            }
        });
    }

    /**
     * Linear search of the cached favourites by product id.
     */
    private boolean isFavouriteProduct(ProductAvailable productAvailable) {
        long productId = productAvailable.getProductId();
        int totalFavourites = favouriteProducts.size();
        for (int i = 0; i < totalFavourites; i++) {
            ProductAvailable favouriteProduct = favouriteProducts.get(i);
            long favouriteId = favouriteProduct.getProductId();
            if (favouriteId == productId) {
                return true;
            }
        }
        return false;
    }


    private void hideCircularMenu() {
        Intent newIntent = new Intent(BACK_PRESSED_RECEIVED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries start no search; each non-empty submit restarts the search loader with the
        // new text.
        if (!TextUtils.isEmpty(query)) {
            Bundle params = new Bundle();
            params.putString(KEY_SEARCH_PRODUCT, query);
            getSupportLoaderManager().restartLoader(LOADER_SEARCH_PRODUCT, params, this).forceLoad();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public void onQuantityChanged() {
        recalculateTotal();
    }

    @Override
    public void onItemRemoved(int position) {
        // Removes by the adapter position, which assumes the adapter shows orderProducts in the
        // same order.
        orderProducts.remove(position);
        //Reload list
        OrderProductsAdapter orderProductsAdapter = (OrderProductsAdapter) recyclerViewTicket.getAdapter();
        if (orderProductsAdapter != null) {
            orderProductsAdapter.notifyDataSetChanged();
        }
        recalculateTotal();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so 1 is added for display; the unchanged value is passed to
        // validateOlder.
        String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + + year;
        tvDateBirth.setText(date);
        validateOlder(year, monthOfYear, dayOfMonth);
    }

    /**
     * Compares the birth date with today minus eighteen years using a strict after. Both calendars
     * keep the current time of day, so a birth date exactly eighteen years back does not count as
     * older.
     */
    private void validateOlder(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -18);

        Calendar userCalendar = Calendar.getInstance();
        userCalendar.set(year, monthOfYear, dayOfMonth);

        Date currentDate = calendar.getTime();
        Date dateUser = userCalendar.getTime();

        isOlder = currentDate.after(dateUser);
    }

    private void showDatePicker() {
        Calendar now = Calendar.getInstance();
        // The picker opens on today's date and reports back to onDateSet.
        DatePickerDialog dpd = DatePickerDialog.newInstance(
                this,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Today in yyyy-MM-dd form, shown in the age dialog before a date is picked.
     */
    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return df.format(c.getTime());
    }

    private void setCategoriesRecycler(ArrayList<Section> sectionArrayList) {
        // Builds a new categories adapter whose selections come back to onCategorySelected and
        // onFavouritesSelected; a MarginDecoration is added on every call.
        CategoriesAdapter categoriesAdapter = new CategoriesAdapter(this, sectionArrayList);
        categoriesAdapter.setSectionSelectedListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_categories);
        recyclerView.addItemDecoration(new MarginDecoration(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(categoriesAdapter);
    }


    private void animateCashier(String imageURL) {
        final ImageView ivCashierCodeBarScanner = (ImageView) findViewById(R.id.iv_code_bar_scanner);
        // Starts the frame animation set as the scanner's background; the animation's end listener
        // below restores the idle image.
        ivCashierCodeBarScanner.setBackgroundResource(R.drawable.cashier_red_animation);
        AnimationDrawable codeBarScannerAnimation = (AnimationDrawable) ivCashierCodeBarScanner.getBackground();
        codeBarScannerAnimation.start();

        //Product animation
        final AppCompatImageView ivProductAdded = (AppCompatImageView) findViewById(R.id.iv_product_added);
        Picasso.with(this).load(imageURL).into(ivProductAdded);
        ivProductAdded.setVisibility(View.VISIBLE);
        // The product image is shown and moved by the translate animation, then hidden again when
        // it ends.
        Animation translate = AnimationUtils.loadAnimation(this, R.anim.translate_product_cashier);
        ivProductAdded.startAnimation(translate);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivProductAdded.setVisibility(View.INVISIBLE);
                ivCashierCodeBarScanner.setBackgroundResource(R.drawable.mostrador_lectoroff_img);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the pool created in onResume; beepId is not reset here but is reloaded on the
        // next resume.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Pages a product list into grids of rows times columns. Each page is a fragment built from
     * its own slice of the list, and the fragment class is chosen from the grid shape.
     */
    public static class HelpPagerAdapter extends FragmentStatePagerAdapter {
        final int count;
        final int columns;
        final int rows;
        final ArrayList<ProductAvailable> productsAvailable;
        final String backgroundURL;
        final boolean isWater;

        public HelpPagerAdapter(FragmentManager fm, ArrayList<ProductAvailable> productsAvailable,
                                int rows, int columns, String backgroundURL, boolean isWater) {
            super(fm);
            this.columns = columns;
            this.rows = rows;
            this.isWater = isWater;
            // The page count is the product count divided by the cell count, rounded up. For
            // example, 20 products in 3 by 3 cells give 3 pages. A zero dimension gives 0 pages,
            // so getItem is never asked for one.
            if (columns > 0 && rows > 0) {
                count = (int) Math.ceil(productsAvailable.size() / ((double) (columns * rows)));
            } else {
                count = 0;
            }
            this.productsAvailable = productsAvailable;
            this.backgroundURL = backgroundURL;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            //Create sublist for every tab
            ArrayList<ProductAvailable> productAvailableInternal = getProductsSubList(position);
            // Rows pick the family: 1 row uses ProductsFragment1x3; 2 rows use 2x3 (water or not)
            // for 3 columns and 2x4 otherwise. 3 rows use 3x3, 3x5 or 3x1 by column count, and any
            // other row count falls back to 3x3.
            switch (rows) {
                case 1: //3x1
                    fragment = ProductsFragment1x3.newInstance(productAvailableInternal, backgroundURL);
                    break;
                case 2: //2x4-2x3 section
                    fragment = columns == 3 ? (isWater ? ProductsFragment2x3_W.newInstance(productAvailableInternal, backgroundURL)
                            : ProductsFragment2x3_S.newInstance(productAvailableInternal, backgroundURL))
                            :
                            ProductsFragment2x4.newInstance(productAvailableInternal, backgroundURL);
                    break;
                case 3: //3x3 build
                    fragment = columns == 3 ? ProductsFragment3x3.newInstance(productAvailableInternal, backgroundURL) :
                            columns == 5 ?
                            ProductsFragment3x5.newInstance(productAvailableInternal, backgroundURL)
                            :
                            ProductsFragment3x1.newInstance(productAvailableInternal, backgroundURL);
                    break;
                default:
                    fragment = ProductsFragment3x3.newInstance(productAvailableInternal, backgroundURL);
            }
            return fragment;
        }

        private ArrayList<ProductAvailable> getProductsSubList(int position) {
            ArrayList<ProductAvailable> productAvailableInternal = new ArrayList<>();
            int gridTotal = columns * rows;
            // Page p covers indexes p times cells up to the next page start, with the end clamped
            // to the list size. For example, page 2 of 20 products in 9 cells takes indexes 18 and
            // 19.
            int startPosition = gridTotal * position;
            int endPosition = startPosition + gridTotal;
            int totalProducts = productsAvailable.size();
            //Avoid Index out of bounces last may have less than normal load
            if (endPosition > totalProducts) {
                endPosition = totalProducts;
            }
            List<ProductAvailable> subList = productsAvailable.subList(startPosition, endPosition);
            // The slice is copied into a new list so each fragment gets its own list rather than a
            // view into the shared one.
            productAvailableInternal.addAll(subList);
            return productAvailableInternal;
        }

        @Override
        public int getCount() {
            return count;
        }

    }
}
