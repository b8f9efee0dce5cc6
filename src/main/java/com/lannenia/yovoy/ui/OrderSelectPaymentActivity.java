/*
 * Lets the user pick how to pay for an order, either a saved credit or debit card or a cash
 * option, and returns the choice to the calling activity as a result. On creation a loader fetches
 * the saved cards, and onSuccess splits them into credit and debit lists, each shown by its own
 * adapter inside a collapsible section. Tapping a card, checking a cash radio button or pressing
 * OK all go through proceedPaymentMethod, which checks the choice against the order total and
 * finishes with RESULT_OK. Swiping a card left marks it for removal in its adapter, and the
 * adapter's dismiss callback restarts the delete loader. The fields mCardSelected, mCash and
 * isChecking are shared by the card callbacks and onCheckedChanged so that only one payment choice
 * stays selected.
 */
package com.lannenia.yovoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.RadioPaymentMethodAdapter;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.network.loaders.BaseLoader;
import com.lannenia.yovoy.network.loaders.DeleteCardLoader;
import com.lannenia.yovoy.network.loaders.GetCardLoader;

import java.util.ArrayList;

public class OrderSelectPaymentActivity extends BaseLoadingActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * Request code for AddCardActivity, matched in onActivityResult to reload the cards once a
     * card has been added.
     */
    private static final int RC_NEW_CARD = 100;
    /**
     * Both loader ids are handed to the same callbacks, so onCreateLoader and onSuccess switch on
     * them.
     */
    private static final int LOADER_GET_CARDS = 0;
    private static final int LOADER_DELETE_CARD = 1;
    public static final String KEY_TOTAL_AMOUNT = "total_amount";

    private RecyclerView creditCardList;
    private RecyclerView debitCardList;
    private ImageButton creditArrowBtn;
    private ImageButton debitArrowBtn;
    private ImageButton cashArrowBtn;
    private RadioGroup cashRadioGroup;

    private RadioPaymentMethodAdapter creditCardsAdapter;
    private RadioPaymentMethodAdapter debitCardsAdapter;
    /**
     * Currently chosen card, or null. proceedPaymentMethod gives it priority over any cash value.
     */
    private Card mCardSelected;
    /**
     * Cash choice: 500, 200 or 100 from the amount buttons, or the values -100 and -200 from the
     * last two buttons, and 0 when nothing is chosen.
     */
    private double mCash;
    private AppCompatEditText cashAmountInput;
    /**
     * Cleared while a card tap unchecks the cash group, so the onCheckedChanged call that
     * clearCheck triggers does not also clear the card just picked.
     */
    private boolean isChecking=true;
    /**
     * Order total passed in by the caller. It stays 0 when there are no extras and becomes
     * positive infinity when the extras lack the key.
     */
    private double total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        creditArrowBtn = (ImageButton) findViewById(R.id.credit_arrow_btn);
        debitArrowBtn = (ImageButton) findViewById(R.id.debit_arrow_btn);
        cashArrowBtn = (ImageButton) findViewById(R.id.cash_arrow_btn);
        creditCardList = (RecyclerView) findViewById(R.id.credit_cards);
        debitCardList = (RecyclerView) findViewById(R.id.debit_cards);
        cashAmountInput = (AppCompatEditText) findViewById(R.id.input_amount);

        ImageButton btnOk = (ImageButton) findViewById(R.id.btn_ok);
        cashRadioGroup = (RadioGroup) findViewById(R.id.cash_radiogroup);
        if ( cashRadioGroup != null ) cashRadioGroup.setOnCheckedChangeListener(this);

        creditArrowBtn.setOnClickListener(this);
        debitArrowBtn.setOnClickListener(this);
        cashArrowBtn.setOnClickListener(this);
        if ( btnOk!= null ) btnOk.setOnClickListener(this);

        FloatingActionButton addFab = (FloatingActionButton) findViewById(R.id.fab_add);
        if ( addFab!= null )    addFab.setOnClickListener(this);

        creditCardsAdapter = new RadioPaymentMethodAdapter();
        debitCardsAdapter  = new RadioPaymentMethodAdapter();

        LinearLayoutManager llmCreditCardList = new LinearLayoutManager(this);
        llmCreditCardList.setAutoMeasureEnabled(true); //Needed for auto-measure the height of the layout inside the ScrollView
        creditCardList.setLayoutManager(llmCreditCardList);

        LinearLayoutManager llmDebitCardList = new LinearLayoutManager(this);
        llmDebitCardList.setAutoMeasureEnabled(true); //Needed for auto-measure the height of the layout inside the ScrollView
        debitCardList.setLayoutManager(llmDebitCardList);

        creditCardList.setHasFixedSize(true);
        debitCardList.setHasFixedSize(true);
        creditCardList.setAdapter(creditCardsAdapter);
        debitCardList.setAdapter(debitCardsAdapter);

        // A card tap unchecks the other list and any cash choice, then tries to finish at once
        // with the tapped card.
        creditCardsAdapter.setOnItemTouchHelperAdapter(new RadioPaymentMethodAdapter.ItemTouchHelperAdapter() {
            @Override
            public void onItemClicked(int position) {
                debitCardsAdapter.clearCheck();
                mCardSelected = creditCardsAdapter.getValueAt(position);
                if(cashRadioGroup!=null){
                    if(cashRadioGroup.getCheckedRadioButtonId()!=-1 && isChecking){
                        isChecking=false;
                        cashRadioGroup.clearCheck();
                        mCash=0;
                    }
                    isChecking=true;
                }
                proceedPaymentMethod();
            }

            @Override
            public void onItemDismiss(long cardId) {
                Bundle params = new Bundle();
                params.putLong("card_id", cardId);
                getSupportLoaderManager().restartLoader(LOADER_DELETE_CARD, params, OrderSelectPaymentActivity.this)
                        .forceLoad();
            }
        });

        debitCardsAdapter.setOnItemTouchHelperAdapter(new RadioPaymentMethodAdapter.ItemTouchHelperAdapter() {
            @Override
            public void onItemClicked(int position) {
                creditCardsAdapter.clearCheck();
                mCardSelected = debitCardsAdapter.getValueAt(position);
                if(cashRadioGroup!=null){
                    if(cashRadioGroup.getCheckedRadioButtonId()!=-1 && isChecking){
                        isChecking=false;
                        cashRadioGroup.clearCheck();
                        mCash=0;
                    }
                    isChecking=true;
                }
                proceedPaymentMethod();
            }

            @Override
            public void onItemDismiss(long cardId) {
                Bundle params = new Bundle();
                params.putLong("card_id", cardId);

                getSupportLoaderManager().restartLoader(LOADER_DELETE_CARD, params, OrderSelectPaymentActivity.this)
                        .forceLoad();
            }
        });

        // restartLoader alone does not start the load here, so forceLoad is called to start it.
        getSupportLoaderManager().restartLoader(LOADER_GET_CARDS, null, this).forceLoad();

        setSwipeListener(creditCardList);
        setSwipeListener(debitCardList);

        // For example, total 150 disables only the 100 button, while total 600 disables all three
        // fixed amounts. A missing key gives infinity and disables all three.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            total=extras.getDouble(KEY_TOTAL_AMOUNT,Double.POSITIVE_INFINITY);
        }

        AppCompatRadioButton radio500=(AppCompatRadioButton)findViewById(R.id.radiobutton_one);
        AppCompatRadioButton radio200=(AppCompatRadioButton)findViewById(R.id.radiobutton_two);
        AppCompatRadioButton radio100=(AppCompatRadioButton)findViewById(R.id.radiobutton_three);
        if(total>100.00){
            radio100.setEnabled(false);
        }
        if(total>200.00){
            radio200.setEnabled(false);
        }
        if(total>500.00){
            radio500.setEnabled(false);
        }
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle params) {
        BaseLoader loader = null;
        switch (id) {
            case LOADER_GET_CARDS:
                loader = new GetCardLoader(this);
                break;
            case LOADER_DELETE_CARD:
                long cardId = params.getLong("card_id");
                loader = new DeleteCardLoader(this, cardId);
                break;

        }
        return loader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSuccess(Bundle data, int loaderId) {
        switch (loaderId) {
            case LOADER_GET_CARDS:
                if (data != null) {

                    ArrayList<Card> mCards = (ArrayList) data.get("card_list");
                    ArrayList<Card> debitList = new ArrayList<>();
                    ArrayList<Card> creditList = new ArrayList<>();
                    if(mCards!=null && mCards.size()>0){
                        for(int i=0; i<mCards.size(); i++){
                            Card tempCard = mCards.get(i);
                            String tempCardType = tempCard.getCardType().trim();
                            if(tempCardType.equals("CREDIT")){
                                creditList.add(tempCard);
                            }
                            else if(tempCardType.equals("DEBIT")){
                                debitList.add(tempCard);
                            }
                        }

                        if (creditList.size() > 0) {
                            creditCardsAdapter.swapData(creditList);
                            creditArrowBtn.setClickable(true);
                        } else {
                            creditArrowBtn.setClickable(false);
                        }
                        if (debitList.size() > 0) {
                            debitCardsAdapter.swapData(debitList);
                            debitArrowBtn.setClickable(true);
                        } else {
                            debitArrowBtn.setClickable(false);
                        }
                    }
                }

                break;
            default:
                Log.i("Delete Card:", "successful");
                break;
        }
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
        switch (v.getId()) {
            case R.id.btn_ok:
                proceedPaymentMethod();
                break;
            case R.id.fab_add:
                Intent addCardIntent = new Intent(OrderSelectPaymentActivity.this, AddCardActivity.class);
                startActivityForResult(addCardIntent, RC_NEW_CARD);
                break;
            case R.id.credit_arrow_btn:
                toggle(creditCardList, creditArrowBtn);
                break;
            case R.id.debit_arrow_btn:
                toggle(debitCardList, debitArrowBtn);
                break;
            case R.id.cash_arrow_btn:
                toggle(cashRadioGroup, cashArrowBtn);
                break;
        }
    }

    /**
     * Builds the activity result. A selected card is returned under "card_selected". Otherwise a
     * nonzero mCash is checked against the total and returned under "cash_selected". If neither
     * holds, a snackbar asks for a payment method.
     */
    private void proceedPaymentMethod() {
        Bundle extras = new Bundle();
        Intent data = new Intent();
        if (mCardSelected != null) {
            extras.putParcelable("card_selected", mCardSelected);
            data.putExtras(extras);
            setResult(RESULT_OK, data);
            finish();
        } else if (mCash != 0) {

            // The -200 option needs a typed amount, with at least one digit, that is at least the
            // total before it is returned as a string.
            if(mCash==-200.0){
                // With a total of 150, typing "180" passes (it has a digit and 180 >= 150) and is
                // returned as the string "180". Typing "120" fails the total check and shows the
                // error snackbar.
                String amount = cashAmountInput.getText().toString();
                if(amount.matches(".*\\d.*") && isValidCashAmount(Double.parseDouble(amount))){
                    if (TextUtils.isEmpty(amount) || amount.equals("0")) {
                        showSnackError(R.string.error_invalid_amount);
                        return;
                    }
                    extras.putString("amount_cash_selected", amount);
                } else{
                    hideSoftKeyBoard();
                    showSnackError(R.string.error_invalid_amount);
                    return;
                }
            }

            // For the fixed amounts this is the check against the total, so 100 with a total of
            // 150 is rejected. The -100 and -200 values always pass it.
            if(!isValidCashAmount(mCash)){
                hideSoftKeyBoard();
                showSnackError(R.string.error_invalid_amount);
                return;
            }

            extras.putDouble("cash_selected", mCash);
            data.putExtras(extras);
            setResult(RESULT_OK, data);
            finish();

        } else {
            showSnackError(R.string.error_select_payment_method);
        }
    }

    /**
     * Accepts any amount at or above the total, and also the two negative values used by the last
     * two cash buttons, whatever the total.
     */
    private boolean isValidCashAmount(double amount){
        return (amount>=total || amount==-100.0  || amount==-200.00);
    }

    /**
     * Flips a section between GONE and VISIBLE and swaps its arrow icon. Collapsing any section
     * while the typed-amount field is showing also empties and hides that field and unchecks the
     * cash group.
     */
    private void toggle(View view, ImageButton groupIndicator) {
        if (view != null && groupIndicator!=null) {
            if (view.getVisibility() == View.GONE) {
                view.setVisibility(View.VISIBLE);
                groupIndicator.setImageResource(R.drawable.pedido_confirmacion_up_btn);
            } else {
                view.setVisibility(View.GONE);
                groupIndicator.setImageResource(R.drawable.pedido_confirmacion_down_btn);
                if(cashAmountInput!=null && cashAmountInput.getVisibility()==View.VISIBLE){
                    cashAmountInput.setText(null);
                    cashAmountInput.setVisibility(View.GONE);
                    cashRadioGroup.clearCheck();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(cashAmountInput!=null && cashAmountInput.getVisibility()==View.VISIBLE){
            cashAmountInput.setText(null);
            cashAmountInput.setVisibility(View.GONE);
        }
        if(isChecking){
            if(creditCardsAdapter.hasItemSelected() || debitCardsAdapter.hasItemSelected()){
                clearCheckItems();
                mCardSelected=null;
            }
            switch(checkedId) {
                case R.id.radiobutton_one:
                    mCash = 500.00;
                    proceedPaymentMethod();
                    break;
                case R.id.radiobutton_two:
                    mCash = 200.00;
                    proceedPaymentMethod();
                    break;
                case R.id.radiobutton_three:
                    mCash = 100.00;
                    proceedPaymentMethod();
                    break;
                case R.id.radiobutton_four:
                    mCash = -100.00;
                    proceedPaymentMethod();
                    break;
                case R.id.radiobutton_five:
                    mCash = -200.00;
                    if(cashAmountInput!=null && cashAmountInput.getVisibility()==View.GONE){
                        cashAmountInput.setVisibility(View.VISIBLE);
                    }
                    // The scroll is posted so that it runs after the input field has been laid
                    // out, which lets the view scroll down to it.
                    final ScrollView scrollView=(ScrollView)findViewById(R.id.scroll_payments);
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    break;
                // Covers checkedId -1, which clearCheck sends, so clearing the group sets no cash
                // value.
                default:
                    break;
            }
        }


    }


    /**
     * Allows a left swipe and no dragging on the given list, and draws a colored background with a
     * trash icon behind the row while it moves.
     */
    private void setSwipeListener(final RecyclerView recyclerView) {
        ItemTouchHelper swipeToDeleteTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            private Drawable trashDrawable;
            private Drawable backgroundDrawable;
            private int margin;
            private boolean initiated;

            // Resources are loaded on the first draw instead of when the callback is created. The
            // initiated flag keeps this to a single load.
            private void init() {
                backgroundDrawable = new ColorDrawable(ContextCompat.getColor(OrderSelectPaymentActivity.this,
                        R.color.swipe_background));

                trashDrawable = ContextCompat.getDrawable(OrderSelectPaymentActivity.this, R.drawable.gen_eliminar_img);
                margin = (int) getResources().getDimension(R.dimen.padding_normal);
                initiated = true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The outer recyclerView tells which adapter owns the swiped row. The adapter only
                // marks the row as pending, and deletion happens later through onItemDismiss.
                if (recyclerView == creditCardList) {
                    creditCardsAdapter.pendingRemoval(viewHolder.getAdapterPosition());
                } else {
                    debitCardsAdapter.pendingRemoval(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // NO_POSITION means the holder has no adapter position, for example while it is
                // being removed, so nothing is drawn.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                if (!initiated) init();

                View itemView = viewHolder.itemView;
                // draw swipe background
                backgroundDrawable.setBounds(
                        (int) (itemView.getRight() + dX),
                        itemView.getTop(),
                        itemView.getRight(),
                        itemView.getBottom());
                backgroundDrawable.draw(c);

                int itemHeight = itemView.getBottom() - itemView.getTop();

                int intrinsicWidth = trashDrawable.getIntrinsicWidth();
                int intrinsicHeight = trashDrawable.getIntrinsicHeight();

                // Centers the icon vertically: for a row from 100 to 260 (height 160) and a 48 px
                // icon, trashTop is 100 + 56 = 156 and trashBottom is 204.
                int trashTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                // The icon sits one margin in from the row's right edge.
                int trashLeft = itemView.getRight() - margin - intrinsicWidth;
                int trashRight = itemView.getRight() - margin;
                int trashBottom = trashTop + intrinsicHeight;

                trashDrawable.setBounds(trashLeft, trashTop, trashRight, trashBottom);
                trashDrawable.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        });

        swipeToDeleteTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == RC_NEW_CARD) {
            getSupportLoaderManager().restartLoader(LOADER_GET_CARDS, null, this).forceLoad();
        }
    }

    private void clearCheckItems() {
        creditCardsAdapter.clearCheck();
        debitCardsAdapter.clearCheck();
    }

    @Override
    public void onBackPressed() {
        if (!creditCardsAdapter.hasItemsPendingRemoval() && !debitCardsAdapter.hasItemsPendingRemoval())
            super.onBackPressed();
    }

    /**
     * Hides the keyboard only when the input method is accepting text, using the focused view's
     * window token.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
