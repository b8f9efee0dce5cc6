/*
 * Robolectric tests of three payment flows: choosing how an order is paid on the confirmation
 * screen, deleting saved cards by swiping them with a window for undo, and adding or editing a
 * card in AddCardActivity. Cards are seeded and read back by running AddCardLoader and
 * GetCardLoader directly on the test thread, so the server's state is checked apart from what the
 * lists show. Swipes go through each list's ItemTouchHelper callback. A swiped card only leaves
 * the server after the main looper's clock is moved on three seconds. The card form's token step
 * declines until a static switch on the token class is set by reflection, and the switch is reset
 * after each test.
 */
package com.lannenia.yovoy.ui;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Card;
import com.lannenia.yovoy.fragment.PaymentMethodsFragment;
import com.lannenia.yovoy.network.loaders.AddCardLoader;
import com.lannenia.yovoy.network.loaders.GetCardLoader;
import com.lannenia.yovoy.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import java.time.Duration;
import java.util.ArrayList;

import static com.lannenia.yovoy.ui.CheckoutJobsTest.choosePayment;
import static com.lannenia.yovoy.ui.CheckoutJobsTest.openConfirmation;
import static com.lannenia.yovoy.ui.CheckoutJobsTest.postCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Payment: choosing how to pay at checkout (job 28), managing the saved cards (36), adding and
 * editing a card through the card tokenizer (37).
 */
public class PaymentJobsTest extends AppHarness {

    /**
     * Runs after each test so that the switch turned on in
     * aCardIsAddedThroughTheTokenizerAndEdited does not carry over; a static field keeps its value
     * while its class stays loaded.
     */
    @After
    public void declineCardsAgain() {
        tokenizing(false);
    }

    /** The tokenizer stand-in declines unless its private switch is on. */
    private static void tokenizing(boolean on) {
        // Writes the private static field "tokenizing" on the token class: true lets the form's
        // token step succeed, and false makes it answer with its decline message.
        ReflectionHelpers.setStaticField(io.conekta.conektasdk.Token.class, "tokenizing", on);
    }

    private void addDebitCard(String holder, String lastFour) {
        // Seeds a card without any screen by running the loader synchronously. The token is the
        // prefix plus the last four digits, so "0007" sends "tok_debit0007". Any operation_status
        // other than 0 fails the test before the UI is touched.
        assertEquals(0, new AddCardLoader(context, "tok_debit" + lastFour, "DEBIT", holder)
                .loadInBackground().getInt("operation_status"));
    }

    private static ArrayList<Card> storedCards(Activity activity) {
        // Reads the saved cards synchronously from the "card_list" entry of the loader's result,
        // so a test sees what the server kept after swipes and undo, apart from the list on
        // screen.
        return new GetCardLoader(activity).loadInBackground().getParcelableArrayList("card_list");
    }

    @Test
    public void thePaymentIsChosenAsACardABillExactCashOrAnotherAmount() {
        signIn("ana@example.com");
        addDebitCard("Ana Débito", "0007");
        addDebitCard("Ana Débito", "0015");
        postCart(1006, 1);
        OrderConfirmationActivity order = openConfirmation();
        // The total of 116.50 is the reference for the cash choices below: the exact-amount option
        // repeats it, and a typed amount under it is refused.
        assertEquals(order.getString(R.string.placeholder_price, "116.50"), text(order, R.id.total_txt));

        choosePayment(order, payment -> {
            // Bills below the total are disabled.
            assertFalse(payment.findViewById(R.id.radiobutton_three).isEnabled());
            // This option stays enabled at a 116.50 total; further down it stands for a 200.00
            // bill.
            assertTrue(payment.findViewById(R.id.radiobutton_two).isEnabled());
            // Of two debit cards of one holder, undo keeps the second and the first goes; the row
            // below it then picks its own card.
            click(payment, R.id.debit_arrow_btn);
            RecyclerView debit = payment.findViewById(R.id.debit_cards);
            // Position 1 is swiped before position 0, so both rows wait for removal at once; only
            // the undo on the second child then decides which card survives.
            swipe(debit, 1);
            swipe(debit, 0);
            debit.getChildAt(1).findViewById(R.id.undo_button).performClick();
            // Moving the main looper on three seconds runs the delayed removal of the row that was
            // not undone; without it the deletion never reaches the server and the card stays
            // stored.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitForLoaders(payment);
            click(payment, R.id.credit_arrow_btn);
            // The credit list shows a single row, so deleting a debit card left the other list's
            // contents alone.
            assertEquals(1, ((RecyclerView) payment.findViewById(R.id.credit_cards)).getChildCount());
            // After the deletion, adapter position 0 of the debit list holds the card ending 0015,
            // which is why the confirmation then reports DEBIT and 0015.
            debit.findViewHolderForAdapterPosition(0).itemView.performClick();
        });
        assertEquals(order.getString(R.string.placeholder_card_info, "DEBIT", "0015"), text(order, R.id.card_info_txt));
        ArrayList<Card> left = storedCards(order);
        // Two cards remain, and the one at index 1 has id 3, the card the undo kept.
        assertEquals(2, left.size());
        assertEquals(3, left.get(1).getCardId());

        // The text shows 200.00 as the cash to pay, not the total.
        choosePayment(order, payment -> click(payment, R.id.radiobutton_two));
        assertEquals(order.getString(R.string.placeholder_cash_payment, "200.00"), text(order, R.id.card_info_txt));

        // This option pays the exact total, so the text repeats 116.50.
        choosePayment(order, payment -> click(payment, R.id.radiobutton_four));
        assertEquals(order.getString(R.string.placeholder_cash_payment, "116.50"), text(order, R.id.card_info_txt));

        choosePayment(order, payment -> {
            click(payment, R.id.radiobutton_five);
            assertEquals(View.VISIBLE, payment.findViewById(R.id.input_amount).getVisibility());
            // 100 is below the 116.50 total, so the amount is refused with error_invalid_amount
            // and the dialog stays open.
            type(payment, R.id.input_amount, "100");
            click(payment, R.id.btn_ok);
            assertEquals(payment.getString(R.string.error_invalid_amount), snackText(payment));
            // A lone dot carries no number, and the dialog must not close on it.
            type(payment, R.id.input_amount, ".");// no amount at all
            click(payment, R.id.btn_ok);
            assertFalse(payment.isFinishing());
            // 150 covers the total and is accepted; the confirmation formats it with two decimals
            // as 150.00.
            type(payment, R.id.input_amount, "150");
            click(payment, R.id.btn_ok);
        });
        assertEquals(order.getString(R.string.placeholder_cash_payment, "150.00"), text(order, R.id.card_info_txt));
    }

