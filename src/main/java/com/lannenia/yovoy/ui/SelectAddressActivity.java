/*
 * Lets the user pick an address and returns it to the caller as an activity result. For non-guest
 * users, saved addresses are loaded once at start and listed. Typing in the search view swaps that
 * list for a suggestion list, and submitting runs a place search whose results fill it. Both
 * loaders share one progress dialog, shown in onCreateLoader and hidden in onSuccess, and the
 * alreadySearching flag keeps at most one search pending. A valid tap on either list sets
 * RESULT_OK with latitude, longitude and name, then closes the screen.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.calvidex.cloudtools.recyclerview.DividerItemDecoration;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.SearchAddressGoogleAdapter;
import com.lannenia.yovoy.data.adapter.SelectAddressAdapter;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.data.parcel.Place;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetAddressesUserLoader;
import com.lannenia.yovoy.network.loaders.SearchAddressInGoogleLoader;
import com.lannenia.yovoy.widget.SearchView;

import java.util.ArrayList;

public class SelectAddressActivity extends BaseLoadingActivity implements SelectAddressAdapter.OnItemClickListener, SearchView.OnQueryTextListener, SearchAddressGoogleAdapter.OnItemClickListener {

    /**
     * Bundle key under which the submitted search text reaches onCreateLoader.
     */
    public static final String COL_SEARCH = "col_search";
    /**
     * Loader ids, checked again in onSuccess and onLoadFinished to route each result to the right
     * list.
     */
    private static final int LOADER_GET_USER_ADDRESSES = 0;
    private static final int LOADER_GET_NEIGHBORHOODS_BY_GOOGLE = 1;

    private SearchView mSearchView;
    private RecyclerView addressList;
    private RecyclerView suggestList;
    /**
     * Blocks a new search while one is pending. It is cleared when the search is answered, found
     * or not.
     */
    private boolean alreadySearching;

    private SelectAddressAdapter mAdapter;
    private SearchAddressGoogleAdapter mGoogleAddressAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Starts with no data and stays empty for guests, because the saved-address loader is
        // never started for them.
        mAdapter = new SelectAddressAdapter(this, null);
        mGoogleAddressAdapter = new SearchAddressGoogleAdapter(this);

        mAdapter.setOnItemClickListener(this);
        mGoogleAddressAdapter.setOnItemClickListener(this);

        // Divider inset in pixels, shared by both lists.
        float dividerPaddingStart = getResources().getDimensionPixelSize(R.dimen.divider_padding_start);

        addressList = (RecyclerView) findViewById(R.id.address_list);
        suggestList = (RecyclerView) findViewById(R.id.suggest_list);

        if(null != suggestList) {
            suggestList.setLayoutManager(new LinearLayoutManager(this));
            suggestList.setHasFixedSize(true);
            suggestList.addItemDecoration(new DividerItemDecoration(this, 1, dividerPaddingStart));
            suggestList.setAdapter(mGoogleAddressAdapter);

        }
        if (null != addressList) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            // The saved list sizes itself to its content, so fixed size is off here, while the
            // suggestion list keeps a fixed size.
            linearLayoutManager.setAutoMeasureEnabled(true);
            addressList.setLayoutManager(linearLayoutManager);
            addressList.setHasFixedSize(false);
            addressList.addItemDecoration(new DividerItemDecoration(this, 1, dividerPaddingStart));

            addressList.setAdapter(mAdapter);
        }

        mSearchView = (SearchView) findViewById(R.id.searchview);
        if (mSearchView != null) {
            mSearchView.clearFocus();
            mSearchView.setOnQueryTextListener(this);
        }

        if(!NetworkUtils.isGuest(this)) {
            // restartLoader drops any earlier loader with this id, and forceLoad starts the work
            // now.
            getSupportLoaderManager().restartLoader(LOADER_GET_USER_ADDRESSES, null, this).forceLoad();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // finish only schedules the close, so super still runs and its result is returned.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        BaseLoader loader = null;

        // The dialog is shown for both loaders; onSuccess hides it.
        showProgressDialog();
        switch (id) {
            case LOADER_GET_USER_ADDRESSES:
                loader = new GetAddressesUserLoader(this);
                break;
            case LOADER_GET_NEIGHBORHOODS_BY_GOOGLE:

                // params is non-null only on this path, because the search is the only loader
                // started with arguments.
                String colSearch = params.getString(COL_SEARCH);
                loader = new SearchAddressInGoogleLoader(this, colSearch);
                break;
        }

        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();
        // A null bundle leaves both lists as they were.
        if(null != data) {
            switch (loaderId) {
                case LOADER_GET_USER_ADDRESSES:
                    ArrayList<Address> items = (ArrayList<Address>) data.get("user_addresses");
                    mAdapter.swapData(items);
                    break;
                case LOADER_GET_NEIGHBORHOODS_BY_GOOGLE:
                    ArrayList<Place> itemsSearch = (ArrayList<Place>) data.get("cols_list");
                    mGoogleAddressAdapter.swapData(itemsSearch);
                    break;
            }
        }

    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        if (loader.getId() == LOADER_GET_NEIGHBORHOODS_BY_GOOGLE) {
            // Only the search loader releases the flag; the saved-address loader finishing leaves
            // it alone.
            alreadySearching = false;
        }
        super.onLoadFinished(loader, bundle);
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    /**
     * Three outcomes. Both coordinates non-zero returns the address. Id 0 with both coordinates 0
     * (my location) returns RESULT_OK with id 0 and no coordinates. Anything else keeps the screen open with an error,
     * including a point where only one coordinate is exactly 0.
     */
    @Override
    public void onClickAddress(double latitude, double longitude, String addressName, long addressId) {
        //If the address is good (latitude and longitude are not zero) if not is a address from database with id zero shows an error
        if(latitude != 0 && longitude != 0) {
            Bundle extras = new Bundle();
            extras.putDouble("latitude", latitude);
            extras.putDouble("longitude", longitude);
            extras.putString("name", addressName);
            // Saved addresses carry their id, and the caller gets it back under "id".
            extras.putLong("id", addressId);

            Intent data = new Intent();
            data.putExtras(extras);

            setResult(RESULT_OK, data);
            finish();
        } else if(addressId == 0 && latitude == 0 && longitude == 0) {
            // Zero coordinates make the map go back to the device location.
            setResult(RESULT_OK, new Intent().putExtra("id", 0L));
            finish();
        } else {
            showSnackError(R.string.error_invalid_address);
        }

    }

    @Override
    public void onClickGoogleAddress(Place place) {
        // Search results carry no id, so unlike a saved address the caller receives no "id" extra.
        Bundle extras = new Bundle();
        extras.putDouble("latitude", place.getLatitude());
        extras.putDouble("longitude", place.getLongitude());
        extras.putString("name", place.getAddress());

        Intent data = new Intent();
        data.putExtras(extras);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty query is ignored. A query submitted while a search is pending is also dropped,
        // not queued.
        if (!TextUtils.isEmpty(query)) {
            if (!alreadySearching) {
                alreadySearching = true;

                Bundle params = new Bundle();
                params.putString(COL_SEARCH, query);

                getSupportLoaderManager().restartLoader(LOADER_GET_NEIGHBORHOODS_BY_GOOGLE, params, this).forceLoad();
            }
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any text shows the suggestion list in place of the saved addresses, and clearing the
        // text brings the saved list back. Suggestions are never cleared here, so old results
        // appear again when text is typed again.
        boolean hasText = false;
        if (!TextUtils.isEmpty(newText)){
            hasText = true;
        }

        if (hasText) {
            addressList.setVisibility(View.GONE);
            suggestList.setVisibility(View.VISIBLE);
        } else {
            addressList.setVisibility(View.VISIBLE);
            suggestList.setVisibility(View.GONE);
        }

        return false;
    }

}
