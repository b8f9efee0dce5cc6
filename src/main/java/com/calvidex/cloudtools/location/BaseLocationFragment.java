package com.calvidex.cloudtools.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Fragment that follows the device location through the platform LocationManager. With updates
 * enabled it asks for the fine location permission once, requests fixes while resumed and hands
 * each one to onLocationChanged.
 */
public abstract class BaseLocationFragment extends Fragment {

	private static final int RC_LOCATION_PERMISSION = 9100;
	private static final long MIN_TIME_MS = 5000;
	private static final float MIN_DISTANCE_M = 0;

	protected Context mContext;
	private LocationManager mLocationManager;
	private Location mLocation;
	private boolean mLocationUpdates;
	private boolean mPermissionAsked;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BaseLocationFragment.this.onLocationChanged(location);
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
		mContext = activity;
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes effect on the next resume.
	 */
	protected void enableLocationUpdates(boolean enable) {
		this.mLocationUpdates = enable;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mLocationUpdates) {
			if (checkHasLocationPermission()) {
				requestUpdates();
			} else if (!mPermissionAsked) {
				mPermissionAsked = true;
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, RC_LOCATION_PERMISSION);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == RC_LOCATION_PERMISSION && checkHasLocationPermission()) {
			onLocationPermissionGranted();
			if (isResumed()) {
				requestUpdates();
			}
		}
	}

	/**
	 * True when the device has a location service.
	 */
	protected boolean servicesConnected() {
		return mLocationManager != null;
	}

	protected boolean checkHasLocationPermission() {
		return hasLocationPermission(mContext);
	}

	/**
	 * True when the context is set and holds the fine location permission.
	 */
	public static boolean hasLocationPermission(Context context) {
		return context != null && ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The last fix received, or else the newest last known location of any provider. May be null.
	 */
	protected Location getLocation() {
		if (mLocation == null && mLocationManager != null && checkHasLocationPermission()) {
			mLocation = lastKnownLocation(mLocationManager);
		}
		return mLocation;
	}

	/**
	 * The newest last known location of any provider, or null.
	 */
	public static Location lastKnownLocation(LocationManager locationManager) {
		Location newest = null;
		for (String provider : locationManager.getAllProviders()) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException | IllegalArgumentException ex) {
				ex.printStackTrace();
			}
		}
		return newest;
	}

	/**
	 * Called once the user grants the location permission asked for here.
	 */
	public void onLocationPermissionGranted() {

	}

	/**
	 * Subclasses that override this must call super, which stores the fix for getLocation.
	 */
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	private void requestUpdates() {
		if (mLocationManager != null) {
			requestUpdates(mLocationManager, mLocationListener);
		}
	}

	/**
	 * Requests fixes every 5 s from the GPS and network providers the device has, on the main
	 * thread.
	 */
	public static void requestUpdates(LocationManager locationManager, LocationListener listener) {
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.getAllProviders().contains(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M,
							listener, Looper.getMainLooper());
				} catch (SecurityException | IllegalArgumentException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
