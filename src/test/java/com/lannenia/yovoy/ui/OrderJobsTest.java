/*
 * Drives the order screens end to end against the test server: the history list, a past order and
 * its repeat, the tracking map, the receipt, the cancel and rating dialogs, the contact call, and
 * the push listener with its notifications. Most tests sign in as ANA, place a fresh order through
 * the cart and checkout loaders, then move it on with SERVER.advanceOrder. After six advances the
 * order is at C2; the second returns D2, then R1, R2, C1 and C2. Screens are opened with launch or
 * an ActivityController. Each action is followed by idle, waitForLoaders or waitUntil before
 * asserting, because the screens load in the background.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.parcel.PastOrder;
import com.lannenia.yovoy.gcm.MyGcmListenerService;
import com.lannenia.yovoy.data.parcel.ProductShop;
import com.lannenia.yovoy.network.NetworkUtils;
import com.lannenia.yovoy.network.loaders.AddShoppingCartLoader;
import com.lannenia.yovoy.network.loaders.CheckoutLoader;
import com.lannenia.yovoy.network.loaders.ServiceStatusLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Orders after checkout: the history, a past order and its repetition, the tracking map through
 * the statuses the backend moves the order to, the receipt, cancelling, rating, calling and pushes.
 */
public class OrderJobsTest extends AppHarness {

    /**
     * The account whose seed data gives two past orders, one cancelled and one finished, both used
     * by the history tests.
     */
    private static final String ANA = "ana@example.com";

