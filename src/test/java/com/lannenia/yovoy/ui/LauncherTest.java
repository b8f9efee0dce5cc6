/*
 * Drives the launcher screen under the test harness: one test checks that a current app shows no
 * dialog and that each welcome button starts the right screen, and the other makes the server
 * report a higher app version and follows the update prompt to the store. Each test launches the
 * welcome screen, lets its loaders finish, then reads the started intents in order through
 * nextStarted.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: the version check against the backend and the three ways on from the welcome screen.
 */
public class LauncherTest extends AppHarness {

    @Test
    public void welcomeLeadsToLoginAccountCreationAndGuestMap() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        waitForLoaders(welcome);
        // With the server's default version, no shown dialog is still open once the loaders
        // finish, so the version check raised no prompt.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        click(welcome, R.id.btn_login_email);
        // Each nextStarted call takes the next started intent, so every click must be checked
        // before the next one.
        assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
        click(welcome, R.id.btn_create_account);
        assertEquals(CreateAccountActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());

        // The guest needs the location permission first; the map opens once it is granted.
        click(welcome, R.id.btn_login_guest);
        // Requesting a runtime permission shows up as a started intent with this action, so it is
        // taken from the queue before the map's intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(welcome).getAction());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(welcome).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(welcome.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is set on the application first so that a later permission check agrees with
        // the result passed here.
        welcome.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ServiceLocationMapActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void outdatedVersionPromptsTheUpdate() {
        // Only the version reported by the server changes, so the version check finds the
        // installed app behind it.
        SERVER.setAppVersion(2);
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        // The check runs in the background, so the test polls until the newest dialog is a visible
        // MaterialDialog showing the update rationale.
        waitUntil(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                && welcome.getString(R.string.rationale_app_update).equals(
                ((MaterialDialog) latestDialog()).getContentView().getText().toString()));

        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = nextStarted(welcome);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address has to name the app's own package id.
        assertTrue(store.getDataString().endsWith("id=com.lannenia.yovoy"));
    }
}
