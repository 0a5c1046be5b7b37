/*
 * Runs the service that owns all Bluetooth LE work for the user's trackers and locks. It has a
 * pairing flow, which scans for a new device in pairing mode and connects it, and a paired flow,
 * which scans for known devices, queues those it sees and connects them one by one. Both flows
 * share mCentralConnStatus, so only one scan or connect action runs at a time, and most work is
 * posted through SrvMsgHandler so it runs in order on one thread. A self-rescheduling
 * MSG_BKG_CALL_TIMER tick drives the watchdogs, rescans, lost-device queries and sync checks.
 * Broadcasts feed in Bluetooth on/off, logout, foreground changes and found-by-others pushes, and
 * location listeners attach positions to disconnects and to unknown devices seen nearby.
 */
package com.mivevex.app3.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mivevex.app3.R;
import com.mivevex.app3.TrackRApplication;
import com.mivevex.app3.activity.FoundByOthersActivity;
import com.mivevex.app3.activity.MainActivity;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.model.TrackR.eLockStatus;
import com.mivevex.app3.network.FetchLostLocationCommand;
import com.mivevex.app3.network.ReportUnkownTrackLocationCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.service.TIBLEPerperal.ConnectStatusChg;
import com.mivevex.app3.service.TIBLEPerperal.EConnChgReason;
import com.mivevex.app3.service.TIBLEPerperal.ETrackType;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens to shared preference changes only so that a change of the "old_uid" key with no valid
 * login stops the service; the listener is registered in onCreate and removed in onDestroy.
 */
