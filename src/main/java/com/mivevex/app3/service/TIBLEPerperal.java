/*
 * Drives one Bluetooth Low Energy peripheral over GATT. It connects and reconnects, runs a
 * step-by-step setup on the link, and turns device notifications into sounds, dialogs, broadcasts
 * and saved preferences. GATT callbacks arrive on a binder thread and mostly post message ids to
 * mPerpHandler, so setup steps run one after another on the handler's thread, each usually started
 * by the previous request's callback. mConnectionState holds the current state; each report is
 * broadcast when it changes and is always forwarded to the parent service's handler. Error
 * counters feed a periodic check that can block the device for a while, and worker threads carry
 * the server requests.
 */
package com.mivevex.app3.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.mivevex.app3.R;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.network.Command;
import com.mivevex.app3.network.LocationUpdate;
import com.mivevex.app3.network.LostDeclareCommand;
import com.mivevex.app3.network.UnbindCommand;
import com.mivevex.app3.prefs.PrefsManager;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.UTCTime;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.WiFiManager;
import com.mivevex.app3.util.wheelview.AppBackgroundRecord;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one device address. The constructor must run on a thread with a Looper,
 * because the field initializer creates mPerpHandler with the no-argument Handler constructor,
 * which binds to the current thread's looper.
 */
public class TIBLEPerperal extends Intent {
	/**
	 * Payload posted to the parent service's handler on every state report. It carries the device
	 * address, the reason, and the state ints before and after. When a report does not change the
	 * state, both ints are equal.
	 */
	public class ConnectStatusChg {
		public String mDevMacAddress;
		public EConnChgReason mConnChgType;
		public int 	mOldStatus; 
		public int 	mNewStatus; 
		public ConnectStatusChg(String macAddress, EConnChgReason connchg, int Old_Status, int New_Status) {
			mDevMacAddress = macAddress;
			mConnChgType = connchg;
			mOldStatus = Old_Status;
			mNewStatus = New_Status;
		}
	}
	
	/**
	 * Log prefix; setTrackName appends the device name to it, so later log lines carry that name.
	 */
	private String				LOG_TAG 				   		= "Srv.Perperal.";
	/**
	 * Message ids handled by handleMessageUIThd. The setup chain, timeouts, reads, alerts and
	 * music transfer each post one of these to mPerpHandler so the work runs on the handler
	 * thread. removeMessages with the same id cancels a pending delayed step, and closeConnection
	 * relies on that.
	 */
	private final static int 	MSG_TRACK_CONN_TIMEOUT     		= 440; 
	private final static int 	MSG_TRACK_CONN_INIT             = 441;
	private final static int 	MSG_TRACK_CONN_SRV_DISCOVERED   = 442;
	private final static int 	MSG_TRACK_DISCONNECTED    		= 443; 
	protected final static int 	MSG_TRACK_CONN_SUCCESS      	= 444; 
	private final static int 	MSG_KEY_PRESSED                 = 445;
	private final static int 	MSG_TRACK_QUICK_CONN_TIMEOUT    = 446;
	protected final static int 	MSG_USER_CLOSE_TRACK_QUICKLY            	= 447;
	protected final static int 	MSG_START_READ_BATTERY            	= 448;
	private final static int 	MSG_START_READ_VERSION            	= 449;
	private final static int 	MSG_START_SET_ANDROID_MODE          = 450;
	private final static int 	MSG_START_QUICK_RECONN          	= 451;
	private final static int 	MSG_START_READ_RSSI          		= 452;
	private final static int 	MSG_CHECK_CLR_FETAL_ERROR          = 453;
	private final static int 	MSG_START_QUICK_RECONN_EX          = 454;
	private final static int 	MSG_TRACK_DEVICE_DIS_ALERT         = 455;
	private final static int 	MSG_TRACK_MOVING_NTF_ENABLE         = 456;
	public final static int 	MSG_CFG_CMP_AFTER_CONN         = 457;
	public final static int 	MSG_TRACK_READ_MOVING_SENSOR    = 458;
	public final static int     MSG_START_WRITE_PWD  	        = 459;
	public final static int 	MSG_CHK_CFG_DISCONN_ALERT		= 460;
	public final static int 	MSG_BIND_TAG_READED		= 461;
	final public static int 	MSG_DECLARE_LOST_CMP    = 463; 
	final public static int 	MSG_DECLARE_REVOKE_LOST_CMP    = 464; 
	final public static int 	MSG_DISCONN_DELAY_ALERT_FORGROUND    = 480; 
	public final static int 	MSG_SHOW_ALERT_DLG						= 481;
	public final static int 	MSG_HANDLE_MOVING_ALERT						= 482;
	public final static int 	MSG_SEND_MUSIC_TIME_OUT						= 483;
	public final static int 	MSG_DOWNLOAD_NEXT_BUNCH						= 484;
	
	/**
	 * Values of the first byte of a key-characteristic notification, as compared in
	 * handleUserKeyPress. Hold and click are handled at once on the callback thread; the others go
	 * through MSG_KEY_PRESSED.
	 */
	public final static int 	KEY_PRESS_HOLD						= 2;
	public final static int 	KEY_PRESS_CLICK						= 8;
	public final static int 	KEY_MUSIC_STOPED					= 32;
	public final static int 	KEY_FLASH_START_SUCC				= 17;
	public final static int 	KEY_FLASH_PARA_ERR					= 18;
	public final static int 	KEY_FLASH_STATE_ERR					= 19;
	public final static int 	KEY_FLASH_END_SUCC					= 20;
	public final static int 	KEY_LOW_BATTERY_WARNING				= 35;
	public final static int 	KEY_MUSIC_MIDDLE					= 21;
	public final static int 	KEY_AUTH_SUCCESS					= 48;
	
	/**
	 * Zero means not yet known for version and battery. -130 marks that no RSSI sample exists yet,
	 * so onReadRemoteRssi takes the first sample as it is instead of blending it.
	 */
	public final static int 	INVALID_VERSION				  = 0;
	public final static int 	INVALID_BATTERY_LEVEL		  = 0;
	public final static int 	INVALID_RSSI_LEVEL		  	  = -130;
	/**
	 * readBattery refuses a new read within 7,200,000 ms of mLastReadBatteryTick.
	 * handleTrackConnectedInd resets that tick to 0, so the first request after a connect is not
	 * throttled.
	 */
	public final static int 	MIN_READ_BATTERY_INTERVAL	  = 1000*60*60*2; //2 hours;
	/**
	 * Period of the RSSI timer. A normal tick lands just over 3000 ms after the previous one,
	 * which puts it inside the stalled-link window below.
	 */
	public final static int 	REPEAT_READ_RSSI_INTERVAL     = 3000;
	/**
	 * Both location sync intervals are 60,000 ms, so syncLocation2Srv throttles foreground and
	 * background calls alike; only the HTTP timeout differs.
	 */
	public final static int 	MIN_SYNC_LOCATION_INTERVAL    = 1000*60;
	public final static int 	MIN_BKG_SYNC_LOCATION_INTERVAL= 1000*60;
	/**
	 * checkNeedClearFetalErr lifts a block only after the link has stayed up longer than 10,000
	 * ms.
	 */
	public final static int 	MIN_CONN_NORMAL_TIME_MS       = 1000*10;
	/**
	 * isTrackCanConnect lets a blocked device connect again 90,000 ms after mLastErrCheckStatTime,
	 * which the blocking check sets to the moment of blocking.
	 */
	public final static int 	DEF_TRACK_BLOCK_TIME_MS     = 1000*90;
	/**
	 * Two clicks less than 800 ms apart count as a double press. For example, clicks at 1000 and
	 * 1500 ms differ by 500 and raise the alert.
	 */
	public final static int 	DOUBLE_PRESS_KEY_INTERVAL       = 800;
	/**
	 * Error counters are zeroed once more than 1,200,000 ms have passed since
	 * mLastErrCheckStatTime, so the block thresholds apply per window.
	 */
	public final static int 	BLUE_ERR_STAT_PERIOD_MS         = 1000*20*60;
	/**
	 * Delay before the foreground disconnect alert fires; cancelDisconnDelayAlert removes the
	 * message if the device reconnects first.
	 */
	public final static int 	DISCONN_DELAY_TIME_MS           = 500;
	/**
	 * Music transfer states kept in mDownloadMusicState: INIT is idle, START follows the header
	 * write, and MIDDLE begins once the device confirms and data chunks flow.
	 */
	public final static int 	FLASH_MUSIC_INIT         = 0;
	public final static int 	FLASH_MUSIC_START         = 1;
	public final static int 	FLASH_MUSIC_MIDDLE         = 2;
	
	/**
	 * Return codes of startCfgMovingAlertCfg, startCfgMovingRecordCfg and startReadMovingHistory.
	 */
	public final static int 	ERR_CFG_SUCCESS              = 0;
	public final static int 	ERR_DEVICE_NOT_CONNECTED     = 1;
	public final static int 	ERR_MOVING_CHR_WR_FAILED     = 3;
	public final static int 	ERR_MOVING_NOT_SUPPORT       = 4;
	/**
	 * startReadRssi checks for a dead link only when the gap since the previous request is
	 * strictly between 3000 and 7000 ms. It flags the link when that previous request came more
	 * than 12,000 ms after the last RSSI reply.
	 */
	private final static int 	ERR_MIN_READ_RSSI_INTERVAL   = 3000;
	private final static int 	ERR_MAX_READ_RSSI_INTERVAL   = 7000;
	private final static int 	ERR_READ_RSSI_TIMEOUT        = 12000;
	
	/**
	 * Block thresholds used by periodCheckTrackFetalError: more than 3 lookup, read or write
	 * errors, or 5 or more connection timeouts within one window.
	 */
	public final static int 	MAX_QUICK_RECONNECT_NUM         = 1;
	public final static int 	MAX_PAIRING_QUICK_RECONNECT_NUM = 1;
	public final static int 	MAX_TRACK_ERR_NUM               = 5;
	public final static int 	MAX_TRACK_FETAL_ERR_NUM         = 3;
	
	/**
	 * Watchdog for each music-transfer step. Every header or chunk write restarts it, and expiry
	 * goes to handleSendMusicTimeout.
	 */
	private final static int    	SEND_MUSIC_TIMEOUT_MS          = 1000*10;

	/**
	 * Current GATT client, null when closed. Each callback ignores its event while this is null,
	 * and adopts the gatt it receives when it differs.
	 */
	protected BluetoothGatt 	mBluetoothGatt;
	private BluetoothAdapter 	mBluetoothAdapter;	

	protected BluetoothLeService 	mParentContext;
	protected PrefsManager 	mPrefsManager;
	protected WiFiManager 	mWifiManager;
	/**
	 * Pairing tracks stop after authentication and report Connected early; user tracks run the
	 * full configuration chain first.
	 */
	public enum ETrackType {EPairingTrack, EUserTrack, EUnknownTrack};
	
	/**
	 * Reason attached to every state report and to MSG_TRACK_DISCONNECTED. ETrackUserManual stops
	 * changeState2Notify from remapping Disconnected to the stored closed or declared-lost state.
	 */
	public enum EConnChgReason {ETrackConnStart, ETrackConnSuccess, ETrackConnError, ETrackConnAuthFail, ETrackConnTimeout, ETrackQuickConnTimeout, 
		ETrackReconnecting, ETrackDisconnected, ETrackUserManual, ETrackConnStoped, ETrackPairFailWithTag0, ETrackPairSuccWithTag1};
	/**
	 * Int states held in mConnectionState and sent as the broadcast extra; 7 is not defined.
	 * getConnectionState returns Pwd_error when the password flag is false.
	 */
	public final static int EUser_Track_Init	  		= 0;
	public final static int EUser_Track_Closed	  		= 1;
	public final static int EUser_Track_DeclareLost	  	= 2;
	public final static int EUser_Track_Disconnected	= 3;
	public final static int EUser_Track_Connecting	  	= 4;
	public final static int EUser_Track_ReConnecting	= 5;
	public final static int EUser_Track_Connected	  	= 6;
	public final static int EUser_Track_Removed	  		= 8;
	public final static int EUser_Track_Pwd_error	  	= 9;
	
	protected ETrackType 		mUserTrackType;

	/**
	 * Pairs a service UUID with a characteristic UUID. isEqual matches only when both match, and
	 * it throws on a null argument because equals is called on the argument.
	 */
	private class CharaCommand {
		public java.util.UUID mServiceUUID;
		public java.util.UUID mCharacterUUID;
		public boolean isEqual(java.util.UUID serID, java.util.UUID charID) {
			return (serID.equals(mServiceUUID) && charID.equals(mCharacterUUID));
		}
		public CharaCommand(java.util.UUID serviceUUID, java.util.UUID charID) {
			mServiceUUID = serviceUUID;
			mCharacterUUID = charID;
		}
	};
	private long 		mLastStartConnTime;
	/**
	 * Holds one of the EUser_Track_* values. During the post-connect setup it stays at Connecting
	 * or ReConnecting, and a user track reaches Connected only when MSG_CFG_CMP_AFTER_CONN is
	 * handled.
	 */
	protected int 		mConnectionState;
	protected int 		mHardVersion;
	protected String 	mTrackName;
	protected long 		mLastReadBatteryTick;
	protected long 		mLastSyncLocation2Srv;
	private int 		mGattsRssi;
	private long 		mLastStartReadRSSI;
	protected String 	mMacAddress;
	protected int 		mGattsBatteryLevel;
	protected boolean 	mPasswordCorrect;
	protected boolean 	mIsEnableMovingNtf;
	private boolean 	mInSleepMode;
	private BluetoothConnGattCallback   mBluetoothConnCallback;
	private int 		mReconnectTime;
	private boolean 	mInTakePictureMode;
	protected String 	mTrackPassword;
	private byte 		mTagVersion;
	/**
	 * Serialises the setup steps and timeouts. Most callbacks and the RSSI timer post to it
	 * instead of driving the GATT chain themselves.
	 */
	protected Handler 	mPerpHandler  			= new PerperalMsgHandler();
	private long 		mLastConnSuccTime 		= 0;
	private long 		mFetalErrStartTime;
	private long 		mLastRcvRSSITick;
	private long 		mLastRcvPressTick 		= 0;
	/**
	 * Set when a disconnect alert was skipped because the phone was in a safe area.
	 * checkNeedLeaveSafeZoneDelayAlert raises that alert once the phone leaves the area, then
	 * clears the flag.
	 */
	private boolean 	mDelayAlertBySafeZone;
	private Timer   	mPeriodReadRSSITimer;
	
	/**
	 * Error statistics for the window that starts at mLastErrCheckStatTime.
	 * periodCheckTrackFetalError sums them against the block thresholds, and initForNextStat
	 * zeroes them.
	 */
	public long 		mLastErrCheckStatTime   = 0;
	public int 			mServicesIDNotExist     = 0;
	public int 			mCharaIDNotExist		= 0;
	public int 			mSetCharaIDError		= 0;
	public int 			mReadCharaIDError 		= 0;
	public int 			mWriteCharaIDError		= 0;
	public int 			mConnReadWriteGattErr	= 0;
	public int 			mReadRssiTimeoutErr		= 0;
	public int 			mConntimeoutErr133		= 0;
	public int 			mConn2DisconnErr		= 0;
	public int 			mReconnTimeoutErr		= 0;
	public int 			mConntionTimeoutErr		= 0;
	/**
	 * Filled in the constructor with five service/characteristic pairs.
	 */
	private ArrayList<CharaCommand> 			mCharaCommandList;
	private CharaCommand 		mNextCharaCommand;
	private boolean 	mPendingWrite;
	// Written from the Bluetooth callback thread and the handler thread.
	private ConcurrentHashMap<String, Long> mDevicePendingEvt;
	
	/**
	 * Capability bits. 0x01 is set when the moving-enable characteristic exists and 0x02 when
	 * disconnect alert is supported; both are recomputed on each connect. The auth-success key
	 * overwrites the whole byte with the device's value, and bit 0x08 gates music download.
	 */
	private int 		mCapibility;
	/**
	 * Moving alert, moving record and disconnect alarm settings, using 1 for on and 2 for off, all
	 * starting off. The first two are refreshed when the moving-enable characteristic is read.
	 */
	private int 		mMovingAlertCfg		= 2;
	private int 		mMovingRcdCfg		= 2;
	private int 		mDisconnAlmCfg		= 2;
	/**
	 * Possible first bytes of a moving notification: a command result, a detected motion, or a
	 * history record.
	 */
	final private int 		MOVING_NTF_CMD_RET		= 1;
	final private int 		MOVING_NTF_DETECTED	= 0;
	final private int 		MOVING_NTF_READ_RCD	= 10;
	
