/*
 * Shows up to nine products as a three-by-three grid of square image buttons over an optional
 * background image. newInstance stores the list and background URL as arguments. onCreateView
 * inflates the layout, binds and sizes the nine cells in setUpViews, then loads the background and
 * fills the cells in list order with addDataToViews. The buttons send clicks to this fragment.
 * showCircleLayout places the base class's circle by the tapped cell's column and hides that
 * button, and restoreVisibility shows the filled buttons again.
 */
package com.lannenia.yovoy.fragment.products;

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

public class ProductsFragment3x3 extends BaseProductFragment implements View.OnClickListener {

    /**
     * Argument key shared by newInstance and onCreateView. The product list uses the literal
     * "product_list", which must match in both methods.
     */
    private static final String KEY_BACKGROUND_URL = "background_url";

    /**
     * Cells are numbered row by row. One to three form the first row, four to six the second and
     * seven to nine the third, as the column grouping in showCircleLayout shows.
     */
    private ImageView btnOne;
    private ImageView btnTwo;
    private ImageView btnThree;
    private ImageView btnFour;
    private ImageView btnFive;
    private ImageView btnSix;
    private ImageView btnSeven;
    private ImageView btnEight;
    private ImageView btnNine;

    private AppCompatTextView tvPriceOne;
    private AppCompatTextView tvPriceTwo;
    private AppCompatTextView tvPriceThree;
    private AppCompatTextView tvPriceFour;
    private AppCompatTextView tvPriceFive;
    private AppCompatTextView tvPriceSix;
    private AppCompatTextView tvPriceSeven;
    private AppCompatTextView tvPriceEight;
    private AppCompatTextView tvPriceNine;

    private AppCompatTextView tvProductNameOne;
    private AppCompatTextView tvProductNameTwo;
    private AppCompatTextView tvProductNameThree;
    private AppCompatTextView tvProductNameFour;
    private AppCompatTextView tvProductNameFive;
    private AppCompatTextView tvProductNameSix;
    private AppCompatTextView tvProductNameSeven;
    private AppCompatTextView tvProductNameEight;
    private AppCompatTextView tvProductNameNine;

    /**
     * Price bars for the second and third rows. addDataToViews turns each on when the first
     * product of that row is placed.
     */
    private ImageView ivProductBarTwo;
    private ImageView ivProductBarThree;

    /**
     * Root of the inflated layout, used by addDataToViews to look up the nine lock icons, which
     * have no fields.
     */
    private View parent;

    /**
     * Size of the list passed in, possibly more than nine. restoreVisibility clamps it and
     * addDataToViews skips the extra items.
     */
    private int totalProducts;

    public ProductsFragment3x3() {
    }

    /**
     * A null backgroundURL leads to no background request, because onCreateView reads it with a ""
     * default that fails URLUtil.isValidUrl.
     */
    public static ProductsFragment3x3 newInstance(ArrayList<ProductAvailable> productsAvailable, String
            backgroundURL) {
        ProductsFragment3x3 fragment = new ProductsFragment3x3();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BACKGROUND_URL, backgroundURL);
        arguments.putParcelableArrayList("product_list", productsAvailable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_products_3x3, container, false);
        parent = view;
        // Must run before addDataToViews, which relies on the button, price and name fields set
        // here.
        setUpViews(view);

        Bundle arguments = getArguments();
        if (arguments != null) {
            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            // "" stands in for a missing or null value and is rejected by isValidUrl below,
            // leaving the layout's own background.
            String backgroundURL = arguments.getString(KEY_BACKGROUND_URL, "");
            if (URLUtil.isValidUrl(backgroundURL)) {
                // fit() resizes the download to the ImageView's measured bounds, and the error
                // drawable replaces it if the load fails.
                Picasso.with(context)
                        .load(backgroundURL)
                        .fit()
                        .error(R.drawable.favoritos_fondo_img)
                        .into(ivBackground);
            }

            ArrayList<ProductAvailable> productAvailableArrayList =
                    (ArrayList<ProductAvailable>) arguments.get("product_list");
            // Read back with the same "product_list" key that newInstance wrote.
            addDataToViews(productAvailableArrayList);
        }