public class BluetoothLeService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String LOG_TAG = "Srv.BlueSrv";

	public final static String ACTION_USER_LOGOUT = "com.mivevex.app.ACTION_USER_LOGOUT";
	public final static String ACTION_USER_LOG_DIRECT_DONE = "com.mivevex.app.ACTION_USER_LOG_DIRECT_DONE";
	public final static String ACTION_NEED_RESTART_DEAD_BLUETOOTH = "com.mivevex.app.ACTION_NEED_RESTART_DEAD_BLUETOOTH";
	private final static String ACTION_DISCONN_DELAY_ALERT = "com.mivevex.app.ACTION_DISCONN_DELAY_ALERT";
	public final static String ACTION_RCV_OTH_FOUND_NTF = "com.mivevex.app.ACTION_RCV_OTH_FOUND_NTF";
	public final static String ACTION_RCV_SCAN_OTH_TRACK_NTF = "com.mivevex.app.ACTION_RCV_SCAN_OTH_TRACK_NTF";
	
	public final static String ACTION_SLEEP_TIME_CHG_NTF = "com.mivevex.app.ACTION_SLEEP_TIME_CHG_NTF";

	public final static String INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS = "EXTRA_KEY_BLUETOOTH_ADDRESS";


	/**
	 * Handler message codes; every MSG_* value here must be handled in
	 * SrvMsgHandler.handleMessage, otherwise the default branch only logs it.
	 */
	public final static int MSG_BLUE_SRV_CHANGE = 221;
	public final static int MSG_TRACK_FOUND_BY_OTHER = 222;

	// Bind Msg
    public final static int MSG_BIND_START_SCAN_TRACKER = 201;
	public final static int MSG_BIND_TIMEOUT = 202;
	public final static int MSG_BIND_START_CONN_TRACK = 203;
	public final static int MSG_BIND_TRACK_CONN_CHG = 204;
	public final static int MSG_BIND_SCAN_FAILED = 205;

	// Add Lock Msg
	public final static int MSG_BIND_START_SCAN_LOCKER = 251;

	// User scan Msg
	public final static int MSG_USER_START_CONN_TRACK = 212;
	public final static int MSG_USER_TRACK_CONN_CHG = 213;
	public final static int MSG_USER_STOP_SCAN = 214;

	// Server periodic msg
	public final static int MSG_FOUND_UNKNOWN_TRACK = 220;
	/**
	 * Posted 800 ms after a background disconnect is queued by addBackgroundDisconnAlertTimer; it
	 * plays at most one alert for all disconnects queued in that window.
	 */
	public final static int MSG_DISCONN_DELAY_ALERT = 230;
	
	/**
	 * Self-rescheduling tick that drives repeatTimerCallback; it is re-sent with a delay of
	 * mRepeatTimerPeriod + 1000 ms on every run that passes the throttle.
	 */
	public final static int MSG_BKG_CALL_TIMER = 240;
	public final static int MSG_START_INIT_RECONNECT = 241;
	public final static int MSG_USER_TRACK_RESCAN = 242;

	/**
	 * After the first pairing candidate without PAIRING_TAG_TRUE is queued, connecting waits this
	 * long so later, stronger candidates can join the list; a candidate with the true tag waits
	 * only 300 ms.
	 */
	public final static int BIND_CONN_AFTER_SCAN_MS = 5000;
    public final static int MAX_BIND_SCAN_TIMEOUT_MS = 25000;
	public final static int MAX_BIND_CONN_TIME = 20000;
	public final static int MAX_BIND_CONN_TIMEOUT_PERIOD = 30000;
	public final static int MAX_BIND_TIMEOUT_PERIOD = 30000;
	public final static int MAX_MANUAL_SCAN_MS = 25000;
	private final static int MAX_LOCATION_TIMEOUT_MS = 30000;
	/**
	 * Pairing candidates weaker than this RSSI are ignored, which keeps pairing to a device held
	 * close to the phone; one device name checked literally in the pairing scan uses the looser
	 * limit on the next line instead.
	 */
	public final static int MIN_RSSI_PAIR_ACCEPTABLE = -55;
	public final static int MIN_RSSI_PAIR_ILCK3_ACCEPTABLE = -80;

	/**
	 * Delay between the first disconnected device seen in a user scan and the start of connecting,
	 * unless every disconnected device has been seen before that.
	 */
	public final static int USER_CONN_AFTER_SCAN_MS = 5000;
	public final static int INIT_CONN_INC_TICK_STEP = 5000;
	
	/**
	 * repeatTimerCallback ignores calls less than this apart, so a burst of onStartCommand calls
	 * runs the periodic checks once; checkUploadConnectedTrackLocation also uses it as its
	 * location timeout.
	 */
	public final static int MIN_REPEAT_CALL_TIMER = 10000;
	/**
	 * Short gap before a single quick reconnect after a connection error, timeout or disconnect.
	 */
	public final static int QUICK_RECONN_DELAY_MS = 200;
	
	public final static String INTENT_EXTRA_DATA = "com.mivevex.bluetooth.le.EXTRA_DATA";
	public final static String INTENT_EXTRA_DATA1 = "com.mivevex.bluetooth.le.EXTRA_DATA1";
	public final static String INTENT_EXTRA_DATA2 = "com.mivevex.bluetooth.le.EXTRA_DATA2";

	public final static String ACTION_TRACK_LOCATION_STATUS_CHG = "com.mivevex.bluetooth.le.ACTION_TRACK_LOCATION_STATUS_CHG";
	
	private final static int TRACK_ALERT_DELAY_TIME_MS = 500;

	public final static int LOCATION_NTF_GET_GPS = 1;
	public final static int LOCATION_NTF_GET_ADDRESS = 2;
	public final static int LOCATION_NTF_GET_GPS_2_ADDRESS = 3;

	public final static int NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS = 2;
	public final static int NOTIFICATION_ID_TRACK_DISCONNECTED = 3;
	public final static int NOTIFICATION_ID_TRACK_KEYPRESS = 4;
	public final static int NOTIFICATION_ID_TRACK_MOVED = 5;
	public final static int NOTIFICATION_ID_PHONE_POWER_SAVE_MODE = 6;
	public final static int NOTIFICATION_ID_LOW_BATTERY = 7;
	
	/////////////////////////////////////////////////////////////////
	///	TrackR connect status chg broadcast
	/////////////////////////////////////////////////////////////////
	public final static String ACTION_TRACK_CONN_STATUS_CHG = "com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG";
	public final static String ACTION_TRACK_CONN_AUTH_FAIL_CHG = "com.mivevex.bluetooth.le.ACTION_TRACK_CONN_AUTH_FAIL_CHG";
	public final static String ACTION_BLUE_SRV_CREATE_CMP_STATUS = "com.mivevex.bluetooth.le.ACTION_BLUE_SRV_CREATE_CMP_STATUS";

	public final static String ACTION_DEVICE_DECLARE_LOST_CMP = "com.mivevex.bluetooth.le.ACTION_DEVICE_DECLARE_LOST";
	public final static String ACTION_RSSI_READ = "com.mivevex.bluetooth.le.ACTION_RSSI_READ";
	public final static String ACTION_BATTERY_LEVEL_READ = "com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ";

	public final static String ACTION_LOCK_CAUSE_ACK_CHG = "ACTION_LOCK_CAUSE_ACK_CHG";

	public final static String ACTION_DEVICE_CLICKED = "com.mivevex.bluetooth.le.ACTION_DEVICE_CLICKED";
	public final static String ACTION_DEVICE_MOVE_DETECTED = "com.mivevex.bluetooth.le.ACTION_DEVICE_MOVE_DETECTED";
	public final static String ACTION_DEVICE_RING_COMMAND_WRITE_DONE = "com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE";
	public final static String ACTION_DEVICE_STOP_RING_EVT_NTF = "com.mivevex.bluetooth.le.ACTION_DEVICE_STOP_RING_EVT_NTF";

	public final static String ACTION_DEVICE_READ_MOVE_RECORD = "com.mivevex.bluetooth.le.ACTION_DEVICE_READ_MOVE_RECORD";
	public final static String ACTION_MUSIC_DOWNLOAD_STATE = "com.mivevex.bluetooth.le.ACTION_MUSIC_DOWNLOAD_STATE";
	///	Track server error definition
	public final static int BLUE_RST_TRACK_CONN_ERR = 1;
	public final static int BLUE_RST_TRACK_CONN_NORMAL = 2;
	public final static int BLUE_RST_ERROR_TYPE_CENTRAL_SCAN = 3;
	public final static int BLUE_RST_ERROR_TYPE_CENTRAL_RESTART = 4;

	/**
	 * The L_ set below is copied into the m* scan fields when Utils.isLPhone() is true in
	 * onCreate, the O_ set otherwise; the fields start with the O_ values until then.
	 */
	private final static int L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 1000 * 60 * 20;// 20 minutes

	/**
	 * The watchdog in checkBlueSrvActionError forces the central state back to Idle when a pairing
	 * or user connect has lasted longer than this.
	 */
	private final static int MAX_BLUETOOTH_CONN_ACTION_TIME_MS = 1000 * 60 * 2;// 2 minute
	/**
	 * The watchdog stops a pairing scan still running after 90 s, even though the scan itself is
	 * started with a 25 s timeout.
	 */
	private final static int MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS = 90000;
	private final static int L_MAX_USER_SCAN_TIME_MS = 1000 * 60 * 10;// 10 minutes
	private final static int L_MAX_USER_BACK_SCAN_TIME_MS = 1000 * 60 * 120;// 120 minutes
	private final static int L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 1000 * 60 * 2;
	private final static int L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 1000 * 60 * 60;

	private final static int O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS = 90000;
	private final static int O_MAX_USER_SCAN_TIME_MS = 13000;
	private final static int O_MAX_USER_BACK_SCAN_TIME_MS = 9000;
	private final static int O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 30000;
	private final static int O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 50000;

	/**
	 * getNextDisconnTrack only picks a device whose last connect attempt began more than 3 minutes
	 * ago, which spaces out direct reconnects when background scanning is not allowed.
	 */
	public final static int MIN_INTERVAL_RECONN_BACKGROUND = 1000 * 60 * 3;
	/**
	 * handleConnPairedTrack skips a device that has been connected for less than this.
	 */
	public final static int MIN_CONNECTED_STABLE_TIME = 1000 * 60 * 2;
	/**
	 * Minimum time between two location reports for the same unknown device, 5 minutes in
	 * foreground and 40 minutes in background; checked in addTrackToUnknownList against the tick
	 * stored in prefs.
	 */
	public final static int MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS = 1000 * 60 * 5; // 5 minutes
	public final static int MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS = 1000 * 60 * 40; // 40 minutes
	private final static int MIN_RSSI_VALUE = -200;

	/**
	 * The tick counts as power-save mode only when the app is in background and the user has not
	 * interacted for more than 2 minutes.
	 */
	private final static int MIN_INTERATIVE_TIME_4_BACKGROUND = 1000 * 60 * 2;
	private final static int MIN_INTERATIVE_TIME_4_FORGROUND = 1000 * 60 * 40;

	/**
	 * onUserInteraction only asks for a rescan when the last user scan started more than 60 s ago.
	 */
	private final static int MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS = 1000 * 60;// 60 seconds
	/**
	 * checkDataChgNeedSyncToSrv checks the unsynced flag at most once per 2 hours.
	 */
	private final static int MAX_CHECK_SYNC_PERIOD_MS = 1000 * 60 * 60 * 2;
	/**
	 * A connected device's location is uploaded again only when both its last upload and the last
	 * stored phone location are older than 20 minutes.
	 */
	private final static int MAX_CHECK_SAVE_LAST_LOCATION = 1000 * 60 * 20;// 20min
	
	/**
	 * Timeout for the location request made for unknown devices seen nearby.
	 */
	private final static int MAX_LOCATION_UNKNOWN_TIMEOUT_MS = 30 * 1000;// 30 seconds

	/**
	 * checkConnDeadTracks injects a connect timeout for any device that has been connecting for
	 * longer than 90 s.
	 */
	public final static int MAX_CONN_DEAD_ACTION_TIMEOUT = 1000 * 90;//90s

	/**
	 * Connect timeout for a user device; handleConnPairedTrack also treats a device connecting for
	 * less than this as still busy.
	 */
	public final static int MAX_USER_CONN_TIME = 15000;
	
	/**
	 * Timeout given to a quick reconnect started after an error, timeout or disconnect.
	 */
	public final static int MAX_QUICK_RECONNECT_TIME = 12 * 1000;// 12 s
	private static int USER_TRACK_RESCAN_DELAY = 2000;
	/**
	 * Tick period outside power-save mode; in power-save mode each tick adds
	 * BACKGROUND_SCAN_PERIOD_DEC_STEP up to SLOW_SRV_TIMER_PERIOD, e.g. 45000, 49000, 53000 and so
	 * on, capped at 150000 after 27 steps.
	 */
	private static int FAST_SRV_TIMER_PERIOD = 45000;
	private static int BACKGROUND_SCAN_PERIOD_DEC_STEP = 4000;
	
	private static int SLOW_SRV_TIMER_PERIOD = 150000;
	/**
	 * Rescan periods when every device is connected: 90 s outside power-save mode, 10 minutes in
	 * it; rescans in that case start only from the Idle state.
	 */
	private static int ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD = 90000;
	private static int ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD = 600000;// 10 min
	
	/**
	 * QuyLostTrackTimer fetches lost-device positions every 40 minutes in power-save mode and
	 * every 5 minutes otherwise.
	 */
	private static final int MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL = 1000 * 60 * 40;
	private static final int MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL = 1000 * 60 * 5;

	/**
	 * The scan-failure counter is reset once this long has passed since the last reset, so
	 * sporadic failures spread over time do not add up to the limit of 3.
	 */
	private static final int MAX_ERR_STATE_PEROID = 1000 * 60 * 15;// 15 min

	/**
	 * Only used to cancel broadcast alarms; the repeating tick itself runs through mHandler.
	 */
	private AlarmManager mAlarmManager;
	public AssetManager mAssetManager;
	public boolean mPowerSaveMode;
	/**
	 * Current tick period in ms; 0 until initUserTracksInfo sets it and again after
	 * stopRepeatAlarmTimer.
	 */
	private int mRepeatTimerPeriod;
	/**
	 * Stamped on every updateCentralState call; the watchdogs in checkBlueSrvActionError measure
	 * how long the current state has lasted from this value.
	 */
	private long mLastCentralConnStatusChgTime;
	/**
	 * Working scan limits, chosen from the L_ or O_ constants by chgParaToContinueScan.
	 */
	private int mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS;
	private int mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS;
	private int mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
	private int mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
	private int mBlueScanDeadMS = O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
	/**
	 * Stays null until initUserTracksInfo sets it to Idle; most methods log it with toString(), so
	 * they must not run before that.
	 */
	private ECentralBlueState mCentralConnStatus;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Only one central action runs at a time; scans start only from Idle, and every finished or
	 * failed action must bring the state back to Idle or nothing new starts until a watchdog does
	 * it.
	 */
	private enum ECentralBlueState {
	    ECentral_Dev_Idle,
		ECentral_Dev_Pair_Scanning,
		ECentral_Dev_Track_Scanning,
		ECentral_Dev_Pair_Connecting,
		ECentral_Dev_Track_Connecting
	}
    
	///	Bind WaitConn Mac List include process
    private ArrayList<BindingWaitTrack> mBindingWaitConnMacList = new ArrayList<>(3);
	/**
	 * Pairing connections keyed by MAC; entries are closed and removed when a candidate fails, and
	 * the whole map is closed and cleared when pairing ends.
	 */
	private HashMap<String, TIBLEPerperal> mBinddingTrackMap = new HashMap<>(3);
	/**
	 * Device that completed pairing; it stays connected here until addPairTrackSuccess moves it
	 * into mUserTrackMap or cancelPairingAction or a new pairing closes it.
	 */
	private TIBLEPerperal mPairSuccBlePerp = null;
	/**
	 * Failure counters for one pairing session, reset in handleParingDevice: a second connection
	 * error aborts, and the fourth timeout or quick-connect timeout aborts.
	 */
	private int mPairingBleErrNum = 0;
	private int mPairingConnErrNum = 0;

	///	User Waiting conn List
    private ArrayList<String> mUserWaitConnMacList = new ArrayList<>();
	/**
	 * The user's paired devices keyed by MAC; every public per-device call looks the device up
	 * here and treats a missing MAC as unknown.
	 */
	private HashMap<String, TIBLEPerperal> mUserTrackMap = new HashMap<>(6);
	/**
	 * Devices just unbound; they are no longer in mUserTrackMap and are closed by a delayed
	 * runnable 3 s after startUnbindTrackR.
	 */
	private ArrayList<TIBLEPerperal> mUserWaitRmvMacList = new ArrayList<>();
	
	/**
	 * Unknown devices seen in user scans and waiting for one location result before their
	 * positions are reported; keyed by MAC so a device is queued once.
	 */
	private HashMap<String, UnknownTrackUploadInfo> mWaitUploadTrackList = new HashMap<>(3);
	/**
	 * Disconnects waiting for the delayed alert; handleDisconnAlert only uses the newest entry and
	 * clears the rest.
	 */
	private LinkedList<WaitAlertTrackInfo> mWaitAlertTrackList = new LinkedList<>();


	private BluetoothBindScanCallback mPairingScanCallback;
	private BluetoothUserScanCallback mPairedScanCallback;
	/**
	 * Time of the last lost-position query; 0 makes the first tick query at once.
	 */
	private long mLastQuyLostTime = 0;
	
	/**
	 * Updated on interaction and on entering foreground; the tick uses it to decide power-save
	 * mode.
	 */
	private long mLastInteractioinTime = 0;
	/**
	 * Start time of the last tick that passed the 10 s throttle.
	 */
	private long mLastRepeatTimerCallback = 0;

	private NotificationManager mNotificationManager;
    private PrefsManager mPrefsManager;

	private IntentFilter mIntentFilter;
	
	/**
	 * Created with the thread that builds the service, so every message and posted runnable runs
	 * on the main thread, which serialises access to the maps and the central state.
	 */
	Handler mHandler = new SrvMsgHandler();

	/**
	 * Pairing listener set by startBleScanForAdd and cleared by addPairTrackSuccess or
	 * cancelPairingAction; every use checks it for null.
	 */
	private ScanResultListener mScanResultListener;

	/**
	 * Shared location manager; both listeners below ask it for one location result at a time.
	 */
	private TrackLocationMgr mLocationMgr = null;
	private TrackDisconnLocationListener mTrackDisconnListener = new TrackDisconnLocationListener();
	private TrackUploadLocationListener mTrackUploadListener = new TrackUploadLocationListener();
	/**
	 * Counts failed user scan starts and scan failure callbacks; reaching 3 triggers the central
	 * scan error broadcast in peroidCheckCenteralBlueError.
	 */
	private int mStartScanFailedNum = 0;
	/**
	 * True while a central scan error broadcast is in effect, so the tick can send the
	 * restart-normal broadcast once all devices are connected again.
	 */
	private boolean mPushScanFailMsg = false;
	/**
	 * Start of the current scan-failure counting window.
	 */
	private long mLastErrorStatTime = 0;
	private boolean mIsXiaomiPhone = false;
	private boolean mPhoneWakeupAlagin = false;

	/**
	 * Pending report for an unknown device seen in a scan; the upload uses its MAC and
	 * mLastFoundTick.
	 */
	private class UnknownTrackUploadInfo{
		public boolean mUploadCmp;
		public String mMacAddress;
		public long mLastFoundTick;
		public Location mLastPosition;
	}
	
	/**
	 * One queued background disconnect alert.
	 */
	private class WaitAlertTrackInfo{
		public String mMacAddress;
		public long mDisConnTick;
		public boolean mNeedAlert;
	}
	
	/**
	 * Found-by-others report handed to the handler, either from the lost-position polling thread
	 * or from a push broadcast; mIsPushMsg tells them apart.
	 */
	private class FoundTrackInfo{
		public String mTrackName;
		public long mFoundTime;
		public boolean mIsPushMsg;
		public Location mFoundLocation;
		public String mMacAddress;
	}
	
	/**
	 * Pairing candidate from a scan result; MSG_BIND_START_CONN_TRACK connects the one with the
	 * highest RSSI first and passes mTagVersion to the new connection.
	 */
	public class BindingWaitTrack{
		String mMacAddress;
		int mRSSIValue;
		byte mTagVersion;
	}
	
	/**
	 * Notification channel ids; the three channels are created in onCreate before any notification
	 * is posted to them.
	 */
	public static final String CHANNEL_APP_NTF_ID = "com.ieasygroup.com.push_ntf_channel";
	public static final String CHANNEL_APP_RUNNING_ID = "com.ieasygroup.com.app_running";
	public static final String CHANNEL_NET_SEARCH_ID = "com.mivevex.com.networksearch";

	/**
	 * Start-up order matters: the login check comes first, then channels, adapter, location
	 * manager and scan limits, then the device map and tick in initUserTracksInfo, and only then
	 * the receiver; any early stopSelf leaves mIntentFilter null, so onDestroy skips
	 * unregisterReceiver.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mPrefsManager = PrefsManager.singleInstance(this);
		// Registered before the login check so the removePrefsListener call in onDestroy always
		// has a matching registration.
		mPrefsManager.addPrefsListener(this);

		if (!mPrefsManager.validUserLog()) {
            TrackLog.e(LOG_TAG, "oncreate user not login, stop service");
		    stopSelf();
		    return;
        }
		
		// Counts service start as an interaction, so the first 2 minutes never run in power-save
		// mode.
		mLastInteractioinTime = System.currentTimeMillis();
		mIsXiaomiPhone = Utils.isXiaomiPhone();

		// Creating a channel whose id already exists keeps the user's settings for it, so running
		// this on every service start does not reset them.
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel1 = new NotificationChannel(CHANNEL_APP_NTF_ID, getString(R.string.app_notify_channel_1),
				NotificationManager.IMPORTANCE_HIGH);
		channel1.setDescription(getString(R.string.app_notify_channel_1_desc));
		channel1.enableLights(true);
		channel1.setLightColor(Color.WHITE);

		NotificationChannel channel2 = new NotificationChannel(CHANNEL_APP_RUNNING_ID, getString(R.string.app_running_channel_2),
				NotificationManager.IMPORTANCE_HIGH);
		channel2.setDescription(getString(R.string.app_running_channel_2_desc));
		channel2.enableLights(true);
		channel2.setLightColor(Color.WHITE);

		NotificationChannel channel3 = new NotificationChannel(CHANNEL_NET_SEARCH_ID, getString(R.string.app_running_channel_3),
				NotificationManager.IMPORTANCE_HIGH);
		channel3.setDescription(getString(R.string.push_message_notify_channel_desc));
		channel3.enableLights(true);
		channel3.setLightColor(Color.WHITE);

		List<NotificationChannel> channels = new ArrayList<>();
		channels.add(channel1);
		channels.add(channel2);
		channels.add(channel3);
		mNotificationManager.createNotificationChannels(channels);

        mAlarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		mAssetManager = this.getAssets();

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(
				Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on a device without Bluetooth, which stops the service below.
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
            TrackLog.e(LOG_TAG, "Bluetoth server init failed");
			stopSelf();
			return;
		}

		mLastDisconnTrackMac = null;
		mLocationMgr = TrackLocationMgr.shareMgr(this);
		AlertPlayer.singleInstance(this);

		// Chooses between long scans (L_ values) and short, repeated scans (O_ values) for this
		// phone.
		chgParaToContinueScan(Utils.isLPhone());

		// Returns false only when the stored device id set is null; an empty set succeeds with no
		// devices.
		if (initUserTracksInfo() == false) {
            TrackLog.e(LOG_TAG, "init user tracks info failed");
			Utils.toastShow(this, "Unknown error");
			
			stopSelf();
			return;
		}

		//Set broadcast msg intent from bluetooth/connect status chg, such as disconnect
		mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Besides Bluetooth and Wi-Fi state, the filter takes the app's own actions for delayed
		// alerts, login changes, found-by-others pushes, foreground changes and sleep-time
		// changes; onReceive dispatches on the action string.
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(ACTION_DISCONN_DELAY_ALERT);
		
		mIntentFilter.addAction(ACTION_USER_LOGOUT);
		mIntentFilter.addAction("user_tracks_fetched_done");
		mIntentFilter.addAction(ACTION_USER_LOG_DIRECT_DONE);

		mIntentFilter.addAction(ACTION_RCV_OTH_FOUND_NTF);
		mIntentFilter.addAction(ACTION_RCV_SCAN_OTH_TRACK_NTF);
		mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND");
		mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND");
		mIntentFilter.addAction("com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION");
		mIntentFilter.addAction(BluetoothLeService.ACTION_SLEEP_TIME_CHG_NTF);
		
		// Registered as not exported, so only system broadcasts and this app's own broadcasts
		// reach mReceiver.
		registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);

		// Tells listeners the service is ready so they can bind and call it.
		sendBroadcast(new Intent(BluetoothLeService.ACTION_BLUE_SRV_CREATE_CMP_STATUS));

		// Warns once at start when the phone is in power-save mode.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if(pm != null && pm.isPowerSaveMode())
		{
			String strErr = getString(R.string.phone_in_power_save_mode);
			pushNotification(strErr, NOTIFICATION_ID_PHONE_POWER_SAVE_MODE);
		}
		
		TrackLog.w(LOG_TAG, "Bluetooth services start complete");
	}

	/**
	 * true selects the long limits, e.g. a foreground user scan runs up to 10 minutes and the
	 * dead-scan watchdog waits 20 minutes; false gives 13 s scans and a 90 s watchdog, with
	 * rescans every 30 s in foreground.
	 */
	private void chgParaToContinueScan(boolean bNeedContinueScan){
		if(bNeedContinueScan == true)
		{
			mMaxUserForScanTimeMS = L_MAX_USER_SCAN_TIME_MS;
			mMaxUserBackScanTimeMS = L_MAX_USER_BACK_SCAN_TIME_MS;
			mNotConnSrvForScanTimePeriod = L_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
			mNotConnSrvbackScanTimePeriod = L_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
			mBlueScanDeadMS = L_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
		}
		else
		{
			mMaxUserForScanTimeMS = O_MAX_USER_SCAN_TIME_MS;
			mMaxUserBackScanTimeMS = O_MAX_USER_BACK_SCAN_TIME_MS;
			mNotConnSrvForScanTimePeriod = O_NOT_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
			mNotConnSrvbackScanTimePeriod = O_NOT_CONN_SRV_BAK_SCAN_TIMER_PERIOD;
			mBlueScanDeadMS = O_MAX_BLUETOOTH_SCAN_ACTION_TIME_MS;
		}
	}

	/**
	 * Broadcasts the error type in INTENT_EXTRA_DATA and, when given, the device MAC in
	 * INTENT_EXTRA_DATA2; BLUE_RST_TRACK_CONN_NORMAL and BLUE_RST_ERROR_TYPE_CENTRAL_RESTART are
	 * sent to clear a state that an error type set earlier.
	 */
	public void startHintResetBluetooth(int nErrorType, String stTrackMAC){
		Intent restartIntent = new Intent(ACTION_NEED_RESTART_DEAD_BLUETOOTH);
		restartIntent.putExtra(INTENT_EXTRA_DATA, nErrorType);
		if(stTrackMAC != null){
			restartIntent.putExtra(INTENT_EXTRA_DATA2, stTrackMAC);
		}
		sendBroadcast(restartIntent);
	}
	
	////////////////////////////////////////////////////////////////
	///	Init User tracks
	////////////////////////////////////////////////////////////////
	
	private boolean readTrackFromDb(){
		// Builds one peripheral per stored device id, using the lock subclass for devices of lock
		// type; a null id set fails, an empty one succeeds with an empty map.
		Set<String> usrTrackMacList = mPrefsManager.getTrackIds();
		if(usrTrackMacList == null){
			return false;	
		}
		
		for(String nxtMacAddress : usrTrackMacList)
		{
			TrackR nxtTrackInfo = mPrefsManager.getTrack(nxtMacAddress);
			TIBLEPerperal userTrackInfo;
			if(nxtTrackInfo.getDeviceType() == TrackR.TrackRDeviceType.E_DEVICE_LOCK_DEVICE){
				userTrackInfo = new TIBLELockPerperal(this, ETrackType.EUserTrack, nxtMacAddress, nxtTrackInfo);
			}
			else {
				userTrackInfo = new TIBLEPerperal(this, ETrackType.EUserTrack, nxtMacAddress, nxtTrackInfo);
			}
			mUserTrackMap.put(nxtMacAddress, userTrackInfo);
			TrackLog.d(LOG_TAG, String.format("init iTrack devices complete(Mac:%s, name:%s)",
					nxtMacAddress, userTrackInfo.mTrackName));
		}
		return true;
	}
	
	/**
	 * Returns true only when prefs hold an id set that differs from the keys of mUserTrackMap; a
	 * null set counts as unchanged, so reInitUserTrackInfo then leaves the devices alone.
	 */
	private boolean checkIfTracksCfgChg(){
		HashSet<String> trackAddress = mPrefsManager.getTrackIds();
		if(trackAddress != null && trackAddress.equals(mUserTrackMap.keySet()) == false){
			return true;
		}
		
		return false;
	}
	//////////////////////////////////////////////////////////////
	///	Update central status
	//////////////////////////////////////////////////////////////
	void updateCentralState(ECentralBlueState newStat){
		// Every call stamps mLastCentralConnStatusChgTime, even when the state does not change, so
		// setting the same state again restarts the watchdog clock for it.
		TrackLog.d(LOG_TAG, String.format("updateCentralState central sate from (%s) to (%s)",
				mCentralConnStatus.toString(), newStat.toString()));
		mCentralConnStatus = newStat;
		mLastCentralConnStatusChgTime = System.currentTimeMillis();
	}

	//////////////////////////////////////////////////////////////////////
	///	Start Bind Service
	//////////////////////////////////////////////////////////////////////
	
	void handleParingDevice(DeviceType paiedType){
		// Pairing takes priority: a running user scan or user connect is stopped first so the
		// state reaches Idle and the pairing scan can start.
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning){
			///	Running user scan, now break it to start bind scan
			mPairedScanCallback.stopBleScan();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
			cancelPairedTrackConnecting();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}

		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle){
			updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);
            // A new pairing starts without a password; a device that needs one is then handed to
            // onWaitAuth before connecting.
            mPairingScanCallback.mPairingPassword = "";
			mPairingBleErrNum = 0;
			mPairingConnErrNum = 0;
			mBindingWaitConnMacList.clear();
			//stop previous connect, if it still connecting
			cancelPairingTrackConnecting();
			mBinddingTrackMap.clear();
			// A device paired earlier but never added is dropped so its link does not stay open.
			if(mPairSuccBlePerp != null){
				//ble should disconn with previous perperal
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
			
			// Low-latency scan with a 25 s timeout; MSG_BIND_TIMEOUT below is a 30 s backstop that
			// runs clear4PairingResource if no candidate has started connecting by then.
			mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS, EUserScanMode.EScanLowLatencyMode);
			mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_TIMEOUT_PERIOD);
		}
		else if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning){
			///	Bind already start, not need to start again
		}
		else if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting){
			///	ThisState should not reach
		}
	}
	
	/**
	 * Moves to Pair_Connecting, builds the peripheral type chosen in startBleScanForAdd and
	 * registers it in mBinddingTrackMap before connecting, so connection events can find it; the
	 * scan backstop is removed here and startConnPairingTrack arms its own.
	 */
	void handleConnPairingTrack(BindingWaitTrack bindingTrackInfo){
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning){
			updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);
			mPairingScanCallback.stopBleScan();
		}
		else {
			updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Connecting);
		}

		TIBLEPerperal nxtBleDevice;
		if(mPairingScanCallback.mDeviceType == DeviceType.DEVICE_LOCKER){
			nxtBleDevice = new TIBLELockPerperal(this,
					ETrackType.EPairingTrack, bindingTrackInfo.mMacAddress, null);
		}
		else {
			nxtBleDevice = new TIBLEPerperal(this,
					ETrackType.EPairingTrack, bindingTrackInfo.mMacAddress, null);
		}
		
		//connect to iTrack
		nxtBleDevice.initBluetooth4Conn(mBluetoothAdapter);
		nxtBleDevice.setTagVersion(bindingTrackInfo.mTagVersion);
		mBinddingTrackMap.put(bindingTrackInfo.mMacAddress, nxtBleDevice);
		mHandler.removeMessages(MSG_BIND_TIMEOUT);
		// While waiting for a password nothing arms MSG_BIND_TIMEOUT, so if the UI never answers
		// only the 2-minute connect watchdog in checkBlueSrvActionError returns the state to Idle;
		// the UI is expected to call setPairingPassowrd and then startConnPairingTrack.
		if(nxtBleDevice.needAuthPassword() && mPairingScanCallback.mPairingPassword.equals("")) {
            if(mScanResultListener != null) mScanResultListener.onWaitAuth(nxtBleDevice);
        } else {
            startConnPairingTrack(nxtBleDevice);
        }
	}
	
	/**
	 * Arms a 30 s backstop above the 20 s connect timeout, so the peripheral's own timeout
	 * normally reports first through handlePairingTrackConnChg.
	 */
	public void startConnPairingTrack(TIBLEPerperal nxtBleDevice){
		TrackLog.d(LOG_TAG, String.format("startConnBindTrack mCentralConnStatus(%s) startConnect to:%s",
				mCentralConnStatus.toString(), nxtBleDevice.mMacAddress));
		mHandler.sendEmptyMessageDelayed(MSG_BIND_TIMEOUT, MAX_BIND_CONN_TIMEOUT_PERIOD);
        nxtBleDevice.setPassword(mPairingScanCallback.mPairingPassword);
		nxtBleDevice.startConnect(MAX_BIND_CONN_TIME);

        if(mScanResultListener != null) mScanResultListener.onConnectionStart(nxtBleDevice);
	}

	/**
	 * Ends a pairing attempt whatever its stage: in Pair_Scanning it stops the scan and drops
	 * queued candidates, in Pair_Connecting it closes and forgets the open connections; in every
	 * case the state ends as Idle.
	 */
	void clear4PairingResource(){
		mHandler.removeMessages(MSG_BIND_TIMEOUT);
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning){
			TrackLog.i(LOG_TAG, String.format("clear4PairingResource stop pairing scan for (%s)", mCentralConnStatus.toString()));
			if(mPairingScanCallback.isScanning())
				mPairingScanCallback.stopBleScan();
			
			mBindingWaitConnMacList.clear();
		}
		else if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting){
			TrackLog.d(LOG_TAG, "clear4PairingResource cancel all waiting connection perperal");
			
			cancelPairingTrackConnecting();
			mBinddingTrackMap.clear();
		}
		else {
			TrackLog.d(LOG_TAG, String.format("clear4PairingResource mCentralConnStatus(%s) error",
					mCentralConnStatus.toString()));
		}
		
		TrackLog.d(LOG_TAG, "clear4PairingResource start bind scan failed, not found iTrack");
		updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
	}

	/**
	 * Only closes the connections; callers clear mBinddingTrackMap afterwards themselves.
	 */
	void cancelPairingTrackConnecting(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mBinddingTrackMap.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal bleDevice = entry.getValue();
			bleDevice.closeConnection();
		}
	}
	
	/**
	 * Stops every user device that has an open GATT object and reports the stop through
	 * connectStateChanged with ETrackConnStoped and the result of the close.
	 */
	void cancelPairedTrackConnecting(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal bleDevice = entry.getValue();
			if(bleDevice.isGattAvaible()){
                int current_status = bleDevice.closeConnection();
                bleDevice.connectStateChanged(current_status, EConnChgReason.ETrackConnStoped);
            }
		}
	}

	/**
	 * Used when Bluetooth turns off so pending disconnect alerts for every device are dropped.
	 */
	void cancelPendingTrackDisAlert(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal bleDevice = entry.getValue();
			bleDevice.cancelDisconnDelayAlert();
		}
	}
	
	/**
	 * The scan error code is only logged by the handler; the listener always receives
	 * DEVICE_SCAN_ERROR.
	 */
	void handlePairingScanningFailed(int nErrCode){
		clear4PairingResource();

		if(mScanResultListener != null) {
            mScanResultListener.onFailed(ScanResultListener.DEVICE_SCAN_ERROR);
        }
	}

	/**
	 * A connection event for the device that already paired is no longer in mBinddingTrackMap,
	 * because handlePairingConnSuccInd removed it, so the lookup falls back to mPairSuccBlePerp;
	 * events for any other unknown MAC are ignored.
	 */
	void handlePairingTrackConnChg(ConnectStatusChg chgInfo){
		if(chgInfo == null || chgInfo.mDevMacAddress == null)
			return ;
		
		TIBLEPerperal targetDevice = mBinddingTrackMap.get(chgInfo.mDevMacAddress);
		if(targetDevice == null){
		    if(mPairSuccBlePerp == null ||
                            mPairSuccBlePerp.mMacAddress.equals(chgInfo.mDevMacAddress) == false){
                TrackLog.e(LOG_TAG, String.format("%s handleBindConnFinish not found the bind iTrack)",
                        chgInfo.mDevMacAddress));
                return ;
            } else {
		        targetDevice = mPairSuccBlePerp;
            }
		}
		
		TrackLog.d(LOG_TAG, String.format("%s handleBindConnFinish conect to pairing iTrack finish(connRslt:%s, CentralState:%s)",
				chgInfo.mDevMacAddress, chgInfo.mConnChgType.toString(), mCentralConnStatus.toString()));
		
		// The first success wins; a second candidate that also reports success is closed and
		// forgotten, so only one device is ever offered to the user.
		if(chgInfo.mConnChgType == EConnChgReason.ETrackPairSuccWithTag1){
			TrackLog.d(LOG_TAG, String.format("%s handleBindConnFinish pair with iTrack success",
					chgInfo.mDevMacAddress));

			if(mPairSuccBlePerp == null){
				handlePairingConnSuccInd(targetDevice);
			}
			else {
				targetDevice.closeConnection();
				mBinddingTrackMap.remove(targetDevice.mMacAddress);
			}
		}
		else if(chgInfo.mConnChgType == EConnChgReason.ETrackConnError){
			// The first connection error of the session is retried and the second aborts, e.g.
			// error 1 retries or moves to the next candidate, error 2 reports DEVICE_CONN_ERROR.
			if(mPairingBleErrNum == 0){
                // Already paired perperal: just disconnect it
                if(mPairSuccBlePerp == targetDevice){
                    mPairSuccBlePerp.closeConnection();
                }
				else {
                    handlePairingConnTimeoutOrErr(targetDevice, chgInfo);
                }
				
				mPairingBleErrNum++;
			}
			else {
				clear4PairingResource();
				if(mScanResultListener != null)
                    mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
			}
		}
		else if(chgInfo.mConnChgType == EConnChgReason.ETrackConnAuthFail){
			clear4PairingResource();
			if(mScanResultListener != null){
                mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_AUTH_FAILED);
            }
		}
		else if(chgInfo.mConnChgType == EConnChgReason.ETrackConnTimeout || chgInfo.mConnChgType == EConnChgReason.ETrackDisconnected){
			TrackLog.e(LOG_TAG, String.format("%s handleBindConnFinish connection to iTrack failed(result:%s, err:%d), now check next iTrack",
					chgInfo.mDevMacAddress, chgInfo.mConnChgType.toString(), mPairingConnErrNum));

			// Timeouts and disconnects share this counter with quick-connect timeouts: counts 1 to
			// 3 retry, the fourth clears pairing and reports DEVICE_CONN_ERROR.
			mPairingConnErrNum++;

			// Already paired perperal: just disconnect it
			if(mPairSuccBlePerp == targetDevice){
				mPairSuccBlePerp.closeConnection();
			}
			else {
                if (mPairingConnErrNum < 4) {
                    handlePairingConnTimeoutOrErr(targetDevice, chgInfo);
                } else {
                    clear4PairingResource();
                    if (mScanResultListener != null)
                        mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
                }
            }
		}
		else if(chgInfo.mConnChgType == EConnChgReason.ETrackPairFailWithTag0 || 
                chgInfo.mConnChgType == EConnChgReason.ETrackQuickConnTimeout){
			TrackLog.e(LOG_TAG, String.format("%s handleBindConnFinish connection to iTrack failed(result:%s, err:%d), now check next iTrack",
					chgInfo.mDevMacAddress, chgInfo.mConnChgType.toString(), mPairingConnErrNum));

			// A quick-connect timeout counts toward the limit of 4, while a pairing failure with
			// tag 0 does not and simply moves on to the next candidate.
			if(chgInfo.mConnChgType == EConnChgReason.ETrackQuickConnTimeout)
				mPairingConnErrNum++;

            // Already paired perperal: just disconnect it
            if(mPairSuccBlePerp == targetDevice){
                mPairSuccBlePerp.closeConnection();
            }
			else {
                if (mPairingConnErrNum < 4) {
                    handlePairingConnNextTrack(targetDevice, chgInfo);
                } else {
                    clear4PairingResource();
                    if (mScanResultListener != null)
                        mScanResultListener.onFailed(ScanResultListener.DEVICE_CONN_ERROR);
                }
            }
		}
        else {
			TrackLog.v(LOG_TAG, String.format("%s handleBindConnFinish receive an ignore message(result:%s)",
					chgInfo.mDevMacAddress, chgInfo.mConnChgType.toString()));
		}
	}
	
	/**
	 * The device is removed from mBinddingTrackMap before cancelPairingTrackConnecting runs,
	 * otherwise the successful connection would be closed along with the others.
	 */
	void handlePairingConnSuccInd(TIBLEPerperal pairSuccBleDevice){
		mHandler.removeMessages(MSG_BIND_TIMEOUT);

		mBinddingTrackMap.remove(pairSuccBleDevice.mMacAddress);
		mPairSuccBlePerp = pairSuccBleDevice;

		//should stop all binding connection and scanning
		cancelPairingTrackConnecting();
		mBinddingTrackMap.clear();

		//set pair sucess state
		if(mScanResultListener != null){
            mScanResultListener.onSuccess();
        }
		updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
	}
	
	/**
	 * A candidate gets one quick reconnect, while its reconnect count is still below 1, after 200
	 * ms with the 20 s pairing timeout; after that the next candidate or a new scan is tried.
	 */
	void handlePairingConnTimeoutOrErr(TIBLEPerperal bleDevice, ConnectStatusChg chgInfo){
		int nQuickReconntime = bleDevice.getReconnectTime();
		if(nQuickReconntime < 1){
			TrackLog.e(LOG_TAG, String.format("%s Pairing connect error, now quick reconnect again(time:%d)",bleDevice.mMacAddress, nQuickReconntime));
            bleDevice.startReconnectGattDelay(MAX_BIND_CONN_TIME, QUICK_RECONN_DELAY_MS);
		}
		else {
			handlePairingConnNextTrack(bleDevice, chgInfo);
		}
	}

	/**
	 * On Bluetooth on, errors are cleared and a rescan is posted after 8 s (5000 + 3000 ms); on
	 * off, scans, connections and pending disconnect alerts are stopped so switching Bluetooth off
	 * raises no alerts.
	 */
	void handleBlueSrvChange(Boolean isOn){
		if(isOn){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			clearBlueSrvError();
			
			sendRescanMessage(EUserRescanEvent.EScan_User_App_init, USER_CONN_AFTER_SCAN_MS + 3000);
		}
		else {
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			if(mPairedScanCallback.isScanning())
				mPairedScanCallback.stopBleScan();
			clearBlueSrvError();
			cancelPairedTrackConnecting();
			cancelPairingTrackConnecting();
			cancelPendingTrackDisAlert();
		}
	}
	
	/**
	 * The failed candidate is closed and removed before trying the next one; if no candidate is
	 * queued and the scan cannot restart, the central state is left unchanged and only the
	 * watchdog brings it back to Idle.
	 */
	void handlePairingConnNextTrack(TIBLEPerperal bleDevice, ConnectStatusChg chgInfo){
		bleDevice.closeConnection();
		mBinddingTrackMap.remove(chgInfo.mDevMacAddress);
		
		if(mBindingWaitConnMacList.size() > 0){
			mHandler.sendEmptyMessage(MSG_BIND_START_CONN_TRACK);
		}
		else if(mPairingScanCallback.startPairingScan(mBluetoothAdapter, MAX_BIND_SCAN_TIMEOUT_MS,
                EUserScanMode.EScanLowLatencyMode) == false){
			TrackLog.e(LOG_TAG, "Start scan again failed for the timeout track");
		}
		else{
			updateCentralState(ECentralBlueState.ECentral_Dev_Pair_Scanning);
			TrackLog.d(LOG_TAG, "Start scan again when binding Track connect timeout");
		}
	}

	////////////////////////////////////////////////////////////////////////
	///	Start User Scan / Connect
	////////////////////////////////////////////////////////////////////////

	private void startPairedTrackScan(Message msg){
		// The rescan message carries the scan mode in obj and the scan timeout in ms in arg1,
		// filled in by sendRescanMessage.
		EUserScanMode nUserMode = (EUserScanMode)msg.obj;
		int maxTimeoutMS = msg.arg1;
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning){
			mPairedScanCallback.stopBleScan();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}

		///	Restart scan if possible
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle){//only when scan not stoped in complete, and connect not start, can rescan again
			// Starting a new scan drops MACs found by the previous scan but not yet connected; the
			// new scan finds them again. Requests that arrive while pairing or connecting are
			// dropped, and the tick asks again later.
			mUserWaitConnMacList.clear();
			TrackLog.v(LOG_TAG, "User manual start ble scan again:" + mCentralConnStatus.toString());
			
		    if(mPairedScanCallback.startUserScan(mBluetoothAdapter, maxTimeoutMS, nUserMode))
		    	updateCentralState(ECentralBlueState.ECentral_Dev_Track_Scanning);
		    else {
		    	mStartScanFailedNum++;
		    	TrackLog.e(LOG_TAG, "handlePairedTrackScan start scan failed, num:" + mStartScanFailedNum);
		    }
		}
		else {
			TrackLog.e(LOG_TAG, String.format("startUserTrackScan is already in scan(CentralState:%s)",
					mCentralConnStatus.toString()));
		}
	}
	
	/**
	 * The scan is stopped whatever the state, but the state only returns to Idle when it was
	 * Track_Scanning.
	 */
	private void handlePairedTrackStopScan(){
		TrackLog.v(LOG_TAG, "User manual stop ble scan:" + mCentralConnStatus.toString());
		mPairedScanCallback.stopBleScan();

		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
	}
	
	/**
	 * Runs one queued MAC taken by MSG_USER_START_CONN_TRACK; nothing happens while pairing owns
	 * the radio, and an unknown MAC is ignored.
	 */
	void handleConnPairedTrack(String userTrackMac){
		TIBLEPerperal userTrack = mUserTrackMap.get(userTrackMac);
		if(userTrack == null)
			return ;
		
		if(mCentralConnStatus != ECentralBlueState.ECentral_Dev_Pair_Scanning &&
                mCentralConnStatus != ECentralBlueState.ECentral_Dev_Pair_Connecting){
			// A device connected for under 2 minutes is left alone; a device still connecting
			// within MAX_USER_CONN_TIME is skipped and the next queued MAC is tried instead.
			if(userTrack.isConnected() && userTrack.getConnectedTime() < MIN_CONNECTED_STABLE_TIME){
				TrackLog.e(LOG_TAG, userTrack.mMacAddress + ":handleConnPairedTrack detect iTrack is already connected.");
				return ;
			}

			if(userTrack.isConnecting() && userTrack.isConnectingTimeout(MAX_USER_CONN_TIME) == false){
				TrackLog.e(LOG_TAG, userTrack.mMacAddress + ":handleConnPairedTrack detect iTrack is already connecting.");
				if(mUserWaitConnMacList.size() > 0)
					mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
				return ;
			}
			
			if(mPairedScanCallback.isScanning()){
				mPairedScanCallback.stopBleScan();
			}

			updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
			// When the GATT set-up reports false the connect is retried 100 ms later; the state is
			// already Track_Connecting, so no other action starts in between.
			if(userTrack.initBluetooth4Conn(mBluetoothAdapter) == false){
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						userTrack.startConnect(MAX_USER_CONN_TIME);
					}
				}, 100);
			}
			else {
				userTrack.startConnect(MAX_USER_CONN_TIME);
			}
		}
		else {
			TrackLog.e(LOG_TAG, userTrack.mMacAddress + ":handleConnPairedTrack detect pairing is not stoped.");
		}
	}

	/**
	 * Routes a user device event by reason; events for unknown MACs or for a device still flagged
	 * as pairing are ignored, since the pairing flow handles those.
	 */
	void handlePairedTrackConnChg(ConnectStatusChg chgInfo){
		if(chgInfo == null || chgInfo.mDevMacAddress == null)
			return ;
		
		TrackLog.d(LOG_TAG, String.format("%s handlePairedTrackConnChg receive track chg(stat:%d, reason:%s) CentralState:%s)",
				 chgInfo.mDevMacAddress, chgInfo.mNewStatus, chgInfo.mConnChgType.toString(),
                mCentralConnStatus.toString()));
		
		TIBLEPerperal targetDevice = mUserTrackMap.get(chgInfo.mDevMacAddress);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, String.format("%s handleUserConnChg receive msg(%s) but iTrack not exist",
					chgInfo.mDevMacAddress, chgInfo.mConnChgType.toString()));
			return ;
		}
		
		if(targetDevice.isPairingTrak()){
			TrackLog.e(LOG_TAG, String.format("%s handleUserConnChg found the user iTrack isPairingTrak",
					chgInfo.mDevMacAddress));
			return ;
		}

		switch (chgInfo.mConnChgType) {
		case ETrackConnSuccess:
			handlePairedConnectSuccInd(targetDevice);
			break;

		case ETrackConnError:
			handlePairedConnectErrorInd(targetDevice);
			break;
			
		case ETrackConnAuthFail:
			handlePairedConnectAuthFailInd(targetDevice);
			break;
			
		case ETrackConnTimeout:
		case ETrackQuickConnTimeout:
			handlePairedConnTimeoutInd(targetDevice);
			break;
			
		case ETrackDisconnected:
			handlePairedConnDisconnInd(targetDevice, chgInfo);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Connected devices are next to the phone, so each one's last-lost record is stamped with the
	 * same position and the current time.
	 */
	void saveAllConnectionedTrackGps(double longitude, double latitude, String strAddress){
		long nowTick = System.currentTimeMillis();

		for(TIBLEPerperal targetDevice : mUserTrackMap.values()){
			if(targetDevice.isConnected()){
                mPrefsManager.saveLastLostInfo(targetDevice.getMacAddress(), nowTick, longitude, latitude, strAddress);
            }
		}
	}
	
	public void startGeocodeLocationAddress(String macAddress){
		mTrackDisconnListener.startDisconnLocationGeocoder(macAddress);
	}
	
	/**
	 * A device that has not yet had its quick reconnect gets one after 200 ms with a 12 s timeout,
	 * but only from Idle or Track_Connecting; otherwise the next queued MAC runs after 500 ms or a
	 * rescan is posted after 2 s.
	 */
	void handlePairedConnDisconnInd(TIBLEPerperal targetDevice, ConnectStatusChg chgInfo){
		if(EConnChgReason.ETrackUserManual == chgInfo.mConnChgType ||
				EConnChgReason.ETrackConnStoped == chgInfo.mConnChgType){
			TrackLog.i(LOG_TAG, String.format("%s disconnected by manual, not need to connected again", targetDevice.mMacAddress));
		} else {
			int nReconnectTime = targetDevice.getReconnectTime();
			if(nReconnectTime < 1){
				TrackLog.e(LOG_TAG, String.format("%s handlePairedConnDisconnInd, check for reconnect again(reconnect:%d), state:%s",
						targetDevice.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));
				
				if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
						mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
					targetDevice.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);
					updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
					
					return ;
				}
			}
			
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
				updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			}
			
			if(mUserWaitConnMacList.size() > 0){
				mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
			}
			else {
				sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
			}
		}
	}
	
	/**
	 * Same reconnect-then-queue-then-rescan order as after a disconnect; a timeout during a scan
	 * or pairing skips the quick reconnect and relies on the later rescan.
	 */
	void handlePairedConnTimeoutInd(TIBLEPerperal targetDevice){
		///	Check if need reconnect, when reconnect num < 1, need Reconnect again
		int nReconnectTime = targetDevice.getReconnectTime();
		if(nReconnectTime < 1){
			TrackLog.e(LOG_TAG, String.format("%s handlePairedConnTimeoutInd, check for reconnect again(time:%d), state:%s",
					targetDevice.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));
			
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
					mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
				targetDevice.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);
				updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
				return ;
			}
		}
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		if(mUserWaitConnMacList.size() > 0){
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
		}
		else {
			sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
		}
	}
	
	/**
	 * Reconnects every idle device with start delays 5 s apart, e.g. three devices start at 0,
	 * 5000 and 10000 ms; devices already connected, connecting or reconnecting are skipped, and
	 * the central state is not changed.
	 */
	void startInitTracksReConnect(){
		if(mBluetoothAdapter.isEnabled() == false)
			return;
		
		int nIncStepTime = 0;
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();

			// Only devices with no connection activity are started, so a second call does not
			// double up connects.
			if(targetDevice.isConnected() == false && targetDevice.isConnecting() == false &&
					targetDevice.isReconnecting() == false){
				targetDevice.initBluetooth4Conn(mBluetoothAdapter);
				targetDevice.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, nIncStepTime);
				nIncStepTime += INIT_CONN_INC_TICK_STEP;
				
				TrackLog.e(LOG_TAG, String.format("%s startInitTracksReConnect, check for reconnect again(reconnect:%d)",
						targetDevice.mMacAddress, targetDevice.getReconnectTime()));
			}
		}
	}
	
	/**
	 * Unlike the timeout path, a queued MAC is started before the state is reset, so the state
	 * stays Track_Connecting until handleConnPairedTrack sets it again for that MAC.
	 */
	void handlePairedConnectErrorInd(TIBLEPerperal targetDevice){
		///	Check if need reconnect, when reconnect num < 1, need Reconnect again
		int nReconnectTime = targetDevice.getReconnectTime();
		if(nReconnectTime < 1){
			TrackLog.e(LOG_TAG, String.format("%s handlePairedConnectErrorInd, check for reconnect again(reconnect:%d), state:%s",
					targetDevice.mMacAddress, nReconnectTime, mCentralConnStatus.toString()));
			
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle ||
					mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
				targetDevice.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, QUICK_RECONN_DELAY_MS);
				
				updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
				return ;
			}
		}

		if(mUserWaitConnMacList.size() > 0){
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
			return ;
		}
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
	}

	/**
	 * The next queued device is connected 1 s after a success; with none queued the state returns
	 * to Idle and a rescan runs after 2 s.
	 */
	void handlePairedConnectSuccInd(TIBLEPerperal targetDevice){
		if(mUserWaitConnMacList.size() > 0){
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 1000);
			return ;
		}
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
	}

	/**
	 * The OK listener is set on the button after show(), replacing the default click action that
	 * would dismiss the dialog, so an entry of the wrong length keeps the dialog open.
	 */
	void showInputPasswordDlg(Context context, TIBLEPerperal targetDevice){
		final EditText inputServer = new EditText(context);
		inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.auth_failed_wait_pwd_title, targetDevice.getTrackName()));
		builder.setMessage(getString(R.string.auth_failed_wait_pwd_desc));
		builder.setView(inputServer);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, null);

		final AlertDialog alertDlg = builder.create();
		alertDlg.show();
		alertDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					String strPassword = inputServer.getText().toString().trim();
					// The password must be exactly 6 characters after trimming, e.g. " 123456 " is
					// accepted as "123456"; a valid one is saved to prefs and to the device, and
					// its MAC is put at the head of the queue for a connect 100 ms later.
					if(strPassword.length() != 6)
					{
						Toast.makeText(context, R.string.auth_password_format_error, Toast.LENGTH_SHORT).show();
					}
					else {
						mPrefsManager.saveTrackPassword(targetDevice.getMacAddress(), strPassword);
						targetDevice.setPassword(strPassword);
						alertDlg.dismiss();

						mUserWaitConnMacList.add(0, targetDevice.getMacAddress());
						mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 100);
					}
				}
			}
		);
	}

	/**
	 * The MAC is queued at the head even when unknown, but the connect message is sent only for a
	 * known device; handleConnPairedTrack ignores unknown MACs anyway.
	 */
	public void startForceConnDevice(String deviceAddress){
		mUserWaitConnMacList.add(0, deviceAddress);
		TIBLEPerperal bleDevice = mUserTrackMap.get(deviceAddress);
		if(bleDevice != null) {
			bleDevice.setBlindConnectTag(true);
			mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
		}
	}
	
	/**
	 * In foreground the user is asked for a password and the state returns to Idle without a
	 * rescan, since the dialog queues the retry itself; in background the failure is treated like
	 * any other and scanning continues.
	 */
	void handlePairedConnectAuthFailInd(TIBLEPerperal targetDevice){
		if(AppBackgroundRecord.shareInstance(this).isAppInBackGround() == false){
			showInputPasswordDlg(AppBackgroundRecord.shareInstance(this).getTopContext(), targetDevice);
			
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
				updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			}
			return ;
		}
		
		if(mUserWaitConnMacList.size() > 0){
			mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, 500);
			return ;
		}
		
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		
		sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
	}

	/**
	 * Posts the stop so it runs on the handler thread in order with the other scan messages.
	 */
	public void stopPairedTrackScan(){
		mHandler.sendEmptyMessage(MSG_USER_STOP_SCAN);
	}

	/**
	 * Called when a user scan times out: both branches end in Idle, and devices found during the
	 * scan start connecting at once.
	 */
	void clear4UserScanTimeout(){
		if(mUserWaitConnMacList.size() == 0){
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		else {
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
		}
	}

    /**
     * Used after onWaitAuth; the caller then passes the waiting peripheral to
     * startConnPairingTrack.
     */
    public void setPairingPassowrd(String strNewPassword){
        mPairingScanCallback.mPairingPassword = strNewPassword;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefers, String strKey) {
		// Only the login key matters; any other preference change is ignored.
		if("old_uid".equals(strKey)) {
			boolean bUserLogin = mPrefsManager.validUserLog();
			if (!bUserLogin) {
                TrackLog.v(LOG_TAG, "onSharedPreferenceChanged detected user logout, now clear resorce");
				clearUserTracksInfo();
				stopSelf();
			}
		}
	}
	
	/////////////////////////////////////////////////////////////////////
	///	UI thread Call service
	/////////////////////////////////////////////////////////////////////
	///	Add New Track For User
	public boolean startBleScanForAdd(DeviceType nDeviceType, ScanResultListener scanResultListener) {
		// Returns true when the request was posted, not when the scan started; scan and connection
		// failures reach the listener later through onFailed.
		boolean bRslt;

		if(mBluetoothAdapter == null){
			TrackLog.e(LOG_TAG, "mBluetoothAdapter is null, start ble scan for add failed");
			bRslt = false;
		}
		else if(mBluetoothAdapter.isEnabled() == false){
			TrackLog.e(LOG_TAG, "mBluetoothAdapter is not enable, start ble scan for add failed");
			bRslt = false;
		}
		else {
			this.mScanResultListener = scanResultListener;
			TrackLog.i(LOG_TAG, "startBleScanForAdd receive an command from user to start BLE pair scan");
			
			// The device type is stored on the callback before the message is posted, because the
			// pairing scan and handleConnPairingTrack read it from there.
			if(nDeviceType == DeviceType.DEVICE_LOCKER){
				mPairingScanCallback.mDeviceType = DeviceType.DEVICE_LOCKER;
				mHandler.sendEmptyMessage(MSG_BIND_START_SCAN_LOCKER);
			}
			else {
				mPairingScanCallback.mDeviceType = DeviceType.DEVICE_TRACKER;
				mHandler.sendEmptyMessage(MSG_BIND_START_SCAN_TRACKER);
			}
			bRslt = true;
		}
		
		return bRslt;
	}

	/**
	 * Passes the foreground change on to every user device.
	 */
	private void notifyPerpEnterForeground(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();

			if(targetDevice != null)
				targetDevice.onEnterForeground();
		}
	}

	/**
	 * Resets the failure counter, its window and the per-device fatal errors, then broadcasts the
	 * normal and restart hints so receivers drop any error state shown earlier.
	 */
	private void clearBlueSrvError(){
		mStartScanFailedNum = 0;
		mLastErrorStatTime = System.currentTimeMillis();

		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();
			targetDevice.clearTrackFetalError(false);
		}
		startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null);
		startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_RESTART, null);
		mPushScanFailMsg = false;
	}

	/**
	 * Runs each device's own fatal-error check and turns a connect that has lasted over 90 s into
	 * an ETrackConnTimeout disconnect, which then goes through the usual timeout handling.
	 */
	private void checkConnDeadTracks(boolean bIsBackGround){
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();

			if(targetDevice != null)
			{
				targetDevice.periodCheckTrackFetalError(now, bIsBackGround);
				
				if(targetDevice.isConnectingTimeout(MAX_CONN_DEAD_ACTION_TIMEOUT)){
					TrackLog.e(LOG_TAG, String.format("%s: connection timeout(%d), now force close it",
							targetDevice.mMacAddress, targetDevice.getConnectingTime()));
					targetDevice.sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
				}
			}
		}
	}

	/**
	 * Once every device is connected again, an active scan error broadcast is cleared; otherwise 3
	 * or more failed scan starts raise BLUE_RST_ERROR_TYPE_CENTRAL_SCAN and restart the count.
	 */
	private void peroidCheckCenteralBlueError(long now){
		
		if(allTrackConnected() && mPushScanFailMsg){
			clearCentralStat(now);
			mPushScanFailMsg = false;
			startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_RESTART, null);
		}
		else if(mStartScanFailedNum >= 3){
			TrackLog.e(LOG_TAG, "Detected central blue srv scan error:" + mStartScanFailedNum);
			
			startHintResetBluetooth(BLUE_RST_ERROR_TYPE_CENTRAL_SCAN, null);
			mPushScanFailMsg = true;
			
			clearCentralStat(now);
		}
		
		// Every 15 minutes the count starts again, e.g. 2 failures, then a reset at minute 15,
		// then 1 failure gives a count of 1 and no error broadcast.
		if(now - mLastErrorStatTime > MAX_ERR_STATE_PEROID)
		{
			clearCentralStat(now);
		}
	}
	
	/**
	 * Resets the failure count and starts a new counting window.
	 */
	private void clearCentralStat(long now){
		mStartScanFailedNum = 0;
		mLastErrorStatTime = now;
	}
	
	/**
	 * Asked by a push to look for a device others may hold; a given MAC gets its report tick reset
	 * to 0 so the next sighting passes the interval check at once, while no MAC only drops pending
	 * reports.
	 */
	void checkNeedRescan4Other(String rescanMac){
		if(rescanMac != null){
			TrackLog.i(LOG_TAG, "Rcv req from cloud, Start found lost track:" + rescanMac);
			mPrefsManager.saveFoundTrackLastRptTick(rescanMac, 0);
			mWaitUploadTrackList.remove(rescanMac);
		}
		else {
			mWaitUploadTrackList.clear();
		}
		
		sendRescanMessage(EUserRescanEvent.EScan_For_Others, USER_TRACK_RESCAN_DELAY);
	}
	
	/**
	 * Queues an unknown device for a location report unless one was sent within the interval or
	 * one is already pending, e.g. in foreground a report 3 minutes ago gives 180000 < 300000, so
	 * nothing is queued; the method returns true in every case.
	 */
	boolean addTrackToUnknownList(String targetTrackMac){
		long nowTick = System.currentTimeMillis();
		int nMinInerval = 0;
		
		if(AppBackgroundRecord.shareInstance(this).isAppInBackGround()){
			nMinInerval = MIN_SAME_TRACK_UPLOAD_BK_INTERVAL_MS;
		}
		else {
			nMinInerval = MIN_SAME_TRACK_UPLOAD_FR_INTERVAL_MS;
		}
		
		long nLastUploadTick = mPrefsManager.getFoundTrackLastRptTick(targetTrackMac);
		if(nowTick - nLastUploadTick > nMinInerval && mWaitUploadTrackList.containsKey(targetTrackMac) == false){
			UnknownTrackUploadInfo nxtUploadUnknownTrack = new UnknownTrackUploadInfo();
			nxtUploadUnknownTrack.mMacAddress = targetTrackMac;
			nxtUploadUnknownTrack.mUploadCmp = false;
			nxtUploadUnknownTrack.mLastFoundTick = nowTick;

			mWaitUploadTrackList.put(targetTrackMac, nxtUploadUnknownTrack);
		}
		
		return true;
	}

	/**
	 * One location request serves every pending unknown device; TrackUploadLocationListener
	 * uploads them all when the result arrives.
	 */
	private void handleFoundUnknownTrack(){
		mHandler.removeMessages(MSG_FOUND_UNKNOWN_TRACK);
		if(mLocationMgr.startLocation(mTrackUploadListener, MAX_LOCATION_UNKNOWN_TIMEOUT_MS) == false){
			TrackLog.e(LOG_TAG, "handleFoundUnknownTrack startLocation failed");
		}
	}
	
	/**
	 * Ignores reports for unknown or connected devices and for reports older than the last stored
	 * lost time; in foreground a dialog is shown, in background a notification is posted only for
	 * polled reports, not for push ones.
	 */
	private void handleTrackFoundByOther(FoundTrackInfo found){
		TIBLEPerperal targetDevice = mUserTrackMap.get(found.mMacAddress);
		if(targetDevice != null){
			if(targetDevice.isConnected())
				return ;

			if(mPrefsManager.getLastLostTime(found.mMacAddress) > found.mFoundTime){
				return ;
			}
			
			targetDevice.notifyFoundByOther(found.mFoundLocation, found.mFoundTime);
			if(AppBackgroundRecord.shareInstance(this).isAppInBackGround() == false){
				showTrackFoundDlg(found.mTrackName, found.mFoundTime);
			}
			else if(found.mIsPushMsg == false){
				pushNotifyToUser(found);
			}
			else {
                TrackLog.d(LOG_TAG, "receive found message other state");
			}
		}
	}

	/**
	 * Needs a visible activity as the dialog context; when there is none the report is not shown.
	 */
	void showTrackFoundDlg(String trackName, long foundTick){
		Activity topContext = AppBackgroundRecord.shareInstance(this).getTopContext();
		if(topContext == null)
			return ;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(topContext);
		String strSumarry = getString(R.string.your_track_is_found_by_others_at, trackName, Utils.convertTimeStampToLiteral(foundTick));
		builder.setTitle(trackName);
		builder.setMessage(strSumarry);
		builder.setNegativeButton(R.string.ok, null);
		builder.show();
	}
	
	/**
	 * Rescans only when some device is disconnected and the last user scan started over 60 s ago,
	 * so frequent taps do not restart scanning.
	 */
	public void onUserInteraction() {
		mLastInteractioinTime = System.currentTimeMillis();
		
		if(mPrefsManager.validUserLog() == false){
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
			return ;
		}
		
		if(allTrackConnected() == false){
			if(System.currentTimeMillis() - mPairedScanCallback.getLastScanStartTime() > MIN_INTERFANCE_RESCAN_DISCONN_TIME_MS){
				sendRescanMessage(EUserRescanEvent.EScan_User_Interact, USER_TRACK_RESCAN_DELAY);
                TrackLog.v(LOG_TAG, "onUserInteraction, now call rescan timer");
			}
		}
	}
	
	/**
	 * A low-latency scan already running is left alone; any other scan, or none, is replaced by a
	 * rescan whose mode sendRescanMessage picks for the foreground.
	 */
	public void onEnterForeground(){
		mLastInteractioinTime = System.currentTimeMillis();
		
		if(mPrefsManager.validUserLog() == false){
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
			return ;
		}

		if(allTrackConnected() == false){
			if(mPairedScanCallback.isScanning()){
				if(mPairedScanCallback.getScanMode() != EUserScanMode.EScanLowLatencyMode)
					sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);
			}
			else
				sendRescanMessage(EUserRescanEvent.EScan_Enter_foreground, USER_TRACK_RESCAN_DELAY);
		}

		notifyPerpEnterForeground();
	}

	public void onDeviceEnterForeground(String strDeviceAddress){
		TIBLEPerperal targetDevice = mUserTrackMap.get(strDeviceAddress);
		if(targetDevice != null)
			targetDevice.onEnterForeground();
	}

	public void onDeviceEnterbackground(String strDeviceAddress){
		TIBLEPerperal targetDevice = mUserTrackMap.get(strDeviceAddress);
		if(targetDevice != null)
			targetDevice.onEnterbackground();
	}


	/**
	 * Replaces a low-latency or balanced scan after 1 s; sendRescanMessage reads the background
	 * flag when it runs, so it must already report background here to choose low-power mode and
	 * the background timeout.
	 */
	public void onEnterBackground(){
		if(mPrefsManager.validUserLog() == false){
            TrackLog.v(LOG_TAG, "onUserInteraction user not login, now return");
			return ;
		}

		if(mPairedScanCallback.isScanning() != false){
			EUserScanMode nScanMode = mPairedScanCallback.getScanMode();
			if(nScanMode == EUserScanMode.EScanLowLatencyMode ||
					nScanMode == EUserScanMode.EScanBalanceMode)
				sendRescanMessage(EUserRescanEvent.EScan_Enter_background, 1000);
		}
	}

	/**
	 * Round-robin queue of devices to reconnect directly while background scanning is not allowed;
	 * cleared on every tick that may scan.
	 */
	private final LinkedList<String> mLoopConnTrackMacList = new LinkedList<>();

	/**
	 * Refills the queue only when it is empty, and only with disconnected devices that have tried
	 * to connect before (last start time above 0); a device qualifies when its last attempt is
	 * more than 3 minutes old, and null comes back when none does.
	 */
	private TIBLEPerperal getNextDisconnTrack(){
	    TIBLEPerperal nxtDisConnDevice = null;

		if (mLoopConnTrackMacList.isEmpty()) {
			Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, TIBLEPerperal> entry = it.next();
				TIBLEPerperal nxtDevice = entry.getValue();

				if (nxtDevice.isConnected() == false && nxtDevice.getLastStartConnTime() > 0) {
					mLoopConnTrackMacList.add(nxtDevice.mMacAddress);
				}
			}
		}

		while (mLoopConnTrackMacList.isEmpty() == false){
			String nxtMac = mLoopConnTrackMacList.removeFirst();
			TIBLEPerperal nxtDevice = mUserTrackMap.get(nxtMac);
			if(nxtDevice != null && !nxtDevice.isConnected()
					&& System.currentTimeMillis() - nxtDevice.getLastStartConnTime() > MIN_INTERVAL_RECONN_BACKGROUND){
				nxtDisConnDevice = nxtDevice;
			}
		}

		return nxtDisConnDevice;
	}
	
	/**
	 * Returns true for an empty map, so with no devices the tick uses the all-connected rescan
	 * periods.
	 */
	private boolean allTrackConnected(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();

			if(targetDevice.isConnected() == false){
				return false;
			}
		}
        return true;
	}
	
	/**
	 * Returns true once the ring request was handed to a connected device, not when the device
	 * confirms it.
	 */
	public boolean ringTrackR(String trackMacAddress, boolean posRing){
		TIBLEPerperal targetDevice = mUserTrackMap.get(trackMacAddress);
		if(targetDevice == null){
			return false;
		}

		if(!targetDevice.isConnected())
			return false;
		
		targetDevice.startRing(posRing);
		
		return true;
	}

	/**
	 * The closed flag is saved in prefs only when the device accepted the power-off request.
	 */
	public boolean startTurnOffTrackR(String deviceMac){
		TrackLog.i(LOG_TAG, deviceMac + "turnOffTrackR");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for turnOffTrackR");
			return false;
		}
		
		if(targetDevice.isConnected() == false)
			return  false;

		if(targetDevice.startTurnOffTrackR(3)){
			mPrefsManager.saveClosedTrack(deviceMac, true);
            return true;
        }

        return  false;
	}
	
	public boolean isDevSupportDisconnAlert(String deviceMac){
		TrackLog.i(LOG_TAG, deviceMac + "startLockAlertCfg");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
        return targetDevice != null && targetDevice.isDevSupportDisconnAlert();
	}

    public boolean checkCfgDisconnAlert(String deviceMac){
        TrackLog.i(LOG_TAG, deviceMac + "startLockAlertCfg");
        TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
        return targetDevice != null && targetDevice.checkCfgDisconnAlert();
    }

	/**
	 * Returns 4 for an unknown MAC; any other value comes from the device.
	 */
	public int startCfgMovingAlertCfg(String deviceMac, int nAlert){
		TrackLog.i(LOG_TAG, deviceMac + "startCfgMovingAlertCfg");
		
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for startCfgMovingAlertCfg");
			return 4;
		}

		return targetDevice.startCfgMovingAlertCfg(nAlert);
	}

	/**
	 * Returns 2 for an unknown MAC and 1 for a disconnected device; any other value comes from the
	 * device. startReadMovingHistory uses the same codes.
	 */
	public int startCfgMovingRecordCfg(String deviceMac, int nAlert){
		TrackLog.i(LOG_TAG, deviceMac + "startCfgMovingRecordCfg");

		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for startCfgMovingRecordCfg");
			return 2;
		}

		if(!targetDevice.isConnected())
			return TIBLEPerperal.ERR_DEVICE_NOT_CONNECTED;

		return targetDevice.startCfgMovingRecordCfg(nAlert);
	}

	public int startReadMovingHistory(String deviceMac, int nIndex){
		TrackLog.i(LOG_TAG, deviceMac + "startReadMovingHistory:" + nIndex);

		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for startReadMovingHistory");
			return 2;
		}

		if(!targetDevice.isConnected())
			return TIBLEPerperal.ERR_DEVICE_NOT_CONNECTED;

		return targetDevice.startReadMovingHistory(nIndex);
	}
	
	/**
	 * Only lock devices answer; an unknown MAC fails the instanceof test and returns false.
	 */
	public boolean isAllowedTurnoff(String deviceMac){
		TrackLog.i(LOG_TAG, deviceMac + "startLockAlertCfg");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		
		if(!(targetDevice instanceof TIBLELockPerperal)){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for turnOffTrackR");
			return false;
		}
		
		return ((TIBLELockPerperal)targetDevice).isAllowedTurnoff();
	}
	/**
	 * Only a connected lock can take the auto-lock setting; non-lock devices and unknown MACs
	 * return false.
	 */
	public boolean startCfgAutoLockMode(String deviceMac, boolean autoLockMode){
		TrackLog.i(LOG_TAG, deviceMac + "startLockAlertCfg");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		
		if(!(targetDevice instanceof TIBLELockPerperal)){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for turnOffTrackR");
			return false;
		}
		TIBLELockPerperal lockerDevice = (TIBLELockPerperal)targetDevice;
		if(!lockerDevice.isConnected())
			return false;
		
		return lockerDevice.startCfgAutoLockMode(autoLockMode);
	}
	
	/**
	 * Same checks as startCfgAutoLockMode: only a connected lock takes the request.
	 */
	public boolean startCfgLockUnlock(String deviceMac, eLockStatus lockStatus){
		TrackLog.i(LOG_TAG, deviceMac + "startLockAlertCfg");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		
		if(!(targetDevice instanceof TIBLELockPerperal)){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for turnOffTrackR");
			return false;
		}
		TIBLELockPerperal lockerDevice = (TIBLELockPerperal)targetDevice;
		if(!lockerDevice.isConnected())
			return false;
		
		return lockerDevice.startCfgLockStatus(lockStatus);
	}
	
	/**
	 * The device leaves mUserTrackMap at once, so scans and reconnects no longer touch it, while
	 * its link stays open for 3 s after the unbind request before being closed.
	 */
	public boolean startUnbindTrackR(String deviceMac){
		TrackLog.i(LOG_TAG, deviceMac + ":unbindTrackR");
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.i(LOG_TAG, deviceMac + ":not found for during unbindTrackR");
			return false;
		}

		// The request is sent while the device is still in the map and connected.
		targetDevice.startUnbindTrackR();
		///	Update old error status
		TIBLEPerperal targetCoonectDevice = mUserTrackMap.remove(deviceMac);
		mUserWaitRmvMacList.add(targetCoonectDevice);

		notifyNewTrackUnFetalErr(deviceMac);
		
		// Closes every device queued for removal, including any unbound by other calls in these 3
		// s.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				while(mUserWaitRmvMacList.size() > 0){
					TIBLEPerperal rmvDevice = mUserWaitRmvMacList.remove(0);
					rmvDevice.closeConnection();
				}
			}
		}, 3000);

		return true;
	}
	
	/**
	 * -130 is returned for an unknown MAC; getTrackRSSI returns the same value.
	 */
	public int getRssiLevel(String deviceMac){
		TIBLEPerperal targetDevice =  mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, deviceMac + ":not found for during getRssiLevel");
			return TIBLEPerperal.INVALID_RSSI_LEVEL;
		}
		
		return targetDevice.getRSSILevel();
	}

	/**
	 * 0 is returned for an unknown MAC.
	 */
	public int getBatteryLevel(String deviceMac){
		TIBLEPerperal targetDevice =  mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, deviceMac + ":not found for during getBatteryLevel");
			return TIBLEPerperal.INVALID_BATTERY_LEVEL;
		}

		return targetDevice.getBatteryLevel();
	}
	
	/**
	 * true starts and false stops the device's periodic RSSI read; only an unknown MAC returns
	 * false.
	 */
	public boolean startReadRssiRepeat(boolean bStart, String deviceMac){
		TIBLEPerperal targetDevice =  mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, deviceMac + ":not found for during startReadRssiRepeat");
			return false;
		}
		
		if(bStart)
			targetDevice.startPeriodReadRSSI();
		else
			targetDevice.stopPeriodReportRSSI();
		return true;
	}
	
	/**
	 * Returns null for an unknown MAC; callers must check it.
	 */
	public TIBLEPerperal getDeviceByMac(String deviceMac){
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, deviceMac + ":not found for during startReadRssiRepeat");
			return null;
		}
		
		return targetDevice;
	}
	
	/**
	 * The password change is only sent to a connected device.
	 */
	public boolean startCfgChgPwd(String deviceMac,  String oldPwd, String newPwd){
		TIBLEPerperal targetDevice = mUserTrackMap.get(deviceMac);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, deviceMac + ":not found for during startReadRssiRepeat");
			return false;
		}
		
		if(targetDevice.isConnected() == false){
			return false;
		}
		
		return targetDevice.startCfgPassword(oldPwd, newPwd);
	}
	
	/**
	 * The same call declares a device lost or revokes that, depending on isDoDeleare.
	 */
	public boolean startDeclareLost(boolean isDoDeleare, String strDeviceAddress, Activity activity){
		TIBLEPerperal targetDevice = mUserTrackMap.get(strDeviceAddress);
		if(targetDevice == null){
			TrackLog.e(LOG_TAG, strDeviceAddress + ":not found for during startDeclareLost");
			return false;
		}
		
		if(isDoDeleare){
			return targetDevice.startDeclareLost(activity);
		}
		else {
			return targetDevice.startRevokeDeclareLost(activity);
		}
	}
	
	/**
	 * The getAddingDevice* methods read from the just-paired device before addPairTrackSuccess
	 * clears it; with no such device they return null, 0 or 2.
	 */
	public String getAddingDeviceAddress(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.mMacAddress;
		return null;
	}
	
	public int getAddingDeviceMovingAlertCfg(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getMovingAlertCfg();
		return 2;
	}

	public int getAddingDeviceMovingRcdCfg(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getMovingRcdCfg();
		return 2;
	}

	public int getAddingDeviceDisconnAlmCfg(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getDisconnAlarmCfg();
		return 2;
	}
	
	public String getAddingDevicePassword(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getPassword();
		return null;
	}
	
	public int getAddingDeviceVersion(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getHardVersion();
		return TIBLEPerperal.INVALID_VERSION;
	}

	public int getAddingDeviceCapibility(){
		if(mPairSuccBlePerp != null)
			return mPairSuccBlePerp.getCapibility();
		return 0;
	}

	public boolean startDownloadMusic(String strDeviceAddress, byte[] buff, int buflen, int nLastDownloadRslt, int nLastSuccPartNum){
		TIBLEPerperal targetDevice = mUserTrackMap.get(strDeviceAddress);
		if(targetDevice != null){
			return targetDevice.startDownloadMusic(buff, buflen, nLastDownloadRslt, nLastSuccPartNum);
		}

		return false;
	}

	private void notifyScanSuccess(){
		if(mScanResultListener != null)
			mScanResultListener.onSuccess();
		else {
            TrackLog.e(LOG_TAG, "mScanResultListener is null in notifyScanSuccess()");
        }
	}

	/**
	 * Must be called after pairing succeeded and the app has stored the new device in prefs, since
	 * its name is read from the stored record; the device then joins mUserTrackMap and switches to
	 * the user role, and the listener is dropped in every case.
	 */
	public void addPairTrackSuccess(){
		if(mPairSuccBlePerp != null){
			TrackLog.d(LOG_TAG, String.format("addPairTrackSuccess receive an Track added from User(CenteralState:%s)", mCentralConnStatus.toString()));

			mUserTrackMap.put(mPairSuccBlePerp.mMacAddress, mPairSuccBlePerp);
			TrackR targetTrackinfo = mPrefsManager.getTrack(mPairSuccBlePerp.mMacAddress);

			// A copy of the stored name is given to the device.
			mPairSuccBlePerp.setTrackName(new String(targetTrackinfo.getTrackName()));
			mPairSuccBlePerp.startChgToUserTrack();
			mPairSuccBlePerp = null;
		}

		mScanResultListener = null;
	}

	/**
	 * Undoes pairing at any stage; after a success the state is already Idle, so the last branch
	 * closes the held mPairSuccBlePerp.
	 */
	public void cancelPairingAction(){
		TrackLog.d(LOG_TAG, String.format("cancelPairingTrack receive an cancel pair command from User(CenteralState:%s)",
                mCentralConnStatus.toString()));

		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning){
			TrackLog.d(LOG_TAG, String.format("cancelPairingTrack stop pairing scan(CenteralState:%s)",
					mCentralConnStatus.toString()));
			mPairingScanCallback.stopBleScan();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
		else if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting){
			cancelPairingTrackConnecting();
			mBindingWaitConnMacList.clear();
			mBinddingTrackMap.clear();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
			
			if(mPairSuccBlePerp != null){
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
		}
		else {
			// Outside scanning and connecting, leftover connections and the paired device are
			// closed without changing the state.
			cancelPairingTrackConnecting();
			mBindingWaitConnMacList.clear();
			mBinddingTrackMap.clear();
			
			if(mPairSuccBlePerp != null){
				mPairSuccBlePerp.closeConnection();
				mPairSuccBlePerp = null;
			}
		}
		
		mScanResultListener = null;
	}
	
	/**
	 * On a sleep-time change only devices whose getConnectionState() returns 6 are asked to check
	 * their sleep setting.
	 */
	private void checkUpdateAllSleepTimeTrack(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal nxtTrack = entry.getValue();
			if(nxtTrack.getConnectionState() == TIBLEPerperal.EUser_Track_Connected){
				nxtTrack.checkSleepCfgChange();
			}
		}
	}
	
	/**
	 * Receives the power-save flag from the tick; in power-save mode the lost-position query runs
	 * every 40 minutes, otherwise every 5, and covers devices whose getConnectionState() returns
	 * 2.
	 */
	private void QuyLostTrackTimer(Boolean bIsBackGround, long now){
		int nMinInterval;
		if(bIsBackGround){
			nMinInterval = MAX_POWER_SAVE_MODE_QUY_DECLARE_INTERVAL;
		}
		else {
			nMinInterval = MAX_NOPOWER_SAVE_MODE_QUY_DECLARE_INTERVAL;
		}
		
		// The query time is stamped even when no device matched, so the next check waits the full
		// interval.
		if(now - mLastQuyLostTime > nMinInterval){
			Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, TIBLEPerperal> entry = it.next();
				TIBLEPerperal nxtTrack = entry.getValue();
				if(nxtTrack.getConnectionState() == TIBLEPerperal.EUser_Track_DeclareLost){
					featchDeclareLostTrackGps(nxtTrack.mMacAddress);
				}
			}
			
			mLastQuyLostTime = now;
		}
	}
	
	
	/**
	 * The network query runs on its own thread; a valid result goes back to the handler as
	 * MSG_TRACK_FOUND_BY_OTHER, so the device state is updated on the main thread.
	 */
	private void featchDeclareLostTrackGps(final String strMacID){

		new Thread(){
			@Override  
		     public void run() {
				FetchLostLocationCommand fetchLostLocCmd = new FetchLostLocationCommand(getApplicationContext(), strMacID); 
				fetchLostLocCmd.execTask();
				if(fetchLostLocCmd.success()){
					try {
						TrackLog.d(LOG_TAG, "fetch lost track's location success.");
						Location nxtLocation = new Location(LocationManager.NETWORK_PROVIDER);
						nxtLocation.setLatitude(fetchLostLocCmd.getLatitude());
						nxtLocation.setLongitude(fetchLostLocCmd.getLongitude());
						
						long nLostTick = fetchLostLocCmd.getLostTime();
						long now = System.currentTimeMillis();
						// A lost time more than 1 hour in the future is rejected as bad data.
						if(nLostTick > now + 1000 * 60 * 60){
                            TrackLog.d(LOG_TAG, "fetch lost track's location format error." + nLostTick);
							return ;
						}

						long nOldLostTime = mPrefsManager.getLastLostTime(strMacID);
						// -1 means no lost time; only a time newer than the stored one with a
						// valid position is reported, e.g. stored 1000 and fetched 900 is dropped.
						if(nLostTick != -1 && nLostTick > nOldLostTime && Utils.isLocationValid(nxtLocation))
						{
							FoundTrackInfo trackInfo = new FoundTrackInfo();
							trackInfo.mTrackName = getTrackName(strMacID);
							trackInfo.mFoundLocation = nxtLocation;
							trackInfo.mMacAddress = strMacID;
							trackInfo.mFoundTime = nLostTick;
							trackInfo.mIsPushMsg = false;
							
							Message foundMsg = mHandler.obtainMessage(MSG_TRACK_FOUND_BY_OTHER);
							foundMsg.obj = trackInfo;
							mHandler.sendMessage(foundMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		     }
		}.start();
	}
	
	
	/**
	 * Uses one fixed notification id, so a newer found-by-others report replaces the older one;
	 * tapping opens FoundByOthersActivity with the MAC and the found time as text.
	 */
	private void pushNotifyToUser(FoundTrackInfo foundInfo){
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_NET_SEARCH_ID);
        builder.setContentTitle(getString(R.string.track_hint_app));
        String strFoundTime = Utils.convertTimeStampToLiteral(foundInfo.mFoundTime);
        String strMesage = getString(R.string.your_track_is_found_by_others_at, foundInfo.mTrackName, strFoundTime);
        builder.setContentText(strMesage);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        TrackLog.d(LOG_TAG, foundInfo.mMacAddress + ":fetch lost track's location by other success." + strFoundTime);
        	
        Intent nIntent = new Intent(this, FoundByOthersActivity.class);
        nIntent.putExtra("track_address", foundInfo.mMacAddress);
        nIntent.putExtra("track_time", strFoundTime);
        
        PendingIntent pNtfIntent = PendingIntent.getActivity(this, 0, nIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pNtfIntent);

        mNotificationManager.notify(NOTIFICATION_ID_TRACK_FOUND_BY_OTHERS, builder.build());
	}

	/**
	 * Unknown MAC returns false, a lock asks the device, and every other device may be turned off.
	 */
	public boolean canTurnoff(String targetDeviceMac){
		TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

		if(targetDevice == null){
			return false;
		}
		if(targetDevice instanceof TIBLELockPerperal){
			return ((TIBLELockPerperal)targetDevice).isAllowedTurnoff();
		}

		return true;
	}

	public boolean isPasswordCorrect(String targetDeviceMac){
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return false;
        }

        return targetDevice.isPasswordCorrect();
	}

	//////////////////////////////////////////////
    ///	User interface
    //////////////////////////////////////////////

    public boolean isTrackActivate(String targetDeviceMac){
        // A device counts as active while connected or still connecting.
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return false;
        }

        if(targetDevice.isConnected() || targetDevice.isConnecting())
            return true;
        else
            return false;
    }

    public boolean isTrackConnected(String targetDeviceMac){
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return false;
        }

        return targetDevice.isConnected();
    }

    public boolean startReadBattery(String targetDeviceMac)
    {
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return false;
        }

        return targetDevice.readBattery();
    }

    public boolean isTrackConnecting(String targetDeviceMac){
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return false;
        }

        return targetDevice.isConnecting();
    }

	public boolean isMovingAlertSupport(String targetDeviceMac){
		TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

		if(targetDevice == null){
			return false;
		}

		return targetDevice.isMovingAlertSupport();
	}

    /**
     * Returns 3 for an unknown MAC; otherwise the device's own state value.
     */
    public int getTrackStatus(String targetDeviceMac){
        TIBLEPerperal targetDevice = mUserTrackMap.get(targetDeviceMac);

        if(targetDevice == null){
            return TIBLEPerperal.EUser_Track_Disconnected;
        }

        return targetDevice.getConnectionState();
    }
	
	/**
	 * Non-lock devices and unknown MACs report unlocked.
	 */
	public eLockStatus getLockstatus(String targetDeviceMac){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
		if(iTargetDevice instanceof TIBLELockPerperal)
		{
			return ((TIBLELockPerperal)iTargetDevice).getLockStatus();
		}
		else
			return eLockStatus.E_LOCKER_STATUS_UNLOCKED;
	}
	
	/**
	 * Passes the lock status straight to a lock device; non-lock devices and unknown MACs return
	 * false.
	 */
	public boolean startLockLocker(String deviceMac, eLockStatus lockStatus){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(deviceMac);
		if(iTargetDevice instanceof TIBLELockPerperal)
		{
			return ((TIBLELockPerperal)iTargetDevice).startCfgLockStatus(lockStatus);
		}
		
		return false;
	}
	
	public boolean isLockDisable(String targetDeviceMac){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return false;
        if(iTargetDevice instanceof TIBLELockPerperal)
        {
            return ((TIBLELockPerperal)iTargetDevice).isDeviceDisableLocked();
        }
        return false;
	}

	public void setTrackName(String targetDeviceMac, String newTrackName){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return ;
        iTargetDevice.setTrackName(newTrackName);
	}

	/**
	 * Returns an empty name for an unknown MAC, so found-by-others reports for such devices still
	 * carry a non-null name.
	 */
	public String getTrackName(String targetDeviceMac){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return "";
        return iTargetDevice.getTrackName();
	}
	
	public int getTrackRSSI(String targetDeviceMac){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return TIBLEPerperal.INVALID_RSSI_LEVEL;
        return iTargetDevice.getRSSILevel();
	}

	public int getHardwareVersion(String targetDeviceMac){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return TIBLEPerperal.INVALID_VERSION;
        return iTargetDevice.getHardVersion();
	}

    ///////////////////////////////////////////////////////////////////////////////

    private final IBinder mBinder = new LocalBinder();

    /**
     * Local binding: a client casts the IBinder from onBind to LocalBinder and calls the service's
     * public methods directly on its own thread.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
	    return super.onUnbind(intent);
    }

    /**
     * Broadcasts a per-device connection error so receivers can suggest restarting Bluetooth.
     */
    public void notifyNewTrackFetalErr(String targetDeviceMac){
        startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, targetDeviceMac);
    }

    /**
     * The broadcast depends only on the devices still in mUserTrackMap: the first one still in
     * fatal error is reported, otherwise the normal state.
     */
    public void notifyNewTrackUnFetalErr(String targetRemoveDeviceMac){
        String strDeviceAddress = null;

        Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, TIBLEPerperal> entry = it.next();
            TIBLEPerperal targetDevice = entry.getValue();
            if(targetDevice.isTrackFetalErr()){
                strDeviceAddress = targetDevice.mMacAddress;
                break;
            }
        }

        if(strDeviceAddress != null)
            startHintResetBluetooth(BLUE_RST_TRACK_CONN_ERR, strDeviceAddress);
        else
            startHintResetBluetooth(BLUE_RST_TRACK_CONN_NORMAL, null);
    }

	public void setTakePictureMode(String targetDeviceMac, boolean bTakePicture){
		TIBLEPerperal iTargetDevice = mUserTrackMap.get(targetDeviceMac);
        if(iTargetDevice == null)
            return ;
        iTargetDevice.setTakePictureMode(bTakePicture);
	}

	/**
	 * A push carries the MAC, longitude in INTENT_EXTRA_DATA1 and latitude in INTENT_EXTRA_DATA2
	 * as floats, and the lost time in INTENT_EXTRA_DATA with -1 meaning none.
	 */
	private void receiveFcmNotifyFoundNtf(Intent nIntent){
		String strDeviceAddress = nIntent.getStringExtra(BluetoothLeService.INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
		float nLongitude = nIntent.getFloatExtra(BluetoothLeService.INTENT_EXTRA_DATA1, 0);
		float nLatitude = nIntent.getFloatExtra(BluetoothLeService.INTENT_EXTRA_DATA2, 0);
		long nLostTime = nIntent.getLongExtra(BluetoothLeService.INTENT_EXTRA_DATA, -1);

		TrackLog.e(LOG_TAG, String.format("receive lost track's location push message, mac:%s, lat:%f, log:%f, time:%d.",
				strDeviceAddress, nLatitude, nLongitude, nLostTime));

		// A report needs a MAC, a valid position and a lost time, and is used only while the
		// device is declared lost.
		if(strDeviceAddress != null && Utils.isLocationValid(nLongitude, nLatitude)
				&& nLostTime != -1)
		{
			if(mPrefsManager.isDeclaredLost(strDeviceAddress) == false){
                TrackLog.e(LOG_TAG, String.format("receive lost track's push but not declare, mac:%s, lat:%f, log:%f, time:%d.",
                        strDeviceAddress, nLatitude, nLongitude, nLostTime));
				return ;
			}
			
			Location nxtLocation = new Location(LocationManager.NETWORK_PROVIDER);
			nxtLocation.setLatitude(nLatitude);
			nxtLocation.setLongitude(nLongitude);

			FoundTrackInfo trackInfo = new FoundTrackInfo();
			trackInfo.mTrackName = getTrackName(strDeviceAddress);
			trackInfo.mFoundLocation = nxtLocation;
			trackInfo.mMacAddress = strDeviceAddress;
			trackInfo.mFoundTime = nLostTime;
			trackInfo.mIsPushMsg = true;
			
			// Sent 1 s later through the handler and marked as a push, so in background no second
			// notification is posted for it.
			Message foundMsg = mHandler.obtainMessage(MSG_TRACK_FOUND_BY_OTHER);
			foundMsg.obj = trackInfo;
			mHandler.sendMessageDelayed(foundMsg, 1000);
		}
		else {
            TrackLog.e(LOG_TAG, String.format("receive an invalid location push message, mac:%s, lat:%f, log:%f, time:%d.",
                    strDeviceAddress, nLatitude, nLongitude, nLostTime));
		}
	}

	/**
	 * The title is the device name, a space and the event text; disconnect and move notices add
	 * the MAC to mDisconnNtfSet, and a connected notice is shown only for a MAC taken out of that
	 * set.
	 */
	public void pushNotify2User(String targetDeviceMac, EPushNotifyType nPushType)
	{
		String strDeviceName = getTrackName(targetDeviceMac);

		if (strDeviceName != null)
		{
			String title = strDeviceName +  " ";
			if (nPushType == EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED)
			{
				title += getString(R.string.TrackHasDisconnected);
				mDisconnNtfSet.add(targetDeviceMac);
				pushNotification(title, NOTIFICATION_ID_TRACK_DISCONNECTED);
			}
			else if(nPushType == EPushNotifyType.E_PUSH_NOTIFY_MOVING)
			{
				title += getString(R.string.TrackHasMoved);
				mDisconnNtfSet.add(targetDeviceMac);
				pushNotification(title, NOTIFICATION_ID_TRACK_MOVED);
			}
			else if(nPushType == EPushNotifyType.E_PUSH_NOTIFY_CONNECTED){
				// The connected notice reuses the disconnect notification id, so it replaces the
				// earlier disconnect notice.
				if(mDisconnNtfSet.remove(targetDeviceMac)){
					title += getString(R.string.TrackHasConnected);
                    pushNotification(title, NOTIFICATION_ID_TRACK_DISCONNECTED);
				}
			}
			else if (nPushType == EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS)
			{
				title += getString(R.string.TrackhasCalling);
                pushNotification(title, NOTIFICATION_ID_TRACK_KEYPRESS);
			}

			if(nPushType == EPushNotifyType.E_PUSH_NOTIFY_LOW_BATTERY)
			{
				title += getString(R.string.low_battery_notification);
				pushNotification(title, NOTIFICATION_ID_LOW_BATTERY);
			}
		}
	}

	/**
	 * MACs with a disconnect or move notice shown and no connected notice since.
	 */
	private final Set<String> mDisconnNtfSet = new HashSet<>(5);
	private String mLastDisconnTrackMac;
	/**
	 * 0 makes the first tick run the sync check.
	 */
	private long mLastCheckSyncedTime = 0;

	/**
	 * Alerts once for the whole batch: the newest queued disconnect is used and the list is
	 * cleared, e.g. two devices dropping within 800 ms give one alert naming the second; the tone
	 * plays only when vibration-only alerts are off.
	 */
	private synchronized void handleDisconnAlert(){
        if(mWaitAlertTrackList.isEmpty() == false){
			WaitAlertTrackInfo nxtAlertInfo = mWaitAlertTrackList.getLast();

			if(mPrefsManager.getVibrationNtf() == false){
				AlertPlayer.singleInstance(this).playAlertSound(mPrefsManager.getAlertTime(), mPrefsManager.getAlertToneFileName());
            }

            // Clearing here means any other MSG_DISCONN_DELAY_ALERT still pending finds the list
            // empty and does nothing.
            mWaitAlertTrackList.clear();
			
			pushNotify2User(nxtAlertInfo.mMacAddress, EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
		}
	}
	
	/**
	 * Runs when Wi-Fi disconnects, so each device can check its own delayed safe-zone alert.
	 */
	void checkNeedDelayAlert(){
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();
			
			targetDevice.checkNeedLeaveSafeZoneDelayAlert();
		}
	}
	
	/**
	 * Rebuilds everything only when the stored id set differs from the map; the teardown closes
	 * every connection and clears all queues before the devices are read again.
	 */
	private void reInitUserTrackInfo(){
		if(!checkIfTracksCfgChg()){
            TrackLog.i(LOG_TAG, "Detected cfg data is not change, not need renew");
			return ;
		}
		
        TrackLog.w(LOG_TAG, "Detected cfg data has change, not renew data");
		clearUserTracksInfo();
		initUserTracksInfo();
	}

	/**
	 * Runs on the main thread; Bluetooth on/off goes through the handler in order with other
	 * messages, while the other actions run inline.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
        	
			if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
			{
				// STATE_OFF is the default when the extra is absent; the turning-on and
				// turning-off states are ignored.
				int nState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if(nState == BluetoothAdapter.STATE_ON){
                    TrackLog.d(LOG_TAG, "Detected Blue tooth is turn on, now start scan iTrack");
					Message nBlueMsg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);
					nBlueMsg.obj = Boolean.valueOf(true);
					mHandler.sendMessage(nBlueMsg);
				}
				else if(nState == BluetoothAdapter.STATE_OFF)
				{
                    TrackLog.e(LOG_TAG, "Blue tooth is off, now cancel pending action: connecting, alerting");
					Message nBlueMsg = mHandler.obtainMessage(MSG_BLUE_SRV_CHANGE);
					nBlueMsg.obj = Boolean.valueOf(false);
					mHandler.sendMessage(nBlueMsg);
				}
			}
			else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);  
		        NetworkInfo.State nState = networkInfo.getState();
		        if(nState.equals(NetworkInfo.State.DISCONNECTED)){
                    checkNeedDelayAlert();
                }
			}
			else if(ACTION_DISCONN_DELAY_ALERT.equals(intent.getAction())){
                TrackLog.i(LOG_TAG, "receive disconn alert action in alarm receiver");
				// The alarm path removes the pending handler message so the alert is not handled
				// twice.
				mHandler.removeMessages(MSG_DISCONN_DELAY_ALERT);
				handleDisconnAlert();
			}
			else if(ACTION_USER_LOGOUT.equals(intent.getAction())){
                clearUserTracksInfo();
                stopSelf();
			}
            else if("user_tracks_fetched_done".equals(intent.getAction()) ||
					ACTION_USER_LOG_DIRECT_DONE.equals(intent.getAction())){
            	
            	TrackLog.i(LOG_TAG, "receiver renew command, now renew iTrack:" + intent.getAction());

				// A refresh with no valid login stops the service instead of loading devices.
				if(mPrefsManager == null || mPrefsManager.validUserLog() == false){
					TrackLog.e(LOG_TAG, "Error, user not login in");
					stopSelf();
					return ;
				}
                reInitUserTrackInfo();
            }
			else if(ACTION_RCV_OTH_FOUND_NTF.equals(intent.getAction()))
			{
				TrackLog.i(LOG_TAG, "receiver other found track ntf:" + intent.getAction());

				receiveFcmNotifyFoundNtf(intent);
			}
			else if(ACTION_RCV_SCAN_OTH_TRACK_NTF.equals(intent.getAction())){
				TrackLog.i(LOG_TAG, "receiver need rescan, now start scan:" + intent.getAction());
				String targetMac = intent.getStringExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS);
				checkNeedRescan4Other(targetMac);
			}
			
			else if("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_FORE_GROUND".equals(intent.getAction())){
				TrackLog.i(LOG_TAG, "app action enter foreground:" + intent.getAction());
				onEnterForeground();
			}
			else if("com.mivevex.le.AppBackgroundRecord.ACTION_ENTER_BACK_GROUND".equals(intent.getAction())){
				TrackLog.i(LOG_TAG, "receiver backround message:" + intent.getAction());
				onEnterBackground();
			}
			else if("com.mivevex.le.AppBackgroundRecord.ACTION_ON_USER_INTERACTION".equals(intent.getAction())){
				onUserInteraction();
			}
			else if(ACTION_SLEEP_TIME_CHG_NTF.equals(intent.getAction())){
				checkUpdateAllSleepTimeTrack();
			}
        }
    };
	
	/**
	 * Cleans up in reverse of onCreate; mIntentFilter is non-null only when the receiver was
	 * registered, and the stop broadcast is sent only while a user is still logged in.
	 */
	@Override
	public void onDestroy() {
        TrackLog.e(LOG_TAG, "Bluetooth services onDestory, now quit services");
		super.onDestroy();
		
		if(mPrefsManager != null)
			mPrefsManager.removePrefsListener(this);

		if(mIntentFilter != null)
		{
			unregisterReceiver(mReceiver);
			mIntentFilter = null;
		}
		
        clearUserTracksInfo();
		// The tick, rescans and other pending messages die with the service.
		mHandler.removeCallbacksAndMessages(null);
		// Foreground mode is left only when background running is allowed in prefs.
		if(mPrefsManager.isAllowedBkgRunning() == true)
			stopForeground(true);
		
		if(mPrefsManager.validUserLog())
			sendBroadcast(new Intent("com.mivevex.app3.ServiceStopped"));
		
		((TrackRApplication)getApplication()).setBleServiceStop();
	}
	
	/**
	 * The first tick is not sent here: startRepeatCallbackTimer only records the period, and the
	 * MSG_BKG_CALL_TIMER loop begins when onStartCommand calls repeatTimerCallback.
	 */
	private boolean initUserTracksInfo(){
		if(readTrackFromDb() == false) {
            TrackLog.w(LOG_TAG, "readTrackFromDb failed");
            return false;
        }

		// Both scan callbacks are built only after the devices load, so when readTrackFromDb fails
		// they stay null.
		mPairingScanCallback = new BluetoothBindScanCallback("BindScan");
		mPairingScanCallback.init();
		mPairedScanCallback = new BluetoothUserScanCallback("UserScan");
		mPairedScanCallback.init();

		mLastQuyLostTime = 0;
		mLastCentralConnStatusChgTime = 0;
		mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;
		
		// Zeroed first so the period below always counts as changed.
		mRepeatTimerPeriod = 0;
		startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);
		
		// First user scan 2 s after the devices are loaded.
		sendRescanMessage(EUserRescanEvent.EScan_User_App_init, USER_TRACK_RESCAN_DELAY);
        TrackLog.w(LOG_TAG, "Init all user track resource info complete");

		return true;
	}
	
	/**
	 * Stops the alarm, scans and all connections, then empties every queue and map; the scan
	 * callbacks stay allocated for a later initUserTracksInfo.
	 */
	private void clearUserTracksInfo(){
		stopRepeatAlarmTimer();

		// The scan callbacks exist only once onCreate has loaded the devices.
		if(mPairedScanCallback != null){
			mPairedScanCallback.clear();
			mPairingScanCallback.clear();
			
			cancelPairedTrackConnecting();
			cancelPairingTrackConnecting();
		}

		mUserTrackMap.clear();
		mUserWaitConnMacList.clear();
		mTrackDisconnListener.clear();
		mWaitUploadTrackList.clear();
		mWaitAlertTrackList.clear();
		mBinddingTrackMap.clear();
		mBindingWaitConnMacList.clear();
		mPairSuccBlePerp = null;
		
		mStartScanFailedNum = 0;
		mLastErrorStatTime = 0;

		// Set directly so the cleanup leaves no watchdog timestamp behind.
		mCentralConnStatus = ECentralBlueState.ECentral_Dev_Idle;
        TrackLog.w(LOG_TAG, "Clear all user track resource info complete");
	}

	/**
	 * Only runs when the app is set to the foreground service type; if app notifications are off
	 * the user is warned, though the service still goes to the foreground.
	 */
	public void goForeground(String strTitle){
		if(((TrackRApplication)getApplicationContext()).getBleServiceType() != TrackRApplication.SRV_TYPE_FORGROUND){
			return ;
		}
		boolean bAppNtfOn = mNotificationManager.areNotificationsEnabled();
		if(bAppNtfOn == false){
			Utils.toastShow(this, getString(R.string.app_notify_channel_close));
		}

		// Newer phones get the connected-device foreground type; older ones start it without a type.
		if(Utils.isQPhone()){
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

			Notification notification = new Notification.Builder(this, CHANNEL_APP_RUNNING_ID)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(strTitle)
					.setSmallIcon(R.drawable.ble_service_running)
					.setContentIntent(pendingIntent)
					.build();
			startForeground(0x01, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
		} else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(BluetoothLeService.this, CHANNEL_APP_RUNNING_ID).setTicker(strTitle)
                    .setSmallIcon(R.drawable.ble_service_running)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.track_hint_app))
                    .setContentText(strTitle).build();
			startForeground(0x01, notification);
		}
    }
	
	/**
	 * The notification type doubles as its id, so each kind has one slot and a new notice of that
	 * kind replaces the old one; tap and dismiss both carry the type.
	 */
	public void pushNotification(String strTitle, int nNotificationType) {

		Notification.Builder builder = new Notification.Builder(this, CHANNEL_APP_NTF_ID);
		builder.setContentTitle(getString(R.string.track_hint_app));
		builder.setContentText(strTitle);
		builder.setSmallIcon(R.drawable.ble_connection_ntf);
		builder.setDefaults(Notification.DEFAULT_ALL);//声音，闪光等
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);

		Intent intentResult = new Intent(this, MainActivity.class);
		intentResult.putExtra("type", nNotificationType);
		// The type is the request code too: intents differing only in extras would share one
		// PendingIntent, and every tap and delete would carry the first type.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, nNotificationType, intentResult, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);

		// Dismissing the notice sends NotificationCancelReceiver a broadcast with the same type.
		Intent intentCancel = new Intent(this, NotificationCancelReceiver.class);
		intentCancel.setAction("notification_cancelled");
		intentCancel.putExtra("type", nNotificationType);
		PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(this, nNotificationType, intentCancel, PendingIntent.FLAG_IMMUTABLE);
		builder.setDeleteIntent(pendingIntentCancel);

		mNotificationManager.notify(nNotificationType, builder.build());
	}

	public void startBackgroundTimer(String timerAction, int nDuration){
	}

	/**
	 * Each background disconnect is queued and arms one message 800 ms later; several disconnects
	 * in that window end up in one alert through handleDisconnAlert.
	 */
	public void addBackgroundDisconnAlertTimer(String strMacAddress){
		long now = System.currentTimeMillis();
		WaitAlertTrackInfo nxtAlertInfo = new WaitAlertTrackInfo();
		nxtAlertInfo.mMacAddress = strMacAddress;
		nxtAlertInfo.mDisConnTick = now;
		mWaitAlertTrackList.add(nxtAlertInfo);

		mHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT, 800);
		TrackLog.i(LOG_TAG, String.format("start an delay background alert timer, delay time:%d", TRACK_ALERT_DELAY_TIME_MS));
	}

	/**
	 * Removes the first pending alert for the MAC so a quick reconnect inside the 800 ms window
	 * raises none; returns true when one was pending.
	 */
	public boolean removeBackgroundDisconnAlertTrack(String strMacAddress){
		mNotificationManager.cancel(strMacAddress, NOTIFICATION_ID_TRACK_DISCONNECTED);

		Iterator<WaitAlertTrackInfo> it = mWaitAlertTrackList.iterator();
		while(it.hasNext()){
			if(it.next().mMacAddress.equals(strMacAddress)){
				it.remove();
				return true;
			}
		}

		return false;
	}

	/**
	 * Marks the MAC as waiting and asks for one location result with a 30 s timeout; every MAC
	 * marked before the result arrives gets the same position.
	 */
	public void startDisconnLocation(String strMacAddress){
		mTrackDisconnListener.addLocationTrack(strMacAddress);
		TrackLog.i(LOG_TAG, "startLocation for disconnection tracker");

		if(mLocationMgr.startLocation(mTrackDisconnListener, MAX_LOCATION_TIMEOUT_MS) == false){
			TrackLog.e(LOG_TAG, "start handleConnDisconnInd failed");
		}
		else {
			TrackLog.d(LOG_TAG, "start handleConnDisconnInd location for iTrack:" + strMacAddress);
		}
	}
	
	/**
	 * Rebuilds the PendingIntent with the same action and request code, which cancels a matching
	 * alarm if one was set.
	 */
	public void cancelBackgroundTimer(String timerAction){
		TrackLog.v(LOG_TAG, String.format("cancelBackgroundTimer, timer:%s", timerAction));
		Intent nBkgIntent = new Intent(timerAction);
		PendingIntent pDisconnIntent = PendingIntent.getBroadcast(this, 0, nBkgIntent, PendingIntent.FLAG_IMMUTABLE);

		mAlarmManager.cancel(pDisconnIntent);
	}

	/**
	 * Lengthens the period by 4 s per power-save tick, capped at 150 s, e.g. 45000 becomes 49000.
	 */
	public void startRepeatCallbackTimerInc(boolean bIsBackGround){
		startRepeatCallbackTimer(Math.min(SLOW_SRV_TIMER_PERIOD, mRepeatTimerPeriod + BACKGROUND_SCAN_PERIOD_DEC_STEP), bIsBackGround);
	}
	
	/**
	 * Only records the new period; repeatTimerCallback uses it when it reschedules
	 * MSG_BKG_CALL_TIMER.
	 */
	public void startRepeatCallbackTimer(int nTimerPeriod, boolean isServiceStart){
		int nOldPeroid = mRepeatTimerPeriod;
		if(nOldPeroid != nTimerPeriod){
			mRepeatTimerPeriod = nTimerPeriod;
			TrackLog.e(LOG_TAG, String.format("startRepeatAlarmTimer, chage timer from:%d peroid to :%d", nOldPeroid, mRepeatTimerPeriod));
		}
	}

	/**
	 * Cancels any alarm for the repeat action and zeroes the period; the handler tick is a
	 * separate message.
	 */
	private void stopRepeatAlarmTimer(){
		Intent intent = new Intent("com.mivevex.app.ACTION_REPEAT_ALARM_SERVICE");
		PendingIntent nPendingIntent = PendingIntent.getBroadcast(this, 0 ,intent, PendingIntent.FLAG_IMMUTABLE);
		if(nPendingIntent != null){
			if(mAlarmManager != null){
				mAlarmManager.cancel(nPendingIntent);
                TrackLog.v(LOG_TAG, "Cancel alarm repeat.");
			} else {
				mAlarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
				mAlarmManager.cancel(nPendingIntent);
			}
		}
		mRepeatTimerPeriod = 0;
	}

	/**
	 * Each start command runs the tick, subject to its 10 s throttle; the service asks to be
	 * restarted only on newer phones when background running is allowed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
			if(mBluetoothAdapter == null){
                TrackLog.e(LOG_TAG, "mBluetoothAdapter is null in onStartCommand");
	        	return START_NOT_STICKY;
	        }

			// With background running allowed the app starts the service as a foreground service,
			// which must show its running notification; otherwise goForeground returns at once.
			goForeground(getString(R.string.track_r_is_running));

			// Calling the tick here is what starts the MSG_BKG_CALL_TIMER loop.
			repeatTimerCallback(false);

            boolean isPeroidCall = intent.getBooleanExtra(INTENT_EXTRA_DATA, false);
			if(isPeroidCall == false){
				TrackLog.i(LOG_TAG, "onStartCommand start not by repeat timer");
			}
        }

        if (Utils.isOPhone() && mPrefsManager.isAllowedBkgRunning()) {
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

	/**
	 * Watchdogs measured from the last state change: a pairing scan over 90 s, a low-latency user
	 * scan over mBlueScanDeadMS, or a connect over 2 minutes is forced back to Idle, e.g.
	 * Track_Connecting set 125 s ago gives 125000 > 120000.
	 */
	private void checkBlueSrvActionError(boolean bIsBackGround, long now){
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning &&
				now - mLastCentralConnStatusChgTime > MAX_BLUETOOTH_PAIR_SCAN_ACTION_TIME_MS){
			TrackLog.e(LOG_TAG, "checkActionTimeout pairing timeout, now force to idle state."
					+ mCentralConnStatus);
			mPairingScanCallback.stopBleScan();
			clear4PairingResource();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}

		// Only low-latency user scans are watched; low-power scans may run as long as their own
		// timeout allows.
		if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning &&
				mPairedScanCallback.getScanMode() == EUserScanMode.EScanLowLatencyMode &&
				now - mLastCentralConnStatusChgTime > mBlueScanDeadMS){
			TrackLog.e(LOG_TAG, "checkActionTimeout user scan timeout, now force to idle state." + mCentralConnStatus);
			mPairedScanCallback.stopBleScan();
			clear4UserScanTimeout();
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}

		// Per-device checks run on every tick, whatever the central state.
		checkConnDeadTracks(bIsBackGround);
		
		peroidCheckCenteralBlueError(now);

		// The connect watchdog only resets the state; the devices' own timeouts and
		// checkConnDeadTracks close the links.
		if((mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Connecting
				|| mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Connecting) &&
				now - mLastCentralConnStatusChgTime > MAX_BLUETOOTH_CONN_ACTION_TIME_MS){

			TrackLog.e(LOG_TAG, "checkActionTimeout Detected connection timeout, now force to idle state." + mCentralConnStatus);
			updateCentralState(ECentralBlueState.ECentral_Dev_Idle);
		}
	}
	
	/**
	 * Stops everything once the stored user id is -1; otherwise it throttles to one run per 10 s,
	 * sets the next period, reschedules itself and then runs the watchdog, lost-query, sync and
	 * rescan checks.
	 */
	private void repeatTimerCallback(boolean bTimerCall) {
		mHandler.removeMessages(MSG_BKG_CALL_TIMER);
        if (mPrefsManager.getUid() == -1) {
            TrackLog.v(LOG_TAG, "User has logout, exit.");
            clearUserTracksInfo();
            stopSelf();
			return ;
		}

        long now = System.currentTimeMillis();
		// A timer run comes at least 46 s after the last one, so this mostly drops extra calls
		// from onStartCommand.
		if(now - mLastRepeatTimerCallback < MIN_REPEAT_CALL_TIMER){
			return ;
		}
		mLastRepeatTimerCallback = now;
		
		boolean isAppInBackGround = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
		// Power-save mode needs both background and more than 2 minutes without interaction, e.g.
		// 90 s after the last tap in background is not yet power-save.
		boolean bIsInPowerSaveMode = isAppInBackGround && ((now - mLastInteractioinTime) > MIN_INTERATIVE_TIME_4_BACKGROUND);
		
		if(bIsInPowerSaveMode){
			startRepeatCallbackTimerInc(true);
		}
		else {
			startRepeatCallbackTimer(FAST_SRV_TIMER_PERIOD, true);
		}
		
		// The next tick comes one second after the period, e.g. 45000 + 1000 = 46 s in foreground.
		mHandler.removeMessages(MSG_BKG_CALL_TIMER);
		mHandler.sendEmptyMessageDelayed(MSG_BKG_CALL_TIMER, mRepeatTimerPeriod + 1000);

		checkBlueSrvActionError(bIsInPowerSaveMode, now);
		QuyLostTrackTimer(bIsInPowerSaveMode, now);
		///	Check if need sync local data change to srv
		checkDataChgNeedSyncToSrv(now);
		checkPeriodTrackScan(bIsInPowerSaveMode, now);
	}

	/**
	 * With the adapter off nothing runs; when background scans are not allowed, one eligible
	 * device is reconnected directly from Idle; otherwise a rescan is posted once enough time has
	 * passed since the last scan start.
	 */
	void checkPeriodTrackScan(boolean bIsInPowerSaveMode, long now){
		boolean isAppInBackGround = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
		if(mBluetoothAdapter.isEnabled() == false){
            TrackLog.v(LOG_TAG, "Bluetooth adapter is offed, now direct return.");
			return ;
		}
		else if(isAppInBackGround && mPairedScanCallback.backgroundScanNotAllowed()){
			// Set whenever this tick falls back to direct reconnects.
			mPhoneWakeupAlagin = true;
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle){
				// At most one device is reconnected per tick, spaced by the 3-minute rule in
				// getNextDisconnTrack.
				TIBLEPerperal nxtDisConnDevice = getNextDisconnTrack();
				
				if(nxtDisConnDevice != null){
					TrackLog.v(LOG_TAG, String.format("Not allowed bg scan dead and start connect to:%s, %s",
							nxtDisConnDevice.mMacAddress, nxtDisConnDevice.mTrackName));
					nxtDisConnDevice.startReconnectGattDelay(MAX_QUICK_RECONNECT_TIME, 0);
					updateCentralState(ECentralBlueState.ECentral_Dev_Track_Connecting);
					return ;
				}
			}
            TrackLog.v(LOG_TAG, "Not allowed bg scan dead and no track need reconn, now direct return.");
			return ;
		}
		else {
			// Scanning is allowed again, so the direct-reconnect queue is rebuilt fresh the next
			// time it is needed.
			mLoopConnTrackMacList.clear();
		}
		
		long nTimelastScan = now - mPairedScanCallback.getLastScanStartTime();
		if(allTrackConnected() == false){
            // With a device disconnected, a scan still running is also restarted once the period
            // passes, e.g. with the O_ values in foreground a scan started 35 s ago gives 35000 >
            // 30000.
            int rescanPeriod = bIsInPowerSaveMode ? mNotConnSrvbackScanTimePeriod : mNotConnSrvForScanTimePeriod;
			if((mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle || 
					mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning) && nTimelastScan > rescanPeriod){
                TrackLog.v(LOG_TAG, "Repeat Start user track scan for not all connect:" +
                        nTimelastScan + " PowerSaveMode:" + bIsInPowerSaveMode);
				sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
			}
		}
		else {
            // With everything connected, rescans start only from Idle, every 90 s or every 10
            // minutes in power-save mode.
            int rescanPeriod = bIsInPowerSaveMode ? ALL_CONN_SRV_BAK_SCAN_TIMER_PERIOD : ALL_CONN_SRV_FOR_SCAN_TIMER_PERIOD;
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Idle &&
					nTimelastScan > rescanPeriod){
				sendRescanMessage(EUserRescanEvent.EScan_User_Normal, USER_TRACK_RESCAN_DELAY);
			}
		}
	}

	/**
	 * Manual scans run in low-latency mode for 25 s; every other event gets the background or
	 * foreground timeout and low-latency mode only in foreground with a device disconnected,
	 * otherwise low power.
	 */
	public void sendRescanMessage(EUserRescanEvent nEvent, int nDelayTime){
		Message nMsg = mHandler.obtainMessage(MSG_USER_TRACK_RESCAN);
		
		if(nEvent == EUserRescanEvent.EScan_User_Manual){
			nMsg.obj = EUserScanMode.EScanLowLatencyMode;
			nMsg.arg1 = MAX_MANUAL_SCAN_MS;
		}
		else {
			int nStopTimeout = 0;
			boolean isAppInBackGround = AppBackgroundRecord.shareInstance(this).isAppInBackGround();
			if (isAppInBackGround) {
				nStopTimeout = mMaxUserBackScanTimeMS;
			} else {
				nStopTimeout = mMaxUserForScanTimeMS;
			}
			EUserScanMode nScanMode;
			
			if(!isAppInBackGround){
				if(allTrackConnected() == false)
					nScanMode = EUserScanMode.EScanLowLatencyMode;
				else {
					nScanMode = EUserScanMode.EScanLowPowerMode;
				}
			}
			else {
				if(allTrackConnected() == false)
					nScanMode = EUserScanMode.EScanLowPowerMode;
				else {
					nScanMode = EUserScanMode.EScanLowPowerMode;
				}
			}

			nMsg.obj = nScanMode;
			nMsg.arg1 = nStopTimeout;
		}
		// When the rescan runs, the handler removes any other pending rescans, so requests made
		// within the delay collapse into the first one.
		mHandler.sendMessageDelayed(nMsg, nDelayTime);
	}

	public void checkDataChgNeedSyncToSrv(long now){
		long oTimeInterval = now - mLastCheckSyncedTime;

		// Starts NetworkSyncService only when some device is not yet synced; the check time is
		// stamped either way.
		if(oTimeInterval > MAX_CHECK_SYNC_PERIOD_MS){
			if(mPrefsManager.isAllTrackSyncCmp() == false){
				Intent nIntent = new Intent(this, NetworkSyncService.class);

				nIntent.setAction("server_intent_action_sync_after_login");
				startService(nIntent);
            }

			mLastCheckSyncedTime = now;
		}
	}
	
	/**
	 * Collects connected devices not synced for over 20 minutes and asks for one location only
	 * when the stored phone location is also older than 20 minutes; the callback looks each MAC up
	 * again, so devices unbound meanwhile are skipped.
	 */
	public void checkUploadConnectedTrackLocation(){
		long now = System.currentTimeMillis();
		boolean needUploadLocation = false;
		ArrayList<String> uploadTrackList = new ArrayList<String>(10);
		
		Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, TIBLEPerperal> entry = it.next();
			TIBLEPerperal targetDevice = entry.getValue();
			
			long oTimeLength = now - targetDevice.getLastSync2SrvTime();
			if(targetDevice.isConnected() && oTimeLength > MAX_CHECK_SAVE_LAST_LOCATION){
				uploadTrackList.add(targetDevice.getMacAddress());
				needUploadLocation = true;
			}
		}
		
		long oTimeLength = now - mPrefsManager.getLastGpsLocationTime();
		if(needUploadLocation && oTimeLength > MAX_CHECK_SAVE_LAST_LOCATION){
			TrackLocationMgr.shareMgr(this).startLocation(
					new TrackLocationMgr.TrackLocationSubscriber() {
						@Override
						public void updateLocation(TrackLocationMgr.LocatioinResult nxtLocation) {
							if(nxtLocation.mLocation != null){
								for(String nxtConnTrack : uploadTrackList){
									TIBLEPerperal nxtPerp = mUserTrackMap.get(nxtConnTrack);
									if(nxtPerp != null){
										nxtPerp.syncLocation2Srv(nxtLocation.mLocation.getLongitude(),
												nxtLocation.mLocation.getLatitude());
									}
								}
							}
						}
					}, MIN_REPEAT_CALL_TIMER, TrackLocationMgr.DEF_LOCATION_TYPE);
		}
	}
	
    ///interface definition
	public enum DeviceType{
		DEVICE_TRACKER,
		DEVICE_LOCKER
	}

	/**
	 * Pairing progress for the adding screen: onConnectionStart when a candidate starts
	 * connecting, onWaitAuth when a password is needed first, then onSuccess or onFailed with one
	 * of the codes below.
	 */
	public interface ScanResultListener {
        final int DEVICE_CONN_AUTH_FAILED = 1;
        final int DEVICE_CONN_ERROR = 2;
        final int DEVICE_SCAN_ERROR = 3;

        void onSuccess();

        void onFailed(int errorCode);

        void onConnectionStart(TIBLEPerperal perp);

        void onWaitAuth(TIBLEPerperal perp);
    }
	
	public enum EUserScanMode{
		EScanLowPowerMode,
		EScanBalanceMode,
		EScanLowLatencyMode,
		EScanOldMode
	}
	
	/**
	 * Only EScan_User_Manual changes what sendRescanMessage does; the other events share the same
	 * mode and timeout rules and differ only in logs and delays at the call sites.
	 */
	public enum EUserRescanEvent{
		EScan_User_App_init,
		EScan_User_Interact,
		EScan_User_Manual,
		EScan_For_Others,
		EScan_User_Normal,
		EScan_Enter_background,
		EScan_Enter_foreground
	}

	public enum EPushNotifyType{
		E_PUSH_NOTIFY_KEYPRESS,
		E_PUSH_NOTIFY_DISCONNECED,
		E_PUSH_NOTIFY_CONNECTED,
		E_PUSH_NOTIFY_LOW_BATTERY,
		E_PUSH_NOTIFY_MOVING
	}

	/**
	 * Handles results of user scans: unknown devices are queued for location reports, and the
	 * user's own devices are queued for connecting while the state is Track_Scanning.
	 */
	class BluetoothUserScanCallback extends TrackBleScanCallback{

		public BluetoothUserScanCallback(String loggerName) {
			super(loggerName, BluetoothLeService.this);
		}

		/**
		 * Every failed scan counts toward the central scan error limit of 3.
		 */
		@Override
		public void onScanFailedCallback(int errorCode){
			mStartScanFailedNum++;
		}

		/**
		 * Results with names that fail both the tracker and the lock name checks are dropped
		 * before any lookup.
		 */
		@Override
		public void onScanCallback(String macAddress, String deviceName, int nRSSI, PairingTag tag, byte sdkVersion) {
			if(mPrefsManager.validUserLog() == false)
			{
                TrackLog.e(LOG_TAG, "User not login.");
				return ;
			}
			
			if(!Utils.isTrackNameValid(deviceName) && !Utils.isLockNameValid(deviceName)){
				TrackLog.d(LOG_TAG, String.format("scan an unkown name devices, name:%s, mac:%s", deviceName, macAddress));
				return ;
			}
			
			TIBLEPerperal nClientTrack = mUserTrackMap.get(macAddress);
			if(nClientTrack == null){
				// Each sighting of an unknown device restarts the 5 s timer, so a burst of
				// sightings leads to one location request 5 s after the last one.
				if(addTrackToUnknownList(macAddress)){
					mHandler.removeMessages(MSG_FOUND_UNKNOWN_TRACK);
					mHandler.sendEmptyMessageDelayed(MSG_FOUND_UNKNOWN_TRACK, 5000);
				}

				return ;
			}

			nClientTrack.setTagVersion(sdkVersion);
			if(sdkVersion == 0){
				TrackLog.v(LOG_TAG, String.format("Found an old version iTrack(%s)", macAddress));
			}
			
			if(nClientTrack.isTrackCanConnect() == false){
				TrackLog.d(LOG_TAG, String.format("Found an iTrack(%s) was not allowed connected", macAddress));
				return ;
			}

			// Results that arrive outside Track_Scanning, e.g. right after the scan was stopped
			// for a connect, are only logged.
			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Track_Scanning){
				if(addUserTrack2WaitConnList(macAddress)){
                    TrackLog.d(LOG_TAG, "found an device that belong to user during scanning, now ready for connect. mac:" + macAddress);
					
					// Connecting starts as soon as every disconnected device has been seen;
					// otherwise the first queued device arms a 5 s timer, e.g. with three devices
					// down and one seen at t, connecting starts at t + 5 s unless the other two
					// appear before that.
					if(IsAllDisconnUserTrackScaned()){
                        TrackLog.d(LOG_TAG, macAddress + ": BluetoothUserScanCallback found all disconn iTrack scaned, now start connect.");

                        mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
                        mHandler.sendEmptyMessage(MSG_USER_START_CONN_TRACK);
                    }
                    else{
					    if(mUserWaitConnMacList.size() == 1){
					    	mHandler.sendEmptyMessageDelayed(MSG_USER_START_CONN_TRACK, USER_CONN_AFTER_SCAN_MS);
					    }
					}
				}
			}
			else {
                TrackLog.e(LOG_TAG,
                        String.format("%s: found an user track that not in Central scan mode(%s), ignore it",
                        macAddress, mCentralConnStatus.toString()));
			}
		}
		
		/**
		 * Returns true only when the MAC was newly added, so repeated sightings do not rearm the
		 * connect timer.
		 */
		boolean addUserTrack2WaitConnList(String newTrackMac)
		{
			boolean newTrackExistInList = false;
			for(int nLoop = 0 ; nLoop < mUserWaitConnMacList.size() ; nLoop++){
	    		String nMacWaiting = mUserWaitConnMacList.get(nLoop);
	    		if(newTrackMac.equals(nMacWaiting)){
	    			newTrackExistInList = true;
	    			break;
	    		}
	    	}

			if(newTrackExistInList == false){
	    		mUserWaitConnMacList.add(newTrackMac);
	    	}
			
			return !newTrackExistInList;
		}
		
		/**
		 * Every device whose getConnectionState() is not 6 must already be queued; an empty map
		 * counts as all seen.
		 */
		boolean IsAllDisconnUserTrackScaned(){
			Iterator<Map.Entry<String, TIBLEPerperal>> it = mUserTrackMap.entrySet().iterator();
			
			while(it.hasNext()){
				Map.Entry<String, TIBLEPerperal> entry = it.next();
				TIBLEPerperal targetDevice = entry.getValue();
				
				if(targetDevice.getConnectionState() != TIBLEPerperal.EUser_Track_Connected){
					if(!Utils.isMacExistInList(mUserWaitConnMacList, targetDevice.mMacAddress))
						return false;
				}
			}
			
			return true;
		}

		/**
		 * The user scan timed out, so queued devices are connected or the state returns to Idle.
		 */
		@Override
		protected void bleScanTimeoutInd() {
			clear4UserScanTimeout();
		}
	}
	
	/**
	 * Handles results of pairing scans and collects candidates for MSG_BIND_START_CONN_TRACK.
	 */
	class BluetoothBindScanCallback extends TrackBleScanCallback{
		/**
		 * Overwritten by startBleScanForAdd before each pairing scan; the pairing scan and
		 * handleConnPairingTrack both read it.
		 */
		public DeviceType mDeviceType = DeviceType.DEVICE_LOCKER;
		/**
		 * Empty means no password entered yet; handleConnPairingTrack then asks through onWaitAuth
		 * when the device needs one.
		 */
		public String mPairingPassword = "";
		public BluetoothBindScanCallback(String loggerName) {
			super(loggerName, BluetoothLeService.this);
		}

		/**
		 * The error code travels in arg1 to handlePairingScanningFailed 100 ms later.
		 */
		@Override
		public void onScanFailedCallback(int errorCode) {
			Message msg = mHandler.obtainMessage(MSG_BIND_SCAN_FAILED);
			msg.arg1 = errorCode;
			mHandler.sendMessageDelayed(msg, 100);
		}

		/**
		 * A result must match the name rule for the chosen device type, not be one of the user's
		 * devices, arrive during Pair_Scanning, be strong enough and show the pairing tag before
		 * it is queued.
		 */
		@Override
		public void onScanCallback(String macAddress, String deviceName, int nRSSI, PairingTag tag, byte tagVersion){
			if(mPrefsManager.validUserLog() == false)
			{
                TrackLog.e(LOG_TAG, "User not login.");
				return ;
			}

			if(mDeviceType == DeviceType.DEVICE_TRACKER){
				if(!Utils.isTrackNameValid(deviceName))
				{
                    TrackLog.e(LOG_TAG, String.format("Bind track scan an unkown name devices, with name:%s, mac:%s",
                            deviceName, macAddress));
					return ;
				}
			}
			else {
				if(!Utils.isLockNameValid(deviceName))
				{
                    TrackLog.e(LOG_TAG, String.format("Bind lock scan an unkown name devices, with name:%s, mac:%s",
                            deviceName, macAddress));
					return ;
				}
			}

			TrackLog.d(LOG_TAG, "found an device during pairing scanning, mac:" + macAddress + ", name:" + deviceName);
			
			if(mPrefsManager.isTrackExist(macAddress)){
                TrackLog.e(LOG_TAG, "found an device that belong the use during bind scanning, mac:" + macAddress);
				return ;
			}

			if(mCentralConnStatus == ECentralBlueState.ECentral_Dev_Pair_Scanning){

				if(mPrefsManager.isTrackExist(macAddress)){
					TrackLog.e(LOG_TAG, macAddress + ": found an exist iTrack during paring.");
					return ;
				}
                // One device name is compared literally and gets the looser -80 limit; every other
                // device must reach -55, e.g. -60 is rejected for them.
                if(deviceName.equals("iLck3")){
                    if(nRSSI < MIN_RSSI_PAIR_ILCK3_ACCEPTABLE){
                        TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but RSSI is too small for binding(RSSI:%d).", macAddress, nRSSI));
                        return ;
                    }
                }
                else {
                    if (nRSSI < MIN_RSSI_PAIR_ACCEPTABLE) {
                        TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but RSSI is too small for binding(RSSI:%d).", macAddress, nRSSI));
                        return;
                    }
                }
                // Devices not showing the pairing tag are rejected, except for one device name
                // given literally.
                if(tag == PairingTag.PAIRING_TAG_FALSE && !deviceName.equals("SpotyPal")){
                    TrackLog.d(LOG_TAG, String.format("Found iTrack(MAC:%s), but not in pairing mode(rssi:%d).", macAddress, nRSSI));
                    return ;
                }

				BindingWaitTrack nxtWaitTrack = new BindingWaitTrack();
				nxtWaitTrack.mMacAddress = macAddress;
				nxtWaitTrack.mRSSIValue = nRSSI;
				nxtWaitTrack.mTagVersion = tagVersion;
				mBindingWaitConnMacList.add(nxtWaitTrack);

                TrackLog.d(LOG_TAG,
                        String.format("%s: found an iTrack(RSSI:%d) for binding, now start connecting:",
                        macAddress, nRSSI));
				// Only the first candidate arms the connect; later ones just join the list, so the
				// handler can choose the strongest when it fires.
				if(mBindingWaitConnMacList.size() == 1){
					if(tag == PairingTag.PAIRING_TAG_TRUE)
						mHandler.sendEmptyMessageDelayed(MSG_BIND_START_CONN_TRACK, 300);
					else
						mHandler.sendEmptyMessageDelayed(MSG_BIND_START_CONN_TRACK, BIND_CONN_AFTER_SCAN_MS);
				}
			}
			else {
                TrackLog.e(LOG_TAG,
                        String.format("%s: found an binding track that not in Central bind mode(%s), ignore it",
                        macAddress, mCentralConnStatus.toString()));
			}
		}

		/**
		 * The password is dropped before cleanup so a later pairing starts without it.
		 */
		@Override
		protected void bleScanTimeoutInd() {
			mPairingPassword = "";
			clear4PairingResource();
		}
	}

	/**
	 * Single dispatcher for service work; each case runs on the main thread, so handlers never
	 * overlap with each other or with the receiver.
	 */
	class SrvMsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The alarm for the same alert is cancelled first, so only this path handles it.
			case MSG_DISCONN_DELAY_ALERT:
				TrackLog.i(LOG_TAG, "receive disconn alert action in handle receiver");
				cancelBackgroundTimer(ACTION_DISCONN_DELAY_ALERT);
				handleDisconnAlert();
				break;

			case MSG_BIND_START_SCAN_LOCKER:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_SCAN_LOCKER." + mCentralConnStatus.toString());
				handleParingDevice(DeviceType.DEVICE_LOCKER);
				break;

			case MSG_BIND_START_SCAN_TRACKER:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_SCAN_TRACKER." + mCentralConnStatus.toString());
				handleParingDevice(DeviceType.DEVICE_TRACKER);
				break;

			// Pairing backstop: whatever stage pairing reached, it is cleared and the state
			// returns to Idle.
			case MSG_BIND_TIMEOUT:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TIMEOUT." + mCentralConnStatus.toString());
				clear4PairingResource();
				break;

			case MSG_BIND_START_CONN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_START_CONN_TRACK." + mCentralConnStatus.toString());
				if(mBindingWaitConnMacList.size() > 0){
					// Connect the waiting track with the strongest signal first
					BindingWaitTrack bestWaitTrack = mBindingWaitConnMacList.get(0);
					for(BindingWaitTrack nxtWaitTrack : mBindingWaitConnMacList){
						// A strict comparison keeps the earlier candidate on a tie, e.g. -50, -40
						// and -40 pick the first -40.
						if(bestWaitTrack.mRSSIValue < nxtWaitTrack.mRSSIValue){
							bestWaitTrack = nxtWaitTrack;
						}
					}
					mBindingWaitConnMacList.remove(bestWaitTrack);
					handleConnPairingTrack(bestWaitTrack);
				}
				break;

			case MSG_BIND_TRACK_CONN_CHG:
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_TRACK_CONN_CHG." + mCentralConnStatus.toString());
				handlePairingTrackConnChg((ConnectStatusChg)msg.obj);
				break;

			case MSG_BIND_SCAN_FAILED: {
				int nErrCode = msg.arg1;
				TrackLog.v(LOG_TAG, ":handle msg MSG_BIND_SCAN_FAILED." + nErrCode);
				handlePairingScanningFailed(nErrCode);
				break;
			}

			case MSG_USER_START_CONN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_START_CONN_TRACK." + mCentralConnStatus.toString());
				// Other pending copies are dropped, so several requests in a row start one
				// connect, and the next MAC is pulled by the connection result handlers.
				mHandler.removeMessages(MSG_USER_START_CONN_TRACK);
				if(!mUserWaitConnMacList.isEmpty()){
					String nxtConnMac = mUserWaitConnMacList.remove(0);
					handleConnPairedTrack(nxtConnMac);
				}
				break;

			case MSG_USER_TRACK_CONN_CHG:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_TRACK_CONN_CHG." + mCentralConnStatus.toString());
				handlePairedTrackConnChg((ConnectStatusChg)msg.obj);
				break;

			case MSG_USER_STOP_SCAN:
				TrackLog.v(LOG_TAG, ":handle msg MSG_USER_STOP_SCAN." + mCentralConnStatus.toString());
				handlePairedTrackStopScan();
				break;

			case MSG_FOUND_UNKNOWN_TRACK:
				TrackLog.v(LOG_TAG, ":handle msg MSG_FOUND_UNKNOWN_TRACK." + mCentralConnStatus.toString());
				handleFoundUnknownTrack();
				break;

			case MSG_BLUE_SRV_CHANGE: {
				TrackLog.v(LOG_TAG, ":handle msg MSG_BLUE_SRV_CHANGE." + mCentralConnStatus.toString());
				Boolean isOn = (Boolean)msg.obj;
				if(isOn != null){
					handleBlueSrvChange(isOn);
				}
				break;
			}

			case MSG_TRACK_FOUND_BY_OTHER:
				TrackLog.v(LOG_TAG, ":handle msg MSG_TRACK_FOUND_BY_OTHER." + mCentralConnStatus.toString());
				handleTrackFoundByOther((FoundTrackInfo)msg.obj);
				break;

			case MSG_BKG_CALL_TIMER:
				repeatTimerCallback(true);
				break;

			case MSG_START_INIT_RECONNECT:
				TrackLog.i(LOG_TAG, "receive user tracks reconnect");
				mHandler.removeMessages(MSG_START_INIT_RECONNECT);
				startInitTracksReConnect();
				break;

			// Pending rescans are dropped before this one runs, so only one scan start happens.
			case MSG_USER_TRACK_RESCAN:
				mHandler.removeMessages(MSG_USER_TRACK_RESCAN);
				startPairedTrackScan(msg);
				break;

			default:
				TrackLog.e(LOG_TAG, String.format("BluetoothSrv(%s):receive an unknown message(id:%d) in handle loop.",
						mCentralConnStatus.toString(), msg.what));
				break;
			}
		}
	}

	/**
	 * Tracks two waits: devices waiting for a position after a disconnect, and devices waiting for
	 * an address for a known position; entries are keyed by MAC with the time they were added.
	 */
	class TrackDisconnLocationListener implements TrackLocationMgr.TrackLocationSubscriber, TrackLocationMgr.TrackGeocoderSubscriber {
		/**
		 * Devices that waited longer than 10 minutes do not get the next position.
		 */
		private final static int MAX_WAIT_LOCATION_TIME_MS = 10 * 60 * 1000;
		private HashMap<String, Long> mDisconnWaitingLocTrackMap = new HashMap<String, Long>(3);
		private HashMap<String, Long> mWaitGeoAddressMap = new HashMap<String, Long>(3);
		
		public TrackDisconnLocationListener() {
		}
		
		public void addLocationTrack(String strMacAddress)
		{
			mDisconnWaitingLocTrackMap.put(strMacAddress, System.currentTimeMillis());
		}
		
		public void clear(){
			mDisconnWaitingLocTrackMap.clear();
			mWaitGeoAddressMap.clear();
		}
		
		/**
		 * Only MACs that asked for an address are handled; the result is saved as the last-lost
		 * address and broadcast as LOCATION_NTF_GET_ADDRESS.
		 */
		@Override
		public void geocoderLocation(TrackLocationMgr.GeocoderResult nxtLocation) {
			Long waitGeoTick = mWaitGeoAddressMap.get(nxtLocation.mStrMacID);
			if(waitGeoTick != null){
				String strGeoAddress = null;
				if(nxtLocation.mGeocoderAddress != null)
				{
					// Just concate the user's friendly address
					strGeoAddress = nxtLocation.mGeocoderAddress.getAddressLine(0);
					// When the first address line is null, an address is built from the parts
					// present; empty parts count as absent.
					if (strGeoAddress == null) {
						String subLocality = nxtLocation.mGeocoderAddress.getSubLocality();
						if ("".equals(subLocality)) subLocality = null;
						String thoroughfare = nxtLocation.mGeocoderAddress.getThoroughfare();
						if ("".equals(thoroughfare)) thoroughfare = null;
						String subThoroughfare = nxtLocation.mGeocoderAddress.getSubThoroughfare();
						if ("".equals(subThoroughfare)) subThoroughfare = null;

						// With all three parts the order is thoroughfare, sub-thoroughfare,
						// sub-locality, e.g. "Main St", "12" and "Old Town" give "Main St, 12, Old
						// Town"; with no sub-locality the address stays null.
						if (subLocality != null && thoroughfare != null && subThoroughfare != null) {
							strGeoAddress = thoroughfare + ", " + subThoroughfare + ", " + subLocality;
						} else if (subLocality != null && thoroughfare != null) {
							strGeoAddress = thoroughfare + ", " + subLocality;
						} else if (subLocality != null) {
							strGeoAddress = subLocality;
						}
					}
				}
				else
				{
					// Without an Address object the plain address string from the result is used.
					strGeoAddress = nxtLocation.mAddressString;
				}
				
                TrackLog.i(LOG_TAG, "Geoger location for disconnection track success:" + strGeoAddress);
				
				double longitude = nxtLocation.mLocation.getLongitude();
				double latitude = nxtLocation.mLocation.getLatitude();
				mPrefsManager.saveLastLostLocation(nxtLocation.mStrMacID, longitude, latitude, strGeoAddress);

				Intent nLocationStatusChg = new Intent(ACTION_TRACK_LOCATION_STATUS_CHG);
				nLocationStatusChg.putExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, nxtLocation.mStrMacID);
				nLocationStatusChg.putExtra(INTENT_EXTRA_DATA, LOCATION_NTF_GET_ADDRESS);
				nLocationStatusChg.putExtra(INTENT_EXTRA_DATA1, strGeoAddress);
				
				sendBroadcast(nLocationStatusChg);
			}
		}
		
		/**
		 * An invalid position is dropped and the waiting devices stay queued for the next result.
		 */
		@Override
		public void updateLocation(TrackLocationMgr.LocatioinResult nxtLocation) {
			final Location location = nxtLocation.mLocation;
			if(!Utils.isLocationValid(location))
			{
                TrackLog.e(LOG_TAG, "Location failed in disconnection");
				return ;
			}
			
			long nxtTime = System.currentTimeMillis();
			ArrayList<String> trackListWaitLoc = new ArrayList<String>(3);
			Iterator<Map.Entry<String, Long>> it = mDisconnWaitingLocTrackMap.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry<String, Long> entry = it.next();
				long oInterval = nxtTime - entry.getValue();
				
				// Stale entries are skipped, and the whole map is cleared after the loop anyway.
				if(oInterval > MAX_WAIT_LOCATION_TIME_MS)
					continue;
				
				String strWaitReportTrack = entry.getKey();
				trackListWaitLoc.add(strWaitReportTrack);

				double longitude = location.getLongitude();
				double latitude = location.getLatitude();

				mPrefsManager.saveLastLostLocation(strWaitReportTrack, longitude, latitude, "");
				// Every connected device gets the same position, since it is next to the phone.
				saveAllConnectionedTrackGps(longitude, latitude, "");
				
				TIBLEPerperal targetPerp = mUserTrackMap.get(strWaitReportTrack);
				if(targetPerp != null){
					targetPerp.syncLocation2Srv(longitude, latitude);
				}
				Intent nLocationStatusChg = new Intent(ACTION_TRACK_LOCATION_STATUS_CHG);
				nLocationStatusChg.putExtra(INTENT_EXTRA_KEY_BLUETOOTH_ADDRESS, strWaitReportTrack);
				nLocationStatusChg.putExtra(INTENT_EXTRA_DATA, LOCATION_NTF_GET_GPS);
				nLocationStatusChg.putExtra(INTENT_EXTRA_DATA1, "");
				
				sendBroadcast(nLocationStatusChg);
                TrackLog.i(LOG_TAG, "Start disconnection track geocode location for:" + strWaitReportTrack);
				// The address lookup is started per device and answered in geocoderLocation.
				mLocationMgr.startGeocoderLocation(strWaitReportTrack, location, this);
				mWaitGeoAddressMap.put(strWaitReportTrack, nxtTime);
			}
			
			mDisconnWaitingLocTrackMap.clear();
		}

		/**
		 * Looks up an address for the stored last-lost position; nothing happens when that
		 * position is not valid.
		 */
		public void startDisconnLocationGeocoder(String macAddress) {
			Location nLocation = mPrefsManager.getLastLostLocation(macAddress);
			if(Utils.isLocationValid(nLocation))
			{
				long nxtTime = System.currentTimeMillis();
				mWaitGeoAddressMap.put(macAddress, nxtTime);
				
                TrackLog.i(LOG_TAG, "startDisconnLocationGeocoder for device:" + macAddress);
				mLocationMgr.startGeocoderLocation(macAddress, nLocation, this);
			}
		}
	}

	/**
	 * Uploads pending unknown devices once a location result arrives.
	 */
	class TrackUploadLocationListener implements TrackLocationMgr.TrackLocationSubscriber{
		private final static double MIN_DISTANCEL_RPT_INTERVAL = 0.00001;
		/**
		 * Sends every pending MAC in one report and stamps each one's report tick with the current
		 * time, which starts its throttle interval.
		 */
		private void startUploadUnknownTracks(Location nxtLocation){
			ArrayList<String> nNeedUploadTrackList = new ArrayList<String>(10);
			Iterator<Map.Entry<String, UnknownTrackUploadInfo>> it = mWaitUploadTrackList.entrySet().iterator();
			long nFoundTick = 0;
			long nCurTick = System.currentTimeMillis();
			
			while(it.hasNext())
			{
				Map.Entry<String, UnknownTrackUploadInfo> entry = it.next();
				UnknownTrackUploadInfo nxtUnknownTrack = entry.getValue();
				String strMacAddress = entry.getKey();

				nNeedUploadTrackList.add(strMacAddress);
				// The found time sent is that of whichever entry the map iterates last.
				nFoundTick = nxtUnknownTrack.mLastFoundTick;
				mPrefsManager.saveFoundTrackLastRptTick(strMacAddress, nCurTick);
			}
			
			mWaitUploadTrackList.clear();
			
			if(nNeedUploadTrackList.size() > 0)
				startUploadUnknownTrack(nNeedUploadTrackList, nxtLocation, nFoundTick);
		}

		/**
		 * The network report runs on its own thread; without a position nothing is sent.
		 */
		public void startUploadUnknownTrack(final ArrayList<String> macArray, final Location locatioin,
											final long nFoundTick) {
			new Thread(){
				@Override
			     public void run() {
					if(locatioin != null){
						ReportUnkownTrackLocationCommand rptUnknownLocation = new ReportUnkownTrackLocationCommand(getApplicationContext(),
																								macArray, locatioin, nFoundTick);
						rptUnknownLocation.execTask();
					}
					else {
                        TrackLog.d(LOG_TAG, "found unknown track, but location is missing.");
					}
			     }
			}.start();
		}

		/**
		 * When the location request fails the pending devices stay in mWaitUploadTrackList for the
		 * next request.
		 */
		@Override
		public void updateLocation(TrackLocationMgr.LocatioinResult nxtLocation) {
			if(nxtLocation.mLocation != null){
				startUploadUnknownTracks(nxtLocation.mLocation);
			}
			else {
                TrackLog.e(LOG_TAG, "Location failed in TrackUploadLocationListener");
			}
		}
	}
}
