/*
 * Finds the device position once per run through the Google Play fused location client and turns
 * positions into street addresses with the platform Geocoder. A single shared instance gathers
 * subscribers in startLocation, then posts a start message to its Handler. The Handler starts
 * updates, arms a timeout and later delivers one result to all waiting subscribers. The location
 * callback holds back early fixes until two in a row agree. On timeout or start failure, the last
 * agreed position is used as a fallback. Address lookups are keyed by an id string, run on a
 * worker thread, and come back through the same Handler.
 */
package com.mivevex.app3.service;

import android.content.Context;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 地理位置管理类 支持google地图定位
 */

public class TrackLocationMgr {
    /**
     * Default location type; the two-argument startLocation passes this as the message's arg2.
     */
    public static final int DEF_LOCATION_TYPE = 1;
    public static final int NETWORK_LOCATION_TYPE = 2;
    /**
     * Request code given to startResolutionForResult when the settings dialog is shown, so the top
     * activity can match it in onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 21;

	/**
	 * Upper bound on a run's timeout; a larger requested timeout is clamped to this in the start
	 * message handler.
	 */
	private final static int MAX_DEF_LOCATION_MS = 45000;

	/**
	 * Outcome carried in each LocatioinResult; timeout and start failures still send a result,
	 * with a null location when no earlier fix exists.
	 */
	public enum ELocationError {
		ELocationGPSSuccess, ELocationNetworkSuccess, ELocatioinAmapSuccess, ELocationStartFail, ELocationOtherError, ELocationTimeout
	}

	/**
	 * Value passed to every subscriber when a run ends; mLocation may be null for the error
	 * outcomes.
	 */
	public class LocatioinResult {
		public ELocationError mError;
		public Location mLocation;
		public boolean mIsAMAPLocation;
		public LocatioinResult(ELocationError error, Location loc) {
			mError = error;
			mLocation = loc;
			mIsAMAPLocation = false;
		}

		public LocatioinResult(ELocationError error, Location loc, boolean
				isAMAPLocation) {
			mError = error;
			mLocation = loc;
			mIsAMAPLocation = isAMAPLocation;
		}
	}

	/**
	 * Filled by the geocoder worker thread; mLocation is overwritten with the stored request
	 * location before the subscriber sees it.
	 */
	public class GeocoderResult {
		public Address mGeocoderAddress;
		public String mAddressString;
		public int mGeoType;
		public Location mLocation;
		public String mStrMacID;
	}
	/**
	 * Called on the Handler's thread, once per run, after the subscriber has been removed from the
	 * waiting list.
	 */
	public static interface TrackLocationSubscriber {
		public void updateLocation(LocatioinResult newLocation);
	}
	/**
	 * Called on the Handler's thread once a non-empty first address line is found; it is not
	 * called when a lookup fails or finds nothing.
	 */
	public static interface TrackGeocoderSubscriber {
		public void geocoderLocation(GeocoderResult address);
	}
	/**
	 * After each accepted valid fix, the pending timeout is replaced with this shorter one, so a
	 * run ends at most 6 s after the latest fix.
	 */
	public static final int MAX_TIMEMS_AFTER_FIRST_LOCATION = 6000;
	/**
	 * 定位获取最多次数
	 */
	public static final int MAX_GET_LOCATION_NUM = 4;
	/**
	 * 位置相似的最少次数
	 */
	public static final int MIN_LOCATION_SIMARY_NUM = 2;
	private static final String TAG = "Srv.LocMgr";
	/**
	 * Lazily created singleton; see shareMgr.
	 */
	protected static TrackLocationMgr sharedLocatioinMgr;
	/**
	 * Subscribers waiting for the current run; duplicates are skipped on add, and the list is
	 * emptied when a result is delivered.
	 */
	private final ArrayList<TrackLocationSubscriber> mLocationSubscribers = new
			ArrayList<TrackLocationSubscriber>(3);
	/**
	 * One pending geocode per id; an entry stays until its success is delivered.
	 */
	private final HashMap<String, GeogerLstWrap> mGeocoderListenerMap = new
			HashMap<String, GeogerLstWrap>(3);
	protected Context mContext;
	private final static int MSG_LOCATION_TIMEOUT = 201;
	private final static int MSG_LOCATION_CMP = 202;
	private final static int MSG_START_LOCATION = 203;
	private final static int MSG_LOCATION_ERROR = 204;
	private final static int MSG_GEOCODER_LOCATION_SUCCESS = 205;

