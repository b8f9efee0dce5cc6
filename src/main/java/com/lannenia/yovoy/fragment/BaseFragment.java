/*
 * Base for the app's fragments: it keeps the attaching Activity as a Context for subclasses and
 * shows error messages in a Snackbar over the fragment's view.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lannenia.yovoy.R;

public abstract class BaseFragment extends Fragment {

    protected Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Null until onAttach runs.
        context = activity;
    }

    protected void showSnackError(String errorMessage) {
        Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);
        // A five-line limit lets a long message wrap instead of being cut.
        TextView snackBarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackBarTextView.setMaxLines(5);
        snackbar.show();
    }

    protected void showSnackError(int errorMessage) {
        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_SHORT).show();
    }

}
