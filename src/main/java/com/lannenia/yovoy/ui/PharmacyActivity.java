/*
 * Shows one list of stores of a given client type near a point taken from the intent. onCreate
 * reads the point and category, then starts GetClientsTypeLoader, and onSuccess fills
 * clientArrayList and the name adapter in the same order. Taps are resolved by list position
 * against clientArrayList, so the two lists must stay parallel. Subclasses change only getTitleId
 * and getClientType, which onCreate and onCreateLoader call.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Client;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.GetClientsTypeLoader;

import java.util.ArrayList;

/**
 * Lists the pharmacies that serve the point given in "latitude" and "longitude". A tap on an open
 * store opens its products in ProductsActivity, with the received "product_category" and its "client_id";
 * a closed one shows its schedule. RestaurantsActivity reuses this screen for restaurants.
 */
public class PharmacyActivity extends BaseLoadingActivity implements AdapterView.OnItemClickListener {

    private static final int LOADER_GET_CLIENTS_TYPE = 0;
    /**
     * The server's client_type of pharmacies (3 and 4 are the supermarket and bar stores).
     */
    private static final String CLIENT_TYPE_PHARMACY = "5";

    /**
     * Both coordinates stay 0 when the intent has no extras or lacks the key; they are sent to the
     * loader and passed on to ProductsActivity.
     */
    private double latitude;
    private double longitude;
    /**
     * Read with getLong's default of 0 when KEY_CATEGORY is missing, and forwarded unchanged on
     * each open-store tap.
     */
    private long categoryId;
    /**
     * Holds the Client objects behind the adapter's names; index i here is row i of the list.
     */
    private ArrayList<Client> clientArrayList = new ArrayList<>();
    private ArrayAdapter<String> clientNamesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacy);

        // Called through the overridable hook so RestaurantsActivity gets its own title on the
        // same layout.
        setTitle(getTitleId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            latitude = args.getDouble("latitude", 0);
            longitude = args.getDouble("longitude", 0);
            categoryId = args.getLong(ProductsActivity.KEY_CATEGORY);
        }

        clientNamesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listClients = (ListView) findViewById(R.id.list_clients);
        listClients.setAdapter(clientNamesAdapter);
        listClients.setOnItemClickListener(this);

        // forceLoad starts the request now; initLoader on its own returns any existing loader for
        // this id without making it fetch again.
        getSupportLoaderManager().initLoader(LOADER_GET_CLIENTS_TYPE, null, this).forceLoad();
    }

    protected int getTitleId() {
        return R.string.pharmacies_title;
    }

    protected String getClientType() {
        return CLIENT_TYPE_PHARMACY;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The up arrow finishes this screen instead of navigating to a parent; other items are
        // left to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Valid only because onSuccess adds to clientArrayList and the adapter in the same order.
        Client client = clientArrayList.get(position);
        if (client.isOpen()) {
            Intent intent = new Intent(this, ProductsActivity.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            // GetClientsTypeLoader keeps the logo as the server's relative path.
            intent.putExtra("client_logo", NetworkUtils.getImageURL(client.getClientLogoURL()));
            intent.putExtra(ProductsActivity.KEY_CATEGORY, categoryId);
            intent.putExtra("client_id", client.getClientId());
            startActivity(intent);
        } else {
            // The store's schedule text is preferred; a null schedule falls back to the generic
            // not-open message.
            String closedMessage = client.getSchedule();
            if (closedMessage == null) {
                closedMessage = getString(R.string.error_client_not_open);
            }
            showSnackError(closedMessage);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The dialog opened here is dismissed in onSuccess.
        showProgressDialog();
        return new GetClientsTypeLoader(this, latitude, longitude, getClientType());
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();
        // An unchecked cast; a missing key yields null, which is handled below like an empty list.
        ArrayList<Client> clients = (ArrayList<Client>) result.get("clients_list");
        // Both lists are cleared first so a repeated load replaces the rows instead of appending
        // duplicates.
        clientArrayList.clear();
        clientNamesAdapter.clear();
        if (clients != null) {
            clientArrayList.addAll(clients);
            for (Client client : clients) {
                clientNamesAdapter.add(client.getClientName());
            }
        }
        // Covers both a null and an empty result, for example when no stores of this type serve
        // the point.
        if (clientArrayList.isEmpty()) {
            showSnackError(R.string.error_no_items_found);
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
}
