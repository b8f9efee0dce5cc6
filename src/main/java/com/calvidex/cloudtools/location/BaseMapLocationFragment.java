/*
 * Abstract map fragment that nests a map in a child fragment, centres the camera on the device's
 * location or on fixed coordinates, and draws a route to a chosen point. onAttach starts location
 * updates and builds the progress dialog. onCreateView adds or reuses the child map fragment, and
 * onMapReady configures the map and calls the subclass hooks. onLocationChanged keeps the latest
 * fix, which buildUrl uses as the route origin. onTraceRouteToDestiny clears the map and runs
 * TraceRouteAsyncTask, which downloads directions JSON in the background, parses it into a
 * polyline and draws it on the UI thread.
 */
package com.calvidex.cloudtools.location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvidex.cloudtools.R;
import com.calvidex.cloudtools.network.NetworkTools;
import com.calvidex.cloudtools.utils.DirectionsJSONParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMapLocationFragment extends BaseLocationFragment implements
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	/**
	 * Tag used to find an existing child map fragment, so a recreated view reuses it instead of
	 * adding a second one.
	 */
	protected static final String FRAG_TAG_MAPFRAGMENT = "fragment_location_map";
	protected ProgressDialog progressDialog;
	/**
	 * Zoom applied by animateToLocation; a route trace always zooms to 13 instead.
	 */
	private int mZoomLevel = 11;
	protected SupportMapFragment supportMapfragment;
	protected GoogleMap googleMap;
	private double mLatitude;
	private double mLongitude;
	/**
	 * Set true by any fix; the two-second check in onResume reads it to decide whether to use the
	 * fallback centre.
	 */
	private boolean validLocation;
	private OnRefreshMapDataListener mRefreshMapDataListener;
	/**
	 * The three channels and the transparency flag are stored by setRouteColors and passed to
	 * DirectionsJSONParser.
	 */
	private int colorR;
	private int colorG;
	private int colorB;
	private boolean transparency;
	/**
	 * Applied to the route polyline in onPostExecute; it stays 0 until setRouteWidth is called.
	 */
	private float mRouteWidth;
	private boolean mEnableMyLocation = true;
	/**
	 * Makes only the first fix move the camera; animateToLocation also sets it, so a later fix
	 * never overrides an explicit centring.
	 */
	private boolean mCenteredAlready;
	/**
	 * Read only when onCreateView creates a new child map fragment, so it must be set before the
	 * view is created.
	 */
	public boolean mEnableLiteMode;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		enableLocationUpdates(true);
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.loading));
	}

	protected void setZoomLevel(int zoomLevel) {
		this.mZoomLevel = zoomLevel;
	}

	protected int getZoomLevel() {
		return mZoomLevel;
	}

	protected void setRefreshDataListener(OnRefreshMapDataListener listener) {
		this.mRefreshMapDataListener = listener;
	}

	/**
	 * Splits the resolved ARGB colour into channels and drops alpha; for example 0xFF3366CC gives
	 * R=51, G=102, B=204. It needs mContext, so call it after attach.
	 */
	protected void setRouteColors(int colorResource, boolean transparency) {
		int color = ContextCompat.getColor(mContext, colorResource);
		colorR = (color >> 16) & 0xFF;
		colorG = (color >> 8) & 0xFF;
		colorB = (color >> 0) & 0xFF;

		this.transparency = transparency;
	}

	public void setRouteWidth(float routeWidth) {
		this.mRouteWidth = routeWidth;
	}

	public void setUserLocationEnabled(boolean userLocation) {
		this.mEnableMyLocation = userLocation;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The field is assigned first, so mapFragmentAware configures this map. It also moves the
		// camera as a side effect.
		this.googleMap = googleMap;
		// The refresh listener runs only when services are connected and a location already
		// exists; mapAdded runs in every case.
		if (servicesConnected()) {
			if (mapFragmentAware()) {
				if (mRefreshMapDataListener != null) {
					if (googleMap != null) {
						mRefreshMapDataListener.onRefreshMapDataListener(googleMap);
					}
				}
			}
		}
		mapAdded(googleMap);
		if (checkHasLocationPermission()) {
			googleMap.setMyLocationEnabled(mEnableMyLocation);
		}
	}

	@Override
	public void onLocationPermissionGranted() {
		// googleMap must already be assigned by onMapReady when permission is granted.
		googleMap.setMyLocationEnabled(mEnableMyLocation);
	}

	public void centerMapMexico() {
		if (googleMap != null) {
			LatLng mexico = new LatLng(23.827809, -102.317774);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(mexico));
			// The camera jumps to the point first, then the zoom to 4 is animated.
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(4));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		// Only the first fix recentres the camera; later fixes just update the stored origin.
		if (!mCenteredAlready) {
			mCenteredAlready = true;
			double latitud = location.getLatitude();
			double longitud = location.getLongitude();
			initialLocation(latitud, longitud);
		}

		validLocation = true;
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(com.calvidex.cloudtools.R.layout.fragment_layout, container, false);

		FragmentManager fm = getChildFragmentManager();
		supportMapfragment =
			(SupportMapFragment) fm.findFragmentByTag(FRAG_TAG_MAPFRAGMENT);

		// When the fragment is found by tag, no getMapAsync call is made here; onResume then reads
		// the map through getMap if the field is still null.
		if (supportMapfragment == null) {
			if (mEnableLiteMode) {
				GoogleMapOptions options = new GoogleMapOptions().liteMode(true);
				supportMapfragment = SupportMapFragment.newInstance(options);
			} else {
				supportMapfragment = SupportMapFragment.newInstance();
			}

			supportMapfragment.getMapAsync(this);
			fm.beginTransaction().add(R.id.frame_fragment, supportMapfragment).commit();
		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (googleMap == null && supportMapfragment != null) {
			googleMap = supportMapfragment.getMap();
		}
		// Falls back to centering on Mexico if no location arrived after a short wait
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Two seconds of waiting on a background thread; onPostExecute then runs on
					// the UI thread.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (!validLocation) {
					centerMapMexico();
				}
			}
		}.execute();
	}

	/**
	 * Returns false when there is no last known location, after centring on the fallback
	 * coordinates.
	 */
	private boolean mapFragmentAware() {
		boolean mapReady = true;
		if (googleMap != null) {
			googleMap.setOnMarkerClickListener(this);
			UiSettings uiSettings = googleMap.getUiSettings();
			uiSettings.setMyLocationButtonEnabled(true);
			uiSettings.setZoomControlsEnabled(false);
		}

		Location location = getLocation();
		if (location != null) {
			validLocation = true;
			double latitud = location.getLatitude();
			double longitud = location.getLongitude();
			// The route origin until the next fix.
			mLatitude = latitud;
			mLongitude = longitud;
			initialLocation(latitud, longitud);
		} else {
			centerMapMexico();
			mapReady = false;
		}
		return mapReady;
	}

	/**
	 * Returns true only when a last known location exists and the camera moved to it.
	 */
	public boolean goToMyLocation() {
		Location location = getLocation();
		boolean success = false;
		if (location != null) {
			double latitud = location.getLatitude();
			double longitud = location.getLongitude();
			initialLocation(latitud, longitud);
			success = true;
		} else {
			centerMapMexico();
			success = false;
		}
		return success;
	}

	protected void animateToLocation(double lat, double lon) {
		// Set even when the map is null, so later fixes still do not recentre.
		mCenteredAlready = true;
		LatLng target = new LatLng(lat, lon);
		if (googleMap != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(target));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(mZoomLevel));
		}
	}

	private void initialLocation(double lat, double lon) {
		animateToLocation(lat, lon);
	}

	public void onTraceRouteToDestiny(double endLat, double endLng) {
		// Getting URL to the Google Directions API

		if (progressDialog != null && !isRemoving()) {
			progressDialog.show();
		}
		googleMap.animateCamera(CameraUpdateFactory.zoomTo(13));


		// The origin is the last stored fix, or the last known location the map centred on.
		String url = buildUrl(endLat, endLng);

		// When offline, the map is left untouched. When online, clear removes every marker and
		// polyline, and the listener redraws its data before the route task starts.
		if (!NetworkTools.isOnline(mContext)) {
			if (progressDialog != null && !isRemoving() && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
		} else {
			googleMap.clear();
			if (mRefreshMapDataListener != null) {
				mRefreshMapDataListener.onRefreshMapDataListener(googleMap);
			}
			new TraceRouteAsyncTask().execute(url);
		}
	}

	private String buildUrl(double endLat, double endLng) {
		// With a stored fix of 19.4,-99.1 and an end of 20.6,-103.3, the parameters become
		// "origin=19.4,-99.1&destination=20.6,-103.3&sensor=false"; before any fix, both origin
		// values are 0.0.
		String origin = "origin=" + mLatitude + "," + mLongitude;
		String destination = "destination=" + endLat + "," + endLng;
		String parameters = origin + "&" + destination + "&sensor=false";
		// The directions service's address is a setting; the default is Google's.
		return System.getProperty("cloudtools.directions.url",
				"https://maps.googleapis.com/maps/api/directions/json") + "?" + parameters;
	}

	protected void addMarker(double lat, double lon, int idResource, String title) {
		Location dbLocation = new Location("point");
		LatLng dbLatLng = new LatLng(lat, lon);

		dbLocation.setLatitude(lat);
		dbLocation.setLongitude(lon);

		// Without a map the call does nothing; a non-null title is shown as the marker snippet.
		if (null != googleMap) {
			MarkerOptions mo = new MarkerOptions().position(dbLatLng);
			mo.icon(BitmapDescriptorFactory.fromResource(idResource));
			if (title != null) {
				mo.snippet(title);
			}
			googleMap.addMarker(mo);
		}
	}

	protected void addMarker(double lat, double lon, int idResource) {
		addMarker(lat, lon, idResource, null);
	}

	/**
	 * Called from onMapReady each time a map is delivered, after the listener has been notified.
	 */
	public abstract void mapAdded(GoogleMap mGoogleMap);

	public abstract void pinsAdded();

	public void enableLiteMode(boolean enableIt) {
		this.mEnableLiteMode = enableIt;
	}

	/**
	 * Called on the UI thread in onPreExecute, after googleMap.clear, so the user's pin is drawn
	 * again before the route arrives.
	 */
	public abstract void drawMyPin();

	/**
	 * Produces null when the download fails or the JSON cannot be parsed; onPostExecute then shows
	 * the no-route toast.
	 */
	private class TraceRouteAsyncTask extends AsyncTask<String, Void, PolylineOptions> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			drawMyPin();
		}

		@Override
		protected PolylineOptions doInBackground(String... url) {

			PolylineOptions polylineOptions = null;
			InputStream iStream;
			String data = "";
			HttpURLConnection urlConnection = null;
			try {
				URL itemUrl = new URL(url[0]);
				urlConnection = (HttpURLConnection) itemUrl.openConnection();
				urlConnection.connect();

				// Reading data from url
				iStream = urlConnection.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

				StringBuilder sb = new StringBuilder();

				String line;
				// readLine drops line breaks, so the lines are joined into one string that is
				// parsed as a single JSON document.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				data = sb.toString();

				br.close();
				iStream.close();

			} catch (IOException e) {
				e.printStackTrace();
				Log.d("BaseMapLocationFragment", e.toString());
			} finally {
				urlConnection.disconnect();
			}

			// An empty response skips parsing and leaves the result null.
			if (data.length() > 0) {
				try {
					JSONObject jObject = new JSONObject(data);
					polylineOptions = DirectionsJSONParser.getDirections(jObject, transparency,
							colorR, colorG, colorB);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return polylineOptions;
		}

		@Override
		protected void onPostExecute(PolylineOptions result) {
			if (progressDialog != null && !isRemoving() && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			// A result with no points counts as no route, the same as null.
			if (result != null && result.getPoints().size() > 0) {
				result.width(mRouteWidth);
				googleMap.addPolyline(result);
			} else {
				Toast.makeText(mContext, "No se encontro una ruta a su destino", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Lets the subclass redraw its own markers whenever the map is ready or has just been cleared
	 * for a route.
	 */
	public interface OnRefreshMapDataListener {
		void onRefreshMapDataListener(GoogleMap googleMap);
	}
}