    @Test
    public void historyOpensFinishedOrdersInDetailAndActiveOnesOnTheMap() {
        signIn(ANA);
        // The fresh order is the only active one, so it is the one the history sends to the map.
        long active = checkout().getLong("id");
        RecyclerView list = openHistory();
        Activity home = (Activity) list.getContext();

        // Newest first: the order just placed, then the cancelled and the finished seed orders.
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("Oxxo Roma", "Recibido", "Casa")));
        assertTrue(texts(row(list, 1)).containsAll(Arrays.asList("La Reunión", "02-06-2024", "Cancelado")));
        assertTrue(texts(row(list, 2)).containsAll(Arrays.asList("10-05-2024", "Entregado", "Colima 150, Roma Norte")));

        // An active order opens the tracking map with its id under the "id" extra.
        row(list, 0).performClick();
        Intent tracking = nextStarted(home);
        assertEquals(TrackingMapActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(active, tracking.getLongExtra("id", 0));

        row(list, 2).performClick();
        Intent detail = nextStarted(home);
        assertEquals(PastOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A finished order opens the detail screen with the whole PastOrder parcel; 100 is the
        // finished seed order's id.
        assertEquals(100, ((PastOrder) detail.getParcelableExtra("extras_past_order")).getOrderId());
    }

    @Test
    public void historyWithoutOrdersSaysSo() {
        // A user with no orders; openHistory can't be used, because it waits for at least one row.
        signIn("mario@example.com");
        ServiceLocationMapActivity home = openDrawerItem(R.id.nav_my_orders);
        // The empty text is only set once the history loader returns, so the test polls until it
        // is non-empty.
        waitUntil(() -> text(home, R.id.tv_empty).length() > 0);
        assertEquals(home.getString(R.string.error_empty_past_orders), text(home, R.id.tv_empty));
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.past_order_list)).getAdapter().getItemCount());
    }

    @Test
    public void pastOrderShowsItsTicketAndRepeatsIntoTheConfirmation() throws Exception {
        signIn(ANA);
        // The picture is removed before any screen loads product 1003, so every later view of it
        // has none.
        withoutPicture(1003);
        RecyclerView list = openHistory();
        // With no fresh checkout only the two seed orders are listed, newest first, so row 1 is
        // the finished order 100.
        row(list, 1).performClick();
        PastOrderDetailActivity detail = launch(PastOrderDetailActivity.class, nextStarted((Activity) list.getContext()));
        // The amounts add up as subtotal plus delivery: 53.00 + 17.50 = 70.50.
        assertTrue(texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList(
                "100", "Casa", "EFECTIVO", "Coca-Cola 600ml", "$53.00", "$17.50", "$70.50")));

        // Offline, repeating says so.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the previous value is kept so it
        // can be put back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(detail, R.id.repeat_order_btn);
        waitForLoaders(detail);
        // The network is put back as soon as the loaders finish, so the second repeat below runs
        // online.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertEquals(detail.getString(R.string.error_no_internet), snackText(detail));

        // Repeating refills the store's cart with the order's products and opens the confirmation.
        click(detail, R.id.repeat_order_btn);
        waitForLoaders(detail);
        // Repeating goes through loaders before it starts the next screen, so the test waits for
        // the start instead of taking it at once.
        Intent next = waitForStart(detail);
        assertEquals(OrderConfirmationActivity.class.getName(), next.getComponent().getClassName());
        // 54 is the same store id that checkout() fills carts for.
        assertEquals(54, next.getLongExtra("client_id", 0));
        OrderConfirmationActivity confirmation = launch(OrderConfirmationActivity.class, next);
        ((ViewPager) confirmation.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        waitForLoaders(confirmation);
        assertTrue(texts(confirmation.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Coca-Cola 600ml", "2", "Papas Sabritas 45g", "1", "$53.00", "$70.50")));

        // Deleting the first product hands its row to the next, which has no picture: none shows.
        RecyclerView products = confirmation.findViewById(R.id.products_list);
        // The test waits for row 0's picture to load first, so the null check below shows the
        // reused row was cleared, not merely still loading.
        waitUntil(() -> picture(products, 0) != null);
        products.getChildAt(0).findViewById(R.id.delete_product_btn).performClick();
        waitForLoaders(confirmation);
        assertEquals(1, products.getAdapter().getItemCount());
        // The only product left is 1003, now drawn in the row that showed the deleted product's
        // picture.
        assertNull(picture(products, 0));
    }

    @Test
    public void trackingFollowsTheOrderThroughItsStatuses() {
        signIn(ANA);
        Bundle order = checkout();
        long id = order.getLong("id");
        ActivityController<TrackingMapActivity> controller = track(order);
        TrackingMapActivity tracking = controller.get();

        assertEquals("Pedido " + id, text(tracking, R.id.tv_order_number));
        assertEquals("Colima 150, Roma Norte", text(tracking, R.id.tv_address_description));
        // Right after checkout the map has one marker, at the delivery address, with latitude
        // 19.4222 within 1e-6.
        assertEquals(1, map(tracking).getMarkers().size());
        assertEquals(19.4222, map(tracking).getMarkers().get(0).getPosition().latitude, 1e-6);
        // A new order has no step lit and can still be cancelled.
        assertSteps(tracking, false, false, false, false, false);
        assertTrue(tracking.findViewById(R.id.btn_cancel_order).isEnabled());

        // Received by the rider: seen on the next resume.
        SERVER.advanceOrder(id);
        assertEquals("D2", SERVER.advanceOrder(id));
        // No push is sent here, so only the status reload on resume can light the first step.
        controller.pause().resume();
        waitUntil(() -> tracking.findViewById(R.id.tv_recibido_repartidor).isEnabled());
        assertSteps(tracking, true, false, false, false, false);

        // At the store: the push starts the 5 s polling.
        assertEquals("R1", SERVER.advanceOrder(id));
        push(id, "R1");
        waitUntil(() -> tracking.findViewById(R.id.tv_surtiendo_pedido).isEnabled());
        // R1 lights the first three steps at once and, from here on, cancelling is disabled.
        assertSteps(tracking, true, true, true, false, false);
        assertFalse(tracking.findViewById(R.id.btn_cancel_order).isEnabled());

        // On the way: the poll draws the rider beside the user.
        assertEquals("R2", SERVER.advanceOrder(id));
        waitUntil(() -> tracking.findViewById(R.id.tv_pedido_camino).isEnabled());
        assertSteps(tracking, true, true, true, true, false);
        // The second marker is the rider's.
        assertEquals(2, map(tracking).getMarkers().size());

        // At the door: still on its way on the next poll, and still not cancellable.
        assertEquals("C1", SERVER.advanceOrder(id));
        // Six seconds covers at least one 5 s poll, so a fresh status has been read; C1 still
        // draws exactly as R2 does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitForLoaders(tracking);
        assertSteps(tracking, true, true, true, true, false);
        assertFalse(tracking.findViewById(R.id.btn_cancel_order).isEnabled());

        // Delivered: every step on, polling ends and the rating is asked for.
        assertEquals("C2", SERVER.advanceOrder(id));
        // C2 lights the last step and brings up the rating dialog, whose title is checked next.
        waitUntil(() -> tracking.findViewById(R.id.tv_pedido_entregado).isEnabled());
        assertSteps(tracking, true, true, true, true, true);
        assertEquals(tracking.getString(R.string.order_delivered), dialogTitle());
    }

    @Test
    public void pausedMapNeitherPollsNorTakesPushesAndIgnoresOtherOrders() {
        signIn(ANA);
        Bundle order = checkout();
        long id = order.getLong("id");
        // Three advances bring the order to R1, so the map opens with the first three steps lit.
        for (int i = 0; i < 3; i++) {
            SERVER.advanceOrder(id);
        }
        ActivityController<TrackingMapActivity> controller = track(order);
        TrackingMapActivity tracking = controller.get();
        assertSteps(tracking, true, true, true, false, false);

        // A push for a different order id must leave this map unchanged.
        push(id + 1, "R2");
        assertFalse(tracking.findViewById(R.id.tv_pedido_camino).isEnabled());

        // Paused: the push goes unheard and no poll runs; the next resume catches up.
        controller.pause();
        SERVER.advanceOrder(id);
        push(id, "R2");
        // Twelve seconds covers two poll periods of 5 s, so any poll still running while paused
        // would have lit the step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        waitForLoaders(tracking);
        assertFalse(tracking.findViewById(R.id.tv_pedido_camino).isEnabled());

        // Resuming reloads the status, which is now R2.
        controller.resume();
        waitUntil(() -> tracking.findViewById(R.id.tv_pedido_camino).isEnabled());
    }

    @Test
    public void receiptShowsTheOrderAndItsAmounts() throws Exception {
        signIn(ANA);
        withoutPicture(1003);
        // Six products in cart order: 1001, 1007, 1002, 1005, 1006, then 1003 last at position 5,
        // which has no picture.
        Bundle order = checkout(1002, 1005, 1006, 1003);
        TrackingMapActivity tracking = track(order).get();
        click(tracking, R.id.btn_check_order);
        OrderDetailActivity receipt = launch(OrderDetailActivity.class, nextStarted(tracking));

        // The receipt shows the bare id, while the map shows it after "Pedido ".
        assertEquals(String.valueOf(order.getLong("id")), text(receipt, R.id.tv_order_number));
        assertEquals("Colima 150, Roma Norte", text(receipt, R.id.tv_address_name));
        assertEquals("EFECTIVO", text(receipt, R.id.tv_payment_method));
        // The totals add up as 211.50 + 17.50 = 229.00.
        assertEquals("$211.50", text(receipt, R.id.subtotal_txt));
        assertEquals("$17.50", text(receipt, R.id.delivery_cost_txt));
        assertEquals("$229.00", text(receipt, R.id.total_txt));
        RecyclerView products = receipt.findViewById(R.id.products_list);
        assertTrue(texts(products).containsAll(Arrays.asList("Coca-Cola 600ml", "2 pzas.", "Leche Entera 1L", "1 pzas.")));

        // Scrolled down, the last product, which has no picture, shows none in the row it reuses
        // (the list keeps no spare rows, so each row that leaves is reused at once).
        products.setItemViewCacheSize(0);
        // Only rows up to position 2 are on screen before the scroll; their pictures must load so
        // that the rows reused later hold a drawable.
        waitUntil(() -> picture(products, 2) != null);
        products.scrollBy(0, 1000);
        waitUntil(() -> picture(products, 4) != null);
        // Position 5 is drawn in a recycled row that once showed a picture, so a null drawable
        // means the adapter cleared it.
        assertNull(picture(products, 5));
    }

    @Test
    public void cancelNeedsAReasonOfTenCharacters() {
        signIn(ANA);
        Bundle order = checkout();
        long id = order.getLong("id");
        TrackingMapActivity tracking = track(order).get();
        click(tracking, R.id.btn_cancel_order);
        // The cancel button opens the dialog at once, with no loader involved, so it can be read
        // straight away.
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        TextView reason = dialog.getCustomView().findViewById(R.id.et_cancel_description);
        View send = dialog.getActionButton(DialogAction.POSITIVE);

        // Nine characters once trimmed: the button stays off.
        reason.setText("  no llega ");
        assertFalse(send.isEnabled());
        // Seventeen characters, past the ten-character minimum, so the send button turns on.
        reason.setText("Ya no lo necesito");
        assertTrue(send.isEnabled());
        send.performClick();
        waitForLoaders(tracking);

        assertEquals(tracking.getString(R.string.cancel_order_success_title), dialogTitle());
        // The cash version of the success text, formatted with the order id.
        assertEquals(tracking.getString(R.string.cancel_order_success_cash, String.valueOf(id)),
                ((MaterialDialog) latestDialog()).getContentView().getText().toString());
        // The test asks the server directly, which shows the cancel reached it and not just the
        // screen.
        assertEquals("CANCEL", new ServiceStatusLoader(context, id).loadInBackground().getString("status"));
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the success dialog leaves the tracking screen for MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(tracking).getComponent().getClassName());
    }

    @Test
    public void deliveredOrderIsRatedAndFiveStarsAskForTheStore() {
        signIn(ANA);
        // The order is already at C2 when the map opens, so the rating dialog is the latest
        // dialog.
        TrackingMapActivity tracking = track(delivered()).get();
        // Five stars lead to the store prompt before the thank-you dialog.
        rate(5, "Llegó rapidísimo");
        waitForLoaders(tracking);

        assertEquals(tracking.getString(R.string.rate_play_store_title), dialogTitle());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent market = nextStarted(tracking);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.lannenia.yovoy", market.getDataString());
        // Accepting the store prompt also records that the store was rated, so the prompt is not
        // offered again.
        assertTrue(NetworkUtils.alreadyRatedPlayStore(context));

        assertEquals(tracking.getString(R.string.dialog_thank_you_title), dialogTitle());
        ((MaterialDialog) latestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Closing the thank-you dialog goes to MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(tracking).getComponent().getClassName());
    }

    @Test
    public void ratingWithoutStarsIsRejectedAndFewerThanFiveThanksAtOnce() {
        signIn(ANA);
        TrackingMapActivity tracking = track(delivered()).get();
        // Zero stars with an empty comment is turned down by the server, whose message is shown as
        // a toast.
        rate(0, "");
        waitForLoaders(tracking);
        assertEquals("La calificación debe estar entre 1 y 5.", ShadowToast.getTextOfLatestToast());
        // After the rejection the rating dialog is still the latest one, so the user can rate
        // again.
        assertEquals(tracking.getString(R.string.order_delivered), dialogTitle());

        rate(4, "Bien");
        waitForLoaders(tracking);
        assertEquals(tracking.getString(R.string.dialog_thank_you_title), dialogTitle());
        // Four stars skip the store prompt, so the rated flag stays false.
        assertFalse(NetworkUtils.alreadyRatedPlayStore(context));
    }

    @Test
    public void questionsAboutTheOrderCallAfterThePhonePermission() {
        signIn(ANA);
        TrackingMapActivity tracking = track(checkout()).get();
        click(tracking, R.id.btn_contact);
        MaterialDialog contact = (MaterialDialog) latestDialog();
        assertEquals(tracking.getString(R.string.order_questions), dialogTitle());
        // Tapping the number first asks for the phone permission; the call only starts after the
        // grant below.
        contact.getCustomView().findViewById(R.id.tv_contact_number).performClick();

        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(tracking).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(tracking).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(tracking.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tracking.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(tracking);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the number shown in the contact dialog.
        assertEquals("tel:5512345678", call.getDataString());
    }

    @Test
    public void orderPushUpdatesTheMapAndItsNotificationOpensTracking() {
        signIn(ANA);
        Bundle order = checkout();
        long id = order.getLong("id");
        TrackingMapActivity open = track(order).get();
        SERVER.advanceOrder(id);
        assertEquals("D2", SERVER.advanceOrder(id));
        // The push carries the status the server already holds, so the open map and the
        // notification agree.
        push(id, "D2");
        waitUntil(() -> open.findViewById(R.id.tv_recibido_repartidor).isEnabled());

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("El repartidor recibió tu pedido " + id + ".", notificationText(notification));
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TrackingMapActivity.class.getName(), tap.getComponent().getClassName());
        TrackingMapActivity tapped = launch(TrackingMapActivity.class, tap);
        waitForLoaders(tapped);
        // A map opened from the notification loads the same order and its current status by
        // itself.
        assertEquals("Pedido " + id, text(tapped, R.id.tv_order_number));
        assertTrue(tapped.findViewById(R.id.tv_recibido_repartidor).isEnabled());

        // The next order's notification opens that order.
        long next = checkout().getLong("id");
        SERVER.advanceOrder(next);
        SERVER.advanceOrder(next);
        push(next, "D2");
        // The newest notification is first in the list, and its intent carries the new order's id,
        // not the earlier one.
        assertEquals(next, shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent()
                .getLongExtra("id", 0));
    }

    @Test
    public void pushesNotifyOnlyKnownStatusesAndWhenAllowed() {
        signIn(ANA);
        List<String> heard = new ArrayList<>();
        // The receiver collects the status of each local GCM_RECEIVED broadcast, which is what
        // open screens listen to.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(MyGcmListenerService.GCM_RECEIVED));

        // At the store: the general message replaces the store one under the same id.
        push(7, "R1");
        // One order push gives exactly one notification.
        assertEquals(1, notifications().size());
        assertEquals("Estamos surtiendo tu pedido 7.", notificationText(notifications().getAllNotifications().get(0)));

        // Arrived but not yet handed over: nothing at all.
        push(7, "C1");
        // C1 neither notifies nor broadcasts, so only R1 has been heard.
        assertEquals(Arrays.asList("R1"), heard);

        // Notifications off: screens still hear the update, the tray stays as it was.
        NetworkUtils.setReceiveNotifications(false, context);
        push(7, "C2");
        // With notifications off the broadcast still goes out, so C2 is heard while the tray keeps
        // the R1 text.
        assertEquals(Arrays.asList("R1", "C2"), heard);
        assertEquals("Estamos surtiendo tu pedido 7.", notificationText(notifications().getAllNotifications().get(0)));
    }

    @Test
    public void generalPushLeadsHomeOrToWelcomeForGuests() {
        signIn(ANA);
        // push_type 0 is a general message whose status text becomes the notification body.
        pushData("{\"push_type\": 0, \"status\": \"Envío gratis hoy\"}");
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Envío gratis hoy", notificationText(notification));
        // For a signed-in user the general notification opens the home map.
        assertEquals(ServiceLocationMapActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        NetworkUtils.attemptLogout(context);
        // After logout the same push opens the welcome screen.
        pushData("{\"push_type\": 0, \"status\": \"Envío gratis hoy\"}");
        assertEquals(WelcomeActivity.class.getName(), shadowOf(notifications().getAllNotifications().get(0)
                .contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- helpers ----

    /**
     * Fills Oxxo Roma's cart with two products, and one of each further product given, and checks
     * out in cash to ana's home; returns the result.
     */
    private Bundle checkout(long... more) {
        // The names and prices given here are not what the screens show; lists display names such
        // as "Coca-Cola 600ml", which come from the server.
        ArrayList<ProductShop> products = new ArrayList<>();
        products.add(new ProductShop(0, 1001, "Coca-Cola", 2, 18, "", true));
        products.add(new ProductShop(0, 1007, "Leche", 1, 26.5, "", true));
        for (long id : more) {
            products.add(new ProductShop(0, id, "", 1, 0, "", true));
        }
        // An operation_status of 0 is the success case for both the cart and the checkout.
        assertEquals(0, new AddShoppingCartLoader(context, 54, products).loadInBackground().getInt("operation_status"));
        Bundle order = new CheckoutLoader(context, 54, "1", 1, 500, null, "").loadInBackground();
        assertEquals(0, order.getInt("operation_status"));
        // The returned bundle holds the new order's "id" and is passed unchanged as extras to the
        // tracking map.
        return order;
    }

    /** An order placed and moved on by the backend until it is delivered (C2). */
    private Bundle delivered() {
        Bundle order = checkout();
        // Six advances reach C2: the second gives D2, then R1, R2, C1 and C2.
        for (int i = 0; i < 6; i++) {
            SERVER.advanceOrder(order.getLong("id"));
        }
        return order;
    }

    /** The picture the product row at the position shows. */
    private static Object picture(RecyclerView list, int position) {
        // RecyclerView gives no holder for a position that is not laid out, so callers scroll or
        // wait until the row exists.
        return ((ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.product_image)).getDrawable();
    }

    /** Takes the product's picture away in the backend stand-in, whose seed gives each product one. */
    private static void withoutPicture(long productId) throws Exception {
        Map<Long, JSONObject> products = ReflectionHelpers.callInstanceMethod(SERVER, "table",
                ReflectionHelpers.ClassParameter.from(String.class, "products"));
        // Only this product's image_size is changed, so every other product keeps its picture.
        products.get(productId).put("image_size", "");
    }

    /** Fills the rating dialog that is showing and sends it. */
    private static void rate(int stars, String comment) {
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        ((RatingBar) dialog.getCustomView().findViewById(R.id.rating_bar)).setRating(stars);
        ((TextView) dialog.getCustomView().findViewById(R.id.et_delivered_comments)).setText(comment);
        // Sending goes through the server, so callers wait for the loaders before reading the
        // outcome.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Opens the tracking map as the checkout does, with the checkout result as extras. */
    private ActivityController<TrackingMapActivity> track(Bundle order) {
        // setup() creates, starts and resumes the activity; the controller is returned so tests
        // can pause and resume it.
        ActivityController<TrackingMapActivity> controller = Robolectric.buildActivity(TrackingMapActivity.class,
                new Intent(context, TrackingMapActivity.class).putExtras(order)).setup();
        idle();
        // The first status load has finished before any test reads the steps.
        waitForLoaders(controller.get());
        return controller;
    }

    /** Opens a drawer item of the signed-in home and lets its loaders finish. */
    private static ServiceLocationMapActivity openDrawerItem(int item) {
        ServiceLocationMapActivity home = launch(ServiceLocationMapActivity.class);
        waitForLoaders(home);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        waitForLoaders(home);
        return home;
    }

    /** Opens "my orders" from the drawer and waits for the list. */
    private static RecyclerView openHistory() {
        ServiceLocationMapActivity home = openDrawerItem(R.id.nav_my_orders);
        RecyclerView list = home.findViewById(R.id.past_order_list);
        // Waiting for a laid-out row means this helper hangs or fails on an empty history.
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** The row at the position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling first makes the row laid out, so a view holder exists for it.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the activity to start another one and returns that intent. */
    private static String dialogTitle() {
        // Reads the title of the newest dialog; it must be a MaterialDialog, otherwise the cast
        // throws.
        return ((MaterialDialog) latestDialog()).getTitleView().getText().toString();
    }

    private static GoogleMap map(TrackingMapActivity tracking) {
        // The map is taken from the fragment declared in the layout as R.id.map.
        return ((SupportMapFragment) tracking.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void assertSteps(Activity tracking, boolean... enabled) {
        // The step views in the order of the status flow; enabled must give one value for each of
        // the five.
        int[] ids = {R.id.tv_recibido_repartidor, R.id.tv_repartidor_tienda, R.id.tv_surtiendo_pedido,
                R.id.tv_pedido_camino, R.id.tv_pedido_entregado};
        for (int i = 0; i < ids.length; i++) {
            // The message names the failing step's index.
            assertEquals("step " + i, enabled[i], tracking.findViewById(ids[i]).isEnabled());
        }
    }

    /** Delivers an order push to the app's GCM listener as the GCM service would, and lets it finish. */
    private void push(long id, String status) {
        // Order pushes use push_type 1 and carry the order id as a JSON number, next to the status
        // string.
        pushData("{\"push_type\": 1, \"status\": \"" + status + "\", \"id\": " + id + "}");
    }

    private void pushData(String data) {
        // The message comes from a sender and carries its JSON payload under "data", as the
        // listener reads it.
        Intent message = new Intent(context, MyGcmListenerService.class).putExtra("from", "gcm-sender")
                .putExtra("data", data);
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class, message)
                .create().startCommand(0, 1).get();
        // The listener stops itself once it has handled the message, so waiting for that means the
        // notification and broadcast are already done.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String notificationText(Notification notification) {
        // String.valueOf makes a missing text read as "null", not throw.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