    /** Signs Ana in and opens her payment methods from the map's drawer. */
    private ServiceLocationMapActivity openPaymentMethods() {
        // Signs in again even when the caller already has. Cards seeded before this call are still
        // listed, so stored cards outlive the new session.
        signIn("ana@example.com");
        ServiceLocationMapActivity home = launch(ServiceLocationMapActivity.class);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Fires the drawer's payment-methods item as if tapped. idle commits the fragment change,
        // and waitForLoaders lets the card list load before the caller inspects it.
        drawer.getMenu().performIdentifierAction(R.id.nav_payment_methods, 0);
        idle();
        waitForLoaders(home);
        return home;
    }

    private static PaymentMethodsFragment fragment(ServiceLocationMapActivity home) {
        // Returns whatever sits in the frame_fragment container; the cast fails if the payment
        // methods screen is not the one shown.
        return (PaymentMethodsFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_fragment);
    }

    /** A left swipe on a row, through the list's own swipe helper. */
    private static void swipe(RecyclerView list, int position) {
        // ItemTouchHelper attaches itself to a list as an item decoration, so scanning the
        // decorations finds it. Its private mCallback is read by reflection and onSwiped is called
        // directly, which skips touch events and animation. A list with no helper gets no swipe.
        // The final idle flushes the row updates the callback posted.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback callback = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
                callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        idle();
    }

