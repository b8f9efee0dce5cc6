/*
 * Drives a registered user's drawer screens through Robolectric: the tutorial and first-run
 * overlays, notification switches, the terms screen, and the support call and mail. Each test
 * signs in through ProfileJobsTest.signedIn, opens a screen by firing a drawer item through
 * drawer(), and then checks views, stored preferences or started intents. drawer() idles the main
 * looper and waits for loaders, so every step that follows sees the fragment and its requests
 * finished. promoOnServer reads the user's promo-mail flag back from the server, and storeList
 * opens MainActivity with the extras the checks here rely on.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.NotificationsFragment;
import com.lannenia.yovoy.fragment.ToSFragment;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drawer jobs of a registered user: tutorial and first-run overlays, notification preferences, terms
 * of service and contacting support.
 */
public class SettingsJobsTest extends AppHarness {

    @Test
    public void tutorialFromTheDrawerAndTheMapOverlayShownOnce() {
        // The overlay starts VISIBLE on a first run, and a tap hides it in place as INVISIBLE.
        ServiceLocationMapActivity map = ProfileJobsTest.signedIn("ana@example.com", "secret123").get();
        View overlay = map.findViewById(R.id.btn_tutorial);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        drawer(map, R.id.nav_tutorial);
        // waitForStart hands back the intent the drawer item started from the map, and launching
        // it gives the tutorial.
        TutorialActivity tutorial = launch(TutorialActivity.class, waitForStart(map));
        // Taps one to seven each move on a page and leave the activity running; only the eighth
        // tap, after the loop, finishes it.
        for (int page = 1; page < 8; page++) {
            click(tutorial, R.id.btn_tutorial);
            assertFalse("page " + page, tutorial.isFinishing());
        }
        click(tutorial, R.id.btn_tutorial);
        assertTrue(tutorial.isFinishing());

        // The map's overlay does not come back.
        ServiceLocationMapActivity again = Robolectric.buildActivity(ServiceLocationMapActivity.class).setup().get();
        // A newly built map reads the stored flag and uses GONE rather than INVISIBLE, which tells
        // a never-shown overlay apart from one dismissed in place.
        assertEquals(View.GONE, again.findViewById(R.id.btn_tutorial).getVisibility());
    }

