package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.ProfileFragment;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile jobs: view the profile, change its picture, edit it; the tutorial and first-run overlays.
 */
public class ProfileJobsTest extends AppHarness {

    private ActivityController<ServiceLocationMapActivity> home;

    @Test
    public void profileShowsTheSignedInUser() {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");

        ProfileFragment profile = openProfile(map);
        List<String> shown = texts(profile.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Ana López", "ana@example.com", "5512345678",
                "1990-04-12", "Femenino")));
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_edit_profile).getVisibility());
    }

    @Test
    public void pictureFromTheGalleryIsCompressedUploadedAndShown() throws Exception {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        ProfileFragment profile = openProfile(map);
        ImageView picture = (ImageView) profile.getView().findViewById(R.id.iv_profile_picture);
        Object placeholder = picture.getDrawable();

        // The storage permission is asked first; the picker dialog follows the grant.
        profile.getView().findViewById(R.id.btn_edit_picture).performClick();
        idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        map.onRequestPermissionsResult(shadowOf(map).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        pickItem(1);

        Intent gallery = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        writePng(new File(Environment.getExternalStorageDirectory(), "Pictures/playa.png"));
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = new ProviderInfo();
        documents.providerInfo.authority = "com.android.externalstorage.documents";
        documents.providerInfo.packageName = "com.android.externalstorage";
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        shadowOf(map).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3APictures%2Fplaya.png")));

        waitUntil(() -> picture.getDrawable() != placeholder);
        JSONObject avatar = avatar();
        byte[] sent = download(avatar.getString("avatar_url"));
        assertTrue("compressed to JPEG", (sent[0] & 0xff) == 0xFF && (sent[1] & 0xff) == 0xD8);
    }

    @Test
    public void cameraPictureReplacesTheAvatarAndACancelledShotChangesNothing() throws Exception {
        ServiceLocationMapActivity map = signIn("ana@example.com", "secret123");
        ProfileFragment profile = openProfile(map);
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(map.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

        for (int shot = 0; shot < 2; shot++) {
            profile.getView().findViewById(R.id.btn_edit_picture).performClick();
            idle();
            pickItem(0);
            Intent capture = shadowOf(map).getNextStartedActivityForResult().intent;
            assertEquals("content://media/external/images/media/7", capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
            writePng(MediaScanner.scanned);
            shadowOf(map).receiveResult(capture, Activity.RESULT_OK, null);
            waitForLoaders(map);
        }
        // The second shot went through ChangePictureLoader: the same avatar id, a new file.
        JSONObject avatar = avatar();
        assertEquals(1, new org.json.JSONArray(rawAvatars()).length());

        profile.getView().findViewById(R.id.btn_edit_picture).performClick();
        idle();
        pickItem(0);
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitForLoaders(map);
        assertEquals(avatar.toString(), avatar().toString());
    }

    // ---- helpers ----

    /** The platform media provider as far as a camera intent needs it: it turns the app's file Uri into a media Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        static File scanned;

        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
            return out;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ServiceLocationMapActivity signIn(String email, String password) {
        Utils.shouldRestartApp = false; // a fresh app process
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login_email);
        waitForLoaders(login);
        return openHome(started(login));
    }

    /** Waits for the activity to start another one (AppHarness.waitForStart pops the intent twice). */
    static Intent started(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return nextStarted(activity);
    }

    private ServiceLocationMapActivity openHome(Intent intent) {
        home = Robolectric.buildActivity(ServiceLocationMapActivity.class, intent).setup();
        ServiceLocationMapActivity map = home.get();
        waitForLoaders(map);
        return map;
    }

    private ProfileFragment openProfile(ServiceLocationMapActivity map) {
        map.findViewById(R.id.btn_see_profile).performClick();
        idle();
        waitForLoaders(map);
        return (ProfileFragment) shown(map);
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
    }

    static void drawer(FragmentActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps an item of the list dialog on screen. */
    private static void pickItem(int index) {
        RecyclerView list = ((MaterialDialog) latestDialog()).getRecyclerView();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    private static void writePng(File file) throws Exception {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 4, 0xff0000);
        ImageIO.write(image, "png", file);
    }

    private String rawAvatars() throws Exception {
        return new JSONObject(NetworkOperations.getAvatarList(context)).getJSONArray("server_response").toString();
    }

    private JSONObject avatar() throws Exception {
        return new org.json.JSONArray(rawAvatars()).getJSONObject(0);
    }

    private static byte[] download(String path) throws Exception {
        try (InputStream in = new URL(NetworkUtils.getImageURL(path)).openStream()) {
            return in.readAllBytes();
        }
    }
}
