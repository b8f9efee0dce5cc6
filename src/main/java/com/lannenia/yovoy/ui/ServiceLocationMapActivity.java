/*
 * Runs the app's main screen: a navigation drawer, a toolbar with search and edit buttons, and a
 * content frame whose fragment changes with drawer choices, starting with the map. onCreate wires
 * Facebook and Google sign-in, the drawer toggle and, for registered users, an app-version check.
 * onPostCreate reads the launch extras and shows the map, and onResume rebuilds the drawer for
 * guest or registered mode. Loader ids drive the network flow through onCreateLoader and
 * onSuccess. A social login chains into a user-info request, whose phone list decides between
 * filling the drawer profile and relaunching this activity to finish creating the account.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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
import android.support.v4.view.GravityCompat;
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
import com.lannenia.yovoy.network.loaders.ValidateAppVersionLoader;
import com.lannenia.yovoy.util.BlurTransformation;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Main activity of the app. Contains a google map and other fragments depending on the navigation
 * menu selection.
 */
public class ServiceLocationMapActivity extends BaseLoadingActivity
        implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        EasyPermissions.PermissionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        ServiceLocationMapFragment.OnSearchPerformed {

    /**
     * Ids passed to restartLoader. onCreateLoader and onSuccess both switch on them, so each value
     * must stay distinct.
     */
    private final static int LOADER_VALIDATE_APP_VERSION = 0;
    private final static int LOADER_USER_INFO = 1;

    /**
     * LOADER_USER_INFO_SOCIAL builds the same GetUserInfoLoader as LOADER_USER_INFO. Only
     * onSuccess treats the two differently: the social id runs after a login and can redirect to
     * account creation.
     */
    private final static int LOADER_LOGIN_GOOGLE = 2;
    private final static int LOADER_LOGIN_FACEBOOK = 3;
    private final static int LOADER_USER_INFO_SOCIAL = 4;


    private static final String TAG = "ServiceLocationMapActivity";
    /**
     * These values are set from intent extras in onPostCreate and handed to
     * ServiceLocationMapFragment.newInstance when the map is shown. When the "sex" extra is
     * absent, gender is -1.
     */
    private int gender;
    private String email;
    private String name;
    private String lastName;
    /**
     * Comes from the "activity_starter_integer" extra and defaults to 0. onSuccess relaunches this
     * activity with ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT in this extra.
     */
    private int startedByActivity;
    /**
     * Defaults to true when the extra is missing. When it is false, onPostCreate blanks email.
     */
    private boolean isValidEmailFacebook;
    /**
     * Filled only by addAll in onPostCreate. Locals with the same name in onPostCreate and
     * onSuccess shadow this field.
     */
    final ArrayList<Phone> phoneArrayList= new ArrayList<>();

    //Buttons
    private AppCompatImageButton btnEditProfile;
    /**
     * Its visibility also marks whether the map fragment is showing, because goToFragment returns
     * early on that. The R.id.has_address_searched tag records whether an address is currently
     * set.
     */
    private AppCompatButton btnSearch;

    //Facebook
    private CallbackManager callbackManager;

    //Google
    private static final int RC_SIGN_IN = 9001;
    /**
     * enableAutoManage ties connecting and disconnecting to the activity lifecycle. Because
     * connection callbacks point here, each connection runs onConnected, which signs out.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //***Facebook***
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Receives every activity result whose request code is not RC_SIGN_IN; onActivityResult
        // forwards them here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    private ProfileTracker mProfileTracker;

                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // Right after login the SDK may not have a cached profile yet. In that
                        // case a tracker waits for the first profile change and then continues
                        // with the new profile.
                        Profile profile = Profile.getCurrentProfile();
                        if (profile == null)
                        {
                            mProfileTracker = new ProfileTracker()
                            {
                                @Override
                                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                    // Tracking stops before the UI update, so later profile
                                    // changes cannot start another Facebook login loader.
                                    mProfileTracker.stopTracking();
                                    updateUIFacebook(currentProfile);
                                }
                            };
                            mProfileTracker.startTracking();

                        }else
                        {
                            updateUIFacebook(profile);
                        }
                    }

                    // A cancelled or failed Facebook login is ignored: no loader starts and the
                    // drawer stays unchanged.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });
        //***End Facebook***

        setContentView(R.layout.activity_service_location_map_navigation);
        // This button is never clicked directly by this class's flow. The guest menu item
        // nav_register_facebook triggers it through performClick, and the "email" read permission
        // asks Facebook for the user's email.
        final LoginButton loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
        loginButton.setReadPermissions("email");


        //***Google***
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_server_client_id))
                .build();

        // The Google sign-in options request the email and an ID token for the server client id.
        // updateUIGoogle later sends that ID token to the Google login loader.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .build();


        //***end Google***

        //***Toolbar***
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(mainToolbar);


        btnEditProfile = (AppCompatImageButton)findViewById(R.id.btn_edit_profile);

        //***navigation Drawer****
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The default drawer indicator is disabled and replaced by a custom drawable. Because of
        // that, the toolbar navigation click listener below has to open and close the drawer
        // itself.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, mainToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        //hamburger close btn
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setHomeAsUpIndicator(R.drawable.gen_menu_btn_off);

        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is only partly open, so a tap
                // during the slide closes it.
                if (drawer.isDrawerVisible(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);

                } else {
                    drawer.openDrawer(Gravity.START);
                }
            }
        });

        // Applies the indicator settings above to the toolbar.
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        //End NavigationDrawer

        //Listeners

        btnEditProfile.setOnClickListener(this);

        btnSearch = (AppCompatButton)findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(this);
        // The tag starts as false, meaning no address has been searched yet.
        btnSearch.setTag(R.id.has_address_searched, false);

        // onResume runs after onCreate, and invalidateNavigation clears and re-inflates the menu,
        // which drops any checked state. The check is therefore posted 700 ms later so it lands on
        // the new menu. findItem returns null if the current menu has no such item.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_main_menu);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }, 700);

        // The version check runs only for registered users and only when Utils.validatedAppUpdate
        // is false. The flag is then reset to false in every case, so the next creation of this
        // activity checks again unless the flag is set to true in between.
        if(!NetworkUtils.isGuest(this)) {
            if(!Utils.validatedAppUpdate) {
                getSupportLoaderManager().restartLoader(LOADER_VALIDATE_APP_VERSION, null, this).forceLoad();
            }
        }
        Utils.validatedAppUpdate = false;

        // The tutorial button stays visible until it is tapped. The tap hides it and saves
        // setShowTutorialMap(false), so the button does not appear again.
        if(NetworkUtils.showTutorialMap(this)){
            final AppCompatButton btnTutorial = (AppCompatButton)findViewById(R.id.btn_tutorial) ;
            btnTutorial.setVisibility(View.VISIBLE);
            btnTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnTutorial.setVisibility(View.INVISIBLE);
                    NetworkUtils.setShowTutorialMap(false, ServiceLocationMapActivity.this);
                }
            });
        }

    }

    /**
     * Callback from the map fragment. It restores the hint text, removes the right-side close icon
     * and sets the tag back to false. Unlike setSearch, it does nothing when btnSearch is null.
     */
    @Override
    public void clearSearch() {
        //set searched address
        if(btnSearch != null ) {
            btnSearch.setText(R.string.search_hint_neighborhood);
            btnSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            btnSearch.setTag(R.id.has_address_searched, false);
        }
    }

    /**
     * Shows the chosen address and adds the close icon on the right. The tag is set to true, which
     * marks that a search is active.
     */
    @Override
    public void setSearch(String addressName) {
        //set searched address
        btnSearch.setText(addressName);
        btnSearch.setTag(R.id.has_address_searched, true);
        btnSearch.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.inicio_cerrarbusqueda_btn, 0);
    }


    /**
     * Runs after onCreate and onStart, so the extras are read before goToFragment needs them. It
     * always finishes by asking goToFragment for the map.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            startedByActivity = bundle.getInt("activity_starter_integer",0);
            isValidEmailFacebook = bundle.getBoolean("facebook_valid_email", true);
            email = bundle.getString("email", "");

            if(!isValidEmailFacebook){
                email = "";
            }

            name = bundle.getString("first_name", "");
            lastName = bundle.getString("last_name", "");
            gender = bundle.getInt("sex", -1);

            // This is an unchecked cast of the "phones" extra. Only a non-null, non-empty list is
            // copied into the field.
            ArrayList<Phone> phoneArrayList = (ArrayList<Phone>)bundle.get("phones");

            if (phoneArrayList!=null && phoneArrayList.size() >0 ){
                this.phoneArrayList.addAll(phoneArrayList);
            }
        }

        goToFragment(R.id.nav_main_menu);
    }

    ///////////////////////Loaders///////////////////////////

    @Override
    public Loader<Bundle> onCreateLoader(int id, final Bundle args) {
        // Every loader shows the progress dialog when it is created. The login branches of
        // onSuccess do not dismiss it; the chained social user-info loader shows it again and
        // dismisses it later.
        showProgressDialog();
        BaseLoader loader=null;

        // Ids without a case here leave loader null, and null is returned.
        switch (id) {
            case LOADER_VALIDATE_APP_VERSION:
                loader = new ValidateAppVersionLoader(this);
                break;
            case LOADER_USER_INFO:case LOADER_USER_INFO_SOCIAL:
                loader = new GetUserInfoLoader(this);
                break;
            case LOADER_LOGIN_GOOGLE:
                // The token comes from the bundle built by updateUIGoogle or updateUIFacebook.
                // These two ids therefore need non-null args, and a missing token becomes "".
                String tokenGoogle = args.getString("social_token", "");
                loader = new LoginGoogleLoader(this, tokenGoogle);
                break;
            case LOADER_LOGIN_FACEBOOK:
                String tokenFacebook = args.getString("social_token", "");
                loader = new LoginFacebookLoader(this, tokenFacebook);
                break;
        }

        return loader;
    }

    /**
     * Handles a successful loader result. Each branch decides when the progress dialog goes away:
     * the version and user-info branches dismiss it after a delay, and the login branches leave it
     * to the next loader.
     */
    @Override
    protected void onSuccess(Bundle result, int loaderId) {

        switch (loaderId) {
            case LOADER_VALIDATE_APP_VERSION:
                dismissProgressDialogPostDelayed();
                // A missing "app_requires_update" key counts as false, so no dialog is shown.
                boolean shouldUpgradeVersion = result.getBoolean("app_requires_update", false);
                if(shouldUpgradeVersion){
                    showDialogUpgradeVersion();
                }
                break;
            case LOADER_USER_INFO:
                loadUserInfo(result);
                dismissProgressDialogPostDelayed();

                break;
            // Both social logins continue the same way. They request user info with no args, and
            // the LOADER_USER_INFO_SOCIAL case then picks the next step.
            case LOADER_LOGIN_GOOGLE:case LOADER_LOGIN_FACEBOOK:
                //Get info, (complete) register or go map
                getSupportLoaderManager().restartLoader(LOADER_USER_INFO_SOCIAL, null, this).forceLoad();
                break;
            case LOADER_USER_INFO_SOCIAL:
                //Valid if go map or register completion
                ArrayList<Phone> phoneArrayList = (ArrayList<Phone>)result.get("phones");
                // A non-empty phone list means registration is complete. The drawer is rebuilt as
                // registered with reload=false, so no second user-info request starts. The order
                // matters because loadUserInfo reads header 0, which invalidateNavigation
                // replaces.
                if(phoneArrayList.size() >0 ){
                    //Load user info navigation drawer (the registered header first, then its name)
                    invalidateNavigation(false);
                    loadUserInfo(result);
                }else{
                    //If don't have a phone and user info register is incomplete, go to register
                    Intent intentCreateAccount = new Intent(this, ServiceLocationMapActivity.class);
                    intentCreateAccount.putExtra("activity_starter_integer",ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT);
                    intentCreateAccount.putExtras(result);
                    startActivity(intentCreateAccount);
                    finish();
                }
                dismissProgressDialogPostDelayed();
                break;
        }
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume re-reads guest or registered state. For registered users it
        // also starts a fresh user-info fetch, because reload is true here.
        invalidateNavigation(true);
    }

    @SuppressLint("InflateParams")
    private void invalidateNavigation(boolean reload) {
        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = null;
        int menu;
        if(NetworkUtils.isGuest(this)) {
            // Inflated with no parent, hence the InflateParams suppression; NavigationView
            // attaches the view in addHeaderView.
            headerView = LayoutInflater.from(this).inflate(R.layout.nav_header_guest, null);
            menu = R.menu.activity_map_drawer_guest;
        } else {
            headerView = LayoutInflater.from(this).inflate(R.layout.nav_header_registered, null);
            AppCompatButton btnSeeProfile = (AppCompatButton) headerView.findViewById(R.id.btn_see_profile);
            btnSeeProfile.setOnClickListener(this);
            menu = R.menu.activity_map_drawer_registered;
            if(reload) {
                getSupportLoaderManager().restartLoader(LOADER_USER_INFO, null, this).forceLoad();
            }
        }

        if(headerView != null) {
            // The old header must be removed before the new one is added, or both headers would
            // stack in the drawer.
            navigationView.removeHeaderView(navigationView.getHeaderView(0));
            navigationView.getMenu().clear();
            navigationView.addHeaderView(headerView);
            navigationView.inflateMenu(menu);
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does the default back
        // handling run.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Used when the profile is shown. The profile is not a menu item, so every item is unchecked.
     * The findItem results are dereferenced, so each listed id must exist in the current menu. The
     * only caller path is the profile button in the registered header.
     */
    private void closeDrawer() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        final NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        //menu items
        navigationView.getMenu().findItem(R.id.nav_main_menu).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_my_orders).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_my_addresses).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_payment_methods).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_customer_support).setChecked(false);
        navigationView.getMenu().findItem(R.id.nav_terms_conditions).setChecked(false);

    }

    /**
     * Returning false leaves the item unchecked and the drawer open. That happens for actions that
     * leave the screen or open a dialog. Fragment switches and the guest social sign-ins fall
     * through to close the drawer and return true.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if(NetworkUtils.isGuest(this)) {
            // Guest mode: nav_exit opens login and finishes this activity.
            if (id == R.id.nav_exit) {
                goToLogin();
                return false;
            } else if (id == R.id.nav_tutorial) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                return false;
            } else if (id == R.id.nav_create_account) {
                Intent intentCreateAccount = new Intent(this, CreateAccountActivity.class);
                startActivity(intentCreateAccount);
                return false;
            } else if (id == R.id.nav_register_gmail) {
                // The Google sign-in result comes back in onActivityResult under RC_SIGN_IN.
                signInGoogle();
            } else if (id == R.id.nav_register_facebook) {
                // The Facebook result reaches the FacebookCallback registered in onCreate through
                // callbackManager.
                LoginButton loginButton = (LoginButton) findViewById(R.id.btn_login_facebook);
                if(loginButton != null){
                    loginButton.performClick();
                }
            }
        } else {
            // Registered mode: any id other than support, logout and tutorial is handed to
            // goToFragment.
            if (id != R.id.nav_customer_support && id != R.id.nav_logout && id != R.id.nav_tutorial) {
                goToFragment(id);
            } else {
                switch (id) {
                    case R.id.nav_customer_support:
                        showDialogContact();
                        return false;
                    case R.id.nav_logout:
                        showDialogConfirmLogout();
                        return false;
                    case R.id.nav_tutorial:
                        Intent intent = new Intent(this, TutorialActivity.class);
                        startActivity(intent);
                        return false;
                }
            }
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Switches the content frame. A visible btnSearch means the map is already shown, so choosing
     * the main menu again does not recreate it. The title color and both toolbar buttons are reset
     * first, and each case turns back on what it needs.
     */
    private void goToFragment(int id) {
        if(btnSearch.getVisibility() == View.VISIBLE && id == R.id.nav_main_menu){
            return;
        }

        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        setToolbarTitleColor(R.color.actionbar_text_color);
        btnEditProfile.setVisibility(View.INVISIBLE);
        btnSearch.setVisibility(View.INVISIBLE);

        switch (id){
            // The profile comes from the header button rather than a menu item. This case closes
            // the drawer itself and shows the edit button, which forwards to ProfileFragment.
            case R.id.btn_see_profile:
                setToolbarTitleColor(R.color.white);
                setTitle(R.string.profile_section);
                fragment = ProfileFragment.newInstance();
                closeDrawer();
                btnEditProfile.setVisibility(View.VISIBLE);
                break;
            case R.id.nav_main_menu:
                btnEditProfile.setVisibility(View.GONE);
                btnSearch.setVisibility(View.VISIBLE);
                setTitle("");
                // Passes the starter values read in onPostCreate, so the map gets the launch
                // extras, including account-creation mode.
                fragment = ServiceLocationMapFragment.newInstance(startedByActivity, isValidEmailFacebook,email,name,lastName,gender,phoneArrayList);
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
        // For an id with no case, fragment stays null and the frame keeps its current fragment.
        if (fragment != null) {
            ft.replace(R.id.frame_fragment, fragment);
            ft.commit();
        }
    }

    /**
     * One listener serves the toolbar edit button, the header profile button and the contact
     * dialog's text views. Any other view that uses this activity as its listener is forwarded to
     * the map fragment, but only while the map is the current fragment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_contact_number:
                callToLocation();
                break;
            case R.id.tv_write_us_mail:
                final String email = getString(R.string.write_us_mail);
                // ACTION_SENDTO with a mailto: URI matches only email apps. The resolveActivity
                // check shows an error snack instead of failing when no such app exists.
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
                //Get actual visible fragment
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
                if (fragment != null) {
                    if (fragment instanceof ProfileFragment) {
                        ((ProfileFragment) fragment).onEditProfileClicked();
                    }
                }
                break;
            default:
                Fragment fragmentMap = getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
                if (fragmentMap != null) {
                    if (fragmentMap instanceof ServiceLocationMapFragment) {
                        ((ServiceLocationMapFragment) fragmentMap).onClick(v);
                    }
                }
                break;
        }
    }

    private void goToLogin() {
        // finish() removes this screen, so pressing back from login does not return here.
        Utils.goToLogin(this);
        finish();
    }

    private void showDialogConfirmLogout() {
        // Logout only happens on the positive button, which goes to login. Cancel just dismisses
        // the dialog.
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
        // The font is loaded from assets each time the dialog opens and is applied to the title,
        // the content and the four text views.
        Typeface mIntroLight = Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueLight.ttf");
        // customView with false means the layout is not wrapped in a scroll view. The number and
        // mail text views use this activity as their listener, so taps land in onClick.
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
        // getCustomView is null-checked before its text views are looked up.
        if(view != null) {
            TextView tvContact = (TextView) view.findViewById(R.id.tv_contact);
            TextView tvContactNumber = (TextView) view.findViewById(R.id.tv_contact_number);
            TextView tvWriteUs = (TextView) view.findViewById(R.id.tv_write_us);
            TextView tvWriteUsMail = (TextView) view.findViewById(R.id.tv_write_us_mail);
            tvContact.setTypeface(mIntroLight);
            tvContactNumber.setTypeface(mIntroLight);
            tvWriteUs.setTypeface(mIntroLight);
            tvWriteUsMail.setTypeface(mIntroLight);
            tvContactNumber.setOnClickListener(this);
            tvWriteUsMail.setOnClickListener(this);
        }

        contactDialog.show();
    }

    //region Permission Methods
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // REQUEST_CODE_CALL_PERMISSION is the CALL_PHONE request; the hosted map fragment asks for location here too.
        if (requestCode == Utils.REQUEST_CODE_CALL_PERMISSION)
            callPhone();
    }

    /**
     * When permission is denied, no call is placed and no message is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //Do nothing
    }
    //endregion

    private void callToLocation() {
        // Calls right away when CALL_PHONE is already held. Otherwise it requests the permission
        // with a rationale, and the grant comes back through onPermissionsGranted with
        // REQUEST_CODE_CALL_PERMISSION.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            callPhone();
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.rationale_call),
                    Utils.REQUEST_CODE_CALL_PERMISSION,
                    Manifest.permission.CALL_PHONE);
        }
    }

    private void callPhone() {
        try {
            // Spaces are removed so the tel: URI holds only the digits; for example, "55 1234
            // 5678" becomes "5512345678".
            String phone = getString(R.string.call_us_number).replace(" ", "");

            // ACTION_CALL dials with no confirmation and needs CALL_PHONE. A SecurityException is
            // only printed, so no call and no message result.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phone));
            startActivity(callIntent);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    //Progress Dialog
    private void dismissProgressDialogPostDelayed() {
        // Posts to the main thread so the dialog stays up one more second after the result is
        // applied.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, 1000);
    }


    /**
     * Fills header 0's name view from the result. Missing name values are read with getString and
     * no default. A missing "avatar_url" becomes "", which makes setProfileImage skip loading.
     */
    private void loadUserInfo(Bundle result) {
        // Looked up in the header itself, which may not be laid out into the drawer yet.
        TextView tvProfileName = (TextView) ((NavigationView) findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.tv_profile_name_drawer);

        if(result != null && tvProfileName != null) {
            String avatarURL = result.getString("avatar_url", "");
            String fullName = result.getString("first_name") + " " + result.getString("last_name");

            tvProfileName.setText(fullName);
            setProfileImage(avatarURL);
        }
    }

    /**
     * Loads the same URL twice with Picasso: once circle-cropped and once blurred, into the two
     * drawer image views. Loading is skipped when the URL is null or empty, or when either view is
     * not found.
     */
    public void setProfileImage(String avatarURL) {
        AppCompatImageView ivProfilePictureNavDrawer = (AppCompatImageView) findViewById(R.id.iv_profile_picture_drawer);
        AppCompatImageView ivProfilePictureBluredNavDrawer = (AppCompatImageView) findViewById(R.id.iv_profile_picture_blured_drawer);
        //Load avatar
        if (avatarURL != null && avatarURL.length() > 0 && ivProfilePictureNavDrawer != null && ivProfilePictureBluredNavDrawer != null) {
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
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are only logged.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Requests with RC_SIGN_IN go to Google handling. Every other request code is forwarded to
     * Facebook's callbackManager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            // Pass the activity result back to the Facebook SDK
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        // A successful result sends the account's ID token on to the login loader. A failed or
        // cancelled sign-in shows the same toast.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            updateUIGoogle(acct);
        } else {
            // Sign in failed or was cancelled, show an error.
            showLoginError();
        }
    }

    private void signOutGoogle() {
        // The sign-out result is ignored; the callback is empty.
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                    }
                });
    }

    private void showLoginError() {
        Toast.makeText(this, R.string.error_cancelled_login, Toast.LENGTH_SHORT).show();
    }


    /**
     * A login loader starts only when both a current access token and a profile exist; otherwise
     * nothing happens. The token is placed under "social_token", which onCreateLoader reads back.
     */
    private void updateUIFacebook(Profile profile) {
        // Check if user is already logged in
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null;

        if(isLoggedIn && profile != null) {
            String token = accessToken.getToken();

            Bundle bundle = new Bundle();
            bundle.putString("social_token", token);

            getSupportLoaderManager().restartLoader(LOADER_LOGIN_FACEBOOK, bundle, this).forceLoad();

            // Log out of Facebook once the token has been handed to the loader
            LoginManager.getInstance().logOut();
        }
    }

    private void updateUIGoogle(GoogleSignInAccount account) {
        // The ID token exists because requestIdToken was set in onCreate. It is sent under
        // "social_token" to LOADER_LOGIN_GOOGLE.
        String token = account.getIdToken();
        Bundle bundle = new Bundle();
        bundle.putString("social_token", token);

        getSupportLoaderManager().restartLoader(LOADER_LOGIN_GOOGLE, bundle, this).forceLoad();
    }

    private void signInGoogle() {
        // The result comes back under RC_SIGN_IN, which onActivityResult matches.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        signOutGoogle();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        dismissProgressDialog();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        dismissProgressDialog();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. The positive button opens the
     * store page for this package, and Cancel dismisses the dialog.
     */
    private void showDialogUpgradeVersion() {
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
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        String appPackageName = getPackageName();
                        try {
                            // Tries the market: URI first. If no app handles it,
                            // ActivityNotFoundException switches to the store's web URL for the
                            // same package.
                            intent.setData(Uri.parse("market://details?id=" + appPackageName));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            startActivity(intent);
                        }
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
}