    @Test
    public void savedCardsAreListedAndSwipedAwayWithUndo() {
        signIn("ana@example.com");
        addDebitCard("Ana López", "0007");
        addDebitCard("Ana Ruiz", "0015");
        ServiceLocationMapActivity home = openPaymentMethods();
        RecyclerView list = home.findViewById(R.id.card_list);
        // Three rows: the two seeded cards plus one the account already had, the card that keeps
        // id 1 below.
        assertEquals(3, list.getChildCount());
        assertTrue(texts(list).contains("**** 0007"));

        // Both cards of one holder are swiped: undo keeps the first, the other is deleted.
        swipe(list, 0);
        swipe(list, 1);
        // A swiped row turns into an undo strip instead of vanishing, which is what lets its undo
        // button be pressed.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ly_wrapper_undo).getVisibility());
        list.getChildAt(0).findViewById(R.id.undo_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForLoaders(home);
        // After undo and the three-second wait, row 0 is a normal card row again. The server holds
        // two cards with id 1 first, so the other swiped card was the one deleted.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ly_wrapper_undo).getVisibility());
        ArrayList<Card> left = storedCards(home);
        assertEquals(2, left.size());
        assertEquals(1, left.get(0).getCardId());

        // The row below the deleted one opens its own card; the list reloads when the form returns.
        swipe(list, 0);
        // Row 0 was just swiped and waits for removal; tapping row 1 must still open the card of
        // that row, id 3 here, not a card shifted by the removal.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The started intent is only recorded, not run, so the test reads the card it carries and
        // then hands an OK result straight back to trigger the reload.
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(3, ((Card) edit.intent.getParcelableExtra("extras_card")).getCardId());
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // The reload comes well before the swiped row's delayed removal.
        waitForResults(home);
        idle();

        // Without undo the cards are deleted on the server, the reload notwithstanding; the empty
        // list says so.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForLoaders(home);
        // The reload did not cancel the removal: after three seconds the card of row 0, id 1, is
        // gone and one card is stored.
        assertEquals(1, storedCards(home).size());
        swipe(list, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForLoaders(home);
        // Swiping the last card leaves no rows, no stored cards and the empty-list text in
        // tv_empty.
        assertEquals(0, list.getChildCount());
        assertEquals(0, storedCards(home).size());
        assertEquals(home.getString(R.string.error_empty_payment),
                ((TextView) home.findViewById(R.id.tv_empty)).getText().toString());
    }

    @Test
    public void aCardIsAddedThroughTheTokenizerAndEdited() {
        ServiceLocationMapActivity home = openPaymentMethods();
        Fragment payments = fragment(home);
        // The floating add button opens AddCardActivity for a result; the test builds the form
        // itself from that intent so it can return the result by hand.
        click(home, R.id.fab_add);
        ShadowActivity.IntentForResult add = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AddCardActivity.class.getName(), add.intent.getComponent().getClassName());
        AddCardActivity form = Robolectric.buildActivity(AddCardActivity.class, add.intent).setup().get();
        Spinner cardType = (Spinner) form.findViewById(R.id.card_type_spinner);
        // Spinner position 1 is the DEBIT type, as the stored card's type confirms below.
        cardType.setSelection(1);
        // The spinners show the app's font.
        TextView shown = (TextView) cardType.getAdapter().getView(1, null, cardType);
        // getView with no recycled view builds a fresh row from the spinner's adapter, so the
        // check covers the adapter's own view creation.
        assertEquals(TypefaceUtils.load(form.getAssets(), "fonts/HelveticaNeueLight.ttf"), shown.getTypeface());
        type(form, R.id.card_name_et, "Ana Débito");
        // The patterning helper is then checked on its own with a spaced number: only the last
        // four digits are kept, behind masked groups.
        type(form, R.id.card_number_et, "4000000000000002");
        // Typed with spaces, the number shows its last four digits alone.
        assertEquals("**** **** **** 0002", Utils.convertTextToPatternedCardNumber("4000 0000 0000 0002"));
        // A two-digit code fails the local check with error_card_cvv before any token is
        // requested.
        type(form, R.id.card_cvv_et, "12");
        idle();
        click(form, R.id.btn_ok);
        assertEquals(form.getString(R.string.error_card_cvv), snackText(form));

        // The tokenizer declines the card: its message shows and nothing is saved.
        type(form, R.id.card_cvv_et, "123");
        // With the switch off, the token step fails, its message reaches the snackbar, and the
        // form stays open with nothing saved.
        click(form, R.id.btn_ok);
        assertEquals("La tarjeta fue declinada.", snackText(form));
        assertFalse(form.isFinishing());

        tokenizing(true);
        // The same filled form is sent again once tokens succeed; waitUntil polls until the
        // activity finishes, and its result must be RESULT_OK.
        click(form, R.id.btn_ok);
        waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Passes the form's OK result to the home screen, which reloads the list to two rows with
        // the new DEBIT card at index 1.
        shadowOf(home).receiveResult(add.intent, Activity.RESULT_OK, null);
        waitForLoaders(home);
        RecyclerView list = home.findViewById(R.id.card_list);
        assertEquals(2, list.getChildCount());
        assertEquals("DEBIT", storedCards(home).get(1).getCardType());
        assertTrue(texts(list).contains("**** 0002"));// the typed number's last four digits

        // Tapping a card opens the form in edit mode, filled with it.
        list.getChildAt(0).performClick();
        // Row 0 is the account's first card, id 1, so the form opens in edit mode with its holder
        // name filled in.
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, ((Card) edit.intent.getParcelableExtra("extras_card")).getCardId());
        AddCardActivity editForm = Robolectric.buildActivity(AddCardActivity.class, edit.intent).setup().get();
        assertEquals("Ana López", text(editForm, R.id.card_name_et));
        type(editForm, R.id.card_name_et, "Ana L. Ruiz");
        type(editForm, R.id.card_number_et, "4242424242424242");
        type(editForm, R.id.card_cvv_et, "321");
        idle();
        click(editForm, R.id.btn_ok);
        waitUntil(editForm::isFinishing);
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitForLoaders(home);
        // The server holds the new holder name for card id 1 and the reloaded list shows it; the
        // payment fragment is still attached after both round trips.
        assertEquals("Ana L. Ruiz", storedCards(home).get(0).getCardName());
        assertTrue(texts(list).contains("Ana L. Ruiz"));
        assertTrue(payments.isAdded());
    }
}
