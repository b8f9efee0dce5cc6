package com.calvidex.cloudtools.utils;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Directions API response into the line of its first route: the encoded polyline of each
 * step of each leg, decoded in order.
 */
public class DirectionsJSONParser {

    /**
     * The colour is r, g, b, half transparent when transparency is set, opaque otherwise. The
     * width is left to the caller. A response without routes gives options without points.
     */
    public static PolylineOptions getDirections(JSONObject directions, boolean transparency,
                                                int r, int g, int b) throws JSONException {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(Color.argb(transparency ? 0x80 : 0xFF, r, g, b));

        JSONArray routes = directions.optJSONArray("routes");
        if (routes == null || routes.length() == 0) {
            return polylineOptions;
        }

        JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
            for (int j = 0; j < steps.length(); j++) {
                String points = steps.getJSONObject(j).getJSONObject("polyline").getString("points");
                decodePolyline(points, polylineOptions);
            }
        }
        return polylineOptions;
    }

    /**
     * Google's encoded polyline: each coordinate is the difference from the previous one, in
     * 1e-5 degrees, zigzag-signed and written in 5-bit chunks offset by 63.
     */
    private static void decodePolyline(String encoded, PolylineOptions polylineOptions) {
        int index = 0;
        int length = encoded.length();
        int lat = 0;
        int lng = 0;

        while (index < length) {
            int result = 0;
            int shift = 0;
            int chunk;
            do {
                chunk = encoded.charAt(index++) - 63;
                result |= (chunk & 0x1F) << shift;
                shift += 5;
            } while (chunk >= 0x20 && index < length);
            lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            result = 0;
            shift = 0;
            do {
                if (index >= length) {
                    return;
                }
                chunk = encoded.charAt(index++) - 63;
                result |= (chunk & 0x1F) << shift;
                shift += 5;
            } while (chunk >= 0x20);
            lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

            polylineOptions.add(new LatLng(lat / 1E5, lng / 1E5));
        }
    }
}
