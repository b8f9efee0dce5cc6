/*
 * Shows up to eight products as two rows of four image buttons, each with a price under it, on a
 * background loaded from a URL. newInstance stores the product list and background URL as fragment
 * arguments. onCreateView keeps the inflated root, binds and sizes the views through setUpViews,
 * then fills the buttons in list order through addDataToViews, which tags each filled button with
 * its product. This class registers itself on every button but defines no onClick, so clicks reach
 * the inherited one. showCircleLayout uses a button's id and tag to position and open the circle
 * widget, and restoreVisibility uses totalProducts to show the filled buttons again.
 */
package com.lannenia.yovoy.fragment.products;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProductsFragment2x4 extends BaseProductFragment implements
        View.OnClickListener {

    /**
     * Argument key for the background URL. The product list uses the literal key "product_list" in
     * both newInstance and onCreateView, so those two strings must stay identical.
     */
    private static final String KEY_BACKGROUND_URL = "background_url";
    private ImageView btnOne;
    private ImageView btnTwo;
    private ImageView btnThree;
    private ImageView btnFour;
    private ImageView btnFive;
    private ImageView btnSix;
    private ImageView btnSeven;
    private ImageView btnEight;

    /**
     * Wrapper of the second row of prices. It is made visible when a fifth product is placed, and
     * its y is added when positioning the circle for second-row buttons.
     */
    private View wrapperPricesTwo;

    private AppCompatTextView tvPriceOne;
    private AppCompatTextView tvPriceTwo;
    private AppCompatTextView tvPriceThree;
    private AppCompatTextView tvPriceFour;
    private AppCompatTextView tvPriceFive;
    private AppCompatTextView tvPriceSix;
    private AppCompatTextView tvPriceSeven;
    private AppCompatTextView tvPriceEight;

    /**
     * Root of the inflated layout, assigned in onCreateView before setUpViews and addDataToViews
     * run, so later lookups can search it.
     */
    private View parent;

    /**
     * Set by addDataToViews. restoreVisibility clamps it to 8, so with 10 products the first eight
     * buttons come back, and with 0, when there are no arguments, nothing changes.
     */
    private int totalProducts;

    /**
     * Inputs travel in the arguments Bundle because Android recreates fragments with the
     * no-argument constructor and restores only their arguments.
     */
    public static ProductsFragment2x4 newInstance(ArrayList<ProductAvailable> productsAvailable,
                                                  String backgroundURL) {
        ProductsFragment2x4 fragment = new ProductsFragment2x4();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BACKGROUND_URL, backgroundURL);
        arguments.putParcelableArrayList("product_list", productsAvailable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_products_2x4,
                container, false);
        parent = view;
        // Must run before addDataToViews, which relies on the button, price and wrapper fields
        // that setUpViews assigns.
        setUpViews(view);
        Bundle arguments = getArguments();

        if (arguments != null) {

            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            String backgroundURL = arguments.getString(KEY_BACKGROUND_URL, "");
            // An invalid URL leaves the background as laid out; a valid URL that fails to load
            // falls back to the bundled drawable.
            if (URLUtil.isValidUrl(backgroundURL)) {
                Picasso.with(context).load(backgroundURL)
                        .error(R.drawable.favoritos_fondo_img).into(ivBackground);
            }
            // Unchecked cast of the stored list. It must be non-null, since addDataToViews calls
            // size on it without a check.
            ArrayList<ProductAvailable> productAvailableArrayList = (ArrayList<ProductAvailable>) arguments.get("product_list");
            addDataToViews(productAvailableArrayList);
        }
        return view;
    }

    /**
     * Binds all eight buttons and their price labels, makes this fragment each button's click
     * listener, and finds the second price row wrapper before the circle widget and cell sizes are
     * set up.
     */
    private void setUpViews(View view) {

        btnOne = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree = (ImageView) view.findViewById(R.id.btn_product_three);
        btnFour = (ImageView) view.findViewById(R.id.btn_product_four);
        btnFive = (ImageView) view.findViewById(R.id.btn_product_five);
        btnSix = (ImageView) view.findViewById(R.id.btn_product_six);
        btnSeven = (ImageView) view.findViewById(R.id.btn_product_seven);
        btnEight = (ImageView) view.findViewById(R.id.btn_product_eight);

        tvPriceOne = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree = (AppCompatTextView) view.findViewById(R.id.tv_price_three);
        tvPriceFour = (AppCompatTextView) view.findViewById(R.id.tv_price_four);
        tvPriceFive = (AppCompatTextView) view.findViewById(R.id.tv_price_five);
        tvPriceSix = (AppCompatTextView) view.findViewById(R.id.tv_price_six);
        tvPriceSeven = (AppCompatTextView) view.findViewById(R.id.tv_price_seven);
        tvPriceEight = (AppCompatTextView) view.findViewById(R.id.tv_price_eight);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);
        btnSeven.setOnClickListener(this);
        btnEight.setOnClickListener(this);

        wrapperPricesTwo = view.findViewById(R.id.wrapper_prices_two);
        setupCircleWidget(view);

        //Grid items Size
        setupProductContainer(view);
    }

    /**
     * Maps list index to slot: 0 to 3 fill the first row and 4 to 7 the second. Items from index 8
     * on reach the default branch with null views and are not shown.
     */
    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {

        ImageView view;
        AppCompatTextView tvPrice;
        totalProducts = productsAvailable.size();

        for (int i = 0; i < totalProducts; i++) {

            ProductAvailable productAvailable = productsAvailable.get(i);
            AppCompatImageView ivLocked = null;
            switch (i) {
                case 0:
                    view = btnOne;
                    tvPrice = tvPriceOne;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_one);
                    break;
                case 1:
                    view = btnTwo;
                    tvPrice = tvPriceTwo;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_two);
                    break;
                case 2:
                    view = btnThree;
                    tvPrice = tvPriceThree;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_three);
                    break;
                case 3:
                    view = btnFour;
                    tvPrice = tvPriceFour;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_four);
                    break;
                case 4:
                    view = btnFive;
                    tvPrice = tvPriceFive;
                    // The second price row is revealed only when a fifth item exists, so a list of
                    // four keeps it hidden.
                    wrapperPricesTwo.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_five);
                    break;
                case 5:
                    view = btnSix;
                    tvPrice = tvPriceSix;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_six);
                    break;
                case 6:
                    view = btnSeven;
                    tvPrice = tvPriceSeven;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_seven);
                    break;
                case 7:
                    view = btnEight;
                    tvPrice = tvPriceEight;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_eight);
                    break;
                default:
                    view = null;
                    tvPrice = null;

            }

            if (view != null && tvPrice != null) {

                String imageURL = productAvailable.getImageAndroid();
                // Always uses US currency formatting, so a price of 3 shows as $3.00 on any device
                // locale.
                String price = DecimalFormat.getCurrencyInstance(Locale.US).format(productAvailable.getPrice());
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                Picasso.with(context)

                        .load(imageURL).into(view);
                view.setVisibility(View.VISIBLE);
                // The product is stored on the button so showCircleLayout can recover its image
                // URL and data.
                view.setTag(productAvailable);
            }
        }
    }

    /**
     * Positions the circle over the tapped button from its id. First-row buttons use the parent's
     * y plus the row-one offset. For x, the first column stays at 0, the second and third use the
     * parent's x plus a base offset, and the fourth uses device width plus the circle margin.
     */
    @Override
    protected void showCircleLayout(View view) {

        float xTranslation = 0;
        float yTranslation;

        final Resources res = getResources();

        switch (view.getId()) {

            case R.id.btn_product_one:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row1_2x4);
                break;
            case R.id.btn_product_two:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row1_2x4);
                xTranslation = ((View) view.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x4);
                break;
            case R.id.btn_product_three:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row1_2x4);
                xTranslation = ((View) view.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x4);
                break;
            case R.id.btn_product_four:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row1_2x4);
                xTranslation = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                break;
            // Second-row buttons use the row-two offset and also add the second price wrapper's y
            // to their parent's y. Their x follows the same column rule as the first row.
            case R.id.btn_product_five:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row2_2x4)
                        + wrapperPricesTwo.getY();
                break;
            case R.id.btn_product_six:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row2_2x4)
                        + wrapperPricesTwo.getY();
                xTranslation = ((View) view.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x4);
                break;
            case R.id.btn_product_seven:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row2_2x4)
                        + wrapperPricesTwo.getY();
                xTranslation = ((View) view.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x4);
                break;
            case R.id.btn_product_eight:
                yTranslation = ((View) view.getParent()).getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_row2_2x4)
                        + wrapperPricesTwo.getY();
                xTranslation = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                break;
            default:
                // Any other id leaves the circle at 0, 0.
                yTranslation = xTranslation = 0;
        }

        // Only buttons filled by addDataToViews carry a product tag, and both the image URL and
        // the product passed on come from it.
        ProductAvailable productAvailable = (ProductAvailable) view.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, xTranslation, yTranslation,productAvailable);
        // The tapped button stays hidden while its circle is shown, until restoreVisibility runs.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void restoreVisibility() {

        // Falls through so every button up to totalProducts becomes visible again
        switch (Math.min(totalProducts, 8)) {

            case 8:
                btnEight.setVisibility(View.VISIBLE);
            case 7:
                btnSeven.setVisibility(View.VISIBLE);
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
                break;
        }
    }

    /**
     * Sizes the eight cell wrappers, which are RelativeLayouts here, as equal squares and passes
     * the same size to setCircleImageSize. It runs during onCreateView, before layout, so mutating
     * the existing params takes effect without setting them again.
     */
    public void setupProductContainer(View view) {

        RelativeLayout linearLayoutProductOne = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_one);
        RelativeLayout linearLayoutProductTwo = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_two);
        RelativeLayout linearLayoutProductThree = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_three);

        RelativeLayout linearLayoutProductFour = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_four);
        RelativeLayout linearLayoutProductFive = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_five);
        RelativeLayout linearLayoutProductSix = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_six);

        RelativeLayout linearLayoutProductSeven = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_seven);
        RelativeLayout linearLayoutProductEight = (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_eight);

        ViewGroup.LayoutParams layoutParamsOne = linearLayoutProductOne.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsTwo = linearLayoutProductTwo.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsThree = linearLayoutProductThree.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFour = linearLayoutProductFour.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFive = linearLayoutProductFive.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsSix = linearLayoutProductSix.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsSeven = linearLayoutProductSeven.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsEight = linearLayoutProductEight.getLayoutParams();

        // Computed once and applied as both width and height to every cell, so all eight cells are
        // squares of the same size.
        int itemSize = Utils.getProductDimension(getActivity(), 3, R.dimen.margin_horizontal_items_grid);

        layoutParamsOne.width = itemSize;
        layoutParamsTwo.width = itemSize;
        layoutParamsThree.width = itemSize;
        layoutParamsFour.width = itemSize;
        layoutParamsFive.width = itemSize;
        layoutParamsSix.width = itemSize;
        layoutParamsSeven.width = itemSize;
        layoutParamsEight.width = itemSize;

        layoutParamsOne.height = itemSize;
        layoutParamsTwo.height = itemSize;
        layoutParamsThree.height = itemSize;
        layoutParamsFour.height = itemSize;
        layoutParamsFive.height = itemSize;
        layoutParamsSix.height = itemSize;
        layoutParamsSeven.height = itemSize;
        layoutParamsEight.height = itemSize;

        setCircleImageSize(itemSize);
    }
}
