/*
 * Shows up to three products in a single row over a section background and places the shared
 * floating menu over whichever product is tapped. newInstance packs the product list and
 * background URL into the fragment arguments. onCreateView binds the views, loads the background
 * only for a valid URL, then fills the slots from the list. Each filled slot is tagged with its
 * product, and the base class's click handling reads that tag to open the menu.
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

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.ProductAvailable;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProductsFragment1x3 extends BaseProductFragment implements View.OnClickListener{

    private static final String KEY_BACKGROUND_URL = "background_url";
    private ImageView btnOne, btnTwo, btnThree;
    private AppCompatTextView tvPriceOne, tvPriceTwo, tvPriceThree;
    /**
     * Size of the supplied list, which may exceed three; restoreVisibility caps it.
     */
    private int totalProducts;

    public static ProductsFragment1x3 newInstance(ArrayList<ProductAvailable> productsAvailable,
                                                  String backgroundURL) {
        ProductsFragment1x3 fragment = new ProductsFragment1x3();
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
        View view = inflater.inflate(R.layout.fragment_products_1x3, container, false);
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
        btnOne      = (ImageView) view.findViewById(R.id.btn_product_one);
        btnTwo      = (ImageView) view.findViewById(R.id.btn_product_two);
        btnThree    = (ImageView) view.findViewById(R.id.btn_product_three);

        tvPriceOne      = (AppCompatTextView) view.findViewById(R.id.tv_price_one);
        tvPriceTwo      = (AppCompatTextView) view.findViewById(R.id.tv_price_two);
        tvPriceThree    = (AppCompatTextView) view.findViewById(R.id.tv_price_three);

        btnOne.setOnClickListener(this);
        btnTwo.setOnClickListener(this);
        btnThree.setOnClickListener(this);

        //Float Menu
        setupCircleWidget(view);
    }

    private void addDataToViews(ArrayList<ProductAvailable> productsAvailable) {
        // Products past the third reach the default case and are not shown, but they still count
        // in totalProducts.
        totalProducts = productsAvailable.size();
        ProductAvailable productAvailable;
        String imageURL;
        String price;
        ImageView ivProduct = null;
        AppCompatTextView tvPrice = null;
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
                default:
                    ivProduct = null;
                    tvPrice = null;
                    break;
            }
            // Only filled slots become visible and tagged; slots without a product keep their
            // layout state and a null tag, so taps on them are ignored.
            if(ivProduct != null && tvPrice != null) {
                imageURL = productAvailable.getImageAndroid();
                // Always formats as US dollars whatever the device locale, so a price of 3.5
                // becomes $3.50.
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
        // The first slot keeps x at 0, so the menu starts at the left edge.
        float translationX = 0;
        float translationY;
        Resources res = getResources();
        switch (v.getId()){
            case R.id.btn_product_one:
                translationY = v.getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_1x3);
                break;
            case R.id.btn_product_two:
                // The middle slot is offset from the product's own x by a fixed dimension.
                translationX = v.getX() + res.getDimensionPixelSize(R.dimen.circular_x_translation_1x3);
                translationY  = v.getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_1x3);
                break;
            case R.id.btn_product_three:
                // The last slot is right-aligned using the screen width minus the menu width.
                translationX = Utils.getDeviceWidth(getActivity()) + getCircleWidgetMargin();
                translationY  = v.getY()
                        + res.getDimensionPixelSize(R.dimen.circular_y_translation_1x3);
                break;
            default:
                translationX = 0;
                translationY = 0;
                break;
        }
        ProductAvailable productAvailable = (ProductAvailable)v.getTag();
        String imageURL = productAvailable.getImageAndroid();
        showBaseCircle(imageURL, translationX, translationY, productAvailable);
        // Hiding the tapped product leaves only the menu's copy of its image on screen;
        // restoreVisibility brings it back.
        v.setVisibility(View.INVISIBLE);
    }

    protected void restoreVisibility(){
        // The cases fall through on purpose, so each one also shows every lower slot: 2 shows slot
        // two, then slot one. Capping at 3 keeps a longer list from matching no case, and 0 shows
        // nothing.
        switch (Math.min(totalProducts, 3)){
            case 3:
                btnThree.setVisibility(View.VISIBLE);
            case 2:
                btnTwo.setVisibility(View.VISIBLE);
            case 1:
                btnOne.setVisibility(View.VISIBLE);
        }
    }
}
