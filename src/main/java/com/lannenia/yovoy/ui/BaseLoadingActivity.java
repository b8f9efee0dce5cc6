package com.lannenia.yovoy.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.BaseActivity;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.fragment.BaseLoadingFragment;
import com.lannenia.yovoy.util.Utils;

import java.util.HashMap;

/**
 * Activity twin of BaseLoadingFragment. Shows a progress dialog while a loader runs and routes
 * the result Bundle by its "operation_status" value to onSuccess or to the failure hooks.
 */
public abstract class BaseLoadingActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Bundle> {

    private MaterialDialog mProgressDialog;
    private boolean mDialogWanted;
    private BaseLoadingFragment.OnFailureListener mFailureListener;

    protected void setFailureListener(BaseLoadingFragment.OnFailureListener failureListener) {
        this.mFailureListener = failureListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before the subclass body runs, because subclasses start loaders in onCreate
        // and their onCreateLoader shows the dialog.
        mProgressDialog = new MaterialDialog.Builder(this)
                .title(R.string.loading)
                .cancelable(false)
                .content(R.string.please_wait)
                .progress(true, 0)
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any dialog still showing when the activity comes back to the foreground.
        dismissProgressDialog();
    }

    /**
     * The dialog is shown 250 ms after the call, and only if it is not already showing.
     */
    protected void showProgressDialog() {
        mDialogWanted = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDialogWanted && mProgressDialog != null && !mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.show();
                }
            }
        }, 250);
    }

    /**
     * The dismiss is posted, so it runs after work already queued on this thread.
     */
    protected void dismissProgressDialog() {
        // A result that comes within the 250 ms also cancels the pending show.
        mDialogWanted = false;
        Handler handler = new Handler();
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
        if (bundle != null) {
            // A missing key reads as 0 and is handled as success. On success the dialog is left
            // open, so onSuccess has to dismiss it.
            int operationResult = bundle.getInt("operation_status");
            switch (operationResult) {
                // success
                case 0:
                    onSuccess(bundle, loader.getId());
                    break;

                // server error
                case 3:
                    dismissProgressDialog();
                    onFailureServer(bundle, loader.getId());
                    break;

                // network failure
                case 2:
                    dismissProgressDialog();
                    onFailureNetwork(bundle, loader.getId());
                    break;

                // request rejected with an error message
                case 1: {
                    dismissProgressDialog();
                    if (mFailureListener != null) {
                        mFailureListener.onFailure(bundle, loader.getId());
                    } else {
                        showSnackError(bundle.getString("error_message_first"));
                    }
                    break;
                }
                // invalid session, back to login
                case 5: {
                    dismissProgressDialog();
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.goToLogin(this);
                    break;
                }
            }
        }
    }

    /**
     * In all three hooks, loaderId is the id of the loader that finished.
     */
    protected abstract void onSuccess(Bundle result, int loaderId);

    protected abstract void onFailureNetwork(Bundle result, int loaderId);

    protected abstract void onFailureServer(Bundle result, int loaderId);

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    /**
     * The same field-error map as {@link BaseLoadingFragment#getErrorMap(String, String...)}.
     */
    protected HashMap<String, String> getErrorMap(String serverErrorMessage, String... errorKeys) {
        return BaseLoadingFragment.getErrorMap(serverErrorMessage, errorKeys);
    }
}
