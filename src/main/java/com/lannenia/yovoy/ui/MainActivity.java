/*
 * Runs the main screen reached with a chosen service location. It has a navigation drawer whose
 * header and menu switch between guest and registered layouts, and a frame whose section fragment
 * is swapped by menu choice and restored with its title on recreation. Guests can sign in through
 * Google or Facebook. Either provider's token goes to a login loader, whose success starts a
 * user-info loader, and that result either rebuilds the drawer as registered or sends the user to
 * account creation. Intent extras and the loaded birth date are kept in fields and handed to the
 * clients fragment, and a contact dialog offers a permission-gated phone call and an email.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calvidex.cloudtools.transform.CircleTransformation;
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
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.fragment.ClientsFragment;
import com.lannenia.yovoy.fragment.MyAddressesFragment;
import com.lannenia.yovoy.fragment.NotificationsFragment;
import com.lannenia.yovoy.fragment.PastOrdersFragment;
import com.lannenia.yovoy.fragment.PaymentMethodsFragment;
import com.lannenia.yovoy.fragment.ProfileFragment;
import com.lannenia.yovoy.fragment.ServiceLocationMapFragment;
import com.lannenia.yovoy.fragment.ToSFragment;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.LoginFacebookLoader;
import com.lannenia.yovoy.network.loaders.LoginGoogleLoader;
import com.lannenia.yovoy.util.BlurTransformation;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Listens for view clicks, drawer items, permission results and Google API client events, and
 * through the base class also serves as the callbacks for its own loaders, which is why each
 * restartLoader call here passes this.
 */