	/**
	 * True from connect success until MSG_CFG_CMP_AFTER_CONN. While it is set, each setup callback
	 * posts the next step; outside it, the same handlers run a single step without chaining.
	 */
	protected boolean 	mCfgParaAfterConnSetup = false;
	/**
	 * Last disconnect-alert on/off value written successfully to the device. checkCfgDisconnAlert
	 * skips the write when the wanted value already matches, and each connect resets it to false.
	 */
	protected boolean 	mCurrentFamDisconnAlert = false;
	/**
	 * Set by setBlindConnectTag and consumed by the next Connecting report, which is then not
	 * broadcast.
	 */
	private boolean 	mBlindConnectTag;
	/**
	 * Count of consecutive failed ring writes. startRing reports the link broken once this exceeds
	 * 2 and resets it on success.
	 */
	private int 		mWriteRingErrNum;
	/**
	 * Music payload of up to 1024 bytes, together with its length, the send offset, the repeat
	 * count and id sent in the header, and the number of timeouts so far.
	 */
	byte[] mDownloadMusicBuffer = new byte[1024];
	int mDownloadMusicDataLen   = 0;
	int mDownloadMusicDataIdx   = 0;
	int mDownloadMusicRepeatNum = 1;
	int mDownloadMusicID        = 0;
	int mDownloadMusicState     = 0;
	int mDownloadMusicError     = 0;
	/**
	 * Base for the chunk size: each data write carries mGapMtuSize - 4 payload bytes plus a
	 * command byte, so the default 23 gives 19-byte chunks. KEY_FLASH_START_SUCC can replace the
	 * value with one from the device.
	 */
	int mGapMtuSize             =  23;
	
