/*
 * Shows a home screen of store categories and opens the matching activity when one is tapped.
 * newInstance packs the allowed client types, a latitude, a longitude and an address id into
 * arguments that onCreateView reads back. Each onResume restarts GetClientsLoader at that
 * position. On success the returned clients replace clientArrayList, and the closed marker and
 * schedule for clients 54 and 345 are updated. Taps on the supermarket and bar categories look up
 * those two clients and open ProductsActivity only if the client is open; the pharmacy and
 * restaurant categories always open their activities.
 */
package com.lannenia.yovoy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Client;
import com.lannenia.yovoy.network.loaders.GetClientsLoader;
import com.lannenia.yovoy.ui.PharmacyActivity;
import com.lannenia.yovoy.ui.ProductsActivity;
import com.lannenia.yovoy.ui.RestaurantsActivity;

import java.util.ArrayList;

public class ClientsFragment extends BaseLoadingFragment implements View.OnClickListener {
    /**
     * Loader id; onLoadFinished passes it on to the callbacks as requestId.
     */
    private static final int LOADER_GET_CLIENTS = 0;
    private double latitude;
    private double longitude;
    private long addressId;
    private ArrayList<Client> clientArrayList;
    private String birthDate;
    private AppCompatImageView ivClosedOxxo;
    private AppCompatImageView ivClosedMeeting;
    private AppCompatTextView tvOpenScheduleOxxo;
    private AppCompatTextView tvOpenScheduleMeeting;

    /**
     * The id argument is stored under "id", read back as addressId and passed to ProductsActivity
     * under the same key.
     */
    public static ClientsFragment newInstance(ArrayList<Integer> clientTypeList, double latitude, double longitude, long id) {
        ClientsFragment homeFragment = new ClientsFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList("client_type_list", clientTypeList);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("id", id);
        homeFragment.setArguments(args);
        return homeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        Bundle data = getArguments();
        // Without arguments the category views keep their layout visibility, and the position and
        // address id stay 0.
        if (data != null) {
            setUpClientList(data, view);
            latitude = data.getDouble("latitude", 0);
            longitude = data.getDouble("longitude", 0);
            addressId = data.getLong("id", 0);
        }
        // Empty until the first successful load, so taps on the supermarket or bar before then
        // find no client and do nothing.
        clientArrayList = new ArrayList<>();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so the client list and open states are refreshed;
        // this calls onCreateLoader, which requests the progress dialog.
        getLoaderManager().restartLoader(LOADER_GET_CLIENTS, null, this).forceLoad();
    }

    /**
     * Passed unchanged as the "birthdate" extra, and null if never set before a tap.
     */
    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    private void setUpClientList(Bundle data, View view) {
        RelativeLayout rlCategorySuperMarket = (RelativeLayout) view.findViewById(R.id.category_supermarket);
        RelativeLayout rlCategoryBar = (RelativeLayout) view.findViewById(R.id.category_bar);
        RelativeLayout rlCategoryPharmacy = (RelativeLayout) view.findViewById(R.id.category_pharmacy);
        RelativeLayout rlCategoryRestaurant = (RelativeLayout) view.findViewById(R.id.category_restaurant);
        ivClosedOxxo = (AppCompatImageView) view.findViewById(R.id.iv_closed_oxxo);
        ivClosedMeeting = (AppCompatImageView) view.findViewById(R.id.iv_closed_meeting);
        tvOpenScheduleOxxo = (AppCompatTextView) view.findViewById(R.id.tv_open_schedule_oxxo);
        tvOpenScheduleMeeting = (AppCompatTextView) view.findViewById(R.id.tv_open_schedule_meeting);

        rlCategorySuperMarket.setOnClickListener(this);
        rlCategoryBar.setOnClickListener(this);
        rlCategoryPharmacy.setOnClickListener(this);
        rlCategoryRestaurant.setOnClickListener(this);

        // Type 3 controls the supermarket category and type 4 controls the bar; pharmacy and
        // restaurant are left as laid out.
        ArrayList<Integer> clientTypeList = data.getIntegerArrayList("client_type_list");

        // A null or empty list changes no visibility, so all four categories stay as in the
        // layout.
        if (clientTypeList != null && clientTypeList.size() > 0) {
            int visibility;
            if (clientTypeList.contains(3)) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            rlCategorySuperMarket.setVisibility(visibility);

            if (clientTypeList.contains(4)) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            rlCategoryBar.setVisibility(visibility);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.category_supermarket: {
                // The tap works only after a load that returned client 54 with a non-empty logo
                // URL; otherwise it is ignored.
                Client clientMarket = getClient(54L);
                if (clientMarket != null) {
                    String clientLogoMarket = clientMarket.getClientLogoURL();
                    if (clientLogoMarket.length() > 0) {
                        String closedMessage = clientMarket.getSchedule();
                        // A closed client shows its schedule as the error, or a generic not-open
                        // message when the schedule is null.
                        if (clientMarket.isOpen()) {
                            Intent intent = new Intent(context, ProductsActivity.class);
                            intent.putExtra("birthdate", birthDate);
                            intent.putExtra("latitude", latitude);
                            intent.putExtra("longitude", longitude);
                            intent.putExtra("client_logo", clientLogoMarket);
                            // ProductsActivity gets category 1 here and 2 from the bar branch; the
                            // pharmacy and restaurant activities get 3 and 4.
                            intent.putExtra(ProductsActivity.KEY_CATEGORY, 1L);
                            intent.putExtra("id", addressId);
                            startActivity(intent);
                        } else {
                            if (closedMessage == null) {
                                closedMessage = getString(R.string.error_client_not_open);
                            }
                            showSnackError(closedMessage);
                        }
                    }
                }
                break;
            }

            case R.id.category_bar: {
                Client clientMeeting = getClient(345L);
                if (clientMeeting != null) {
                    String clientLogoMeeting = clientMeeting.getClientLogoURL();
                    if (clientLogoMeeting.length() > 0) {
                        String closedMessage = clientMeeting.getSchedule();
                        if (clientMeeting.isOpen()) {
                            Intent intent = new Intent(context, ProductsActivity.class);
                            intent.putExtra("birthdate", birthDate);
                            intent.putExtra("latitude", latitude);
                            intent.putExtra("longitude", longitude);
                            intent.putExtra("client_logo", clientLogoMeeting);
                            intent.putExtra(ProductsActivity.KEY_CATEGORY, 2L);
                            intent.putExtra("id", addressId);
                            startActivity(intent);
                        } else {
                            if (closedMessage == null) {
                                closedMessage = getString(R.string.error_client_not_open);
                            }
                            showSnackError(closedMessage);
                        }
                    }
                }
                break;
            }

            case R.id.category_pharmacy: {
                // No client lookup or open check: this opens whatever the loaded list holds, and
                // sends neither the address id nor the birth date.
                Intent intentPharmacy = new Intent(context, PharmacyActivity.class);
                intentPharmacy.putExtra("latitude", latitude);
                intentPharmacy.putExtra("longitude", longitude);
                intentPharmacy.putExtra(ProductsActivity.KEY_CATEGORY, 3L);
                startActivity(intentPharmacy);
                break;
            }
            case R.id.category_restaurant: {
                Intent intentRestaurant = new Intent(context, RestaurantsActivity.class);
                intentRestaurant.putExtra("latitude", latitude);
                intentRestaurant.putExtra("longitude", longitude);
                intentRestaurant.putExtra(ProductsActivity.KEY_CATEGORY, 4L);
                startActivity(intentRestaurant);
                break;
            }

        }
    }

