/*
 * Base activity that wraps the context so Calligraphy applies fonts, sends titles to a custom
 * TextView inside the toolbar, offers snackbar helpers anchored to the layout root, and installs a
 * log wrapper each time the activity starts.
 */
package com.lannenia.yovoy;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannenia.yovoy.logger.Log;
import com.lannenia.yovoy.logger.LogWrapper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before anything is inflated, lets the Calligraphy wrapper handle the text
        // views inflated later.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void setTitle(int id) {
        // Without a toolbar_main view the title is ignored, because super.setTitle is never
        // called.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        if (toolbar != null) {
            AppCompatTextView toolbarTitle
                    = (AppCompatTextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(id);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        if (toolbar != null) {
            AppCompatTextView toolbarTitle
                    = (AppCompatTextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarTitle.setText(title);
        }
    }

    public void setToolbarTitleColor(int color) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        if (toolbar != null) {
            AppCompatTextView toolbarTitle
                    = (AppCompatTextView) toolbar.findViewById(R.id.toolbar_title);
            // The argument is a colour resource id, resolved through ContextCompat, not a packed
            // colour value.
            toolbarTitle.setTextColor(ContextCompat.getColor(this, color));
        }
    }

    protected void showSnackNoInternet() {
        Snackbar.make(getView(), R.string.error_no_internet, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnackServerError() {
        Snackbar.make(getView(), R.string.error_server_response, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnackError(String error) {
        // Long messages can wrap to five lines, where the default snackbar text is shorter.
        Snackbar snackbar = Snackbar.make(getView(), error, Snackbar.LENGTH_LONG);
        TextView textView =  (TextView)
                snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        snackbar.show();
    }

    protected void showSnackInvalidForm() {
        Snackbar.make(getView(), R.string.error_all_fields_required, Snackbar.LENGTH_SHORT).show();
    }

    protected void showSnackError(int resId) {
        Snackbar.make(getView(), resId, Snackbar.LENGTH_LONG).show();
    }

    private ViewGroup getView() {
        // The first child of android.R.id.content is the root view passed to setContentView, so
        // the snackbar helpers need setContentView to have run first.
        ViewGroup viewGroup = ((ViewGroup) findViewById(android.R.id.content));
        return (ViewGroup) viewGroup.getChildAt(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start installs a new LogWrapper as the log node, replacing the previous one.
        initializeLogging();
    }

    /** Set up targets to receive log data */
    public void initializeLogging() {
        LogWrapper logWrapper = new LogWrapper();
        Log.setLogNode(logWrapper);
    }
}
