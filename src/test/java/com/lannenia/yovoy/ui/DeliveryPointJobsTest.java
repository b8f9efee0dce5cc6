/*
 * Tests the delivery-point flow: the location map, the address picker it starts for a result, the
 * no-service e-mail dialog, and the store screens that a served point opens. Most tests open the
 * map through openMapAs and move the GoogleMap camera directly, because the point sent on next is
 * the camera target. SelectAddressActivity results are fed back by hand with receiveResult.
 * MainActivity is started from storesAt, which builds its extras from GetClientsLoader's bundle
 * plus id 0. SERVER controls whether stores are open and records the points reported as having no
 * service.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.network.loaders.GetClientsLoader;
import com.lannenia.yovoy.widget.SearchView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a delivery point on the map, searching it or picking a saved one, reporting a point
 * without service, and seeing the stores that serve the point.
 */
public class DeliveryPointJobsTest extends AppHarness {

    /**
     * SERVED is a point inside coverage that gets store types 3, 4, 5 and 6. UNSERVED gets no
     * service, and is recorded longitude first as "POINT(-99.260000 19.360000)".
     */
    private static final LatLng SERVED = new LatLng(19.4230, -99.1630);
    private static final LatLng UNSERVED = new LatLng(19.3600, -99.2600);

    @Test
    public void panningToAServedPointOpensItsStores() {
        ServiceLocationMapActivity map = openMapAs("ana@example.com");
        GoogleMap googleMap = googleMap(map);

        // The first fix centres the map on the user; then the user pans the map under the pin.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.4260);
        fix.setLongitude(-99.1620);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix goes through the shadow LocationManager, and the first fix moves
        // the camera to it.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(19.4260, googleMap.getCameraPosition().target.latitude, 1e-9);
        // The camera is moved directly to mimic the user panning under the pin; the point sent on
        // next is this camera target.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(SERVED));

        click(map, R.id.btn_next_map);
        Intent main = waitForStart(map);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(SERVED.latitude, main.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(SERVED.longitude, main.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(Arrays.asList(3, 4, 5, 6), main.getIntegerArrayListExtra("client_type_list"));
        // A panned point carries id 0, while a point taken from a saved address carries that
        // address's id (1 in savedAddressIsCheckedWithItsId).
        assertEquals(0, main.getLongExtra("id", -1));

        // The my-location button brings the map back to the fix.
        click(map, R.id.btn_my_location);
        // The fix is still held by the map, so the button recentres on 19.4260 after the pan.
        assertEquals(19.4260, googleMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void searchedPlaceMovesTheMapAndNamesTheSearch() {
        ServiceLocationMapActivity map = openMapAs("ana@example.com");
        click(map, R.id.search_btn);
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(SelectAddressActivity.class.getName(), pick.getComponent().getClassName());

        SelectAddressActivity select = launch(SelectAddressActivity.class, pick);
        waitForLoaders(select);
        SearchView search = (SearchView) select.findViewById(R.id.searchview);
        // A text that matches nothing is answered; a better one is searched next.
        search.setQuery("Xochimilco", true);
        waitUntil(() -> "Sin resultados.".equals(snackText(select)));
        search.setQuery("Reforma", true);
        RecyclerView suggestions = (RecyclerView) select.findViewById(R.id.suggest_list);
        // The adapter count is awaited first, and then the laid-out children, since the rows are
        // drawn only after the data arrives.
        waitUntil(() -> suggestions.getAdapter().getItemCount() == 2);
        waitUntil(() -> suggestions.getChildCount() == 2);
        assertEquals(Arrays.asList("Ángel de la Independencia",
                "Paseo de la Reforma s/n, Juárez, 06600 Ciudad de México, CDMX, México"),
                texts(suggestions.getChildAt(0)));
        suggestions.getChildAt(0).performClick();
        assertTrue(select.isFinishing());

        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        // The chosen suggestion moves the camera to 19.427, -99.1677, and its address replaces the
        // search button's text.
        assertEquals(19.427, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        assertEquals(-99.1677, googleMap(map).getCameraPosition().target.longitude, 1e-9);
        TextView searchButton = (TextView) map.findViewById(R.id.search_btn);
        assertTrue(searchButton.getText().toString().startsWith("Paseo de la Reforma s/n, Juárez"));

        // The close icon drops the search.
        click(map, R.id.search_btn);
        assertEquals(map.getString(R.string.search_hint_neighborhood), searchButton.getText().toString());
    }

    @Test
    public void savedAddressIsCheckedWithItsId() {
        ServiceLocationMapActivity map = openMapAs("ana@example.com");
        click(map, R.id.search_btn);
        Intent pick = shadowOf(map).getNextStartedActivityForResult().intent;
        // The for-result start is also taken off the started list so it does not linger for later
        // checks.
        nextStarted(map);
        SelectAddressActivity select = launch(SelectAddressActivity.class, pick);
        RecyclerView saved = (RecyclerView) select.findViewById(R.id.address_list);
        // The first row is the user's location, then the saved addresses.
        waitUntil(() -> saved.getChildCount() == 3);
        assertEquals(Arrays.asList("Mi ubicación"), texts(saved.getChildAt(0)));
        assertEquals("Casa", texts(saved.getChildAt(1)).get(0));
        assertEquals("Oficina", texts(saved.getChildAt(2)).get(0));
        saved.getChildAt(1).performClick();

        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        // "Casa" lies at latitude 19.4222, and its id 1 goes to MainActivity in place of 0.
        assertEquals(19.4222, googleMap(map).getCameraPosition().target.latitude, 1e-9);
        click(map, R.id.btn_next_map);
        Intent main = waitForStart(map);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1, main.getLongExtra("id", 0));
        assertEquals(19.4222, main.getDoubleExtra("latitude", 0), 1e-9);
    }

    @Test
    public void mapAsksForTheLocationAndItsGrantPlacesNoCall() {
        signIn("ana@example.com");
        // The permission is not granted before launch, so the map has to ask for fine location.
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class);
        waitForLoaders(map);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // Clears whatever the launch started, so the final check sees only what the grant causes.
        nextStarted(map);

        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CALL_PHONE);
        // The permission callback is called directly with request code 1, as if the user had
        // granted it.
        map.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(nextStarted(map));
    }

    @Test
    public void pointWithoutServiceTakesAnEmail() throws Exception {
        ServiceLocationMapActivity map = openMapAs("ana@example.com");
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(UNSERVED));

        // A mistyped e-mail is refused by the server and the user is told why.
        sendNoService(map, "ana@example");
        waitUntil(() -> "Introduzca un correo válido.".equals(snackText(map)));

        // sendNoService leaves the camera on SERVED, so it is moved back before the second send.
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(UNSERVED));
        sendNoService(map, "ana@example.com");
        waitForLoaders(map);
        assertNull(nextStarted(map));
        waitUntil(() -> snackText(map) == null);
        // Only the accepted send is recorded, exactly once, at the point the dialog opened on
        // rather than where the camera ended.
        assertEquals(Arrays.asList("POINT(-99.260000 19.360000)"), SERVER.noServicePoints());
    }

