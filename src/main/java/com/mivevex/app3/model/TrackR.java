/*
 * Holds one paired device's state: server fields such as name, password, type, picture and
 * capability; client-side lost and found-by-other times and locations; and door-lock settings.
 * Changing the name, password or type clears the info-sync flag, and changing the picture or
 * capability clears the picture-sync flag. isTrackSyncCmp is true only after both flags are set
 * back to 1 through setInfoSyncCmp and setPicSyncSrvCmp. The track type decides whether the object
 * counts as a tracker (0 to 7) or a lock (above 7), and that choice picks the default drawable.
 */
package com.mivevex.app3.model;

import com.mivevex.app3.R;

public class TrackR {
	
	// trackStatus ： close track , removed from user manually.
	public final static int  TRACK_STATUS_NORMAL  = 0;
	public final static int  TRACK_STATUS_CLOSE   = 1;
	/**
	 * Once the status is RMVED, setManualClose can no longer change it, but setTrackStatus still
	 * can.
	 */
	public final static int  TRACK_STATUS_RMVED   = 2;
	
	public final static int TRACK_DECLARE_YES = 1;
	public final static int TRACK_DECLARE_NO  = 2;
	
	public final static int DEV_DISCONN_ALERT_DISABLE = 0;
	public final static int DEV_DISCONN_ALERT_ENABLE  = 1;
	
	public final static int AUTO_LOCK_DISABLE      = 0;
	public final static int AUTO_LOCK_ENABLE       = 1;
	public final static int AUTO_LOCK_NOT_SUPPORT  = 2;
	
	// CONFIG PARAMETER of features.
	public final static int CFG_FEATURE_NOT_SUPPORT = 0;
	public final static int CFG_FEATURE_ENABLE      = 1;
	public final static int CFG_FEATURE_DISABLE     = 2;
	
	/**
	 * Each NOT_SUPPORT value is the bitwise complement of its SUPPORT flag, for example ~4 is -5,
	 * so ANDing a capability word with it clears just that bit.
	 */
	public final static int CAPPIBILITY_MOTION_SUPPORT     		 = 1;
	public final static int CAPPIBILITY_MOTION_NOT_SUPPORT  	 = -2;
	public final static int CAPPIBILITY_DIS_ALM_SUPPORT          = 2;
	public final static int CAPPIBILITY_DIS_ALM_NOT_SUPPORT      = -3;
	public final static int CAPPIBILITY_UTC_SLEEP_SUPPORT 		 = 4;
	public final static int CAPPIBILITY_UTC_SLEEP_NOT_SUPPORT    = -5;
	public final static int CAPPIBILITY_FLASH_MUSIC_SUPPORT      = 8;
	public final static int CAPPIBILITY_FLASH_MUSIC_NOT_SUPPORT  = -9;
	
	//////////////////////////////////////////////////////////////////////////
	// Default pictures of the iTrack types, indexed by track type.
	private static int DrawableIds[] = new int[] {
		R.drawable.key,
		R.drawable.wallet,
		R.drawable.bag,
		R.drawable.computer,
		R.drawable.pet,
		R.drawable.car,
		R.drawable.remote,
		R.drawable.glasses,
	};
	
	private int mUserID = 0;
	/**
	 * This field never becomes null, because setMacAddress skips null and empty input.
	 * getPicFileName relies on it when it calls replace.
	 */
	private String mMacAddress = "";
	// /////////////////////////////////////////////////////////////////
	// Original info from server.
	private String mTrackName = "";
	/**
	 * This is replaced only through setTrackPassword, which also clears the info-sync flag.
	 */
	private String mTrackPassword = "000000";
	private int mTrackType = 0;
	private int mPicID = 0;
	private int mDeclareStatus = 0;    // Declare or disdeclare.
	private int mTrackVersion = 0;
	private int mCapibility = 0;
	private int mMusicID = 0;
	private int mTrackStatus = 0;
	/////////////////////////////////////////////////////////////////////
	// Client info
	
	private long   mLostTime = -1;
	/**
	 * This and mLostTime stay at -1 until a setter stores a time.
	 */
	private long   mFoundByOtherTime = -1;
	/**
	 * Both location objects are created once here and updated in place by the setters below, so a
	 * reference returned by a getter reflects later updates.
	 */
	private TrackLocation     mLostLocation = new TrackLocation(0, 0, null);
	private TrackLocation     mOtherFoundLocation = new TrackLocation(0, 0, null);
	
