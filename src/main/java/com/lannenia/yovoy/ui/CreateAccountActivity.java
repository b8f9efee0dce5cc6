/*
 * Registers an account from an e-mail and a password. A button tap validates both fields, packs
 * them into a Bundle and restarts the add-user loader. The base class then shows the progress
 * dialog and sends the result to onSuccess, onFailure or a network or server hook. On success the
 * map screen opens in create-account mode with the result as extras, and this screen finishes.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.BaseLoadingFragment;
import com.lannenia.yovoy.fragment.ServiceLocationMapFragment;
import com.lannenia.yovoy.network.loaders.AddUserLoader;

import java.util.HashMap;

/**
 * Creates an e-mail account. AddUserLoader stores the new session, then the user completes the
 * registration on the map, as after a login with an incomplete profile.
 */
public class CreateAccountActivity extends BaseLoadingActivity implements View.OnClickListener,
        BaseLoadingFragment.OnFailureListener {

    /**
     * The only loader on this screen; its id comes back as loaderId in every hook.
     */
    private static final int LOADER_ADD_USER = 0;

    private TextInputLayout tilEmail;
    private TextInputLayout tilPassword;
    private AppCompatEditText etEmail;
    private AppCompatEditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        setTitle(R.string.create_account_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tilEmail = (TextInputLayout) findViewById(R.id.til_email);
        tilPassword = (TextInputLayout) findViewById(R.id.til_password);
        etEmail = (AppCompatEditText) findViewById(R.id.et_email);
        etPassword = (AppCompatEditText) findViewById(R.id.et_password);

        AppCompatButton btnCreateAccount = (AppCompatButton) findViewById(R.id.btn_create_account);
        btnCreateAccount.setOnClickListener(this);

        // Without this, a rejected request only shows the first message in a snack, and the field
        // errors are never set.
        setFailureListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes this screen rather than starting a parent activity.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create_account:
                if (validFieldsToContinue()) {
                    Bundle params = new Bundle();
                    params.putString("email", etEmail.getText().toString().trim());
                    // The e-mail is trimmed, but the password is sent exactly as typed, including
                    // any surrounding spaces.
                    params.putString("password", etPassword.getText().toString());
                    // restartLoader replaces any earlier loader with this id, so a second tap
                    // sends the current field values; forceLoad starts the request at once.
                    getSupportLoaderManager().restartLoader(LOADER_ADD_USER, params, this).forceLoad();
                } else {
                    showSnackInvalidForm();
                }
                break;
        }
    }

    /**
     * The same 8-character minimum as the login screen, so the new account can log in there.
     */
    private boolean validFieldsToContinue() {
        boolean validData = true;

        if (etEmail.getText().toString().trim().length() < 8) {
            tilEmail.setError(getString(R.string.error_invalid_email));
            validData = false;
        } else {
            // Clears an error left over from an earlier attempt.
            tilEmail.setError(null);
        }
        // Both checks always run, so a form where both fields are short shows both errors at once;
        // "  abcdefg " trims to 7 characters and fails.
        if (etPassword.getText().toString().trim().length() < 8) {
            tilPassword.setError(getString(R.string.error_password_min_lenght));
            validData = false;
        } else {
            tilPassword.setError(null);
        }

        return validData;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The dialog is requested whenever the loader is created, so each tap asks for it again.
        showProgressDialog();
        return new AddUserLoader(this, args.getString("email"), args.getString("password"));
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        // The base class leaves the dialog open on success, so it is closed here.
        dismissProgressDialog();
        onAccountCreated(result);
    }

    /**
     * A new account has no phone yet, so the map opens in create-account mode and leads on to
     * RegisterActivity; the result's "email" fills the registration form.
     */
    protected void onAccountCreated(Bundle result) {
        Intent intent = new Intent(this, ServiceLocationMapActivity.class);
        intent.putExtra(ServiceLocationMapFragment.ACTIVITY_STARTER_INT,
                ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT);
        intent.putExtras(result);
        startActivity(intent);
        // Finishing keeps Back on the map from returning to this form.
        finish();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        // By this point the base class has already dismissed the dialog.
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    /**
     * Shows the first server message, and the e-mail and password errors under their fields.
     */
    @Override
    public void onFailure(Bundle data, int loaderId) {
        showSnackError(data.getString("error_message_first"));

        // A missing full message reads as empty; fields with no entry in the map get null, which
        // clears their old error.
        HashMap<String, String> errorMap = getErrorMap(data.getString("error_message_full", ""),
                "email", "password");
        tilEmail.setError(errorMap.get("email"));
        tilPassword.setError(errorMap.get("password"));
    }
}
