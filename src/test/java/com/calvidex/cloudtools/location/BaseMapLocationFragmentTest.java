package com.calvidex.cloudtools.location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.calvidex.cloudtools.R;
import com.calvidex.cloudtools.utils.DirectionsJSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.lannenia.yovoy.AppHarness;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's map fragment as a caller uses it: a store map that opens on the user's location,
 * draws the user's pin and the stores, and traces a route from the directions service.
 */
public class BaseMapLocationFragmentTest extends AppHarness {

    /** A caller's map: the stores are redrawn on every refresh, the pin wherever the user is. */
    public static class StoresMapFragment extends BaseMapLocationFragment {

        GoogleMap map;

        @Override
        public void onAttach(android.app.Activity activity) {
            super.onAttach(activity);
            setRouteColors(R.color.colorSecondary, true);
            setRouteWidth(8);
            setRefreshDataListener(googleMap -> {
                addMarker(19.4260, -99.1620, R.drawable.category_checked, "Oxxo Roma");
                addMarker(19.4190, -99.1640, R.drawable.category_checked);
            });
        }

        @Override
        public void mapAdded(GoogleMap mGoogleMap) {
            map = mGoogleMap;
        }

        @Override
        public void pinsAdded() {
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }

        @Override
        public void drawMyPin() {
            Location me = getLocation();
            addMarker(me.getLatitude(), me.getLongitude(), R.drawable.category_checked);
        }
    }

    @Test
    public void mapOpensOnTheUserWithStoresAndARoute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(19.4230);
        me.setLongitude(-99.1630);
        me.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, me);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        StoresMapFragment fragment = new StoresMapFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        GoogleMap map = fragment.map;
        assertEquals(19.4230, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(11, map.getCameraPosition().zoom, 0);
        assertEquals(2, map.getMarkers().size());
        assertEquals(19.4190, map.getMarkers().get(1).getPosition().latitude, 1e-9);

        // Without a connection the route is not asked for, and the map keeps what it shows.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment.onTraceRouteToDestiny(19.4260, -99.1620);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(13, map.getCameraPosition().zoom, 0);
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getPolylines().isEmpty());

        // Online, the route comes from the directions service (the backend stand-in's street grid):
        // the map is redrawn with the stores and the user's pin, and the route goes north, then east,
        // from the last known location, as no fix has come yet.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online);
        fragment.onTraceRouteToDestiny(19.4260, -99.1620);
        waitUntil(() -> !map.getPolylines().isEmpty());
        assertEquals(3, map.getMarkers().size());
        List<String> points = new ArrayList<>();
        for (LatLng point : map.getPolylines().get(0).getPoints()) {
            points.add(point.latitude + "," + point.longitude);
        }
        assertEquals("[19.423,-99.163, 19.426,-99.163, 19.426,-99.163, 19.426,-99.162]", points.toString());
        assertTrue(DirectionsJSONParser.getDirections(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}"),
                false, 0, 0, 0).getPoints().isEmpty());
    }
}