	/**
	 * Builds the instance in an idle state. Without a stored record the state is Init and the
	 * version 0. With one, the stored flags choose DeclareLost over Closed over Disconnected, and
	 * the stored name, password and version are copied; the name goes through setTrackName so the
	 * log tag gets it too.
	 */
	public TIBLEPerperal(BluetoothLeService context, ETrackType trackType, String address, TrackR trk) {
		mCharaCommandList = new ArrayList<CharaCommand>(10);
		
		mMacAddress = address;
		mParentContext = context;
		mUserTrackType = trackType;
		mPrefsManager = PrefsManager.singleInstance(context);
		mWifiManager = WiFiManager.shareWifiMgr(context);
		mPasswordCorrect = true;
		mDevicePendingEvt = new ConcurrentHashMap<String, Long>(10);
		
		mCharaCommandList.add(new CharaCommand(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, UUID.CHARACTERISTIC_KEY_PRESS_UUID));
		mCharaCommandList.add(new CharaCommand(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG));

		mCharaCommandList.add(new CharaCommand(UUID.LINK_LOSS_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID));
		mCharaCommandList.add(new CharaCommand(UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID));
		mCharaCommandList.add(new CharaCommand(UUID.BATTERY_SERVICE_UUID, UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID));
		
		int version = 0;
		int connectionState = EUser_Track_Init;
		if (trk != null) {
			connectionState = trk.isTrackDeclare() ? EUser_Track_DeclareLost : 
				 (trk.isTrackManualClose() ?  EUser_Track_Closed: EUser_Track_Disconnected);
			version = trk.getTrackVersionInt();
			setTrackName(trk.getTrackName());
		}

		mConnectionState = connectionState;
		mHardVersion = version;
	 
		mGattsRssi = INVALID_RSSI_LEVEL;
		mGattsBatteryLevel = INVALID_BATTERY_LEVEL;
		mInSleepMode = true;
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
		mIsEnableMovingNtf = false;

		// Obtained through the protected factory getBluetoothConnCallback, which a subclass may
		// override. It must exist before startConnect hands it to connectGatt.
		mBluetoothConnCallback = getBluetoothConnCallback();		

		// initialize pwd information
		if ( null != trk) {
			mTrackPassword = trk.getPassword();
			// The version is narrowed to a byte, so 258 becomes 2. A non-zero value selects the
			// enhanced password and disconnect-alarm formats.
			mTagVersion = (byte) trk.getTrackVersionInt();
		}
	}

	
	/**
	 * Dispatches every message posted to mPerpHandler, so all cases run on the handler's thread in
	 * posting order. The connection setup is a chain: CONN_INIT discovers services, SRV_DISCOVERED
	 * enables key notifications, START_WRITE_PWD authenticates, and CONN_SUCCESS starts
	 * configuration. SET_ANDROID_MODE, DEVICE_DIS_ALERT, READ_MOVING_SENSOR, MOVING_NTF_ENABLE and
	 * START_READ_BATTERY then each issue a GATT request whose callback posts the next id, or post
	 * the next id at once when there is nothing to do.
	 */
	protected void handleMessageUIThd(Message msg) {
		switch (msg.what) {
		case MSG_TRACK_CONN_TIMEOUT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_TIMEOUT.");
			conn2DevTimeout();
			break;
			
		case MSG_TRACK_CONN_INIT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_INIT.");
			startDiscoverSrv();
			break;
			
		case MSG_TRACK_CONN_SRV_DISCOVERED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SRV_DISCOVERED.");
			startDiscoverChara();
			break;
	
		case MSG_TRACK_CONN_SUCCESS:
			TrackLog.i(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_CONN_SUCCESS.");
			handleTrackConnectedInd();
			break;
	
		case MSG_START_READ_VERSION:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " +"MSG_START_READ_VERSION");
			startReadHardwareVer();
			break;
		case MSG_START_SET_ANDROID_MODE:
			startSetAndroidModeInd();
			break;

		case MSG_TRACK_DISCONNECTED:
		 {
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_DISCONNECTED.");
			// A null reason is ignored; sendDisconnMsg2Handler always sets one.
			EConnChgReason reason = (EConnChgReason) msg.obj;
			if (null == reason) break;
			handleTrackDisconnectedInd(reason);
		 }
		 break;
	
		case MSG_KEY_PRESSED:
		 {
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_KEY_PRESSED.");
			byte[] writebuf = (byte[]) msg.obj;
			// for pairing track, need authen first.
			if (null != writebuf && (mUserTrackType == ETrackType.EUserTrack || writebuf[0] == KEY_AUTH_SUCCESS)) {			    
				handleUserKeyPress(writebuf);
			}
		 }
		 break;
		// During setup, a battery level that is already known skips the read and completes the
		// configuration at once; otherwise the read's callback posts MSG_CFG_CMP_AFTER_CONN.
		// Outside setup the read always happens.
		case MSG_START_READ_BATTERY:
			if (mCfgParaAfterConnSetup) {
				if (mGattsBatteryLevel == INVALID_BATTERY_LEVEL) {
					startReadBattery();
				} else {
					// 发送消息，告诉已经配置完毕
					mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
				}
			} else {
				startReadBattery();
			}
			
			break;
		case MSG_TRACK_QUICK_CONN_TIMEOUT:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_TRACK_QUICK_CONN_TIMEOUT.");
			quickConnDevTimeout();
			break;
		case MSG_START_QUICK_RECONN:
		    TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " + "MSG_START_QUICK_RECONN");
			// The reconnect timeout travels in msg.obj as an Integer; without it nothing happens.
			Integer timeOutMs = (Integer) msg.obj;
			if (null != timeOutMs) {
				startReconnectGatt(timeOutMs);
			}
			break;
		case MSG_START_QUICK_RECONN_EX:
		    TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " + "MSG_START_QUICK_RECONN_EX");
			startReconnectGattEx();
			break;
		case MSG_START_READ_RSSI:
			startReadRssi();
			break;
		case MSG_CHECK_CLR_FETAL_ERROR:
		    TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " + "MSG_CHECK_CLR_FETAL_ERROR");
			checkNeedClearFetalErr(System.currentTimeMillis());
			break;
		case MSG_TRACK_DEVICE_DIS_ALERT:
		    
			// checkCfgDisconnAlert returns true only when it started a write, and that write's
			// callback continues the chain. So the moving-sensor read is posted here only when no
			// write was made.
			if (mCfgParaAfterConnSetup) {
				if (!checkCfgDisconnAlert()){
					mPerpHandler.sendEmptyMessage(MSG_TRACK_READ_MOVING_SENSOR);
				}
			} else {
				checkCfgDisconnAlert();
			}
			break;
		case MSG_TRACK_MOVING_NTF_ENABLE:
			
 
			// Notifications are requested only when alert or record is on. When nothing was sent,
			// the chain moves straight to the battery read; otherwise the descriptor-write
			// callback moves it on.
			if (mCfgParaAfterConnSetup) {
				boolean sendCmd = false;
				if (mMovingAlertCfg == 1 || mMovingRcdCfg == 1) {
					sendCmd =startCfgMovingNtf(); 
				}
				if (!sendCmd){
					mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
				}
			} else {
				startCfgMovingNtf();
			}
			break;
		// Final setup step. It drops duplicates of itself and both connect timeouts, then reports
		// Connected, which is the first time a user track counts as connected.
		case MSG_CFG_CMP_AFTER_CONN:
		    TrackLog.i(LOG_TAG,mMacAddress + ":Handle msg " + "MSG_CFG_CMP_AFTER_CONN");
			mPerpHandler.removeMessages(MSG_CFG_CMP_AFTER_CONN); 
			mCfgParaAfterConnSetup = false;
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT); 
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT); 
			connectStateChanged(TIBLEPerperal.EUser_Track_Connected, TIBLEPerperal.EConnChgReason.ETrackConnSuccess);
			break;
		// A false return means the characteristic is missing or the read failed, so the chain
		// skips ahead to enabling moving notifications.
		case MSG_TRACK_READ_MOVING_SENSOR:
		    
			if (mCfgParaAfterConnSetup) {
				if (!startReadMovingSensor()){
					mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
				}
			} else {
				startReadMovingSensor();
			}
			break;
		// Pairing tracks read the bind tag first and write the password only when the tag is set;
		// user tracks write the password directly.
		case MSG_START_WRITE_PWD:
			if (mUserTrackType == ETrackType.EPairingTrack) {
				startReadBindTag();
			} else {
				startWritePassword();
			}
			break;
		case MSG_CHK_CFG_DISCONN_ALERT:
			mPerpHandler.removeMessages(MSG_CHK_CFG_DISCONN_ALERT);
			checkCfgDisconnAlert();
			break;
		case MSG_BIND_TAG_READED:
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_BIND_TAG_READED.");
			Boolean tagValid = (Boolean) msg.obj;
			handleBindTagReaded(tagValid);
			break;

		// Reached 2000 ms after the device is turned off, or sooner when the device confirms alert
		// level 3. Either way the connection is closed without a state report here.
		case MSG_USER_CLOSE_TRACK_QUICKLY:
		{
			TrackLog.d(LOG_TAG, mMacAddress + ":handle msg MSG_USER_CLOSE_TRACK_TIMEOUT, " +
					"now manual close the track."); 
			mPerpHandler.removeMessages(MSG_USER_CLOSE_TRACK_QUICKLY);
			this.closeConnection(); 
		}
		break;
	
		// Results from the declare-lost and revoke threads arrive as Boolean objects, so the state
		// changes happen on the handler thread.
		case MSG_DECLARE_LOST_CMP:
			TrackLog.d(LOG_TAG, mMacAddress + ":Handle msg " +"MSG_DECLARE_LOST_CMP");
			Boolean result = (Boolean)msg.obj;
			if (null != result) {
				handleDeclareLostCmp(result);
			}
			break;
		case MSG_DECLARE_REVOKE_LOST_CMP:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " +"MSG_DECLARE_REVOKE_LOST_CMP");
			Boolean revokeResult = (Boolean)msg.obj;
			if (null != revokeResult) {
				handleRevokeDeclareLostCmp(revokeResult);
			}
			break;
		// Foreground disconnect alert. The sound plays only when vibration notification is off,
		// while the push notification is always sent.
		case MSG_DISCONN_DELAY_ALERT_FORGROUND:
			TrackLog.i(LOG_TAG, mMacAddress + ":Handle msg " +"MSG_DISCONN_DELAY_ALERT_FORGROUND");

			if (!mPrefsManager.getVibrationNtf()) {
				alertToUser(mPrefsManager.getAlertTime());
			}
			
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
			break;
		case MSG_SHOW_ALERT_DLG:
			showTrackCallingDlg(); 
			break;
		// Pending duplicates are dropped, so several motion notifications in quick succession
		// produce one alert.
		case MSG_HANDLE_MOVING_ALERT:
			mPerpHandler.removeMessages(MSG_HANDLE_MOVING_ALERT);
			handleMovingAlert();
			break;
		case MSG_SEND_MUSIC_TIME_OUT:
			mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
			handleSendMusicTimeout();
			break;
		// Chunks are sent only while Connected. Otherwise the message is dropped and the pending
		// MSG_SEND_MUSIC_TIME_OUT decides what follows.
		case MSG_DOWNLOAD_NEXT_BUNCH:
			if (isConnected()) {
				sendNextMusicDataBunchToDevice();
			}
			break;
		default:
			TrackLog.e(LOG_TAG, String.format("%s:Handle for an unknown message(id:%d) in handle loop(state:%d).", 
						mMacAddress, msg.what, mConnectionState));
			break;
		}
	}
	
	/**
	 * Reports the state as the UI should see it. A Disconnected or ReConnecting device shows as
	 * Closed or DeclareLost when the preferences say so, with declared lost winning, and a wrong
	 * password overrides everything. Example: stored Disconnected with both flags set returns
	 * DeclareLost.
	 */
	public Integer getConnectionState(){
		int retState = mConnectionState;
		
		if (mConnectionState == EUser_Track_Disconnected 
			|| mConnectionState == EUser_Track_ReConnecting) {
			if (mPrefsManager.isClosedTrack(mMacAddress)) {
				retState = EUser_Track_Closed;
			}
			if (mPrefsManager.isDeclaredLost(mMacAddress)) {
				retState = EUser_Track_DeclareLost;
			}
		}
		
		if (!isPasswordCorrect()){
			retState = EUser_Track_Pwd_error;
		}
		return retState;
	}
	
	/**
	 * True while a GATT object exists, which includes the connecting and setup phases.
	 */
	public boolean isGattAvaible() {
		return (null != mBluetoothGatt);
	}
	
	public boolean isConnected(){
		return (mConnectionState == EUser_Track_Connected);
	}
	
	public long getLastStartConnTime() {
		return mLastStartConnTime;
	}

	public boolean isConnecting(){
		return (mConnectionState == EUser_Track_Connecting);
	}
	
	public boolean isReconnecting(){
		return (mConnectionState == EUser_Track_ReConnecting); 
	}
	
	public boolean isPasswordCorrect(){
		return mPasswordCorrect;
	}
	
	public void setBlindConnectTag(boolean flag){
		 mBlindConnectTag = flag;
	}
	
	protected BluetoothConnGattCallback getBluetoothConnCallback() {
		return new BluetoothConnGattCallback();
	}

	public int getReconnectTime(){
		return mReconnectTime;
	}
	
	/**
	 * Must succeed before startConnect, which refuses to run with a null adapter. If a GATT object
	 * is still open, it is closed, a stopped report is sent, and false is returned without storing
	 * the adapter, so the caller has to call again.
	 */
	public boolean initBluetooth4Conn(BluetoothAdapter bluetoothAdapter) {
		if ( null != mBluetoothGatt) {
			TrackLog.i(LOG_TAG, mMacAddress + ":initBlueInfo detect old connection is exist, now close it.");
			int current_status = closeConnection();
			connectStateChanged(current_status, EConnChgReason.ETrackConnStoped); 
			return false;
		}
		
		mBluetoothAdapter = bluetoothAdapter;
		
		return true;
	}

	/**
	 * Turns a paired device into a user device and resets the per-connection flags. The setup
	 * chain starts 300 ms later while mCfgParaAfterConnSetup is still true from
	 * handleTrackConnectedInd.
	 */
	public void startChgToUserTrack(){
		mUserTrackType = ETrackType.EUserTrack;
		 
		mReconnectTime = 0;
		mInTakePictureMode = false;
		mDelayAlertBySafeZone = false;
		mLastRcvRSSITick = 0;
		
		TrackLog.i(LOG_TAG, mMacAddress + ":Pairing track change to normal, now start config iTrack parameters."); 
		startCfgParaAfterDevConnected();
	}
	
	/**
	 * Public entry for state reports; only real changes are broadcast.
	 */
	public void connectStateChanged(Integer newState, EConnChgReason why){ 
		changeState2Notify(newState, why, false);
	}

	/**
	 * Stores and announces a state. The broadcast goes out only when the state changes or bForce
	 * is set, but the ConnectStatusChg message always reaches the parent's handler, on the pairing
	 * or the user channel according to track type.
	 */
	private void changeState2Notify(Integer newState, EConnChgReason why, boolean bForce){ 
		TrackLog.w(LOG_TAG, String.format("%s: From state:%s to %s, reason:%s", 
				mMacAddress, mConnectionState, newState, why.toString()));
		
		int oldState = mConnectionState;
		if ( (oldState != newState) || bForce){
			// Unless the user caused it, a drop to Disconnected is shown as the stored closed or
			// declared-lost state. Declared lost wins because it is checked second.
			if ( why != EConnChgReason.ETrackUserManual && newState == EUser_Track_Disconnected) {
				if (mPrefsManager.isClosedTrack(mMacAddress)) {
					newState = EUser_Track_Closed;
				}
				if (mPrefsManager.isDeclaredLost(mMacAddress)) {
					newState = EUser_Track_DeclareLost;
				}
			}
			
			mConnectionState = newState;
			
			// the connecting state of a blind connect is not broadcast
			if (mBlindConnectTag && newState == EUser_Track_Connecting ) {
				mBlindConnectTag = false;
			} else {
				final Intent intent = new Intent("com.mivevex.bluetooth.le.MSG_TRACK_CONN_STATUS_CHG");
		        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
		        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", newState);
		        
				mParentContext.sendBroadcast(intent);
			}
		}
		
		// Posted even when nothing changed, so the parent also sees repeated reports such as
		// ETrackConnStoped after closeConnection.
		ConnectStatusChg info = new ConnectStatusChg(mMacAddress, why,  oldState, newState);
		if (mUserTrackType == TIBLEPerperal.ETrackType.EPairingTrack) {
			Message msg = mParentContext.mHandler.obtainMessage(BluetoothLeService.MSG_BIND_TRACK_CONN_CHG);
			msg.obj =  info;
			mParentContext.mHandler.sendMessage(msg);
		} else {
			Message msg = mParentContext.mHandler.obtainMessage(BluetoothLeService.MSG_USER_TRACK_CONN_CHG);
			msg.obj =  info;
			mParentContext.mHandler.sendMessage(msg);
		}
	}

	public boolean isPairingTrak(){
		return (mUserTrackType == ETrackType.EPairingTrack);
	}
	
	/**
	 * Starts a fresh connection attempt and arms MSG_TRACK_CONN_TIMEOUT for connTimeOut ms. It
	 * refuses when no adapter or address is set, or when a connect is already in progress. It also
	 * refuses when Bluetooth is off, closing and reporting stopped, or when already connected,
	 * closing and reporting an error, so the caller must retry.
	 */
	public boolean startConnect(long connTimeOut) {
		if (mBluetoothAdapter == null || mMacAddress == null) {
			TrackLog.e(LOG_TAG, mMacAddress+"startConnect detected mBluetoothAdapter == null || mMacAddress == null");
			return false;
		}

		if (!mBluetoothAdapter.isEnabled() ) {
			TrackLog.e(LOG_TAG, mMacAddress+"startConnect detected mBluetoothAdapter is disabled");
			int current_status = closeConnection();
			connectStateChanged(current_status, EConnChgReason.ETrackConnStoped); 
			return false;
		}
		
		if ( EUser_Track_Connected == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress+"startConnect detected old connection is connected, now close it");
			int current_status = closeConnection();
			connectStateChanged(current_status, EConnChgReason.ETrackConnError); 
			return false;
		}

		
		if ( EUser_Track_Connecting == mConnectionState) {
			TrackLog.e(LOG_TAG, mMacAddress+"startConnect detected old connection is connecting, now return");
			return false;
		}
		
		// initialize connect information
		mReconnectTime = 0;
		// Any older connect timeout is dropped, so only this attempt's timer can fire.
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		TrackLog.i(LOG_TAG, mMacAddress + ":start connect to iTrack.");

		// reset password correct flag before a new connection
		mPasswordCorrect = true;
		// autoConnect false asks for a direct connection attempt; the result arrives in
		// onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(mParentContext, false, mBluetoothConnCallback);
		mLastStartConnTime = System.currentTimeMillis();
		connectStateChanged(EUser_Track_Connecting, EConnChgReason.ETrackConnStart); 
		mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_TIMEOUT, connTimeOut);

		return true;
	}
	
	/**
	 * Handles MSG_TRACK_QUICK_CONN_TIMEOUT, armed by startReconnectGatt. A device that reached
	 * Connected is left alone; otherwise the attempt counts as a reconnect timeout and a
	 * disconnect is reported.
	 */
	private void quickConnDevTimeout (){
		if (mConnectionState == EUser_Track_Connected) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
			return;
		}
		TrackLog.e(LOG_TAG, String.format("%s: quickConnDevTimeout to iTrack timeout(currstate:%d).", mMacAddress, mConnectionState) );
		mReconnTimeoutErr++;
		sendDisconnMsg2Handler(EConnChgReason.ETrackQuickConnTimeout, 0);		
	}
	
	/**
	 * Same handling for the full connect timeout from startConnect. The count goes to
	 * mConntionTimeoutErr, which together with the status-133 count can block the device.
	 */
	private void conn2DevTimeout() {
		if (mConnectionState == EUser_Track_Connected) {
			TrackLog.e(LOG_TAG, mMacAddress + ":conn2DevTimeout.");
			return;
		}
		TrackLog.e(LOG_TAG, String.format("%s: connect to iTrack timeout(currstate:%d).", mMacAddress, mConnectionState) );
		mConntionTimeoutErr++;
		sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);		
	}

	public int clearForReconnect() {
		TrackLog.v(LOG_TAG, String.format("%s: start clearForReconnect (currstate:%d).", mMacAddress, mConnectionState) );
		
		return closeConnection();
	}

	/**
	 * Tears the connection down and returns Disconnected for the caller to report; it does not
	 * change mConnectionState itself. Before initBluetooth4Conn has stored an adapter, it does
	 * nothing and returns the current state.
	 */
	public int closeConnection() {
		{
			if (mBluetoothAdapter == null || mMacAddress == null)
				return mConnectionState;

			// Pending setup steps and timeouts are cancelled, so none of them runs against the
			// closed GATT.
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
			mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS); 
			mPerpHandler.removeMessages(MSG_CHECK_CLR_FETAL_ERROR);
			
			mPerpHandler.removeMessages(MSG_START_READ_BATTERY);

			mGattsRssi = INVALID_RSSI_LEVEL;
			mLastConnSuccTime = 0;

			// disconnect and close release the link and the client. The field is nulled so that
			// callbacks still arriving see null and return.
			if (null != mBluetoothGatt) {
				TrackLog.w(LOG_TAG, String.format("%s:close gatt connetion about iTrack(currstate:%d).", mMacAddress, mConnectionState) );
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			
			stopPeriodReportRSSI();
			
			TrackLog.w(LOG_TAG, String.format("%s:close connect to iTrack complete(currstate:%d).", mMacAddress, mConnectionState) );
			
			return EUser_Track_Disconnected;
		}
	}
	
	/**
	 * Drops the link but keeps the GATT object, and returns Closed or DeclareLost as they are
	 * instead of Disconnected. Unlike closeConnection, it leaves the RSSI timer and the
	 * fatal-error check message alone.
	 */
	public int disconnForReconnect() {
		if (mBluetoothAdapter == null || mMacAddress == null)
			return mConnectionState;
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_INIT);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SRV_DISCOVERED);
		mPerpHandler.removeMessages(MSG_TRACK_CONN_SUCCESS);  

		if ( null != mBluetoothGatt) {
			mBluetoothGatt.disconnect();
		}

		mGattsRssi = INVALID_RSSI_LEVEL;
		mLastConnSuccTime = 0;
 
		return (( mConnectionState == EUser_Track_Closed || mConnectionState == EUser_Track_DeclareLost)?
				mConnectionState: EUser_Track_Disconnected); 
	}
	

	/**
	 * Every failure funnels through MSG_TRACK_DISCONNECTED, so the teardown runs on the handler
	 * thread; a delay of 0 posts at once.
	 */
	public void sendDisconnMsg2Handler(EConnChgReason why, int delay_ms ) { 
		Message msg = mPerpHandler.obtainMessage(MSG_TRACK_DISCONNECTED);
		msg.obj = why;
		if (delay_ms == 0) {
			mPerpHandler.sendMessage(msg);
		} else {
			mPerpHandler.sendMessageDelayed(msg, delay_ms);
		}
	}

	/**
	 * Handles any reported drop or failure. A device already Disconnected is ignored, which
	 * collapses several error reports from one failure into one. Otherwise the connection is
	 * closed and Disconnected is reported. For a user device that was fully Connected, the lost
	 * time is saved, a location request starts and the disconnect alert check runs before the
	 * report.
	 */
	protected void handleTrackDisconnectedInd(EConnChgReason why) {
		int oldState = mConnectionState;
		mGattsRssi = INVALID_RSSI_LEVEL;
		mInSleepMode = true;
		TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd.", mMacAddress) );

		// Only Disconnected short-circuits; a Closed or DeclareLost state still goes through the
		// close and the report.
		if (mConnectionState == EUser_Track_Disconnected ) {
			TrackLog.i(LOG_TAG, String.format("%s:handleTrackDisconnectedInd already disconnected.", mMacAddress) );
			return;
		} 
		
		if (mUserTrackType == ETrackType.EPairingTrack) {
			clearForReconnect();
			
			connectStateChanged(EUser_Track_Disconnected, why);

		} else
		{ 
			clearForReconnect();
			
			// check for start disconnect alert
			if (oldState == EUser_Track_Connected) {
				// save last device disconnect time
			    long dis_connect_time = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(System.currentTimeMillis()));
				// The current time is turned into a literal and parsed back, so the stored value
				// has whatever precision that literal keeps.
				mPrefsManager.saveLastLostTime(mMacAddress, dis_connect_time);

				mParentContext.startDisconnLocation(mMacAddress);
				checkNeedDisconnAlert();
			}
			
			connectStateChanged(EUser_Track_Disconnected, why);
		} 
	}

	/**
	 * Decides whether to alert after a drop. Sleep time and the per-device switch suppress the
	 * alert, and a safe area postpones it through mDelayAlertBySafeZone. Otherwise, with the app
	 * in the background the device goes to the parent's background alert timer; in the foreground
	 * the alert fires after 500 ms unless a reconnect cancels it.
	 */
	private void checkNeedDisconnAlert() {
		
		// check whether in sleep time
		if ( mPrefsManager.isCurrentInSleepTime() ) {
			TrackLog.i(LOG_TAG, mMacAddress + "In sleep duration, don't alert user.");
			return;
		}
		if (!mPrefsManager.getPhoneAlertCfg(mMacAddress)) {
			TrackLog.i(LOG_TAG, mMacAddress + "disconnect alert switch is off, not alert.");
			return;
		}
		
		// check whether in safe zone
		if ( mPrefsManager.isCurrentInSafeArea(mWifiManager)) {
			TrackLog.i(LOG_TAG, mMacAddress + "In safe zone, ignore alert.");
			mDelayAlertBySafeZone = true;
			return;
		}
		
		if (AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround()) {
			sendDelayDisconnAlertMessage();
		} else {
			mPerpHandler.sendEmptyMessageDelayed(MSG_DISCONN_DELAY_ALERT_FORGROUND, DISCONN_DELAY_TIME_MS);
		}
	}
	
	/**
	 * Raises the postponed alert once the phone is outside every safe area. It does so only if the
	 * device is still not connected, it is not sleep time and the per-device switch is on, and it
	 * clears the flag so the alert fires once.
	 */
	void checkNeedLeaveSafeZoneDelayAlert() {
		if (EUser_Track_Connected == mConnectionState) {
			return ;
		}
		
		// check whether in sleep time
		if ( mPrefsManager.isCurrentInSleepTime() ) {
			TrackLog.i(LOG_TAG, mMacAddress + "In sleep duration, don't alert user.");
			return;
		}
		if (!mPrefsManager.getPhoneAlertCfg(mMacAddress)) {
			return;
		}
		
		// check whether in safe zone
		if ( mPrefsManager.isCurrentInSafeArea(mWifiManager)) {
			return;
		} else if (mDelayAlertBySafeZone){	//leave safe zone
				TrackLog.i(LOG_TAG, mMacAddress + 
						"detected iTrack had disconn in safe zone and now leave safezone, so start alert.");	
				
				mDelayAlertBySafeZone = false;
				alertToUser(mPrefsManager.getAlertTime());
				mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_DISCONNECED);
		}
	}
	
	/**
	 * Plays the alert tone for the given time, but only when the parent has an asset manager.
	 */
	protected void alertToUser(int time) {
	    TrackLog.d(LOG_TAG ,mMacAddress + ": start alert to user");

		if (mParentContext.mAssetManager != null) {
			AlertPlayer.singleInstance(mParentContext).playAlertSound(time,mPrefsManager.getAlertToneFileName());
		}
	}
	
	/**
	 * Plays the alert with time 12 and shows a dialog on the top activity whose button stops it.
	 * With no top context, only the sound plays.
	 */
	void showTrackCallingDlg() {
	    
		mPerpHandler.removeMessages(MSG_SHOW_ALERT_DLG);
		alertToUser(12);
		Context topcxt = AppBackgroundRecord.shareInstance(mParentContext).getTopContext();
		if (topcxt == null){
			return;
		}
		
	    AlertDialog.Builder adb = new AlertDialog.Builder(topcxt);
	    adb.setTitle(mTrackName);
	    adb.setMessage("'" + mTrackName + "' " + topcxt.getString(R.string.TrackhasCalling) );
	    adb.setNegativeButton(R.string.ok,
	        new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int i) {
	        	  stopAlertToUser();
	          }
	        });
	    adb.show();
	}
	
	/**
	 * In the background, plays the sound and sends a push notification. In the foreground, plays
	 * the sound and shows a dialog on the top activity whose button stops it.
	 */
	void handleMovingAlert() {
		int time = mPrefsManager.getAlertTime();
		if (AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround()) {
			alertToUser(time);
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_MOVING);
		}  else {
			alertToUser(time);
			Context topcxt = AppBackgroundRecord.shareInstance(mParentContext).getTopContext();
			if (topcxt == null){
				return;
			}
			
		    AlertDialog.Builder adb = new AlertDialog.Builder(topcxt);
		    adb.setTitle(mTrackName);
		    adb.setMessage("'" + mTrackName + "' " + topcxt.getString(R.string.TrackHasMoved));
		    adb.setNegativeButton(R.string.ok,
		        new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int i) {
		        	  stopAlertToUser();
		          }
		        });
		    adb.show();
		}
	}
	
	private void stopAlertToUser() {
	    TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user");

		if (mParentContext.mAssetManager != null) {
			AlertPlayer.singleInstance(mParentContext).stopPlay();
		}
	}
	
	/**
	 * Plays the alert tone and sends the key-press notification, both only when an asset manager
	 * exists.
	 */
	private void alertKeyPress(int time) {
		TrackLog.d(LOG_TAG, mMacAddress + ": start alert to user");
		
		if (mParentContext.mAssetManager != null) {
			AlertPlayer.singleInstance(mParentContext).playAlertSound(time,mPrefsManager.getAlertToneFileName());
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
		}
	}

	/**
	 * Acts on one notification from the key characteristic, chosen by its first byte. Hold and
	 * click arrive straight from the GATT callback thread; all other keys come through
	 * MSG_KEY_PRESSED on the handler thread. Keys not matched here are ignored.
	 */
	void handleUserKeyPress(byte[] btbuf) {
		byte key = btbuf[0];
		// A long press rings the phone unless take-picture mode is on or calling is disabled for
		// the device. In the background it uses sound and a notification; in the foreground it
		// uses the dialog.
		if (key == (byte)KEY_PRESS_HOLD) {
			if (!mInTakePictureMode) {
				if ( mPrefsManager.getDisablePhoneCalling(mMacAddress) ) {
					TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, but disable play alert to user");
					return;
				}

				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now  play alert to user");
				
				if (AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround()){
					alertToUser(12);
					mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
				} else {
					mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
				}
			} else {
				TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press in take picture mode, now discard it...");
			}
 
		} else if (key == (byte) KEY_PRESS_CLICK) {
			// may be double key_pressed
			long keyTimeStamp = System.currentTimeMillis();
			// A second click within 800 ms of the previous one is a double press and rings the
			// phone like a hold. Example: previous tick 10,000 and now 10,600 gives 600 < 800.
			// After an accepted double press the tick moves to now, so a third quick click also
			// counts as double.
			if (( keyTimeStamp - mLastRcvPressTick) < DOUBLE_PRESS_KEY_INTERVAL ) {
				if (mPrefsManager.getDisablePhoneCalling(mMacAddress)){
					TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, but disable play alert to user");
					return;
				}
				mLastRcvPressTick = keyTimeStamp;
				if(!mInTakePictureMode) {
					TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press, now play alert to user");
					if (AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround()){
						alertToUser(12);
						mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_KEYPRESS);
					} else {
						mPerpHandler.sendEmptyMessage(MSG_SHOW_ALERT_DLG);
					}
				} else {
					TrackLog.v(LOG_TAG, mMacAddress + ":receive an long key press in take picture mode, now discard it...");
				}

			} else {
				// A lone click stops any playing alert and broadcasts the click, and its time
				// opens the double-press window.
				mLastRcvPressTick = keyTimeStamp;
				if (mParentContext.mAssetManager != null) {
					AlertPlayer alertPlayer = AlertPlayer.singleInstance(mParentContext);
					if ( alertPlayer.isPlaying() ) {
						alertPlayer.stopPlay();
					}
				}
				
				TrackLog.v(LOG_TAG, "onTrackKeyClick...");
				broadcastUpdate("com.mivevex.bluetooth.le.ACTION_DEVICE_CLICKED");
			}
		}
		else if(key == KEY_AUTH_SUCCESS) {
			// Needs at least three bytes. Byte 1 is stored whole as the capability byte, and the
			// high bits of byte 2 give the music id, so 0x30 gives id 3. Each is saved only when
			// it changed.
			if (btbuf.length >= 3) {
				mCapibility = btbuf[1];
				int id = btbuf[2] >> 4;
				if (id != mPrefsManager.getDeviceMusicID(mMacAddress)) {
					mPrefsManager.saveDeviceMusicIDCfg(mMacAddress, id);
				}
				if (mPrefsManager.getDeviceCapibility(mMacAddress) != mCapibility) {
					mPrefsManager.saveDeviceCapibility(mMacAddress, mCapibility);
				}
				
			}
		} else if (key == KEY_FLASH_START_SUCC) {
			// Valid only after the header write has set START. Byte 1, when positive as a signed
			// byte (1 to 127), replaces the chunk base, and the first data chunk goes out at once.
			if (mDownloadMusicState == FLASH_MUSIC_START && btbuf.length >= 2) {
				if (btbuf[1] > 0 && btbuf[1] < 255) {
					mGapMtuSize = btbuf[1];
				}
				mDownloadMusicState = FLASH_MUSIC_MIDDLE;
				sendNextMusicDataBunchToDevice();
			}
		}
		else if (key == KEY_FLASH_PARA_ERR) {
			TrackLog.e(LOG_TAG, "write music data failed during para error");
			broadcastDownloadMusciState(KEY_FLASH_PARA_ERR,0);
			mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
			
		} else if (key == KEY_FLASH_STATE_ERR) {
			TrackLog.e(LOG_TAG, "write music data failed during state error");
			broadcastDownloadMusciState(KEY_FLASH_STATE_ERR,0);
			mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
			
		} else if (key == KEY_FLASH_END_SUCC) {
			// The new music id is saved and 100 percent broadcast only when the device sends its
			// completion key; sending the last chunk alone does not do it.
			TrackLog.e(LOG_TAG, "write music data success");
			mPrefsManager.saveDeviceMusicIDCfg(mMacAddress, mDownloadMusicID);
			broadcastDownloadMusciState(KEY_FLASH_END_SUCC, 100);
			mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
			
		} else if (key == (byte)KEY_MUSIC_STOPED) {
			broadcastUpdate("com.mivevex.bluetooth.le.ACTION_DEVICE_STOP_RING_EVT_NTF");
		}
		else if (key == KEY_LOW_BATTERY_WARNING) {
			// The warning's second byte becomes the cached battery level before the user is
			// notified.
			mGattsBatteryLevel = btbuf[1];
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_LOW_BATTERY);
		} else if ((key & 0xff) == 0xc8) {
			TrackLog.v(LOG_TAG, "receive shake message from device");
			checkCfgDisconnAlert();
		}
	}
	/**
	 * Broadcasts the transfer state key and a percentage for this device.
	 */
	private void broadcastDownloadMusciState(int state, int percent) {
		final Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_MUSIC_DOWNLOAD_STATE");
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", state);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA1", percent);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Starts a music transfer only if the device reported capability bit 0x08. The data is copied
	 * into the fixed 1024-byte buffer, so dataLen must not exceed 1024 or data.length, or
	 * arraycopy throws. It then resets the offset and timeout count and writes the header.
	 */
	public boolean startDownloadMusic(byte[] data, int dataLen, int repeatNum, int id) {
		
		if ((mCapibility & 0x08) == 0){
			return false;
		}
		
		System.arraycopy(data, 0, mDownloadMusicBuffer, 0, dataLen);
		mDownloadMusicDataLen = dataLen;
		mDownloadMusicDataIdx = 0;
		mDownloadMusicRepeatNum = repeatNum;
		mDownloadMusicID = id;
		mDownloadMusicError = 0;
		if (!startUploadMusic()){
			return false;
		}
		return true;
	}

	/**
	 * Watchdog expiry. After three earlier timeouts the transfer is abandoned with a
	 * parameter-error broadcast; before that, the header is sent again. Trace from 0: timeouts one
	 * to three restart, raising the count to 1, 2 and 3, and the fourth gives up. The count rises
	 * on the final one too.
	 */
	private void handleSendMusicTimeout() {
		if (mDownloadMusicError >= 3) {
			mDownloadMusicState = TIBLEPerperal.FLASH_MUSIC_INIT;
			broadcastDownloadMusciState(KEY_FLASH_PARA_ERR, 0);
			
		} else {
			mDownloadMusicState = TIBLEPerperal.FLASH_MUSIC_INIT;
			if (!startUploadMusic()) {
				broadcastDownloadMusciState(KEY_FLASH_STATE_ERR, 0);
			}
		}
		mDownloadMusicError++;
	}
	
	/**
	 * Sends the transfer header, moves to START and arms the watchdog; the device answers with
	 * KEY_FLASH_START_SUCC on the key characteristic. It returns false only when the
	 * characteristic is missing, which also reports the link broken. A refused write is counted as
	 * an error but still returns true, leaving the watchdog to resend.
	 */
	public boolean startUploadMusic() {
		BluetoothGattCharacteristic characteristic = 
				getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
        if (characteristic == null) {
        	TrackLog.e(LOG_TAG, mMacAddress + ":startUploadMusic error characteristic == null");
        	sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        	return false;
		}
		mDownloadMusicDataIdx = 0;
        // Header layout: a command byte, the length divided by 4 as high byte then low byte, the
        // repeat count, and the id. Example: 1000 bytes give 250, sent as 0x00 and 0xFA.
        characteristic.setValue(new byte[] {0x50, (byte) (mDownloadMusicDataLen/4>>8 & 0xff), (byte) (mDownloadMusicDataLen/4 & 0xff), (byte) mDownloadMusicRepeatNum, (byte) mDownloadMusicID});
        // Written directly rather than through writeCharacteristic, so it does not pass the
        // pending-write check.
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
        	TrackLog.e(LOG_TAG, mMacAddress + ":write enhance pwd Characteristic failed");
            mWriteCharaIDError++;
        } else {
        	
        	TrackLog.v(LOG_TAG, mMacAddress + ":startUploadMusic success");
        }
        mDownloadMusicState = TIBLEPerperal.FLASH_MUSIC_START;
        
        mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
		mPerpHandler.sendEmptyMessageDelayed(MSG_SEND_MUSIC_TIME_OUT, SEND_MUSIC_TIMEOUT_MS );
        return true;
	}
	
	/**
	 * Sends the next chunk. After each successful write, onCharacteristicWrite sees a first byte
	 * with high nibble 5 and posts MSG_DOWNLOAD_NEXT_BUNCH 10 ms later, which calls back here
	 * until the offset reaches the length.
	 */
	private void sendNextMusicDataBunchToDevice() {
		if (mDownloadMusicState != FLASH_MUSIC_MIDDLE) {
			TrackLog.e(LOG_TAG, "write music data middle stat failed");
			return;
		}
		BluetoothGattCharacteristic characteristic = 
				getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
        if (characteristic == null) {
        	TrackLog.e(LOG_TAG, mMacAddress + ":startWriteEnhancePassword error characteristic == null");
        	sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        	broadcastDownloadMusciState(KEY_FLASH_STATE_ERR, 0);
        	return;
		}
        // Nothing is left to send, so it returns without re-arming; the pending watchdog or the
        // device's end key decides the outcome.
        if (mDownloadMusicDataIdx >= mDownloadMusicDataLen) {
        	TrackLog.e(LOG_TAG, ":write music data complete");
        	
        	return ;
        }
        byte cmd;
        // Full chunks carry mGapMtuSize - 4 bytes with command 0x51, and the remainder goes with
        // 0x52. Example: 50 bytes at the default 23 go as 19 (0x51), 19 (0x51) and 12 (0x52).
        int sendSize = mDownloadMusicDataLen - mDownloadMusicDataIdx;
        if (sendSize > mGapMtuSize - 4) {
        	cmd = 0x51;
        	sendSize = mGapMtuSize - 4;
        }else {
        	cmd = 0x52;
        }
        byte[] sendBuf = new byte[sendSize + 1];
        sendBuf[0] = cmd;
        for (int i = 0; i < sendSize; i++) {
        	sendBuf[1+i] = mDownloadMusicBuffer[mDownloadMusicDataIdx + i];
		}
        mDownloadMusicDataIdx += sendSize;
        characteristic.setValue(sendBuf);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
        	TrackLog.e(LOG_TAG, "start write music failed");
        }
    
        // Percent of the buffer sent so far; 19 of 50 gives 38.
        float percent = mDownloadMusicDataIdx/(float)mDownloadMusicDataLen * 100;
        TrackLog.e(LOG_TAG, "start write middle music data, start:" + mDownloadMusicDataIdx + ", len:" + sendSize +"percent:" + percent);
    	broadcastDownloadMusciState(KEY_MUSIC_MIDDLE, (int)(percent));
        mPerpHandler.removeMessages(MSG_SEND_MUSIC_TIME_OUT);
		mPerpHandler.sendEmptyMessageDelayed(MSG_SEND_MUSIC_TIME_OUT, SEND_MUSIC_TIMEOUT_MS );
        return ;
	}

	/**
	 * Broadcasts an action that carries only the device address.
	 */
	protected void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Background disconnect alerts are handed to the parent's timer, which cancelDisconnDelayAlert
	 * can remove on reconnect.
	 */
	private void sendDelayDisconnAlertMessage() {
		TrackLog.d(LOG_TAG, mMacAddress + ":detected disconnect, now send delay alert message");
		mParentContext.addBackgroundDisconnAlertTimer(mMacAddress);
	}

	/**
	 * First step after the link comes up. If discovery cannot start, the connect timeout is
	 * cancelled and an error is reported; on success the chain continues in onServicesDiscovered.
	 */
	private void startDiscoverSrv() {
		if ( mBluetoothGatt == null) {
			return;
		}

		if (mBluetoothGatt.discoverServices()) {
			TrackLog.v(LOG_TAG, mMacAddress + ":request discover services ok");			
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + ":failed to discover services.");
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		}

	}
	
	/**
	 * Overridable step after service discovery. Here it only enables key notifications, whose
	 * descriptor-write callback moves on to the password.
	 */
	protected void startDiscoverChara() {
		startEnableKeyModeNotification();
	}
	
	/**
	 * Pairing tracks only. A set bind tag proceeds to the password write, and a clear one fails
	 * the pairing with ETrackPairFailWithTag0. The connect timeout is cancelled either way, so the
	 * pairing steps run without a timer after this.
	 */
	private void handleBindTagReaded(Boolean readed) {
		if (mUserTrackType != ETrackType.EPairingTrack) {
			return ;
		}
		
		mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT);
		
		if (readed) {
			startWritePassword();
		} else {
			sendDisconnMsg2Handler(EConnChgReason.ETrackPairFailWithTag0, 0);
		}
	}

	/**
	 * Undoes a pending disconnect alert of every kind: the safe-area postponement, the foreground
	 * delayed message and the parent's background timer.
	 */
	public void cancelDisconnDelayAlert(){
		mDelayAlertBySafeZone = false;
		mPerpHandler.removeMessages(MSG_DISCONN_DELAY_ALERT_FORGROUND);
		if (mParentContext.removeBackgroundDisconnAlertTrack(mMacAddress)){
			TrackLog.e(LOG_TAG, String.format("%s reconnect again, cancel disconn alert success", mMacAddress));
		}
	}	
	
	/**
	 * Milliseconds since the last connect success, or 0 when not connected or never connected.
	 */
	public long getConnectedTime() {
		if(mLastConnSuccTime != 0 && isConnected()) {
			long current = System.currentTimeMillis();
			return (current - mLastConnSuccTime);
		}

		return 0;
	}

	/**
	 * Runs on MSG_TRACK_CONN_SUCCESS, which the password-write confirmation posts. It stamps the
	 * connect time, schedules a block-clear check at 11,000 ms (just past the 10,000 ms minimum),
	 * resets per-connection flags, clears pending writes and recomputes capability bits. Pairing
	 * devices are reported Connected at once. User devices cancel alerts, clear the closed and
	 * found-by-others records and revoke a lost declaration; they then start the configuration
	 * chain and stay connecting or reconnecting until it ends.
	 */
	private void handleTrackConnectedInd(){
		mLastConnSuccTime = System.currentTimeMillis();
		if ( isTrackFetalErr()) {
			mPerpHandler.sendEmptyMessageDelayed(MSG_CHECK_CLR_FETAL_ERROR, 11*1000);
		}
		mLastReadBatteryTick = 0;
		mIsEnableMovingNtf = false;
		mCfgParaAfterConnSetup = true;
		mCurrentFamDisconnAlert = false;
		mDownloadMusicState = TIBLEPerperal.FLASH_MUSIC_INIT;
		// Pending-write entries left from a previous link would otherwise make writeCharacteristic
		// report busy for up to 5000 ms.
		mDevicePendingEvt.clear();
		initDeviceCapility();
		if (mUserTrackType == ETrackType.EPairingTrack) {
			mPerpHandler.removeMessages(MSG_TRACK_CONN_TIMEOUT); 	// remove connect timeout message
			mPerpHandler.removeMessages(MSG_TRACK_QUICK_CONN_TIMEOUT); 	// remove connect timeout message

			connectStateChanged(EUser_Track_Connected, EConnChgReason.ETrackPairSuccWithTag1);
		} else {
			mReconnectTime          = 0;
			mInTakePictureMode      = false;
			mDelayAlertBySafeZone   = false;
			mLastRcvRSSITick        = 0;
			cancelDisconnDelayAlert();
			
			mParentContext.pushNotify2User(mMacAddress, BluetoothLeService.EPushNotifyType.E_PUSH_NOTIFY_CONNECTED );
			
			if (mPrefsManager.isClosedTrack(mMacAddress)){
				mPrefsManager.saveClosedTrack(mMacAddress, false);
			}
			
			if (mPrefsManager.getLastTimeFoundByOthers(mMacAddress) != -1) {
				mPrefsManager.saveLastLocFoundByOthers(mMacAddress, -1, 0, 0);
			}
			
			if (mPrefsManager.isDeclaredLost(mMacAddress)) {
				startRevokeDeclareLost();
			}
			TrackLog.i(LOG_TAG, mMacAddress + ":Track connection complete, now start config iTrack parameters.");
			startCfgParaAfterDevConnected();
		}
	}
	
	/**
	 * Recomputes bits 0x02 and 0x01 from the discovered services and leaves the other bits as the
	 * auth-success key set them.
	 */
	private void initDeviceCapility() {
		
		if (isDevSupportDisconnAlert()) {
			mCapibility |= 0x02;
		} else {
			mCapibility &= ~0x02;
		}
		
		if (getCharacteristicByID(UUID.MOVING_SERVICE_UUID, UUID.CHARACTERISTIC_MOVING_ENABLE_UUID) !=null ) {
			mCapibility |= 0x01;
		} else {
			mCapibility &= ~0x01;
		}
    }
	
	/**
	 * Starts the configuration chain with the Android-flag write after 300 ms.
	 */
	protected void startCfgParaAfterDevConnected() {
		mPerpHandler.sendEmptyMessageDelayed(MSG_START_SET_ANDROID_MODE, 300); 
	}
	
	/**
	 * Turns on key notifications, both locally and on the device, by writing the standard enable
	 * value to the characteristic's notification descriptor; notifications arrive only when both
	 * steps are done. Any failure reports the link broken.
	 */
	private void startEnableKeyModeNotification() {
		BluetoothGattCharacteristic keyModeChar = 
				getCharacteristicByID(UUID.CHARACTERISTIC_KEY_PRESS_SRV_UUID, 
						 					 UUID.CHARACTERISTIC_KEY_PRESS_UUID);
		
		if ( keyModeChar == null) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification found characters failed.");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return;
		}
		
		if (!mBluetoothGatt.setCharacteristicNotification(keyModeChar, true)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification set enable failed.");
			mSetCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return;
		} 
		
        BluetoothGattDescriptor descriptor = keyModeChar.getDescriptor(
        		UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification writeDescriptor failed.");
			mWriteCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		}
	}
	
	/**
	 * Pairing step that reads the bind-tag characteristic. The callback posts MSG_BIND_TAG_READED
	 * with whether the last byte is 1.
	 */
	private void startReadBindTag() {
	    BluetoothGattCharacteristic bindTagChara = 
	                getCharacteristicByID(UUID.CUSTOM_SERVICE, 
	                        UUID.CHARACTERISTIC_PRESSED_FOR_ADD);
	    
	    if (null == bindTagChara) {
	        TrackLog.e(LOG_TAG, String.format("%s: startReadBindTag characteristic is null:", mMacAddress) );
	        sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return ;
	    }
        
	    if (!mBluetoothGatt.readCharacteristic(bindTagChara)) {
	        TrackLog.e(LOG_TAG, String.format("%s: startDiscoverChara start read bind tag failed:", mMacAddress) );
	        mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
	    }  
	}

	/**
	 * Looks up a characteristic on the discovered services and returns null when the client,
	 * service or characteristic is missing. Misses count toward the error statistics, except a
	 * missing moving service and a missing track-info characteristic, which initDeviceCapility and
	 * isDevSupportDisconnAlert use as capability probes.
	 */
	protected BluetoothGattCharacteristic getCharacteristicByID (java.util.UUID serviceID, java.util.UUID charID){
		if (mBluetoothGatt == null) {
			TrackLog.e(LOG_TAG, String.format("%s: BluetoothGattCharacteristic mBluetoothGatt is null:", mMacAddress) );
            return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(serviceID);
        if (null == service) {
        	if (!UUID.MOVING_SERVICE_UUID.equals(serviceID)){
        		mServicesIDNotExist++;
            	TrackLog.e(LOG_TAG, String.format("%s: get services id(%s) failed:", mMacAddress, serviceID.toString()) );
        	}
            return null;
        }
        
        BluetoothGattCharacteristic readChara = service.getCharacteristic(charID);
        if (readChara == null) {
        	if (!(UUID.CUSTOM_SERVICE.equals(serviceID)&& UUID.CHARACTERISTIC_TRACK_INFO.equals(charID))) {
        		mCharaIDNotExist++;
                TrackLog.e(LOG_TAG, String.format("%s: get charaid(%s) failed:", mMacAddress, charID.toString()) );	
        	}
            return null;
        } 
		
        return readChara;
	}
	
	/**
	 * Reads the hardware version; the callback combines two bytes and saves the result only when
	 * it changed.
	 */
	private void startReadHardwareVer() {
        BluetoothGattCharacteristic readChara = 
                getCharacteristicByID(UUID.CUSTOM_SERVICE, 
                        UUID.CHARACTERISTIC_HARDWARE_VERSION);
        if (null == readChara) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startReadHardwareVer get hard version error characteristic == null");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return ;
        }
        
        if (!mBluetoothGatt.readCharacteristic(readChara)) {
            TrackLog.e(LOG_TAG, mMacAddress + "startReadHardwareVer start read hardver failed ");
            mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
    }
	
    /**
     * Enhanced password for devices with a non-zero tag version. It is an 11-byte value whose
     * first byte has high nibble 1, which onCharacteristicWrite treats as password success. Bytes
     * 1 to 4 hold the current UTC seconds, high byte first, and the rest are zero.
     */
    private void startWriteEnhancePassword() {
        BluetoothGattCharacteristic characteristic = 
    		getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
        if (characteristic == null) {
        	TrackLog.e(LOG_TAG, mMacAddress + ":startWriteEnhancePassword error characteristic == null");
        	sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        	return ;
		}
        byte[] commond = new byte[11];
        // Example: 0x12345678 seconds gives bytes 0x12, 0x34, 0x56 and 0x78.
        long time = UTCTime.getUTCTimeSeconds();
        commond[0] = 0x1a;
        commond[1] = (byte) (time>>24 & 0xff);
        commond[2] = (byte) (time>>16 & 0xff);
        commond[3] = (byte) (time>>8 & 0xff);
        commond[4] = (byte) (time & 0xff);
        // verify code
        commond[5] = 0x00;
        commond[6] = 0x00;
        commond[7] = 0x00;
        commond[8] = 0x00;
        commond[9] = 0x00;
        commond[10] = 0x00;
        
        characteristic.setValue(commond);
        
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
        	TrackLog.e(LOG_TAG, mMacAddress + ":write enhance pwd Characteristic failed");
            mWriteCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        } else {
        	TrackLog.v(LOG_TAG, mMacAddress + ":startWriteEnhancePassword success");
        }
    }
    
	/**
	 * Chooses the password format by tag version. The plain format writes a fixed code from Utils,
	 * or a different fixed code for one particular device name. Success continues in
	 * onCharacteristicWrite.
	 */
	private void startWritePassword() {
		if (mTagVersion > 0) {
			startWriteEnhancePassword();
			return;
		}
		BluetoothGattCharacteristic characteristic = 
        		getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
            
            if (characteristic == null) {
            	TrackLog.e(LOG_TAG, mMacAddress + ":startWritePassword get error characteristic == null");
            	sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return ;
			}

            characteristic.setValue(Utils.DEF_VERIFY_CODE);
            
			String name = mBluetoothGatt.getDevice().getName();
			if (name != null && name.equals("SpotyPal")) {
				characteristic.setValue(Utils.VRY_SPOT_PAL);
			}
            
            // Sets the write type to its current value, so the existing type is kept.
            characteristic.setWriteType(characteristic.getWriteType());
 
            TrackLog.v(LOG_TAG, mMacAddress + " startWritePassword, trackType:" + mUserTrackType.toString());
       
            if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            	TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed");
                mWriteCharaIDError++;
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            } else {
                TrackLog.v(LOG_TAG, mMacAddress + ":startWritePassword success");
            }
	}
	
	/**
	 * Reads the standard battery level. onCharacteristicRead broadcasts it and, during setup,
	 * finishes the configuration.
	 */
	protected void startReadBattery() {
        BluetoothGattCharacteristic readBatteryChar = 
                getCharacteristicByID(UUID.BATTERY_SERVICE_UUID, 
                        UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID);
        if (null == readBatteryChar) {
            TrackLog.e(LOG_TAG, String.format("%s: start read battery failed, characteristic == null", mMacAddress));
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return ;
        }
        
        if (!mBluetoothGatt.readCharacteristic(readBatteryChar)) {
            TrackLog.e(LOG_TAG, String.format("%s: start read battery failed, status is %d", mMacAddress, mConnectionState) );
            mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
	}
	
	/**
	 * Starts a timer that asks for an RSSI read every 3000 ms after a 500 ms delay. The timer runs
	 * on its own thread and posts to the handler only while Connected. A second call while the
	 * timer exists does nothing.
	 */
	public void startPeriodReadRSSI() {
		if (mPeriodReadRSSITimer != null ){
			return;
		}
		
		TrackLog.d(LOG_TAG ,mMacAddress + "startReadRssiRepeat start read rssi repeated.");
		mPeriodReadRSSITimer = new Timer();
		mPeriodReadRSSITimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(isConnected()){
					mPerpHandler.sendEmptyMessage(MSG_START_READ_RSSI);
				}
			}
		}, 500, REPEAT_READ_RSSI_INTERVAL);
	}
	
	/**
	 * Cancels the RSSI timer and returns whether one was running.
	 */
	public boolean stopPeriodReportRSSI(){
		if ( mPeriodReadRSSITimer != null) {
			TrackLog.d(LOG_TAG ,mMacAddress + ":stopPeriodReportRSSI stop read rssi repeated.");
			mPeriodReadRSSITimer.cancel();
			mPeriodReadRSSITimer = null;
			return true;
		}
		return false;
	}
	
	// update track last address and time notify by others
	public void notifyFoundByOther(Location loc, long lastfoundtime) {
		
		// Stores a location reported by another party as both the found-by-others and the lost
		// location and time, then asks the parent to look up its address.
		mPrefsManager.saveLastLocFoundByOthers(mMacAddress, lastfoundtime, loc.getLongitude(), loc.getLatitude());

		mPrefsManager.saveLastLostLocation(mMacAddress, loc.getLongitude(), loc.getLatitude(), null);
		mPrefsManager.saveLastLostTime(mMacAddress, lastfoundtime);

		mParentContext.startGeocodeLocationAddress(mMacAddress);

		// The state does not change, so the report is forced in order to rebroadcast DeclareLost
		// with the new location.
		if (mConnectionState == EUser_Track_DeclareLost) {
			changeState2Notify(EUser_Track_DeclareLost, EConnChgReason.ETrackUserManual, true);
		}
	}
	
	/**
	 * Requests an RSSI read and checks for a stalled link using the previous request. If the gap
	 * since that request is between 3000 and 7000 ms and it came more than 12,000 ms after the
	 * last reply, the link is reported broken and four errors are counted, which alone exceeds the
	 * threshold of 3. Example: last reply at 0, previous request at 12,500 and now 15,600 gives a
	 * gap of 3100, and 12,500 exceeds 12,000, so the link is reported broken.
	 */
	private void startReadRssi() {
		if (!isConnected()) {
			return ;
		}
		
		mBluetoothGatt.readRemoteRssi();
		
		TrackLog.v(LOG_TAG, mMacAddress + ":startReadRssiRepeat start read rssi.");
		long now = System.currentTimeMillis();
		long ticked = now - mLastStartReadRSSI;
		if(ticked > ERR_MIN_READ_RSSI_INTERVAL && ticked < ERR_MAX_READ_RSSI_INTERVAL){
			long diff = mLastStartReadRSSI - mLastRcvRSSITick;
			if ( diff > ERR_READ_RSSI_TIMEOUT ) {
				TrackLog.e(LOG_TAG, mMacAddress + ":startReadRssiRepeat detected iTrack connection dead, now close it.");
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				mReadRssiTimeoutErr += 4;
			}
		}
		mLastStartReadRSSI = now;
	}
	

	/**
	 * Milliseconds since the last connect or reconnect began, or -1 when not connecting.
	 */
	public long getConnectingTime(){
		if (EUser_Track_Connecting != mConnectionState && EUser_Track_ReConnecting != mConnectionState){
			return -1;
		}
		
		 return (System.currentTimeMillis() - mLastStartConnTime);
	} 	
 
	
    /**
     * Zeroes every error counter and starts a new window at checkTime.
     */
    private void initForNextStat(long checkTime) {
    	mServicesIDNotExist 	= 0;
    	mCharaIDNotExist		= 0;
    	mSetCharaIDError		= 0;
    	mReadCharaIDError 		= 0;
    	mWriteCharaIDError		= 0;
    	mConnReadWriteGattErr	= 0;
    	mReadRssiTimeoutErr		= 0;
    	mConntimeoutErr133		= 0;
    	mConn2DisconnErr		= 0;
    	mReconnTimeoutErr		= 0;
    	mConntionTimeoutErr		= 0;
		
		mLastErrCheckStatTime 	= checkTime;
    }

    private void printStatErrData() {
		TrackLog.e(LOG_TAG, String.format(":%s fatel error: srvidErr:%d, charidErr:%d setErr:%d readErr:%d writeErr:%d gattErr:%d, rssiFail:%d", 
				mMacAddress, mServicesIDNotExist, mCharaIDNotExist,
				mSetCharaIDError, mReadCharaIDError, mWriteCharaIDError, mConnReadWriteGattErr, mReadRssiTimeoutErr));
		
		TrackLog.e(LOG_TAG, String.format(":%s other error: timeout133:%d, conn2Dis:%d reconnTimeout:%d connTimeout:%d", 
				mMacAddress, mConntimeoutErr133, mConn2DisconnErr, mReconnTimeoutErr, mConntionTimeoutErr));
	
    }

	/**
	 * Blocks the device. The start time is recorded once, and the parent is notified only on the
	 * first call.
	 */
	public void setTrackFetalErr() {
		if ( mFetalErrStartTime == 0){
			mFetalErrStartTime = System.currentTimeMillis();
			mParentContext.notifyNewTrackFetalErr(mMacAddress);
		}
	}

	/**
	 * Lifts a block and starts a fresh statistics window; the parent is told only when bNotify is
	 * set.
	 */
	public void clearTrackFetalError(boolean bNotify) {
		if ( mFetalErrStartTime != 0){
			long currentTime = System.currentTimeMillis();
			initForNextStat(currentTime);

			TrackLog.e(LOG_TAG, mMacAddress + ": setTrackUnBlocked, blocked time:"
					+ (currentTime - mFetalErrStartTime));
			mFetalErrStartTime = 0;
			if (bNotify){
				mParentContext.notifyNewTrackUnFetalErr(mMacAddress);
			}
		}
	}
	
	public boolean isTrackFetalErr() {
		return (mFetalErrStartTime != 0 );
	}

	public long getTrackErrLastTime( ) {
		if (mFetalErrStartTime == 0) {
			return 0;
		}
	
		return (System.currentTimeMillis() - mFetalErrStartTime);
	}
	
	/**
	 * A wrong password always refuses. A blocked device may connect again 90,000 ms after the
	 * window start, which equals the block time because blocking restarts the window. Example:
	 * blocked at 100,000 ms, allowed from 190,000 ms.
	 */
	public boolean isTrackCanConnect() {
		if (!isPasswordCorrect()) {	//wrong password
			return false;
		}
		
		if ( mFetalErrStartTime == 0) {
			return true;
		}
		
		if ( (System.currentTimeMillis() - mLastErrCheckStatTime) >= DEF_TRACK_BLOCK_TIME_MS ) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Lifts a block only when the device is Connected and its last connect success is more than
	 * 10,000 ms old.
	 */
	public void checkNeedClearFetalErr(long currentTime) {
		if (isTrackFetalErr()){
			if (mLastConnSuccTime != 0 && (currentTime- mLastConnSuccTime) > MIN_CONN_NORMAL_TIME_MS) { 
				if (isConnected()) {
					clearTrackFetalError(true);
				}
			}
		}
	}

	/**
	 * Periodic health check that returns whether it blocked the device on this call. It first
	 * tries to lift an old block, rolls the window after 20 minutes, and then blocks when lookup,
	 * read and write errors exceed 3 or the status-133 and connect-timeout counts together reach
	 * 5. On a block it prints and zeroes the counts. Example: 2 service misses plus 2 write errors
	 * gives 4 > 3. bCloseRssiTimeoutErr also stops the RSSI timer.
	 */
	public boolean periodCheckTrackFetalError(long now, boolean bCloseRssiTimeoutErr) {
		
		checkNeedClearFetalErr(now);

		if ( (now - mLastErrCheckStatTime) > BLUE_ERR_STAT_PERIOD_MS ) {
			initForNextStat(now);
		}
		
		boolean needBlockTrack = false;
		int errorCount = mServicesIDNotExist	+ mCharaIDNotExist	+ mSetCharaIDError	+ mReadCharaIDError
						+ mWriteCharaIDError	+ mConnReadWriteGattErr	+ mReadRssiTimeoutErr ; 
						
		if ( errorCount > MAX_TRACK_FETAL_ERR_NUM ) {
			needBlockTrack = true;
		} else if ( (mConntimeoutErr133 + mConntionTimeoutErr) >= MAX_TRACK_ERR_NUM ){
			needBlockTrack = true;
		}
		
		if (needBlockTrack) {
			printStatErrData();
			setTrackFetalErr();
			initForNextStat(now);
		}
		
		if ( bCloseRssiTimeoutErr) {
			if (stopPeriodReportRSSI()) {
				TrackLog.e(LOG_TAG ,mMacAddress + ": found rssi timer is not close in PowerSaveMode, now close it.");
			}
		}
		
		return needBlockTrack;
	}
	
	/**
	 * True when a connect, not a reconnect, has run longer than maxConnectTimeout ms; the elapsed
	 * time is cast to int.
	 */
	public boolean isConnectingTimeout( int maxConnectTimeout ) {
		if ( mConnectionState != EUser_Track_Connecting) {
			return false;
		}

		return (((int) (System.currentTimeMillis() - mLastStartConnTime)) > maxConnectTimeout );
	}
	 
	/**
	 * First configuration step: writes 0x01 to the custom Android-flag characteristic. During
	 * setup, its write callback posts MSG_TRACK_DEVICE_DIS_ALERT.
	 */
	public void startSetAndroidModeInd() {
		BluetoothGattCharacteristic androidSupervnTimeChar =  
				getCharacteristicByID(UUID.CUSTOM_SERVICE, 
						UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG);

		if ( androidSupervnTimeChar == null) {
			TrackLog.e(LOG_TAG, mMacAddress + ":startUpdateSupervisonTimeInd androidSupervnTimeChara is null..");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return;
		}
		
		androidSupervnTimeChar.setValue(new byte[] { 0x01 });
		
		if (!mBluetoothGatt.writeCharacteristic(androidSupervnTimeChar)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":startUpdateSupervisonTimeInd androidSupervnTimeChara failed..");
			mWriteCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		}
	}
	
    /**
     * Closes any remaining connection when the object is garbage collected.
     */
    @Override   
	protected void finalize() throws Throwable {   
	    super.finalize();
	    TrackLog.w(LOG_TAG ,mMacAddress + ": track is finalized");
	    closeConnection(); 
	}
    
    /**
     * Enables moving notifications and returns whether the descriptor write was started. A missing
     * characteristic returns false without reporting, so setup can continue; local or descriptor
     * failures report the link broken.
     */
    private boolean startCfgMovingNtf( ) {
    	BluetoothGattCharacteristic movingNtfChar = 
    			getCharacteristicByID(UUID.MOVING_SERVICE_UUID, 
    					UUID.CHARACTERISTIC_MOVING_NTF_UUID);
		if ( movingNtfChar == null) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification found characters failed.");
			return false;
		}
		
		if (!mBluetoothGatt.setCharacteristicNotification(movingNtfChar, true)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification set enable failed.");
			mSetCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return  false;
		} 
		
        BluetoothGattDescriptor descriptor = movingNtfChar.getDescriptor(
        		UUID.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":setCharacteristicNotification writeDescriptor failed.");
			mWriteCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}
        
        return true;
    }
    
	/**
	 * Changes the alert setting while keeping the stored record setting; refused when capability
	 * bit 0x01 is clear.
	 */
	public int startCfgMovingAlertCfg(int alertCfg) {
		if ((mCapibility & 0x01) == 0) {
			return ERR_MOVING_NOT_SUPPORT;
		}

		return startCfgMovingSensorCfg(alertCfg, mPrefsManager.getDevMovingRecordCfg(mMacAddress) );
	}
	
	public int getMovingAlertCfg()
	{ 
		return mMovingAlertCfg;
	}
	
	public int getMovingRcdCfg()
	{ 
		return mMovingRcdCfg;
	}
	
	public int getDisconnAlarmCfg()
	{ 
		return mDisconnAlmCfg;
	}
	
	/**
	 * Asks the device for the moving history record at index, which comes back as a moving
	 * notification starting with MOVING_NTF_READ_RCD. If notifications are not on yet, it requests
	 * them and returns ERR_MOVING_CHR_WR_FAILED, so the caller must try again.
	 */
	public int startReadMovingHistory(int index) {
    	BluetoothGattCharacteristic movingNtfChar = 
    			getCharacteristicByID(UUID.MOVING_SERVICE_UUID, 
    					UUID.CHARACTERISTIC_MOVING_CMD_UUID);
    	if (movingNtfChar == null) {
    		return ERR_MOVING_NOT_SUPPORT;
    	}
    	
    	if (!mIsEnableMovingNtf) {
    		mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
    		return ERR_MOVING_CHR_WR_FAILED;
    	}
    	
		// Command: MOVING_NTF_READ_RCD, a literal 1, and the index narrowed to a byte.
		movingNtfChar.setValue(new byte[] { (byte) MOVING_NTF_READ_RCD, 1, (byte)index});
		boolean isWriteSuccess = mBluetoothGatt.writeCharacteristic(movingNtfChar);
		if (!isWriteSuccess) {
			TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return ERR_MOVING_CHR_WR_FAILED;
		}
		
		return ERR_CFG_SUCCESS;
	}
	
	public boolean isSupportMotion() {
		return ((mCapibility & 0x01) > 0);
	}
	
	/**
	 * Changes the record setting while keeping the stored alert setting.
	 */
	public int startCfgMovingRecordCfg(int isEnableRcd) {
		
		if (( mCapibility & 0x01) == 0){
			return ERR_MOVING_NOT_SUPPORT;
		}

		return startCfgMovingSensorCfg(mPrefsManager.getDevMovingAlertCfg(mMacAddress), isEnableRcd);
	}
	
 
	/**
	 * Writes the one-byte moving-enable value, where each setting turns its bit on only when it is
	 * 1. Examples: alert 1 with record 2 gives 0x02, and alert 2 with record 1 gives 0x01. The
	 * cached settings are updated before the write, which goes through the busy check in
	 * writeCharacteristic.
	 */
	private int startCfgMovingSensorCfg(int isEnableAlert, int isEnableRcd) {
		BluetoothGattCharacteristic movingNtfChar = 
    			getCharacteristicByID(UUID.MOVING_SERVICE_UUID, 
    					UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if (movingNtfChar == null) {
			return ERR_MOVING_NOT_SUPPORT;
		}
		
		byte enableValue = 0;
		
		if (isEnableRcd == 2) {
			enableValue = 0;
		} else if (isEnableRcd == 1) {
			enableValue |= 1;
		}
		
		// bit 1: moving alert, bit 0: moving record
		enableValue = (byte)( (isEnableAlert == 2)? (enableValue & 0xFD) : (enableValue | 0x02));
		movingNtfChar.setValue(new byte[] { enableValue});

		mMovingAlertCfg = isEnableAlert;
		mMovingRcdCfg = isEnableRcd;
		boolean isWriteSuc = writeCharacteristic(movingNtfChar);
		if (!isWriteSuc) {
			return ERR_MOVING_CHR_WR_FAILED;
		}
		return ERR_CFG_SUCCESS;
	}
	
	/**
	 * Reads the moving-enable byte; onCharacteristicRead caches and stores both settings and posts
	 * MSG_TRACK_MOVING_NTF_ENABLE. Returns false when the characteristic is missing or the read
	 * could not start.
	 */
	public boolean startReadMovingSensor()
	{	
		BluetoothGattCharacteristic movingNtfChar = 
    	getCharacteristicByID(UUID.MOVING_SERVICE_UUID, 
    					UUID.CHARACTERISTIC_MOVING_ENABLE_UUID);
		if (movingNtfChar == null) {
			return false;
		}
		
        if (!mBluetoothGatt.readCharacteristic(movingNtfChar)) {
            TrackLog.e(LOG_TAG, String.format("%s: start moving sensor, status is %d", mMacAddress, mConnectionState) );
            mReadCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return false;
        }
        
        return true;
	}
 
	/**
	 * True for one fixed device name; otherwise true exactly when the custom track-info
	 * characteristic is absent.
	 */
	public boolean isDevSupportDisconnAlert( ){
		if ( null != mBluetoothGatt) {
			String name = mBluetoothGatt.getDevice().getName();
			if (name != null && name.equals("SpotyPal")) {
				return true;
			}

		}
		BluetoothGattCharacteristic customChar = getCharacteristicByID(UUID.CUSTOM_SERVICE, 
				UUID.CHARACTERISTIC_TRACK_INFO);
		
		return (customChar ==null);
	}
	
	/**
	 * Clears the safe-area postponement and, when connected, rechecks the disconnect-alert setting
	 * after a delay. The delay is a random value taken modulo 4000, so it lies between 0 and 3999
	 * ms.
	 */
	public boolean onEnterForeground( ) {
		
		// reset alert need delay
		mDelayAlertBySafeZone = false; 
		
		// check disconnect alert config after a random delay
		long randTimeDelay =  (long)((Math.random()*100000))%4000;
		if (isConnected()) {
			mPerpHandler.sendEmptyMessageDelayed(MSG_CHK_CFG_DISCONN_ALERT, randTimeDelay);
		}
		
		return true;
	}

	public boolean isMovingAlertSupport( ) {
		return true;
	}
	
	/**
	 * Writes the disconnect-alert setting when it differs from the last written value, and returns
	 * whether a write was started. The device should alert only when its stored setting is 1 and
	 * the phone is in neither a safe area nor sleep time. Example: setting 1, outside safe areas
	 * but in sleep time, gives false, so a device last set to true is switched off.
	 */
	public boolean checkCfgDisconnAlert(){
		if (!isDevSupportDisconnAlert()) {
			return false;
		}
		
		boolean isAlertInSafeZone = mPrefsManager.isCurrentInSafeArea();
		// no device alert in safe zone or in sleep time
		boolean isShouldNoAlert =  (isAlertInSafeZone || mPrefsManager.isCurrentInSleepTime());
		boolean isShouldAlert = (mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress) == 1) && !isShouldNoAlert;
		if (mCurrentFamDisconnAlert == isShouldAlert) {
			return false;
		}
		
		// Devices with a non-zero tag version use the 6-byte enhanced command with sleep times;
		// the others use the standard link-loss alert level.
		if (mTagVersion > 0) {
			return startWriteEnhanceDisconnAlmCfg( isShouldAlert);
		}

		return startWriteDisconnAlmCfg( isShouldAlert);
	}
	
	/**
	 * Works like checkCfgDisconnAlert, but also rewrites when the alert is currently on even if
	 * unchanged, so new sleep hours reach enhanced devices; the write result is not used.
	 */
	public void checkSleepCfgChange(){
		if (!isDevSupportDisconnAlert()) {
			return ;
		}
		
		boolean isAlertInSafeZone = mPrefsManager.isCurrentInSafeArea();
		// no device alert in safe zone or in sleep time
		boolean isShouldNoAlert =  (isAlertInSafeZone || mPrefsManager.isCurrentInSleepTime());
		boolean isShouldAlert = (mPrefsManager.getDeviceDisconnAlertCfg(mMacAddress) == 1) && !isShouldNoAlert;
		if (mCurrentFamDisconnAlert != isShouldAlert || mCurrentFamDisconnAlert) {
		    if(mTagVersion >0){
		        startWriteEnhanceDisconnAlmCfg(isShouldAlert);
		    }else {
		        startWriteDisconnAlmCfg(isShouldAlert);
		    }
		}
	    
	}

	/**
	 * Builds the enhanced alarm command. Its first byte 0x35 has high nibble 3, so the write
	 * callback continues setup with the moving-sensor read. Byte 1 is 0x02 for alert on and 0 for
	 * off, and bytes 2 to 5 hold sleep start and end as UTC hours and minutes, or zeros when sleep
	 * mode is off. mCurrentFamDisconnAlert changes only when the write starts.
	 */
	private boolean startWriteEnhanceDisconnAlmCfg( boolean bAlert) {
        BluetoothGattCharacteristic characteristic =
            getCharacteristicByID(UUID.CUSTOM_SERVICE, UUID.CHARACTERISTIC_CUSTOM_VERIFIED);
            
            if (characteristic == null) {
                TrackLog.e(LOG_TAG, mMacAddress + ":startWritePassword get error characteristic == null");
                sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
                return false;
            }

            // value: alert type, sleep start hour/minute, sleep stop hour/minute
            byte[] alm_value = new byte[6];
            alm_value[0] = 0x35;
            alm_value[1] = (byte)(bAlert ? 0x00 | 0x02 : 0x00);
            if (mPrefsManager.getSleepMode()) {
                // The arithmetic treats stored sleep times as milliseconds since midnight.
                // Example: 81,000,000 ms gives 81,000 s, so hour 22 and minute 30, before the
                // conversion to UTC.
                long sleep_start_s = mPrefsManager.getSleepTime(true) / 1000;
                long sleep_end_s = mPrefsManager.getSleepTime(false) / 1000;
                byte sleep_start_h = (byte)(sleep_start_s / 3600);
                byte sleep_start_m = (byte)((sleep_start_s % 3600)/60);
                UTCTime utcTime = UTCTime.getUTCFromLocalTime(sleep_start_h, sleep_start_m, 0);
                alm_value[2] = (byte)utcTime.mHours;
                alm_value[3] = (byte)utcTime.mMinutes;
                byte sleep_stop_h = (byte)(sleep_end_s / 3600);
                byte sleep_stop_m = (byte)((sleep_end_s % 3600)/60);
                utcTime = UTCTime.getUTCFromLocalTime(sleep_stop_h, sleep_stop_m, 0);
                alm_value[4] = (byte)utcTime.mHours;
                alm_value[5] = (byte)utcTime.mMinutes;
                
                utcTime = UTCTime.getUTCFromLocalTime(alm_value[4], alm_value[5] , 0);
            }
            
            characteristic.setValue(alm_value);
            if(writeCharacteristic(characteristic)){
                mCurrentFamDisconnAlert = bAlert;
                return true;
            }
            return false;
	   
	}
	
	
	/**
	 * Standard format: alert level 2 turns the device's link-loss alert on and 0 turns it off. A
	 * write of 2 continues the setup chain through its callback. A missing characteristic counts
	 * as a read error and reports the link broken.
	 */
	public boolean startWriteDisconnAlmCfg( boolean bAlert) {
		BluetoothGattCharacteristic alertLevelChar = 
				getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
		if ( alertLevelChar == null) {
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}
		
		if (bAlert) {
			alertLevelChar.setValue(new byte[] { 0x2 });
		} else {
			alertLevelChar.setValue(new byte[] { 0x0 });
		}
		
		if (writeCharacteristic(alertLevelChar)) {
			mCurrentFamDisconnAlert = bAlert;
			return true;
		}
		
		return false;
	}

    /**
     * Writes a characteristic unless an earlier write is still waiting for its callback. Example:
     * a ring write at 0 with no answer makes a write at 3000 fail as busy, while one at 6000
     * proceeds because the old entry is purged first. Only default-type writes, which expect a
     * response, are recorded, and onCharacteristicWrite removes the entry. A refused write counts
     * an error and reports the link broken.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        long now = System.currentTimeMillis();
        ArrayList<String> timeoutucidList = new ArrayList<String>(10);
        String uuidStr = characteristic.getUuid().toString();

        // drop pending writes that got no response within 5 seconds
        if (uuidStr != null) {
            for (String ucid : mDevicePendingEvt.keySet()) {
                Long sent_time = mDevicePendingEvt.get(ucid);
                if (sent_time != null) {
                    if ((now - sent_time) > 5000) {
                        timeoutucidList.add(ucid);
                    }
                }
            }
            
            for (String ucid : timeoutucidList) {
                mDevicePendingEvt.remove(ucid);
            }
        }
        
        if (!mDevicePendingEvt.isEmpty()) {
                TrackLog.e(LOG_TAG ,mMacAddress + "write uuid busy,"  + uuidStr);
                
                return false;
        }
        
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            TrackLog.e(LOG_TAG ,mMacAddress + ":writeCharacteristic failed, now close connection");
            mWriteCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return false;
        } else {
            if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                Long now_time = System.currentTimeMillis();
                mDevicePendingEvt.put(uuidStr, now_time);
            }
        }
        
        return true;
    }
	
	/**
	 * Turns the device off by writing alertLevel to the link-loss alert level. It reports Closed
	 * and saves the time at once, then closes the connection 2000 ms later; if the device confirms
	 * a written 3, the close happens sooner. An already Closed device returns true without a
	 * write.
	 */
	public boolean startTurnOffTrackR(int alertLevel){

		TrackLog.i(LOG_TAG ,mMacAddress + ":start close track");

		if ( mConnectionState == EUser_Track_Closed){
			return true;
		}
		BluetoothGattCharacteristic alertLevelChar =  
				getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID, 
						UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
		
		if ( alertLevelChar == null) {
			TrackLog.e(LOG_TAG, mMacAddress + ":alertLevelChar == null");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}
			
		alertLevelChar.setValue(new byte[] { (byte) alertLevel });

		if (!mBluetoothGatt.writeCharacteristic(alertLevelChar)) {
			TrackLog.e(LOG_TAG, mMacAddress + ":writeCharacteristic failed, now close connection");
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}

		connectStateChanged(EUser_Track_Closed, EConnChgReason.ETrackUserManual);
	
		long timestamp = Utils.convertTimeStrToLongTime(Utils.convertTimeStampToLiteral(System.currentTimeMillis()));
		mPrefsManager.saveLastLostTime(mMacAddress, timestamp);
		
		mPerpHandler.sendEmptyMessageDelayed(MSG_USER_CLOSE_TRACK_QUICKLY, 2000);
		return true;
	}

	/**
	 * Removes the device. When connected it turns the device off with level 4, otherwise it closes
	 * the connection. It then removes local image and info, reports Removed and tells the server
	 * on a background thread. Level 4 gets no early close from the write callback, so the 2000 ms
	 * timer closes the link.
	 */
	boolean startUnbindTrackR() {
		
		TrackLog.i(LOG_TAG, mMacAddress + ":start unpair track");

		if (isConnected())
			startTurnOffTrackR(4);
		else
			closeConnection();

		mPrefsManager.removeTrackImageAndInfo(mMacAddress);
		connectStateChanged(EUser_Track_Removed, EConnChgReason.ETrackUserManual);
	
		syncRmvInfoToSrv();
		return true;
	}

	/**
	 * Sends a location to the server on a new thread when more than 60,000 ms have passed since
	 * the last completed sync; in the background the request timeout is 7000 ms. The worker writes
	 * the sync time after the request, whether it succeeded or threw.
	 */
	void syncLocation2Srv(final double nLongitude, final double nLatitude)
	{
		long current = System.currentTimeMillis();
 
		final boolean isInBackground = AppBackgroundRecord.shareInstance(mParentContext).isAppInBackGround();
		long minReportInterval = isInBackground?  MIN_BKG_SYNC_LOCATION_INTERVAL : MIN_SYNC_LOCATION_INTERVAL;
		if ( (current - mLastSyncLocation2Srv) > minReportInterval) {
			new Thread() {
				@Override
				public void run() {
					Command cmd = new LocationUpdate(mParentContext, mMacAddress, nLongitude, nLatitude);
					if (isInBackground) {
						cmd.setHttpReqTimeoutMS(7000);
					}
					try {
						cmd.execTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mLastSyncLocation2Srv = System.currentTimeMillis();
				}
			}.start();
		}
	}

	public long getLastSync2SrvTime() {
		return mLastSyncLocation2Srv;
	}
	
    public void setPassword(String pwd) {
        mTrackPassword = pwd;
    }
    
    public String getPassword(){
        return mTrackPassword;
    }
    
	/**
	 * Tells the server, on a new thread, that the device was removed. Success marks the sync done
	 * in preferences; failure is only logged.
	 */
	protected void syncRmvInfoToSrv()
	{
		final String strMacAddress = mMacAddress;
		new Thread() {
			@Override
			public void run() {
				UnbindCommand cmd = new UnbindCommand(mParentContext, strMacAddress);
				cmd.execTask();
				if (cmd.success()) {
					TrackLog.i(LOG_TAG, strMacAddress + ":delete track on server success, now start remove local.");
					mPrefsManager.saveTrackInfoSync2SrvCmp(mMacAddress, true);	
				} else {
					TrackLog.e(LOG_TAG, strMacAddress + ":delete track on server fail..");
				}
			};
		}.start();
	}
	
	/**
	 * Writes the link-loss alert level: 0 when sleep is requested, 2 otherwise.
	 */
	private void startWriteSleepMode( boolean bNeedSleep) {
        BluetoothGattCharacteristic alertLevelChar = 
                getCharacteristicByID(UUID.LINK_LOSS_SERVICE_UUID, UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);
        if ( alertLevelChar == null) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startWriteSleepMode alertLevelChara is null..");
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
            return;
        }
        
        boolean bWriteSuccess = false;
        if (bNeedSleep) {
            alertLevelChar.setValue(new byte[] { (byte) 0 });
            bWriteSuccess = mBluetoothGatt.writeCharacteristic(alertLevelChar);
        } else {
            alertLevelChar.setValue(new byte[] { (byte) 2 });
            mBluetoothGatt.writeCharacteristic(alertLevelChar);
        }

        if (!bWriteSuccess) {
            TrackLog.e(LOG_TAG, mMacAddress + ":startWriteSleepMode writeCharacteristic failed..");
            mWriteCharaIDError++;
            sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
        }
	}
	
	/**
	 * Posts a quick reconnect with the given timeout, after delayMs or at once; skipped while
	 * Bluetooth is off.
	 */
	public void startReconnectGattDelay(int timeOutMs, int delayMs) {
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			return;
		}
		Message msg = mPerpHandler.obtainMessage(MSG_START_QUICK_RECONN);
		msg.obj = timeOutMs;
		if (delayMs != 0) {
			mPerpHandler.sendMessageDelayed(msg, delayMs);
		} else {
			mPerpHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts an auto-connecting reconnect after delayMs; skipped while Bluetooth is off.
	 */
	public void startReconnectGattDelayEx(int delayMs){
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
			return;
		}
		mPerpHandler.sendEmptyMessageDelayed(MSG_START_QUICK_RECONN_EX, delayMs);
	}
	
	/**
	 * Reconnects with a direct attempt. The attempt count rises even if no adapter is set. The old
	 * client is dropped, the state becomes ReConnecting, and a quick timeout is armed unless
	 * conenctTimeout is 0.
	 */
	private void startReconnectGatt(int conenctTimeout) {

		mReconnectTime++;

		if (mBluetoothAdapter == null) {
			return;
		}

		if (null != mBluetoothGatt) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		if (device != null) {
			mBluetoothGatt = device.connectGatt(mParentContext, false, mBluetoothConnCallback);
			connectStateChanged(EUser_Track_ReConnecting, EConnChgReason.ETrackReconnecting); 
			mLastStartConnTime = System.currentTimeMillis();
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGatt, timeout:" + conenctTimeout);
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}

		if (conenctTimeout != 0) {
			mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_QUICK_CONN_TIMEOUT, conenctTimeout);
		}
	}
	
	/**
	 * Reconnects with autoConnect true, so the system connects whenever the device becomes
	 * reachable. No timeout is armed, so the attempt stays open until a callback or
	 * closeConnection ends it.
	 */
	private void startReconnectGattEx() {

		mReconnectTime++;

		if (mBluetoothAdapter == null) {
			return;
		}

		if (null != mBluetoothGatt) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mMacAddress);
		if (device != null) {
			mBluetoothGatt = device.connectGatt(mParentContext, true, mBluetoothConnCallback);
			connectStateChanged(EUser_Track_ReConnecting, EConnChgReason.ETrackReconnecting); 
			mLastStartConnTime = System.currentTimeMillis();
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt, now start reconnectGattEx");
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + ":reconnectGatt failed, devices is null");
		}
	}

	/**
	 * Receives GATT events on a binder thread. Each method ignores events once the client has been
	 * nulled and adopts the gatt it receives. Failures become MSG_TRACK_DISCONNECTED, and
	 * successes become the next handler message.
	 */
	protected class BluetoothConnGattCallback extends BluetoothGattCallback {
		/**
		 * Any non-success status counts as a drop. Status 133 counts toward the connect-timeout
		 * block rule and reports ETrackConnTimeout; other statuses report ETrackDisconnected. On
		 * success, connected starts discovery 100 ms later through the handler, and disconnected
		 * reports a drop.
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (null == mBluetoothGatt) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":receive an message that connection is closed");
				return;
			}

			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onConnectionStateChange gatt is not equal");
			}

			TrackLog.v(LOG_TAG, String.format("%s:onConnectionStateChange status:%d, newstatus:%d",
							mMacAddress, status, newState ));

			if (status != BluetoothGatt.GATT_SUCCESS) {
				if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					TrackLog.e(LOG_TAG, "BluetoothConnGattCallback GATT_INSUFFICIENT_AUTHENTICATION "+ mMacAddress);
				}
				
				if (status  == 133 ) {
				    TrackLog.e(LOG_TAG ,"BluetoothConnGattCallback connection on133 error "+ mMacAddress);
					mConntimeoutErr133++;
				    sendDisconnMsg2Handler(EConnChgReason.ETrackConnTimeout, 0);
				    
				} else {
				    TrackLog.e(LOG_TAG ,mMacAddress + "BluetoothConnGattCallback iTrack disconn for other error " + status);
                    mConn2DisconnErr++;
					sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected, 0);
				}

				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG, String.format("%s:onConnectionStateChange connect success, now read for discover services", mMacAddress));
				mPerpHandler.sendEmptyMessageDelayed(MSG_TRACK_CONN_INIT, 100);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				TrackLog.e(LOG_TAG, String.format("%s:onConnectionStateChange disconnect to phone",	mMacAddress));
				mConn2DisconnErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackDisconnected, 0);
			}
		}

		/**
		 * Handles read results. Battery is broadcast and may finish setup, the bind tag goes to
		 * MSG_BIND_TAG_READED, the version is decoded and saved when changed, and the
		 * moving-enable byte updates both settings and moves on to notification setup. A failed
		 * status reports the link broken.
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (null == mBluetoothGatt) {
				return;
			}
			
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicRead gatt is not equal");
			}

			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicRead status failed");
				mConnReadWriteGattErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}

			java.util.UUID charUuid = characteristic.getUuid();
			java.util.UUID srvUuid = characteristic.getService().getUuid();
			if (srvUuid == null ) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicRead get serviceUuid null");
				mServicesIDNotExist++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			} 
			
			if (charUuid == null ) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicRead get charUuid null");
				mCharaIDNotExist++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			} 

			if (srvUuid.equals(UUID.BATTERY_SERVICE_UUID)
					&& charUuid.equals(UUID.CHARACTERISTIC_BATTERY_LEVEL_UUID)) {
				
				// The battery level is the first byte read as an unsigned 8-bit value.
				int battery = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				TrackLog.i(LOG_TAG ,mMacAddress + "onCharacteristicRead read battery: " + battery);
				
				mGattsBatteryLevel = battery;
				final Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_BATTERY_LEVEL_READ");
		        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
		        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", mGattsBatteryLevel);
				mParentContext.sendBroadcast(intent);
				mLastReadBatteryTick = System.currentTimeMillis();
				
				// 发送消息，告诉已经配置完毕
				if (mCfgParaAfterConnSetup) {
					mPerpHandler.sendEmptyMessage(MSG_CFG_CMP_AFTER_CONN);
				}
			} else if (charUuid.equals(UUID.CHARACTERISTIC_PRESSED_FOR_ADD)) {
			    byte[] val = characteristic.getValue();
			    // Only the last byte decides; a value of 1 means the tag is set.
			    Boolean hasBindTaged = (val[val.length - 1] == 1);
		        TrackLog.i(LOG_TAG ,mMacAddress + "onCharacteristicRead read bind tag: " + val);
		        Message msg = mPerpHandler.obtainMessage(MSG_BIND_TAG_READED);
		        msg.obj = hasBindTaged;
		        mPerpHandler.sendMessage(msg);
			}else if(charUuid.equals(UUID.CHARACTERISTIC_HARDWARE_VERSION)) {
				byte[] readed = characteristic.getValue();
				byte readedInt = readed[0]; 
				// The version is the first byte shifted left by 8 plus the unsigned second byte,
				// so 0x01 0x02 gives 258. The first byte keeps its sign.
				int version = (readedInt<<8) + (readed[1] & 0xff);
				TrackLog.i(LOG_TAG ,mMacAddress + "onCharacteristicRead read version: " + readedInt);
				if (mHardVersion != version) {
					mHardVersion = version;
					mPrefsManager.saveTrackVersion(mMacAddress, mHardVersion);
				}
			} else if (charUuid.equals(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID)) {
				byte[] readed = characteristic.getValue();
				byte recordCfg = readed[0];
				byte alertCfg = (byte)(recordCfg & 0x02);
				TrackLog.i(LOG_TAG ,mMacAddress + "onCharacteristicRead read accEnable: " + readed[0]);
				// Bit 0 sets record and bit 1 sets alert, each mapped to 1 for on and 2 for off.
				// For example, 0x03 sets both to 1 and 0x00 sets both to 2.
				mMovingRcdCfg = (recordCfg & 0x01) > 0 ? 1:2;
				mMovingAlertCfg = ( alertCfg > 0 )? 1:2;
				mPrefsManager.saveDevMovingAlertCfg(mMacAddress,mMovingAlertCfg);
				mPrefsManager.saveDevMovingRecordCfg(mMacAddress, mMovingRcdCfg);
				// Posted unconditionally, so a read outside setup also tries to enable
				// notifications.
				mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
			} else {
				TrackLog.e(LOG_TAG, String.format("%s onCharacteristicRead read an unknown srv(%s) and chara(%s)",
						mMacAddress, srvUuid.toString(), charUuid .toString()) );
			}
		}

		/**
		 * Handles write confirmations. The pending-write entry is cleared first, then the
		 * characteristic and value decide the next step.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (null == mBluetoothGatt) {
				return;
			}
			
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicWrite gatt is not equal");
			}
			
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG ,mMacAddress + ": onCharacteristicWrite failed, status is " + status);
				mConnReadWriteGattErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			}

			java.util.UUID srvUuid = characteristic.getService().getUuid();
			java.util.UUID charUuid = characteristic.getUuid();
			if (srvUuid == null ) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicWrite get serviceUuid null");
				mServicesIDNotExist++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			} 
			
			if (charUuid == null ) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicWrite get charUuid null");
				mCharaIDNotExist++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return;
			} 
			
			// Clearing the entry lets writeCharacteristic accept the next write.
			String charUcuid = charUuid.toString();
			if (null != charUcuid && mDevicePendingEvt.get(charUcuid) != null) {
			    mDevicePendingEvt.remove(charUcuid);
			}
			
			if (srvUuid.equals(UUID.LINK_LOSS_SERVICE_UUID)
					&& charUuid.equals(UUID.CHARACTERISTIC_ALERT_LEVEL_UUID)) {
				TrackLog.i(LOG_TAG, String.format("%s write alert level to iTrack success", mMacAddress));
				// Value 3 is the turn-off confirmation and closes the link now; value 2 continues
				// the setup chain. Other values do nothing here.
				int writed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				if ( writed ==  3) {
					// close track confirm
					mPerpHandler.sendEmptyMessage(MSG_USER_CLOSE_TRACK_QUICKLY);
				}else if ( writed == 2) {
					if (mCfgParaAfterConnSetup){
						mPerpHandler.sendEmptyMessage(MSG_TRACK_READ_MOVING_SENSOR);
					}
				}
			} else if (srvUuid.equals(UUID.CUSTOM_SERVICE)
					&& charUuid.equals(UUID.CHARACTERISTIC_ANDROID_SYSTEM_FLAG)) {
				if (mCfgParaAfterConnSetup) {
					mPerpHandler.sendEmptyMessage(MSG_TRACK_DEVICE_DIS_ALERT); 
				}
			} else if (srvUuid.equals(UUID.CUSTOM_SERVICE)
					&& charUuid.equals(UUID.CHARACTERISTIC_CUSTOM_VERIFIED) ) {
			    byte[] val = characteristic.getValue();
			    // The high nibble of the first byte identifies the command that was written: 0x1a
			    // gives 1 and 0x35 gives 3. A nibble of 1 or 0xa finishes authentication, 3
			    // continues setup, 4 with second byte 3 closes the link, and 5 paces the next
			    // music chunk.
			    byte tag4form = (byte) ((val[0] & 0xf0) >> 4);
			    if(tag4form==0xa||tag4form==1){
			        // password write success, start next action
                    mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SUCCESS);
                    TrackLog.v(LOG_TAG, mMacAddress + ":onCharacteristicWrite write pwd success");
			    }else if(tag4form == 3){
			        if (mCfgParaAfterConnSetup){
                        mPerpHandler.sendEmptyMessage(MSG_TRACK_READ_MOVING_SENSOR);
                    }
			    }else if (tag4form == 4) {
                    if ( val[1] == 3){
                        mPerpHandler.sendEmptyMessage(MSG_USER_CLOSE_TRACK_QUICKLY);
                    }
                    
                }else if(tag4form == 5) {
                	if (mDownloadMusicState == TIBLEPerperal.FLASH_MUSIC_MIDDLE){
                		mPerpHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_NEXT_BUNCH, 10);
                	}
				}

			} else if(srvUuid.equals(UUID.MOVING_SERVICE_UUID) 
		                && charUuid.equals(UUID.CHARACTERISTIC_MOVING_ENABLE_UUID))  {
		            TrackLog.i(LOG_TAG, String.format("%s write moving enable to iTrack success", mMacAddress));
		            // If notifications are not on yet and alert or record is enabled, they are
		            // requested.
		            if (!mIsEnableMovingNtf ) {
		                if (mMovingAlertCfg == 1 || mMovingRcdCfg == 1)
		                mPerpHandler.sendEmptyMessage(MSG_TRACK_MOVING_NTF_ENABLE);
		            } 
		        
            } else if (UUID.IMMEDIATE_ALERT_SERVICE_UUID.equals(srvUuid)
                    && UUID.CHARACTERISTIC_ALERT_LEVEL_UUID.equals(charUuid)) {
                TrackLog.i(LOG_TAG, String.format("%s write aler level to iTrack success", mMacAddress));
                int writed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                // Listeners are told only about a start-ring write of 2.
                if (writed == 2) {
                    broadcastUpdate("com.mivevex.bluetooth.le.ACTION_DEVICE_RING_COMMAND_WRITE_DONE");
                }
            } else if (UUID.MOVING_SERVICE_UUID.equals(srvUuid)
                    && UUID.CHARACTERISTIC_MOVING_CMD_UUID.equals(charUuid)) {
                TrackLog.i(LOG_TAG, String.format("%s write read record iTrack success", mMacAddress));
            } else {
				TrackLog.e(LOG_TAG, String.format("%s onCharacteristicWrite write an unknown srv(%s) and chara(%s)",
						mMacAddress, srvUuid.toString(), charUuid .toString()) );
			}
		}
		
		/**
		 * Descriptor writes are used only to enable notifications. Success on the key
		 * characteristic moves to the password step after 200 ms. Success on the moving
		 * characteristic marks notifications on and, during setup, moves on to the battery read.
		 */
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (null == mBluetoothGatt) {
				return;
			}

			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onDescriptorWrite gatt is not equal");
			}

			if (status != BluetoothGatt.GATT_SUCCESS) {
				TrackLog.e(LOG_TAG ,mMacAddress + ": onDescriptorWrite failed, status is " + status);
				mConnReadWriteGattErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
				return ;
			}
			
			java.util.UUID charUuid = descriptor.getCharacteristic().getUuid();  
            if (charUuid.equals(UUID.CHARACTERISTIC_KEY_PRESS_UUID)) {
                TrackLog.i(LOG_TAG, String.format("%s write keypress notify to iTrack success", mMacAddress));
                mPerpHandler.sendEmptyMessageDelayed(MSG_START_WRITE_PWD, 200);
            } else if (charUuid.equals(UUID.CHARACTERISTIC_MOVING_NTF_UUID)){
                TrackLog.i(LOG_TAG, String.format("%s write moving notify to iTrack success", mMacAddress));
                mIsEnableMovingNtf = true;
                if (mCfgParaAfterConnSetup) {
                    mPerpHandler.sendEmptyMessage(MSG_START_READ_BATTERY);
                }
            }
		}
		
		/**
		 * Handles device notifications. Click and hold keys run handleUserKeyPress directly on
		 * this callback thread; other keys go through MSG_KEY_PRESSED 100 ms later on the handler
		 * thread. Moving notifications shorter than two bytes are ignored.
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			if (null == mBluetoothGatt) {
				return;
			}
			
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onCharacteristicChanged gatt is not equal");
			}
			
			java.util.UUID charUuid = characteristic.getUuid();
            if (charUuid.equals(UUID.CHARACTERISTIC_KEY_PRESS_UUID)) {
				byte[] writebuf = characteristic.getValue();
				if ((writebuf[0] == KEY_PRESS_CLICK) || (writebuf[0] == KEY_PRESS_HOLD)) {
					handleUserKeyPress(writebuf);
				}
				else {
				 	Message msg = mPerpHandler.obtainMessage(MSG_KEY_PRESSED, writebuf);
				 	mPerpHandler.sendMessageDelayed(msg, 100);
				}
            } else if (charUuid.equals(UUID.CHARACTERISTIC_MOVING_NTF_UUID)) {
                byte[] writebuf = characteristic.getValue();
                if (writebuf.length <= 1) {
                    return;
                }
                
                byte cmd = writebuf[0];
                if (cmd == MOVING_NTF_CMD_RET) {
                    TrackLog.i(LOG_TAG, String.format("%s onCharacteristicChanged receive command ret", mMacAddress) );
                } else if(cmd == MOVING_NTF_DETECTED) {
                    TrackLog.i(LOG_TAG ,  String.format("%s onCharacteristicChanged receive moving notify", mMacAddress));
                    // A motion is always broadcast, but it alerts the user only when the alert
                    // setting is 1.
                    if(mMovingAlertCfg == 1) {
                    	mPerpHandler.sendEmptyMessage(MSG_HANDLE_MOVING_ALERT);
                   }
                    Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_DEVICE_MOVE_DETECTED");
                    intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
                    mParentContext.sendBroadcast(intent);
                } else if(cmd == MOVING_NTF_READ_RCD) {
                    TrackLog.i(LOG_TAG ,  String.format("%s onCharacteristicChanged receive moving notify", mMacAddress));
                    // The whole notification, including its first byte, is passed to listeners.
                    final Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_DEVICE_READ_MOVE_RECORD");
                    intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
                    intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA1", writebuf);
                    
                    mParentContext.sendBroadcast(intent);
                }
            }
 
		}


		/**
		 * Success continues to enabling key notifications through the handler; failure counts a
		 * GATT error and reports the link broken.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (null == mBluetoothGatt) {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onServicesDiscovered mBluetoothGatt is null" );
				return;
			}
			
			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onServicesDiscovered gatt is not equal");
			}
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				TrackLog.i(LOG_TAG , mMacAddress + ": gatt's service is discovered successfully");
				mPerpHandler.sendEmptyMessage(MSG_TRACK_CONN_SRV_DISCOVERED);
			} else {
				TrackLog.e(LOG_TAG ,mMacAddress + ":onServicesDiscovered called  with error status "+ status);
				mConnReadWriteGattErr++;
				sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			}
		}

		/**
		 * Smooths RSSI. The first sample is taken as it is; later ones weigh the new reading 0.6
		 * and the old 0.4. Example: old -70 and new -60 give -36 + -28 = -64. The reply time also
		 * feeds the stalled-link check in startReadRssi.
		 */
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (null == mBluetoothGatt) {
				return;
			}
			
			TrackLog.v(LOG_TAG, String.format("%s:onReadRemoteRssi value :%d",
					mMacAddress, rssi));

			if (gatt != mBluetoothGatt) {
				mBluetoothGatt = gatt;
				TrackLog.e(LOG_TAG ,mMacAddress + ":onReadRemoteRssi gatt is not equal");
			}
			

			mLastRcvRSSITick = System.currentTimeMillis();
			if( mGattsRssi != INVALID_RSSI_LEVEL) {
				mGattsRssi = (int) ((float) rssi * 0.6 + (float) mGattsRssi * 0.4);
			} else {
				mGattsRssi = rssi; 
			}

			final Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_RSSI_READ");
	        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
	        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", mGattsRssi);
			mParentContext.sendBroadcast(intent);
		}

	};

	/**
	 * Forwards every message to handleMessageUIThd on the looper this handler was created on.
	 */
	class PerperalMsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			handleMessageUIThd(msg);
		}
	}
	
	/**
	 * Estimates distance from RSSI and transmit power. An RSSI of 0 returns -1, a ratio below 1
	 * uses the ratio to the tenth power, and larger ratios use a power curve with fixed constants.
	 * Examples with power -59: RSSI -59 gives ratio 1 and about 1.01, and RSSI -50 gives ratio
	 * about 0.85 and about 0.19.
	 */
	protected static double calculateAccuracy(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }
	
	/**
	 * Applies the result of a declare-lost request. On success, a device still Disconnected,
	 * Closed or ReConnecting becomes DeclareLost and the flag is stored. The outcome is broadcast
	 * either way, with extra flag 1 marking a declaration.
	 */
	private void handleDeclareLostCmp(Boolean result){
		if (result){
			if (EUser_Track_Disconnected == mConnectionState 
					|| EUser_Track_Closed == mConnectionState 
					|| EUser_Track_ReConnecting == mConnectionState  ) {
				this.connectStateChanged(EUser_Track_DeclareLost, EConnChgReason.ETrackUserManual);
				mPrefsManager.saveDeclareLost(mMacAddress, true);
			} 
		}
		
		Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_DEVICE_DECLARE_LOST");
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", result);
        Integer dataFlag = 1;
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA2", dataFlag);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Applies a revoke result. On success the stored flag is cleared and a DeclareLost state
	 * becomes Disconnected. The broadcast uses the same action, with extra flag 2.
	 */
	private void handleRevokeDeclareLostCmp(Boolean result){
		Integer dataFlag = 2;
		if (result) {
			TrackLog.e(LOG_TAG, mMacAddress + ": revoke declare lost successed.");
			mPrefsManager.saveDeclareLost(mMacAddress, false);
			
			if (mConnectionState == EUser_Track_DeclareLost) {
				this.connectStateChanged(EUser_Track_Disconnected, EConnChgReason.ETrackUserManual);
			} 
		}
		Intent intent = new Intent("com.mivevex.bluetooth.le.ACTION_DEVICE_DECLARE_LOST");
        intent.putExtra("EXTRA_KEY_BLUETOOTH_ADDRESS", mMacAddress);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA", result);
        intent.putExtra("com.mivevex.bluetooth.le.EXTRA_DATA2", dataFlag);
		mParentContext.sendBroadcast(intent);
	}
	
	/**
	 * Declares the device lost on the server. Only Closed, Disconnected or ReConnecting devices
	 * qualify. The found-by-others record is cleared and a spinner is shown. A worker thread then
	 * sends flag 1 with the last lost location and time, dismisses the spinner on the UI thread
	 * and posts the result to the handler.
	 */
	public boolean startDeclareLost(Activity context) { 

		// declare lost only when closed, disconnected or reconnecting
		int needCheckConenctstate = mConnectionState;
		
		if ( needCheckConenctstate != EUser_Track_Closed 
				&& needCheckConenctstate != EUser_Track_Disconnected 
				&& needCheckConenctstate != EUser_Track_ReConnecting ) {
			TrackLog.i(LOG_TAG ,mMacAddress + ":declare status is error" + mConnectionState  );
			return false;
		}
		
		TrackLog.i(LOG_TAG ,mMacAddress + ":start declare lost"  );
		mPrefsManager.saveLastLocFoundByOthers(mMacAddress, -1, 0, 0);

		final ProgressDialog dlgwait = new ProgressDialog(context);
		if ( context != null) {
			dlgwait.setTitle(context.getString(R.string.wait_a_moment));
			dlgwait.setMessage(context.getString(R.string.Http_Requestiong));
			dlgwait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlgwait.setCancelable(false);
			dlgwait.show();
		}

		new Thread() {
			@Override
			public void run() {
				double latitude = 0.0;
				double longitude = 0.0;
				String lostTimeLiteral = null;

				Location loc = mPrefsManager.getLastLostLocation(mMacAddress);
				if (null != loc) {
					longitude = loc.getLongitude();
					latitude = loc.getLatitude();

					long lostTime = mPrefsManager.getLastLostTime(mMacAddress);
					if ( lostTime != -1 ) {
						lostTimeLiteral = Utils.convertTimeStampToLiteral(lostTime);
					} 
				}

				// Without a stored location, the request carries 0.0 for both coordinates.
				Command cmd = new LostDeclareCommand(mParentContext, mMacAddress, 1,
						    mPrefsManager.getPushUserChannID(), longitude, latitude,
						    lostTimeLiteral);
				
				try {
					cmd.execTask();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (context != null) {
	                 context.runOnUiThread(new Runnable() {
	                  public void run() {
	                    if (dlgwait.isShowing()) {
	                    	dlgwait.dismiss();
	                    }
	                  } });
	             }
			
				boolean result = false;
				if (cmd.success()) {
					result = true;
					TrackLog.i(LOG_TAG ,mMacAddress + ":TIBLE declare lost success"  );
				} else {
					TrackLog.e(LOG_TAG ,mMacAddress + ":TIBLE declare lost failed"  );
				}

				Message msg = mPerpHandler.obtainMessage(MSG_DECLARE_LOST_CMP);
				msg.obj = result;
				mPerpHandler.sendMessage(msg);
			}
		}.start(); 
		
		return true;
	}
	
	
	/**
	 * Revokes a lost declaration after a reconnect, with no UI; returns false when the stored flag
	 * is not set. The worker sends flag 0 and posts the result as MSG_DECLARE_REVOKE_LOST_CMP.
	 */
	public boolean startRevokeDeclareLost() {
		if (!mPrefsManager.isDeclaredLost(mMacAddress)){
			TrackLog.i(LOG_TAG ,mMacAddress + ":start revoke declare lost during iTrack connected."  );
			return false;
		}
		
		new Thread() {
			@Override
			public void run() {
				double latitude = 0.0;
				double longitude = 0.0;

				Location loc = mPrefsManager.getLastLostLocation(mMacAddress);
				if (null != loc) {
					longitude = loc.getLongitude();
					latitude = loc.getLatitude();
				}

				Command cmd = new LostDeclareCommand(mParentContext, mMacAddress, 0,
						mPrefsManager.getPushUserChannID(), longitude, latitude, null);
				try {
					cmd.execTask();
				} catch (Exception e) {
					e.printStackTrace();
				}

				boolean result = false;
				
				if (cmd.success()) {
					result = true;
					TrackLog.i(LOG_TAG ,mMacAddress + ":revoke declare lost success"  );
				} else {
					TrackLog.e(LOG_TAG ,mMacAddress + ":revoke declare lost failed"  );
				}
				
				Message msg = mPerpHandler.obtainMessage(MSG_DECLARE_REVOKE_LOST_CMP);
				msg.obj = result;
				mPerpHandler.sendMessage(msg);
 
			}
		}.start(); 
		
		return true;
	}
	
	/**
	 * User-started revoke, allowed only in the DeclareLost state. It shows a spinner while the
	 * worker sends flag 0, then posts the result like the automatic revoke.
	 */
	public boolean startRevokeDeclareLost(Activity ctx) {
            if (mConnectionState != EUser_Track_DeclareLost ) {
            	return false;
            }
            
            TrackLog.i(LOG_TAG ,mMacAddress + ":start revoke declare lost by user manual"  );
            
            final ProgressDialog dlgwait = new ProgressDialog(ctx);
            if ( ctx != null) {
                dlgwait.setTitle(ctx.getString(R.string.wait_a_moment));
                dlgwait.setMessage(ctx.getString(R.string.Http_Requestiong));
                dlgwait.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgwait.setCancelable(false);
                dlgwait.show();
            }
            new Thread() {
                @Override
                public void run() {
                    double latitude = 0.0;
                    double longitude = 0.0;

                    Location loc = mPrefsManager.getLastLostLocation(mMacAddress);
                    if (null != loc) {
                        longitude = loc.getLongitude();
                        latitude = loc.getLatitude();
                    }

                    Command cmd = new LostDeclareCommand(mParentContext, mMacAddress, 0,
                            mPrefsManager.getPushUserChannID(), longitude, latitude, null);
                    try {
                        cmd.execTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if (ctx != null) {
                         ctx.runOnUiThread(new Runnable() {
                          public void run() {
                            if (dlgwait.isShowing()) dlgwait.dismiss();
                          } });
                     }
                    
                    boolean result = false;
                    
                    if (cmd.success()) {
                        result = true;
                        TrackLog.i(LOG_TAG ,mMacAddress + ":revoke declare lost success"  );
                    } else {
                        TrackLog.e(LOG_TAG ,mMacAddress + ":revoke declare lost failed"  );
                    }
                    
                    Message msg = mPerpHandler.obtainMessage(MSG_DECLARE_REVOKE_LOST_CMP);
                    msg.obj = result;
                    mPerpHandler.sendMessage(msg);

                }
            }.start(); 
            
            return true;
	}
	
	public int getCapibility(){
		return mCapibility;	
	}
	
	/**
	 * Returns the tag version byte from the stored record or setTagVersion, not the two-byte value
	 * read from the device.
	 */
	public int getHardVersion(){
		return mTagVersion;
	}
	
	/**
	 * Smoothed RSSI; -130 until the first sample and after each close.
	 */
	public int getRSSILevel() {
		return mGattsRssi;
	}
	
	public int getBatteryLevel() {
		return mGattsBatteryLevel;
	}
	
	public String getTrackName(){
		return mTrackName;
	}
 
	public String getMacAddress(){
		return mMacAddress;
	}
	
	/**
	 * A non-null name is also appended to the log tag on every call; a null name is only logged.
	 */
	public void setTrackName(String name){
		if ( null != name) {
			mTrackName = name;
			LOG_TAG += name;
		} else {
			TrackLog.e(LOG_TAG, mMacAddress + "Track name is null");
		}
	}
	
	public boolean onEnterbackground( ){
		return true;
	}
	
	/**
	 * Ignores version 0. A changed value is persisted and then selects the enhanced command
	 * formats.
	 */
	public void setTagVersion(byte version) {
		if (version == INVALID_VERSION)
			return;
				
		if (mPrefsManager.getTrackVersion(mMacAddress) != version) {
			mPrefsManager.saveTrackVersion(mMacAddress, version);
		}
		
		mTagVersion = version;
	}

	public boolean needAuthPassword( ){
		return false;
	}

	public boolean startCfgPassword(String oldPwd, String newPwd) {
		return true;
	}

	/**
	 * Schedules a battery read 30,000 ms from now, replacing any pending one, unless the last read
	 * was less than 2 hours ago. Example: last read at 0, a call at 3,600,000 ms returns false.
	 */
	public boolean readBattery() {
		long currentTime = System.currentTimeMillis();
		if (currentTime - mLastReadBatteryTick < MIN_READ_BATTERY_INTERVAL) {
			return false;
		}
		
		mPerpHandler.removeMessages(MSG_START_READ_BATTERY);
		mPerpHandler.sendEmptyMessageDelayed(MSG_START_READ_BATTERY, 1000*30);
		return true;
	}

	/**
	 * Rings the device through the immediate-alert level, 2 to start and 0 to stop, and only while
	 * Connected. A failed or busy write counts toward mWriteRingErrNum, and the third failure in a
	 * row reports the link broken. For a start, the write callback broadcasts completion.
	 */
	public boolean startRing(boolean bStart) {
		if (!isConnected()){
			return false;
		}

		BluetoothGattCharacteristic alertLevelChar =  
				getCharacteristicByID(UUID.IMMEDIATE_ALERT_SERVICE_UUID, 
						UUID.CHARACTERISTIC_ALERT_LEVEL_UUID);

		if ( alertLevelChar == null) {
			mReadCharaIDError++;
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
			return false;
		}

		if(bStart){
			alertLevelChar.setValue(new byte[] { (byte) 2 }); // start ring
		} else {
			alertLevelChar.setValue(new byte[] { (byte) 0 }); // turn off ring
		}
		

		if (writeCharacteristic(alertLevelChar)){
			mWriteRingErrNum = 0;
			return true;
		}
		
		TrackLog.e(LOG_TAG, mMacAddress + ": write ring message to iTrack failed");

		mWriteRingErrNum++;
		if ( mWriteRingErrNum > 2) {
			sendDisconnMsg2Handler(EConnChgReason.ETrackConnError, 0);
		}
		return false;
	}
 
	/**
	 * While on, long and double presses do not ring the phone.
	 */
	public void setTakePictureMode(boolean inTakePictureMode) {
		mInTakePictureMode = inTakePictureMode;
	}

}