    private Client getClient(long clientId) {
        Client clientReturn = null;
        if (clientArrayList != null) {
            int totalClients = clientArrayList.size();
            // Linear scan; setting clientIndex to totalClients ends the loop at the first match,
            // so with duplicate ids the earliest wins.
            for (int clientIndex = 0; clientIndex < totalClients; clientIndex++) {
                Client client = clientArrayList.get(clientIndex);
                long clientIdTemp = client.getClientId();
                if (clientId == clientIdTemp) {
                    clientIndex = totalClients;
                    clientReturn = client;
                }
            }
        }
        // null when the list is null or holds no client with that id.
        return clientReturn;
    }

    @Override
    protected void onSuccess(Bundle bundle, int requestId) {
        // Copied into the existing list rather than replacing it; a missing or empty result leaves
        // it empty, so both lookups below return null and the indicators keep their old state.
        ArrayList<Client> clientArrayList = (ArrayList<Client>) bundle.get("clients_list");
        this.clientArrayList.clear();
        if (clientArrayList != null && clientArrayList.size() > 0) {
            this.clientArrayList.addAll(clientArrayList);
        }

        Client clientMarket = getClient(54L);
        if (clientMarket != null) {

            showOrHideClientClosed(clientMarket, 54L);
        }

        Client clientMeeting = getClient(345L);
        if (clientMeeting != null) {
            showOrHideClientClosed(clientMeeting, 345L);
        }

        // Success is the one outcome where the base class leaves the dialog up, so it is dismissed
        // here.
        dismissProgressDialog();
    }


    @Override
    protected void onFailureNetwork(Bundle bundle, int requestId) {
        //Do nothing
    }

    @Override
    protected void onFailureServer(Bundle bundle, int requestId) {
        //Do nothing
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Runs on each restartLoader from onResume; the dialog appears only if the result takes
        // longer than 250 ms.
        showProgressDialog();
        return new GetClientsLoader(context, latitude, longitude);
    }

    private void showOrHideClientClosed(Client client, long id) {
        int visibility;
        // INVISIBLE, not GONE, hides the markers for an open client while keeping their layout
        // space.
        if (client.isOpen()) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        // Only ids 54 and 345 have indicator views; any other id changes nothing.
        if (id == 54) {
            ivClosedOxxo.setVisibility(visibility);
            tvOpenScheduleOxxo.setVisibility(visibility);
            // The schedule text is set whether the markers are shown or hidden.
            tvOpenScheduleOxxo.setText(client.getSchedule());
        } else if (id == 345) {
            ivClosedMeeting.setVisibility(visibility);
            tvOpenScheduleMeeting.setVisibility(visibility);
            tvOpenScheduleMeeting.setText(client.getSchedule());
        }
    }
}
