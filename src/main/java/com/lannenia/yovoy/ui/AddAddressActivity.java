/*
 * Lets the user create a new address or edit an existing one tied to a latitude/longitude point.
 * onCreate reads the coordinates and an optional Address from the intent extras. When an Address
 * is present it sets addressId and prefills the fields, which puts the screen in edit mode. Each
 * resume runs a point lookup loader whose result fills city, state and the neighborhood spinner,
 * whose selection sets colId, and may fill street and exterior number. The confirm button starts
 * an add or modify loader built from the trimmed field text, colId and the coordinates. Success
 * finishes with RESULT_OK; for an add, a failure maps per-field server errors onto the input
 * layouts.
 */
package com.lannenia.yovoy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.SimpleSpinnerAdapter;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.data.parcel.Cols;
import com.lannenia.yovoy.fragment.BaseLoadingFragment;
import com.lannenia.yovoy.network.loaders.AddUserAddressLoader;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetAddressByPointLoader;
import com.lannenia.yovoy.network.loaders.ModifyUserAddressLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddAddressActivity extends BaseLoadingActivity implements BaseLoadingFragment.OnFailureListener {

    /**
     * Loader ids that onCreateLoader, onSuccess and onFailure all branch on, so each one must stay
     * distinct.
     */
    private static final int LOADER_GET_ADDRESS_BY_POINT = 0;
    private static final int LOADER_ADD_ADDRESS = 1;
    private static final int LOADER_EDIT_ADDRESS = 2;

    private AppCompatEditText etAddressName;
    private AppCompatEditText etStreetName;
    private AppCompatEditText etNumExt;
    private AppCompatEditText etNumInt;
    private AppCompatEditText etReferences;
    private AppCompatEditText etBetweenStreets;
    private AppCompatSpinner spNeighborhood;
    private AppCompatTextView tvCity;
    private AppCompatTextView tvState;
    private AppCompatCheckBox cbCornerLocation;
    private TextInputLayout tilAddressName, tilStreetName, tilNumberExt, tilBetweenStreets;

    private double mLatitude;
    private double mLongitude;

    /**
     * -1 marks a new address. onCreate replaces it with the id of an Address passed in the extras,
     * and the confirm button then picks the modify loader instead of the add loader.
     */
    private long addressId = -1;
    /**
     * Set only when the user selects an item in the spinner filled by the point lookup. Until then
     * it stays 0, and it is sent as-is to both the add and modify loaders.
     */
    private long colId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.add_address));

        etAddressName = (AppCompatEditText) findViewById(R.id.et_address_name);
        tvState = (AppCompatTextView) findViewById(R.id.tv_state);
        tvCity = (AppCompatTextView) findViewById(R.id.tv_city);
        spNeighborhood = (AppCompatSpinner) findViewById(R.id.spinner_neighborhood);
        etStreetName = (AppCompatEditText) findViewById(R.id.et_street_name);
        etNumInt = (AppCompatEditText) findViewById(R.id.et_number_int);
        etNumExt = (AppCompatEditText) findViewById(R.id.et_number_ext);
        etBetweenStreets = (AppCompatEditText) findViewById(R.id.et_between_streets);
        etReferences = (AppCompatEditText) findViewById(R.id.et_references);
        cbCornerLocation = (AppCompatCheckBox) findViewById(R.id.chk_corner);

        tilStreetName = (TextInputLayout) findViewById(R.id.til_street_name);
        tilNumberExt = (TextInputLayout) findViewById(R.id.til_number_ext);
        tilBetweenStreets = (TextInputLayout) findViewById(R.id.til_between_streets);

        // The extras are optional; without them the coordinates stay 0 and the form starts empty
        // in add mode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mLatitude = bundle.getDouble("latitude", 0);
            mLongitude = bundle.getDouble("longitude", 0);
            Address address = (Address) bundle.get("extras_address");
            if (address != null) {
                addressId = address.getAddressId();
                String point = address.getPoint();
                // Strips the surrounding parentheses. For "(-99.1 19.4)": first = 0 + 1 = 1, last
                // = 12 - 1 = 11, and substring(1, 11) gives "-99.1 19.4". With no "(", indexOf
                // returns -1, so first is 0 and the substring starts at the first character.
                int first = point.indexOf("(") + 1;// exclude (
                int last = point.length() - 1;// exclude )
                point = point.substring(first, last);
                String[] location = point.split(" ");
                // The point stores longitude before latitude, so index 1 is the latitude. These
                // values override any latitude and longitude passed separately in the same extras.
                mLatitude = Double.parseDouble(location[1]);
                mLongitude =Double.parseDouble(location[0]);

                String addressName = address.getAddressName();
                String streetName = address.getStreetName();
                String numExt = address.getNumExt();
                String numInt = address.getNumInt();
                boolean isCorner = address.isCorner();
                String street1 = address.getStreet1();
                String reference = address.getReference();
                etAddressName.setText(addressName);
                etStreetName.setText(streetName);
                etNumExt.setText(numExt);
                etNumInt.setText(numInt);
                cbCornerLocation.setChecked(isCorner);
                etBetweenStreets.setText(street1);
                etReferences.setText(reference);
                setTitle(getString(R.string.edit_address));
            }
            // Bundle has a hint to auto complete Street Name
            String addressNameRaw = bundle.getString("name");
            if (addressNameRaw != null && addressNameRaw.length() > 0) {
                String addressName;
                // Keeps only the text before the first comma, so "Main St 12, North" becomes "Main
                // St 12". Because this runs after the Address prefill, it overwrites the street
                // name the Address supplied.
                if (addressNameRaw.contains(",")) {// Cut the rest
                    addressName = addressNameRaw.substring(0, addressNameRaw.indexOf(","));
                } else {
                    addressName = addressNameRaw;
                }
                etStreetName.setText(addressName);
            }
        }

        // OK
        AppCompatImageButton btnAdd = (AppCompatImageButton) findViewById(R.id.btn_confirm);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restartLoader discards any earlier loader with the same id, so each tap builds a
                // new loader that snapshots the current field text in onCreateLoader. forceLoad
                // then starts it immediately.
                if (addressId == -1) {
                    getSupportLoaderManager().restartLoader(LOADER_ADD_ADDRESS, null, AddAddressActivity.this).forceLoad();
                } else {
                    getSupportLoaderManager().restartLoader(LOADER_EDIT_ADDRESS, null, AddAddressActivity.this).forceLoad();
                }
            }
        });

        // One watcher is shared by three fields, and its callback is not told which field changed.
        // It therefore uses focus to pick the layout, and falls back to the exterior-number layout
        // when neither of the other two fields is focused.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int length = s.toString().trim().length();

                TextInputLayout textInputLayout;
                if (etStreetName.isFocused()) {
                    textInputLayout = tilStreetName;
                } else if (etBetweenStreets.isFocused()) {
                    textInputLayout = tilBetweenStreets;
                } else {
                    textInputLayout = tilNumberExt;
                }

                // This only clears an error once the trimmed text is non-empty. Errors are set
                // only in setErrorMessages after a failed add.
                if (length > 0) {
                    textInputLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        etStreetName.addTextChangedListener(textWatcher);
        etBetweenStreets.addTextChangedListener(textWatcher);
        etNumExt.addTextChangedListener(textWatcher);

        // Registers this activity for the failure results that reach onFailure, which handles
        // server error messages.
        setFailureListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup runs on every resume, not just once. On success it fills an empty new address's
        // street name and exterior number with the server values, or with "" when they are absent.
        getSupportLoaderManager().restartLoader(LOADER_GET_ADDRESS_BY_POINT, null, this).forceLoad();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Going up reports RESULT_CANCELED before closing, and the item is still passed on
                // to super afterwards.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        // The progress dialog is shown for every loader, including the lookup on each resume.
        // onSuccess dismisses it.
        showProgressDialog();
        BaseLoader loader = null;
        if (id == LOADER_GET_ADDRESS_BY_POINT) {
            loader = new GetAddressByPointLoader(this, mLatitude, mLongitude);
        } else {
            // The add and modify loaders receive these trimmed values as they stand when the
            // loader is created; later edits to the fields do not reach a loader that is already
            // running. An id outside the three constants returns null.
            String addressName = etAddressName.getText().toString().trim();
            String streetName = etStreetName.getText().toString().trim();
            String numExt = etNumExt.getText().toString().trim();
            String numInt = etNumInt.getText().toString().trim();
            boolean isCorner = cbCornerLocation.isChecked();
            String street1 = etBetweenStreets.getText().toString().trim();
            String reference = etReferences.getText().toString().trim();
            switch (id) {
                case LOADER_ADD_ADDRESS:
                    loader = new AddUserAddressLoader(this, addressName, streetName, numExt, numInt, isCorner, street1, null,
                            colId, reference, mLatitude, mLongitude);
                    break;
                case LOADER_EDIT_ADDRESS:
                    loader = new ModifyUserAddressLoader(this, addressId, addressName, streetName, numExt, numInt, isCorner, street1, null,
                            colId, reference, mLatitude, mLongitude);
                    break;
            }
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        dismissProgressDialog();
        switch (loaderId) {
            case LOADER_GET_ADDRESS_BY_POINT:
                if (data != null) {
                    String mCity = data.getString("city", "");
                    String mState = data.getString("state", "");
                    String streetName = data.getString("street", "");
                    String numExt = data.getString("numext", "");
                    // When the result has no "cols_list", mList stays null and the spinner adapter
                    // is built over null.
                    final ArrayList<Cols> mCols = (ArrayList<Cols>) data.get("cols_list");
                    List<String> mList = null;
                    if (mCols != null) {
                        int size = mCols.size();
                        mList = new ArrayList<>(size);
                        for (Cols internal : mCols) {
                            mList.add(internal.getColName());
                        }
                    }
                    // Only a new address's empty form is filled: an edited address keeps its saved
                    // street and number, and a form the user typed in keeps what was typed.
                    if (addressId == -1 && etStreetName.length() == 0 && etNumExt.length() == 0) {
                        etStreetName.setText(streetName);
                        etNumExt.setText(numExt);
                    }
                    tvCity.setText(mCity);
                    tvState.setText(mState);
                    // The adapter and listener are rebuilt on every successful lookup, which
                    // replaces the earlier list and whatever was selected in it.
                    SimpleSpinnerAdapter colsAdapter = new SimpleSpinnerAdapter(this, android.R.layout.simple_spinner_item, mList);
                    colsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spNeighborhood.setAdapter(colsAdapter);
                    spNeighborhood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The spinner position indexes mCols directly because mList was built
                            // from mCols in the same order.
                            if (mCols != null && mCols.size() > 0) {
                                Cols item = mCols.get(position);
                                colId = item.getColId();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                break;
            case LOADER_ADD_ADDRESS:
            case LOADER_EDIT_ADDRESS:
                // Posting defers setResult and finish to a later turn of the main thread's message
                // loop, after this callback has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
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
    public void onFailure(Bundle data, int loaderId) {
        // Every failure shows the first server message. Only an add failure also splits the full
        // message, through getErrorMap, into entries for the street, numext, street1 and id keys.
        String errorMessage = data.getString("error_message_first");
        showSnackError(errorMessage);

        if (loaderId == LOADER_ADD_ADDRESS) {
            String bigError = data.getString("error_message_full", "");
            HashMap<String, String> errorMap = getErrorMap(bigError, "street", "numext", "street1", "id");
            setErrorMessages(errorMap);
        }
    }

    /**
     * Every field key absent from the map clears that field's error, so errors left from an
     * earlier attempt disappear. The "id" error has no field of its own and goes to a snackbar
     * instead.
     */
    private void setErrorMessages(HashMap<String, String> errorMap) {

        if (errorMap.containsKey("street")) {
            String error = errorMap.get("street");
            tilStreetName.setError(error);
        } else {
            tilStreetName.setError(null);
        }

        if (errorMap.containsKey("numext")) {
            String error = errorMap.get("numext");
            tilNumberExt.setError(error);
        } else {
            tilNumberExt.setError(null);
        }

        if (errorMap.containsKey("street1")) {
            String error = errorMap.get("street1");
            tilBetweenStreets.setError(error);
        } else {
            tilBetweenStreets.setError(null);
        }

        if (errorMap.containsKey("id")) {
            String error = errorMap.get("id");
            showSnackError(error);
        }
    }
}
