/*
 * Collects a user's address for registration from a point given as latitude and longitude. The
 * coordinates arrive through newInstance's arguments. Once the activity exists, a lookup loader
 * runs, and its result pre-fills street, exterior number, city, state and a neighborhood spinner;
 * the spinner's selection sets colId. The next button then runs a second loader that sends the
 * trimmed form fields, colId and the coordinates. On success the host activity, which must
 * implement OnRegisterNextListener, is told to advance; on failure a snackbar shows the error,
 * per-field errors go on their input layouts and the button is enabled again.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.SimpleSpinnerAdapter;
import com.lannenia.yovoy.data.parcel.Cols;
import com.lannenia.yovoy.network.loaders.AddUserAddressLoader;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetAddressByPointLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RegisterUserAddressFragment extends BaseLoadingFragment implements BaseLoadingFragment.OnFailureListener {

    /**
     * Loader ids passed to restartLoader and handed back to onCreateLoader, onSuccess and the
     * failure callbacks, where they choose which request is being built or answered.
     */
    private static final int LOADER_GET_ADDRESS_BY_POINT = 0;
    private static final int LOADER_ADD_ADDRESS = 1;

    private AppCompatEditText etAddressName;
    private AppCompatTextView tvState;
    private AppCompatTextView tvCity;
    private AppCompatSpinner spNeighborhood;
    private AppCompatEditText etStreetName;
    private AppCompatEditText etNumInt;
    private AppCompatEditText etNumExt;
    private AppCompatEditText etBetweenStreets;
    private AppCompatEditText etReferences;
    private AppCompatCheckBox cbCornerLocation;
    private AppCompatButton btnNextRegister;

    /**
     * Set in onAttach and cleared in onDetach, so a non-null value means the fragment is still
     * attached to a host that can advance the flow.
     */
    private RegisterUserInfoFragment.OnRegisterNextListener mListener;
    /**
     * Neighborhood id sent with the new address; it stays 0 until the spinner reports a selection
     * after the lookup succeeds.
     */
    private long colId;

    /**
     * Point the address belongs to; read once in onCreate and used by both the lookup and the
     * submit request.
     */
    private double mLatitude;
    private double mLongitude;
    private TextInputLayout tilStreetName;
    private TextInputLayout tilNumberExt;
    private TextInputLayout tilBetweenStreets;

    public RegisterUserAddressFragment() {
        //Required empty public constructor
    }

    /**
     * Factory that stores the point in the arguments Bundle; onCreate throws if the fragment is
     * created without these arguments.
     */
    public static RegisterUserAddressFragment newInstance(double latitude, double longitude) {
        RegisterUserAddressFragment registerUserAddressFragment = new RegisterUserAddressFragment();
        Bundle args = new Bundle();
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        registerUserAddressFragment.setArguments(args);
        return registerUserAddressFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check is made on the inherited context field after super.onAttach, and a host
        // without the listener fails fast here rather than on the first successful submit.
        if (context instanceof RegisterUserInfoFragment.OnRegisterNextListener) {
            mListener = (RegisterUserInfoFragment.OnRegisterNextListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRegisterNextListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the deferred success callback see that the fragment is gone
        // and skip onNextStep.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments == null) throw new IllegalStateException("arguments cannot be null");
        mLatitude = arguments.getDouble("latitude");
        mLongitude = arguments.getDouble("longitude");
        // Registers this fragment for the detailed onFailure callback, which is where server field
        // errors are mapped onto the inputs.
        setFailureListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_user_address, container, false);
        etAddressName = (AppCompatEditText) rootView.findViewById(R.id.et_address_name);
        tvState = (AppCompatTextView) rootView.findViewById(R.id.tv_state);
        tvCity = (AppCompatTextView) rootView.findViewById(R.id.tv_city);
        spNeighborhood = (AppCompatSpinner) rootView.findViewById(R.id.spinner_neighborhood);
        etStreetName = (AppCompatEditText) rootView.findViewById(R.id.et_street_name);
        etNumInt = (AppCompatEditText) rootView.findViewById(R.id.et_number_int);
        etNumExt = (AppCompatEditText) rootView.findViewById(R.id.et_number_ext);
        etBetweenStreets = (AppCompatEditText) rootView.findViewById(R.id.et_between_streets);
        etReferences = (AppCompatEditText) rootView.findViewById(R.id.et_references);
        cbCornerLocation = (AppCompatCheckBox) rootView.findViewById(R.id.chk_corner);
        btnNextRegister = (AppCompatButton) rootView.findViewById(R.id.btn_next_register);
        btnNextRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block a second submission while the request runs. The failure
                // handlers enable it again.
                btnNextRegister.setEnabled(false);
                // restartLoader replaces any earlier add-address loader, so each click builds a
                // new request from the form as it is now, and forceLoad starts it right away.
                getLoaderManager().restartLoader(LOADER_ADD_ADDRESS, null, RegisterUserAddressFragment.this).forceLoad();
            }
        });

        tilStreetName = (TextInputLayout) rootView.findViewById(R.id.til_street_name);
        tilNumberExt = (TextInputLayout) rootView.findViewById(R.id.til_number_ext);
        tilBetweenStreets = (TextInputLayout) rootView.findViewById(R.id.til_between_streets);

        // One watcher serves three fields; because the callback doesn't say which field changed,
        // it picks the layout of the focused field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.toString().trim().length();
                // Street and between-streets are tested by focus, and any other case falls to the
                // exterior number layout, so text set while none of them has focus clears the
                // number error.
                TextInputLayout inputLayout = etStreetName.isFocused() ? tilStreetName : etBetweenStreets.isFocused() ? tilBetweenStreets : tilNumberExt;
                // Only clears the error: typing "  " trims to length 0 and leaves the message,
                // while "5" clears it; errors are set again only by setErrorMessages.
                if (length > 0) inputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        etStreetName.addTextChangedListener(textWatcher);
        etBetweenStreets.addTextChangedListener(textWatcher);
        etNumExt.addTextChangedListener(textWatcher);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the reverse lookup once the activity exists, because the loader callbacks use the
        // inherited context and the views built in onCreateView.
        getLoaderManager().restartLoader(LOADER_GET_ADDRESS_BY_POINT, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Both requests show the progress dialog here; the lookup dismisses it in onSuccess and
        // the submit dismisses it in the deferred step.
        showProgressDialog();
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_ADDRESS_BY_POINT:
                loader = new GetAddressByPointLoader(context, mLatitude, mLongitude);
                break;
            case LOADER_ADD_ADDRESS:
                // The submit request takes the field values at the moment the loader is created,
                // all trimmed, so a field holding only spaces is sent as an empty string.
                String addressName = etAddressName.getText().toString().trim();
                String streetName = etStreetName.getText().toString().trim();
                String numExt = etNumExt.getText().toString().trim();
                String numInt = etNumInt.getText().toString().trim();
                boolean isCornerLocation = cbCornerLocation.isChecked();
                String betweenStreets = etBetweenStreets.getText().toString().trim();
                String references = etReferences.getText().toString().trim();

                loader = new AddUserAddressLoader(context, addressName, streetName, numExt, numInt, isCornerLocation, betweenStreets, null, colId, references, mLatitude, mLongitude);
                break;
        }
        // An id other than the two constants leaves loader null.
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        switch (loaderId) {
            case LOADER_GET_ADDRESS_BY_POINT:
                // A null result skips the pre-fill, but the button is still enabled below so the
                // user can type the address by hand.
                if (result != null) {
                    final String mCity = result.getString("city", "");
                    String mState = result.getString("state", "");

                    final ArrayList<Cols> mCols = (ArrayList<Cols>) result.get("cols_list");
                    String streetName = result.getString("street", "");
                    String numExt = result.getString("numext", "");

                    // Spinner labels are built in the same order as mCols, so a spinner position
                    // is also an index into mCols; with no list, arrayPositions stays null.
                    List<String> arrayPositions = null;
                    if (mCols != null) {
                        int size = mCols.size();
                        arrayPositions = new ArrayList<>(size);
                        for (Cols col : mCols) {
                            arrayPositions.add(col.getColName());
                        }
                    }

                    etStreetName.setText(streetName);
                    etNumExt.setText(numExt);
                    tvCity.setText(mCity);
                    tvState.setText(mState);

                    SimpleSpinnerAdapter colsAdapter = new SimpleSpinnerAdapter(context, android.R.layout.simple_spinner_item, arrayPositions);
                    colsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spNeighborhood.setAdapter(colsAdapter);
                    spNeighborhood.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The size check keeps mCols.get from running on an empty list; for
                            // example, picking position 2 sets colId to the id of the third Cols
                            // entry.
                            if (mCols != null && mCols.size() > 0){
                                Cols item = mCols.get(position);
                                colId = item.getColId();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                    });
                }
                // The submit button is enabled after any successful lookup, whether or not it
                // returned data.
                btnNextRegister.setEnabled(true);
                dismissProgressDialog();
                break;
            case LOADER_ADD_ADDRESS:
                // Posting delays onNextStep until the current callback has returned; if the
                // fragment is detached before then, mListener is null and neither the dialog
                // dismissal nor the step runs.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            dismissProgressDialog();
                            mListener.onNextStep();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
        // Both generic failure paths enable the button again so the user can retry after the loss
        // of connection or the server error.
        btnNextRegister.setEnabled(true);
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
        btnNextRegister.setEnabled(true);
    }

    @Override
    public void onFailure(Bundle result, int loaderId) {
        // The short message is shown for either loader; field-level messages are taken from the
        // full message only for the submit request.
        String errorMessage = result.getString("error_message_first");
        showSnackError(errorMessage);

        if (loaderId == LOADER_ADD_ADDRESS) {
            String complexMessage = result.getString("error_message_full", "");
            // Asks for errors under the server keys street, numext, street1 and id;
            // setErrorMessages places whichever of them are present.
            HashMap<String, String> errorMap = getErrorMap(complexMessage, "street", "numext", "street1", "id");
            setErrorMessages(errorMap);
        }
        btnNextRegister.setEnabled(true);

    }

    /**
     * Maps server keys to views: street to the street layout, numext to the exterior number,
     * street1 to between-streets, and id, which has no input of its own, to a snackbar.
     */
    private void setErrorMessages(HashMap<String, String> errorMap) {
        if (errorMap.containsKey("street")) {
            String error = errorMap.get("street");
            tilStreetName.setError(error);
        }
        if (errorMap.containsKey("numext")) {
            String error = errorMap.get("numext");
            tilNumberExt.setError(error);
        }
        if (errorMap.containsKey("street1")) {
            String error = errorMap.get("street1");
            tilBetweenStreets.setError(error);
        }
        if (errorMap.containsKey("id")) {
            String error = errorMap.get("id");
            showSnackError(error);
        }
    }
}
