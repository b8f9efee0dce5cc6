/*
 * Base for fragments whose loader returns a Bundle carrying a status code. A subclass starts its
 * loader and calls showProgressDialog when the loader is created. onLoadFinished reads the integer
 * under "operation_status" and calls onSuccess, onFailureServer or onFailureNetwork, routes a
 * rejected request to a listener or a Snackbar, or sends an invalid session to login. The progress
 * dialog is built in onAttach and shown only if a request is still pending after 250 ms. The
 * failure and session cases dismiss it, while success leaves dismissing to the subclass.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calvidex.cloudtools.network.JSONObject;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.util.Utils;

import java.util.HashMap;

import org.json.JSONException;

public abstract class BaseLoadingFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Bundle> {

    /**
     * Built in onAttach from the current cancelableDialog value; null before attach, which both
     * posted runnables check.
     */
    private MaterialDialog mProgressDialog;
    private boolean mDialogWanted;
    private OnFailureListener mFailureListener;

    private boolean mWillShowSnacksOnError;
    private boolean cancelableDialog = false;

    /**
     * Applies to a dialog already built and is also read when onAttach builds one, so it works
     * before or after attach.
     */
    protected void setCancelableDialog(boolean cancelableDialog) {
        this.cancelableDialog = cancelableDialog;

        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(cancelableDialog);
        }
    }

    protected void setShowSnacksOnError(boolean showSnacksOnError) {
        this.mWillShowSnacksOnError = showSnacksOnError;
    }

    protected void setFailureListener(OnFailureListener failureListener) {
        this.mFailureListener = failureListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // context is set by the super call just above, so the builder has to come after it.
        mProgressDialog = new MaterialDialog.Builder(context)
                .title(R.string.loading)
                .cancelable(cancelableDialog)
                .content(R.string.please_wait)
                .progress(true, 0)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a dialog left from before the pause; a subclass that starts a load after this
        // call sets the pending flag again, and this posted dismiss runs before the 250 ms delayed
        // show.
        dismissProgressDialog();
    }

    protected void showProgressDialog() {
        mDialogWanted = true;
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay keeps fast requests from flashing the dialog: if dismissProgressDialog
                // ran in the meantime, mDialogWanted is false and nothing is shown.
                if (mDialogWanted && mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        }, 250);
    }

    protected void dismissProgressDialog() {
        // A result that comes within the 250 ms also cancels the pending show.
        mDialogWanted = false;
        Handler handler = new Handler();
        // The dismissal is posted, so it runs on a later turn of the looper, not at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                    mProgressDialog.setCancelable(true);
                }
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle bundle) {
        // A null bundle, or a status code not listed below, is ignored and leaves the progress
        // dialog as it is.
        if (bundle != null) {
            int operationResult = bundle.getInt("operation_status");
            switch (operationResult) {
                // success
                case 0:
                    // Success does not dismiss the progress dialog; onSuccess has to.
                    onSuccess(bundle, loader.getId());
                    break;

                // server error
                case 3:
                    dismissProgressDialog();
                    if (mWillShowSnacksOnError) {
                        showSnackServerError();
                    }
                    onFailureServer(bundle, loader.getId());
                    break;

                // network failure
                case 2:
                    dismissProgressDialog();
                    if (mWillShowSnacksOnError) {
                        showSnackNoInternet();
                    }
                    onFailureNetwork(bundle, loader.getId());
                    break;

                // request rejected with an error message
                case 1: {
                    dismissProgressDialog();
                    if (mFailureListener != null) {
                        mFailureListener.onFailure(bundle, loader.getId());
                    } else {
                        // With no listener, the text stored under "error_message_first" is shown
                        // in a long Snackbar.
                        String errorMessage = bundle.getString("error_message_first");
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
                // invalid session, back to login
                case 5: {
                    dismissProgressDialog();
                    // dismissProgressDialog only posts its work, so a dialog that is showing is
                    // closed here at once, before going to login.
                    if (mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                    Utils.goToLogin(context);
                    break;
                }
            }
        }
    }

    protected abstract void onFailureNetwork(Bundle bundle, int requestId);

    protected abstract void onFailureServer(Bundle bundle, int requestId);

    protected abstract void onSuccess(Bundle bundle, int requestId);

    protected void showSnackNoInternet() {
        Snackbar.make(getView(), R.string.error_no_internet, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnackServerError() {
        Snackbar.make(getView(), R.string.error_server_response, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void showSnackError(String errorMessage) {
        // Same as the BaseFragment version except that this one uses the short duration.
        Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_SHORT);
        TextView snackBarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackBarTextView.setMaxLines(5);
        snackbar.show();
    }

    @Override
    protected void showSnackError(int errorMessage) {
        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    /**
     * Parses the server's error text as JSON and, for each requested key the object does not
     * report as null, stores its string value with square brackets and double quotes removed. For
     * example, a value of ["Invalid email"] becomes Invalid email. A JSONException is logged and
     * the keys collected before it are returned, which may be none.
     */
    public static HashMap<String, String> getErrorMap(String serverErrorMessage, String... errorKeys) {
        HashMap<String, String> errorMap = new HashMap<String, String>();
        try {
            JSONObject serverErrorJSON = new JSONObject(serverErrorMessage);
            int totalErrorEntries = errorKeys.length;
            for (int entryIndex = 0; entryIndex < totalErrorEntries; entryIndex++) {
                String key = errorKeys[entryIndex];

                if (!serverErrorJSON.isNull(key)) {
                    String error = serverErrorJSON.getString(key).replace("[", "").replace("]", "").replace("\"", "");
                    errorMap.put(key, error);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errorMap;
    }

    public interface OnFailureListener {
        void onFailure(Bundle bundle, int requestId);
    }

}
