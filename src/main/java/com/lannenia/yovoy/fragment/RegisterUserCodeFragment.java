/*
 * Final registration step, where the user enters a code sent to them. As soon as the view exists a
 * resend request runs, and its success shows a dialog telling the user to check their email. The
 * finish button sends the trimmed code through a validation loader. When validation succeeds, the
 * current activity is finished and MainActivity starts with the latitude, longitude and client
 * type list this fragment received in its arguments.
 */
package com.lannenia.yovoy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.CodeResendLoader;
import com.lannenia.yovoy.network.loaders.CodeValidationLoader;
import com.lannenia.yovoy.ui.MainActivity;

import java.util.ArrayList;

public class RegisterUserCodeFragment extends BaseLoadingFragment implements View.OnClickListener {

    /**
     * Loader ids that onClick passes to restartLoader and that onCreateLoader and onSuccess switch
     * on.
     */
    private static final int LOADER_CODE_VALIDATION = 0;
    private static final int LOADER_RESEND_CODE = 1;

    private AppCompatEditText etCode;

    /**
     * Copied from the arguments only so they can be passed on to MainActivity after validation;
     * nothing in this fragment reads them otherwise.
     */
    private double latitude;
    private double longitude;
    private ArrayList<Integer> clientsTypeArrayList;

    public RegisterUserCodeFragment() {
        //Required empty public constructor
    }

    public static RegisterUserCodeFragment newInstance(double latitude, double longitude, ArrayList<Integer> clientsTypeArrayList) {
        RegisterUserCodeFragment registerUserCodeFragment = new RegisterUserCodeFragment();
        Bundle arguments = new Bundle();
        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putIntegerArrayList("client_type_list", clientsTypeArrayList);
        registerUserCodeFragment.setArguments(arguments);
        return registerUserCodeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_register_user_code, container, false);
        etCode = (AppCompatEditText) rootView.findViewById(R.id.et_code);
        AppCompatButton btnFinish = (AppCompatButton) rootView.findViewById(R.id.btn_end_register);
        AppCompatButton btnResendCode = (AppCompatButton) rootView.findViewById(R.id.btn_resend_code);
        btnResendCode.setOnClickListener(this);
        btnFinish.setOnClickListener(this);

        // Missing arguments leave the coordinates at 0.0 and the list null, and those values are
        // what MainActivity receives.
        Bundle arguments = getArguments();
        if (arguments != null) {
            latitude = arguments.getDouble("latitude", 0);
            longitude = arguments.getDouble("longitude", 0);
            clientsTypeArrayList = arguments.getIntegerArrayList("client_type_list");
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatButton btnResendCode = (AppCompatButton) view.findViewById(R.id.btn_resend_code);
        // Simulates a click on the resend button, so a code is requested each time the view is
        // created, for example again after the view is rebuilt.
        onClick(btnResendCode);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        BaseLoader loader = null;
        switch (id) {
            case LOADER_CODE_VALIDATION:
                // The "0" default only applies when the Bundle has no code; onClick always puts a
                // non-empty code before starting this loader.
                String code = args.getString("code", "0");
                loader = new CodeValidationLoader(context, code);
                break;
            case LOADER_RESEND_CODE:
                // The resend request carries no arguments and no progress dialog is shown for it,
                // though onSuccess still dismisses the dialog.
                loader = new CodeResendLoader(context);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        dismissProgressDialog();
        switch (loaderId) {
            case LOADER_CODE_VALIDATION:
                Intent intent = new Intent(context, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", latitude);
                bundle.putDouble("longitude", longitude);
                bundle.putIntegerArrayList("client_type_list", clientsTypeArrayList);
                intent.putExtras(bundle);
                // The current activity is finished before MainActivity starts, which keeps the
                // registration screens out of the back stack.
                getActivity().finish();
                startActivity(intent);
                break;
            case LOADER_RESEND_CODE:
                showDialogCodeSent();
                break;
        }
    }

    private void showDialogCodeSent() {
        new MaterialDialog.Builder(context)
                .title(R.string.warning)
                .titleColorRes(R.color.color_accent)
                .content(R.string.verify_email_for_code)
                .cancelable(false)
                .contentColorRes(R.color.oxxo_light_gray_color)
                .positiveText(R.string.action_button_accept)
                .positiveColorRes(R.color.oxxo_red)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and are told apart by view id.
        switch (v.getId()) {
            case R.id.btn_end_register:
                if (etCode != null) {
                    String code = etCode.getText().toString().trim();
                    // A code that is empty after trimming is refused locally with a snackbar, so
                    // no request is made for it.
                    if (code.length() > 0) {
                        showProgressDialog();
                        Bundle bundle = new Bundle();
                        bundle.putString("code", code);
                        getLoaderManager().restartLoader(LOADER_CODE_VALIDATION, bundle, this).forceLoad();
                    } else {
                        showSnackError(R.string.error_all_fields_required);
                    }
                }
                break;
            case R.id.btn_resend_code:
                // restartLoader drops any earlier resend loader, so repeated taps each send a new
                // request.
                getLoaderManager().restartLoader(LOADER_RESEND_CODE, null, this).forceLoad();
                break;
        }
    }
}
