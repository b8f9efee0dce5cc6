package com.lannenia.yovoy.fragment;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.calvidex.cloudtools.location.BaseLocationFragment;

/**
 * BaseLoadingFragment that also follows the device location through the platform
 * LocationManager. The first resume with the location permission hands the last known location
 * (or null) to updateUIOnLocationChanged; startUpdates then delivers every new fix there until
 * stopUpdates.
 */
public abstract class BaseMapFragment extends BaseLoadingFragment {

    private LocationManager mLocationManager;
    private boolean mRequestingUpdates;
    private boolean mLastLocationReported;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateUIOnLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission nothing is reported; the subclass asks for it, and the grant
        // brings the screen back here. The last known location is reported once, so a later
        // resume does not move the map away from the user's choice.
        if (!mLastLocationReported && BaseLocationFragment.hasLocationPermission(context)) {
            mLastLocationReported = true;
            updateUIOnLocationChanged(mLocationManager == null ? null
                    : BaseLocationFragment.lastKnownLocation(mLocationManager));
        } else if (mRequestingUpdates) {
            requestUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates still wanted are requested again on resume.
        removeUpdates();
    }

    /**
     * Called with each new fix, and on the first resume with the last known one, which may be
     * null.
     */
    protected abstract void updateUIOnLocationChanged(Location location);

    /**
     * Requests fixes from the GPS and network providers until stopUpdates. Without the location
     * permission no fix arrives.
     */
    protected void startUpdates() {
        mRequestingUpdates = true;
        requestUpdates();
    }

    protected void stopUpdates() {
        mRequestingUpdates = false;
        removeUpdates();
    }

    private void requestUpdates() {
        if (mLocationManager != null && BaseLocationFragment.hasLocationPermission(context)) {
            BaseLocationFragment.requestUpdates(mLocationManager, mLocationListener);
        }
    }

    private void removeUpdates() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
}
