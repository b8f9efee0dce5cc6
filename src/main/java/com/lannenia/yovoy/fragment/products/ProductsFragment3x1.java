/*
 * Shows up to three products as one row of square image buttons over an optional background image.
 * newInstance stores the product list and background URL in the fragment arguments. onCreateView
 * inflates the layout, binds and sizes the cells through setUpViews, then loads the background and
 * fills the cells with addDataToViews. Clicks on the buttons go to this fragment as listener.
 * showCircleLayout opens the base class's circle for a tapped product and hides its button, and
 * restoreVisibility shows the filled buttons again.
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

public class ProductsFragment3x1 extends BaseProductFragment implements View.OnClickListener {

    /**
     * Argument key written by newInstance and read back in onCreateView; the product list instead
     * uses the literal "product_list", which must stay identical in both places.
     */
    private static final String KEY_BACKGROUND_URL = "background_url";

    private ImageView btnOne;
    private ImageView btnTwo;
    private ImageView btnThree;

    private AppCompatTextView tvPriceOne;
    private AppCompatTextView tvPriceTwo;
    private AppCompatTextView tvPriceThree;
    private AppCompatTextView tvProductNameOne;
    private AppCompatTextView tvProductNameTwo;
    private AppCompatTextView tvProductNameThree;

    private ImageView ivProductBarTwo;
    private ImageView ivProductBarThree;

    /**
     * Root of the inflated layout, kept so addDataToViews can look up the per-cell lock icons by
     * id after setUpViews has run.
     */
    private View parent;

    /**
     * Size of the list passed in, which can be larger than the three cells; restoreVisibility
     * clamps it with Math.min.
     */
    private int totalProducts;

    public ProductsFragment3x1() {
    }

    /**
     * A null backgroundURL is harmless: onCreateView reads it with a "" default, and "" fails
     * URLUtil.isValidUrl, so no image request is made.
     */
    public static ProductsFragment3x1 newInstance(ArrayList<ProductAvailable> productsAvailable,
                                                  String backgroundURL) {
        ProductsFragment3x1 fragment = new ProductsFragment3x1();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_BACKGROUND_URL, backgroundURL);
        arguments.putParcelableArrayList("product_list", productsAvailable);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_products_3x1, container, false);
        parent = view;
        // Must run before addDataToViews, which writes into the fields and listeners that
        // setUpViews assigns.
        setUpViews(view);

        Bundle arguments = getArguments();
        if (arguments != null) {
            ImageView ivBackground = (ImageView) view.findViewById(R.id.iv_background_section);
            // The "" default covers a missing or null value and is rejected by the isValidUrl
            // check below.
            String backgroundURL = arguments.getString(KEY_BACKGROUND_URL, "");
            if (URLUtil.isValidUrl(backgroundURL)) {
                // fit() sizes the download to the ImageView's measured bounds, and the error
                // drawable is shown if the load fails.
                Picasso.with(context)
                        .load(backgroundURL)
                        .fit()
                        .error(R.drawable.favoritos_fondo_img)
                        .into(ivBackground);
            }

            ArrayList<ProductAvailable> productAvailableArrayList =
                    (ArrayList<ProductAvailable>) arguments.get("product_list");
            // The list comes back under the same "product_list" key that newInstance used.
            addDataToViews(productAvailableArrayList);
        }

        return view;
    }

    private void setUpViews(View view) {
        btnOne = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree = (ImageView) view.findViewById(R.id.btn_product_three);

        tvPriceOne = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree = (AppCompatTextView) view.findViewById(R.id.tv_price_three);

        tvProductNameOne = (AppCompatTextView) view.findViewById(R.id.tv_product_name_one);
        tvProductNameTwo = (AppCompatTextView) view.findViewById(R.id.tv_product_name_two);
        tvProductNameThree = (AppCompatTextView) view.findViewById(R.id.tv_product_name_three);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);

        ivProductBarTwo = (ImageView) view.findViewById(R.id.wrapper_prices_two);
        ivProductBarThree = (ImageView) view.findViewById(R.id.wrapper_prices_three);

        setupCircleWidget(view);
        setupProductContainer(view);

    }

    /**
     * Walks the list in order and maps index 0, 1 and 2 onto the first, second and third cell.
     * Each filled cell gets its price, image, tag and, when needed, name label and lock icon. An
     * empty list leaves every cell as inflated.
     */
    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {
        totalProducts = productsAvailable.size();
        for (int i = 0; i < totalProducts; i++) {
            ImageView view;
            AppCompatTextView tvPrice;
            AppCompatTextView tvProductName;
            AppCompatImageView ivLocked;
            ProductAvailable productAvailable = productsAvailable.get(i);
            // Each case picks the widgets of one cell. The lock icon is looked up through parent
            // because it has no field.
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
                    // The price bar for the second cell is made visible only once a second product
                    // exists; the same holds for the third at index 2.
                    ivProductBarTwo.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_two);
                    break;
                case 2:
                    view = btnThree;
                    tvPrice = tvPriceThree;
                    tvProductName = tvProductNameThree;
                    ivProductBarThree.setVisibility(View.VISIBLE);
                    ivLocked = (AppCompatImageView) parent.findViewById(R.id.iv_locked_product_three);
                    break;
                // Indexes 3 and above land here. The null widgets make the check below skip those
                // products, so only the first three are drawn.
                default:
                    view = null;
                    tvPrice = null;
                    tvProductName = null;
                    ivLocked = null;
            }
            if (view != null && tvPrice != null && tvProductName != null) {
                String imageURL = productAvailable.getImageAndroid();
                // Always uses US currency format, so a price of 12.5 is shown as "$12.50" on every
                // device locale.
                String price =
                        DecimalFormat.getCurrencyInstance(Locale.US).format(productAvailable
                                .getPrice());
                tvPrice.setText(price);
                tvPrice.setVisibility(View.VISIBLE);
                Picasso.with(context).load(imageURL).into(view);
                view.setVisibility(View.VISIBLE);
                // The tag is the product that showCircleLayout reads back. Only cells filled here
                // carry one.
                view.setTag(productAvailable);
                // The name label is shown only for products whose hasPhoto() is false.
                if (!productAvailable.hasPhoto()) {
                    tvProductName.setText(productAvailable.getProductName());
                    tvProductName.setVisibility(View.VISIBLE);
                }

                // The lock icon is only ever turned on here, for products reporting isAvailable()
                // false.
                if (ivLocked != null && !productAvailable.isAvailable()) {
                    ivLocked.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * There is a single row, so the circle is placed at x 0 and vertically at the tapped cell's
     * parent Y plus the circular-menu top margin. The view must be a button that addDataToViews
     * filled, since its tag supplies the product.
     */
    protected void showCircleLayout(View view) {
        float xTranslation = 0;
        float yTranslation = ((View) view.getParent()).getY() + getResources().getDimensionPixelSize(R
                .dimen.margin_top_circular_menu_3x3);
        ProductAvailable productAvailable = (ProductAvailable) view.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, xTranslation, yTranslation, productAvailable);
        // Hiding the tapped button here is undone by restoreVisibility.
        view.setVisibility(View.INVISIBLE);

    }

    /**
     * Cases fall through on purpose, so each filled button from the count down to the first is
     * shown. With 2 products, case 2 shows btnTwo, then falls into case 1 for btnOne. With 0
     * products, nothing changes.
     */
    protected void restoreVisibility() {
        switch (Math.min(totalProducts, 3)) {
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
     * Makes every cell a square whose side is computed by Utils.getProductDimension for three
     * items per row. The circle image is given the same size.
     */
    public void setupProductContainer(View view) {
        RelativeLayout linearLayoutProductOne =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_one);
        RelativeLayout linearLayoutProductTwo =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_two);
        RelativeLayout linearLayoutProductThree =
                (RelativeLayout) view.findViewById(R.id.wrapper_btn_product_three);

        ViewGroup.LayoutParams layoutParamsOne = linearLayoutProductOne.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsTwo = linearLayoutProductTwo.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsThree = linearLayoutProductThree.getLayoutParams();
        // The same value is used for width and height, which keeps the cells square.
        int itemSize =
                Utils.getProductDimension(getActivity(),
                        3, R.dimen.margin_horizontal_items_grid);

        layoutParamsOne.width = itemSize;
        layoutParamsTwo.width = itemSize;
        layoutParamsThree.width = itemSize;
        layoutParamsOne.height = itemSize;
        layoutParamsTwo.height = itemSize;
        layoutParamsThree.height = itemSize;
        // Runs during onCreateView, before the view is first laid out, so the edited LayoutParams
        // apply without a requestLayout call.
        setCircleImageSize(itemSize);
    }
}
