/*
 * Drives the account and sign-in screens through AppHarness helpers: an activity is launched, its
 * controls are clicked or typed into, and the intent it starts is read back with nextStarted or
 * waitForStart and launched in turn, as the system would. Assertions check the started component,
 * its extras and flags, the session flags kept by NetworkUtils, and snackbar, toast, dialog or
 * field-error texts. Loader results arrive asynchronously, so checks on them poll with waitUntil
 * or waitForLoaders. The server accounts differ by profile state: one complete, one missing
 * registration data, one Google and one Facebook account without a valid email.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.fragment.ServiceLocationMapFragment;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.LoginFacebookLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Accounts and sign-in: terms on first run, the update prompt on the map, e-mail, Google and Facebook
 * sign-in, password recovery, guests, account creation, logout and an expired session.
 */
public class AccountJobsTest extends AppHarness {

    /**
     * Fine location is granted before each test, so every map screen the tests open can use it.
     */
    @Before
    public void freshProcess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void firstRunShowsTheTermsThenWelcome() {
        // With the terms flag cleared, Welcome finishes at once and starts the terms screen in its
        // place.
        NetworkUtils.setReadTermsService(false, context);
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        assertTrue(welcome.isFinishing());
        Intent terms = nextStarted(welcome);
        assertEquals(ToSRegisterActivity.class.getName(), terms.getComponent().getClassName());

        // Ticking the accept box alone stores the flag and finishes the terms screen; the intent
        // it starts brings back a Welcome that stays open and shows its login buttons once its
        // loaders settle.
        ToSRegisterActivity tos = launch(ToSRegisterActivity.class, terms);
        ((CompoundButton) tos.findViewById(R.id.check_accept_terms_conditions)).setChecked(true);
        assertTrue(NetworkUtils.hasReadTermsService(context));
        assertTrue(tos.isFinishing());
        WelcomeActivity again = launch(WelcomeActivity.class, nextStarted(tos));
        waitForLoaders(again);
        assertFalse(again.isFinishing());
        assertNotNull(again.findViewById(R.id.btn_login_email));
    }

