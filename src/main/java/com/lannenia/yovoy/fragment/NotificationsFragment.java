/*
 * Shows two notification switches: the order-notification switch is stored locally through
 * NetworkUtils, and the email promotions switch sends its new value to the backend through
 * ReceivePromosViaEmailLoader. After each email request, whether it succeeds or fails, the email
 * switch is set again from the stored email preference. That means the switch shows the stored
 * preference and not simply the user's last tap. The listener ignores changes that match the
 * stored value, so this reset does not trigger another request.
 */
package com.lannenia.yovoy.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.ReceivePromosViaEmailLoader;

/**
 * Fragment in charge to manage user configuration for application notifications.
 */

public class NotificationsFragment extends BaseLoadingFragment {

    private static final int LOADER_RECEIVE_NOTIFICATIONS_EMAIL = 0;
    /**
     * Kept as a field so the loader callbacks can reset it.
     */
    private SwitchCompat switchEmail;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_notifications_preferences, container, false);

        switchEmail = (SwitchCompat) rootView.findViewById(R.id.switch_email);
        SwitchCompat switchNotifications = (SwitchCompat) rootView.findViewById(R.id.switch_order);

        boolean enableSwitchNotifications = NetworkUtils.receiveNotificationsInApp(context);
        switchNotifications.setChecked(enableSwitchNotifications);

        switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved locally only, with no server request.
                NetworkUtils.setReceiveNotifications(isChecked,context);
            }
        });

        switchEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Setting the switch to the stored preference sends nothing.
                if (isChecked == NetworkUtils.receiveNotificationsEmail(context))
                    return;
                Bundle bundle = new Bundle();
                // The "send_promo" key is the one onCreateLoader reads.
                bundle.putBoolean("send_promo",isChecked);
                getLoaderManager().restartLoader(LOADER_RECEIVE_NOTIFICATIONS_EMAIL,bundle,NotificationsFragment.this).forceLoad();
            }
        });

        // Runs after the listener is attached, and the listener's early return means setting the
        // stored value here sends no request.
        validateCheckNotificationsEmail();

        return rootView;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The dialog is shown whenever restartLoader creates a new loader, so it appears for every
        // email request.
        showProgressDialog();
        // args is never null here, because the only restartLoader call passes a bundle.
        boolean receivePromos = args.getBoolean("send_promo");
        return new ReceivePromosViaEmailLoader(context,receivePromos);
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();
        validateCheckNotificationsEmail();
    }

    private void validateCheckNotificationsEmail(){
        boolean emailNotificationsEnabled = NetworkUtils.receiveNotificationsEmail(context);
        // switchEmail is null before onCreateView runs, so the reset is skipped then.
        if (switchEmail != null)
            switchEmail.setChecked(emailNotificationsEnabled);
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
        validateCheckNotificationsEmail();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
        validateCheckNotificationsEmail();
    }
}