	// SyncToServer synchronized.
	private int mInfoSyncToSrvCmp = 0;
	/**
	 * These are 0/1 flags: 1 means the data was confirmed as synced to the server, and 0 means it
	 * changed since then.
	 */
	private int mPicSyncToSrvCmp  = 0;
	private int mDisconnAlertSW   = 0;

	public class TrackLocation{
		private double mLongtitude;
		private double mLatitude;
		private String mAddress;
		
		public void setLongtitude(double longtitude ){
			mLongtitude = longtitude;
		}
		
		public void setLatitude(double latitude ){
			mLatitude = latitude;
		}
		
		public void setAddress(String address){
			mAddress = address;
		}
		
		public double getLongtitude(){
			return mLongtitude;
		}
		
		public double getLatitude(){
			return mLatitude;
		}
		
		public String getAddress(){
			return mAddress;
		}
		
		public TrackLocation(double longititude, double latitude, String address  ){
			mLongtitude = longititude; 
			mLatitude = latitude;
			mAddress = address;
		}
		
		/**
		 * This compares only the coordinates, with exact double equality, and ignores the address.
		 * The argument must not be null.
		 */
		public boolean equalLoction( TrackLocation l){
			if( mLongtitude == l.mLongtitude && mLatitude == l.mLatitude){
				return true;
			}
			return false;
		}
		
		public boolean equalLoction( double longtitude, double latitude ){
			if( mLongtitude == longtitude && mLatitude == latitude){
				return true;
			}
			return false;
		}
		
	}
	
	
	
	public enum TrackRDeviceType{
		E_DEVICE_LOCK_DEVICE,
		E_DEVICE_TRACK_DEVICE,
	}

	//////////////////////////////////////////////////////////
	public TrackR(TrackRDeviceType type){
		
		// A null type matches neither branch, so mTrackType keeps its initial value 0, the key
		// tracker type.
		if ( type == TrackRDeviceType.E_DEVICE_LOCK_DEVICE){
			mTrackType = DEF_LOCK_TYPE_INDEX;
		} else if (type == TrackRDeviceType.E_DEVICE_TRACK_DEVICE){
			mTrackType = DEF_TRACK_TYPE_INDEX;
		}
	}
	//////////////////////////////////////////////////////////////////
	public final static int MAX_iTRACK_TYPE_INDEX = 0x07; // 8 buttons for iTrack ( 0 -- 7)
	public final static int DEF_TRACK_TYPE_INDEX  = 0;    // Default itrack type... key.
	public final static int DEF_LOCK_TYPE_INDEX   = 20;   // 0X14 lock index
	public final static int MAX_DEV_TYPE_INDEX    = 50;   // lock

	public TrackRDeviceType getDeviceType(){
		// For example, type 7 counts as a tracker, while type 8 or the default lock index 20
		// counts as a lock.
		if (mTrackType <= MAX_iTRACK_TYPE_INDEX){
			return TrackRDeviceType.E_DEVICE_TRACK_DEVICE;
		} else {
			return TrackRDeviceType.E_DEVICE_LOCK_DEVICE;
		}
	}
	
	public void setDeclareStatus(boolean bDeclare){
		mDeclareStatus = (bDeclare == true) ? TRACK_DECLARE_YES : TRACK_DECLARE_NO;
	}
	
	public boolean isTrackDeclare(){
		return ( mDeclareStatus == TRACK_DECLARE_YES);
	}
	
	public int getDeclareStatusInt(){
		return mDeclareStatus;
	}
	
	public void setTrackRmved(){
		mTrackStatus = TRACK_STATUS_RMVED;
	}
	
	public void setTrackStatus(int status ){
		// Only the upper bound is checked, so values above 2 are silently ignored.
		if( status <= TRACK_STATUS_RMVED)
			mTrackStatus = status;
	}
	
	public int getTrackStatus (){
		return mTrackStatus;
	}
	
	public void setManualClose(boolean bClose){
		// A removed track stays removed; manual close and reopen only toggle between NORMAL and
		// CLOSE.
		if ( mTrackStatus != TRACK_STATUS_RMVED ){
			mTrackStatus = (bClose == true) ? TRACK_STATUS_CLOSE : TRACK_STATUS_NORMAL;
		}
	}
	
	public boolean isTrackManualClose(){
		return ( mTrackStatus == TRACK_STATUS_CLOSE);	
	}
	
	public void setLostTime(long time){
		mLostTime = time;
	}
	
	public long getLostTime(){
		return mLostTime;
	}
	
	public void setUserID(int nUserID){
		mUserID = nUserID;
	}
	
	public int getUserID(){
		return mUserID;
	}
	
