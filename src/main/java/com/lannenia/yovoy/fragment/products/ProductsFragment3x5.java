/*
 * Shows up to fifteen products as tappable image buttons in a grid of three rows by five columns,
 * over an optional background image loaded from a URL. newInstance packs the product list and
 * background URL into the fragment arguments, and onCreateView unpacks them. setUpViews binds
 * every widget before addDataToViews fills the slots in list order and tags each button with its
 * product. A tap leads, through the inherited handling, to showCircleLayout, which reads that tag,
 * places the inherited circle widget next to the button's column and row, and hides the button.
 * restoreVisibility later shows the filled buttons again, using the count that addDataToViews
 * stored.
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

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProductsFragment3x5 extends BaseProductFragment implements View.OnClickListener{

    /**
     * Argument key for the background URL; the product list uses the literal key "product_list" in
     * both newInstance and onCreateView, so both places must change together.
     */
    private static final String KEY_BACKGROUND_URL = "background_url";

    /**
     * Root of the inflated layout, kept so addDataToViews can look up the lock icons, which have
     * no fields of their own.
     */
    private View parent;
    private ImageView btnOne, btnTwo, btnThree, btnFour, btnFive,
            btnSix, btnSeven, btnEight, btnNine, btnTen,
            btnEleven, btnTwelve, btnThirteen, btnFourteen, btnFifteen;

    private AppCompatTextView tvPriceOne, tvPriceTwo, tvPriceThree, tvPriceFour, tvPriceFive,
            tvPriceSix, tvPriceSeven, tvPriceEight, tvPriceNine, tvPriceTen,
            tvPriceEleven, tvPriceTwelve, tvPriceThirteen, tvPriceFourteen, tvPriceFifteen;
    /**
     * Row decorations for the second and third rows: price bars, shadows and dividers.
     * addDataToViews makes a row's set visible only when that row gets its first product.
     */
    private ImageView ivProductBarTwo, ivProductBarThree, wrapperShadowPricesTwo, wrapperShadowPricesThree,
            frontalShadowTwo, frontalShadowThree,
            dividerSodaFive, dividerSodaSix, dividerSodaSeven, dividerSodaEight,
            dividerSodaNine, dividerSodaTen, dividerSodaEleven, dividerSodaTwelve;
    /**
     * Size of the product list passed to addDataToViews, kept so restoreVisibility knows how many
     * buttons to show again; it stays 0 if the fragment had no arguments.
     */
    private int totalProducts;

    /**
     * Builds the fragment with its data in the argument Bundle rather than in fields, so
     * onCreateView can read it back from getArguments().
     */
    public static ProductsFragment3x5 newInstance(ArrayList<ProductAvailable> productsAvailable,
                                                  String backgroundURL){
        ProductsFragment3x5 fragment = new ProductsFragment3x5();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BACKGROUND_URL, backgroundURL);
        arguments.putParcelableArrayList("product_list", productsAvailable);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_3x5, container, false);
        // Stored before addDataToViews runs, because that method reads lock icons through this
        // field.
        parent = view;
        // Must run before addDataToViews, which writes into the button and price fields that this
        // call sets.
        setUpViews(view);
        Bundle arguments = getArguments();

        if (arguments != null) {
            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            // A missing key yields the empty default, which fails the URL check below, so no
            // background request is made.
            String backgroundURL = arguments.getString(KEY_BACKGROUND_URL, "");

            if (URLUtil.isValidUrl(backgroundURL)) {
                // Only a URL that URLUtil accepts is loaded; if the load itself fails, Picasso
                // shows the drawable given to error() instead.
                Picasso.with(context)
                        .load(backgroundURL)
                        .error(R.drawable.favoritos_fondo_img)
                        .into(ivBackground);
            }

            ArrayList<ProductAvailable> productAvailableArrayList =
                    (ArrayList<ProductAvailable>) arguments.get("product_list");
            addDataToViews(productAvailableArrayList);
        }

        return view;
    }

    /**
     * Looks up all fifteen buttons and price labels, registers this fragment as the click listener
     * of every button, then binds the row decorations, and last passes the root view to the
     * inherited setupCircleWidget.
     */
    private void setUpViews(View view){
        btnOne = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree = (ImageView) view.findViewById(R.id.btn_product_three);
        btnFour = (ImageView) view.findViewById(R.id.btn_product_four);
        btnFive = (ImageView) view.findViewById(R.id.btn_product_five);
        btnSix = (ImageView) view.findViewById(R.id.btn_product_six);
        btnSeven = (ImageView) view.findViewById(R.id.btn_product_seven);
        btnEight = (ImageView) view.findViewById(R.id.btn_product_eight);
        btnNine = (ImageView) view.findViewById(R.id.btn_product_nine);
        btnTen = (ImageView) view.findViewById(R.id.btn_product_ten);
        btnEleven = (ImageView) view.findViewById(R.id.btn_product_eleven);
        btnTwelve = (ImageView) view.findViewById(R.id.btn_product_twelve);
        btnThirteen = (ImageView) view.findViewById(R.id.btn_product_thirteen);
        btnFourteen = (ImageView) view.findViewById(R.id.btn_product_fourteen);
        btnFifteen = (ImageView) view.findViewById(R.id.btn_product_fifteen);

        tvPriceOne = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree = (AppCompatTextView) view.findViewById(R.id.tv_price_three);
        tvPriceFour = (AppCompatTextView) view.findViewById(R.id.tv_price_four);
        tvPriceFive = (AppCompatTextView) view.findViewById(R.id.tv_price_five);
        tvPriceSix = (AppCompatTextView) view.findViewById(R.id.tv_price_six);
        tvPriceSeven = (AppCompatTextView) view.findViewById(R.id.tv_price_seven);
        tvPriceEight = (AppCompatTextView) view.findViewById(R.id.tv_price_eight);
        tvPriceNine = (AppCompatTextView) view.findViewById(R.id.tv_price_nine);
        tvPriceTen = (AppCompatTextView) view.findViewById(R.id.tv_price_ten);
        tvPriceEleven = (AppCompatTextView) view.findViewById(R.id.tv_price_eleven);
        tvPriceTwelve = (AppCompatTextView) view.findViewById(R.id.tv_price_twelve);
        tvPriceThirteen = (AppCompatTextView) view.findViewById(R.id.tv_price_thirteen);
        tvPriceFourteen = (AppCompatTextView) view.findViewById(R.id.tv_price_fourteen);
        tvPriceFifteen = (AppCompatTextView) view.findViewById(R.id.tv_price_fifteen);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);
        btnSeven.setOnClickListener(this);
        btnEight.setOnClickListener(this);
        btnNine.setOnClickListener(this);
        btnTen.setOnClickListener(this);
        btnEleven.setOnClickListener(this);
        btnTwelve.setOnClickListener(this);
        btnThirteen.setOnClickListener(this);
        btnFourteen.setOnClickListener(this);
        btnFifteen.setOnClickListener(this);

        ivProductBarTwo = (ImageView) view.findViewById(R.id.wrapper_prices_two);
        ivProductBarThree = (ImageView) view.findViewById(R.id.wrapper_prices_three);
        wrapperShadowPricesTwo = (ImageView) view.findViewById(R.id.wrapper_shadow_prices_two);
        wrapperShadowPricesThree = (ImageView) view.findViewById(R.id.wrapper_shadow_prices_three);
        frontalShadowTwo = (ImageView) view.findViewById(R.id.frontal_shadow_two);
        frontalShadowThree = (ImageView) view.findViewById(R.id.frontal_shadow_three);
        dividerSodaFive = (ImageView) view.findViewById(R.id.divider_soda_five);
        dividerSodaSix = (ImageView) view.findViewById(R.id.divider_soda_six);
        dividerSodaSeven = (ImageView) view.findViewById(R.id.divider_soda_seven);
        dividerSodaEight = (ImageView) view.findViewById(R.id.divider_soda_eight);
        dividerSodaNine = (ImageView) view.findViewById(R.id.divider_soda_nine);
        dividerSodaTen = (ImageView) view.findViewById(R.id.divider_soda_ten);
        dividerSodaEleven = (ImageView) view.findViewById(R.id.divider_soda_eleven);
        dividerSodaTwelve = (ImageView) view.findViewById(R.id.divider_soda_twelve);

        setupCircleWidget(view);
    }

    /**
     * Maps list position to grid slot in reading order: indexes 0 to 4 fill the first row, 5 to 9
     * the second, 10 to 14 the third. An index of 15 or more matches no case, so view and tvPrice
     * stay null and the entry is skipped, although it still counts in totalProducts. For example,
     * seven products fill slots one to seven, reveal the second row's decorations at index 5, and
     * leave the third row's hidden.
     */
    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable){
        totalProducts = productsAvailable.size();

        for (int index = 0; index < totalProducts; ++index){
            ProductAvailable productAvailable = productsAvailable.get(index);
            ImageView view = null;
            AppCompatTextView tvPrice = null;
            AppCompatImageView ivLocked = null;

            switch (index){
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
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_five);
                    break;
                // First slot of the second row: shows that row's price bar, shadows and dividers
                // five to eight along with the product.
                case 5:
                    view = btnSix;
                    tvPrice = tvPriceSix;
                    ivProductBarTwo.setVisibility(View.VISIBLE);
                    wrapperShadowPricesTwo.setVisibility(View.VISIBLE);
                    frontalShadowTwo.setVisibility(View.VISIBLE);
                    dividerSodaFive.setVisibility(View.VISIBLE);
                    dividerSodaSix.setVisibility(View.VISIBLE);
                    dividerSodaSeven.setVisibility(View.VISIBLE);
                    dividerSodaEight.setVisibility(View.VISIBLE);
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
                case 8:
                    view = btnNine;
                    tvPrice = tvPriceNine;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_nine);
                    break;
                case 9:
                    view = btnTen;
                    tvPrice = tvPriceTen;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_ten);
                    break;
                // First slot of the third row: shows that row's price bar, shadows and dividers
                // nine to twelve along with the product.
                case 10:
                    view = btnEleven;
                    tvPrice = tvPriceEleven;
                    ivProductBarThree.setVisibility(View.VISIBLE);
                    wrapperShadowPricesThree.setVisibility(View.VISIBLE);
                    frontalShadowThree.setVisibility(View.VISIBLE);
                    dividerSodaNine.setVisibility(View.VISIBLE);
                    dividerSodaTen.setVisibility(View.VISIBLE);
                    dividerSodaEleven.setVisibility(View.VISIBLE);
                    dividerSodaTwelve.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_eleven);
                    break;
                case 11:
                    view = btnTwelve;
                    tvPrice = tvPriceTwelve;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_twelve);
                    break;
                case 12:
                    view = btnThirteen;
                    tvPrice = tvPriceThirteen;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_thirteen);
                    break;
                case 13:
                    view = btnFourteen;
                    tvPrice = tvPriceFourteen;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_fourteen);
                    break;
                case 14:
                    view = btnFifteen;
                    tvPrice = tvPriceFifteen;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_fifteen);
                    break;
            }

            // Guards the entries that matched no case.
            if (view != null && tvPrice != null) {
                String imageURL = productAvailable.getImageAndroid();
                // Formats with the US currency pattern whatever the device locale, so a price of
                // 1.5 shows as "$1.50".
                String price = DecimalFormat.getCurrencyInstance(Locale.US)
                        .format(productAvailable.getPrice());

                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                // Loads the product image into the button with no error placeholder, unlike the
                // background load.
                Picasso.with(context)
                        .load(imageURL)
                        .into(view);
                view.setVisibility(View.VISIBLE);
                // The tag carries the product to showCircleLayout, which casts it back when the
                // button is tapped.
                view.setTag(productAvailable);

                // Only shows the lock icon for an unavailable product; this method never hides it.
                if (ivLocked != null && !productAvailable.isAvailable()) {
                    ivLocked.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Works out where the circle widget should appear for the tapped button. The offsets come from
     * the button's parent container and dimension resources, not from the button itself.
     */
    @Override
    protected void showCircleLayout(View view) {
        float xTranslation = 0;
        Resources res = getResources();
        // Vertical offset is the parent's Y plus a fixed row offset, so all five buttons in a row
        // share the same value.
        float yTranslation = ((View) view.getParent()).
                getY() + res.getDimensionPixelSize(R.dimen.circular_y_translation_row_3x5);

        // Chooses the horizontal offset by column: the first column (one, six, eleven) keeps 0,
        // the last column (five, ten, fifteen) uses the device width plus the inherited circle
        // margin, and the three middle columns use the parent's X plus a fixed offset.
        switch (view.getId()){
            case R.id.btn_product_one:
            case R.id.btn_product_six:
            case R.id.btn_product_eleven:
                break;
            case R.id.btn_product_five:
            case R.id.btn_product_ten:
            case R.id.btn_product_fifteen:
                xTranslation = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                break;
            case R.id.btn_product_two:
            case R.id.btn_product_three:
            case R.id.btn_product_four:
            case R.id.btn_product_seven:
            case R.id.btn_product_eight:
            case R.id.btn_product_nine:
            case R.id.btn_product_twelve:
            case R.id.btn_product_thirteen:
            case R.id.btn_product_fourteen:
                xTranslation = ((View) view.getParent()).
                        getX() + res.getDimensionPixelSize(R.dimen.circular_x_translation_3x5);
                break;
        }

        // Reads back the product tagged onto the button by addDataToViews.
        ProductAvailable productAvailable =
                (ProductAvailable) view.getTag();
        String imageURL = productAvailable.getImageAndroid();
        // Passes the image URL, both offsets and the product to the inherited showBaseCircle.
        showBaseCircle(imageURL, xTranslation, yTranslation, productAvailable);
        // Hides the tapped button; restoreVisibility is what shows it again.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows again every button that addDataToViews filled, including any that showCircleLayout
     * hid. Price labels and lock icons are not touched.
     */
    @Override
    protected void restoreVisibility() {
        // Falls through on purpose: shows every button up to totalProducts.
        switch (totalProducts){
            case 15:
                btnFifteen.setVisibility(View.VISIBLE);
            case 14:
                btnFourteen.setVisibility(View.VISIBLE);
            case 13:
                btnThirteen.setVisibility(View.VISIBLE);
            case 12:
                btnTwelve.setVisibility(View.VISIBLE);
            case 11:
                btnEleven.setVisibility(View.VISIBLE);
            case 10:
                btnTen.setVisibility(View.VISIBLE);
            case 9:
                btnNine.setVisibility(View.VISIBLE);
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
}
