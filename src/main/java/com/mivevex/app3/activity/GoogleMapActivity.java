/*
 * Shows one tracker's position on a Google map next to the phone's own location. onCreate binds
 * the Bluetooth LE service, reads the tracker address from the "device_address" extra and loads
 * that tracker's last stored location from PrefsManager. onMapReady then draws a marker there and
 * asks the fused location client for the phone's last fix. Each fix goes through
 * onLocationChanged: while the tracker is connected, the phone's position is taken as the
 * tracker's, saved and shown; otherwise the camera is widened once to frame both points. onPause
 * and onResume decide which fixes are handled and request a new fix on each resume.
 */
package com.mivevex.app3.activity;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.BluetoothLeService;
import com.mivevex.app3.util.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import info.hoang8f.android.segmented.SegmentedGroup;

public class GoogleMapActivity extends AppBaseActivity implements RadioGroup.OnCheckedChangeListener, OnMapReadyCallback , LocationListener, View.OnClickListener{

	/**
	 * Set only in onMapReady and null until the map loads, so location handling checks it before
	 * use.
	 */
	private GoogleMap mGoogleMap;
	private MapFragment mMapFragment;
	SegmentedGroup segMapTypeSW;
	private PrefsManager mPrefsManager;
	private String mDeviceAddress;
	/**
	 * Last known tracker position; loaded from preferences in onCreate and replaced whenever a new
	 * connected fix is saved.
	 */
	private Location mLostLocation;
	/**
	 * Created lazily, either in onMapReady from the stored position or on the first connected fix,
	 * and moved afterwards instead of being added again.
	 */
	private Marker mTrackLocationMarker;
	FusedLocationProviderClient mFusedLocationClient;

	protected ActionBar mActionBar;

