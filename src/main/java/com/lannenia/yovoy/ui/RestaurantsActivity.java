package com.lannenia.yovoy.ui;

import com.lannenia.yovoy.R;

/**
 * The restaurants that serve the given point: the pharmacy list with its own title and store type.
 */
public class RestaurantsActivity extends PharmacyActivity {

    /**
     * The server's client_type of restaurants.
     */
    private static final String CLIENT_TYPE_RESTAURANT = "6";

    @Override
    protected int getTitleId() {
        return R.string.restaurants_title;
    }

    @Override
    protected String getClientType() {
        return CLIENT_TYPE_RESTAURANT;
    }
}
