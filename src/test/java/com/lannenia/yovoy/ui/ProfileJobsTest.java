/*
 * Robolectric tests of the profile: showing the signed-in user, replacing the avatar from the
 * gallery or the camera, and editing the profile behind a password dialog or, for a Google
 * sign-in, without one. Most tests sign in through LoginActivity and open the profile fragment in
 * the home screen's frame_fragment container. The field home keeps the current home screen's
 * controller, so a pause and resume can make the profile reload after an edit. Camera shots go
 * through MediaScanner, registered under the media authority, which records the file the app asks
 * about and answers with a fixed media Uri; the test then writes a small PNG at that file. Server
 * state is read back through NetworkOperations to check the avatar list, the uploaded bytes and
 * the promo preference.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.ProfileFragment;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile jobs: view the profile, change its picture, edit it (with the password check unless signed in socially).
 */
public class ProfileJobsTest extends AppHarness {

    /**
     * Controller of the home map under test, set by signIn and by the social test; tests pause and
     * resume it so the profile reloads what was saved.
     */
    private ActivityController<ServiceLocationMapActivity> home;

    @Test
    public void profileShowsTheSignedInUser() {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");

        ProfileFragment profile = openProfile(map);
        List<String> shown = texts(profile.getView());
        // The failure message prints every text found, so a missing field shows what appeared
        // instead.
        assertTrue(shown.toString(), shown.containsAll(List.of("Ana López", "ana@example.com", "5512345678",
                "1990-04-12", "Femenino")));
        // The edit button is visible for a user signed in with a password.
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_edit_profile).getVisibility());
    }

    @Test
    public void pictureFromTheGalleryIsCompressedUploadedAndShown() throws Exception {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        ProfileFragment profile = openProfile(map);
        ImageView picture = (ImageView) profile.getView().findViewById(R.id.iv_profile_picture);
        // Kept by reference: the wait below ends only once the view holds a different drawable
        // object.
        Object placeholder = picture.getDrawable();

        // The storage permission is asked first; the picker dialog follows the grant.
        profile.getView().findViewById(R.id.btn_edit_picture).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The tap asked for storage permission. The test grants it and then calls
        // onRequestPermissionsResult itself with PERMISSION_GRANTED, because the recorded request
        // brings no answer on its own.
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Item 1 of the source dialog is the gallery, which starts an ACTION_OPEN_DOCUMENT picker
        // for images.
        pickItem(1);

        Intent gallery = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The file is written where the document Uri below points, under Pictures in external
        // storage.
        writePng(new File(Environment.getExternalStorageDirectory(), "Pictures/playa.png"));
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.externalstorage.documents";
        documents.providerInfo.packageName = "com.android.externalstorage";
        // Registering a resolver for DocumentsContract.PROVIDER_INTERFACE with this authority
        // makes the platform treat the returned Uri as a document Uri.
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        shadowOf(map).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3APictures%2Fplaya.png")));

        waitUntil(() -> picture.getDrawable() != placeholder);
        JSONObject avatar = avatar();
        byte[] sent = download(avatar.getString("avatar_url"));
        // The uploaded bytes start with FF D8, the JPEG start marker, although the picked file is
        // a PNG. Masking with 0xff compares the signed bytes as values from 0 to 255.
        assertTrue("compressed to JPEG", (sent[0] & 0xff) == 0xFF && (sent[1] & 0xff) == 0xD8);
    }

    @Test
    public void cameraPictureReplacesTheAvatarAndACancelledShotChangesNothing() throws Exception {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        ProfileFragment profile = openProfile(map);
        // The capture needs an activity to resolve to and the media provider for its output Uri.
        installCamera(map);

        JSONObject first = null;
        // Two shots: the first upload creates the avatar record kept in first, and the second must
        // replace it.
        for (int shot = 0; shot < 2; shot++) {
            profile.getView().findViewById(R.id.btn_edit_picture).performClick();
            idle();
            pickItem(0);
            Intent capture = shadowOf(map).getNextStartedActivityForResult().intent;
            // The output Uri is the one MediaScanner.call returned, so the app got it from the
            // provider. MediaScanner.scanned now names the app's file, and the shot is written
            // there before the result arrives.
            assertEquals("content://media/external/images/media/7", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
            writePng(MediaScanner.scanned);
            shadowOf(map).receiveResult(capture, Activity.RESULT_OK, null);
            waitForLoaders(map);
            first = first == null ? avatar() : first;
        }
        // The second shot went through ChangePictureLoader: the same avatar, a new file.
        JSONObject avatar = avatar();
        // Still a single avatar with the same id but a different URL, so the second shot replaced
        // the file instead of adding a record.
        assertEquals(1, new JSONArray(rawAvatars()).length());
        assertEquals(first.getLong("id"), avatar.getLong("id"));
        assertFalse(first.getString("avatar_url").equals(avatar.getString("avatar_url")));

        profile.getView().findViewById(R.id.btn_edit_picture).performClick();
        idle();
        pickItem(0);
        // A cancelled capture returns no picture, and the avatar JSON must stay unchanged.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitForLoaders(map);
        assertEquals(avatar.toString(), avatar().toString());
    }

    @Test
    public void cameraShotIsUploadedAfterTheHomeScreenIsRecreated() throws Exception {
        signIn("ana@example.com");
        // Here the home screen is MainActivity, not the map screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForLoaders(main.get());
        ProfileFragment profile = openProfile(main.get());
        installCamera(main.get());
        profile.getView().findViewById(R.id.btn_edit_picture).performClick();
        idle();
        pickItem(0);
        Intent capture = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        writePng(MediaScanner.scanned);

        // A configuration change while the camera is open keeps the profile and the shot's file.
        main.recreate();
        // recreate destroyed the activity and built a new one; the camera result goes to that new
        // instance, which must still upload the shot.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, null);
        waitForLoaders(main.get());
        assertEquals(1, new JSONArray(rawAvatars()).length());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btn_edit_profile).getVisibility());
    }

    @Test
    public void editProfileAfterThePasswordCheckKeepsThePromoMails() throws Exception {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        ProfileFragment profile = openProfile(map);

        // A wrong password keeps the user on the profile with the server's message.
        EditProfileActivity edit = passwordCheck(map, "secreto99");
        // With a wrong password, passwordCheck finds nothing started and returns null, and the
        // server's message shows on the map screen.
        assertEquals(null, edit);
        assertEquals("Contraseña incorrecta.", snackText(map));
        edit = passwordCheck(map, "secret123");
        // The name field holds only "Ana" while the profile shows "Ana López"; the saved "Ana
        // María" later appears as "Ana María López".
        assertEquals("Ana", text(edit, R.id.et_name));
        assertEquals("5512345678", text(edit, R.id.et_phone));
        assertEquals("1990-04-12", text(edit, R.id.tv_date_of_birth));

        type(edit, R.id.et_name, "Ana María");
        type(edit, R.id.et_phone, "5598765432");
        ((Spinner) edit.findViewById(R.id.spinner_gender)).setSelection(1);
        // The month given to onDateSet counts from zero, so 1991, 4, 3 shows as 1991-05-03.
        edit.onDateSet(null, 1991, 4, 3);
        click(edit, R.id.btn_save);
        waitUntil(edit::isFinishing);

        // Pausing and resuming the home screen makes the profile fetch the saved data again.
        home.pause().resume();
        waitForLoaders(map);
        List<String> shown = texts(profile.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Ana María López", "5598765432", "1991-05-03", "Masculino")));
        // Saving the profile left the promo e-mail preference on.
        assertTrue(new JSONObject(NetworkOperations.userInfoGet(1, context)).getJSONObject("server_response")
                .getBoolean("send_promo"));
    }

    @Test
    public void editProfileChecksFieldsAndChangesThePassword() {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        openProfile(map);
        EditProfileActivity edit = passwordCheck(map, "secret123");

        // A blank phone counts as empty, so the required-fields check fires before any password
        // check.
        type(edit, R.id.et_phone, " ");
        click(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.error_edit_required_fields), snackText(edit));
        type(edit, R.id.et_phone, "5512345678");
        // A new password without the current one gives error_change_password; after that, a
        // confirmation that differs from the new password gives error_password_does_not_match.
        type(edit, R.id.et_new_password, "nueva1234");
        click(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.error_change_password), snackText(edit));
        type(edit, R.id.et_old_password, "secret123");
        type(edit, R.id.et_new_password_confirm, "nueva12345");
        click(edit, R.id.btn_save);
        assertEquals(edit.getString(R.string.error_password_does_not_match), snackText(edit));
        assertFalse(edit.isFinishing());
        // A wrong current password is reported and keeps the screen open, though the rest was saved.
        type(edit, R.id.et_old_password, "secreto99");
        type(edit, R.id.et_new_password_confirm, "nueva1234");
        // The local checks now pass, so the request reaches the server, which rejects the current
        // password.
        click(edit, R.id.btn_save);
        waitForLoaders(edit);
        assertEquals("La contraseña actual es incorrecta.", snackText(edit));
        assertFalse(edit.isFinishing());

        // Back asks first; saving from that dialog changes the password too.
        type(edit, R.id.et_old_password, "secret123");
        // Back with unsaved edits opens a confirmation dialog; its positive button saves, password
        // included, and closes the screen.
        edit.onBackPressed();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(edit::isFinishing);
        waitForLoaders(edit);
        // Signing in with the new password is the proof that it changed.
        signIn("ana@example.com", "nueva1234");
    }

    @Test
    public void socialAccountEditsWithoutThePasswordCheck() {
        Utils.shouldRestartApp = false;
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.btn_login_google);
        finishGoogleSignIn(login, Activity.RESULT_OK, new Intent());
        waitForLoaders(login);
        home = openHome(waitForStart(login));
        ServiceLocationMapActivity map = home.get();
        openProfile(map);

        // A social account gets no password dialog: the edit button starts EditProfileActivity
        // directly, and both password fields are GONE.
        click(map, R.id.btn_edit_profile);
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class, waitForStart(map)).setup();
        EditProfileActivity edit = screen.get();
        waitForLoaders(edit);
        assertEquals("gina@example.com", text(edit, R.id.et_email));
        assertEquals(View.GONE, edit.findViewById(R.id.et_old_password).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.et_new_password).getVisibility());

        // A trip to another app keeps the edit; leaving without saving changes nothing.
        type(edit, R.id.et_name, "Otra");
        // A full trip to the background and back must keep the typed name.
        screen.pause().stop().restart().start().resume();
        waitForLoaders(edit);
        assertEquals("Otra", text(edit, R.id.et_name));
        edit.onBackPressed();
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button of the back dialog leaves without saving, so the reloaded profile
        // never shows "Otra".
        assertTrue(edit.isFinishing());
        home.pause().resume();
        waitForLoaders(map);
        assertFalse(texts(shown(map).getView()).toString().contains("Otra"));
    }

    // ---- helpers ----

    /** The platform media provider as far as a camera intent needs it: it turns the app's file Uri into a media Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Static so the test can read it after the app's call: the last path passed to call, where
         * the shot's image is then written.
         */
        static File scanned;

        /**
         * Takes arg as a file path whatever the method name, and always answers with the same
         * media Uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
            return out;
        }
        /**
         * The remaining provider operations do nothing and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ServiceLocationMapActivity signIn(String email, String password) {
        // Keeps the controller in home for a later pause and resume.
        home = signedIn(email, password);
        return home.get();
    }

    /** Signs in on the login screen and opens the home map it leads to. */
    static ActivityController<ServiceLocationMapActivity> signedIn(String email, String password) {
        Utils.shouldRestartApp = false; // a fresh app process
        // Location is granted before any screen starts, so the map screen opens with it already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LoginActivity login = launch(LoginActivity.class);
        logIn(login, email, password);
        waitForLoaders(login);
        // waitForStart yields the intent the login screen started; openHome builds the map from
        // it.
        return openHome(waitForStart(login));
    }

    /** Edit button, password dialog, then the edit screen if the server accepts the password (else null). */
    private static EditProfileActivity passwordCheck(ServiceLocationMapActivity map, String password) {
        click(map, R.id.btn_edit_profile);
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        dialog.getInputEditText().setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        waitForLoaders(map);
        // A null intent means nothing was started because the password was refused; otherwise it
        // must target EditProfileActivity.
        Intent next = nextStarted(map);
        if (next == null) {
            return null;
        }
        assertEquals(EditProfileActivity.class.getName(), next.getComponent().getClassName());
        EditProfileActivity edit = launch(EditProfileActivity.class, next);
        waitForLoaders(edit);
        return edit;
    }

    private static ActivityController<ServiceLocationMapActivity> openHome(Intent intent) {
        // setup runs create, start and resume, and the loaders finish before the controller is
        // returned.
        ActivityController<ServiceLocationMapActivity> controller =
                Robolectric.buildActivity(ServiceLocationMapActivity.class, intent).setup();
        waitForLoaders(controller.get());
        return controller;
    }

    private ProfileFragment openProfile(FragmentActivity map) {
        map.findViewById(R.id.btn_see_profile).performClick();
        idle();
        waitForLoaders(map);
        // The cast fails if another fragment sits in the container.
        return (ProfileFragment) shown(map);
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
    }

    /** A camera app and the media provider it writes through; storage granted. */
    private static void installCamera(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Gives the capture intent an activity to resolve to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registers MediaScanner under MediaStore.AUTHORITY, so calls to the media provider reach
        // it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Taps an item of the list dialog on screen. */
    private static void pickItem(int index) {
        RecyclerView list = ((MaterialDialog) latestDialog()).getRecyclerView();
        // Position 0 is the camera and position 1 the gallery, as the tests above use them.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private static void writePng(File file) throws Exception {
        // Parent folders are created first, because ImageIO writes only the file itself.
        file.getParentFile().mkdirs();
        // A 40 by 30 RGB image with one red pixel at (3, 4), so the content is not uniform.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ImageIO.write(image, "png", file);
    }

    private String rawAvatars() throws Exception {
        // The server's avatar list as JSON text; tests compare it whole or count its entries.
        return new JSONObject(NetworkOperations.getAvatarList(context)).getJSONArray("server_response").toString();
    }

    private JSONObject avatar() throws Exception {
        // First avatar of the list; an empty list makes getJSONObject throw a JSONException.
        return new JSONArray(rawAvatars()).getJSONObject(0);
    }

    private static byte[] download(String path) throws Exception {
        // Builds the full image URL from the stored path and reads the whole body;
        // try-with-resources closes the stream.
        try (InputStream in = new URL(NetworkUtils.getImageURL(path)).openStream()) {
            return in.readAllBytes();
        }
    }
}
