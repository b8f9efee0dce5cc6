/*
 * Lets the user pick a location by moving a map under a fixed pin. It then either hands the
 * coordinates to an address-adding screen, or asks a loader for clients near that point and routes
 * to the next screen. The latitude and longitude fields are the shared state: camera moves, GPS
 * fixes and address searches all overwrite them, and the next button reads them. The map arrives
 * asynchronously in onMapReady, so code that touches mMap earlier checks for null or relies on
 * later callbacks. The host activity must implement OnSearchPerformed so the search text can be
 * set and cleared.
 */
package com.lannenia.yovoy.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Client;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.AddNoServiceLoader;
import com.lannenia.yovoy.network.loaders.GetClientsLoader;
import com.lannenia.yovoy.network.loaders.SupportBaseLoader;
import com.lannenia.yovoy.ui.AddAddressActivity;
import com.lannenia.yovoy.ui.MainActivity;
import com.lannenia.yovoy.ui.RegisterActivity;
import com.lannenia.yovoy.ui.SelectAddressActivity;
import com.lannenia.yovoy.util.PermissionUtils;

import java.util.ArrayList;

public class ServiceLocationMapFragment extends BaseMapFragment implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnCameraChangeListener {

    /**
     * Argument key whose value selects the flow. 0 sends validated locations to MainActivity,
     * FRAGMENT_MY_ADDRESSES_ADD opens AddAddressActivity instead of validating, and
     * ACTIVITY_CREATE_ACCOUNT goes to RegisterActivity with the profile data.
     */
    public static final String ACTIVITY_STARTER_INT = "activity_starter_integer";
    public static final int ACTIVITY_CREATE_ACCOUNT = 2;
    /**
     * Also passed as the request code of the location permission request in enableMyLocation.
     */
    public static final int FRAGMENT_MY_ADDRESSES_ADD = 1;

    private static final int RC_SELECT_ADDRESS = 100;
    private static final int RC_ADD_ADDRESS = 200;

    /**
     * Loader ids; onCreateLoader and onSuccess both switch on them.
     */
    private static final int LOADER_VALIDATE_LOCATION = 1;
    private static final int LOADER_ADD_NO_SERVICE = 2;

    private static final int ZOOM_BUILDING_LEVEL = 18;
    private static final int ZOOM_STREET_LEVEL = 14;

    private int startedByActivity;

    /**
     * Profile data copied from the arguments in onCreateView and forwarded only in the
     * account-creation branch of onSuccess.
     */
    final ArrayList<Phone> phoneArrayList = new ArrayList<>();
    private String email;
    private String name;
    private String lastName;
    private int gender;

    private GoogleMap mMap;
    /**
     * True when latitude and longitude last came from a GPS fix, false after an address was chosen
     * in SelectAddressActivity. goToUserLocationAndDrawIt uses it to decide whether to redraw and
     * request a new fix.
     */
    private boolean locationByGPS;
    private Location myLocationGPS;
    private double latitude;
    private double longitude;
    /**
     * Id of the selected address, sent to MainActivity. It is reset to 0 when returning to the GPS
     * location, so an earlier selection's id is not passed on.
     */
    private long addressId;

    private OnSearchPerformed onSearchPerformed;
    private AppCompatImageView ivUserMarker;

    /**
     * View whose touch listener, set in onMapReady, decides which gestures reach mMapView.
     */
    private View mHelperView;
    private View mMapView;
    /**
     * Last pinch scale factor, written by the scale listener and read by the touch listener while
     * handling the same event.
     */
    private float scaleFactor = 1.0f;

    public ServiceLocationMapFragment() {
    }

    /**
     * Packs the values into arguments under the keys onCreateView reads back; the phones travel as
     * a parcelable list.
     */
    public static ServiceLocationMapFragment newInstance(int startedByActivity, boolean isValidEmailFacebook, String email, String name,
                                                         String lastName, int gender, ArrayList<Phone> phoneArrayList) {
        ServiceLocationMapFragment fragment = new ServiceLocationMapFragment();
        Bundle args = new Bundle();
        args.putInt(ACTIVITY_STARTER_INT, startedByActivity);
        args.putBoolean("facebook_valid_email", isValidEmailFacebook);
        args.putString("email", email);
        args.putString("first_name", name);
        args.putString("last_name", lastName);
        args.putInt("sex", gender);
        args.putParcelableArrayList("phones", phoneArrayList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fails fast with ClassCastException when the host activity does not implement
     * OnSearchPerformed.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (!(context instanceof OnSearchPerformed)) {
            throw new ClassCastException(context.toString() + " must implement OnSearchPerformed");
        }
        onSearchPerformed = (OnSearchPerformed) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_service_location_map, container, false);

        ivUserMarker = (AppCompatImageView) rootView.findViewById(R.id.iv_user_pin);
        mHelperView = rootView.findViewById(R.id.helperView);
        // The map lives in a child SupportMapFragment; onMapReady runs later, so mMap stays null
        // until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mMapView = mapFragment.getView();

        AppCompatButton btnNext = (AppCompatButton) rootView.findViewById(R.id.btn_next_map);
        FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.btn_my_location);