    @Test
    public void productAndTrackingOverlaysGoAwayWhenTapped() {
        ProfileJobsTest.signedIn("ana@example.com", "secret123");
        // Category 1 with an empty client_logo is enough for ProductsActivity to show its overview
        // overlay.
        Intent shop = new Intent(context, ProductsActivity.class).putExtra("latitude", 19.4230)
                .putExtra("longitude", -99.1630).putExtra("client_logo", "").putExtra(ProductsActivity.KEY_CATEGORY, 1L)
                .putExtra("id", 1L).putExtra("birthdate", "1990-04-12");
        ProductsActivity products = launch(ProductsActivity.class, shop);
        assertEquals(View.VISIBLE, products.findViewById(R.id.btn_tutorial).getVisibility());
        click(products, R.id.btn_tutorial);
        assertEquals(View.INVISIBLE, products.findViewById(R.id.btn_tutorial).getVisibility());
        // Dismissing the overlay stores the flag, so showTutorialOverview now answers false.
        assertFalse(NetworkUtils.showTutorialOverview(context));

        TrackingMapActivity tracking = launch(TrackingMapActivity.class,
                new Intent(context, TrackingMapActivity.class).putExtra("id", 100L));
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.btn_tutorial).getVisibility());
        click(tracking, R.id.btn_tutorial);
        assertEquals(View.INVISIBLE, tracking.findViewById(R.id.btn_tutorial).getVisibility());
        assertFalse(NetworkUtils.showTutorialMapTracking(context));
    }

    @Test
    public void notificationPreferencesKeepOrdersLocalAndPromoMailsOnTheServer() throws Exception {
        ServiceLocationMapActivity map = ProfileJobsTest.signedIn("ana@example.com", "secret123").get();
        drawer(map, R.id.nav_notifications);
        Fragment shown = ProfileJobsTest.shown(map);
        View screen = shown.getView();
        SwitchCompat orders = screen.findViewById(R.id.switch_order);
        SwitchCompat mails = screen.findViewById(R.id.switch_email);
        assertTrue(orders.isChecked());
        assertTrue(mails.isChecked());
        // No loader with id 0 exists, so filling the switches from stored values started no
        // request.
        assertNull(shown.getLoaderManager().getLoader(0));// showing the stored choice sends nothing

        // Only the mail switch goes to the server: the tap starts a loader and schedules the
        // loading dialog's delayed show.
        mails.performClick();
        // The answer comes before the loading dialog's delayed show, which then stays away.
        waitForResults(map);
        idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        waitForLoaders(map);
        assertFalse(mails.isChecked());
        assertFalse(promoOnServer());
        // The orders switch is stored only on the device: the local preference turns false and the
        // server flag keeps its value.
        orders.performClick();
        assertFalse(NetworkUtils.receiveNotificationsInApp(context));
        assertFalse(promoOnServer());

        // Both switches read back as left when the screen opens again.
        drawer(map, R.id.nav_terms_conditions);
        drawer(map, R.id.nav_notifications);
        NotificationsFragment again = (NotificationsFragment) ProfileJobsTest.shown(map);
        assertFalse(((SwitchCompat) again.getView().findViewById(R.id.switch_order)).isChecked());
        SwitchCompat mailsAgain = again.getView().findViewById(R.id.switch_email);
        assertFalse(mailsAgain.isChecked());

        // Offline, the change is refused and the switch goes back to what is stored.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be put back once the offline step is over.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mailsAgain.performClick();
        waitForLoaders(map);
        // Connectivity is restored before the assertions, so a failing assertion cannot leave the
        // device offline.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertFalse(mailsAgain.isChecked());
        assertEquals(map.getString(R.string.error_no_internet), snackText(map));
        assertFalse(promoOnServer());
    }

    @Test
    public void termsOfServiceFromTheStoreListDrawer() {
        MainActivity main = storeList();
        drawer(main, R.id.nav_terms_conditions);
        assertTrue(ProfileJobsTest.shown(main) instanceof ToSFragment);
        List<String> shown = texts(ProfileJobsTest.shown(main).getView());
        // The first text in the terms view must open the terms heading; the whole list goes into
        // the message to help when it fails.
        assertTrue(shown.toString(), shown.get(0).startsWith("Términos y condiciones del servicio."));
        // The toolbar title switches to the terms entry's string.
        assertTrue(texts(main.findViewById(R.id.toolbar_main)).contains(main.getString(R.string.nav_registered_terms_service)));
    }

    @Test
    public void supportCallAsksForThePhonePermissionFirst() {
        MainActivity main = storeList();
        drawer(main, R.id.nav_customer_support);
        contactDialog().findViewById(R.id.tv_contact_number).performClick();
        idle();
        // Robolectric records the permission request, and the request itself starts an activity
        // with the system's permission action.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(main).getAction());

        // Robolectric does not answer permission requests on its own, so the permission is granted
        // and the result is handed to the activity by hand.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Once permission is granted, the activity places the call to the support number.
        assertEquals("tel:5512345678", call.getDataString());
    }

    @Test
    public void supportMailNeedsAMailApp() {
        ServiceLocationMapActivity map = ProfileJobsTest.signedIn("ana@example.com", "secret123").get();
        drawer(map, R.id.nav_customer_support);
        // No app resolves the mailto intent yet, so the tap shows a snackbar instead of starting
        // anything.
        contactDialog().findViewById(R.id.tv_write_us_mail).performClick();
        idle();
        assertEquals(map.getString(R.string.error_no_email_apps), snackText(map));

        // The package manager matches ResolveInfo through its activityInfo, so the entry needs
        // both a package name and a class name.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:soporte@yovoy.example")), mail);
        // With a mail app registered, the same tap now starts SENDTO with the support address and
        // the subject extra.
        contactDialog().findViewById(R.id.tv_write_us_mail).performClick();
        Intent write = nextStarted(map);
        assertEquals(Intent.ACTION_SENDTO, write.getAction());
        assertEquals("mailto:soporte@yovoy.example", write.getDataString());
        assertEquals("soporte", write.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A signed-in user's store list, opened as the map's "next" button opens it. */
    private MainActivity storeList() {
        // Signs in, then launches MainActivity with client types 3 to 6, the test coordinates and
        // id 1, and waits for its loaders so the list is filled before it is returned.
        ProfileJobsTest.signedIn("ana@example.com", "secret123");
        Intent intent = new Intent(context, MainActivity.class)
                .putIntegerArrayListExtra("client_type_list", new ArrayList<>(List.of(3, 4, 5, 6)))
                .putExtra("latitude", 19.4230).putExtra("longitude", -99.1630).putExtra("id", 1L);
        MainActivity main = launch(MainActivity.class, intent);
        waitForLoaders(main);
        return main;
    }

    private static View contactDialog() {
        // The support dialog is the last one shown; its custom view holds the phone and mail rows.
        return ((MaterialDialog) latestDialog()).getCustomView();
    }

    /**
     * performIdentifierAction fires the menu item as a tap would, without opening the drawer.
     */
    private static void drawer(FragmentActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // The item's fragment transaction runs on the looper, and its requests run on loaders, so
        // both waits are needed before the screen can be checked.
        idle();
        waitForLoaders(activity);
    }

    private boolean promoOnServer() throws Exception {
        // Fetches user 1's info from the server and reads server_response.send_promo; it throws if
        // the response lacks those keys.
        return new JSONObject(NetworkOperations.userInfoGet(1, context)).getJSONObject("server_response")
                .getBoolean("send_promo");
    }
}