        return view;
    }

    private void setUpViews(View view) {
        btnOne = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree = (ImageView) view.findViewById(R.id.btn_product_three);
        btnFour = (ImageView) view.findViewById(R.id.btn_product_four);
        btnFive = (ImageView) view.findViewById(R.id.btn_product_five);
        btnSix = (ImageView) view.findViewById(R.id.btn_product_six);
        btnSeven = (ImageView) view.findViewById(R.id.btn_product_seven);
        btnEight = (ImageView) view.findViewById(R.id.btn_product_eight);
        btnNine = (ImageView) view.findViewById(R.id.btn_product_nine);

        tvPriceOne = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree = (AppCompatTextView) view.findViewById(R.id.tv_price_three);
        tvPriceFour = (AppCompatTextView) view.findViewById(R.id.tv_price_four);
        tvPriceFive = (AppCompatTextView) view.findViewById(R.id.tv_price_five);
        tvPriceSix = (AppCompatTextView) view.findViewById(R.id.tv_price_six);
        tvPriceSeven = (AppCompatTextView) view.findViewById(R.id.tv_price_seven);
        tvPriceEight = (AppCompatTextView) view.findViewById(R.id.tv_price_eight);
        tvPriceNine = (AppCompatTextView) view.findViewById(R.id.tv_price_nine);

        tvProductNameOne = (AppCompatTextView) view.findViewById(R.id.tv_product_name_one);
        tvProductNameTwo = (AppCompatTextView) view.findViewById(R.id.tv_product_name_two);
        tvProductNameThree = (AppCompatTextView) view.findViewById(R.id.tv_product_name_three);
        tvProductNameFour = (AppCompatTextView) view.findViewById(R.id.tv_product_name_four);
        tvProductNameFive = (AppCompatTextView) view.findViewById(R.id.tv_product_name_five);
        tvProductNameSix = (AppCompatTextView) view.findViewById(R.id.tv_product_name_six);
        tvProductNameSeven = (AppCompatTextView) view.findViewById(R.id.tv_product_name_seven);
        tvProductNameEight = (AppCompatTextView) view.findViewById(R.id.tv_product_name_eight);
        tvProductNameNine = (AppCompatTextView) view.findViewById(R.id.tv_product_name_nine);

        // All nine buttons share this fragment as their click listener, including cells that never
        // receive a product.
        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);
        btnFour.setOnClickListener(this);
        btnFive.setOnClickListener(this);
        btnSix.setOnClickListener(this);
        btnSeven.setOnClickListener(this);
        btnEight.setOnClickListener(this);
        btnNine.setOnClickListener(this);

        ivProductBarTwo = (ImageView) view.findViewById(R.id.wrapper_prices_two);
        ivProductBarThree = (ImageView) view.findViewById(R.id.wrapper_prices_three);

        // Circle setup runs before setupProductContainer, which then passes the computed cell size
        // to setCircleImageSize.
        setupCircleWidget(view);
        setupProductContainer(view);
    }

    /**
     * Maps list index i to cell i + 1 in row order and fills each cell's price, image, tag,
     * optional name label and optional lock icon. Cells beyond the list size keep their inflated
     * state. An empty list fills nothing and leaves totalProducts at 0.
     */
    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {
        totalProducts = productsAvailable.size();
        for (int i = 0; i < totalProducts; i++) {
            ImageView view;
            AppCompatTextView tvPrice;
            AppCompatTextView tvProductName;
            AppCompatImageView ivLocked;
            ProductAvailable productAvailable = productsAvailable.get(i);
            // Each case selects one cell's widgets. The lock icon is looked up through parent on
            // every pass because it has no field.
            switch (i) {
                case 0:
                    view = btnOne;
                    tvPrice = tvPriceOne;
                    tvProductName = tvProductNameOne;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_one);
                    break;
                case 1:
                    view = btnTwo;
                    tvPrice = tvPriceTwo;
                    tvProductName = tvProductNameTwo;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_two);
                    break;
                case 2:
                    view = btnThree;
                    tvPrice = tvPriceThree;
                    tvProductName = tvProductNameThree;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_three);
                    break;
                case 3:
                    view = btnFour;
                    tvPrice = tvPriceFour;
                    tvProductName = tvProductNameFour;
                    // Index 3 is the first cell of the second row, so the second row's price bar
                    // appears only when at least four products exist. Index 6 does the same for
                    // the third row with seven.
                    ivProductBarTwo.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_four);
                    break;
                case 4:
                    view = btnFive;
                    tvPrice = tvPriceFive;
                    tvProductName = tvProductNameFive;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_five);
                    break;
                case 5:
                    view = btnSix;
                    tvPrice = tvPriceSix;
                    tvProductName = tvProductNameSix;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_six);
                    break;
                case 6:
                    view = btnSeven;
                    tvPrice = tvPriceSeven;
                    tvProductName = tvProductNameSeven;
                    ivProductBarThree.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_seven);
                    break;
                case 7:
                    view = btnEight;
                    tvPrice = tvPriceEight;
                    tvProductName = tvProductNameEight;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_eight);
                    break;
                case 8:
                    view = btnNine;
                    tvPrice = tvPriceNine;
                    tvProductName = tvProductNameNine;
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_nine);
                    break;
                // Indexes 9 and above land here. The null widgets fail the check below, so a list
                // of twelve draws only its first nine.
                default:
                    view = null;
                    tvPrice = null;
                    tvProductName = null;
                    ivLocked = null;
            }
            if (view != null && tvPrice != null && tvProductName != null) {
                String imageURL = productAvailable.getImageAndroid();
                // Always formatted as US currency, so a price of 3 is shown as "$3.00" whatever
                // the device locale.
                String price =
                        DecimalFormat.getCurrencyInstance(Locale.US).format(productAvailable
                                .getPrice());
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                Picasso.with(context).load(imageURL).into(view);
                view.setVisibility(View.VISIBLE);
                // Stores the product for showCircleLayout to read back. Buttons beyond the list
                // size get no tag.
                view.setTag(productAvailable);
                // The name label is shown only when the product's hasPhoto() is false.
                if (!productAvailable.hasPhoto()) {
                    tvProductName.setText(productAvailable.getProductName());
                    tvProductName.setVisibility(View.VISIBLE);
                }

                // Only turned on here, for products whose isAvailable() is false. Nothing in this
                // class hides it again.
                if (ivLocked != null && !productAvailable.isAvailable()) {
                    ivLocked.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Vertical position is the tapped cell's parent Y plus the circular-menu top margin, so it
     * follows the row. Horizontal position depends on the column. The button must be one that
     * addDataToViews filled, because its tag supplies the product.
     */
    protected void showCircleLayout(View view) {
        float xTranslation;
        float yTranslation = ((View) view.getParent()).getY() + getResources().getDimensionPixelSize(R
                .dimen.margin_top_circular_menu_3x3);
        // Column is chosen from the button id. Cells two, five and eight form the middle column,
        // three, six and nine the right, and the left column falls to the default.
        switch (view.getId()) {
            case R.id.btn_product_two:
            case R.id.btn_product_five:
            case R.id.btn_product_eight:
                // Middle column: the circle starts at the cell's parent X plus a fixed base
                // offset.
                xTranslation = ((View) view.getParent()).getX() + getResources().getDimensionPixelSize(R
                        .dimen.circular_x_translation_base_3x3);
                break;
            case R.id.btn_product_three:
            case R.id.btn_product_six:
            case R.id.btn_product_nine:
                // Right column: the circle is placed at the full device width plus the circle
                // widget margin from the base class.
                xTranslation = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                break;
            default:
                // Left column: no horizontal offset.
                xTranslation = 0;
        }
        ProductAvailable productAvailable = (ProductAvailable) view.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, xTranslation, yTranslation, productAvailable);
        // The tapped button is hidden while the circle shows its product. restoreVisibility is
        // what brings it back.
        view.setVisibility(View.INVISIBLE);

    }

    /**
     * The cases fall through on purpose, so every filled button from the count down to the first
     * is made visible. With 5 products, case 5 shows btnFive, then four, three, two and one before
     * the break. With 0, nothing changes. Buttons above the count stay as they are.
     */
    protected void restoreVisibility() {
        switch (Math.min(totalProducts, 9)) {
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
            default:
                break;
        }
    }

    /**
     * Sets all nine cells to a square side from Utils.getProductDimension for three items per row,
     * and hands the same size to the circle image.
     */
    public void setupProductContainer(View view) {
        RelativeLayout linearLayoutProductOne =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_one);
        RelativeLayout linearLayoutProductTwo =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_two);
        RelativeLayout linearLayoutProductThree =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_three);
        RelativeLayout linearLayoutProductFour =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_four);
        RelativeLayout linearLayoutProductFive =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_five);
        RelativeLayout linearLayoutProductSix =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_six);
        RelativeLayout linearLayoutProductSeven =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_seven);
        RelativeLayout linearLayoutProductEight =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_eight);
        RelativeLayout linearLayoutProductNine =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_nine);

        ViewGroup.LayoutParams layoutParamsOne = linearLayoutProductOne.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsTwo = linearLayoutProductTwo.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsThree = linearLayoutProductThree.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFour = linearLayoutProductFour.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsFive = linearLayoutProductFive.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsSix = linearLayoutProductSix.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsSeven = linearLayoutProductSeven.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsEight = linearLayoutProductEight.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsNine = linearLayoutProductNine.getLayoutParams();
        // The item count is 3 because the grid is three cells wide. The same value feeds both
        // width and height below, keeping each cell square.
        int itemSize =
                Utils.getProductDimension(getActivity(),
                        3, R.dimen.margin_horizontal_items_grid);

        layoutParamsOne.width = itemSize;
        layoutParamsTwo.width = itemSize;
        layoutParamsThree.width = itemSize;
        layoutParamsFour.width = itemSize;
        layoutParamsFive.width = itemSize;
        layoutParamsSix.width = itemSize;
        layoutParamsSeven.width = itemSize;
        layoutParamsEight.width = itemSize;
        layoutParamsNine.width = itemSize;
        layoutParamsOne.height = itemSize;
        layoutParamsTwo.height = itemSize;
        layoutParamsThree.height = itemSize;
        layoutParamsFour.height = itemSize;
        layoutParamsFive.height = itemSize;
        layoutParamsSix.height = itemSize;
        layoutParamsSeven.height = itemSize;
        layoutParamsEight.height = itemSize;
        layoutParamsNine.height = itemSize;
        // Runs inside onCreateView before the first layout pass, so the LayoutParams edits above
        // take effect without requestLayout.
        setCircleImageSize(itemSize);
    }
}
