/*
 * Shows the signed-in user's profile (name, email, birthday, gender, last phone and avatar) and
 * lets the user replace the avatar with a gallery image or a camera photo. Each server call runs
 * as a loader keyed by one of four ids: onCreateLoader builds the loader and shows the progress
 * dialog, and onSuccess dismisses the dialog and routes the result by id. An avatar change goes
 * from the edit button to the storage permission check, the chooser dialog, the gallery or camera,
 * onActivityResult, the upload loader, the avatar list loader and finally loadProfileImage. The
 * fields newFilePath and avatarId carry state between these steps. Editing the profile needs a
 * password check unless the user logged in through a social account.
 */
package com.lannenia.yovoy.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvidex.cloudtools.transform.CircleTransformation;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Phone;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.ChangePictureLoader;
import com.lannenia.yovoy.network.loaders.GetPictureLoader;
import com.lannenia.yovoy.network.loaders.GetUserInfoLoader;
import com.lannenia.yovoy.network.loaders.UploadPictureLoader;
import com.lannenia.yovoy.network.loaders.ValidatePasswordLoader;
import com.lannenia.yovoy.ui.BaseLoadingActivity;
import com.lannenia.yovoy.ui.EditProfileActivity;
import com.lannenia.yovoy.ui.MainActivity;
import com.lannenia.yovoy.ui.ServiceLocationMapActivity;
import com.lannenia.yovoy.util.BlurTransformation;
import com.lannenia.yovoy.util.FileUtils;
import com.lannenia.yovoy.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the click listener for the edit button and for the chooser dialog's items, and as the
 * EasyPermissions callback for the storage permission request.
 */