public class MainActivity extends BaseLoadingActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener,
        EasyPermissions.PermissionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private static final String TAG = "MainActivity";
    /**
     * Request code for the Google sign-in intent; onActivityResult uses it to separate that result
     * from every other one, which goes to callbackManager instead.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Loader ids; restartLoader replaces any loader running under the same id. Plain info and
     * social info build the same loader, but onSuccess treats them apart: the plain one only
     * refreshes the drawer header, while the social one follows a login and may leave this screen.
     */
    private static final int LOADER_USER_INFO = 0;
    private static final int LOADER_LOGIN_GOOGLE = 1;
    private static final int LOADER_LOGIN_FACEBOOK = 2;
    private static final int LOADER_USER_INFO_SOCIAL = 3;

    /**
     * Location context from the launching intent, passed unchanged to the clients fragment
     * whenever the main menu section is built.
     */
    private ArrayList<Integer> clientTypes = new ArrayList<>();
    private double latitude;
    private double longitude;
    private long addressId;
    /**
     * Birth date from the last user-info result, null until one arrives. It is given to the
     * clients fragment both when that fragment is created and when info loads later, so it arrives
     * in either order.
     */
    private String birthDate;
    private AppCompatImageButton btnEditProfile;

    private CallbackManager callbackManager;
    /**
     * Auto-managed, so it connects and disconnects with the activity's lifecycle; signInGoogle and
     * signOutGoogle both go through it.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before setContentView because the layout inflates a Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Login results reach this callback only because onActivityResult forwards non-Google
        // results to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            private ProfileTracker mProfileTracker;
            @Override
            public void onSuccess(LoginResult loginResult) {

                Profile profile = Profile.getCurrentProfile();
                if (profile == null) {
                    // wait for the profile to be loaded before continuing
                    mProfileTracker = new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            // Stopping on the first change makes updateUIFacebook run once for
                            // this login and keeps the tracker from listening on.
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
            public void onError(FacebookException exception) {

            }
        });

        setContentView(R.layout.activity_main);

        // The button is also clicked from code by the guest drawer item; only the email read
        // permission is requested.
        LoginButton loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
        loginButton.setReadPermissions("email");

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

        // Extras are read on every creation: a recreated activity gets the same intent back, and
        // the main menu item builds the clients fragment from these fields.
        // get extras
        Bundle data = getIntent().getExtras();
        if (data != null) {
            ArrayList<Integer> clientTypesBundle;
            clientTypesBundle = data.getIntegerArrayList("client_type_list");
            clientTypes.clear();
            clientTypes.addAll(clientTypesBundle);
            // Missing coordinates or address id default to zero.
            latitude = data.getDouble("latitude", 0d);
            longitude = data.getDouble("longitude", 0d);
            addressId = data.getLong("id", 0);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        btnEditProfile = (AppCompatImageButton) findViewById(R.id.btn_edit_profile);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // The built-in drawer indicator is turned off and a custom icon is shown instead, so
        // opening and closing is done by hand in the listener below, which toggles on the drawer's
        // current visibility.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.gen_menu_btn_off);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerVisible(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setTitle(R.string.client_list_activity);
        // A recreated activity gets its shown fragment back from the fragment manager, and that
        // fragment's title and edit button from onSaveInstanceState (the profile, the one with the
        // edit button, has a white title).
        if (savedInstanceState == null) {
            goToFragment(R.id.nav_main_menu);
        } else {
            setTitle(savedInstanceState.getCharSequence("title"));
            btnEditProfile.setVisibility(savedInstanceState.getInt("edit_profile_visibility"));
            if (btnEditProfile.getVisibility() == View.VISIBLE) {
                setToolbarTitleColor(R.color.white);
            }
        }
        // The check is posted with a delay rather than set now: onResume, which follows onCreate,
        // clears and reinflates the menu, and that would drop a check made here. The item is
        // null-checked because the menu then in place may lack it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_main_menu);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }, 700);
        btnEditProfile.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves what goToFragment last set, namely the toolbar title text and whether the profile
        // edit button shows; onCreate reads both back under the same keys.
        outState.putCharSequence("title", ((TextView) findViewById(R.id.toolbar_title)).getText());
        outState.putInt("edit_profile_visibility", btnEditProfile.getVisibility());
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onResume() {
        // The drawer is rebuilt on every resume, so the guest or registered state is read again
        // each time. For registered users this also refetches user info, which shows the progress
        // dialog.
        super.onResume();
        // invalidate menu
        invalidateNavigation(true);
    }

    /**
     * invalidate drawer menu
     */
    @SuppressLint("InflateParams")
    private void invalidateNavigation(boolean reload) {

        // Header and menu are chosen together from the guest flag. For registered users with
        // reload set, LOADER_USER_INFO is restarted, and its result fills in the name and pictures
        // of the header inflated here.
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        View headerView;
        int menu;
        // set menu
        if (NetworkUtils.isGuest(this)) {
            headerView = LayoutInflater.from(this).inflate(R.layout.nav_header_guest, null);
            menu = R.menu.activity_main_drawer_guest;
        } else {
            headerView = LayoutInflater.from(this).inflate(R.layout.nav_header_registered, null);
            AppCompatButton btnSeeProfile = (AppCompatButton) headerView.findViewById(R.id.btn_see_profile);
            btnSeeProfile.setOnClickListener(this);
            menu = R.menu.activity_main_drawer_registered;
            if (reload) {
                getSupportLoaderManager()
                        .restartLoader(LOADER_USER_INFO, null, this).forceLoad();
            }
        }
        // update header view
        if (headerView != null) {
            // The old header at index 0 is removed and the menu cleared before the new ones are
            // added, so repeated calls do not stack headers or duplicate items; check marks on
            // items are lost in the process.
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
            navigationView.getMenu().clear();
            navigationView.addHeaderView(headerView);
            navigationView.inflateMenu(menu);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the activity handle
        // back itself.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used when the profile opens from the header button, which is not a menu item: it closes the
     * drawer and unchecks each section item so that none shows as current. It is only reached from
     * the registered header, since only that header's button gets a listener.
     */
    private void closeDrawer() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.getMenu().findItem(R.id.nav_main_menu).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_my_orders).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_my_addresses).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_payment_methods).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_customer_support).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_terms_conditions).setChecked(false);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Finishing closes this screen, but handling still falls through to close the drawer and
        // return true.
        if (id == R.id.nav_map) {
            finish();
        }

        // Guest items that open another screen or start a sign-in return false, so the item is not
        // shown as selected and the drawer is not closed. Exit goes to login and finishes, then
        // still reaches the drawer close below. A guest item matching no branch only closes the
        // drawer.
        if (NetworkUtils.isGuest(this)) {
            if (id == R.id.nav_exit) {
                goToLogin();
            }

            if(id == R.id.nav_tutorial){
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                return false;
            }

            if(id == R.id.nav_create_account){
                Intent intentCreateAccount = new Intent(this, CreateAccountActivity.class);
                startActivity(intentCreateAccount);
                return false;
            }

            // The Google result comes back in onActivityResult under RC_SIGN_IN.
            if(id == R.id.nav_register_gmail){
                signInGoogle();
                return false;
            }

            if(id == R.id.nav_register_facebook){
                // Clicking the layout's Facebook button runs the SDK login flow, whose result
                // reaches the callback registered in onCreate.
                LoginButton loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
                if (loginButton != null) {
                    loginButton.performClick();
                }
                return false;
            }
        } else {
            // Tutorial, support and logout act without changing the current section. Every other
            // registered item goes to goToFragment, where an id with no case still resets the
            // title color and hides the edit button but swaps no fragment.
            if (id == R.id.nav_customer_support ||
                    id == R.id.nav_logout ||
                    id == R.id.nav_tutorial) {
                switch (id) {
                    case R.id.nav_tutorial:
                        Intent intent = new Intent(this,TutorialActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.nav_customer_support:
                        showDialogContact();
                        break;
                    case R.id.nav_logout:
                        showDialogConfirmLogout();
                        break;
                }
            } else {
                goToFragment(id);
            }
        }
        // Returning true lets the drawer show the chosen item as selected.
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Each call first resets the title color and hides the edit button, so every section starts
     * from the default look and only the profile case turns them back on. For example, going from
     * profile to main menu sets the action bar title color again, hides the button and sets the
     * client list title.
     */
    private void goToFragment(int id) {

        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        setToolbarTitleColor(R.color.actionbar_text_color);

        btnEditProfile.setVisibility(View.INVISIBLE);

        switch (id) {
            case R.id.btn_see_profile:
                setToolbarTitleColor(R.color.white);
                setTitle(R.string.profile_section);
                fragment = ProfileFragment.newInstance();
                closeDrawer();
                btnEditProfile.setVisibility(View.VISIBLE);
                break;
            case R.id.nav_main_menu:
                setTitle(R.string.client_list_activity);
                fragment = ClientsFragment.newInstance(clientTypes, latitude, longitude, addressId);
                break;
            case R.id.nav_my_orders:
                setTitle(R.string.nav_registered_my_orders);
                fragment = PastOrdersFragment.newInstance();
                break;
            case R.id.nav_my_addresses:
                setTitle(R.string.nav_registered_my_addresses);
                fragment = MyAddressesFragment.newInstance();
                break;
            case R.id.nav_payment_methods:
                setTitle(R.string.nav_registered_payment_methods);
                fragment = PaymentMethodsFragment.newInstance();
                break;
            case R.id.nav_terms_conditions:
                setTitle(R.string.nav_registered_terms_service);
                fragment = ToSFragment.newInstance();
                break;
            case R.id.nav_notifications:
                setTitle(R.string.nav_registered_notifications);
                fragment = NotificationsFragment.newInstance();
                break;
        }

        if (fragment != null) {
            // replace drops whatever fragment was in the frame. commit is scheduled rather than
            // run at once, but the new instance still receives the birth date set just after. That
            // date may still be null here, in which case loadUserInfo passes it on when info
            // arrives.
            ft.replace(R.id.frame_fragment, fragment);
            ft.commit();

            if (fragment != null && fragment instanceof ClientsFragment) {
                ((ClientsFragment) fragment).setBirthDate(birthDate);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from the contact dialog rows, the drawer header button and the toolbar edit
        // button share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.tv_contact_number:
                callToLocation();
                break;
            case R.id.tv_write_us_mail:
                String email = getString(R.string.write_us_mail);
                // SENDTO with a mailto URI limits the choice to email apps, and the subject is
                // fixed. resolveActivity is checked first, so a device with no email app gets a
                // snack error instead of a failed startActivity.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + email));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "soporte");
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(emailIntent);
                } else {
                    showSnackError(R.string.error_no_email_apps);
                }
                break;
            case R.id.btn_see_profile:
                goToFragment(R.id.btn_see_profile);
                break;
            case R.id.btn_edit_profile:
                // The click is forwarded only when the shown fragment really is a ProfileFragment.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
                if (fragment != null && fragment instanceof ProfileFragment) {
                    ((ProfileFragment) fragment).onEditProfileClicked();
                }
                break;
        }
    }

    /**
     * After handing off to the login screen, this activity finishes so it does not stay in the
     * task.
     */
    private void goToLogin() {
        Utils.goToLogin(this);
        finish();
    }

    /**
     * Show dialog confirm logout
     */
    private void showDialogConfirmLogout() {
        // Only confirming leads to login; cancelling just dismisses the dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.logout_header)
                .titleColorRes(R.color.color_accent)
                .content(R.string.logout_content)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.logout_confirm)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.oxxo_red)
                .negativeColorRes(R.color.oxxo_light_gray_color)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        goToLogin();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showDialogContact() {

        // The font is loaded from assets each time the dialog opens and applied to the title, the
        // content and each text view of the custom layout.
        Typeface mIntroLight = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLight.ttf");

        // The custom layout is not wrapped in a scroll view.
        MaterialDialog contactDialog = new MaterialDialog.Builder(this)
                .title(R.string.nav_registered_customer_support)
                .typeface(mIntroLight, mIntroLight)
                .customView(R.layout.dialog_contact_yo_voy, false)
                .positiveText(R.string.close)
                .titleColorRes(R.color.color_accent)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        View view = contactDialog.getCustomView();
        if (view != null) {

            TextView tvContact = (TextView) view.findViewById(R.id.tv_contact);
            TextView tvContactNumber = (TextView) view.findViewById(R.id.tv_contact_number);
            TextView tvWriteUs = (TextView) view.findViewById(R.id.tv_write_us);
            TextView tvWriteUsMail = (TextView) view.findViewById(R.id.tv_write_us_mail);

            tvContact.setTypeface(mIntroLight);
            tvContactNumber.setTypeface(mIntroLight);
            tvWriteUs.setTypeface(mIntroLight);
            tvWriteUsMail.setTypeface(mIntroLight);

            // The phone and email rows route their clicks to onClick, and the dialog stays open
            // while they act.
            tvContactNumber.setOnClickListener(this);
            tvWriteUsMail.setOnClickListener(this);
        }
        contactDialog.show();
    }

    /**
     * Handle permission results
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults) {
        // Forwarded to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied on
        // this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Matches the request code passed in callToLocation.
        if (requestCode == Utils.REQUEST_CODE_CALL_PERMISSION) {
            callPhone();
        }
    }

    /**
     * A denial does nothing here; tapping the number again runs callToLocation, which checks and
     * requests once more.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @SuppressLint("MissingPermission")
    private void callToLocation() {
        // A granted request arrives later through onPermissionsGranted under the same request code
        // and places the call there.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            // Already have permission, do the thing
            callPhone();

        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    Utils.REQUEST_CODE_CALL_PERMISSION, Manifest.permission.CALL_PHONE);
        }
    }

    private void callPhone() {
        // Spaces are stripped from the resource number before the tel: URI is built, so "12 34 56"
        // becomes tel:123456. ACTION_CALL dials directly instead of opening the dialer, which is
        // why CALL_PHONE is required.
        String phone = getString(R.string.call_us_number)
                .replace(" ", "");
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle bundle) {

        // Every loader created here shows the progress dialog. Info results dismiss it a second
        // later and failures dismiss it at once. Login loaders leave it showing and chain into the
        // social info loader, whose result dismisses it.
        showProgressDialog();

        BaseLoader loader = null;

        switch (id) {
            case LOADER_USER_INFO:
            case LOADER_USER_INFO_SOCIAL:
                loader = new GetUserInfoLoader(this);
                break;
            case LOADER_LOGIN_GOOGLE:
                // Login loaders read the provider token from the bundle built in updateUIGoogle or
                // updateUIFacebook, defaulting to an empty string.
                String tokenGoogle = bundle.getString("social_token", "");
                loader = new LoginGoogleLoader(this, tokenGoogle);
                break;
            case LOADER_LOGIN_FACEBOOK:
                String tokenFacebook = bundle.getString("social_token", "");
                loader = new LoginFacebookLoader(this, tokenFacebook);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        switch (loaderId) {
            case LOADER_USER_INFO:
                loadUserInfo(result);
                dismissProgressDialogPostDelayed();
                break;
            case LOADER_LOGIN_GOOGLE:
            case LOADER_LOGIN_FACEBOOK:
                // After either provider's login succeeds, user info is fetched under the social
                // id, so the result goes to the branch below rather than to the plain header
                // refresh.
                getSupportLoaderManager().restartLoader(LOADER_USER_INFO_SOCIAL, null, this).forceLoad();
                break;
            case LOADER_USER_INFO_SOCIAL:
                // The phone list decides the path. At least one phone keeps the user here as
                // registered. An empty list opens the map screen in create-account mode, with the
                // whole info bundle as extras, and then finishes this activity.
                ArrayList<Phone> phoneArrayList = (ArrayList<Phone>) result.get("phones");

                if(phoneArrayList.size() > 0){
                    // reload is false because the user info was just loaded. Passing true would
                    // restart LOADER_USER_INFO and fetch the same data again. The registered
                    // header goes in first, so the name lands in it.
                    invalidateNavigation(false);
                    loadUserInfo(result);
                }else{
                    Intent intentCreateAccount = new Intent(this, ServiceLocationMapActivity.class);
                    intentCreateAccount.putExtra("activity_starter_integer", ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT);
                    intentCreateAccount.putExtras(result);
                    startActivity(intentCreateAccount);
                    finish();
                }
                dismissProgressDialogPostDelayed();
                break;
        }
    }

    private void dismissProgressDialogPostDelayed() {
        // The dismissal runs one second later through a Handler tied to the calling thread's
        // looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                dismissProgressDialog();
            }
        }, 1000);
    }

    private void loadUserInfo(Bundle result) {
        // Looked up in the header itself, which may not be laid out into the drawer yet.
        TextView tvProfileName = (TextView) ((NavigationView) findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.tv_profile_name_drawer);
        // Nothing is applied when the result is null or the current header has no name view.
        if (result != null && tvProfileName != null) {

            // Stored even when no clients fragment is showing, so goToFragment can pass it later.
            birthDate = result.getString("birthdate");

            String avatarURL = result.getString("avatar_url", "");

            Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.frame_fragment);

            if (fragment != null && fragment instanceof ClientsFragment) {
                ((ClientsFragment) fragment).setBirthDate(birthDate);
            }

            // The names are joined with one space, so first_name "A" and last_name "B" give "A B".
            String fullName = result.getString("first_name") + " " +
                    result.getString("last_name");
            tvProfileName.setText(fullName);
            setProfileImage(avatarURL);
        }
    }

    /**
     * Loads the same URL twice, once circle-cropped for the picture and once blurred for the
     * background, into views found by id in this activity. A null or empty URL, or a missing view,
     * leaves the current images untouched.
     */
    public void setProfileImage(String avatarURL) {
        AppCompatImageView ivProfilePictureNavDrawer = (AppCompatImageView) findViewById(R.id.iv_profile_picture_drawer);
        AppCompatImageView ivProfilePictureBluredNavDrawer = (AppCompatImageView) findViewById(R.id.iv_profile_picture_blured_drawer);

        if (avatarURL != null && avatarURL.length() > 0 &&
                ivProfilePictureNavDrawer != null && ivProfilePictureBluredNavDrawer != null) {
            Picasso.with(this)
                    .load(avatarURL)
                    .transform(new CircleTransformation())
                    .into(ivProfilePictureNavDrawer);

            Picasso.with(this)
                    .load(avatarURL)
                    .transform(new BlurTransformation(this))
                    .into(ivProfilePictureBluredNavDrawer);
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        // Failures dismiss the dialog immediately and show nothing else here, so a failed social
        // login ends without a message.
        dismissProgressDialog();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        dismissProgressDialog();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // Every other result, including the Facebook login activity's, goes to
            // callbackManager, which is what triggers the callback registered in onCreate.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());

        if (result.isSuccess()) {
            // Signed in successfully, log in with the Google token.
            GoogleSignInAccount acct = result.getSignInAccount();
            updateUIGoogle(acct);
        } else {
            // Sign-in failed or was cancelled.
            showLoginError();
        }
    }

    private void signOutGoogle() {
        // The sign-out result is not inspected.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {

                    }
                });
    }

    private void showLoginError() {
        // Shown both when Google sign-in is cancelled and when it fails.
        Toast.makeText(this, R.string.error_cancelled_login, Toast.LENGTH_SHORT).show();
    }

    private void updateUIFacebook(Profile profile) {

        // Both a current access token and a profile are required; without either, nothing happens
        // and no loader starts.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null;

        if (isLoggedIn && profile != null) {
            String token = accessToken.getToken();

            Bundle bundle = new Bundle();
            bundle.putString("social_token", token);
            getSupportLoaderManager().restartLoader(LOADER_LOGIN_FACEBOOK, bundle, this).forceLoad();
            // The Facebook SDK session is logged out right after the token string goes into the
            // bundle, and the loader works from that copy.
            LoginManager.getInstance().logOut();
        }
    }

    private void updateUIGoogle(GoogleSignInAccount account) {

        // The id token exists because gso in onCreate requested one for the server client id; it
        // is the token the Google login loader sends.
        String token = account.getIdToken();

        Bundle bundle = new Bundle();
        bundle.putString("social_token", token);

        getSupportLoaderManager().restartLoader(LOADER_LOGIN_GOOGLE, bundle, this).forceLoad();
    }
    private void signInGoogle() {
        // The result comes back to onActivityResult under RC_SIGN_IN.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // With enableAutoManage the client connects as the activity starts, so any Google account
        // the client holds is signed out on each start.
        signOutGoogle();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
