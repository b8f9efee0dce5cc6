/*
 * Drives the checkout screens end to end under Robolectric. Each test signs a user in, posts a
 * cart for store 54 through the app's own loader, and opens the order confirmation with the extras
 * the products screen would pass. It then steers the payment, address, cart and account screens
 * and feeds their results back by hand with receiveResult, because a recorded start does not run
 * the started activity. The static confirmation controller is set by openConfirmation and read by
 * comeBack, so comeBack only works after an openConfirmation in the same test. The last checks
 * read the stored order or cart back through NetworkOperations and GetCartLoader.
 */
package com.lannenia.yovoy.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.Address;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkOperations;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.AddShoppingCartLoader;
import com.lannenia.yovoy.network.loaders.AddUserAddressLoader;
import com.lannenia.yovoy.network.loaders.GetCartLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkout: confirming an order (jobs 25, 31), editing its cart (26), choosing its address (27),
 * verifying the e-mail code (29) and a guest signing up or in on the way (30).
 */
public class CheckoutJobsTest extends AppHarness {

    /**
     * Static so the static helpers can share it; each openConfirmation replaces it, and comeBack
     * acts on whichever confirmation was opened last.
     */
    private static ActivityController<OrderConfirmationActivity> confirmation;

    /** Posts a cart for store 54 through the app's loader, as ProductsActivity does on continue. */
    static void postCart(int... productAndQuantity) {
        // The varargs are read in pairs of product id and quantity, so an odd count makes the read
        // at i + 1 go out of bounds. For example, postCart(1001, 2, 1003, 1) builds two entries:
        // 1001 with quantity 2, then 1003 with quantity 1.
        ArrayList<ProductShop> cart = new ArrayList<>();
        for (int i = 0; i < productAndQuantity.length; i += 2) {
            // The product id fills both of the first two constructor arguments.
            cart.add(new ProductShop(productAndQuantity[i], productAndQuantity[i], "", productAndQuantity[i + 1], 0, "", true));
        }
        // loadInBackground runs synchronously on the test thread, so the cart is stored before any
        // screen opens; every setup call in these tests expects operation_status 0.
        assertEquals(0, new AddShoppingCartLoader(app(), 54, cart).loadInBackground().getInt("operation_status"));
    }

    /** Opens the confirmation as ProductsActivity.goToConfirmation does, and lets it load. */
    static OrderConfirmationActivity openConfirmation() {
        // The 20.0 delivery price handed in here is not what the screen shows: the first test
        // expects it to be replaced by the chosen address's 17.50.
        Intent intent = new Intent(app(), OrderConfirmationActivity.class)
                .putExtra("deliveryprice", 20.0).putExtra("client_id", 54L)
                .putExtra("client_logo", "").putExtra("id", 0L);
        // setup() takes the activity through create, start and resume, which starts its loaders;
        // waitForLoaders lets them finish before the caller reads the views.
        confirmation = Robolectric.buildActivity(OrderConfirmationActivity.class, intent).setup();
        waitForLoaders(confirmation.get());
        return confirmation.get();
    }

