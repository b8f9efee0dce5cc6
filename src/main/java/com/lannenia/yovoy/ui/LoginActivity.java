/*
 * Signs a user in with email and password, Google or Facebook, or requests a password reset,
 * running each server call as a support-library loader whose id selects the request. Each path
 * packs its credentials or provider token into a Bundle and restarts its loader, onCreateLoader
 * builds the matching loader, and results come back into onSuccess keyed by that same id. A
 * successful login either finishes at once, when the caller asked for that through the starter
 * extra, or chains into the user-info loader. The phone list that loader returns decides whether
 * the user goes straight to the service map as a new task or on to complete the account. The
 * fields isValidEmail and startedByActivity carry state between these steps.
 */
package com.lannenia.yovoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.fragment.ServiceLocationMapFragment;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.LoginFacebookLoader;
import com.lannenia.yovoy.network.loaders.LoginGoogleLoader;
import com.lannenia.yovoy.network.loaders.LoginLoader;
import com.lannenia.yovoy.network.loaders.RestorePasswordLoader;
import com.lannenia.yovoy.util.Utils;

import java.util.ArrayList;

/**
 * Acts as the click listener for the Google, email and forgot-password buttons, and as the
 * connection callback target for the Google API client.
 */
public class LoginActivity extends BaseLoadingActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that onActivityResult uses to tell the Google sign-in result apart from results
     * meant for the Facebook callback manager.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Loader ids 0 to 4 are distinct, so each request type keeps its own loader, and
     * onCreateLoader and onSuccess switch on the same values.
     */
    private static final int LOADER_LOGIN = 0;
    private static final int LOADER_LOGIN_GOOGLE = 1;
    private static final int LOADER_LOGIN_FACEBOOK = 2;
    private static final int LOADER_RECOVERY_PASSWORD = 3;
    private static final int LOADER_USER_INFO = 4;
    private static final String TAG = "SignInActivity";

    //Google
    private GoogleApiClient mGoogleApiClient;

    //Facebook
    private CallbackManager callbackManager;

    //Valid email from callback
    private boolean isValidEmail = true;

    /**
     * Stays 0 unless the starting intent carries ACTIVITY_STARTER_INT; it is only compared against
     * ACTIVITY_ORDER_INFORMATION.
     */
    private int startedByActivity;
    /**
     * Extra key used both to read how this screen was started and, when forwarding to the map, to
     * tell the map which flow follows.
     */
    public static final String ACTIVITY_STARTER_INT = "activity_starter_integer";
    /**
     * Value a caller passes when it only wants the user logged in and returned to it, skipping the
     * user-info step.
     */
    public static final int ACTIVITY_ORDER_INFORMATION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before the CallbackManager is created and the LoginManager
        // callback is registered, since both rely on it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        //Init facebook sdk
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;

            @Override
            public void onSuccess(LoginResult loginResult) {
                Profile profile = Profile.getCurrentProfile();

                // Right after login the current Profile can still be null, so a one-shot tracker
                // waits for the first profile change before continuing.
                if (profile == null) {
                    // Wait until the profile is available
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(
                                Profile oldProfile,
                                Profile currentProfile) {
                            // Tracking stops on the first change, so updateUIFacebook runs once
                            // per login and not on later profile updates.
                            mProfileTracker.stopTracking();
                            updateUIFacebook(currentProfile);
                        }
                    };
                    mProfileTracker.startTracking();
                } else {
                    updateUIFacebook(profile);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        setContentView(R.layout.activity_login);

        //Facebook configuration
        LoginButton loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
        // Asks Facebook for the email permission alongside the default profile data.
        loginButton.setReadPermissions("email");

        //Google configuration

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_server_client_id))
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .build();

        // Only the Google button gets this activity as its click listener; the Facebook
        // LoginButton drives its own flow, and its result comes back through callbackManager in
        // onActivityResult.
        SignInButton signInButton = (SignInButton) findViewById(R.id.btn_login_google);
        signInButton.setOnClickListener(this);
        //Styles for google button
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // Uses the same scopes as the sign-in options, including the email and ID-token requests
        // built above.
        signInButton.setScopes(gso.getScopeArray());

        AppCompatButton btnEmailSignIn = (AppCompatButton) findViewById(R.id.btn_login_email);
        AppCompatButton btnForgotPassword = (AppCompatButton) findViewById(R.id.btn_forgot_password);
        btnForgotPassword.setOnClickListener(this);
        btnEmailSignIn.setOnClickListener(this);

        setTitle(getString(R.string.welcome_login));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no extras, startedByActivity keeps its default of 0, which means the normal flow.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            startedByActivity = bundle.getInt(ACTIVITY_STARTER_INT, 0);
        }


        final TextInputLayout tilEmail = (TextInputLayout) findViewById(R.id.til_email);
        final TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.til_password);
        final AppCompatEditText etEmail = (AppCompatEditText) findViewById(R.id.et_email);
        final AppCompatEditText etPassword = (AppCompatEditText) findViewById(R.id.et_password);


        // One watcher serves both fields, and it picks which layout to mark by whether the
        // password field has focus. Typing "abc" into the email field gives a trimmed length of 3,
        // which is under 8, so the email error is set. "  abcdefgh " trims to 8, so the error is
        // cleared.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Both fields use the same 8-character minimum on trimmed text, so the email check
                // is a length check only.
                int textChar = charSequence.toString().trim().length();
                boolean isPasswordFocused = etPassword.isFocused();
                TextInputLayout inputLayout = isPasswordFocused ? tilPassword : tilEmail;

                if (textChar < 8) {
                    if (isPasswordFocused)
                        inputLayout.setError(getString(R.string.error_password_min_lenght));
                    else
                        inputLayout.setError(getString(R.string.error_invalid_email));
                } else {
                    inputLayout.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        // Errors are only refreshed while the user types; validFieldsToContinue covers fields that
        // were never edited.
        etEmail.addTextChangedListener(textWatcher);
        etPassword.addTextChangedListener(textWatcher);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Utils.shouldRestartApp is set when a login opens the map as a new task, so a screen that
        // comes back to the front after that closes itself.
        if (Utils.shouldRestartApp)
            finish();
    }

    /**
     * Checks both fields without stopping at the first failure, so both errors can show at once.
     * Email of 10 characters with a 5-character password sets only the password error and returns
     * false. This method sets errors but does not clear them; the text watcher clears them.
     */
    private boolean validFieldsToContinue() {
        TextInputLayout tilEmail = (TextInputLayout) findViewById(R.id.til_email);
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.til_password);
        AppCompatEditText etEmail = (AppCompatEditText) findViewById(R.id.et_email);
        AppCompatEditText etPassword = (AppCompatEditText) findViewById(R.id.et_password);

        int emailLength = etEmail.getText().toString().trim().length();
        int passwordLength = etPassword.getText().toString().trim().length();
        boolean validData = true;

        if (emailLength < 8) {
            tilEmail.setError(getString(R.string.error_invalid_email));
            validData = false;
        }
        if (passwordLength < 8) {
            tilPassword.setError(getString(R.string.error_password_min_lenght));
            validData = false;
        }

        return validData;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar up arrow closes this screen, and the item is still passed to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login_google:
                signInGoogle();
                break;

            case R.id.btn_login_email:
                // The email and password are sent untrimmed, even though validation measured the
                // trimmed lengths.
                if (validFieldsToContinue()) {
                    AppCompatEditText etEmail = (AppCompatEditText) findViewById(R.id.et_email);
                    AppCompatEditText etPassword = (AppCompatEditText) findViewById(R.id.et_password);
                    String email = etEmail.getText().toString();
                    String password = etPassword.getText().toString();

                    Bundle parms = new Bundle();
                    parms.putString("email", email);
                    parms.putString("password", password);
                    // restartLoader discards any earlier loader with this id so the new bundle
                    // takes effect, and forceLoad starts the request at once; every loader start
                    // in this class follows this pattern.
                    getSupportLoaderManager().restartLoader(LOADER_LOGIN, parms, this).forceLoad();
                } else {
                    showSnackError(R.string.error_all_fields_required);
                }
                break;

            case R.id.btn_forgot_password:
                showForgotPasswordDialog();
                break;
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {
        BaseLoader loader = null;
        // The progress dialog opens whenever a loader is built; onSuccess dismisses it only in the
        // recovery and user-info branches, and the login branches keep it open while the user-info
        // request runs.
        showProgressDialog();
        //Get user email
        String email = bundle != null ? bundle.getString("email", "") : "";

        switch (id) {
            case LOADER_LOGIN:
                String password = bundle.getString("password", "");
                loader = new LoginLoader(this, email, password);
                break;

            case LOADER_LOGIN_GOOGLE:
                // Google and Facebook share the "social_token" key; only the loader id tells them
                // apart.
                String tokenGoogle = bundle.getString("social_token", "");
                loader = new LoginGoogleLoader(this, tokenGoogle);
                break;

            case LOADER_LOGIN_FACEBOOK:
                String tokenFacebook = bundle.getString("social_token", "");
                loader = new LoginFacebookLoader(this, tokenFacebook);
                break;

            case LOADER_RECOVERY_PASSWORD:
                loader = new RestorePasswordLoader(this, email);
                break;

            case LOADER_USER_INFO:
                loader = new GetUserInfoLoader(this);
                break;
        }

        // An id outside the five constants leaves loader as null.
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        switch (loaderId) {
            case LOADER_LOGIN:
                // All three login paths read the same "facebook_valid_email" flag, defaulting to
                // true when the server data leaves it out; its value is used later in the
                // LOADER_USER_INFO branch.
                isValidEmail = data.getBoolean("facebook_valid_email", true);

                // When started from order information, the caller only needs a logged-in user, so
                // this screen closes without loading user info.
                if (startedByActivity == ACTIVITY_ORDER_INFORMATION) {
                    finish();
                } else {
                    // Otherwise login goes on to fetch the user's profile, whose result is handled
                    // in the LOADER_USER_INFO case below.
                    getSupportLoaderManager().restartLoader(LOADER_USER_INFO, null, this).forceLoad();
                }

                break;
            case LOADER_LOGIN_FACEBOOK:
            case LOADER_LOGIN_GOOGLE:
                isValidEmail = data.getBoolean("facebook_valid_email", true);
                if (startedByActivity == ACTIVITY_ORDER_INFORMATION) {
                    finish();
                } else {
                    getSupportLoaderManager().restartLoader(LOADER_USER_INFO, null, this).forceLoad();
                }
                break;

            case LOADER_RECOVERY_PASSWORD:
                dismissProgressDialog();
                showSnackError(R.string.recovery_success);
                break;

            case LOADER_USER_INFO:
                dismissProgressDialog();
                // Reads the phone list straight from the result bundle, which assumes the
                // user-info loader always puts a list under "phones".
                ArrayList<Phone> phoneArrayList = (ArrayList<Phone>) data.get("phones");
                Intent intent = new Intent(this, ServiceLocationMapActivity.class);

                // A user with at least one phone and a valid email counts as complete and goes to
                // the map as a new task. No phones, or an invalid email, sends them through the
                // map to finish registering.
                if (phoneArrayList.size() > 0 && isValidEmail)
                {
                    // Set before the activity starts so that any screen checking the flag in
                    // onResume, this one included, finishes when it comes back into view.
                    Utils.shouldRestartApp= true;
                    // CLEAR_TASK together with NEW_TASK clears the existing task before the map
                    // starts, which also removes this activity without a separate finish call.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtras(data);
                    startActivity(intent);
                } else {
                    // Passes the email flag on explicitly, so the next screen gets it even when
                    // the server data lacked it and the default of true was used.
                    intent.putExtra("facebook_valid_email", isValidEmail);
                    // The map then leads on to RegisterActivity to complete the account.
                    intent.putExtra(ACTIVITY_STARTER_INT, ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT);
                    intent.putExtras(data);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle data, int loaderId) {

    }

    @Override
    protected void onFailureServer(Bundle data, int loaderId) {

    }


    private void showForgotPasswordDialog() {


        // Asks for an email in a dialog; the input length is limited to 5 to 50 characters and
        // empty input is not allowed (the false argument), and the entered text starts the
        // recovery loader.
        new MaterialDialog.Builder(this)
                .title(R.string.restore_password)
                .content(R.string.restore_password_content)
                .inputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .positiveText(R.string.com_facebook_send_button_text)
                .titleColorRes(R.color.welcome_login_button_color)
                        //Colors
                .inputRangeRes(5, 50, R.color.colorSecondary)
                .positiveColorRes(R.color.colorSecondary)
                .input(R.string.email, 0, false, new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // The text is sent as typed, with no trimming; success is reported through
                        // showSnackError with the recovery_success message.
                        Bundle bundle = new Bundle();
                        bundle.putString("email", input.toString());
                        getSupportLoaderManager()
                                .restartLoader(LOADER_RECOVERY_PASSWORD, bundle, LoginActivity.this)
                                .forceLoad();

                    }

                }).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Google sign-in results are handled here and are not passed to the Facebook callback
            // manager.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);

        } else {
            // Any other request code goes to the Facebook callback manager, which is how the
            // LoginButton result reaches the callback registered in onCreate.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // A failed or cancelled Google sign-in only shows a short toast and starts no loader.
        if (result.isSuccess()) {
            // Signed in successfully, authenticate with the server.
            GoogleSignInAccount acct = result.getSignInAccount();
            updateUIGoogle(acct);
        } else {
            showLoginError();
        }
    }

    private void signOutGoogle() {
        // Signs out of Google Sign-In on the client, so the next sign-in starts with no cached
        // account; the result callback ignores the status.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
    }

    private void showLoginError() {
        Toast.makeText(this, R.string.error_cancelled_login, Toast.LENGTH_SHORT).show();
    }

    private void updateUIFacebook(Profile profile) {
        // Continues only when Facebook holds both an access token and a profile; otherwise nothing
        // is sent to the server.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null;
        if (isLoggedIn && profile != null) {
            String token = accessToken.getToken();

            Bundle bundle = new Bundle();
            bundle.putString("social_token", token);
            getSupportLoaderManager().restartLoader(LOADER_LOGIN_FACEBOOK, bundle, this).forceLoad();
            // The Facebook session is cleared locally once its token is handed to the loader, so
            // the server login depends only on that copied token.
            LoginManager.getInstance().logOut();
        }
    }

    private void updateUIGoogle(GoogleSignInAccount account) {
        // This is the ID token requested with google_server_client_id in onCreate, and it is
        // passed to the server as the social token.
        String token = account.getIdToken();
        Bundle bundle = new Bundle();
        bundle.putString("social_token", token);
        showProgressDialog();
        //Start web service to authenticate user
        getSupportLoaderManager().restartLoader(LOADER_LOGIN_GOOGLE, bundle, this).forceLoad();
    }

    private void signInGoogle() {
        // The sign-in screen is started for a result, which comes back through onActivityResult
        // with RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Every time the auto-managed client connects, it signs out of Google, so each visit to
        // this screen starts without a signed-in Google account.
        signOutGoogle();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

}
