package com.lannenia.yovoy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.backend.BackendServer;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.LoginLoader;
import com.lannenia.yovoy.util.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: one backend stand-in on the loopback for the whole JVM, re-seeded before
 * each test, and the small steps a user takes on a screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final BackendServer SERVER = BackendServer.start(0);

    static {
        System.setProperty("yovoy.api.url", SERVER.apiUrl());
        System.setProperty("yovoy.places.url", SERVER.placesUrl());
        System.setProperty("cloudtools.directions.url", SERVER.directionsUrl());
    }

    protected Context context;

    @Before
    public void resetBackend() {
        SERVER.reset();
        context = RuntimeEnvironment.getApplication();
        NetworkUtils.setReadTermsService(true, context);
        // A new process starts with these flags cleared; earlier tests in this JVM may have set them.
        Utils.shouldRestartApp = false;
        Utils.validatedAppUpdate = false;
    }

    /** Signs in through the app's own login loader, as LoginActivity does (seed password secret123). */
    protected static void signIn(String email) {
        Bundle login = new LoginLoader(RuntimeEnvironment.getApplication(), email, "secret123").loadInBackground();
        assertEquals(0, login.getInt("operation_status"));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Runs what is due on the main looper, the progress dialog's delayed show included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Lets loaders and posted work run until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * Waits until no loader of the activity or of its fragments is running, without moving the clock:
     * their results run ahead of any delayed work, which waits for the next idle().
     */
    protected static void waitForResults(FragmentActivity activity) {
        long end = System.currentTimeMillis() + 10000;
        while (running(activity.getSupportLoaderManager(), activity.getSupportFragmentManager())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until no loader of the activity or of its fragments is running. */
    protected static void waitForLoaders(FragmentActivity activity) {
        waitUntil(() -> !running(activity.getSupportLoaderManager(), activity.getSupportFragmentManager()));
    }

    private static boolean running(LoaderManager loaders, FragmentManager fragments) {
        if (loaders.hasRunningLoaders()) {
            return true;
        }
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment.isAdded() && running(fragment.getLoaderManager(), fragment.getChildFragmentManager())) {
                return true;
            }
        }
        return false;
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        view.performClick();
        idle();
    }

    /** The text a TextView of the screen shows. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills the login screen's e-mail and password and taps its login button. */
    protected static void logIn(Activity login, String email, String password) {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login_email);
    }

    /** Answers the Google account picker that the activity started, and takes that start off the list. */
    protected static void finishGoogleSignIn(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        nextStarted(activity);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle();
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits for the activity to start another one and returns that intent. Robolectric hands out
     * the newest start first: take earlier starts out of the way before the step that is waited for.
     */
    protected static Intent waitForStart(Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> started[0] != null || (started[0] = nextStarted(activity)) != null);
        return started[0];
    }

    /** The dialog shown last, leaving out the loading dialog that shows while a loader runs. */
    protected static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (!(dialog instanceof MaterialDialog) || ((MaterialDialog) dialog).getProgressBar() == null) {
                return dialog;
            }
        }
        return null;
    }

    /** The texts of every TextView under the view, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The text of the snackbar the screen shows, or null. */
    protected static String snackText(Activity activity) {
        List<String> found = new ArrayList<>();
        findSnack(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void findSnack(View view, List<String> found) {
        if (view instanceof Snackbar.SnackbarLayout) {
            found.add(((TextView) view.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findSnack(group.getChildAt(i), found);
            }
        }
    }
}
