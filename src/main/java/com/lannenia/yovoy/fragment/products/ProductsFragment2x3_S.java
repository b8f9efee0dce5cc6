/*
 * Shows up to six products in two rows of three, each in a square wrapper sized from the screen,
 * and places the shared floating menu over the tapped product's column. Construction and data flow
 * match the single-row grid. The arguments carry the product list and background URL, and
 * onCreateView binds the views, loads a valid background and fills the slots. Each filled slot is
 * tagged with its product for the base click handling. The second row's price bar appears only
 * once a fourth product exists, and wrapper and menu image sizes are set while the views are
 * bound, before the first layout.
 */
package com.lannenia.yovoy.fragment.products;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 *  2 ROWS X 3 COLUMNS
 */
public class ProductsFragment2x3_S extends BaseProductFragment implements View.OnClickListener{

    private static final String KEY_BACKGROUND_URL = "background_url";
    /**
     * The last two images decorate the second row's price bar and are only changed when a fourth
     * product is filled.
     */
    private ImageView btnOne, btnTwo, btnThree, btnFour, btnFive, btnSix, ivProductBarTwo, ivProductBarTwoHeader;
    /**
     * Size of the supplied list; the switches below use it to fill slots and to decide which slots
     * restoreVisibility shows.
     */
    private int totalProducts;
    private AppCompatTextView tvPriceOne, tvPriceTwo, tvPriceThree, tvPriceFour, tvPriceFive, tvPriceSix;