	private final static int GEOCODER_GOOGLE_TYPE = 1;
	private final static int GEOCODER_AMP_TYPE = 2;
    private static boolean mEnableAMAPLocation = false;
    /**
     * Minimum gap between two geocode requests for the same id while the earlier entry is still in
     * the map.
     */
    private final static int MIN_GEOPER_TIME_MS = 40000;
    private final boolean mLocationAvailable = true;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the manager, so
	 * shareMgr must first run on a thread with a Looper. All run state changes after start happen
	 * here.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case MSG_LOCATION_TIMEOUT:
			{
				handleLocationTimeout();
			}
			break;

			case MSG_LOCATION_CMP:
				LocatioinResult loc = (LocatioinResult)msg.obj;
				handleLocationCmp(loc);
				break;
			
			case MSG_START_LOCATION:
			{
				int nTimeOut = msg.arg1;
				int locType = msg.arg2;
				// Clamp example: a requested 60000 ms starts with 45000 ms, while 10000 ms is used
				// as given.
				if(nTimeOut < MAX_DEF_LOCATION_MS) {
					if(startReceivingLocationUpdates(nTimeOut, locType) == false) {
						TrackLog.e(TAG, "start receiving location update failed");
					}
				} else {
					if(startReceivingLocationUpdates(MAX_DEF_LOCATION_MS, locType) == false) {
						TrackLog.e(TAG, "start receiving location update failed");
					}
				}
			}
			break;
			
