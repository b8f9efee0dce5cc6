/*
 * Collects card details, turns them into a token through the Conekta SDK, and sends only that
 * token with the card type and name to an add or modify loader. The three spinners report to
 * onItemSelected, which stores cardType, cardMonth and cardYear. onClick validates the form,
 * builds a Conekta card and creates a token. The token callback puts the token into a Bundle and
 * restarts the matching loader with it. Any intent extras switch the screen to edit mode, and a
 * Card extra prefills the type and name. Success returns RESULT_OK.
 */
package com.lannenia.yovoy.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.BaseArrayAdapter;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.network.loaders.AddCardLoader;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.ModifyCardLoader;

import io.conekta.conektasdk.Conekta;
import io.conekta.conektasdk.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardActivity extends BaseLoadingActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * These hold the values chosen in the spinners and are written only by onItemSelected.
     * isValidForm rejects the form while any of them is still empty or null.
     */
    private String cardType;
    private String cardMonth;
    private String cardYear;
    private AppCompatEditText cardNameEt;
    private AppCompatEditText cardNumberEt;
    private AppCompatEditText cardCVVEt;
    /**
     * Kept so that onItemSelected can turn a year spinner position back into its year string.
     */
    private List<String> yearList;
    /**
     * This is set whenever the intent carries any extras. Saving in edit mode then requires cardId
     * to be non-zero; otherwise the token callback throws.
     */
    private boolean inEditMode;
    private long cardId;

    private static final int LOADER_ADD_CARD = 0;
    private static final int LOADER_MODIFY_CARD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Registers the key and collects device data with the SDK before onClick creates any
        // Token.
        Conekta.setPublicKey("YOUR_CONEKTA_PUBLIC_KEY");
        Conekta.collectDevice(this);

        AppCompatSpinner cardTypeSpinner = (AppCompatSpinner) findViewById(R.id.card_type_spinner);
        AppCompatSpinner monthSpinner = (AppCompatSpinner) findViewById(R.id.month_spinner);
        AppCompatSpinner yearSpinner = (AppCompatSpinner) findViewById(R.id.year_spinner);
        ImageButton saveBtn = (ImageButton) findViewById(R.id.btn_ok);
        ImageButton cvvBtn = (ImageButton) findViewById(R.id.cvv_btn);
        cardNameEt = (AppCompatEditText) findViewById(R.id.card_name_et);
        cardNumberEt = (AppCompatEditText) findViewById(R.id.card_number_et);
        cardCVVEt = (AppCompatEditText) findViewById(R.id.card_cvv_et);
        if (saveBtn != null) {
            saveBtn.setOnClickListener(this);
        }
        if (cvvBtn != null) {
            cvvBtn.setOnClickListener(this);
        }

        // The adapters have to be in place before the edit-mode setSelection below, so that the
        // position it selects exists.
        populateSpinnerInfo(cardTypeSpinner, monthSpinner, yearSpinner);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {// If the extras are not null, then the user wants to edit an existing card.
            inEditMode = true;
            Card mCard = (Card) extras.get("extras_card");
            if (mCard != null) {
                cardId = mCard.getCardId();
                String cardName = mCard.getCardName();
                String cardType = mCard.getCardType();
                if (cardTypeSpinner != null) {
                    // Position 0 means CREDIT and every other type means position 1, the same
                    // mapping that onItemSelected reverses. Number and CVV are never prefilled, so
                    // they must be typed again to save.
                    cardTypeSpinner.setSelection(cardType.equals("CREDIT") ? 0 : 1);
                }
                cardNameEt.setText(cardName);
            }
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        // params is the Bundle built in the token callback. card_id is read only for the modify
        // loader, and an unknown id returns null.
        String cardToken = params.getString("card_token", "");
        String cardType = params.getString("card_type", "");
        String cardName = params.getString("card_name", "");
        BaseLoader loader = null;
        switch (id) {
            case LOADER_ADD_CARD:
                loader = new AddCardLoader(this, cardToken, cardType, cardName);
                break;
            case LOADER_MODIFY_CARD:
                long cardId = params.getLong("card_id");
                loader = new ModifyCardLoader(this, cardId, cardToken, cardType, cardName);
                break;
        }
        return loader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superResult = false;
        // Going up finishes the activity without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            superResult = true;
        } else {
            superResult = super.onOptionsItemSelected(item);
        }
        return superResult;
    }

    @Override
    protected void onSuccess(Bundle result, int loaderId) {
        // Both loaders are handled the same way: the dialog shown in onClick is closed and the
        // activity returns RESULT_OK.
        dismissProgressDialog();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFailureNetwork(Bundle result, int loaderId) {
        showSnackNoInternet();
    }

    @Override
    protected void onFailureServer(Bundle result, int loaderId) {
        showSnackServerError();
    }

    /**
     * Method that populates the Spinner with types of card, months and years
     *
     * @param cardTypeSpinner Spinner that holds the type of card : {@literal CREDIT} or {@literal DEBIT}.
     * @param monthSpinner    Spinner with the months of the year
     * @param yearSpinner     Spinner with the available years for payment
     */
    private void populateSpinnerInfo(AppCompatSpinner cardTypeSpinner, AppCompatSpinner monthSpinner, AppCompatSpinner yearSpinner) {
        // All three spinners send their selections to this activity's onItemSelected, which tells
        // them apart by view id.
        BaseArrayAdapter cardTypeAdapter = new BaseArrayAdapter(this, Arrays.asList(getResources().getStringArray(R.array.card_types)));
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (cardTypeSpinner != null) {
            cardTypeSpinner.setAdapter(cardTypeAdapter);
            cardTypeSpinner.setOnItemSelectedListener(this);
        }

        BaseArrayAdapter monthAdapter = new BaseArrayAdapter(this, Arrays.asList(getResources().getStringArray(R.array.months)));
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (monthSpinner != null) {
            monthSpinner.setAdapter(monthAdapter);
            monthSpinner.setOnItemSelectedListener(this);
        }

        yearList = getDefaultYears();
        BaseArrayAdapter yearAdapter = new BaseArrayAdapter(this, yearList);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (yearSpinner != null) {
            yearSpinner.setAdapter(yearAdapter);
            yearSpinner.setOnItemSelectedListener(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.card_type_spinner:
                // Position 0 maps to "CREDIT" and any other position maps to "DEBIT".
                cardType = (position == 0) ? "CREDIT" : "DEBIT";
                break;
            case R.id.month_spinner:
                // Zero-pads the month number, so position 0 gives "01", position 8 gives "09" and
                // position 11 gives "12". This assumes R.array.months lists the months in calendar
                // order.
                int mPosition = position + 1;
                if (mPosition < 10) {
                    cardMonth = "0" + mPosition;
                } else {
                    cardMonth = String.valueOf(mPosition);
                }
                break;
            case R.id.year_spinner:
                cardYear = yearList.get(position);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    private List<String> getDefaultYears() {
        // Builds 16 entries, from the current year through the current year plus 15, with the
        // current year first.
        List<String> list = new ArrayList<>();
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = thisYear; i <= thisYear + 15; i++) {
            list.add(String.valueOf(i));
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:

                if (isValidForm()) {
                    showProgressDialog();
                    // Kept final so that the token callback can read it later. The number and CVV
                    // go only to the SDK card and are not put in the loader params.
                    final String cardName = cardNameEt.getText().toString();
                    String cardNumber = cardNumberEt.getText().toString();
                    String cardCVV = cardCVVEt.getText().toString();
                    io.conekta.conektasdk.Card card = new io.conekta.conektasdk.Card(cardName, cardNumber, cardCVV, cardMonth, cardYear);
                    Token token = new Token(this);
                    // On success the response has an "id", which becomes the card token. When
                    // reading it throws, the callback instead tries to show
                    // "message_to_purchaser"; if that read fails as well, it only closes the
                    // progress dialog.
                    token.onCreateTokenListener(new Token.CreateToken() {
                        @Override
                        public void onCreateTokenReady(JSONObject data) {
                            try {
                                String token = data.getString("id");
                                Bundle params = new Bundle();
                                params.putString("card_token", token);
                                params.putString("card_type", cardType);
                                params.putString("card_name", cardName);
                                if (inEditMode) {
                                    // Edit mode with no Card extra leaves cardId at 0, and the
                                    // exception stops the modify request from being sent.
                                    if (cardId == 0) {
                                        throw new IllegalStateException("card_id cannot be 0");
                                    }
                                    params.putLong("card_id", cardId);
                                    getSupportLoaderManager().restartLoader(LOADER_MODIFY_CARD, params, AddCardActivity.this).forceLoad();
                                } else {
                                    getSupportLoaderManager().restartLoader(LOADER_ADD_CARD, params, AddCardActivity.this).forceLoad();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                try {
                                    dismissProgressDialog();
                                    String error = data.getString("message_to_purchaser");
                                    showSnackError(error);
                                } catch (JSONException e1) {
                                    dismissProgressDialog();
                                    //Not much we can do
                                    e1.printStackTrace();
                                }
                            }
                        }
                    });
                    // The listener is registered before create, so the result always has a
                    // callback to reach.
                    token.create(card);
                } else {
                    String cardCVVText = cardCVVEt.getText().toString();
                    // A CVV length other than 3 gets its own message; any other invalid case gets
                    // the generic invalid-form message.
                    if (cardCVVText.length() != 3) {
                        showSnackError(R.string.error_card_cvv);
                    } else {
                        showSnackInvalidForm();
                    }
                }
                break;
            case R.id.cvv_btn:
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(R.string.cvv_dialog_title)
                        .content(R.string.cvv_dialog_content)
                        .positiveText(R.string.action_button_accept)
                        .build();

                dialog.show();
                break;
        }
    }

    private boolean isValidForm() {
        String cardNameText = cardNameEt.getText().toString();
        String cardNumberText = cardNumberEt.getText().toString();
        String cardCVVText = cardCVVEt.getText().toString();
        boolean isValid = false;
        // The form is valid only when all six values are non-empty and the CVV has exactly 3
        // characters, so "1234" fails. The length of the card number is not checked here.
        if (TextUtils.isEmpty(cardType) || TextUtils.isEmpty(cardNameText) || TextUtils.isEmpty(cardNumberText)
                || TextUtils.isEmpty(cardMonth) || TextUtils.isEmpty(cardYear) || TextUtils.isEmpty(cardCVVText)) {
            // If one field is empty, form is invalid.
            isValid = false;
        } else {
            if (cardCVVText.length() != 3) {
                isValid = false;
            } else {
                isValid = true;
            }
        }
        return isValid;
    }
}