    public static ProductsFragment2x3_S newInstance(ArrayList<ProductAvailable> productsAvailable,
                                                    String backgroundURL) {
        ProductsFragment2x3_S fragment = new ProductsFragment2x3_S();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BACKGROUND_URL, backgroundURL);
        // The list is read back with bundle.get under the same literal key in onCreateView, so the
        // two keys must stay equal.
        bundle.putParcelableArrayList("product_list", productsAvailable);//Parcelize
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_2x3_s, container, false);
        setUpViews(view);
        Bundle bundle = getArguments();
        if (bundle != null) {
            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            String url = bundle.getString(KEY_BACKGROUND_URL, "");
            // A URL that fails the URLUtil check leaves the layout's own background; a failed load
            // shows the fallback drawable instead.
            if(URLUtil.isValidUrl(url)) {
                Picasso.with(context)
                        .load(url)
                        .error(R.drawable.favoritos_fondo_img)
                        .into(ivBackground);
            }
            ArrayList<ProductAvailable> productAvailableArrayList
                    = (ArrayList<ProductAvailable>) bundle.get("product_list");
            addDataToViews(productAvailableArrayList);
        }
        return view;
    }

    private void setUpViews(View view) {
        //Products and Prices
        btnOne      = (ImageView)view.findViewById(R.id.btn_product_one);
        btnTwo      = (ImageView)view.findViewById(R.id.btn_product_two);
        btnThree    = (ImageView)view.findViewById(R.id.btn_product_three);
        btnFour     = (ImageView)view.findViewById(R.id.btn_product_four);
        btnFive     = (ImageView)view.findViewById(R.id.btn_product_five);
        btnSix      = (ImageView)view.findViewById(R.id.btn_product_six);

        tvPriceOne      = (AppCompatTextView)view.findViewById(R.id.tv_price_one);
        tvPriceTwo      = (AppCompatTextView)view.findViewById(R.id.tv_price_two);
        tvPriceThree    = (AppCompatTextView)view.findViewById(R.id.tv_price_three);
        tvPriceFour     = (AppCompatTextView)view.findViewById(R.id.tv_price_four);
        tvPriceFive     = (AppCompatTextView)view.findViewById(R.id.tv_price_five);
        tvPriceSix      = (AppCompatTextView)view.findViewById(R.id.tv_price_six);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);

        // Decorative images for the second row, made visible in addDataToViews.
        ivProductBarTwo       = (ImageView)view.findViewById(R.id.wrapper_prices_two);
        ivProductBarTwoHeader = (ImageView)view.findViewById(R.id.wrapper_prices_two_top);

        //Float Menu
        setupCircleWidget(view);

        //Grid items Size
        setupProductContainer(view);
    }

    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {
        totalProducts = productsAvailable.size();
        ProductAvailable productAvailable;
        String imageURL;
        String price;
        ImageView ivProduct = null;
        AppCompatTextView tvPrice = null;
        // Indexes 0 to 5 map to slots one to six in row order; later indexes reach the default
        // case and are skipped.
        for(int i = 0; i < totalProducts; i++){
            productAvailable = productsAvailable.get(i);
            switch (i){
                case 0:
                    ivProduct = btnOne;
                    tvPrice = tvPriceOne;
                    break;
                case 1:
                    ivProduct = btnTwo;
                    tvPrice = tvPriceTwo;
                    break;
                case 2:
                    ivProduct = btnThree;
                    tvPrice = tvPriceThree;
                    break;
                case 3:
                    ivProduct = btnFour;
                    tvPrice = tvPriceFour;
                    // Reached only when a fourth product exists, so a list of one row leaves the
                    // second row's bar untouched.
                    ivProductBarTwo.setVisibility(View.VISIBLE);
                    ivProductBarTwoHeader.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    ivProduct = btnFive;
                    tvPrice = tvPriceFive;
                    break;
                case 5:
                    ivProduct = btnSix;
                    tvPrice = tvPriceSix;
                    break;
                default:
                    ivProduct = null;
                    tvPrice = null;
                    break;
            }
            if(ivProduct != null && tvPrice != null) {
                imageURL = productAvailable.getImageAndroid();
                // Always formats as US dollars whatever the device locale, so a price of 12
                // becomes $12.00.
                price = DecimalFormat.getCurrencyInstance(Locale.US)
                        .format(productAvailable.getPrice());
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(imageURL)
                        .into(ivProduct);
                ivProduct.setVisibility(View.VISIBLE);
                // This tag is what the base onClick reads to decide that a tap opens the menu.
                ivProduct.setTag(productAvailable);
            }
        }
    }

    @Override
    protected void showCircleLayout(View v) {
        float translationX = 0;
        float translationY;
        Resources res = getResources();
        // Both rows share one vertical offset; the wrapper's y tells the two rows apart.
        final float yTranslationBaseRow
                = res.getDimensionPixelSize(R.dimen.circular_y_translation_row_2x3_s);
        switch (v.getId()){
            case R.id.btn_product_one:
            case R.id.btn_product_four:
                // Each button sits inside a sized wrapper, so the wrapper's coordinates locate the
                // cell; the first column keeps x at 0.
                translationY = ((View)v.getParent()).getY() + yTranslationBaseRow;
                break;
            case R.id.btn_product_two:
            case R.id.btn_product_five:
                // The middle column is offset from the wrapper's x by a fixed dimension.
                translationX = ((View)v.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x3_w);
                translationY = ((View)v.getParent()).getY() + yTranslationBaseRow;
                break;
            case R.id.btn_product_three:
            case R.id.btn_product_six:
                // The right column is right-aligned using the screen width plus the negative menu
                // width, so 1080 and a menu of 300 give 780.
                translationX = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                translationY = ((View)v.getParent()).getY() + yTranslationBaseRow;
                break;
            default:
                translationX = 0;
                // Any other id keeps x at 0 but still follows the wrapper's row.
                translationY = ((View)v.getParent()).getY() + yTranslationBaseRow;
                break;
        }
        ProductAvailable productAvailable = (ProductAvailable)v.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, translationX, translationY, productAvailable);
        // Hiding the tapped product leaves only the menu's copy of its image on screen until
        // restoreVisibility runs.
        v.setVisibility(View.INVISIBLE);
    }

    protected void restoreVisibility(){
        // The cases fall through on purpose, so each one also shows every lower slot: 4 shows
        // slots four, three, two and one, and 0 shows nothing.
        switch (totalProducts){
            case 6:
                btnSix.setVisibility(View.VISIBLE);
            case 5:
                btnFive.setVisibility(View.VISIBLE);
            case 4:
                btnFour.setVisibility(View.VISIBLE);
            case 3:
                btnThree.setVisibility(View.VISIBLE);
            case 2:
                btnTwo.setVisibility(View.VISIBLE);
            case 1:
                btnOne.setVisibility(View.VISIBLE);
        }
    }

    public void setupProductContainer(View root){
        LinearLayout llProductOne = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_one);
        LinearLayout llProductTwo = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_two);
        LinearLayout llProductThree = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_three);
        LinearLayout llProductFour = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_four);
        LinearLayout llProductFive = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_five);
        LinearLayout llProductSix = (LinearLayout) root.findViewById(R.id.wrapper_btn_product_six);

        // The params are edited in place while onCreateView is still building the views, before
        // they are laid out.
        final ViewGroup.LayoutParams paramsLinearOne = llProductOne.getLayoutParams();
        final ViewGroup.LayoutParams paramsLinearTwo = llProductTwo.getLayoutParams();
        final ViewGroup.LayoutParams paramsLinearThree = llProductThree.getLayoutParams();
        final ViewGroup.LayoutParams paramsLinearFour = llProductFour.getLayoutParams();
        final ViewGroup.LayoutParams paramsLinearFive = llProductFive.getLayoutParams();
        final ViewGroup.LayoutParams paramsLinearSix = llProductSix.getLayoutParams();

        // One size serves both width and height, computed by Utils.getProductDimension for three
        // columns with the grid margin dimension.
        int sizePx = Utils.getProductDimension(getActivity(), 3, R.dimen.margin_horizontal_items_grid);

        paramsLinearOne.width = sizePx;
        paramsLinearTwo.width = sizePx;
        paramsLinearThree.width = sizePx;
        paramsLinearFour.width = sizePx;
        paramsLinearFive.width = sizePx;
        paramsLinearSix.width = sizePx;

        paramsLinearOne.height = sizePx;
        paramsLinearTwo.height = sizePx;
        paramsLinearThree.height = sizePx;
        paramsLinearFour.height = sizePx;
        paramsLinearFive.height = sizePx;
        paramsLinearSix.height = sizePx;

        // The menu's product image takes the same size, so it matches the hidden product it
        // covers.
        setCircleImageSize(sizePx);
    }

}
