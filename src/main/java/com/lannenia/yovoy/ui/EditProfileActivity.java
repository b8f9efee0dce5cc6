/*
 * Lets a signed-in user edit their profile details and, optionally, their password. Until the form
 * has been filled, each resume restarts a user-info loader, and onSuccess copies its result into
 * the fields. Saving validates the form, then starts a profile-update loader and, if either
 * new-password field was typed in, a password loader. pendingSaves counts the saves still running,
 * so the screen finishes only after each save it started reports success. Back and the up arrow
 * both open a confirmation dialog that either saves or discards.
 */
package com.lannenia.yovoy.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.PutUserInfoLoader;
import com.lannenia.yovoy.network.loaders.UpdatePasswordLoader;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class EditProfileActivity extends BaseLoadingActivity implements DatePickerDialog.OnDateSetListener {
    private AppCompatEditText etName;
    private AppCompatEditText etLastName;
    private AppCompatEditText etPhone;
    private AppCompatEditText etEmail;
    private AppCompatEditText etNewPassword;
    private AppCompatEditText etNewPasswordConfirm;
    private AppCompatEditText etOldPassword;
    private AppCompatTextView tvDateBirth;
    private AppCompatSpinner genderSpinner;
    /**
     * Starts at -1 and changes only when the spinner reports a selection; the value is sent as
     * "sex" exactly as held.
     */
    private int gender = -1;
    /**
     * -1 means showDatePicker has not yet stored its Calendar field constants; only year is tested
     * for that.
     */
    private int day = -1;
    private int month = -1;
    private int year = -1;

    /**
     * True once tvDateBirth shows a real date, from the server or from the picker; until then the
     * label holds the placeholder text and no birthdate is sent.
     */
    private boolean dateSet;
    /**
     * Saves still running; the screen closes when the last one succeeds.
     */
    private int pendingSaves;
    /**
     * Set once the user info has filled the form; later resumes keep what the user typed.
     */
    private boolean userInfoLoaded;

    /**
     * These IDs keep the three loaders apart in onCreateLoader and onSuccess; restarting an ID
     * replaces the earlier loader with that ID.
     */
    private static final int LOADER_GET_USER_INFO = 0;
    private static final int LOADER_EDIT_USER_INFO = 1;
    private static final int LOADER_EDIT_PASSWORD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageButton btnSaveChanges = (ImageButton) findViewById(R.id.btn_save);
        etName = (AppCompatEditText) findViewById(R.id.et_name);
        etLastName = (AppCompatEditText) findViewById(R.id.et_last_name);
        etEmail = (AppCompatEditText) findViewById(R.id.et_email);
        etPhone = (AppCompatEditText) findViewById(R.id.et_phone);
        genderSpinner = (AppCompatSpinner) findViewById(R.id.spinner_gender);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                gender = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        tvDateBirth = (AppCompatTextView) findViewById(R.id.tv_date_of_birth);
        etOldPassword = (AppCompatEditText) findViewById(R.id.et_old_password);
        etNewPassword = (AppCompatEditText) findViewById(R.id.et_new_password);
        etNewPasswordConfirm = (AppCompatEditText) findViewById(R.id.et_new_password_confirm);

        btnSaveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSaveChanges();
            }
        });

        tvDateBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });
        // The placeholder stays until onSuccess or onDateSet puts a date here, which is why saving
        // checks dateSet rather than this text.
        tvDateBirth.setText(R.string.date_of_birth);

        // Social-login accounts get no password fields, so those fields stay empty,
        // willEditPassword is false, and the password loader never starts.
        if (NetworkUtils.isLoggedViaSocial(this)) {
            etOldPassword.setVisibility(View.GONE);
            etNewPassword.setVisibility(View.GONE);
            etNewPasswordConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Validates in this order: required fields, then old password, then the match. The first
     * failure shows a snackbar and returns before any loader starts.
     */
    private void attemptSaveChanges() {
        String firstName = etName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String newPassword = etNewPassword.getText().toString().trim();
        // Not trimmed; this is either the placeholder or a date in the form written by onDateSet
        // or by the server.
        String birthdate = tvDateBirth.getText().toString();
        String newPasswordConfirm = etNewPasswordConfirm.getText().toString().trim();
        String oldPassword = etOldPassword.getText().toString().trim();

        // A field holding only spaces counts as empty after trimming. Birthdate, gender and
        // passwords are not required.
        if (firstName.length() < 1 || lastName.length() < 1 || phone.length() < 1 || email.length() < 1) {
            showSnackError(R.string.error_edit_required_fields);
            return;
        }
        //Some warning for the user in case that he or she tries to edit only one of the password
        boolean willEditPassword = newPassword.length() > 0 || newPasswordConfirm.length() > 0;
        // For example, new "abc" and confirm "abc" with an empty old password is rejected here. If
        // both new fields are empty, the old-password field is ignored.
        if (oldPassword.length() < 1 && willEditPassword) {
            showSnackError(getString(R.string.error_change_password));
            return;
        }
        if (!newPassword.equals(newPasswordConfirm) && willEditPassword) {
            showSnackError(R.string.error_password_does_not_match);
            return;
        }

        //All good, we proceed to edit the user data.
        Bundle bundle = new Bundle();
        bundle.putString("first_name", firstName);
        bundle.putString("last_name", lastName);
        bundle.putString("email", email);
        bundle.putString("number", phone);
        bundle.putInt("sex", gender);
        // Keeps the promo e-mail preference that GetUserInfoLoader stored.
        bundle.putInt("send_promo", NetworkUtils.receiveNotificationsEmail(this) ? 1 : 0);
        // Leaving the key out makes getString return null in onCreateLoader, so the placeholder
        // label is never sent as a date.
        if (dateSet) {
            bundle.putString("birthdate", birthdate);
        }

        // Set before either loader starts, because onSuccess decrements it. With a password change
        // it is 2, and only the second success reaches 0 and finishes.
        pendingSaves = willEditPassword ? 2 : 1;
        if (willEditPassword) {
            getSupportLoaderManager().restartLoader(LOADER_EDIT_PASSWORD, null, this).forceLoad();
        }
        // The activity finishes once this loader and the password loader, if started, both
        // succeed. A rejected password keeps the screen open with the server's message.
        getSupportLoaderManager().restartLoader(LOADER_EDIT_USER_INFO, bundle, this).forceLoad();
    }

    @Override
    public void onResume() {
        // Loaded until it has filled the form, so edits typed before leaving the screen are still
        // there on return.
        if (!userInfoLoaded) {
            getSupportLoaderManager().restartLoader(LOADER_GET_USER_INFO, null, this).forceLoad();
        }
        super.onResume();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
        // An ID outside the three constants falls through and returns null.
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_USER_INFO:
                loader = new GetUserInfoLoader(this);
                break;
            case LOADER_EDIT_USER_INFO:
                long userId = NetworkUtils.getUserId(this);
                String firstName = bundle.getString("first_name");
                String lastName = bundle.getString("last_name");
                String phone = bundle.getString("number");
                int gender = bundle.getInt("sex");
                String birthdate = bundle.getString("birthdate"); //Could be null
                int sendPromo = bundle.getInt("send_promo");
                String email = bundle.getString("email");
                loader = new PutUserInfoLoader(this, userId, firstName, lastName, email, phone, birthdate, gender, sendPromo);
                break;
            case LOADER_EDIT_PASSWORD:
                // The password loader is restarted with a null bundle, so its values are read from
                // the fields here, with the same trimming the validation used.
                String oldPassword = etOldPassword.getText().toString().trim();
                String newPassword = etNewPassword.getText().toString().trim();
                loader = new UpdatePasswordLoader(this, oldPassword, newPassword);
        }

        return loader;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly. It closes only through
        // the dialog's negative button or a finished save.
        showDialogConfirmChanges();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                showDialogConfirmChanges();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDialogConfirmChanges() {
        // The font is loaded from assets again each time the dialog opens and is used for both the
        // title and the content.
        Typeface mIntroLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");
        new MaterialDialog.Builder(this)
                .title(R.string.save_changes_profile)
                .typeface(mIntroLight, mIntroLight)
                .titleColorRes(R.color.color_accent)
                .content(R.string.save_changes_profile_confirmation)
                .contentColorRes(R.color.oxxo_dark_gray_color)
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.oxxo_red)
                .negativeColorRes(R.color.oxxo_light_gray_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Runs the same validation as the save button. If it fails, a snackbar
                        // appears and the screen stays open.
                        attemptSaveChanges();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        // Dismissed for every loader ID before the switch. A save still pending does not get a
        // dialog back.
        dismissProgressDialog();
        switch (loaderId) {
            case LOADER_GET_USER_INFO:
                if (result != null) {
                    String firstName = result.getString("first_name");
                    String lastName = result.getString("last_name");
                    String email = result.getString("email", "");
                    // Expects "phones" to be present. An empty list leaves the phone field
                    // untouched.
                    ArrayList<Phone> phoneArrayList = (ArrayList<Phone>) result.get("phones");
                    int totalPhones = phoneArrayList.size();

                    if (totalPhones > 0) {
                        //We get the last phone from the list.
                        String phone = phoneArrayList.get(totalPhones - 1).getPhoneNumber();
                        etPhone.setText(phone);
                    }
                    int gender = result.getInt("sex");
                    String birthday = result.getString("birthdate", "");

                    etName.setText(firstName);
                    etLastName.setText(lastName);
                    etEmail.setText(email);
                    // Only a non-empty birthdate replaces the placeholder and sets dateSet.
                    // Otherwise an unchanged form sends no birthdate.
                    if (birthday != null && birthday.length() > 0) {
                        tvDateBirth.setText(birthday);
                        dateSet = true;
                    }
                    // The server's sex value is used directly as the spinner position. The
                    // listener set in onCreate is what keeps the gender field in step with the
                    // spinner.
                    genderSpinner.setSelection(gender);
                    // Set only when a non-null result arrived, so a null result makes the next
                    // resume fetch again.
                    userInfoLoaded = true;
                }
                break;
            case LOADER_EDIT_USER_INFO:
            case LOADER_EDIT_PASSWORD:
                // Both save IDs share one countdown. For example, with pendingSaves at 2, the
                // first success leaves 1 and the second reaches 0 and calls finish.
                if (--pendingSaves == 0) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {

    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based and nothing is zero-padded. For example, year 1990,
        // monthOfYear 0 and dayOfMonth 5 give "1990-1-5".
        String date = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        dateSet = true;
        tvDateBirth.setText(date);
    }

    /**
     * Registers this activity as the listener, so a chosen date arrives in onDateSet. The dialog
     * is shown through the framework fragment manager under a fixed tag.
     */
    private void showDatePicker() {
        // year, month and day serve as Calendar field indices (YEAR, MONTH, DAY_OF_MONTH)
        if(year < 0){
            year = Calendar.YEAR;
            month = Calendar.MONTH;
            day = Calendar.DAY_OF_MONTH;
        }
        final Calendar c = Calendar.getInstance();
        // Each stored value is a Calendar field constant, so the picker opens on today's date. The
        // fields are never updated from a chosen date, so it always reopens on today.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, c.get(year), c.get(month), c.get(day));
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }
}
