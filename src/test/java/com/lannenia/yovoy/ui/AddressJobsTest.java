/*
 * Manages the saved addresses of a signed-in account through the drawer screen. signedInMap signs
 * in and opens the map activity that hosts the list; adding goes list to map to form, and each
 * result is handed back by hand through the shadows before pause and resume reload the list. Edit
 * and delete reuse the same list, and the address requests follow the yovoy.api.url property,
 * which one test points at a socket that drops the connection and then restores.
 */
package com.lannenia.yovoy.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lannenia.yovoy.AppHarness;
import com.lannenia.yovoy.R;
import com.lannenia.yovoy.data.adapter.MyAddressesAdapter;
import com.lannenia.yovoy.data.parcel.Address;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Managing the saved addresses from the drawer: list, add on the map, edit, delete with undo.
 */
public class AddressJobsTest extends AppHarness {

    @Test
    public void addEditAndDeleteAddresses() {
        ActivityController<ServiceLocationMapActivity> home = signedInMap();
        ServiceLocationMapActivity drawer = home.get();
        NavigationView nav = (NavigationView) drawer.findViewById(R.id.nav_view);
        // Calling onNavigationItemSelected directly opens the list; the account starts with two
        // addresses.
        drawer.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_my_addresses));
        idle();
        RecyclerView list = (RecyclerView) drawer.findViewById(R.id.my_addresses_list);
        assertEquals(Arrays.asList("Casa", "Oficina"), names(list, 2));

        // Add: the map opens for a point, and the form comes back filled for it.
        click(drawer, R.id.fab_add);
        // The add button starts the map for a result with starter 1.
        Intent toMap = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals(1, toMap.getIntExtra("activity_starter_integer", 0));
        ServiceLocationMapActivity map = launch(ServiceLocationMapActivity.class, toMap);
        waitForLoaders(map);
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.frame_fragment)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.4230, -99.1630)));
        click(map, R.id.btn_next_map);
        // Next on the map starts the form for a result, pre-filled with the street, city and
        // neighborhoods looked up for the point.
        Intent toForm = shadowOf(map).getNextStartedActivityForResult().intent;
        AddAddressActivity form = launch(AddAddressActivity.class, toForm);
        waitForLoaders(form);
        assertEquals("Colima", text(form, R.id.et_street_name));
        assertEquals("Ciudad de México", text(form, R.id.tv_city));
        Spinner cols = (Spinner) form.findViewById(R.id.spinner_neighborhood);
        assertEquals(Arrays.asList("Roma Norte", "Juárez"), Arrays.asList(cols.getItemAtPosition(0), cols.getItemAtPosition(1)));
        cols.setSelection(1);
        type(form, R.id.et_address_name, "Gimnasio");
        click(form, R.id.btn_confirm);
        finishes(form);

        // Results are delivered in order: the form's OK finishes the map, the map's OK reaches the
        // list, and pause and resume reload it with the new third row.
        shadowOf(map).receiveResult(toForm, Activity.RESULT_OK, null);
        idle();
        assertTrue(map.isFinishing());
        shadowOf(drawer).receiveResult(toMap, Activity.RESULT_OK, null);
        home.pause().resume();
        assertEquals(Arrays.asList("Casa", "Oficina", "Gimnasio"), names(list, 3));
        // The row joins street, exterior number and the chosen neighborhood.
        assertTrue(texts(list.getChildAt(2)).contains("Colima " + text(form, R.id.et_number_ext) + ", Juárez"));

        // Edit: a tap opens the form with the address, whose name is changed (to the next one's).
        list.getChildAt(0).performClick();
        Intent toEdit = shadowOf(drawer).getNextStartedActivityForResult().intent;
        AddAddressActivity edit = launch(AddAddressActivity.class, toEdit);
        waitForLoaders(edit);
        assertEquals(edit.getString(R.string.edit_address), text(edit, R.id.toolbar_title));
        assertEquals("Casa", text(edit, R.id.et_address_name));
        assertEquals("150", text(edit, R.id.et_number_ext));// the saved number, not the looked-up one
        type(edit, R.id.et_address_name, "Oficina");
        click(edit, R.id.btn_confirm);
        finishes(edit);
        home.pause().resume();
        assertEquals(Arrays.asList("Oficina", "Oficina", "Gimnasio"), names(list, 3));

        // Delete: of the two of one name, undo keeps the first; the other goes after three
        // seconds, though the list was reloaded meanwhile.
        MyAddressesAdapter adapter = (MyAddressesAdapter) list.getAdapter();
        // Both rows of the shared name are marked for removal; undo on row 0 keeps it, and idling
        // four seconds passes the three-second delay after which row 1 is deleted despite the
        // reload.
        adapter.pendingRemoval(0);
        adapter.pendingRemoval(1);
        idle();
        list.getChildAt(0).findViewById(R.id.undo_button).performClick();
        home.pause().resume();
        waitForLoaders(drawer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitForLoaders(drawer);
        assertEquals(2, adapter.getItemCount());
        // The row below the removed one opens its own address.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Gimnasio", ((Address) shadowOf(drawer).getNextStartedActivityForResult().intent
                .getParcelableExtra("extras_address")).getAddressName());
        home.pause().resume();
        assertEquals(Arrays.asList("Oficina", "Gimnasio"), names(list, 2));
        // The kept row's undo wrapper is hidden again.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.ly_wrapper_undo).getVisibility());
    }

    @Test
    public void formShowsTheFieldTheServerRefuses() {
        signedInMap();
        Intent intent = new Intent(context, AddAddressActivity.class)
                .putExtra("latitude", 19.4230).putExtra("longitude", -99.1630);
        ActivityController<AddAddressActivity> controller = Robolectric.buildActivity(AddAddressActivity.class, intent).setup();
        AddAddressActivity form = controller.get();
        waitForLoaders(form);
        // What the user typed outlives a trip to another app.
        type(form, R.id.et_street_name, "Durango");
        type(form, R.id.et_number_ext, "7");
        // Pause and resume must leave the typed street and number instead of refilling them from
        // the lookup.
        controller.pause().resume();
        waitForLoaders(form);
        assertEquals("Durango", text(form, R.id.et_street_name));
        assertEquals("7", text(form, R.id.et_number_ext));
        type(form, R.id.et_address_name, "Casa 2");
        type(form, R.id.et_street_name, "");
        // The blank street reaches the server, whose message appears on the field and in the
        // snackbar while the form stays open.
        click(form, R.id.btn_confirm);
        waitForLoaders(form);
        assertEquals("Este campo no puede estar en blanco.",
                String.valueOf(((TextInputLayout) form.findViewById(R.id.til_street_name)).getError()));
        assertEquals("Este campo no puede estar en blanco.", snackText(form));
        assertFalse(form.isFinishing());

        // A point outside every store's area cannot be saved.
        AddAddressActivity far = launch(AddAddressActivity.class, new Intent(context, AddAddressActivity.class)
                .putExtra("latitude", 19.4310).putExtra("longitude", -99.1950));
        waitForLoaders(far);
        type(far, R.id.et_number_ext, "10");
        click(far, R.id.btn_confirm);
        waitForLoaders(far);
        assertEquals("La ubicación está fuera del área de servicio.", snackText(far));
    }

    @Test
    public void aFailedDeleteBringsTheAddressBack() throws Exception {
        ServiceLocationMapActivity drawer = signedInMap().get();
        NavigationView nav = (NavigationView) drawer.findViewById(R.id.nav_view);
        drawer.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_my_addresses));
        idle();
        RecyclerView list = (RecyclerView) drawer.findViewById(R.id.my_addresses_list);
        assertEquals(Arrays.asList("Casa", "Oficina"), names(list, 2));
        MyAddressesAdapter adapter = (MyAddressesAdapter) list.getAdapter();

        // The delete's connection is dropped: the error shows and the list is fetched again.
        try (ServerSocket dropping = new ServerSocket(0)) {
            // The socket accepts the delete's connection and closes it unanswered; the timeout
            // bounds accept at ten seconds, and the URL is restored as soon as the connection is
            // taken.
            dropping.setSoTimeout(10000);
            System.setProperty("yovoy.api.url", "http://127.0.0.1:" + dropping.getLocalPort() + "/api/v1");
            adapter.pendingRemoval(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            dropping.accept().close();
            System.setProperty("yovoy.api.url", SERVER.apiUrl());
        }
        // After the failure the list is fetched again, so both addresses are back and
        // error_server_response is shown.
        waitForResults(drawer);
        idle();
        assertEquals(drawer.getString(R.string.error_server_response), snackText(drawer));
        assertEquals(Arrays.asList("Casa", "Oficina"), names(list, 2));
    }

    /** Signs Ana in through the app's login loader and opens the map as a completed login does. */
    private ActivityController<ServiceLocationMapActivity> signedInMap() {
        signIn("ana@example.com");
        // The permission is granted before the map is built; idle and waitForLoaders let its first
        // requests finish.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ServiceLocationMapActivity> controller =
                Robolectric.buildActivity(ServiceLocationMapActivity.class).setup();
        idle();
        waitForLoaders(controller.get());
        return controller;
    }

    private static List<String> names(RecyclerView list, int count) {
        // Polls until the laid-out rows and the adapter both hold count items, then reads the
        // names in row order.
        waitUntil(() -> list.getChildCount() == count && list.getAdapter().getItemCount() == count);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_address_name)).getText().toString());
        }
        return names;
    }

    private static void finishes(Activity activity) {
        waitUntil(activity::isFinishing);
        // Waits for the activity to finish and checks that it set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