	private static final int MAX_LOCATION_TIMES = 5;
	/**
	 * Zoom level passed to every newLatLngZoom call.
	 */
	private static final int MAP_SCALE_FACTOR = 15;
	/**
	 * Padding in pixels around the bounds when phone and tracker are framed together.
	 */
	private static final int SCALE_BOUND_SPACE = 100;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Holds the bound service reference; onLocationChanged reads it and skips fixes while it is
	 * null.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Set once the camera has been fitted to both phone and tracker, so later fixes do not keep
	 * zooming again.
	 */
	private boolean mHasScaleAfterLocation = false;
	private Location mPhoneLocation;
	/**
	 * Cleared in onPause so that the next onResume requests a fresh last location.
	 */
	private boolean mLocationStarted = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_map);
		// Binding is asynchronous; mBluetoothLeService stays null until onServiceConnected runs.
		TrackRApplication.startBindBleServices(this, mServiceConnection);
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffffff")));
			mActionBar.setSplitBackgroundDrawable(new ColorDrawable(Color.parseColor("#cccccc")));
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
		}
		mPrefsManager = PrefsManager.singleInstance(this);
		Intent intent = getIntent();
		mDeviceAddress = intent.getStringExtra("device_address");
		// Null when nothing was stored for this address, and onMapReady then adds no marker.
		mLostLocation = mPrefsManager.getLastLostLocation(mDeviceAddress);

		mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.googlemap);
		// The map arrives through onMapReady; nothing that touches mGoogleMap may run before that
		// callback.
		mMapFragment.getMapAsync(this);

		segMapTypeSW = (SegmentedGroup) findViewById(R.id.segmentedMapType);
		segMapTypeSW.setOnCheckedChangeListener(this);
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.buttonStandard) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if(checkedId == R.id.buttonSatellite) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;
		mGoogleMap.setBuildingsEnabled(false);
		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);// Standard as default
		if (Utils.isLocationPermission(this)) {
			mGoogleMap.setMyLocationEnabled(true);
		}

		// Requested here as well as in onResume because fixes that arrived before the map existed
		// were dropped by onLocationChanged.
		getLastLocation();
		if (mLostLocation != null) {
			LatLng latlng = new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
			mTrackLocationMarker = addTrackMarker(latlng);
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, MAP_SCALE_FACTOR);
			mGoogleMap.moveCamera(cu);
		}
	}

	private void getLastLocation() {

		// Because the listener is bound to this activity, the Tasks API removes it when the
		// activity stops. A failed task or a null result, meaning no cached fix, is ignored.
		mFusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
			@Override
			public void onComplete(Task<Location> task) {
				if (task.isSuccessful() && task.getResult() != null) {
					Location location = task.getResult();
					GoogleMapActivity.this.onLocationChanged(location);
				}

			}
		});
	}

	private Marker addTrackMarker(LatLng latlng) {

		// -1 marks a missing timestamp for both values.
		long lostTimeStamp = mPrefsManager.getLastLostTime(mDeviceAddress);
		long foundTimeStamp = mPrefsManager.getLastTimeFoundByOthers(mDeviceAddress);
		String deviceName = mPrefsManager.getTrackName(mDeviceAddress);

		// A finder report is shown only if it is at least as recent as the loss time. For example,
		// lost at 1000 and found at 1200 gives the name, ":" and the found-by-others text, while
		// found at 900 falls back to the loss time. With neither timestamp only the name is shown.
		if (-1 != foundTimeStamp && foundTimeStamp >= lostTimeStamp) {
			String foundTime = Utils.convertTimeStampToLiteral(foundTimeStamp);
			deviceName = deviceName + ":" + getString(R.string.found_by_others_at_format, foundTime);
		} else if(-1 != lostTimeStamp){
			String lostTime = Utils.convertTimeStampToLiteral(lostTimeStamp);
			deviceName = deviceName + ":" + lostTime;
		}

		MarkerOptions markerOpe = new MarkerOptions().title(deviceName);
		markerOpe.position(latlng);
		// Lock devices get the lock icon; every other type uses the tracker icon.
		if (mPrefsManager.getDeviceType(mDeviceAddress) == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE) {
			markerOpe.icon(BitmapDescriptorFactory.fromResource(R.drawable.ilockpro));
		} else {
			markerOpe.icon(BitmapDescriptorFactory.fromResource(R.drawable.itrackpro));
		}

		return mGoogleMap.addMarker(markerOpe);
	}


	/**
	 * --------------------------------LocationListener--------------------------------
	 */

	@Override
	public void onLocationChanged(android.location.Location location) {
		boolean isValid = Utils.isLocationValid(location);
		// Fixes that arrive while the activity is paused are dropped entirely, and mPhoneLocation
		// is not updated either.
		if (!isValid || mHasStoped) {
			return;
		}

		// Stored before the service and map checks so the phone button can still center on it.
		mPhoneLocation = location;
		LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
		BluetoothLeService blService = mBluetoothLeService;
		if (null == blService || null == mGoogleMap) {
			return;// service not bound or map not ready yet; onMapReady asks for the last location again
		}
		// While the tracker is connected, the phone's fix stands in for the tracker's position.
		boolean isConnected = blService.isTrackConnected(mDeviceAddress);
		if (isConnected) {
			if (null == mTrackLocationMarker) {
				mTrackLocationMarker = addTrackMarker(latlng);
			} else {
				mTrackLocationMarker.setPosition(latlng);
			}

			// Only a position that differs from the stored one beyond the 1e-07 tolerance is
			// saved, so repeated identical fixes do not rewrite preferences or move the camera.
			boolean similar = Utils.isPositionSimlar(location, mLostLocation, 1e-07);
			if (!similar)//store when is a new result
			{
				mPrefsManager.saveLastLostInfo(mDeviceAddress, System.currentTimeMillis(),
						location.getLongitude(), location.getLatitude(), null);//use GMT long-utc
				mLostLocation = location;//save lastest location
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(latlng, MAP_SCALE_FACTOR);
				mGoogleMap.moveCamera(cu);
			}
		} else if (!mHasScaleAfterLocation && mLostLocation != null){
			// only when a last location is known and the track is NOT connected
			LatLng lastPoint = new LatLng(mLostLocation.getLatitude(), mLostLocation.getLongitude());
			LatLngBounds bounds = new LatLngBounds.Builder().include(latlng).include(lastPoint).build();
			// Both points are framed only when Utils.isBoundLargeThan reports bounds over 0.005.
			// Closer points leave the camera and the flag unchanged, so a later fix may still
			// trigger the framing.
			if (Utils.isBoundLargeThan(bounds, 0.005)) {
				CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, SCALE_BOUND_SPACE);
				mGoogleMap.animateCamera(cu);
				mHasScaleAfterLocation = true;
			}
		}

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


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mBtnCancel) {
			finish();
		} else if (id == R.id.map_button_phone) {
			// mPhoneLocation may still be null, and centerMapOn then shows a toast.
			centerMapOn(mPhoneLocation);
		} else if (id == R.id.map_button_itrack) {
			centerMapOnItrack();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mLocationStarted) {
			mLocationStarted = false;
		}

		try {
			// unbindService throws when the connection is not registered, so the exception is
			// caught and logged.
			unbindService(mServiceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void centerMapOnItrack() {
		// Without a marker there is no tracker position on the map, so null is passed and the
		// no-data toast appears.
		centerMapOn(mTrackLocationMarker != null ? mLostLocation : null);
	}

	private void centerMapOn(Location location) {
		if (location != null){
			LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, MAP_SCALE_FACTOR);
			mGoogleMap.animateCamera(cu);
		} else {
			Toast.makeText(this, getString(R.string.no_location_data), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean mHasStoped = false;

	@Override
	protected void onPause() {
		super.onPause();
		// Read by onLocationChanged to ignore fixes while the activity is not in the foreground.
		mHasStoped = true;
		if (mLocationStarted) {
			mLocationStarted = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mLocationStarted) {
			// The task result is delivered later on the main thread, after mHasStoped has been
			// reset below, so it is not dropped.
			getLastLocation();
			mLocationStarted = true;
		}
		mHasStoped = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