public class ProfileFragment extends BaseLoadingFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Loader ids; onCreateLoader and onSuccess both switch on them, so a new id has to be handled
     * in both places.
     */
    private static final int LOADER_GET_AVATAR_LIST = 0;
    private static final int LOADER_GET_USER_INFO = 1;
    private static final int LOADER_UPLOAD_PICTURE = 2;
    private static final int LOADER_VALIDATE_PASSWORD = 3;

    private AppCompatImageView ivProfilePicture;
    private AppCompatImageView ivProfilePictureBlured;
    private AppCompatTextView tvProfileName;
    private AppCompatTextView tvUserEmail;
    private AppCompatTextView tvUserPhone;
    private AppCompatTextView tvUserBirthday;
    private AppCompatTextView tvUserGender;

    /**
     * Path of the image to upload. It is set before the camera starts or from the gallery result,
     * kept across recreation by the saved state, and read when the upload loader is built.
     */
    private String newFilePath;
    /**
     * Server id of the current avatar; 0 means no avatar is known yet, which makes the upload
     * create a new avatar instead of changing one.
     */
    private long avatarId;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Restores the pending photo path so that a camera result delivered after the activity was
        // recreated still finds its file.
        if (savedInstanceState != null) newFilePath = savedInstanceState.getString("new_file_path");

        tvProfileName = (AppCompatTextView) rootView.findViewById(R.id.tv_profile_name);
        tvUserEmail = (AppCompatTextView) rootView.findViewById(R.id.tv_user_email);
        tvUserPhone = (AppCompatTextView) rootView.findViewById(R.id.tv_user_phone);
        tvUserBirthday = (AppCompatTextView) rootView.findViewById(R.id.tv_user_birthday);
        tvUserGender = (AppCompatTextView) rootView.findViewById(R.id.tv_user_gender);
        ivProfilePicture = (AppCompatImageView) rootView.findViewById(R.id.iv_profile_picture);
        ivProfilePictureBlured = (AppCompatImageView) rootView.findViewById(R.id.iv_profile_picture_blured);

        AppCompatImageButton ibEditPicture = (AppCompatImageButton) rootView.findViewById(R.id.btn_edit_picture);
        // Only the edit button is wired here; the take and select picture ids reach onClick
        // through showDialogChangePicture, which passes its item views back with the ids given to
        // itemsIds.
        ibEditPicture.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back.
        outState.putString("new_file_path", newFilePath);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select_picture: {
                openGallery();
                break;
            }
            case R.id.btn_take_picture: {
                takePicture();
                break;
            }
            case R.id.btn_edit_picture: {
                checkPermissionsPicture();
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void checkPermissionsPicture() {
        // The request code ties the permission request to onPermissionsGranted; a denial does
        // nothing.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showDialogChangePicture();
        }
        else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), Utils.REQUEST_CODE_STORAGE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the storage request code opens the dialog, so grants for any other request code are
        // ignored.
        if (requestCode == Utils.REQUEST_CODE_STORAGE_PERMISSION) {
            showDialogChangePicture();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {}

    // Offers every image picker except Google Photos, Google+ and the system document picker.
    private void deprecatedOpenGallery() {
        // Collects one package-specific GET_CONTENT intent for each image app that is not excluded
        // below.
        List<Intent> targets = new ArrayList<>();

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        List<ResolveInfo> candidates =
                getActivity().getPackageManager().queryIntentActivities(intent, 0);

        for (ResolveInfo candidate : candidates) {
            String packageName = candidate.activityInfo.packageName;

            if (!packageName.equals("com.google.android.apps.photos") &&
                    !packageName.equals("com.google.android.apps.plus") &&
                    !packageName.equals("com.android.documentsui")) {
                Intent iWantThis = new Intent();
                iWantThis.setType("image/*");
                iWantThis.setAction(Intent.ACTION_GET_CONTENT);
                iWantThis.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                iWantThis.setPackage(packageName);

                targets.add(iWantThis);
            }
        }

        // The first collected intent becomes the chooser's main entry and the rest are added as
        // initial intents; for example, three accepted apps give one main intent plus two extra
        // entries.
        Intent chooser = Intent.createChooser(targets.remove(0), "Seleccionar foto");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                targets.toArray(new Parcelable[targets.size()]));

        startActivityForResult(chooser, Utils.REQUEST_LOAD_IMAGE);
    }

    private void openGallery() {
        Intent galleryIntent;

        // From KitKat (API 19) on, ACTION_OPEN_DOCUMENT with a persistable grant is used so the
        // returned URI can stay readable; older versions fall back to GET_CONTENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        else {
            galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // The read grant lets FileUtils.getPath resolve the returned content URI in
        // onActivityResult.
        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, Utils.REQUEST_LOAD_IMAGE);
    }

    private void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app nothing happens and newFilePath is left as it was.
        if(takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null){
            File imageFile = Utils.getCameraPhotoFile();
            // The path is stored before the camera starts because the camera's result is
            // handled without reading the returned Intent; uploadPicture reads this field instead,
            // which the saved instance state keeps if the activity is recreated meanwhile.
            newFilePath = imageFile.getAbsolutePath();
            // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
            // a thumbnail in the result Intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            startActivityForResult(takePictureIntent, Utils.REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is acted on, so a cancelled pick or capture uploads nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Utils.REQUEST_LOAD_IMAGE:
                    if (data != null) {
                        Uri selectedImageUri = data.getData();
                        // The URI is turned into a file path because the upload loaders take a
                        // path; if no path can be derived, the upload is skipped.
                        newFilePath = FileUtils.getPath(context, selectedImageUri);

                        if (newFilePath != null && !TextUtils.isEmpty(newFilePath)) {
                            uploadPicture();
                        }
                    }
                    break;
                case Utils.REQUEST_IMAGE_CAPTURE:
                    // The camera wrote to the file whose path takePicture already stored, so the
                    // returned Intent is not read.
                    uploadPicture();
                    break;
            }
        }
    }

    private void uploadPicture() {
        // restartLoader replaces any earlier upload loader so the current newFilePath and avatarId
        // are used, and forceLoad starts it at once.
        getLoaderManager().restartLoader(LOADER_UPLOAD_PICTURE, null, this).forceLoad();
    }

    private void loadProfileImage(String avatarURL) {
        // A null or empty URL leaves both image views and the host activity untouched.
        if (avatarURL != null && avatarURL.length() > 0) {
            // The same URL is loaded twice, once cropped to a circle for the avatar and once
            // blurred for the background view.
            Picasso.with(context)
                    .load(avatarURL)
                    .transform(new CircleTransformation())
                    .into(ivProfilePicture);

            Picasso.with(context)
                    .load(avatarURL)
                    .transform(new BlurTransformation(context))
                    .into(ivProfilePictureBlured);

            // The host is cast to BaseLoadingActivity. Only MainActivity and
            // ServiceLocationMapActivity receive the URL so their own avatar views match this one;
            // any other host gets nothing.
            BaseLoadingActivity baseLoadingActivity = (BaseLoadingActivity) getActivity();

            if (baseLoadingActivity instanceof  MainActivity) {
                MainActivity mainActivity = (MainActivity) baseLoadingActivity;
                mainActivity.setProfileImage(avatarURL);
            }
            else if (baseLoadingActivity instanceof ServiceLocationMapActivity) {
                ServiceLocationMapActivity serviceLocationActivity = (ServiceLocationMapActivity) baseLoadingActivity;
                serviceLocationActivity.setProfileImage(avatarURL);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // User info is fetched again on every resume, so changes made in EditProfileActivity
        // appear when the user comes back.
        getLoaderManager().restartLoader(LOADER_GET_USER_INFO, null, this).forceLoad();
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Every loader creation shows the progress dialog; onSuccess dismisses it.
        showProgressDialog();

        BaseLoader loader = null;

        switch (id) {
            case LOADER_GET_AVATAR_LIST:
                loader = new GetPictureLoader(context);
                break;
            case LOADER_GET_USER_INFO: {
                loader = new GetUserInfoLoader(context);
                break;
            }
            case LOADER_UPLOAD_PICTURE: {
                // Replaces the existing avatar if there is one, otherwise uploads a new one
                loader = (avatarId != 0) ? new ChangePictureLoader(context, avatarId, newFilePath) :
                        new UploadPictureLoader(context, newFilePath);
                break;
            }
            case LOADER_VALIDATE_PASSWORD:
                // The password comes from the bundle built in onEditProfileClicked; a missing key
                // gives an empty string.
                String password = args.getString("password", "");
                loader = new ValidatePasswordLoader(context, password);
                break;
        }

        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();

        switch (loaderId) {
            case LOADER_GET_AVATAR_LIST: {
                // This local shadows the field, which changes only when the server returns a
                // non-zero id.
                long avatarId = result.getLong("avatar_id", 0);

                if (avatarId != 0) {
                    this.avatarId = avatarId;
                    String avatarURL = result.getString("avatar_url", "");
                    loadProfileImage(avatarURL);
                }
                break;
            }
            case LOADER_GET_USER_INFO: {
                if (result != null) {

                    String firstName = result.getString("first_name");
                    String lastName = result.getString("last_name");
                    String fullName = firstName + " " + lastName;
                    String email = result.getString("email", "");
                    String birthday = result.getString("birthdate", "");
                    // The phones entry is read as a list of Phone objects; only its last element
                    // is shown below.
                    ArrayList<Phone> phones_array = (ArrayList) result.get("phones");
                    int gender = result.getInt("sex");

                    tvProfileName.setText(fullName);
                    tvUserBirthday.setText(birthday);
                    tvUserEmail.setText(email);

                    String[] genders = getResources().getStringArray(R.array.gender_array);
                    // Gender codes 0 to 2 are handled: 0 clears the text, and 1 or 2 index
                    // gender_array, for example sex 2 shows genders[2]. Any other value leaves the
                    // previous text in place.
                    if (gender == 0 || gender == 1 || gender == 2) {
                        String s = (gender == 0) ? "" : genders[gender];
                        tvUserGender.setText(s);
                    }

                    int sizePhones = phones_array.size();
                    if (sizePhones > 0) {
                        // The last phone in the list is shown; with three phones that is index 2,
                        // and an empty list leaves the phone text unchanged.
                        Phone phone = phones_array.get(sizePhones - 1);
                        tvUserPhone.setText(phone.getPhoneNumber());
                    }

                    // Same avatar handling as the avatar list case, so a profile that already has
                    // an avatar makes later uploads change it instead of adding one.
                    long avatarId = result.getLong("avatar_id", 0);
                    if (avatarId != 0) {
                        this.avatarId = avatarId;
                        String avatarURL = result.getString("avatar_url", "");
                        loadProfileImage(avatarURL);
                    }
                }
                break;
            }

            case LOADER_UPLOAD_PICTURE: {
                // After an upload, the avatar list is fetched to get the new id and URL; that
                // result updates avatarId, so the next upload changes this avatar.
                getLoaderManager().restartLoader(LOADER_GET_AVATAR_LIST, null, this).forceLoad();
                break;
            }

            case LOADER_VALIDATE_PASSWORD:
                Intent intent = new Intent(context, EditProfileActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        // Only upload failures show a snackbar; network failures of the other loaders have no
        // handling here.
        switch (loaderId) {
            case LOADER_UPLOAD_PICTURE:
                showSnackNoInternet();
                break;
        }
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        // As with network failures, only the upload loader shows a server error message.
        switch (loaderId) {
            case LOADER_UPLOAD_PICTURE:
                showSnackServerError();
                break;
        }
    }

    private void showDialogChangePicture() {
        new MaterialDialog.Builder(context)
                .title(R.string.change_photo)
                .items(R.array.change_picture_items)
                .itemsIds(new int[]{R.id.btn_take_picture, R.id.btn_select_picture})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Sends the selection through the same onClick switch as the edit button,
                        // using the item view's id.
                        onClick(view);
                    }
                })
                .negativeColorRes(R.color.red)
                .negativeText(R.string.cancel)
                .show();
    }

    public void onEditProfileClicked() {
        // Social logins open the edit screen directly. Other accounts must first pass
        // ValidatePasswordLoader, whose success in onSuccess opens the same screen.
        if (NetworkUtils.isLoggedViaSocial(context)) {
            Intent intent = new Intent(context, EditProfileActivity.class);
            startActivity(intent);
        }
        else {
            new MaterialDialog.Builder(context)
                    .title(R.string.verify_account_to_edit_header)
                    .content(R.string.verify_account_to_edit)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .inputRange(2, 50)
                    .positiveText(R.string.send)
                    .input(R.string.password_register, 0, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            String password = input.toString();

                            Bundle bundle = new Bundle();
                            bundle.putString("password", password);
                            // The password travels in the loader's args bundle, and restartLoader
                            // makes sure this new bundle is used instead of one from an earlier
                            // attempt.
                            getLoaderManager().restartLoader(LOADER_VALIDATE_PASSWORD, bundle, ProfileFragment.this).forceLoad();
                        }
                    })
                    .show();
        }
    }

    /**
     * Reads a file's EXIF orientation tag and turns it into degrees of rotation: ROTATE_90 gives
     * 90, ROTATE_180 gives 180 and ROTATE_270 gives 270. A missing tag defaults to
     * ORIENTATION_NORMAL, and that or any other value gives 0.
     */
    public static int getImageOrientation(String imagePath) {
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }


        } catch (IOException e) {
            // A read failure is only logged, and the method then returns 0.
            e.printStackTrace();
        }
        return rotate;
    }
}