			case MSG_LOCATION_ERROR:
				handleLocationError();
				break;
			case MSG_GEOCODER_LOCATION_SUCCESS:
			{
				GeocoderResult geo = (GeocoderResult)msg.obj;
				handleGeocoderCmp(geo);
			}
		    break;
			}
		}

		private void handleGeocoderCmp(GeocoderResult geo) {
			// The id from the worker's result selects the request, so results for different ids do
			// not mix.
			GeogerLstWrap geogerWrap = mGeocoderListenerMap.get(geo.mStrMacID);
			if(geogerWrap != null) {
				TrackLog.i(TAG, "handleGeocoderCmp finished with success");
				// The wrapper's location is used because a newer request for the same id may have
				// replaced it.
				geo.mLocation = geogerWrap.mLocation;
				geogerWrap.mGeogSubscriber.geocoderLocation(geo);
				// Removing the entry after delivery lets the next request for this id start at
				// once, without the 40 s gap.
				mGeocoderListenerMap.remove(geo.mStrMacID);
			}
			else {
				TrackLog.e(TAG, "handleGeocoderCmp get listener failed");
			}
		}

		private void handleLocationCmp(LocatioinResult locRet) {
			// Cancels the pending timeout so the same run is not reported twice.
			mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
			notificatioinResult(locRet);
		}

		// Reached when no updates could be started; falls back to the last agreed fix, else
		// reports ELocationOtherError with no location.
		private void handleLocationError() {
			LocatioinResult best = getLastLocationResult();
			if (best != null) {
				notificatioinResult(best);
			} else {
				TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
				notificatioinResult(new LocatioinResult(ELocationError.ELocationOtherError, null));
			}

		}

		// Reached when no fix was accepted in time; a previously stored position is reported as
		// GPS success, else ELocationTimeout with a null location.
		private void handleLocationTimeout() {
			TrackLog.e(TAG, "Location finish with handleLocationTimeout");
			LocatioinResult best = getLastLocationResult();
			if (best != null) {
				notificatioinResult(best);
			} else {
				TrackLog.e(TAG, "TRack Locatioin Mgr get last location failed");
				notificatioinResult(new LocatioinResult(ELocationError.ELocationTimeout, null));
			}
		}

		// A result is delivered once to every waiting subscriber; the list is cleared and updates
		// are stopped first, so a startLocation made from a subscriber begins a new run.
		private void notificatioinResult(LocatioinResult locRet) {
			ArrayList<TrackLocationSubscriber> subscribers = new ArrayList<TrackLocationSubscriber>(mLocationSubscribers);
			mLocationSubscribers.clear();
			stopReceivingLocationUpdates();
			for (TrackLocationSubscriber subscriber : subscribers) {
				subscriber.updateLocation(locRet);
			}
		}
	};
    /**
     * Set only when Play services reports SUCCESS during construction; a null value makes
     * startLocation fail.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * True while a run is in progress; it blocks a second start and is cleared in
     * stopReceivingLocationUpdates.
     */
    private boolean mStartAMapLocation = false;
    private boolean mStartFusedLocation = false;
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private final GoogleLocationListen mGoogleLocationListener = new GoogleLocationListen();

    /**
     * Registered with the fused client for each run. It filters fixes and posts the accepted one
     * to the Handler.
     */
    private class GoogleLocationListen extends LocationCallback{
        /**
         * Count of consecutive fixes matching the previous one.
         */
        int mCorrectLocationNumber;
        int mRcvTotalLocationNumber;
        /**
         * Once set, later callbacks are ignored until initLocation runs for the next run.
         */
        boolean mLocationComplete;
        /**
         * Starts as an empty location and is only updated in place with set(). initLocation does
         * not reset it, so a new run compares its first fix with the previous run's last one.
         */
        Location mLastLocation = new Location("NETWORK");
        private void initLocation() {
            mRcvTotalLocationNumber = 0;
            mCorrectLocationNumber = 0;
            mLocationComplete = false;
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
            if(!availability.isLocationAvailable()) {
                TrackLog.e(TAG, "location availability failed");
            } else {
                TrackLog.e(TAG, "location availability success");
            }
        }



        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the first location of a batch is examined; the rest are dropped.
            Location location = locationResult.getLocations().get(0);
            if(!Utils.isLocationValid(location)) {
                return;
            }
            if(mLocationComplete) {
                return;
            }

            mRcvTotalLocationNumber++;
            String locProvider = location.getProvider();

            LocatioinResult locationResultValue = null;
            // Every valid fix, accepted or not, pushes the timeout back to 6 s from now.
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, MAX_TIMEMS_AFTER_FIRST_LOCATION);
            // Fixes 1 to 3 must agree within 0.000001 degrees. For example, fix 1 differs from the
            // empty start and resets the count. Fix 2 matches and sets count to 1, and fix 3
            // matches and sets it to 2, so fix 3 is accepted. Otherwise fix 4 is accepted without
            // a check.
            if(mRcvTotalLocationNumber < MAX_GET_LOCATION_NUM) {
                if(Utils.isPositionSimlar(mLastLocation, location, 0.000001)) {
                    mCorrectLocationNumber++;
                    mLastLocation.set(location);
                    if(mCorrectLocationNumber < MIN_LOCATION_SIMARY_NUM) {
                        return;
                    }
                } else {
                    mLastLocation.set(location);
                    mCorrectLocationNumber = 0;
                    return;
                }
            }
            TrackLog.i(TAG, String.format("GoogleMap get location success: log:%f, lat:%f. num:%d",
                    location.getLongitude(), location.getLatitude(), mRcvTotalLocationNumber));
            locationResultValue = new LocatioinResult(ELocationError.ELocationGPSSuccess, location);
            Message msgLocCmp = mHandler.obtainMessage(MSG_LOCATION_CMP);
            msgLocCmp.obj = locationResultValue;
            mHandler.sendMessage(msgLocCmp);
            // Set after posting, so later callbacks before removeLocationUpdates cannot post a
            // second result.
            mLocationComplete = true;
            PrefsManager.singleInstance(mContext).saveLastGpsLocationTime();
        }

	    public void stopLocation() {
			mLocationComplete = true;
		}

	    /**
	     * Returns the listener's own Location object, which later fixes overwrite in place.
	     */
	    public Location getLastLocation() {
	        if(Utils.isLocationValid(mLastLocation)) {
                return mLastLocation;
            }
            return null;
        }

    }

    /**
     * Private; instances come only from shareMgr.
     */
    private TrackLocationMgr(Context context) {
		
        mContext = context;
        initLocationSrv();
	}
	
	/**
	 * 共享 TrackLocationMgr 实例
	 */
	public static TrackLocationMgr shareMgr(Context context) {
		// A null context is allowed once the instance exists, so later callers may pass null.
		if(sharedLocatioinMgr == null && context == null) {
			return null;
		}
		if (sharedLocatioinMgr == null) {
			sharedLocatioinMgr = new TrackLocationMgr(context);
		}

		return sharedLocatioinMgr;
	}

    /**
     * Always returns true; only the fused client field shows whether setup worked.
     */
    private boolean initLocationSrv() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = 0;
        if(googleApiAvailability != null) {
            resultCode = googleApiAvailability.isGooglePlayServicesAvailable(mContext);
            if(resultCode == ConnectionResult.SUCCESS){
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
                mEnableAMAPLocation = false;
                TrackLog.w(TAG, "google location services init complete for bluetooth services");
            } else {
                TrackLog.e(TAG, "GoogleApiAvailability.isGooglePlayServicesAvailable is failed:"+ resultCode);
            }

        } else {
            TrackLog.e(TAG, "GoogleApiAvailability.getInstance is null");
        }

        return true;
    }

	public synchronized Location  getLastLocation() {
		LocatioinResult loc = getLastLocationResult();
		if(loc != null) {
			return loc.mLocation;
		}
		return null;
    }
    
    /**
     * Wraps the listener's last agreed fix as GPS success; returns null before any valid fix.
     */
    public synchronized LocatioinResult getLastLocationResult() {
        if (!mEnableAMAPLocation) {
            Location location = mGoogleLocationListener.getLastLocation();
            if(location != null) {
                TrackLog.i(TAG, String.format("get lastGpsLocation success:log:%f, lat:%f",
                        location.getLongitude(), location.getLatitude()));
                return new LocatioinResult(ELocationError.ELocationGPSSuccess, location);
            }
        }
        TrackLog.d(TAG, "No location received yet.");
        return null;
    }

    /**
     * Ignored when the subscriber is null or the location is invalid. A request for an id with a
     * live entry younger than 40 s is dropped. Otherwise the entry's subscriber and location are
     * replaced even if the subscriber differs.
     */
    public synchronized void startGeocoderLocation(String strMacID, Location location, TrackGeocoderSubscriber geogerSubscriber) {
		if (geogerSubscriber != null && Utils.isLocationValid(location)) {
			GeogerLstWrap geogerWrap = mGeocoderListenerMap.get(strMacID);
			if(geogerWrap != null) {
				if(geogerWrap.mGeogSubscriber != geogerSubscriber) {
					TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister difference");
				}
				// Because failed lookups never remove their entry, a retry for that id within 40 s
				// is also dropped.
				long curTime =  System.currentTimeMillis();
				if(curTime - geogerWrap.mStartGeogTime < MIN_GEOPER_TIME_MS ) {
					TrackLog.e(TAG, "startGeocoderLocation failed during geocoder lister reduncant");
					return;
				}
			} else {
				geogerWrap = new GeogerLstWrap();
			}
		 
			 geogerWrap.mGeogSubscriber = geogerSubscriber;
			 geogerWrap.mLocation = location;
			 geogerWrap.mStartGeogTime =  System.currentTimeMillis();
			 mGeocoderListenerMap.put(strMacID, geogerWrap);
			if(!mEnableAMAPLocation) {
				 gecoderGoogleLocation(geogerWrap, strMacID);
			}
		}
	}

    /**
     * Geocoder.getFromLocation blocks on I/O, so it runs on a new thread and returns its result to
     * the Handler by message.
     */
    private synchronized void gecoderGoogleLocation(final GeogerLstWrap geoWrap, final String strMac) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
                    // Asks for at most one address; only its first address line is used.
                    List<Address> list = geocoder.getFromLocation(geoWrap.mLocation.getLatitude(),
                            geoWrap.mLocation.getLongitude(), 1);
                    if (list != null && list.size() > 0) {
                        Address addr = list.get(0);
                        if(addr != null) {
                            String strAddress = addr.getAddressLine(0);
                            // An empty or missing line sends nothing, and the subscriber is never
                            // called for this request.
                            if(strAddress != null && !strAddress.equals("")) {
                                Message geocoderMsg = mHandler.obtainMessage(MSG_GEOCODER_LOCATION_SUCCESS);
                                GeocoderResult geoResult = new GeocoderResult();
                                geoResult.mGeocoderAddress = addr;
                                geoResult.mAddressString = strAddress;
                                geoResult.mGeoType = GEOCODER_GOOGLE_TYPE;
                                geoResult.mLocation = geoWrap.mLocation;
                                geoResult.mStrMacID = strMac;
                                geocoderMsg.obj = geoResult;
                                mHandler.sendMessage(geocoderMsg);
                            }
                        }
                    }
                } catch (IOException e) {
                    TrackLog.e(TAG, "eocoder location failed");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * True when either the network or the GPS provider is switched on; it does not check
     * permission or Play services.
     */
    public boolean getLocationAvailable() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isNetworkEnable && !isGpsEnable) {
            TrackLog.e(TAG, "Location switch is not enable, startLocation failed");
            return false;
        }
        return true;
    }

    public synchronized boolean startLocation(TrackLocationSubscriber
                                              locationSubscriber, int timeOutMs) {
        return startLocation(locationSubscriber, timeOutMs, DEF_LOCATION_TYPE);
    }

	/**
	 * Only registers the subscriber and posts a start message; the real start happens later on the
	 * Handler thread.
	 */
	public synchronized boolean startLocation(TrackLocationSubscriber
			locationSubscriber, int timeOutMs, int locationType) {
		boolean succ = true;
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// True when the fused client was created at construction.
		if (mEnableAMAPLocation || mFusedLocationClient != null) {
			// 是否有位置订阅者
			if (locationSubscriber != null) {
				if (!mLocationSubscribers.contains(locationSubscriber)) {
					mLocationSubscribers.add(locationSubscriber);
				}

			}
			// A run is already in progress, so the new subscriber just joins it and receives the
			// same result.
			if (mStartAMapLocation || mStartFusedLocation) {
				TrackLog.i(TAG, "Location is already start, now quit startLocation");
				return succ;
			} else {
                Message msgStartLoc = mHandler.obtainMessage(MSG_START_LOCATION);
                msgStartLoc.arg1 = timeOutMs;
                msgStartLoc.arg2 = locationType;
                mHandler.sendMessage(msgStartLoc);
                return true;
			}
		} else {
			TrackLog.e(TAG, "Location is not init, startLocation failed");
			succ = false;
		}

		return succ;
	}

	/**
	 * Runs on the Handler thread. If starting fails it posts MSG_LOCATION_ERROR, so subscribers
	 * still get a result.
	 */
	private boolean startReceivingLocationUpdates(int nTimeOut, int locationType) {
        if(mStartFusedLocation || mStartAMapLocation) {
            TrackLog.e(TAG, "Location is already start, now quit");
            return true;
        } else {
            // Extra start messages queued by repeated startLocation calls are dropped, so only one
            // run starts.
            mHandler.removeMessages(MSG_START_LOCATION);
            mHandler.removeMessages(MSG_LOCATION_TIMEOUT);
            mStartFusedLocation = false;
            mStartAMapLocation = false;
            if(!mEnableAMAPLocation) {
                if(startGoogleLocationUpdate()) {
                    // Counters are reset only once the request is set up, ready for fresh fixes.
                    mGoogleLocationListener.initLocation();
                    mStartFusedLocation = true;
                }
            } else {
                TrackLog.e(TAG,  "start ReceivingLocationUpdates awps failed");
            }
           if(!mStartAMapLocation && (!mStartFusedLocation)) {
                mHandler.sendEmptyMessage(MSG_LOCATION_ERROR);
                return false;
            }
            // The run's overall deadline; the first accepted fix cancels it, and each valid fix
            // replaces it with the 6 s one.
            mHandler.sendEmptyMessageDelayed(MSG_LOCATION_TIMEOUT, nTimeOut);
            TrackLog.i(TAG, "start location success, timeout:" + nTimeOut);

        }
        return true;
	}
	/**
	 * Called before subscribers are notified. The listener is marked complete first, so callbacks
	 * already queued are ignored.
	 */
	private void stopReceivingLocationUpdates() {
		if(!mEnableAMAPLocation && mStartFusedLocation) {
			mGoogleLocationListener.stopLocation();
			mFusedLocationClient.removeLocationUpdates(mGoogleLocationListener);
			mStartFusedLocation = false;
			TrackLog.i(TAG, "stop googlemap ReceivingLocationUpdates");
		}

	}

	/**
	 * Returns false only when there is no fused client. The settings check and the update request
	 * finish later, asynchronously.
	 */
	private boolean startGoogleLocationUpdate() {
        if(mFusedLocationClient == null) {
            return false;
        }
        final LocationRequest locationRequest = LocationRequest.create();
        // Balanced accuracy with updates about every 5 s, and no faster than every 2 s.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        SettingsClient client = LocationServices.getSettingsClient(mContext);
        // Updates are requested only after the device settings pass this check.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    if (Utils.isLocationPermission(mContext)) {
                        // Task completion listeners without an executor run on the main thread, so
                        // Looper.myLooper() delivers fixes on the main looper.
                        mFusedLocationClient.requestLocationUpdates(locationRequest, mGoogleLocationListener, Looper.myLooper());
                    } else {
                        TrackLog.e(TAG, "Location no permission");
                    }
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        // Other status codes are not handled, so no updates arrive and the run
                        // ends by its timeout.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),and check the
                                // result in onActivityResult().
                                if(!AppBackgroundRecord.shareInstance(mContext).isAppInBackGround()) {
                                    // The dialog needs an activity, so it is shown only while the
                                    // app is in the foreground.
                                    resolvable.startResolutionForResult(
                                            AppBackgroundRecord.shareInstance(mContext).getTopContext(),
                                            REQUEST_CHECK_SETTINGS);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            } catch (ClassCastException e) {
                                // Ignore, should be an impossible error.
                            }
                            break;
                    }
                }
            }
        });
	    // True means only that the request was issued. A later settings or permission failure
	    // leaves the run to end through the timeout fallback.
	    return true;
    }

    /**
     * One geocode request per id: who to notify, which location, and when it started, for the 40 s
     * gap check.
     */
    private class GeogerLstWrap {
        TrackGeocoderSubscriber mGeogSubscriber;
        Location mLocation;
        long mStartGeogTime;
    }
}