	public String getUserIDString(){
		return String.valueOf(mUserID);
	}
	
	public void setOtherFoundTime(long time){
		mFoundByOtherTime = time;
	}
	
	public long getOtherFoundTime(){
		return mFoundByOtherTime;
	}
	
	public void setInfoSyncCmp(boolean sync){
		mInfoSyncToSrvCmp = (sync == true) ? 1 : 0;
	}
	
	public boolean getInfoSyncCmp(){
		return (mInfoSyncToSrvCmp == 1 ) ? true : false;
	}
	
	public int getInfoSyncCmpInt(){
		return mInfoSyncToSrvCmp;
	}
	
	public void setPicSyncSrvCmp(boolean sync){
		mPicSyncToSrvCmp = (sync == true) ? 1 : 0;	
	}
	
	public boolean getPicSyncSrvCmp(){
		return (mPicSyncToSrvCmp == 1) ? true : false;
	}
	
	public int getPicSyncSrvCmpInt(){
		return mPicSyncToSrvCmp;
	}
	
	public void setDisConnAlmSW(boolean alarmSW){
		mDisconnAlertSW = (alarmSW == true ) ? 1 : 0;
	}
	
	public boolean getDisConnAlmSW(){
		return (mDisconnAlertSW == 1 ) ? true : false;
	}
	
	public boolean isTrackSyncCmp(){
		// Both the info flag and the picture flag must be 1. For example, a fresh rename resets
		// the info flag, so this returns false until setInfoSyncCmp(true) is called again.
		if (( mInfoSyncToSrvCmp == 1 ) && ( mPicSyncToSrvCmp == 1)){
			return true;
		} else
			return false;
	}
	
	public int getDisConnAlmSWInt(){
		return mDisconnAlertSW;
	}
	
	public int getTrackVersionInt(){
		return mTrackVersion;
	}
	
	public void setTrackVersion( int version ){
		mTrackVersion = version;
	}
	
	public int getTrackType(){
		// Any stored type above 50 reads back as 0, the key type.
		if (mTrackType > MAX_DEV_TYPE_INDEX){
			return DEF_TRACK_TYPE_INDEX;
		}
		return mTrackType;
	}
	
	public int getDefaultTrackDrawID(){
		// A tracker type indexes the eight-entry DrawableIds table, so type 2 gives the bag image.
		// Every lock type shares a single lock image.
		if( getDeviceType() == TrackRDeviceType.E_DEVICE_TRACK_DEVICE ){
			return DrawableIds[mTrackType];
		} else if ( getDeviceType() == TrackRDeviceType.E_DEVICE_LOCK_DEVICE){
			return R.drawable.lockdevice;
		} else {
			return R.drawable.other;
		}
	}
	
	public void setMacAddress(String macAddress) {
		// Null or empty input keeps the previous address.
		if( macAddress != null && macAddress.equals("") == false ){
			mMacAddress = macAddress;
		}
	}
	
	public String getMacAddress() {
		return mMacAddress;
	}
	
	public boolean setTrackName( String trackName ){

		// This returns true and marks info unsynced only when the name actually changes. Passing
		// the current name leaves the sync flag untouched.
		if ( trackName != null && trackName.equals(mTrackName) == false ){
			mTrackName = trackName;
			mInfoSyncToSrvCmp = 0;
			return true;
		} else return false;
	}
	
	public boolean setTrackPassword( String password ){
		
		if ( password != null && password.equals(mTrackPassword) == false ){
			mTrackPassword = password;
			mInfoSyncToSrvCmp = 0;
			return true;
		} else return false;
	}
	
	public  String getTrackName( ){
		return mTrackName;
	}
	
	public String getPassword( ){
		return mTrackPassword;
	}

	// Door lock relative functions.
	///////////////////////////////////////////////////////////////////////
	public enum eLockStatus{
		E_LOCKER_STATUS_UNLOCKED,
		E_LOCKER_STATUS_LOCKED,
		E_LOCKER_STATUS_INVALID,
	};

	int mLockStatus = 0;
	/**
	 * Auto-lock reads as not supported until setAutoLockCfg stores another value.
	 */
	int mAutoLockCfg= AUTO_LOCK_NOT_SUPPORT;
	int mDevDisconnAlert = 0;
	int mDevMovingAlertCfg = CFG_FEATURE_DISABLE;
	int mDevMovingRcdCfg = CFG_FEATURE_DISABLE;
	int mDevDisablePhoneFind = 0;   // 0 ; can be found by user... 
	int mKeyEnable = 0;
	
	public int getLockStatus(){
		return mLockStatus;
	}
	