    @Test
    public void mapPromptsTheUpdateToRegisteredUsersOnceWelcomeIsPast() {
        // The server reports app version 2, the value this test needs for the update prompt.
        SERVER.setAppVersion(2);
        // Declining at Welcome spares the user a second prompt on the map opened next.
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // waitUntil polls until a dialog with the update text is showing; its negative button
        // declines.
        waitUntil(AccountJobsTest::updatePromptShowing);
        shownDialog(R.string.rationale_app_update).getActionButton(DialogAction.NEGATIVE).performClick();
        signIn("ana@example.com");
        // The first map after the declined prompt finishes its loaders without prompting; the
        // second map launch does prompt, so the decline covers one map only.
        ServiceLocationMapActivity first = launch(ServiceLocationMapActivity.class);
        waitForLoaders(first);
        assertFalse(updatePromptShowing());

        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class);
        waitUntil(AccountJobsTest::updatePromptShowing);
        shownDialog(R.string.rationale_app_update).getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = nextStarted(map);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lannenia.yovoy", store.getDataString());
    }

    @Test
    public void emailLoginWithCompleteProfileOpensTheMapHome() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        waitForLoaders(welcome);
        // The click starts LoginActivity; the helper launches that exact intent.
        click(welcome, R.id.btn_login_email);
        LoginActivity login = launch(LoginActivity.class, nextStarted(welcome));
        logIn(login, "ana@example.com", "secret123");

        // waitForStart waits until the login result starts the next screen; CLEAR_TASK removes the
        // sign-in screens from the back stack, and the phones extra carries the profile's phone
        // list.
        Intent home = waitForStart(login);
        assertEquals(ServiceLocationMapActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ArrayList<Phone> phones = home.getParcelableArrayListExtra("phones");
        assertEquals("5512345678", phones.get(0).getPhoneNumber());
        assertFalse(NetworkUtils.isLoggedViaSocial(context));

        // The drawer header name is filled asynchronously, so it is polled; a logout item marks
        // the registered drawer.
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class, home);
        waitUntil(() -> "Ana López".equals(drawerName(map)));
        assertNotNull(navigation(map).getMenu().findItem(R.id.nav_logout));
    }

    @Test
    public void loginChecksItsFieldsAndReportsWrongPassword() {
        LoginActivity login = launch(LoginActivity.class);
        // "ana@" is not a valid email and the password is empty, so one click shows the general
        // snackbar and both field errors without a request.
        type(login, R.id.et_email, "ana@");
        click(login, R.id.btn_login_email);
        assertEquals(login.getString(R.string.error_all_fields_required), snackText(login));
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.til_email));
        assertEquals(login.getString(R.string.error_password_min_lenght), error(login, R.id.til_password));

        // The server's message for wrong credentials is shown verbatim, nothing is started, and
        // the session stays guest.
        logIn(login, "ana@example.com", "wrongpass");
        waitUntil(() -> "No es posible iniciar sesión con las credenciales proporcionadas.".equals(snackText(login)));
        assertNull(nextStarted(login));
        assertTrue(NetworkUtils.isGuest(context));
    }

    @Test
    public void forgotPasswordSendsTheRecoveryMail() {
        LoginActivity login = launch(LoginActivity.class);
        // An unknown address shows the server's refusal; a known one shows recovery_success.
        recoverPassword(login, "nadie@example.com");
        waitUntil(() -> "No hay una cuenta registrada con ese correo.".equals(snackText(login)));

        recoverPassword(login, "ana@example.com");
        waitUntil(() -> login.getString(R.string.recovery_success).equals(snackText(login)));
    }

    @Test
    public void googleSignInFromLoginOpensTheMapHome() {
        LoginActivity login = launch(LoginActivity.class);
        // A cancelled account picker signs nobody in.
        click(login, R.id.btn_login_google);
        // finishGoogleSignIn hands the account picker's result back; RESULT_CANCELED with no data
        // shows error_cancelled_login as a toast.
        finishGoogleSignIn(login, Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.error_cancelled_login), ShadowToast.getTextOfLatestToast());
        assertTrue(NetworkUtils.isGuest(context));

        click(login, R.id.btn_login_google);
        // An OK result with an empty intent suffices: the server's Google account is signed in,
        // stored as user 5 and flagged as a social login.
        finishGoogleSignIn(login, Activity.RESULT_OK, new Intent());

        Intent home = waitForStart(login);
        assertEquals(ServiceLocationMapActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("gina@example.com", home.getStringExtra("email"));
        assertEquals(5L, NetworkUtils.getUserId(context));
        assertTrue(NetworkUtils.isLoggedViaSocial(context));
    }

    @Test
    public void facebookSignInFromLoginLeadsToRegistrationWithoutEmail() {
        LoginActivity login = launch(LoginActivity.class);
        // Facebook sign-in needs no picker result; the server's account has no valid email, so the
        // map opens for registration with starter 2, facebook_valid_email false and the first
        // name, and login finishes.
        click(login, R.id.btn_login_facebook);

        Intent map = waitForStart(login);
        assertEquals(ServiceLocationMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra(LoginActivity.ACTIVITY_STARTER_INT, 0));
        assertFalse(map.getBooleanExtra("facebook_valid_email", true));
        assertEquals("Fer", map.getStringExtra("first_name"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void guestMapOffersSignInAndAccountCreationInItsDrawer() {
        // Version 2 again, to show that guests are not prompted.
        SERVER.setAppVersion(2);
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class);
        waitForLoaders(map);
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.frame_fragment) instanceof ServiceLocationMapFragment);
        // Guests get no update prompt and the guest drawer.
        assertFalse(updatePromptShowing());
        assertNull(navigation(map).getMenu().findItem(R.id.nav_logout));

        // performIdentifierAction runs a drawer item as a tap would.
        navigation(map).getMenu().performIdentifierAction(R.id.nav_create_account, 0);
        assertEquals(CreateAccountActivity.class.getName(), nextStarted(map).getComponent().getClassName());

        // Google sign-in in place: the drawer turns into the registered one.
        navigation(map).getMenu().performIdentifierAction(R.id.nav_register_gmail, 0);
        // Google sign-in from the map drawer keeps the map open and rebuilds its drawer for the
        // signed-in user.
        finishGoogleSignIn(map, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "Gina Google".equals(drawerName(map)));
        assertNotNull(navigation(map).getMenu().findItem(R.id.nav_logout));
        assertFalse(map.isFinishing());
    }

    @Test
    public void mainScreenGuestDrawerSignsInWithFacebookOrGoogleAndCreatesAccounts() {
        MainActivity main = launch(MainActivity.class);
        waitForLoaders(main);
        navigation(main).getMenu().performIdentifierAction(R.id.nav_create_account, 0);
        assertEquals(CreateAccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // Facebook from the main drawer leaves the main screen for the map's registration path,
        // starter 2, user id 4.
        navigation(main).getMenu().performIdentifierAction(R.id.nav_register_facebook, 0);
        Intent map = waitForStart(main);
        assertEquals(ServiceLocationMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("activity_starter_integer", 0));
        assertEquals(4L, NetworkUtils.getUserId(context));
        assertTrue(main.isFinishing());

        // Google in place, for an account with phones: the drawer turns into the registered one.
        NetworkUtils.setAuthorizationToken("", context);
        // A fresh main screen then signs in with Google in place and stays open with the
        // registered drawer.
        MainActivity guest = launch(MainActivity.class);
        navigation(guest).getMenu().performIdentifierAction(R.id.nav_register_gmail, 0);
        finishGoogleSignIn(guest, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "Gina Google".equals(drawerName(guest)));
        assertFalse(guest.isFinishing());
    }

    @Test
    public void createAccountFromWelcomeLeadsToRegistration() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        waitForLoaders(welcome);
        click(welcome, R.id.btn_create_account);
        CreateAccountActivity create = launch(CreateAccountActivity.class, nextStarted(welcome));
        // A valid email and long enough password create the account: the map opens with
        // ACTIVITY_CREATE_ACCOUNT and the email, signed in but with the code not yet validated.
        type(create, R.id.et_email, "nuevo@example.com");
        type(create, R.id.et_password, "nueva1234");
        click(create, R.id.btn_create_account);

        Intent map = waitForStart(create);
        assertEquals(ServiceLocationMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(ServiceLocationMapFragment.ACTIVITY_CREATE_ACCOUNT, map.getIntExtra("activity_starter_integer", 0));
        assertEquals("nuevo@example.com", map.getStringExtra("email"));
        assertFalse(NetworkUtils.isGuest(context));
        assertFalse(NetworkUtils.isCodeValidated(context));
    }

    @Test
    public void createAccountChecksLengthAndRejectsATakenEmail() {
        CreateAccountActivity create = launch(CreateAccountActivity.class);
        type(create, R.id.et_email, "ana@example.com");
        // "corta" fails the length check, so the general snackbar and the password error appear
        // without a request.
        type(create, R.id.et_password, "corta");
        click(create, R.id.btn_create_account);
        assertEquals(create.getString(R.string.error_all_fields_required), snackText(create));
        assertEquals(create.getString(R.string.error_password_min_lenght), error(create, R.id.til_password));

        // With a valid password the server refuses the taken email; its message goes on the email
        // field and the password error is cleared.
        type(create, R.id.et_password, "secret123");
        click(create, R.id.btn_create_account);
        waitUntil(() -> "Ya existe un usuario con este correo.".equals(error(create, R.id.til_email)));
        assertNull(error(create, R.id.til_password));
        assertNull(nextStarted(create));
        assertTrue(NetworkUtils.isGuest(context));
    }

    @Test
    public void incompleteProfileCompletesRegistrationWithInfoAddressAndCode() {
        LoginActivity login = launch(LoginActivity.class);
        // The incomplete account gets starter 2 from login, the route into registration.
        logIn(login, "luis@example.com", "secret123");
        Intent mapIntent = waitForStart(login);
        assertEquals(2, mapIntent.getIntExtra("activity_starter_integer", 0));

        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class, mapIntent);
        waitForLoaders(map);
        // The map sits in frame_fragment's child manager; moving its camera sets the point that
        // the next button sends to registration.
        SupportMapFragment mapView = (SupportMapFragment) map.getSupportFragmentManager()
                .findFragmentById(R.id.frame_fragment).getChildFragmentManager().findFragmentById(R.id.map);
        mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.4230, -99.1630)));
        click(map, R.id.btn_next_map);
        Intent registerIntent = waitForStart(map);
        assertEquals(RegisterActivity.class.getName(), registerIntent.getComponent().getClassName());

        RegisterActivity register = launch(RegisterActivity.class, registerIntent);
        // The info step comes pre-filled with the name; without a phone the next button gives the
        // required-fields snackbar, shown once idle() runs the queued work.
        View info = step(register, "register_user_data_fragment");
        assertEquals("Luis", ((TextView) info.findViewById(R.id.et_name)).getText().toString());
        info.findViewById(R.id.btn_next_register).performClick();
        idle();
        assertEquals(register.getString(R.string.error_register_required_fields), snackText(register));
        ((TextView) info.findViewById(R.id.et_phone)).setText("5598765432");
        info.findViewById(R.id.btn_next_register).performClick();

        // The address step is added by tag after the info step is saved; its loaders fill the
        // street for the point.
        waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("register_user_address_fragment") != null);
        waitForLoaders(register);
        View address = step(register, "register_user_address_fragment");
        assertEquals("Colima", ((TextView) address.findViewById(R.id.et_street_name)).getText().toString());
        ((TextView) address.findViewById(R.id.et_address_name)).setText("Casa");
        address.findViewById(R.id.btn_next_register).performClick();

        waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("register_user_code") != null);
        // Saving the address adds the code step and a dialog asking the user to check their mail.
        waitUntil(() -> shownDialog(R.string.verify_email_for_code) != null);
        shownDialog(R.string.verify_email_for_code).getActionButton(DialogAction.POSITIVE).performClick();
        View code = step(register, "register_user_code");
        ((TextView) code.findViewById(R.id.et_code)).setText("0000");
        code.findViewById(R.id.btn_end_register).performClick();
        // A wrong code shows the server's message; SERVER.validationCode(2) supplies the expected
        // one, which ends registration in MainActivity with four client types.
        waitUntil(() -> "El código es incorrecto.".equals(snackText(register)));
        ((TextView) code.findViewById(R.id.et_code)).setText(SERVER.validationCode(2));
        code.findViewById(R.id.btn_end_register).performClick();

        Intent main = waitForStart(register);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getIntegerArrayListExtra("client_type_list").size());
        assertTrue(register.isFinishing());
        assertTrue(NetworkUtils.isCodeValidated(context));
        // Built through a controller so that recreate() can replay a configuration change.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, main).setup();
        waitUntil(() -> "Luis Pérez".equals(drawerName(home.get())));
        // After a configuration change the home's main menu item still builds the stores for the point.
        home.recreate();
        // After recreation the main menu item still builds the category screen, and pharmacy
        // starts an activity carrying the registration point's latitude.
        navigation(home.get()).getMenu().performIdentifierAction(R.id.nav_main_menu, 0);
        idle();
        click(home.get(), R.id.category_pharmacy);
        assertEquals(19.4230, nextStarted(home.get()).getDoubleExtra("latitude", 0), 0);
    }

    @Test
    public void registrationReportsFieldErrorsAndSkipsTheCodeWhenValidated() {
        // This account's code is already validated; registerIntent builds what the map would send.
        signIn("ana@example.com");
        RegisterActivity register = launch(RegisterActivity.class, registerIntent("ana@example.com"));

        View info = step(register, "register_user_data_fragment");
        ((TextView) info.findViewById(R.id.et_name)).setText("Ana");
        ((TextView) info.findViewById(R.id.et_last_name)).setText("López");
        ((TextView) info.findViewById(R.id.et_phone)).setText("55-12");
        info.findViewById(R.id.btn_next_register).performClick();
        // "55-12" has too few digits, so the phone field shows the server's range message.
        waitUntil(() -> "Introduzca un número de 8 a 15 dígitos.".equals(
                String.valueOf(((TextInputLayout) info.findViewById(R.id.til_phone)).getError())));
        ((TextView) info.findViewById(R.id.et_phone)).setText("5512345678");
        info.findViewById(R.id.btn_next_register).performClick();

        waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("register_user_address_fragment") != null);
        waitForLoaders(register);
        View address = step(register, "register_user_address_fragment");
        ((TextView) address.findViewById(R.id.et_street_name)).setText("");
        address.findViewById(R.id.btn_next_register).performClick();
        waitUntil(() -> "Este campo no puede estar en blanco.".equals(
                String.valueOf(((TextInputLayout) address.findViewById(R.id.til_street_name)).getError())));
        // A blank street gives its field error and the button stays enabled for a retry.
        assertTrue(address.findViewById(R.id.btn_next_register).isEnabled());
        ((TextView) address.findViewById(R.id.et_street_name)).setText("Colima");
        address.findViewById(R.id.btn_next_register).performClick();

        Intent main = waitForStart(register);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The validated account goes from the address step straight to MainActivity; the code step
        // is never added.
        assertNull(register.getSupportFragmentManager().findFragmentByTag("register_user_code"));
    }

    @Test
    public void facebookAccountWithoutEmailEntersOneInTheRegistration() {
        // Signs in through the Facebook loader directly; registerIntent("") carries no email, so
        // the info step shows an email field.
        assertEquals(0, new LoginFacebookLoader(context, "facebook-stand-in-access-token").loadInBackground()
                .getInt("operation_status"));
        ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, registerIntent("")).setup();
        RegisterActivity register = screen.get();
        View info = step(register, "register_user_data_fragment");
        assertEquals(View.VISIBLE, info.findViewById(R.id.til_email).getVisibility());
        ((TextView) info.findViewById(R.id.et_name)).setText("Fer");
        ((TextView) info.findViewById(R.id.et_last_name)).setText("Facebook");
        ((TextView) info.findViewById(R.id.et_phone)).setText("5577778888");
        info.findViewById(R.id.btn_next_register).performClick();
        waitUntil(() -> "Introduzca un correo válido.".equals(
                String.valueOf(((TextInputLayout) info.findViewById(R.id.til_email)).getError())));

        ((TextView) info.findViewById(R.id.et_email)).setText("fer@example.com");
        info.findViewById(R.id.btn_next_register).performClick();
        waitUntil(() -> register.getSupportFragmentManager().findFragmentByTag("register_user_address_fragment") != null);
        // Saving the info step writes the typed email to the profile, read back through
        // GetUserInfoLoader.
        assertEquals("fer@example.com", new GetUserInfoLoader(context).loadInBackground().getString("email"));
        waitForLoaders(register);

        // A configuration change keeps the address step in front.
        screen.recreate();
        // After recreate the fragment in internal_fragment is still the address step.
        assertEquals("register_user_address_fragment",
                screen.get().getSupportFragmentManager().findFragmentById(R.id.internal_fragment).getTag());
        waitForLoaders(screen.get());
    }

    @Test
    public void loginFromCheckoutJustReturnsThere() {
        // With ACTIVITY_ORDER_INFORMATION as starter, a login only finishes, starts nothing and
        // leaves the session stored.
        Intent intent = new Intent(context, LoginActivity.class)
                .putExtra(LoginActivity.ACTIVITY_STARTER_INT, LoginActivity.ACTIVITY_ORDER_INFORMATION);
        LoginActivity login = launch(LoginActivity.class, intent);
        logIn(login, "ana@example.com", "secret123");
        waitUntil(login::isFinishing);
        assertNull(nextStarted(login));
        assertEquals(1L, NetworkUtils.getUserId(context));
    }

    @Test
    public void logoutFromTheDrawerReturnsToWelcome() {
        LoginActivity login = launch(LoginActivity.class);
        logIn(login, "ana@example.com", "secret123");
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class, waitForStart(login));
        waitForLoaders(map);
        navigation(map).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout asks first; confirming returns to Welcome, makes the user a guest and finishes
        // the map, and the new Welcome stays open.
        MaterialDialog confirm = (MaterialDialog) latestDialog();
        assertEquals(map.getString(R.string.logout_header), confirm.getTitleView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        Intent welcome = nextStarted(map);
        assertWelcome(welcome);
        assertTrue(NetworkUtils.isGuest(context));
        assertTrue(map.isFinishing());
        assertFalse(launch(WelcomeActivity.class, welcome).isFinishing());
    }

    @Test
    public void guestExitAndExpiredTokenReturnToWelcome() {
        MainActivity main = launch(MainActivity.class);
        waitForLoaders(main);
        // The guest drawer's exit item returns to Welcome as well.
        navigation(main).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        assertWelcome(nextStarted(main));

        // The server no longer knows the stored token: the first request sends the user to Welcome.
        NetworkUtils.setUserId(1, context);
        NetworkUtils.setAuthorizationToken("caducado", context);
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class);
        assertWelcome(waitForStart(map));
        assertTrue(NetworkUtils.isGuest(context));

        // The same from a screen part: the registration's info step.
        NetworkUtils.setUserId(1, context);
        NetworkUtils.setAuthorizationToken("caducado", context);
        RegisterActivity register = launch(RegisterActivity.class, registerIntent("ana@example.com"));
        View info = step(register, "register_user_data_fragment");
        ((TextView) info.findViewById(R.id.et_name)).setText("Ana");
        ((TextView) info.findViewById(R.id.et_last_name)).setText("López");
        ((TextView) info.findViewById(R.id.et_phone)).setText("5512345678");
        // Here the redirect comes from the info step's save request, not from the launch.
        info.findViewById(R.id.btn_next_register).performClick();
        assertWelcome(waitForStart(register));
        assertTrue(NetworkUtils.isGuest(context));
    }

    // ---- steps ----

    private static void recoverPassword(LoginActivity login, String email) {
        // Opens the recovery dialog, types into its input and confirms; idle runs the work queued
        // by the click.
        click(login, R.id.btn_forgot_password);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static boolean updatePromptShowing() {
        return shownDialog(R.string.rationale_app_update) != null;
    }

    /** The showing dialog whose content is the given text, or null. */
    private static MaterialDialog shownDialog(int content) {
        // ShadowDialog lists every dialog shown during the test, dismissed ones too, so isShowing
        // filters them; the match compares content text resolved through the dialog's own context.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView() != null
                    && dialog.getContext().getString(content).equals(
                    ((MaterialDialog) dialog).getContentView().getText().toString())) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    /** RegisterActivity as the map starts it for a point inside coverage of all four stores. */
    private Intent registerIntent(String email) {
        // Carries an empty phone list and four client types.
        return new Intent(context, RegisterActivity.class).putExtra("email", email)
                .putExtra("phones", new ArrayList<Phone>()).putExtra("latitude", 19.4230).putExtra("longitude", -99.1630)
                .putIntegerArrayListExtra("client_type_list", new ArrayList<>(Arrays.asList(3, 4, 5, 6)));
    }

    private static View step(RegisterActivity register, String tag) {
        // Throws a NullPointerException when no fragment has the tag, so callers wait for the tag
        // first.
        return register.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static NavigationView navigation(Activity activity) {
        return (NavigationView) activity.findViewById(R.id.nav_view);
    }

    private static String drawerName(Activity activity) {
        TextView name = navigation(activity).getHeaderView(0).findViewById(R.id.tv_profile_name_drawer);
        // Null when the header has no name view, so polls compare with equals on the expected
        // text.
        return name == null ? null : name.getText().toString();
    }

    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Null when the field has no error, which assertNull relies on.
        return error == null ? null : error.toString();
    }

    private static void assertWelcome(Intent intent) {
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP is part of every return to Welcome checked here.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