    /** Opens the payment screen from the confirmation, lets it act, and hands its result back. */
    static void choosePayment(OrderConfirmationActivity order, Consumer<OrderSelectPaymentActivity> choose) {
        click(order, R.id.cardview_payment_method);
        // The for-result record is read first because its intent is needed both to build the
        // payment screen and to deliver the result back to the confirmation.
        Intent started = shadowOf(order).getNextStartedActivityForResult().intent;
        // This also takes the payment start off the list, so a later nextStarted on the same
        // confirmation returns what checkout starts, for example the tracking map.
        nextStarted(order);
        // The payment screen must receive the confirmation's current total; the 0.001 tolerance
        // allows for double rounding.
        assertEquals(order.getTotal(), started.getDoubleExtra("total_amount", -1), 0.001);
        OrderSelectPaymentActivity payment = Robolectric.buildActivity(OrderSelectPaymentActivity.class, started).setup().get();
        waitForLoaders(payment);
        choose.accept(payment);
        // The choose callback must end with a choice that finishes the payment screen, otherwise
        // this assertion fails before any result is delivered.
        assertTrue(payment.isFinishing());
        // The payment screen's own result intent is handed back with RESULT_OK, and idle lets the
        // confirmation apply it to its views.
        shadowOf(order).receiveResult(started, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
        idle();
    }

    /** The user leaves the confirmation and comes back to it. */
    private static void comeBack() {
        // Pausing and resuming reruns the confirmation's resume work; the guest test relies on
        // this to pick up a login, a logout or a new account.
        confirmation.pause().resume();
        idle();
    }

    static JSONObject storedOrder(long id) throws Exception {
        // The order id comes from the tracking intent, and only the server_response object is
        // returned to the caller.
        return new JSONObject(NetworkOperations.getServiceDetail(app(), id)).getJSONObject("server_response");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void confirmsTheOrderAndPaysWithTheSavedCard() throws Exception {
        signIn("ana@example.com");
        postCart(1001, 2, 1003, 1);
        OrderConfirmationActivity order = openConfirmation();
        // The first address in the store's coverage is chosen and its delivery cost replaces the one handed in.
        assertEquals("Casa", text(order, R.id.delivery_address_name));
        // 53.00 subtotal plus 17.50 delivery gives the 70.50 total asserted next.
        assertEquals(order.getString(R.string.placeholder_price, "53.00"), text(order, R.id.subtotal_txt));
        assertEquals(order.getString(R.string.placeholder_price, "17.50"), text(order, R.id.delivery_cost_txt));
        assertEquals(order.getString(R.string.placeholder_price, "70.50"), text(order, R.id.total_txt));

        // The card list is opened with its arrow first, and the first saved card is tapped.
        choosePayment(order, payment -> {
            click(payment, R.id.credit_arrow_btn);
            RecyclerView cards = payment.findViewById(R.id.credit_cards);
            cards.getChildAt(0).performClick();
        });
        assertEquals(order.getString(R.string.placeholder_card_info, "CREDIT", "4242"), text(order, R.id.card_info_txt));

        click(order, R.id.btn_save);
        // The confirmation dialog appears only after the order has been sent, so the test polls
        // for it instead of checking at once.
        waitUntil(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing());
        MaterialDialog confirmed = (MaterialDialog) latestDialog();
        assertEquals(String.format(order.getString(R.string.payment_confirmed_format), "70.50"),
                confirmed.getContentView().getText().toString());
        confirmed.getActionButton(DialogAction.POSITIVE).performClick();
        Intent tracking = nextStarted(order);
        assertEquals(TrackingMapActivity.class.getName(), tracking.getComponent().getClassName());
        JSONObject stored = storedOrder(tracking.getLongExtra("id", 0));
        // For this card checkout the stored pay_type is 2, and orderamount holds the 53.00
        // subtotal rather than the 70.50 total.
        assertEquals(2, stored.getInt("pay_type"));
        assertEquals("53.00", stored.getString("orderamount"));
    }

    @Test
    public void deliveryNotesGoWithACashCheckout() throws Exception {
        signIn("ana@example.com");
        postCart(1007, 3);
        OrderConfirmationActivity order = openConfirmation();
        // The note is typed with surrounding spaces; the stored observations at the end come back
        // trimmed.
        type(order, R.id.et_observations, "  Tocar el timbre dos veces  ");
        choosePayment(order, payment -> click(payment, R.id.radiobutton_one));
        // The first cash option shows 500.00, and that same figure is stored as pay_with below,
        // with pay_type 1.
        assertEquals(order.getString(R.string.placeholder_cash_payment, "500.00"), text(order, R.id.card_info_txt));

        click(order, R.id.btn_save);
        // A cash checkout shows no confirmation dialog in this test; it goes straight to the
        // tracking map once the loader finishes.
        waitForLoaders(order);
        Intent tracking = nextStarted(order);
        assertEquals(TrackingMapActivity.class.getName(), tracking.getComponent().getClassName());
        JSONObject stored = storedOrder(tracking.getLongExtra("id", 0));
        assertEquals("Tocar el timbre dos veces", stored.getString("observations"));
        assertEquals(1, stored.getInt("pay_type"));
        assertEquals("500.00", stored.getString("pay_with"));
        assertEquals("R", stored.getString("status"));
    }

    @Test
    public void theCartIsEditedDuringConfirmation() {
        signIn("ana@example.com");
        postCart(1001, 2, 1003, 1, 1002, 1);
        OrderConfirmationActivity order = openConfirmation();
        // Three products give 82.50, which the 100 cash option chosen next still covers.
        assertEquals(order.getString(R.string.placeholder_price, "82.50"), text(order, R.id.total_txt));
        choosePayment(order, payment -> click(payment, R.id.radiobutton_three));

        RecyclerView products = order.findViewById(R.id.products_list);
        assertEquals(3, products.getChildCount());
        // Adding to the first row (1001) raises its quantity from 2 to 3, and the total rises by
        // 18.00, from 82.50 to 100.50, so 1001 costs 18.00.
        products.getChildAt(0).findViewById(R.id.add_btn).performClick();
        waitForLoaders(order);
        assertEquals("3", ((TextView) products.getChildAt(0).findViewById(R.id.counter_txt)).getText().toString());
        assertEquals(order.getString(R.string.placeholder_price, "100.50"), text(order, R.id.total_txt));
        // The 100 bill chosen before no longer covers the total.
        click(order, R.id.btn_save);
        // Checkout is refused locally with a snack, and no order is placed.
        assertEquals(order.getString(R.string.error_invalid_payment_amount), snackText(order));

        // Fewer never goes below one; the delete button removes the row.
        products.getChildAt(1).findViewById(R.id.remove_btn).performClick();
        // Row 1 already has quantity 1 and stays there; row 0 goes from 3 back to 2.
        products.getChildAt(0).findViewById(R.id.remove_btn).performClick();
        waitForLoaders(order);
        // After the delete, the cart matches the first test's cart: 53.00 plus 17.50 delivery
        // gives the 70.50 below.
        products.getChildAt(2).findViewById(R.id.delete_product_btn).performClick();
        waitForLoaders(order);
        assertEquals(2, products.getChildCount());
        assertEquals(order.getString(R.string.placeholder_price, "70.50"), text(order, R.id.total_txt));

        // The cart is read back through the app's loader to prove the edits reached the server,
        // with rows in their original order.
        ArrayList<ProductShop> cart = new GetCartLoader(order, 54).loadInBackground().getParcelableArrayList("product_shop");
        assertEquals(2, cart.size());
        assertEquals(1001, cart.get(0).getProductId());
        assertEquals(2, cart.get(0).getQuantity());
        assertEquals(1, cart.get(1).getQuantity());
    }

    @Test
    public void theDeliveryAddressIsAddedDeletedAndChosenAtCheckout() {
        signIn("ana@example.com");
        postCart(1001, 1);
        OrderConfirmationActivity order = openConfirmation();
        click(order, R.id.cardview_delivery_address);
        Intent started = shadowOf(order).getNextStartedActivityForResult().intent;
        // The store id is passed on, and the address list uses it to offer only the addresses
        // inside this store's coverage.
        assertEquals(54, started.getLongExtra("client_id", 0));
        ActivityController<OrderSelectAddressActivity> selectController = Robolectric.buildActivity(OrderSelectAddressActivity.class, started).setup();
        OrderSelectAddressActivity select = selectController.get();
        waitForLoaders(select);
        RecyclerView rows = select.findViewById(R.id.address_list);
        // Only "Casa" is inside the store's coverage; "Oficina" is not offered.
        assertEquals(1, rows.getChildCount());

        // Delete "Casa" from its overflow menu; the list is fetched again and comes back empty.
        rows.getChildAt(0).findViewById(R.id.overflow_button).performClick();
        idle();
        ListView menu = popupList();
        // Item 1 of the overflow menu is the delete entry.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitForLoaders(select);
        // With the list empty there are no child views to count, so the adapter's count is checked
        // instead.
        assertEquals(0, rows.getAdapter().getItemCount());

        // Adding goes through the map in add mode; the address it saves shows once this screen resumes.
        click(select, R.id.fab_add);
        ShadowActivity.IntentForResult map = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(ServiceLocationMapActivity.class.getName(), map.intent.getComponent().getClassName());
        // Starter value 1 puts the map in add mode.
        assertEquals(1, map.intent.getIntExtra("activity_starter_integer", 0));
        // The map itself is not run, so the address it would save is posted directly through the
        // app's loader; "Trabajo" uses the same point that DeliveryPointJobsTest treats as served.
        assertEquals(0, new AddUserAddressLoader(select, "Trabajo", "Álvaro Obregón", "20", "", false, "", null,
                2, "", 19.4230, -99.1630).loadInBackground().getInt("operation_status"));
        // The map returns no data; the new row appears only after the pause and resume that follow
        // make the list fetch again.
        shadowOf(select).receiveResult(map.intent, Activity.RESULT_OK, null);
        selectController.pause().resume();
        waitForLoaders(select);
        assertEquals(1, rows.getChildCount());
        assertEquals("Trabajo", ((TextView) rows.getChildAt(0).findViewById(R.id.address_name_txt)).getText().toString());

        // "Editar" in the overflow menu opens the address form with that address.
        rows.getChildAt(0).findViewById(R.id.overflow_button).performClick();
        idle();
        menu = popupList();
        // Item 0 of the overflow menu is the edit entry, which passes the whole Address as a
        // parcelable extra.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent edit = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(AddAddressActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Trabajo", ((Address) edit.getParcelableExtra("extras_address")).getAddressName());

        // Tapping the radio button picks the address and finishes the selector at once.
        rows.getChildAt(0).findViewById(R.id.address_radio_button).performClick();
        assertTrue(select.isFinishing());
        shadowOf(order).receiveResult(started, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        waitForLoaders(order);
        assertEquals("Trabajo", text(order, R.id.delivery_address_name));
        // One unit of 1001 costs 18.00, and "Trabajo" carries a 17.00 delivery cost where "Casa"
        // carried 17.50.
        assertEquals(order.getString(R.string.placeholder_price, "18.00"), text(order, R.id.subtotal_txt));
        assertEquals(order.getString(R.string.placeholder_price, "17.00"), text(order, R.id.delivery_cost_txt));
    }

    /** The list of the popup menu shown last (the support PopupMenu keeps no public handle). */
    private static ListView popupList() {
        try {
            // WindowManagerGlobal keeps every attached window root in the private mViews list, and
            // a popup menu is added to it as its own window.
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
            // The last root added is taken as the newest popup, and the first ListView inside it
            // is returned.
            return find((View) roots.get(roots.size() - 1));
        } catch (ReflectiveOperationException e) {
            // A failed reflective read is turned into an AssertionError, so the test fails instead
            // of going on without the menu.
            throw new AssertionError(e);
        }
    }

    /**
     * A depth-first search that returns the first ListView met, starting with the view itself, or
     * null when the tree has none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theCodeIsVerifiedAtCheckout() {
        // This user starts with the code check still open, so the code card is shown.
        signIn("luis@example.com");
        postCart(1001, 1);
        OrderConfirmationActivity order = openConfirmation();
        // The code card shows and a new code is sent on resume.
        assertEquals(View.VISIBLE, order.findViewById(R.id.cardview_user_code).getVisibility());
        // The resume step sends a code and then shows the dialog asking the user to check their
        // e-mail; it has to be dismissed before the screen can be tapped.
        waitUntil(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing());
        assertEquals(order.getString(R.string.verify_email_for_code),
                ((MaterialDialog) latestDialog()).getContentView().getText().toString());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        click(order, R.id.btn_save);
        assertEquals(order.getString(R.string.validation_code_is_a_must), snackText(order));

        click(order, R.id.btn_validate_code);
        assertEquals(order.getString(R.string.validation_code_not_typed), snackText(order));
        // "0000" is a code the server rejects; the card stays visible and the flag stays false.
        type(order, R.id.et_code, "0000");
        click(order, R.id.btn_validate_code);
        waitForLoaders(order);
        assertFalse(NetworkUtils.isCodeValidated(order));
        assertEquals(View.VISIBLE, order.findViewById(R.id.cardview_user_code).getVisibility());

        // The test server supplies the code it accepts, and the card is hidden once the code
        // validates.
        type(order, R.id.et_code, SERVER.validationCode(2));
        click(order, R.id.btn_validate_code);
        waitForLoaders(order);
        assertTrue(NetworkUtils.isCodeValidated(order));
        assertEquals(View.GONE, order.findViewById(R.id.cardview_user_code).getVisibility());
    }

    @Test
    public void aGuestCreatesAnAccountOrLogsInAndComesBack() {
        // No signIn runs here, so the confirmation opens for a guest and shows the user-data card.
        OrderConfirmationActivity order = openConfirmation();
        assertEquals(View.VISIBLE, order.findViewById(R.id.cardview_user_data).getVisibility());
        click(order, R.id.btn_save);
        assertEquals(order.getString(R.string.register_is_a_must), snackText(order));

        // Log in: the login screen started with starter 1 closes itself after the login.
        click(order, R.id.tv_login);
        Intent login = nextStarted(order);
        // Starter value 1 makes the login screen finish itself after logging in, instead of moving
        // on elsewhere.
        assertEquals(1, login.getIntExtra("activity_starter_integer", 0));
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        logIn(loginActivity, "ana@example.com", "secret123");
        waitUntil(loginActivity::isFinishing);
        comeBack();
        waitForLoaders(order);
        // After the resume, the guest card is gone and the signed-in user's first covered address,
        // "Casa", is chosen.
        assertEquals(View.GONE, order.findViewById(R.id.cardview_user_data).getVisibility());
        assertEquals("Casa", text(order, R.id.delivery_address_name));

        // Create an account instead: the new user comes back to verify the code.
        NetworkUtils.attemptLogout(order);
        comeBack();
        click(order, R.id.cardview_user_data);
        ShadowActivity.IntentForResult create = shadowOf(order).getNextStartedActivityForResult();
        assertEquals(CreateUserFromShopActivity.class.getName(), create.intent.getComponent().getClassName());
        CreateUserFromShopActivity account = Robolectric.buildActivity(CreateUserFromShopActivity.class, create.intent).setup().get();
        type(account, R.id.et_email, "nueva@example.com");
        // The five-character password is refused on the form with the minimum-length error, so no
        // account is created.
        type(account, R.id.et_password, "corta");
        click(account, R.id.btn_create_account);
        assertEquals(account.getString(R.string.error_password_min_lenght),
                String.valueOf(((TextInputLayout) account.findViewById(R.id.til_password)).getError()));
        type(account, R.id.et_password, "secreto123");
        click(account, R.id.btn_create_account);
        waitUntil(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        // The account screen's result carries no data; the resume that follows has to find the new
        // user signed in.
        shadowOf(order).receiveResult(create.intent, Activity.RESULT_OK, null);
        comeBack();
        waitForLoaders(order);
        assertFalse(NetworkUtils.isGuest(order));
        assertEquals(View.GONE, order.findViewById(R.id.cardview_user_data).getVisibility());
        // The new account still needs its e-mail code, so the code card appears.
        assertEquals(View.VISIBLE, order.findViewById(R.id.cardview_user_code).getVisibility());
    }

    @Test
    public void checkoutRefusesAnEmptyCartMissingChoicesAndAClosedStore() {
        signIn("ana@example.com");
        // No cart was posted in this test, so saving fails with the empty-cart message.
        OrderConfirmationActivity order = openConfirmation();
        click(order, R.id.btn_save);
        assertEquals(order.getString(R.string.error_empty_cart), snackText(order));
        order.finish();

        // Mario has no address; the payment is asked for first, then the address.
        signIn("mario@example.com");
        postCart(1002, 2);
        order = openConfirmation();
        click(order, R.id.btn_save);
        // The payment method is checked before the address: the missing address is reported only
        // once a payment is chosen.
        assertEquals(order.getString(R.string.error_select_payment_method), snackText(order));
        choosePayment(order, payment -> click(payment, R.id.radiobutton_four));
        click(order, R.id.btn_save);
        assertEquals(order.getString(R.string.error_no_address_selected), snackText(order));
        order.finish();

        // The server's refusal is shown as it comes.
        signIn("ana@example.com");
        postCart(1002, 2);
        // The store is closed before the confirmation opens; the local checks pass, and the
        // server's refusal text is shown.
        SERVER.setOpen(54, false);
        order = openConfirmation();
        choosePayment(order, payment -> click(payment, R.id.radiobutton_four));
        click(order, R.id.btn_save);
        waitForLoaders(order);
        assertTrue(snackText(order), snackText(order).startsWith("La tienda está cerrada."));
        // A refused order starts no tracking screen.
        assertEquals(null, nextStarted(order));
    }
}
