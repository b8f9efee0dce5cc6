/*
 * Lets the user pick one of a client's delivery addresses and returns it to the calling activity.
 * Each onResume reloads the client's address list through a loader, so returning from the add or
 * edit screens refreshes the rows. The adapter's callbacks edit an address in AddAddressActivity,
 * delete one through a loader and then reload the list, or select one. Selecting returns the
 * address parcel under "address_selected" with RESULT_OK and finishes. The floating button opens
 * the map screen in add mode.
 */
package com.lannenia.yovoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calvidex.cloudtools.recyclerview.DividerItemDecoration;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.OrderSelectAddressAdapter;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.fragment.ServiceLocationMapFragment;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.DeleteUserAddressLoader;
import com.lannenia.yovoy.network.loaders.GetAddressListByClient;

import java.util.ArrayList;

public class OrderSelectAddressActivity extends BaseLoadingActivity
                               implements OrderSelectAddressAdapter.AddressListener {

    /**
     * Identifier type loader request  to get address list by clientService
     */
    private static final int LOADER_GET_ADDRESS_BY_CLIENT = 0;
    /**
     * Identifier type loader request  to delete an address for a client
     */
    private static final int LOADER_DELETE_ADDRESS = 1;

    /**
     * Request code to identify activity identifies with  {@link ServiceLocationMapActivity}
     */
    private static final int RC_ADD_ADDRESS = 100;
    /**
     * Read from the intent in onCreate, which runs before the first onResume, so the first load
     * already has it.
     */
    private long clientId;
    private OrderSelectAddressAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_select_address);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView addressList = (RecyclerView) findViewById(R.id.address_list);
        // Starts with no data; rows appear once the address loader's result is swapped in.
        mAdapter = new OrderSelectAddressAdapter(this, null);
        mAdapter.setAddressListener(this);
        if (addressList != null) {
            addressList.setLayoutManager(new LinearLayoutManager(this));
            addressList.setHasFixedSize(true);
            addressList.addItemDecoration(new DividerItemDecoration(this, 1));
            addressList.setAdapter(mAdapter);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        OrderSelectAddressActivity.this, ServiceLocationMapActivity.class);
                // Passes FRAGMENT_MY_ADDRESSES_ADD under "activity_starter_integer" to the map
                // screen, and uses RC_ADD_ADDRESS as the request code.
                intent.putExtra("activity_starter_integer", ServiceLocationMapFragment.FRAGMENT_MY_ADDRESSES_ADD);
                startActivityForResult(intent, RC_ADD_ADDRESS);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            clientId = extras.getLong("client_id", 54);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means the list is fetched again after every
        // return from another screen.
        getSupportLoaderManager().restartLoader(LOADER_GET_ADDRESS_BY_CLIENT, null, this)
                .forceLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        // Home finishes the activity but still passes the item on to the superclass.
        return super.onOptionsItemSelected(item);
    }



    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // A progress dialog is shown for each loader created and dismissed in onSuccess.
        showProgressDialog();

        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_ADDRESS_BY_CLIENT:
                loader = new GetAddressListByClient(this, clientId);
                break;
            case LOADER_DELETE_ADDRESS:
                // Reads the address id under "id", the key onAddressDeleted writes.
                long addressId = args.getLong("id", 0);
                loader = new DeleteUserAddressLoader(this, addressId);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();

        switch (loaderId) {
            case LOADER_GET_ADDRESS_BY_CLIENT:
                // The list arrives under "user_addresses" and is cast unchecked to
                // ArrayList<Address>.
                ArrayList<Address> mAddresses = (ArrayList<Address>) data
                        .get("user_addresses");
                // A missing list leaves the rows already shown unchanged; an empty one clears them.
                if (mAddresses != null) {
                    mAdapter.swapData(mAddresses);
                }
                break;
            case LOADER_DELETE_ADDRESS:
                // After a delete the whole list is fetched again, so the rows shown match the
                // server rather than being removed locally.
                getSupportLoaderManager().restartLoader(LOADER_GET_ADDRESS_BY_CLIENT, null, this)
                        .forceLoad();
                break;
        }

    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    @Override
    public void onAddressEdited(Address address) {
        // Editing uses the same request code as adding, and the refreshed list comes from
        // onResume.
        Intent editAddressIntent = new Intent(this, AddAddressActivity.class);
        editAddressIntent.putExtra("extras_address", address);
        startActivityForResult(editAddressIntent, RC_ADD_ADDRESS);
    }

    /**
     * This method is called when an address has been selected from the addresses recyclerview list.
     */
    @Override
    public void onAddressSelected(Address item) {

        // The chosen address travels back as a Parcelable under "address_selected" in the result
        // intent.
        Bundle extras = new Bundle();
        extras.putParcelable("address_selected", item);

        Intent data = new Intent();
        data.putExtras(extras);
        setResult(Activity.RESULT_OK, data);
        finish();

    }

    /**
     * This method is called when an address has been deleted
     */
    @Override
    public void onAddressDeleted(Address address) {
        Bundle params = new Bundle();
        // Only the address id is sent to the delete loader, and the list is reloaded once it
        // succeeds.
        params.putLong("id", address.getAddressId());
        getSupportLoaderManager().restartLoader(LOADER_DELETE_ADDRESS, params, this).forceLoad();


    }
}
