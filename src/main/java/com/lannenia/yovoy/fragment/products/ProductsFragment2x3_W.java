/*
 * Shows up to six products in a grid of image buttons, each with a price under it, on a background
 * loaded from a URL. newInstance packs the product list and background URL into the fragment
 * arguments. onCreateView inflates the layout, binds and sizes the views through setUpViews, then
 * fills the buttons in list order through addDataToViews, which tags each filled button with its
 * product. This class registers itself on every button but defines no onClick, so clicks reach the
 * inherited one. showCircleLayout reads a button's tag to place and open the circle widget and
 * hides that button, and restoreVisibility shows the filled buttons again using the shared
 * totalProducts count.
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

public class ProductsFragment2x3_W extends BaseProductFragment implements
        View.OnClickListener {

    /**
     * Argument key for the background image URL. The product list instead uses the literal key
     * "product_list" in both newInstance and onCreateView, so those two strings must change
     * together.
     */
    private static final String KEY_BACKGROUND_URL = "background_url";
    private ImageView btnOne;
    private ImageView btnTwo;
    private ImageView btnThree;
    private ImageView btnFour;
    private ImageView btnFive;
    private ImageView btnSix;
    /**
     * Bar for the second row of prices; addDataToViews makes it visible only once a fourth product
     * is placed.
     */
    private ImageView ivProductBarTwo;

    private AppCompatTextView tvPriceOne;
    private AppCompatTextView tvPriceTwo;
    private AppCompatTextView tvPriceThree;
    private AppCompatTextView tvPriceFour;
    private AppCompatTextView tvPriceFive;
    private AppCompatTextView tvPriceSix;

    /**
     * Number of products passed in, set by addDataToViews and read by restoreVisibility. It stays
     * 0 when the fragment has no arguments, and then restoreVisibility matches no case and changes
     * nothing.
     */
    private int totalProducts;

    /**
     * Inputs go into the arguments Bundle rather than constructor parameters because Android
     * recreates fragments through the no-argument constructor and restores only their arguments.
     */
    public static ProductsFragment2x3_W newInstance(
            ArrayList<ProductAvailable> productsAvailable, String backgroundURL) {

        ProductsFragment2x3_W fragment = new ProductsFragment2x3_W();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BACKGROUND_URL, backgroundURL);
        arguments.putParcelableArrayList("product_list", productsAvailable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_products_2x3_w,
                container, false);
        // Must run before addDataToViews, which writes into the button and price fields that this
        // call assigns.
        setUpViews(view);
        Bundle arguments = getArguments();

        if (arguments != null) {

            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            String backgroundURL = arguments.getString(KEY_BACKGROUND_URL, "");
            // An invalid URL skips loading and leaves the background as laid out; a valid URL that
            // fails to load shows the fallback drawable instead.
            if (URLUtil.isValidUrl(backgroundURL)) {
                Picasso.with(context).load(backgroundURL)
                        .error(R.drawable.favoritos_fondo_img).into(ivBackground);
            }
            // Read back with get and an unchecked cast. The list must be non-null, because
            // addDataToViews calls size on it directly.
            ArrayList<ProductAvailable> productAvailableArrayList = (ArrayList<ProductAvailable>) arguments.get("product_list");
            addDataToViews(productAvailableArrayList);
        }
        return view;
    }

    /**
     * Looks up every button and price view from the inflated root and registers this fragment as
     * each button's click listener. It then sets up the circle widget and the cell sizes from the
     * same root.
     */
    private void setUpViews(View view) {
        btnOne = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree = (ImageView) view.findViewById(R.id.btn_product_three);
        btnFour = (ImageView) view.findViewById(R.id.btn_product_four);
        btnFive = (ImageView) view.findViewById(R.id.btn_product_five);
        btnSix = (ImageView) view.findViewById(R.id.btn_product_six);

        tvPriceOne = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree = (AppCompatTextView) view.findViewById(R.id.tv_price_three);
        tvPriceFour = (AppCompatTextView) view.findViewById(R.id.tv_price_four);
        tvPriceFive = (AppCompatTextView) view.findViewById(R.id.tv_price_five);
        tvPriceSix = (AppCompatTextView) view.findViewById(R.id.tv_price_six);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);

        ivProductBarTwo = (ImageView) view.findViewById(R.id.wrapper_prices_two);
        setupCircleWidget(view);
        setupProductContainer(view);
    }

    /**
     * Fills slots in list order: index 0 goes to the first button and index 5 to the sixth. Any
     * item from index 6 on falls to the default branch, gets null views and is skipped.
     */
    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {

        ImageView view;
        AppCompatTextView tvPrice;
        totalProducts = productsAvailable.size();

        for (int i = 0; i < totalProducts; i++) {

            ProductAvailable productAvailable = productsAvailable.get(i);
            switch (i) {
                case 0:
                    view = btnOne;
                    tvPrice = tvPriceOne;
                    break;
                case 1:
                    view = btnTwo;
                    tvPrice = tvPriceTwo;
                    break;
                case 2:
                    view = btnThree;
                    tvPrice = tvPriceThree;
                    break;
                case 3:
                    view = btnFour;
                    tvPrice = tvPriceFour;
                    // The second row's price bar appears only when a fourth item is reached, so a
                    // list of three leaves it hidden.
                    ivProductBarTwo.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    view = btnFive;
                    tvPrice = tvPriceFive;
                    break;
                case 5:
                    view = btnSix;
                    tvPrice = tvPriceSix;
                    break;
                default:
                    view = null;
                    tvPrice = null;
            }

            if (view != null && tvPrice != null) {

                String imageURL = productAvailable.getImageAndroid();
                // Prices are always formatted as US dollars whatever the device locale, so a price
                // of 12.5 shows as $12.50.
                String price = DecimalFormat.getCurrencyInstance(Locale.US).format(productAvailable.getPrice());
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                Picasso.with(context)
                        .load(imageURL)
                        .into(view);
                view.setVisibility(View.VISIBLE);
                // The tag carries the product so showCircleLayout can read it back from the tapped
                // button.
                view.setTag(productAvailable);
            }
        }
    }

    /**
     * Places the circle over the tapped button. y is the top of the button's parent plus a fixed
     * row offset, so both rows share one mapping. x depends on the column: 0 for the first, the
     * parent's x plus a base offset for the second, and device width plus the circle margin for
     * the third.
     */
    @Override
    protected void showCircleLayout(View view) {

        float xTranslation = 0;
        final Resources res = getResources();
        float yTranslation = ((View) view.getParent()).getY()
                + res.getDimensionPixelSize(R.dimen.circular_y_translation_row_2x3_w);

        switch (view.getId()) {

            case R.id.btn_product_one:
            case R.id.btn_product_four:

                break;
            case R.id.btn_product_two:
            case R.id.btn_product_five:

                xTranslation = ((View) view.getParent()).getX()
                        + res.getDimensionPixelSize(R.dimen.circular_x_translation_base_2x3_w);
                break;
            case R.id.btn_product_three:
            case R.id.btn_product_six:
                xTranslation = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                break;
        }

        // The button must have been filled by addDataToViews, since its tag supplies both the
        // image URL and the product passed on.
        ProductAvailable productAvailable = (ProductAvailable) view.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, xTranslation, yTranslation,productAvailable);
        // Hides the button while the circle shows its product; restoreVisibility makes it visible
        // again.
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void restoreVisibility() {

        // Falls through so every button up to totalProducts becomes visible again
        switch (totalProducts) {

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
     * Gives all six wrappers the same square size from Utils.getProductDimension and passes that
     * size to setCircleImageSize. It runs inside onCreateView, before the first layout pass, so
     * editing the returned params in place is enough.
     */
    public void setupProductContainer(View view) {

        LinearLayout linearLayoutProductOne = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_one);
        LinearLayout linearLayoutProductTwo = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_two);
        LinearLayout linearLayoutProductThree = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_three);

        LinearLayout linearLayoutProductFour = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_four);
        LinearLayout linearLayoutProductFive = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_five);
        LinearLayout linearLayoutProductSix = (LinearLayout) view.findViewById(R.id.wrapper_btn_product_six);

        ViewGroup.LayoutParams layoutParamsOne = linearLayoutProductOne.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsTwo = linearLayoutProductTwo.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsThree = linearLayoutProductThree.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFour = linearLayoutProductFour.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFive = linearLayoutProductFive.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsSix = linearLayoutProductSix.getLayoutParams();

        int itemSize = Utils.getProductDimension(getActivity(), 3, R.dimen.margin_horizontal_items_grid);

        layoutParamsOne.width = itemSize;
        layoutParamsTwo.width = itemSize;
        layoutParamsThree.width = itemSize;
        layoutParamsFour.width = itemSize;
        layoutParamsFive.width = itemSize;
        layoutParamsSix.width = itemSize;

        layoutParamsOne.height = itemSize;
        layoutParamsTwo.height = itemSize;
        layoutParamsThree.height = itemSize;
        layoutParamsFour.height = itemSize;
        layoutParamsFive.height = itemSize;
        layoutParamsSix.height = itemSize;

        setCircleImageSize(itemSize);
    }
}