	public eLockStatus getELockStatus(){
		
		// Only 1 reads as locked. 0, 2 or any other int reads as unlocked, and INVALID is never
		// returned.
		if (mLockStatus == 1) {
			return eLockStatus.E_LOCKER_STATUS_LOCKED;
		} else {
			return eLockStatus.E_LOCKER_STATUS_UNLOCKED;
		}	
	}
	
	public void setLockStatus( int status ){
		mLockStatus = status;
	}
	
	public void setLockStatusSW( eLockStatus status ){
		
		// Every status other than LOCKED, including INVALID, is stored as 0.
		if ( status == eLockStatus.E_LOCKER_STATUS_LOCKED ) {
			mLockStatus = 1;
		} else {
			mLockStatus = 0;
		}	
	}
	
	public int getAutoLockCfg(){
		return mAutoLockCfg;
	}
	
	public void setAutoLockCfg( int cfg ){
		mAutoLockCfg = cfg;
	}
	
	public int getDevDisconnAlertCfg(){
		return mDevDisconnAlert;
	}

	public void setDevDisconnAlertCfg( int cfg ){
		mDevDisconnAlert = cfg;
	}

	public int getDevMovingAlertCfg(){
		return mDevMovingAlertCfg;
	}
	
	public int getDevMovingRecordCfg(){
		return mDevMovingRcdCfg;
	}
	
	public int getDevDisablePhoneFind(){
		return mDevDisablePhoneFind;
	}
	
	public void setDevDisablePhoneFind(int set){
		mDevDisablePhoneFind = set;
	}
	
	public int getKeyEnable(){
		return mKeyEnable;
	}
	
	public void setKeyEnable(boolean enable){
		mKeyEnable = ( enable == true) ? 1 : 0;
	}
	
	public void setKeyEnableCfg(int cfg){
		mKeyEnable = cfg;
	}

	public void setMovingAlertCfg( int cfg){
		mDevMovingAlertCfg = cfg;
	}
	
	public void setMovingRecordCfg( int cfg){
		mDevMovingRcdCfg = cfg;
	}
	
	public void setPicID(int picId ){
		// Only a real change clears the picture-sync flag, so repeating the same id keeps a
		// completed sync.
		if( mPicID != picId ){
			mPicID = picId;
			mPicSyncToSrvCmp = 0;
		}
	}
	
	public void setCapibility( int capibility ){
		// A capability change clears the picture-sync flag, not the info flag.
		if ( mCapibility != capibility){
			mCapibility = capibility;
			mPicSyncToSrvCmp = 0;
		}
	}
	
	public void setMusicID( int musicId ){
		// Unlike the other setters, a music change clears no sync flag.
		if (mMusicID != musicId){
			mMusicID = musicId;
		}
	}
	
	public int getCapability(){
		return mCapibility;
	}
	
	public int getMusicID(){
		return mMusicID;
	}
	
	public int getPicID(){
		return mPicID;
	}
	
	public void setTrackType( int type ){
		// Returning early on the same type keeps the info-sync flag set.
		if ( mTrackType == type ){
			return;
		}
		
		// An out-of-range argument, negative or above 50, stores the default key type instead.
		if( type < 0 || type > MAX_DEV_TYPE_INDEX ){
			// For example, setTrackType(60) stores 0, and because 0 differs from the old value
			// unless that was already 0, the info-sync flag is cleared.
			mTrackType = DEF_TRACK_TYPE_INDEX;
		} else {
			mTrackType = type;
		}

		mInfoSyncToSrvCmp = 0;
	}
	
	public TrackLocation getLostLocation(){
		return mLostLocation;
	}
	
	public void setLostLocation(double longtitude, double latitude, String address ){
		// The outer class writes the inner object's private fields directly, so existing
		// references to mLostLocation see the change.
		mLostLocation.mLongtitude = longtitude;
		mLostLocation.mLatitude = latitude;
		mLostLocation.mAddress = address;
	}
	
	public TrackLocation getOtherFoundLocation(){
		return mOtherFoundLocation;
	}
	
	public void setOtherFoundLocation(double longtitude, double latitude ){
		// The address is left as it was; only the coordinates change.
		mOtherFoundLocation.mLongtitude = longtitude;
		mOtherFoundLocation.mLatitude = latitude;
	}
	
	public String getPicFileName(){
		// Colons become '&' and the user id is appended, so MAC "01:02:03" with user 12 gives
		// "01&02&0312".
		String trackMacAddress = mMacAddress.replace(":", "&");
		return (trackMacAddress + mUserID );
	}
}
