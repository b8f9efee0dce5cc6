/*
 * Collects a user's registration details (names, phone, optional email, gender, birthdate and
 * promotions opt-in) and sends them to the server through a PutUserInfoLoader. newInstance stores
 * prefill values as arguments, onCreate copies them into fields, and onCreateView uses those
 * fields to prefill the form, so onCreate must run first. Pressing next checks the required
 * fields, packs a Bundle, and restarts loader 0 with it; onCreateLoader reads the same keys back
 * out. On success the attached OnRegisterNextListener is told to move on; failures become
 * snackbars and per-field errors on the TextInputLayouts.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.PutUserInfoLoader;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.HashMap;

public class RegisterUserInfoFragment extends BaseLoadingFragment implements DatePickerDialog.OnDateSetListener, BaseLoadingFragment.OnFailureListener {

    /**
     * The keys written here must match the ones onCreate reads; "sex" is later used directly as
     * the gender spinner position.
     */
    public static RegisterUserInfoFragment newInstance(String phoneNumber, String email, String fName, String lName, int gender ) {
        RegisterUserInfoFragment fragment = new RegisterUserInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putString("email", email);
        arguments.putString("first_name", fName);
        arguments.putString("last_name", lName);
        arguments.putInt("sex", gender);
        arguments.putString("number", phoneNumber);
        fragment.setArguments(arguments);
        return fragment;
    }
    /**
     * Set in onAttach and cleared in onDetach, which is why onSuccess checks it for null before
     * use.
     */
    private OnRegisterNextListener mListener;
    private AppCompatTextView tvDateBirth;
    /**
     * email starts as the argument value and is overwritten with the typed value on next when the
     * email field is visible.
     */
    private String email,name,lastName;

    private TextInputLayout tilName, tilLastName,tilPhone,tilEmail;
    /**
     * Becomes true only in onDateSet; until then tvDateBirth shows placeholder text, which must
     * not be sent as a birthdate.
     */
    private boolean dateSet;
    /**
     * The -1 holds only until onCreate, where Bundle.getInt yields 0 if "sex" was never put.
     */
    private int gender = -1;
    private String phoneNumber;

    public RegisterUserInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if(arguments == null) {
            throw new IllegalStateException("arguments cannot be null");
        }

        email = arguments.getString("email");
        name = arguments.getString("first_name");
        lastName = arguments.getString("last_name");
        gender = arguments.getInt("sex");
        phoneNumber = arguments.getString("number");

        // Registers this fragment so onFailure receives the loader's error bundles.
        setFailureListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_user_info, container, false);

        final EditText etName = (EditText) view.findViewById(R.id.et_name);
        final EditText etLastName = (EditText) view.findViewById(R.id.et_last_name);
        final EditText etPhone = (EditText) view.findViewById(R.id.et_phone);
        final EditText etEmail = (EditText) view.findViewById(R.id.et_email);
        tvDateBirth = (AppCompatTextView) view.findViewById(R.id.tv_date_of_birth);

        tilName = (TextInputLayout) view.findViewById(R.id.til_name);
        tilLastName = (TextInputLayout) view.findViewById(R.id.til_last_name);
        tilPhone = (TextInputLayout) view.findViewById(R.id.til_phone);
        tilEmail = (TextInputLayout) view.findViewById(R.id.til_email);
        // The email field is made visible only when a non-null but empty email was passed in;
        // otherwise its visibility stays as inflated and the argument email is what gets sent.
        if (email!=null && email.length()<1)
            tilEmail.setVisibility(View.VISIBLE);


        final AppCompatSpinner genderSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_gender);
        final AppCompatCheckBox checkPromotions = (AppCompatCheckBox) view.findViewById(R.id.check_opt_in_promotions);

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected position is kept as the gender code sent under "sex", so the
                // spinner order defines the codes.
                gender = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        AppCompatButton btnNextRegister = (AppCompatButton) view.findViewById(R.id.btn_next_register);
        btnNextRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so a field holding only spaces counts as empty and fails the
                // required check below.
                String firstName = etName.getText().toString().trim();
                String lastName = etLastName.getText().toString().trim();
                String phone = etPhone.getText().toString().trim();

                // Manejamos las excepciones en caso de que no se llenara el dato
                if(firstName.length() < 1 || lastName.length() < 1 || phone.length() < 1) {
                    showSnackError(R.string.error_register_required_fields);
                    return;
                }
                // The typed email is used only when its field is visible, and it is not checked
                // for emptiness here.
                if (tilEmail.getVisibility() == View.VISIBLE)
                    email = etEmail.getText().toString().trim();

                Bundle bundle = new Bundle();

                bundle.putString("first_name", firstName);
                bundle.putString("last_name", lastName);
                bundle.putString("number", phone);
                bundle.putInt("sex", gender);
                bundle.putString("email",email);
                // When no date was picked the key is left out, so onCreateLoader reads a null
                // birthdate.
                if(dateSet) {
                    bundle.putString("birthdate", tvDateBirth.getText().toString());
                }
                // The opt-in travels as an int, 1 for checked and 0 for unchecked.
                bundle.putInt("send_promo", checkPromotions.isChecked() ? 1 : 0);

                onNextPressed(bundle);
            }
        });

        tvDateBirth.setText(R.string.date_of_birth);
        tvDateBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        // Only non-empty values are prefilled; a negative gender passed to newInstance leaves the
        // spinner at its default.
        if (name!=null && name.length()>0) etName.setText(name);
        if (lastName!=null && lastName.length()>0) etLastName.setText(lastName);
        if (gender>=0) genderSpinner.setSelection(gender);
        if (phoneNumber!=null && phoneNumber.length()>0) etPhone.setText(phoneNumber);

        // One watcher is shared by all four fields and only clears errors, never sets them.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because the callback does not say which EditText changed, the layout is chosen
                // by focus, falling back to tilEmail when none of the other three has it.
                final int length = s.toString().trim().length();

                final TextInputLayout layout;
                if(etName.isFocused()) {
                    layout = tilName;
                } else if(etLastName.isFocused()) {
                    layout = tilLastName;
                } else if(etPhone.isFocused()) {
                    layout = tilPhone;
                } else {
                    layout = tilEmail;
                }

                if(length > 0) {
                    layout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };

        etName.addTextChangedListener(textWatcher);
        etLastName.addTextChangedListener(textWatcher);
        etPhone.addTextChangedListener(textWatcher);
        etEmail.addTextChangedListener(textWatcher);

        return view;
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, hence the +1; nothing is zero-padded, so 5 March 2001
        // becomes "2001-3-5", and this text is what gets sent as birthdate.
        String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        dateSet = true;
        tvDateBirth.setText(date);
    }

    private void showDatePicker() {
        final Calendar now = Calendar.getInstance();
        // The dialog opens on today's date, and earlier dates are limited to 1 January 1900 or
        // later.
        final DatePickerDialog dpd = DatePickerDialog.newInstance(this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        final Calendar minDate = Calendar.getInstance();
        minDate.set(1900, Calendar.JANUARY, 1);
        dpd.setMinDate(minDate);
        dpd.show(getActivity().getFragmentManager(), "Datepickerdialog");
    }


    public void onNextPressed(Bundle bundle) {
        // restartLoader with the same id 0 replaces any earlier loader so each press runs with the
        // new bundle, and forceLoad starts the work at once.
        getLoaderManager().restartLoader(0, bundle, this).forceLoad();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is taken from the inherited context field; a host that does not implement
        // the interface fails immediately at attach time.
        if (context instanceof OnRegisterNextListener) {
            mListener = (OnRegisterNextListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnRegisterNextListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        // The user id comes from NetworkUtils rather than the bundle, so it is not part of what
        // onNextPressed packs.
        final long userId = NetworkUtils.getUserId(context);
        final String firstName = params.getString("first_name");
        final String lastName = params.getString("last_name");
        final String phone = params.getString("number");
        final int gender = params.getInt("sex");
        final String birthdate = params.getString("birthdate");
        final int sendPromo = params.getInt("send_promo");
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so a null email falls back to the field.
        final String email = params.getString("email", this.email);

        return new PutUserInfoLoader(context, userId, firstName, lastName, email, phone, birthdate, gender, sendPromo);
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        // The Handler is bound to the calling thread's looper, so onNextStep runs in a later
        // message instead of inside the loader callback; by then the fragment may be detached,
        // hence the null check.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onNextStep();
                }
            }
        });
    }

    /**
     * The short message goes to a snackbar, while the full message is split by getErrorMap into
     * entries for the four known field keys; a missing full message is treated as "".
     */
    @Override
    public void onFailure(Bundle data, int loaderId) {
        // Mostramos el error
        final String errorMessage = data.getString("error_message_first");

        showSnackError(errorMessage);

        final String bigError = data.getString("error_message_full", "");
        final HashMap<String, String> errorMap = getErrorMap(bigError, "first_name", "last_name", "email", "phone");
        setErrorMessages(errorMap);
    }

    /**
     * Only keys present in the map set an error, so fields without one keep their current state;
     * the server reports the phone under "phone", not the "number" key used in the bundle.
     */
    private void setErrorMessages(HashMap<String, String> errorMap) {
        if(errorMap.containsKey("first_name")) {
            final String error = errorMap.get("first_name");
            tilName.setError(error);
        }

        if(errorMap.containsKey("last_name")) {
            final String error = errorMap.get("last_name");
            tilLastName.setError(error);
        }

        if(errorMap.containsKey("email")) {
            final String error = errorMap.get("email");
            tilEmail.setError(error);
        }

        if(errorMap.containsKey("phone")) {
            final String error = errorMap.get("phone");
            tilPhone.setError(error);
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

    /**
     * Implemented by the host activity to advance registration once the user info has been saved.
     */
    public interface OnRegisterNextListener {
        void onNextStep();
    }

}
