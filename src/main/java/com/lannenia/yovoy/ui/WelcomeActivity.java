/*
 * Entry screen for the app. On a run where the terms are not yet accepted, it hands off to the
 * terms screen and closes before building any view. Otherwise it starts the app version check; if
 * the result asks for an update not yet answered in this process, a non-cancelable dialog offers
 * the store page. Guest access needs fine location permission, either held already or granted
 * through EasyPermissions, and then opens ServiceLocationMapActivity. Each return to the front
 * runs NetworkUtils.attemptLogout unless the static restart flag is set.
 */
package com.lannenia.yovoy.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.ValidateAppVersionLoader;
import com.lannenia.yovoy.util.Utils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Welcome activity with options to login, create account or login as guest.
 * Guest access asks for the location permission first. The app version is
 * validated as well and, if necessary, the user is prompted to upgrade.
 */
public class WelcomeActivity extends BaseLoadingActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the location prompt; it is the only request made here.
     */
    private static final int RC_LOCATION_PERM = 123;

    private static final int LOADER_VALIDATE_APP_VERSION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first run the terms come first; accepting them opens this screen again.
        if (!NetworkUtils.hasReadTermsService(this)) {
            startActivity(new Intent(this, ToSRegisterActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);

        AppCompatButton btnLogin, btnCreateAccount, btnLoginGuest;

        btnLogin = (AppCompatButton) findViewById(R.id.btn_login_email);
        btnCreateAccount = (AppCompatButton) findViewById(R.id.btn_create_account);
        btnLoginGuest = (AppCompatButton) findViewById(R.id.btn_login_guest);

        btnLogin.setOnClickListener(this);
        btnCreateAccount.setOnClickListener(this);
        btnLoginGuest.setOnClickListener(this);

        // The check runs on each creation of this screen, because restartLoader replaces any
        // earlier loader with this id.
        getSupportLoaderManager().restartLoader(LOADER_VALIDATE_APP_VERSION, null, this).forceLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The static flag is set outside this class. It is reset here so that only one resume
        // closes the screen; every other resume calls attemptLogout instead.
        if (Utils.shouldRestartApp) {
            Utils.shouldRestartApp = false;
            finish();
        } else
            NetworkUtils.attemptLogout(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_account:
                Intent intentCreateAccount = new Intent(this, CreateAccountActivity.class);
                startActivity(intentCreateAccount);
                break;
            case R.id.btn_login_email:
                Intent intentLogin = new Intent(this, LoginActivity.class);
                startActivity(intentLogin);
                break;
            case R.id.btn_login_guest:
                locationTask();
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code is not checked, since RC_LOCATION_PERM is the only one ever requested.
        startGuest();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    private void startGuest() {
        Intent intent = new Intent(this, ServiceLocationMapActivity.class);
        startActivity(intent);
    }

    public void locationTask() {
        String[] perms = {android.Manifest.permission.ACCESS_FINE_LOCATION};
        // With the permission already held, the map opens at once; otherwise it opens from
        // onPermissionsGranted once the user allows it.
        if (EasyPermissions.hasPermissions(this, perms)) {
            startGuest();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_location),
                    RC_LOCATION_PERM, perms);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        showProgressDialog();
        // Only one loader exists, so id and args are ignored; the dialog shown here is hidden in
        // onSuccess.
        return new ValidateAppVersionLoader(this);
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();

        // A missing key counts as no update needed, and an update already answered is not asked again.
        boolean shouldUpgradeVersion = result.getBoolean("app_requires_update", false);
        if (shouldUpgradeVersion && !Utils.validatedAppUpdate) {
            showDialogUpgradeVersion();
        }

    }

    /**
     * Show a dialog that allows the user to upgrade the app version
     */
    private void showDialogUpgradeVersion() {

        // cancelable(false) stops back and outside taps from closing the dialog, so one of the two
        // buttons must be chosen. Both set Utils.validatedAppUpdate, so no later version check in
        // this process prompts again.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .titleColorRes(R.color.color_accent)
                .content(R.string.rationale_app_update)
                .cancelable(false)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.rationale_app_update_ok)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.oxxo_red)
                .negativeColorRes(R.color.oxxo_light_gray_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        final String appPackageName = getPackageName();
                        // Set before leaving, so coming back from the store and running a new
                        // check does not show the prompt again.
                        Utils.validatedAppUpdate = true;
                        try {
                            // The market scheme needs a store app to handle it; without one,
                            // startActivity throws ActivityNotFoundException.
                            intent.setData(Uri.parse("market://details?id=" + appPackageName));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            // No store app installed, open the store page in the browser
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivity(intent);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Utils.validatedAppUpdate = true;
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {

    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {

    }
}