        floatingActionButton.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        Bundle bundle = getArguments();
        // Cleared first so that recreating the view does not append the phones a second time.
        phoneArrayList.clear();
        if (bundle != null) {
            // Missing keys fall back to starter 0 (the MainActivity flow), a valid Facebook email,
            // empty strings and gender -1.
            startedByActivity = bundle.getInt(ACTIVITY_STARTER_INT, 0);

            boolean isValidFacebookEmail = bundle.getBoolean("facebook_valid_email", true);

            email = bundle.getString("email", "");
            // When the Facebook email was flagged invalid, the email is blanked, so
            // RegisterActivity receives an empty one.
            if (!isValidFacebookEmail) {
                email = "";
            }

            name = bundle.getString("first_name", "");
            lastName = bundle.getString("last_name", "");
            gender = bundle.getInt("sex", -1);

            ArrayList<Phone> list = (ArrayList<Phone>) bundle.get("phones");
            if (list != null && list.size() > 0) {
                phoneArrayList.addAll(list);
            }
        }

        return rootView;
    }

    /**
     * Manipulates the map once available.
     * Centers the camera on a default position, shows the user pin and routes touches on the
     * helper view to the map (double tap zooms in, pinch zooms gradually).
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // Fixed starting coordinates, shown at zoom 4 until a GPS fix or a selected address moves
        // the camera.
        latitude = 23.827809;
        longitude = -102.317774;

        LatLng myLocation = new LatLng(latitude, longitude);

        showUserMarker();
        mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(4));
        // Requests the location permission if missing
        enableMyLocation();

        // Camera movement keeps latitude and longitude in step with the camera target.
        mMap.setOnCameraChangeListener(this);

        // A double tap makes onTouchEvent return true, which the touch listener below turns into
        // one zoom-in step.
        final GestureDetector simpleGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // stops the event dispatching at this instance
                return true;
            }
        });

        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // store the current scale factor of the gesture
                scaleFactor = detector.getScaleFactor();
                return true;
            }

        });

        // Every event on the helper view is consumed here. A double tap zooms in, single-finger
        // events are forwarded to the map view so panning still works, and multi-finger events go
        // to the scale detector. The double-tap detector sees each event before the other
        // branches.
        mHelperView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (simpleGestureDetector.onTouchEvent(event)) {
                    mMap.animateCamera(CameraUpdateFactory.zoomIn());
                } else if (event.getPointerCount() == 1) {
                    mMapView.dispatchTouchEvent(event);
                } else if (scaleGestureDetector.onTouchEvent(event)) {
                    // zoom by (current zoom * scale factor - current zoom)/5
                    float zoom = ((mMap.getCameraPosition().zoom
                            * scaleFactor) - mMap
                            .getCameraPosition().zoom)/5;
                    mMap.moveCamera(CameraUpdateFactory.zoomBy(zoom));
                }
                return true;
            }
        });
    }


    /**
     * Asks for fine location permission when it is missing. Once permission is granted and the map
     * exists, it hides the map's own my-location button, because btn_my_location recentres through
     * goToUserLocationAndDrawIt.
     */
    protected void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
            PermissionUtils.requestPermission((AppCompatActivity) getActivity(), FRAGMENT_MY_ADDRESSES_ADD,
                    Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else if (mMap != null) {
            // Access to the location has been granted to the app.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }


    /**
     * Hook from BaseMapFragment for a new location. A non-null fix with a ready map recentres at
     * building zoom, stores the fix for the my-location button and copies it into latitude and
     * longitude. Otherwise updates are started again to wait for a fix.
     */
    @Override
    protected void updateUIOnLocationChanged(Location location) {

        if(location != null && mMap != null) {
            mMap.clear();

            myLocationGPS = location;
            LatLng myLocation = new LatLng(location.getLatitude(),location.getLongitude());

            showUserMarker();
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_BUILDING_LEVEL));
            // A failure to stop updates is only logged, so the new position is still applied
            // below.
            try {
                //stop location updates
                stopUpdates();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

            //reiniciar el criterio que define de donde se obtiene la localizacion
            locationByGPS = true;

            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            startUpdates();
        }
    }

    /**
     * Handles the my-location button and the clearing of a search. With a stored fix the camera
     * returns to it; if the current point came from an address, the map is also cleared and a
     * fresh fix is requested. Without a fix, updates are started.
     */
    private void goToUserLocationAndDrawIt() {

        addressId = 0;
        if(myLocationGPS != null) {
            LatLng myLocation = new LatLng(myLocationGPS.getLatitude(), myLocationGPS.getLongitude());

            mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_BUILDING_LEVEL));

            if (!locationByGPS) {

                mMap.clear();
                showUserMarker();
                startUpdates();
            }
        } else {
            startUpdates();
        }
    }

    /**
     * Fallback when a selected address has zero coordinates. Unlike goToUserLocationAndDrawIt, it
     * keeps addressId and locationByGPS and starts updates only when no fix is stored.
     */
    private void showMyLocation() {
        if(myLocationGPS != null) {
            LatLng myLocation = new LatLng(myLocationGPS.getLatitude(), myLocationGPS.getLongitude());
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
            mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_BUILDING_LEVEL));

            mMap.clear();
            showUserMarker();
        } else {
            startUpdates();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // search_btn is not registered in onCreateView; its tag tells whether a search is
            // currently shown. A press with a search shown clears it and returns to the user's
            // location. Otherwise it opens SelectAddressActivity, but only once latitude and
            // longitude are both non-zero.
            case R.id.search_btn:
                boolean hasBeenSearched = (boolean) view.getTag(R.id.has_address_searched);
                if (hasBeenSearched) {
                    if (onSearchPerformed != null) {
                        //Clear search params
                        onSearchPerformed.clearSearch();
                    }
                    goToUserLocationAndDrawIt();
                } else {
                    if (latitude != 0 && longitude != 0) {
                        Intent intent = new Intent(context, SelectAddressActivity.class);
                        startActivityForResult(intent, RC_SELECT_ADDRESS);
                    }
                }
                break;

            case R.id.btn_my_location:
                goToUserLocationAndDrawIt();
                break;

            case R.id.btn_next_map:

                // Uses the camera-target coordinates kept up to date by onCameraChange.
                validateLocation(this.latitude, this.longitude);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from SelectAddressActivity carries latitude, longitude, name and id extras.
        // The id is kept even when the coordinates are zero, in which case the view falls back to
        // the GPS location.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

                case RC_SELECT_ADDRESS:

                    if (data != null) {

                        Bundle bundle = data.getExtras();
                        double latitude = bundle.getDouble("latitude");
                        double longitude = bundle.getDouble("longitude");
                        String addressName = bundle.getString("name");
                        long addressId = bundle.getLong("id");
                        this.addressId = addressId;

                        if (latitude != 0 && longitude != 0) {
                            LatLng mLatLng = new LatLng(latitude, longitude);
                            // The point now comes from an address, so the next my-location press
                            // redraws the map and requests a new fix.
                            locationByGPS = false;
                            if (mMap != null) {
                                mMap.clear();
                                mMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLng));
                                mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_BUILDING_LEVEL));
                            }
                            showUserMarker();
                            this.latitude = latitude;
                            this.longitude = longitude;

                            if (onSearchPerformed != null) {
                                onSearchPerformed.setSearch(addressName);
                            }
                        } else {
                            showMyLocation();
                        }
                    }
                    break;

                case RC_ADD_ADDRESS:

                    // A saved address ends the flow: the host activity reports RESULT_OK and
                    // closes.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    break;

            } //switch

        } else if (requestCode == RC_SELECT_ADDRESS) {
            // Cancelling the address search clears the host's search text.
            if (onSearchPerformed != null) {
                onSearchPerformed.clearSearch();
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Called on every camera move, including moves made by this class, so the stored
        // coordinates follow the camera target.
        LatLng coordinate = cameraPosition.target;
        latitude = coordinate.latitude;
        longitude = coordinate.longitude;
    }

    /**
     * Lets the fragment pass the chosen address name to the host, or clear it.
     */
    public interface OnSearchPerformed {
        void clearSearch();

        void setSearch(String address);
    }

    /**
     * The pin is an image view of the layout rather than a map marker, so mMap.clear() leaves it
     * in place and it only needs to be made visible.
     */
    private void showUserMarker() {

        ivUserMarker.setVisibility(View.VISIBLE);
    }

    private void validateLocation(double latitude, double longitude) {

        // Adding an address skips server validation and hands the coordinates to
        // AddAddressActivity, whose OK result finishes the host in onActivityResult.
        if (startedByActivity == FRAGMENT_MY_ADDRESSES_ADD) {

            Intent intentAdd = new Intent(context, AddAddressActivity.class);
            intentAdd.putExtra("latitude", latitude);
            intentAdd.putExtra("longitude", longitude);
            startActivityForResult(intentAdd, RC_ADD_ADDRESS);

        } else {

            Bundle bundleLoader = new Bundle();
            bundleLoader.putDouble("latitude", latitude);
            bundleLoader.putDouble("longitude", longitude);
            // restartLoader drops any earlier result for this id, and forceLoad starts the request
            // at once. onCreateLoader reads the fields, which equal the bundle values here.
            getLoaderManager().restartLoader(LOADER_VALIDATE_LOCATION, bundleLoader, this).forceLoad();
        }
    }

    /**
     * Runs when a loader finishes. It closes the progress dialog opened in onCreateLoader before
     * branching on the loader id.
     */
    @Override
    protected void onSuccess(Bundle result, int idLoader) {

        final double latitude = result.getDouble("latitude");
        final double longitude = result.getDouble("longitude");

        dismissProgressDialog();

        switch (idLoader) {

            case LOADER_VALIDATE_LOCATION:

                ArrayList<Client> clientArrayList = (ArrayList<Client>) result.get("clients_list");

                // A non-empty client list means the point is served, and the next screen depends
                // on startedByActivity. Example: with starter 2, RegisterActivity gets a copy of
                // the result plus the profile fields and the result's coordinates. Starter 1 never
                // reaches here, since validateLocation opens AddAddressActivity instead. Other
                // values go to MainActivity only for non-guest users.
                if (clientArrayList.size() > 0) {

                    if (startedByActivity == 0) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtras(result);
                        intent.putExtra("id", this.addressId);
                        startActivity(intent);
                    } else if (startedByActivity == ACTIVITY_CREATE_ACCOUNT) {
                        Intent intentCreateAccount = new Intent(context, RegisterActivity.class);
                        Bundle bundleClients = new Bundle(result);
                        bundleClients.putString("email", email);
                        bundleClients.putString("first_name", name);
                        bundleClients.putString("last_name", lastName);
                        bundleClients.putParcelableArrayList("phones", phoneArrayList);
                        bundleClients.putInt("sex", gender);
                        bundleClients.putDouble("latitude", latitude);
                        bundleClients.putDouble("longitude", longitude);
                        intentCreateAccount.putExtras(bundleClients);
                        startActivity(intentCreateAccount);

                    } else if (!NetworkUtils.isGuest(context)) {

                        Intent intent = new Intent(context, MainActivity.class);
                        if (result == null) {
                            result = new Bundle();
                            result.putDouble("latitude", latitude);
                            result.putDouble("longitude", longitude);
                            result.putLong("id", this.addressId);
                        }
                        intent.putExtras(result);
                        startActivity(intent);
                    }
                } else {
                    //MOSTRAR DIALOGO NO HAY CLIENTES CERCA
                    new MaterialDialog.Builder(context)
                            .title(R.string.no_location_header)
                            .content(R.string.no_location_content)
                            .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                            .positiveText(R.string.send)
                            .titleColorRes(R.color.welcome_login_button_color)
                            .inputRangeRes(5, 50, R.color.colorSecondary)
                            .input(R.string.email, 0, false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                    // With no clients nearby, the dialog asks for an email of 5 to
                                    // 50 characters. Submitting it starts LOADER_ADD_NO_SERVICE
                                    // with that email and the coordinates captured from the
                                    // validation result.
                                    Bundle bundleNoService = new Bundle();
                                    bundleNoService.putString("email", input.toString());
                                    bundleNoService.putDouble("latitude", latitude);
                                    bundleNoService.putDouble("longitude", longitude);
                                    getLoaderManager().restartLoader(LOADER_ADD_NO_SERVICE, bundleNoService,
                                            ServiceLocationMapFragment.this).forceLoad();
                                }
                            })
                            .show();
                }
                break;

            // Success of the no-service request needs nothing beyond the progress dialog being
            // closed above.
            case LOADER_ADD_NO_SERVICE:

                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int idLoader) {
    }

    @Override
    protected void onFailureServer(Bundle result, int idLoader) {

    }

    /**
     * Every loader creation shows the progress dialog that onSuccess closes. The validation loader
     * reads the latitude and longitude fields, while the no-service loader takes the email and
     * coordinates from args. An unknown id yields null.
     */
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {

        SupportBaseLoader loader = null;

        showProgressDialog();

        switch (id) {

            case LOADER_VALIDATE_LOCATION:

                loader = new GetClientsLoader(context, this.latitude, this.longitude);

                break;
            case LOADER_ADD_NO_SERVICE:
                String email = args.getString("email");
                loader = new AddNoServiceLoader(context, email, args.getDouble("latitude"), args.getDouble("longitude"), "");
                break;
        }

        return loader;
    }

}