    @Test
    public void storesShowWhetherTheyAreOpen() {
        // Store 54 is closed before MainActivity loads, so its supermarket tile shows the closed
        // badge and its schedule.
        SERVER.setOpen(54, false);
        MainActivity main = launch(MainActivity.class, storesAt(SERVED));
        waitForLoaders(main);

        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_closed_oxxo).getVisibility());
        assertEquals("Abierto las 24 horas", ((TextView) main.findViewById(R.id.tv_open_schedule_oxxo)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_closed_meeting).getVisibility());
        click(main, R.id.category_supermarket);
        // Tapping a closed store only shows its schedule and starts nothing.
        assertEquals("Abierto las 24 horas", snackText(main));
        assertNull(nextStarted(main));

        click(main, R.id.category_bar);
        Intent bar = nextStarted(main);
        assertEquals(ProductsActivity.class.getName(), bar.getComponent().getClassName());
        // The bar tile opens the products screen with category 2 instead of a store list.
        assertEquals(2L, bar.getLongExtra(ProductsActivity.KEY_CATEGORY, 0));

        click(main, R.id.category_pharmacy);
        PharmacyActivity pharmacies = launch(PharmacyActivity.class, nextStarted(main));
        assertEquals(Arrays.asList("Farmacia Roma"), storeNames(pharmacies));
        // An open pharmacy opens its own shelves.
        ListView pharmacyList = (ListView) pharmacies.findViewById(R.id.list_clients);
        pharmacyList.performItemClick(pharmacyList.getChildAt(0), 0, 0);
        Intent pharmacy = nextStarted(pharmacies);
        // The open pharmacy passes its own client id, 501, to the products screen.
        assertEquals(501L, pharmacy.getLongExtra("client_id", 0));
        ProductsActivity shelves = launch(ProductsActivity.class, pharmacy);
        waitForLoaders(shelves);
        assertTrue(texts(shelves.getWindow().getDecorView()).contains("$45.00"));

        click(main, R.id.category_restaurant);
        Intent restaurantsIntent = nextStarted(main);
        assertEquals(RestaurantsActivity.class.getName(), restaurantsIntent.getComponent().getClassName());
        RestaurantsActivity restaurants = launch(RestaurantsActivity.class, restaurantsIntent);
        assertEquals(Arrays.asList("Taquería La Condesa"), storeNames(restaurants));
    }

    @Test
    public void onlyTheStoreTypesThatServeThePointAreShown() {
        // Served by the bar and the restaurant alone; the closed restaurant shows its schedule.
        SERVER.setOpen(601, false);
        Intent stores = storesAt(new LatLng(19.3980, -99.1800));
        assertEquals(Arrays.asList(6, 4), stores.getIntegerArrayListExtra("client_type_list"));
        MainActivity main = launch(MainActivity.class, stores);
        waitForLoaders(main);
        assertEquals(View.GONE, main.findViewById(R.id.category_supermarket).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.category_bar).getVisibility());

        click(main, R.id.category_pharmacy);
        PharmacyActivity pharmacies = launch(PharmacyActivity.class, nextStarted(main));
        assertEquals(Arrays.asList(), storeNames(pharmacies));
        // An empty pharmacy list also shows the no-items message.
        assertEquals(pharmacies.getString(R.string.error_no_items_found), snackText(pharmacies));

        click(main, R.id.category_restaurant);
        RestaurantsActivity restaurants = launch(RestaurantsActivity.class, nextStarted(main));
        waitUntil(() -> storeNames(restaurants).size() == 1);
        ListView list = (ListView) restaurants.findViewById(R.id.list_clients);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        // The closed restaurant shows its hours and stays on the list.
        assertEquals("Abierto de 13:00 a 23:00", snackText(restaurants));
        assertNull(nextStarted(restaurants));
    }

    /** Signs in through the app's login loader and opens the map as a completed login does. */
    private ServiceLocationMapActivity openMapAs(String email) {
        signIn(email);
        // Granting fine location before launch means the map does not ask for it and can go
        // straight to the location flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class);
        waitForLoaders(map);
        return map;
    }

    private static GoogleMap googleMap(ServiceLocationMapActivity map) {
        // The GoogleMap is reached through nested fragments: the map fragment lives in the child
        // manager of the fragment in frame_fragment.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.frame_fragment)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void sendNoService(ServiceLocationMapActivity map, String email) {
        click(map, R.id.btn_next_map);
        // At a point without service, next opens this dialog instead of starting MainActivity.
        waitUntil(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        assertEquals(map.getString(R.string.no_location_header), dialog.getTitleView().getText().toString());
        // Panning while the dialog is open does not change the point that goes with the e-mail.
        googleMap(map).moveCamera(CameraUpdateFactory.newLatLng(SERVED));
        // Fewer than five characters keep the send button off.
        dialog.getInputEditText().setText("a@b");
        // "a@b" has only three characters, below the five the button needs.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText(email);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** The MainActivity start that the map makes for a served point, from the app's own loader. */
    private Intent storesAt(LatLng point) {
        // The loader runs synchronously, and its whole bundle becomes MainActivity's extras,
        // including client_type_list.
        Bundle clients = new GetClientsLoader(context, point.latitude, point.longitude).loadInBackground();
        assertEquals(0, clients.getInt("operation_status"));
        return new Intent(context, MainActivity.class).putExtras(clients).putExtra("id", 0L);
    }

    private static List<String> storeNames(PharmacyActivity screen) {
        // Waits for the list's loaders, then returns the text of every row.
        waitForLoaders(screen);
        return texts(screen.findViewById(R.id.list_clients));
    }
}
