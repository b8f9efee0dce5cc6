/*
 * Shows the order's delivery address, payment method, observations and code-validation controls,
 * and reports each choice to the host activity through
 * OrderProductListFragment.onDataChangedListener and OnObservationsChanged. onAttach reads the
 * arguments and checks the host, onCreateView binds the views, and onResume uses NetworkUtils to
 * pick one of three states: guest, logged-in user still needing code validation, or validated user
 * whose addresses are then loaded. The address and payment cards open picker activities whose
 * results arrive in onActivityResult. A local broadcast receiver is registered in onResume and
 * removed in onPause, and while registered it lets the cash amount follow the order total when
 * exact payment is chosen.
 */
package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.CodeResendLoader;
import com.lannenia.yovoy.network.loaders.CodeValidationLoader;
import com.lannenia.yovoy.network.loaders.GetAddressListByClient;
import com.lannenia.yovoy.network.loaders.GetCardLoader;
import com.lannenia.yovoy.ui.CreateUserFromShopActivity;
import com.lannenia.yovoy.ui.LoginActivity;
import com.lannenia.yovoy.ui.OrderConfirmationActivity;
import com.lannenia.yovoy.ui.OrderSelectAddressActivity;
import com.lannenia.yovoy.ui.OrderSelectPaymentActivity;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class OrderInformationFragment extends BaseLoadingFragment
        implements View.OnClickListener {

    // loaders
    private static final int LOADER_GET_ADDRESS_LIST = 0;
    private static final int LOADER_GET_CARD_LIST = 1;
    /**
     * The code validation and resend loaders are started from the button clicks. All four ids must
     * stay distinct because onCreateLoader and onSuccess both switch on them.
     */
    private static final int LOADER_CODE_VALIDATION = 2;
    private static final int LOADER_RESEND_CODE = 3;

    /**
     * This is the action UpdateTotalReceiver listens for. onResume registers an IntentFilter for
     * this exact string, so senders must use the same value.
     */
    public static final String TOTAL_AMOUNT_CHANGED_RECEIVER = "com.lannenia.yovoy.TOTAL_AMOUNT_CHANGED_RECEIVER";

    // variables
    private AppCompatTextView deliveryAddressName;
    private AppCompatTextView deliveryAddress;
    private AppCompatTextView cardInfoText;
    /**
     * This is the host activity, cast in onAttach. It receives the address id, the pay type and
     * amount, and the card id chosen here.
     */
    private OrderProductListFragment.onDataChangedListener listener;
    private UpdateTotalReceiver mHandlerMessageBroadcastReceiver;

    // request codes
    private static final int RC_ADDRESS_SELECTED = 100;
    /**
     * Request codes for startActivityForResult. onActivityResult only handles the address and
     * payment codes, so a result for RC_CREATE_USER changes nothing here.
     */
    private static final int RC_PAYMENT_METHOD_SELECTED = 110;
    private static final int RC_CREATE_USER = 120;

    private CardView cardViewDeliveryAddress;
    private CardView cardViewPaymentMethod;
    private CardView cardViewUserData;
    private CardView cardViewUserCode;
    private AppCompatEditText etCode;

    /**
     * Filled from the arguments in onAttach. clientId scopes the address loader and the address
     * picker. addressId names the address to preselect, and zero selects none.
     */
    private long clientId;
    private long addressId;
    private String clientLogoURL;

    /**
     * Set to true only on the exact-total branch of processCashAmount, and reset on every payment
     * result. Once reset, later total broadcasts no longer change the shown amount.
     */
    private boolean mExactPayment;

    private AppCompatEditText etObservations;
    private OnObservationsChanged observationsListener;
    private AppCompatButton btnRequestCode;
    private AppCompatButton btnValidateCode;
    /**
     * Set only when the address loader returns at least one address, so onResume does not reload
     * and overwrite a picked address. An empty or failed result leaves it false, and the next
     * resume loads again.
     */
    private boolean loadedAddresses;


    /**
     * Create a new instance of this Fragment with the given params
     *
     * @param clientId id of the client
     * @param clientLogoURL URL of the client logo
     * @param addressId id of the address to preselect
     * @return a new instance of this Fragment.
     */
    public static OrderInformationFragment newInstance(long clientId, String clientLogoURL, long addressId) {
        OrderInformationFragment fragment = new OrderInformationFragment();
        Bundle args = new Bundle();

        // set parameters to pass to fragment
        args.putLong("client_id", clientId);
        // The values are kept in the argument Bundle so they survive recreation of the fragment.
        // onAttach reads them back under the same keys.
        args.putString("client_logo", clientLogoURL);
        args.putLong("id", addressId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity implements this and receives the trimmed observations text on every edit.
     */
    public interface OnObservationsChanged {
        void observationsChanged(@NonNull String observations);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // check for interface
        if (!(activity instanceof OrderProductListFragment.onDataChangedListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement onDataChangedListener");
        }
        if (!(activity instanceof OnObservationsChanged)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnObservationsChanged");
        }
        // Both interface checks run before these casts. A host missing either interface therefore
        // fails at attach time with a message naming it, not later inside a callback.
        listener = (OrderProductListFragment.onDataChangedListener) activity;
        observationsListener = (OnObservationsChanged) activity;

        // initialize params
        Bundle params = getArguments();
        // Without arguments the ids stay zero and the logo URL stays null, which skips logo
        // loading and leaves no address preselected.
        if (params != null) {
            clientId = params.getLong("client_id");
            addressId = params.getLong("id");
            clientLogoURL = params.getString("client_logo", "");
        }

        //creando el BroadcastReceiver
        mHandlerMessageBroadcastReceiver = new UpdateTotalReceiver();
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_information, container, false);

        deliveryAddressName = rootView.findViewById(R.id.delivery_address_name);
        deliveryAddress = rootView.findViewById(R.id.delivery_address_description);
        cardInfoText = rootView.findViewById(R.id.card_info_txt);
        cardViewDeliveryAddress = rootView.findViewById(R.id.cardview_delivery_address);
        cardViewPaymentMethod = rootView.findViewById(R.id.cardview_payment_method);
        cardViewUserData = rootView.findViewById(R.id.cardview_user_data);
        cardViewUserCode = rootView.findViewById(R.id.cardview_user_code);

        cardViewDeliveryAddress.setOnClickListener(this);
        cardViewPaymentMethod.setOnClickListener(this);
        cardViewUserData.setOnClickListener(this);

        btnRequestCode = rootView.findViewById(R.id.btn_request_code);
        btnValidateCode = rootView.findViewById(R.id.btn_validate_code);
        etCode = rootView.findViewById(R.id.et_code);

        etObservations = rootView.findViewById(R.id.et_observations);
        etObservations.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is sent on each keystroke after trimming, so whitespace-only input
                // reaches the host as an empty string.
                String observations = charSequence.toString().trim();
                if (observationsListener != null) {
                    observationsListener.observationsChanged(observations);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        btnRequestCode.setOnClickListener(this);
        btnValidateCode.setOnClickListener(this);

        // load logo
        if (clientLogoURL != null && clientLogoURL.length() > 0) {
            // The logo is loaded only for a non-empty URL, and Picasso shows the generic drawable
            // if the load fails.
            AppCompatImageView ivClientLogo = rootView.findViewById(R.id.iv_client_logo);
            Picasso.with(context)
                    .load(clientLogoURL)
                    .error(R.drawable.gen_conveniencia_img)
                    .into(ivClientLogo);
        }

        // Login
        AppCompatTextView tvLogin = rootView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // determines whether the user is guest or logged in
        if (NetworkUtils.isGuest(context)) {
            // A guest gets the address, payment, code and observation controls disabled and sees
            // the registration card instead.
            cardViewDeliveryAddress.setEnabled(false);
            cardViewPaymentMethod.setEnabled(false);
            cardViewUserData.setVisibility(View.VISIBLE);
            btnRequestCode.setEnabled(false);
            btnValidateCode.setEnabled(false);
            enableEditText(false, etCode);
            enableEditText(false, etObservations);
        } else {
            // remove user data
            cardViewUserData.setVisibility(View.GONE);

            if (NetworkUtils.isCodeValidated(context)) {
                // load user addresses
                if (!loadedAddresses) {
                    // restartLoader replaces any earlier address load, and forceLoad starts it at
                    // once. The result is handled in onSuccess.
                    getLoaderManager().restartLoader(LOADER_GET_ADDRESS_LIST, null, this).forceLoad();
                }
                cardViewDeliveryAddress.setEnabled(true);
                cardViewPaymentMethod.setEnabled(true);
                enableEditText(true, etObservations);
            } else {
                // An unvalidated user gets the code card and buttons enabled. Calling onClick
                // directly asks the server for a code on every resume until the code is validated.
                btnRequestCode.setEnabled(true);
                btnValidateCode.setEnabled(true);
                cardViewUserCode.setVisibility(View.VISIBLE);
                enableEditText(true, etCode);
                onClick(btnRequestCode);
            }
        }

        //Registrando un BroadcastReceiver para recibir el total pagado con efectivo
        LocalBroadcastManager.getInstance(context).registerReceiver((mHandlerMessageBroadcastReceiver),
                new IntentFilter(TOTAL_AMOUNT_CHANGED_RECEIVER)
        );
    }

    @Override
    public void onPause() {
        // This removes the receiver registered in onResume, so total broadcasts are handled only
        // while the fragment is resumed.
        super.onPause();

        //Quitando registro de BroadcastReceiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mHandlerMessageBroadcastReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers change nothing, because only RESULT_OK results are applied.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RC_ADDRESS_SELECTED:
                    Address address = (Address) data.getExtras().get("address_selected");
                    if (address != null) {
                        String addressDetail = context.getString(R.string.placeholder_col,
                                address.getStreetName(),
                                address.getNumExt(),
                                address.getColDetailName());
                        deliveryAddressName.setText(address.getAddressName());
                        deliveryAddress.setText(addressDetail);

                        // The picked address id goes to the host so the order uses it. The
                        // addressId field still holds the argument value.
                        long addressId = address.getAddressId();
                        if (listener != null) {
                            listener.notifyAddressChanged(addressId);
                        }
                    }
                    break;

                case RC_PAYMENT_METHOD_SELECTED:
                    // Cleared first so that choosing a card, or a fixed cash amount, stops the
                    // exact-total tracking done by UpdateTotalReceiver.
                    mExactPayment = false;
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        Card card = (Card) bundle.get("card_selected");
                        if (card != null) {
                            String cardInfo = context.getString(R.string.placeholder_card_info,
                                    card.getCardType(),
                                    card.getCardNumber());
                            cardInfoText.setText(cardInfo);

                            if (listener != null) {
                                listener.notifyPayTypeChanged(2, card.getCardId(), 0d);
                            }
                        } else {
                            // A payment result without a card is treated as cash, and its amount
                            // is resolved by processCashAmount.
                            processCashAmount(bundle);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Turns the cash extras of a payment result into an amount, then reports it to the host and
     * shows it in the payment card.
     */
    public void processCashAmount(Bundle bundle) {
        double total = 0d, cashAmount = 0d;
        cashAmount = bundle.getDouble("cash_selected");
        // When the cash value is -100, the amount is taken from the host activity's total and
        // exact tracking is turned on. For example, a total of 150.0 gives a cash amount of 150.0,
        // and later total broadcasts replace it.
        if (cashAmount == -100){
            OrderConfirmationActivity activity = (OrderConfirmationActivity) getActivity();
            double newTotal = activity.getTotal();
            total = newTotal != 0 ? newTotal : 0d;
            cashAmount = total;
            mExactPayment = true;
        }else if (cashAmount == -200){
            String amount = bundle.getString("amount_cash_selected");
            cashAmount = Double.parseDouble(amount);
        }

        // Cash is reported as pay type 1 with a zero id. The card branches send 2 with the card id
        // and a zero amount.
        if (listener != null) {
            listener.notifyPayTypeChanged(1, 0, cashAmount);
        }

        //asignando el total pagado
        setCashTotal(cashAmount);
    }

    private void setCashTotal(double cashAmount) {
        String payAmountString = "0.00";
        // A zero amount keeps the literal "0.00". Other amounts are formatted with two decimals,
        // so 12.5 shows as "12.50".
        if (cashAmount != 0) {
            DecimalFormat df = new DecimalFormat("#.00");
            payAmountString = df.format(cashAmount);
        }

        cardInfoText.setText(context.getString(R.string.placeholder_cash_payment, payAmountString));
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // An id not listed below falls through, and null is returned.
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_ADDRESS_LIST:
                loader = new GetAddressListByClient(context, clientId);
                break;
            case LOADER_GET_CARD_LIST:
                loader = new GetCardLoader(context);
                break;
            case LOADER_CODE_VALIDATION:
                // Only this case reads args, which the validate button always fills. The other
                // loaders are started with null args. "0" is used if the key is absent.
                String code = args.getString("code", "0");
                loader = new CodeValidationLoader(context, code);
                break;
            case LOADER_RESEND_CODE:
                loader = new CodeResendLoader(context);
                break;
        }
        return loader;
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        switch (loaderId) {
            case LOADER_GET_ADDRESS_LIST:
                if (data != null) {
                    // The address list is read with an unchecked cast from the result Bundle.
                    ArrayList<Address> mAddresses = (ArrayList) data.get("user_addresses");

                    if (mAddresses != null && mAddresses.size() > 0) {
                        Address address = mAddresses.get(0);

                        // With a preselected id, the matching address replaces the first one, and
                        // setting i to the size ends the loop. For ids [3, 7, 9] and addressId 7
                        // the second entry is used. With no match, or an addressId of zero, the
                        // first entry stays.
                        if (addressId != 0) {
                            int totalAddresses = mAddresses.size();
                            for (int i = 0; i < totalAddresses; i++) {
                                Address itAddress  = mAddresses.get(i);
                                if (addressId == itAddress.getAddressId()) {
                                    address = itAddress;
                                    i = totalAddresses;
                                }
                            }
                        }

                        String addressDetail = context.getString(R.string.placeholder_col,
                                address.getStreetName(),
                                address.getNumExt(),
                                address.getColDetailName());
                        deliveryAddressName.setText(address.getAddressName());
                        deliveryAddress.setText(addressDetail);

                        // This local variable shadows the field, so the field keeps the argument
                        // value while the host receives the id actually shown.
                        long addressId = address.getAddressId();
                        if (listener != null) {
                            listener.notifyAddressChanged(addressId);
                        }

                        // The flag is set only after a non-empty list has been applied.
                        loadedAddresses = true;
                    }
                }
                break;
            case LOADER_GET_CARD_LIST:
                if (data != null) {
                    ArrayList<Card> mCards = (ArrayList) data.get("card_list");

                    if (mCards != null && mCards.size() > 0) {
                        // The first card becomes the shown payment method and is reported to the
                        // host as pay type 2.
                        Card card = mCards.get(0);
                        String cardInfo = context.getString(R.string.placeholder_card_info, card.getCardType(), card.getCardNumber());
                        cardInfoText.setText(cardInfo);

                        if (listener != null) {
                            listener.notifyPayTypeChanged(2, card.getCardId(), 0d);
                        }
                    }
                }
                break;
            case LOADER_CODE_VALIDATION:
                // This branch only hides the code card. onResume enables the address and payment
                // cards once NetworkUtils reports the code as validated.
                dismissProgressDialog();
                cardViewUserCode.setVisibility(View.GONE);
                break;
            case LOADER_RESEND_CODE:
                dismissProgressDialog();
                // The progress dialog shown by the request-code click is closed before the
                // confirmation dialog opens.
                showDialogCodeSent();
                break;
        }
    }

    private void showDialogCodeSent() {
        // The dialog cannot be cancelled, so only the accept button closes it.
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
        // A network failure of any loader shows the same snackbar, whatever the loader id.
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id. The two cards, the login text and both code buttons all
        // share this listener.
        switch (view.getId()) {
            case R.id.cardview_user_data:
                // intent
                Intent intentRegister = new Intent(context, CreateUserFromShopActivity.class);
                startActivityForResult(intentRegister, RC_CREATE_USER);
                break;
            case R.id.tv_login:
                Intent intentLogin = new Intent(context, LoginActivity.class);
                // The extra tells LoginActivity which screen started it.
                intentLogin.putExtra(LoginActivity.ACTIVITY_STARTER_INT, LoginActivity.ACTIVITY_ORDER_INFORMATION);
                startActivity(intentLogin);
                break;
            case R.id.cardview_delivery_address:
                // new activity intent
                Intent intentDeliveryAddress = new Intent(context, OrderSelectAddressActivity.class);
                intentDeliveryAddress.putExtra("client_id", clientId);
                startActivityForResult(intentDeliveryAddress, RC_ADDRESS_SELECTED);
                break;
            case R.id.cardview_payment_method:
                Intent intentPayment = new Intent(context, OrderSelectPaymentActivity.class);
                // The total is read from the host, which must be an OrderConfirmationActivity, and
                // passed to the payment picker.
                double total = ((OrderConfirmationActivity) getActivity()).getTotal();
                intentPayment.putExtra("total_amount", total);
                startActivityForResult(intentPayment, RC_PAYMENT_METHOD_SELECTED);
                break;
            case R.id.btn_request_code:
                // Guests get an error instead of a code request. onResume disables this button for
                // them, but the check still covers any direct call.
                if (NetworkUtils.isGuest(context)) {
                    showSnackError(R.string.register_is_a_must);
                } else {
                    showProgressDialog();
                    getLoaderManager().restartLoader(LOADER_RESEND_CODE, null, this).forceLoad();
                }
                break;
            case R.id.btn_validate_code:
                if (etCode != null) {
                    String code = etCode.getText().toString().trim();
                    // A code that is empty after trimming shows an error and starts no loader.
                    if (code.length() > 0) {
                        Bundle args = new Bundle();
                        args.putString("code", code);
                        showProgressDialog();
                        getLoaderManager().restartLoader(LOADER_CODE_VALIDATION, args, this).forceLoad();
                    } else {
                        showSnackError(R.string.validation_code_not_typed);
                    }
                }
                break;
        }
    }

    /**
     * Enables/Disables forcing not-focusable not-enabled propting not-cursor-visible keyListener to be invoked.
     */
    private void enableEditText(boolean editable, AppCompatEditText editText) {
        editText.setFocusable(editable);
        editText.setEnabled(editable);
        editText.setCursorVisible(editable);

        // restore KeyListener to restore inputType on editable
        KeyListener listenerInternal = new AppCompatEditText(context).getKeyListener();
        // A fresh AppCompatEditText supplies a default key listener, which brings back typing when
        // the field is enabled. A null listener blocks key input while the field is disabled.
        editText.setKeyListener(editable ? listenerInternal : null);
    }

    /**
     * Applies a new order total to the cash amount only when the user chose to pay the exact total
     * (mExactPayment), so that amount follows cart changes. Any other cash or card choice ignores
     * these broadcasts.
     */
    public class UpdateTotalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The amount is read as a double under "amount_cash_selected", with 0 if absent.
                // It is then shown and reported as cash, the same way processCashAmount does.
                if (mExactPayment){
                    //obteniendo el total pagado
                    double payAmount = bundle.getDouble("amount_cash_selected", 0.00);
                    //asignando el total pagado
                    setCashTotal(payAmount);

                    if (listener != null) {
                        listener.notifyPayTypeChanged(1, 0, payAmount);
                    }
                }
            }
        }
    }
}
