/*
 * Keeps app settings in the default SharedPreferences and caches the logged-in user's trackers,
 * loaded from a SQLite table, in two maps keyed by MAC address: one for active trackers and one
 * for trackers pending removal. The uid stored by loginUser, or already present for
 * loginDirectUser, drives the load in initUserTrackInfo. Map access also triggers that load
 * lazily; with no uid above 0 the maps stay null and track accessors fall back to null, false, 0,
 * 2 or -1. Most per-track setters change the cached TrackR and then write one named column through
 * TrackRTable. Removal runs in two phases: removeTrackImageAndInfo moves a tracker to the pending
 * map with removed status, and its row and photo are deleted once saveTrackInfoSync2SrvCmp reports
 * it or saveNewTrack adds the same MAC again.
 */
package com.mivevex.app3.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.mivevex.app3.dao.TrackRDataBase;
import com.mivevex.app3.dao.TrackRTable;
import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.util.CsstSHImageData;
import com.mivevex.app3.util.LocUtils;
import com.mivevex.app3.util.TrackLog;
import com.mivevex.app3.util.Utils;
import com.mivevex.app3.util.WiFiManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance is shared by the whole process. Its two track maps are the cache that every
 * per-track getter and setter goes through, and they are null whenever no user's trackers are
 * loaded.
 */
public class PrefsManager {
    private static final String LOG_TAG = "PrefsManager";
    /**
     * Created lazily by singleInstance and never reset, so it keeps the first caller's application
     * context for the life of the process.
     */
    private static PrefsManager instance = null;

    public static final String PREFS_NAME_KEY = "name";
    public static final String PREFS_EMAIL_KEY = "email";
    public static final String PREFS_PASSWORD_KEY = "password";
    public static final String PREFS_SAVE_PASSWORD_CHECKED_KEY = "save_password_checked";
    public static final String PREFS_SAFE_ZONE_ENABLED = "safe_zone_enabled";
    public static final String PREFS_HOME_WIFI_SSID_SET_KEY = "home_wifi_ssid_set";
    public static final String PREFS_OFFICE_WIFI_SSID_SET_KEY = "office_wifi_ssid_set";
    public static final String PREFS_OTHER_WIFI_SSID_SET_KEY = "set_other_wifi_ssid";
    public static final String PREFS_SLEEP_MODE_KEY = "sleep_mode_prefs_key";
    public static final String PREFS_SLEEP_START_TIME_KEY = "sleep_mode_start_time_key";
    public static final String PREFS_SLEEP_END_TIME_KEY = "sleep_mode_end_time_key";
    public static final String PREFS_ALERT_TONE_KEY = "sleep_alert_tone_key";
    public static final String PREFS_RING_TONE_KEY = "PREFS_RING_TONE_KEY";
    public static final String PREFS_ALERT_TIME_KEY = "alert_time_key";
    public static final String PREFS_DEVICE_USED_TIME_KEY = "PREFS_DEVICE_USED_TIME_KEY";
    /**
     * Holds the logged-in user id. INVALID_UID (-1) marks the logged-out state, and validUserLog
     * treats any value not above 0 as no user.
     */
    public static final String PREFS_UID_KEY = "uid";
    public static final String PREFS_LAST_START_GPS_LOCATION_TIME="PREFS_LAST_START_GPS_LOCATION_TIME";
    public static final String PREFS_LAST_USR_LOCATION_LAT="lastUserLocationLat";
    public static final String PREFS_LAST_USR_LOCATION_LOG="lastUserLocationLog";
    public static final String PREFS_LAST_USR_LOCATION_RPT_TIME="lastUserLocationRptTime";

    /**
     * logoutUser copies the current uid here before clearing it, and userChanged compares this
     * value with the one under PREFS_UID_KEY.
     */
    public static final String PREFS_OLD_UID_KEY = "old_uid";
    public static final String PREFS_PUSH_UID = "pushuid";
    public static final String  PREFS_CRASH_TICK = "PREFS_CRASH_TICK";
    public static final String PREFS_BKG_RUNNING="PREFS_BKG_RUNNING";
    /**
     * getAuthSequence and setAuthSequence append a command type to this prefix and lower-case the
     * whole key, so each command type keeps its own counter.
     */
    public static final String PREFS_AUTH_SEQ="PREFS_AUTH_SEQ";
    /**
     * Prefix for per-tracker timestamps. The tracker id is lower-cased before it is appended, so
     * ids that differ only in case share one entry.
     */
    public static final String PREFS_OTHER_MAC_FOUND_TICK="PREFS_OTHER_MAC_FOUND_TICK";

    public static final String PREFS_USER_TOKEN_UID = "usertokenid";

    public static final String PREFS_VIBRATION_NTF_ID="vibration_ntf";
    public static final String PREFS_CUSTOMER_ID="customer_id";

    public static final int INVALID_UID = -1;
    /**
     * 60 * 60 * 1000 = 3,600,000 milliseconds, which is one hour.
     */
    public static final int MAX_VIBRATE_TIME = 60 * 60 * 1000;
    /**
     * saveNewTrack refuses a new tracker once the active map holds this many entries; trackers
     * pending removal are not counted.
     */
    public static final int MAX_TRACK_SUPPORT_COUNT =5;
    /**
     * 1000 * 60 * 30 = 1,800,000 milliseconds, which is thirty minutes.
     */
    public static final int MAX_REPORT_SRV_INTERVAL=1000*60*30; //minute*second*inter millisecond;

    public static final int INVALID_TIME = -1;

    /**
     * Sleep times are kept as milliseconds since local midnight. These defaults are 22 * 3,600,000
     * = 79,200,000 (22:00) and 8 * 3,600,000 = 28,800,000 (08:00), a window that wraps past
     * midnight.
     */
    public static final int SLEEP_MODE_STATR_TIME_OFFSET = 22 * 60 * 60 * 1000;
    public static final int SLEEP_MODE_END_TIME_OFFSET = 8 * 60 * 60 * 1000;


    private final Context mCtx;
    private SharedPreferences mPrefs;
    /**
     * Cached trackers of the current user, keyed by MAC address, excluding rows whose status is
     * TRACK_STATUS_RMVED. It is null until initUserTrackInfo runs and again after logout.
     */
    private HashMap<String, TrackR> mTracksMap = null;
    /**
     * Filled by initUserTrackInfo from rows with removed status and by removeTrackImageAndInfo;
     * entries leave it only through removeTempTrackLocal.
     */
    private HashMap<String, TrackR> mTracksRmvedMap = null;//the removed tracks,should sync to cloud, then removed
    /**
     * Opened once by shareSqlDbInstance and then reused. Logout does not reset it, so rows of
     * different users share this database and are told apart by user id.
     */
    private SQLiteDatabase mSqlLiteBase;
    /**
     * In-memory copy of the last server report time. The value -1 means it has not been read yet
     * or nothing has been stored.
     */
    private long mLastUserRptTime = -1;

    /**
     * Not synchronized. The context given on the first call is the one kept; contexts passed on
     * later calls are ignored.
     */
    public static final PrefsManager singleInstance(Context ctx) {
        if (instance == null) {
            instance = new PrefsManager(ctx);
        }
        return instance;
    }

    /**
     * Only the application context is kept, so the process-long singleton holds no reference to
     * the activity or service that first asked for it.
     */
    private PrefsManager(Context context) {
        Context global = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(global);
        mCtx = global.getApplicationContext();
    }

    /**
     * Returns null while no valid user is logged in, even if the database was opened earlier.
     * Otherwise the first call opens the writable database and later calls return the same object.
     */
    public SQLiteDatabase shareSqlDbInstance() {
        if (!validUserLog()) {
            TrackLog.e(LOG_TAG, "shareSqlDbInstance User in not valid user for init user track info");
            return null;
        }

        if (null != mSqlLiteBase) {
            return mSqlLiteBase;
        }

        mSqlLiteBase = new TrackRDataBase(mCtx,"iTrackEasy.db").getWritDatabase();
        return mSqlLiteBase;
    }

    /**
     * Loads the trackers on first use. If loading fails because there is no database or no valid
     * uid, the map stays null and callers take their fallback path.
     */
    private HashMap<String, TrackR> getUserTracksMap() {
        if (null == mTracksMap) {
            initUserTrackInfo();
        }

        if (null == mTracksMap) {
            TrackLog.e(LOG_TAG, "getUserTracksMap return null during sql fail or valid user log");
        }
        return mTracksMap;
    }

    /**
     * @return for manually remove tracks, should be removed after sync to cloud
     */
    private HashMap<String, TrackR> getUsersRemoveTracksMap() {
        // Shares one load with getUserTracksMap, because initUserTrackInfo fills both maps
        // together.
        if (null == mTracksRmvedMap) {
            initUserTrackInfo();
        }

        if (null == mTracksRmvedMap) {
            TrackLog.e(LOG_TAG, "getUsersRemoveTracksMap return null during sql fail or valid user log");
        }
        return mTracksRmvedMap;
    }

    /**
     * Reloads the trackers for the uid already stored in preferences, without writing a new uid.
     */
    public void loginDirectUser() {
        initUserTrackInfo();
    }

    /**
     * Checks only the removed map. Both maps are created together in initUserTrackInfo, so a
     * non-null removed map means a load completed for the current session.
     */
    public boolean isTrackInfoInited() {
        return null != mTracksRmvedMap ? true : false;
    }

    /**
     * Also returns true when the query finds no rows, leaving both maps empty. Returns false, with
     * the maps untouched, when there is no database or no valid uid.
     */
    public boolean initUserTrackInfo() {

        if (null == shareSqlDbInstance()) {
            return false;
        }

        if (!validUserLog()) {
            TrackLog.e(LOG_TAG, "User in not valid user for init user track info");
            return false;
        }

        // The old maps are dropped first, so reloading for a different uid cannot leave another
        // user's trackers in the cache.
        clearUserTrackInfo();

        mTracksMap = new HashMap<String, TrackR>(8);
        mTracksRmvedMap = new HashMap<String, TrackR>(8);

        //copy old track record to local,
        HashMap<String, TrackR> trackids = TrackRTable.getInstance().queryUserTracks(mSqlLiteBase,getUid());
        // A null query result is treated as a user with no trackers, so both maps still end up
        // non-null.
        if (null == trackids) {
            trackids = new HashMap<String, TrackR>(8);
        }

        //add to user track map, status 2 marks a removed track
        Iterator it = trackids.entrySet().iterator();

        // Each row goes to exactly one map: rows with removed status go to the pending-removal
        // map, and all others go to the active map.
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            if (((TrackR) entry.getValue()).getTrackStatus() == TrackR.TRACK_STATUS_RMVED) {
                mTracksRmvedMap.put((String) entry.getKey(), (TrackR) entry.getValue());
                TrackLog.i(LOG_TAG,String.format("%s %s init from removed database",((TrackR)entry.getValue()).getTrackName(),((TrackR)entry.getValue()).getMacAddress()));
                continue;
            }

            mTracksMap.put((String) entry.getKey(), (TrackR) entry.getValue());
            TrackLog.i(LOG_TAG,String.format("%s %s init from user database",((TrackR)entry.getValue()).getTrackName(),((TrackR)entry.getValue()).getMacAddress()));
        }
        TrackLog.w(LOG_TAG, "init user track info complete");
        return true;
    }

    /**
     * Setting the fields to null, rather than only emptying them, makes the next map access reload
     * from the database and makes isTrackInfoInited report false.
     */
    private void clearUserTrackInfo() {
        if (null != mTracksMap) {
            mTracksMap.clear();
            mTracksMap = null;
        }

        if (null != mTracksRmvedMap) {
            mTracksRmvedMap.clear();
            mTracksRmvedMap = null;
        }
    }


    /**
     * apply puts the new uid into the in-memory preferences at once, so the getUid call inside
     * initUserTrackInfo already sees it before the disk write finishes. Returns true whatever the
     * load result.
     */
    public boolean loginUser(int uid) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(PREFS_UID_KEY, uid);
        editor.apply();

        initUserTrackInfo();
        return true;
    }

    public void setAllowedBkgRunning(boolean isInBackground){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(PREFS_BKG_RUNNING, isInBackground);
        editor.apply();
    }

    /**
     * When the flag was never saved, the default comes from Utils.isOPhone.
     */
    public boolean isAllowedBkgRunning(){
        boolean bDefault=Utils.isOPhone();
        return mPrefs.getBoolean(PREFS_BKG_RUNNING, bDefault);
    }

    /**
     * Returns the stored value and stores value + 1, starting from 1. Example: cmdType "Bind" uses
     * the key "prefs_auth_seqbind"; the first call returns 1 and stores 2, and the next call
     * returns 2.
     */
    public long getAuthSequence(String cmdType){
        String key = (PrefsManager.PREFS_AUTH_SEQ + cmdType).toLowerCase();
        long seq=mPrefs.getLong(key, 1);
        mPrefs.edit().putLong(key, seq+1).apply();
        return seq;
    }

    /**
     * Stores seq + 1, so the next getAuthSequence for the same command returns that number.
     * Example: setAuthSequence("Bind", 5) makes the next get return 6.
     */
    public void setAuthSequence(String cmdType,int seq){
        String key = (PrefsManager.PREFS_AUTH_SEQ + cmdType).toLowerCase();
        mPrefs.edit().putLong(key, seq+1).apply();
    }

    /**
     * The current uid is copied to the old-uid key before saveUid writes INVALID_UID, so
     * userChanged can later tell a re-login of the same user from a switch to another. Example:
     * logging out uid 42 leaves old 42 and current -1.
     */
    public void logoutUser() {
        clearUserTrackInfo();
        mPrefs.edit().putInt(PREFS_OLD_UID_KEY, getUid()).apply();
        saveUid(INVALID_UID);
    }

    public int getUid() {
        return mPrefs.getInt(PREFS_UID_KEY, INVALID_UID);
    }

    /**
     * Uses commit, so the write finishes before the method returns and the result reports whether
     * it reached disk.
     */
    public boolean saveUid(int uid) {
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putInt(PREFS_UID_KEY, uid);
        return editor.commit();
    }

    /**
     * Also uses commit, so the caller learns whether the channel id was stored.
     */
    public boolean savePushUserChannID(String channeld) {
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString(PREFS_PUSH_UID, channeld);
        return editor.commit();
    }

    public boolean saveUserTokenID(String usertokenid) {
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putString(PREFS_USER_TOKEN_UID, usertokenid);
        return editor.commit();
    }

    /**
     * The key is built per tracker by lower-casing the id after the prefix.
     * getFoundTrackLastRptTick reads the same key and returns 0 when nothing is stored.
     */
    public void saveFoundTrackLastRptTick(String trackID,long lastTick){
        SharedPreferences.Editor editor = mPrefs.edit();
        String key=PREFS_OTHER_MAC_FOUND_TICK+trackID.toLowerCase();
        editor.putLong(key, lastTick);
        editor.apply();
    }

    public long getFoundTrackLastRptTick(String trackID){
        String key=PREFS_OTHER_MAC_FOUND_TICK+trackID.toLowerCase();
        return mPrefs.getLong(key, 0);
    }

    /**
     * This persists the current time under the GPS key.
     */
    public boolean saveLastGpsLocationTime() {
        // Stores wall-clock milliseconds from System.currentTimeMillis. getLastGpsLocationTime
        // returns 0 until this has run once.
        SharedPreferences.Editor editor = mPrefs.edit();
        long lastTime = System.currentTimeMillis();
        editor.putLong(PREFS_LAST_START_GPS_LOCATION_TIME, lastTime);
        return editor.commit();
    }

    public long getLastGpsLocationTime() {
        return mPrefs.getLong(PREFS_LAST_START_GPS_LOCATION_TIME,0);
    }

    /**
     * Updates the in-memory cache as well as the preference, so getLastSrvReportTime sees the new
     * time without another read.
     */
    public boolean saveLastSrvReportTime() {
        SharedPreferences.Editor editor = mPrefs.edit();
        long lastTime = System.currentTimeMillis();
        editor.putLong(PREFS_LAST_USR_LOCATION_RPT_TIME, lastTime);
        mLastUserRptTime=lastTime;
        return editor.commit();
    }

    /**
     * The report time is cached in memory after the first read. It stays -1 until a report time is
     * saved.
     */
    public long getLastSrvReportTime() {
        // -1 means not loaded yet, read it from the preferences
        if(-1==mLastUserRptTime)
        mLastUserRptTime= mPrefs.getLong(PREFS_LAST_USR_LOCATION_RPT_TIME,-1);

        // The fallback is the same -1 sentinel, so an empty preference is read again on every call
        // instead of being cached.
        return mLastUserRptTime;
    }

    /**
     * Fills the given Location in place and reports whether anything was stored. Both keys default
     * to 0, so a stored point at exactly 0,0 also reads as absent and leaves the Location
     * unchanged.
     */
    public boolean readLastUserLocation(Location location) {
        //have two type private data
        float lastLog = mPrefs.getFloat(PREFS_LAST_USR_LOCATION_LOG, 0);
        float lastLat = mPrefs.getFloat(PREFS_LAST_USR_LOCATION_LAT, 0);

        // Only both values being zero counts as absent; one zero coordinate with a non-zero
        // partner is copied as it is.
        if(0==lastLog&&0==lastLat)
            return false;

        location.setLongitude(lastLog);
        location.setLatitude(lastLat);

        return true;
    }

    /**
     * Returns an empty string, not null, when no channel id was saved; getUserTokenID returns null
     * in the same case.
     */
    public String getPushUserChannID() {
        return mPrefs.getString(PREFS_PUSH_UID, "");
    }

    public long getLastCrashTick(){
        return mPrefs.getLong(PREFS_CRASH_TICK, 0);
    }

    public void saveLastCrashTick(long lastCrashTick){
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(PREFS_CRASH_TICK, lastCrashTick);
        editor.apply();
    }

    public String getUserTokenID() {
        return mPrefs.getString(PREFS_USER_TOKEN_UID, null);
    }

    /**
     * Both keys default to INVALID_UID. Example: a fresh install compares -1 with -1 and gives
     * false; after logging in uid 42 it compares -1 with 42 and gives true; logging out and back
     * in as 42 gives false, and logging in as 57 instead gives true.
     */
    public boolean userChanged() {
        return mPrefs.getInt(PREFS_OLD_UID_KEY, INVALID_UID) != mPrefs.getInt(PREFS_UID_KEY, INVALID_UID);
    }

    /**
     * Returns a new set, so callers can change it freely. The set is empty when no trackers are
     * loaded.
     */
    public HashSet<String> getTrackIds() {
        HashSet<String> tracks = new HashSet<String>(8);
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        if (null == trackActiveMap) {
            return tracks;
        }

        for (Map.Entry<String, TrackR> entry : trackActiveMap.entrySet()) {
            // Skips an active entry whose status was set to removed, for example through
            // saveTrackStatus, without the entry having been moved to the removed map.
            if (entry.getValue().getTrackStatus() == TrackR.TRACK_STATUS_RMVED) {
                continue;
            }
            tracks.add(entry.getKey());
        }
        return tracks;
    }

    /**
     * Appends to the two caller-supplied lists without clearing them. Every pending-removal
     * tracker goes to the first list whatever its sync flags; an active tracker goes to the second
     * list only when isTrackSyncCmp is false.
     */
    public void getUnsyncedTrackIds(ArrayList<TrackR> removedtrackIds, ArrayList<TrackR> unsyncedtrackIds) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        HashMap<String, TrackR> trackRmvedMap = getUsersRemoveTracksMap();

        if (null != trackRmvedMap) {
            for (Map.Entry<String, TrackR> entry : trackRmvedMap.entrySet()) {
                removedtrackIds.add(entry.getValue());
            }
        }

        if (null == trackActiveMap) {
            return;
        }


        for (Map.Entry<String, TrackR> entry : trackActiveMap.entrySet()) {
            TrackR track = entry.getValue();
            if (!track.isTrackSyncCmp()) {
                unsyncedtrackIds.add(track);
            }
        }
    }

    //removed from local db
    public void removeUserTrackLocal(String macAddress) {
        // Permanently deletes an active tracker: its photo, its database row for the current uid
        // and its cache entry. There is no pending-removal step and no server sync, and unknown
        // MACs are ignored.
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);
        if (null != track) {
            String picHashName = getPicFileName(macAddress);
            CsstSHImageData.shareInstance().removePhoto(picHashName);
            TrackRTable.getInstance().deleteUserTrack(mSqlLiteBase,String.valueOf(getUid()), track.getMacAddress());
            trackActiveMap.remove(track.getMacAddress());

            TrackLog.i(LOG_TAG, macAddress + ":removeTrackLocal successed");
        }
    }

    //removed from local db
    public void removeTempTrackLocal(String macAddress) {
        // Completes a pending removal with the same three steps as removeUserTrackLocal, but works
        // on the removed map. Called from saveNewTrack and saveTrackInfoSync2SrvCmp.
        HashMap<String, TrackR> trackRmvedMap = getUsersRemoveTracksMap();

        if (null == trackRmvedMap) {
            return;
        }

        TrackR track = trackRmvedMap.get(macAddress);
        if (null != track) {
            String picHashName = getPicFileName(macAddress);
            CsstSHImageData.shareInstance().removePhoto(picHashName);
            TrackRTable.getInstance().deleteUserTrack(mSqlLiteBase,String.valueOf(getUid()), track.getMacAddress());
            trackRmvedMap.remove(track.getMacAddress());

            TrackLog.i(LOG_TAG, macAddress + ":removeTrackLocal successed");
        }
    }

    /**
     * Only active trackers count, so a MAC that is pending removal reports false.
     */
    public boolean isTrackExist(String trackID) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(trackID);
        if (null != track) {
            return true;
        }

        return false;
    }

    /**
     * Stores 1 for true and 0 for false on the cached object, then writes that column. If the
     * write fails, the cached object keeps the new value while the row keeps the old one.
     */
    public void saveDisablePhoneCalling(String macAddress, boolean bDisable) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setDevDisablePhoneFind(bDisable ? 1 : 0);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DISABLE_PHONE_FIND_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackName success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackName db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackName failed, track not exist");
        }
    }

    /**
     * Any stored value above 0 reads as true.
     */
    public boolean getDisablePhoneCalling(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getDevDisablePhoneFind() > 0 ? true : false;
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackName failed, track not exist");
        }
        return false;
    }

    /**
     * The per-track setters below follow the same pattern: look up the active tracker by MAC,
     * change the cached object, then write only the named column through TrackRTable.update. An
     * unknown MAC or a missing cache only logs.
     */
    public void saveTrackName(String macAddress, String trackName) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setTrackName(trackName);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_NAME_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackName success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackName db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackName failed, track not exist");
        }
    }

    /**
     * Maps the enum to 1 for E_LOCKER_STATUS_LOCKED and to 0 for any other value before writing
     * the lock status column.
     */
    public void saveLockStatus(String macAddress, TrackR.eLockStatus lockStatus) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setLockStatus(lockStatus == TrackR.eLockStatus.E_LOCKER_STATUS_LOCKED ? 1 : 0);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_LOCK_STATUS_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackPassword success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackPassword db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackPassword failed, track not exist");
        }
    }

    public void saveTrackPassword(String macAddress, String password) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setTrackPassword(password);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_PASSWORD_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackPassword success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackPassword db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackPassword failed, track not exist");
        }
    }

    public void saveDeviceAutoLockCfg(String macAddress, int autolockCfg) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setAutoLockCfg(autolockCfg);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_AUTO_LOCK_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackAutoLockCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg failed, track not exist");
        }
    }

    /**
     * Passes the enum itself to setLockStatusSW, but writes the same lock status column as
     * saveLockStatus.
     */
    public void saveDeviceLockStatus(String macAddress, TrackR.eLockStatus status) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setLockStatusSW(status);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_LOCK_STATUS_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackAutoLockCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg failed, track not exist");
        }
    }


    /**
     * Also sets the tracker type on the cached object. The update uses the same picture id column
     * selector as the overload below.
     */
    public void saveTrackPicChg(String macAddress, int picID, int trackType) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setPicID(picID);
            track.setTrackType(trackType);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_PIC_ID_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "savePicPathChg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":savePicPathChg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":savePicPathChg failed, track not exist");
        }
    }
    /**
     * Changes only the picture id and leaves the cached tracker type as it was.
     */
    public void saveTrackPicChg(String macAddress, int picID) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setPicID(picID);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_PIC_ID_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "savePicPathChg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":savePicPathChg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":savePicPathChg failed, track not exist");
        }
    }

    /**
     * For an active tracker this sets the info-sync flag. For a MAC found only in the removed map,
     * the pending entry is deleted for good through removeTempTrackLocal, and isSynced is not
     * checked. Nothing happens unless both maps are loaded.
     */
    public void saveTrackInfoSync2SrvCmp(String macAddress, boolean isSynced) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        HashMap<String, TrackR> trackRemovedMap = getUsersRemoveTracksMap();

        if (null == trackActiveMap || null == trackRemovedMap) {
            return;
        }

        TrackR removedTrack = null;

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setInfoSyncCmp(isSynced);
            //if marked sucess, should sync client to server's status

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_INFO_SYNC_CMP_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackInfoSync2SrvCmp success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackInfoSync2SrvCmp db failed, track not exist");
            }
        } else if (null != (removedTrack = trackRemovedMap.get(macAddress))) {
            //for the removedTrack track,once devide had remove it in Db, clear it.
            //further control by devide control sycn result
            removeTempTrackLocal(macAddress);
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackInfoSync2SrvCmp failed, track not exist");
        }
    }

    /**
     * Works only on active trackers; a MAC that is pending removal is logged as missing.
     */
    public void saveTrackPicSync2SrvCmp(String macAddress, boolean isSynced) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setPicSyncSrvCmp(isSynced);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_PIC_SYNC_CMP_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackPicSync2SrvCmp success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackPicSync2SrvCmp db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackPicSync2SrvCmp failed, track not exist");
        }
    }

    /**
     * Returns null both when nothing is loaded and when the MAC is unknown.
     */
    public String getTrackName(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getTrackName();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getTrackName failed, track not exist");
            return null;
        }
    }

    /**
     * Uses an exact, case-sensitive comparison over active trackers only; names of trackers
     * pending removal are not checked.
     */
    public boolean isTrackNameExist(String name) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        for (Map.Entry<String, TrackR> entry : trackActiveMap.entrySet()) {
            String trackName = entry.getValue().getTrackName();

            if (trackName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces every colon in the MAC with '&' and appends the current uid. Example:
     * "AA:BB:CC:DD:EE:FF" with uid 42 gives "AA&BB&CC&DD&EE&FF42". The name therefore depends on
     * which uid is logged in when it is built.
     */
    public String getPicFileName(String macAddress) {
        return macAddress.replace(":", "&") + getUid();
    }

    /**
     * Returns false when no trackers are loaded, when five active trackers already exist, or when
     * the insert fails. A pending-removal entry with the same MAC is purged first, deleting its
     * row and photo, and that purge stands even if the insert then fails. The tracker is stamped
     * with the current uid and joins the cache only after the insert succeeds.
     */
    public boolean saveNewTrack(TrackR trackNew) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        HashMap<String, TrackR> trackRemovedMap = getUsersRemoveTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        if (trackActiveMap.size() >= MAX_TRACK_SUPPORT_COUNT) {
            TrackLog.e(LOG_TAG, trackNew.getMacAddress() + ":addNewTrack db failed, exceed max number");
            return false;
        }

        TrackR rmvedTrack = trackRemovedMap.get(trackNew.getMacAddress());
        if (null != rmvedTrack) {
            removeTempTrackLocal(rmvedTrack.getMacAddress());
        }

        trackNew.setUserID(getUid());
        if (TrackRTable.getInstance().insert(mSqlLiteBase,trackNew)) {
            trackActiveMap.put(trackNew.getMacAddress(), trackNew);
            TrackLog.e(LOG_TAG, trackNew.getMacAddress() + ":addNewTrack to db succes");
            return true;
        } else {
            TrackLog.e(LOG_TAG, trackNew.getMacAddress() + ":addNewTrack db failed");
            return false;
        }
    }

    /**
     * Returns the cached object itself, so changes the caller makes on it reach the database only
     * when a save method writes that column.
     */
    public TrackR getTrack(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        return trackActiveMap.get(macAddress);
    }

    public TrackR.TrackRDeviceType getDeviceType(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);
        return null != track ? track.getDeviceType() : null;
    }


    /**
     * Changes the status only for an active tracker. removeTrackImageAndInfo relies on this to
     * persist TRACK_STATUS_RMVED before it moves the entry out.
     */
    public void saveTrackStatus(String macAddress, int status) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setTrackStatus(status);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_STATUS_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveClosedTrack success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveClosedTrack db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveClosedTrack failed, track not exist");
        }
    }

    /**
     * Sets the manual-close flag and writes it through the same track status column selector that
     * saveTrackStatus uses.
     */
    public void saveClosedTrack(String macAddress, boolean manuallyClosed) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setManualClose(manuallyClosed);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_STATUS_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveClosedTrack success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveClosedTrack db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveClosedTrack failed, track not exist");
        }
    }

    /**
     * Returns false both for an open tracker and for an unknown MAC.
     */
    public boolean isClosedTrack(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.isTrackManualClose();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":isClosedTrack failed, track not exist");
        }
        return false;
    }

    /**
     * Writes the disconnect alarm switch column after changing the cached value; getPhoneAlertCfg
     * reads the same cached value back.
     */
    public void savePhoneAlert(String macAddress, boolean phoneAlert) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setDisConnAlmSW(phoneAlert);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_DIS_ALM_SW_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "savePhoneAlert success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":savePhoneAlert db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":savePhoneAlert failed, track not exist");
        }
    }

    /**
     * Returns the password held on the cached tracker, or null when the cache is missing or the
     * MAC is unknown.
     */
    public String getDevicePassword(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getPassword();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getPhoneAlert failed, track not exist");
        }
        return null;
    }

    public boolean getPhoneAlertCfg(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getDisConnAlmSW();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getPhoneAlert failed, track not exist");
        }
        return false;
    }

    /**
     * Falls back to 0 both when the cache is missing and when the MAC is unknown.
     */
    public int getDeviceAutoLockCfg(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 0;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getAutoLockCfg();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getAutoLockCfgSW failed, track not exist");
        }
        return 0;
    }

    public int getDeviceDisconnAlertCfg(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 0;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getDevDisconnAlertCfg();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getAutoLockCfgSW failed, track not exist");
        }
        return 0;
    }

    public void setKeyEnable(String macAddress, boolean enable) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setKeyEnable(enable);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DEV_HAS_KEY_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveTrackAutoLockCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveTrackAutoLockCfg failed, track not exist");
        }
    }

    /**
     * Only the value 1 reads as true; any other stored number reads as false.
     */
    public boolean getKeyEnable(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getKeyEnable() == 1 ? true : false;
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getKeyEnable failed, track not exist");
        }
        return false;
    }

    /**
     * Falls back to 2, not 0, both when the cache is missing and when the MAC is unknown.
     */
    public int getDevMovingAlertCfg(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 2;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getDevMovingAlertCfg();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getAutoLockCfgSW failed, track not exist");
        }
        return 2;
    }

    //Cap bit encode
    public void saveDeviceCapibility(String macAddress, int capibility) {
        // Changes only the cached object. No table update is issued here, unlike the other
        // setters, and unknown MACs are skipped without a log.
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setCapibility(capibility);
        }
    }

    /**
     * Falls back to 2 in both failure cases.
     */
    public int getDeviceCapibility(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 2;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getCapability();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getDeviceCapibility failed, track not exist");
            return 2;
        }
    }

    /**
     * Falls back to 0 when nothing is loaded, but to 2 when the MAC is unknown.
     */
    public int getDeviceMusicID(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 0;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getMusicID();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getDeviceMusicID failed, track not exist");
            return 2;
        }
    }

    /**
     * Falls back to 2 in both failure cases.
     */
    public int getDevMovingRecordCfg(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 2;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getDevMovingRecordCfg();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getDevMovingRecordCfg failed, track not exist");
        }
        return 2;
    }

    /**
     * Writes the moving-record column after changing the cached value; getDevMovingRecordCfg reads
     * the cached value back.
     */
    public void saveDevMovingRecordCfg(String macAddress, int enable) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setMovingRecordCfg(enable);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DEV_MOVING_RECORD_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveDevMovingRecordCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveDevMovingRecordCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveDevMovingRecordCfg failed, track not exist");
        }
    }

    public void saveDevMovingAlertCfg(String macAddress, int enable) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setMovingAlertCfg(enable);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DEV_MOVING_ALERT_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveDevMovingAlertCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveDevMovingAlertCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveDevMovingAlertCfg failed, track not exist");
        }
    }

    public void saveDeviceDisconnAlertCfg(String macAddress, int enable) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setDevDisconnAlertCfg(enable);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DEV_DISCONN_ALERT_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveDeviceDisconnAlertCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveDeviceDisconnAlertCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveDeviceDisconnAlertCfg failed, track not exist");
        }
    }

    public void saveDeviceMusicIDCfg(String macAddress, int musicID) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setMusicID(musicID);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_DEV_MUSIC_ID_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveDeviceMusicIDCfg success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveDeviceMusicIDCfg db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveDeviceMusicIDCfg failed, track not exist");
        }
    }

    /**
     * True only when every active tracker reports sync complete and no removal is still pending.
     * Example: two synced active trackers with an empty removed map give true, and the same with
     * one pending removal gives false. With both maps loaded and no trackers at all, the result is
     * true.
     */
    public boolean isAllTrackSyncCmp() {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        HashMap<String, TrackR> trackRemovedMap = getUsersRemoveTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        for (Map.Entry<String, TrackR> entry : trackActiveMap.entrySet()) {
            TrackR track = entry.getValue();
            if (!track.isTrackSyncCmp()) {
                return false;
            }
        }

        if (0 >= trackRemovedMap.size()) {
            return true;
        }

        return false;
    }

    /**
     * Sets the lost location and lost time on the cached object and writes them through one
     * combined column selector. saveLastLostLocation and saveLastLostTime each write only one of
     * the two parts.
     */
    public void saveLastLostInfo(String macAddress, long lost_time, double longitude, double latitude, String address) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setLostLocation(longitude, latitude, address);
            track.setLostTime(lost_time);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_LOST_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveLastLostInfo success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveLastLostInfo db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveLastLostInfo failed, track not exist");
        }
    }

    public void saveLastLostLocation(String macAddress, double longitude, double latitude, String address) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setLostLocation(longitude, latitude, address);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_LOST_LOCATION_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveLastLostLocation success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveLastLostLocation db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveLastLostLocation failed, track not exist");
        }
    }

    /**
     * Builds a new Location through LocUtils.convertLocation from the stored longitude and
     * latitude. Returns null when the MAC is unknown.
     */
    public Location getLastLostLocation(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            double longitude = track.getLostLocation().getLongtitude();
            double latitude = track.getLostLocation().getLatitude();
            return LocUtils.convertLocation(longitude, latitude);
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getLastLostLocation failed, track not exist");
        }

        return null;
    }

    /**
     * Checks that the lost location object exists before reading its address. Null covers a
     * missing cache, an unknown MAC and a tracker with no lost location.
     */
    public String getLastLostAddress(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track && null != track.getLostLocation()) {
            return track.getLostLocation().getAddress();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getLastLostLocation failed, track not exist");
        }

        return null;
    }

    public void saveLastLostTime(String macAddress, long time) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setLostTime(time);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_LOST_TIME_FIELD, track)) {
                TrackLog.i(LOG_TAG, "saveLastLostTime success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveLastLostTime db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveLastLostTime failed, track not exist");
        }
    }

    //Save track version
    public void saveTrackVersion(String macAddress, int version) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setTrackVersion(version);
            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_VERSION_FIELD, track)) {
                TrackLog.i(LOG_TAG, "saveLastLostTime success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveLastLostTime db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveLastLostTime failed, track not exist");
        }
    }

    //Get track version
    public int getTrackVersion(String macAddress) {
        // Logs nothing for an unknown MAC; 0 covers both failure cases.
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return 0;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getTrackVersionInt();
        }
        return 0;
    }

    /**
     * Returns -1 both for a missing cache and for an unknown MAC.
     */
    public long getLastLostTime(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return -1;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getLostTime();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getLastLostTime failed, track not exist");
        }

        return -1;
    }

    //For other founded time
    public long getLastTimeFoundByOthers(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return -1;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.getOtherFoundTime();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getLastTimeFoundByOthers failed, track not exist");
        }
        return -1;
    }

    //For other founded time
    public void saveLastLocFoundByOthers(String macAddress, long time, double longitude, double latitude) {
        // Sets the time and location together and writes them through one column selector for the
        // other-found data.
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setOtherFoundTime(time);
            track.setOtherFoundLocation(longitude, latitude);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_OTHER_FOUND_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveLastLostLocation success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveLastLostLocation db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveLastLostLocation failed, track not exist");
        }
    }

    //For other founded location
    public Location getLastLocFoundByOther(String macAddress) {
        // Uses the same conversion as getLastLostLocation, but reads from the other-found
        // location.
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return null;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            double longitude = track.getOtherFoundLocation().getLongtitude();
            double latitude = track.getOtherFoundLocation().getLatitude();
            return LocUtils.convertLocation(longitude, latitude);
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":getLastLocFoundByOther failed, track not exist");
        }
        return null;
    }

    /**
     * Writes the declare status column after changing the cached flag; isDeclaredLost returns
     * false for unknown MACs as well as undeclared ones.
     */
    public void saveDeclareLost(String macAddress, boolean declare) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            track.setDeclareStatus(declare);

            if (TrackRTable.getInstance().update(mSqlLiteBase,TrackRTable.GEN_TRACK_DECLARE_STATUS_FIELD, track)) {
                TrackLog.i(LOG_TAG, macAddress + "saveDeclareLost success.");
            } else {
                TrackLog.e(LOG_TAG, macAddress + ":saveDeclareLost db failed, track not exist");
            }
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":saveDeclareLost failed, track not exist");
        }
    }

    public boolean isDeclaredLost(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();

        if (null == trackActiveMap) {
            return false;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            return track.isTrackDeclare();
        } else {
            TrackLog.e(LOG_TAG, macAddress + ":isDeclaredLost failed, track not exist");
        }
        return false;
    }


    /**
     * Removes a tracker in two phases. The tracker stays on disk with removed status and moves to
     * the pending map with both sync flags cleared, so getUnsyncedTrackIds reports it. The row and
     * photo are deleted later by saveTrackInfoSync2SrvCmp or saveNewTrack.
     */
    public void removeTrackImageAndInfo(String macAddress) {
        HashMap<String, TrackR> trackActiveMap = getUserTracksMap();
        HashMap<String, TrackR> trackRemovedMap = getUsersRemoveTracksMap();

        if (null == trackActiveMap) {
            return;
        }

        TrackR track = trackActiveMap.get(macAddress);

        if (null != track) {
            // Clearing both flags marks the tracker as not synced; isAllTrackSyncCmp also stays
            // false while any entry remains in the pending map.
            track.setInfoSyncCmp(false);
            track.setPicSyncSrvCmp(false);

            trackRemovedMap.put(macAddress, track);
            //very important, otherwise, once device reboot,active track will shown
            saveTrackStatus(macAddress, TrackR.TRACK_STATUS_RMVED);
            // This must come after saveTrackStatus, which looks the tracker up in the active map;
            // removing the entry first would leave the status write with nothing to find.
            trackActiveMap.remove(macAddress);
        } else {
            TrackLog.e(LOG_TAG, macAddress + "removeTrackImageAndInfo failed during not found track");
        }
    }

    public void saveSafeZoneEnable(boolean enable) {
        mPrefs.edit().putBoolean(PREFS_SAFE_ZONE_ENABLED, enable).apply();
    }

    public boolean getSafeZoneEnable() {
        return mPrefs.getBoolean(PREFS_SAFE_ZONE_ENABLED, false);
    }

    /**
     * Null or empty SSIDs are ignored. The stored set is copied into a new HashSet before it is
     * changed, because a set returned by getStringSet must not be modified. Adding a name that is
     * already there, or removing one that is absent, leaves the content unchanged.
     */
    public void saveHomeWifiSsid(String ssid, boolean save) {
        if (ssid != null && !ssid.equals("")) {
            Set<String> wifiSet = new HashSet<String>(mPrefs.getStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, new HashSet<String>()));
            if (save) {
                wifiSet.add(ssid);
            } else {
                wifiSet.remove(ssid);
            }
            mPrefs.edit().remove(PREFS_HOME_WIFI_SSID_SET_KEY).apply();
            mPrefs.edit().putStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, wifiSet).apply();
        }
    }

    /**
     * Returns the set held by SharedPreferences, which callers must not modify; saveHomeWifiSsid
     * makes its own copy before changing it.
     */
    public Set<String> getHomeWifiSsid() {
        return mPrefs.getStringSet(PREFS_HOME_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Follows the same copy-then-replace steps as saveHomeWifiSsid, using the office key.
     */
    public void saveOfficeSsid(String ssid, boolean save) {
        if (ssid != null && !ssid.equals("")) {
            Set<String> wifiSet = new HashSet<String>(mPrefs.getStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, new HashSet<String>()));
            if (save) {
                wifiSet.add(ssid);
            } else {
                wifiSet.remove(ssid);
            }
            mPrefs.edit().remove(PREFS_OFFICE_WIFI_SSID_SET_KEY).apply();
            mPrefs.edit().putStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, wifiSet).apply();
        }
    }

    public Set<String> getOfficeSsid() {
        return mPrefs.getStringSet(PREFS_OFFICE_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Follows the same copy-then-replace steps as saveHomeWifiSsid, using the key for other
     * networks.
     */
    public void saveOtherSsid(String ssid, boolean save) {
        if (ssid != null && !ssid.equals("")) {
            Set<String> wifiSet = new HashSet<String>(mPrefs.getStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, new HashSet<String>()));
            if (save) {
                wifiSet.add(ssid);
            } else {
                wifiSet.remove(ssid);
            }
            mPrefs.edit().remove(PREFS_OTHER_WIFI_SSID_SET_KEY).apply();
            mPrefs.edit().putStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, wifiSet).apply();
        }
    }

    public Set<String> getOtherSsid() {
        return mPrefs.getStringSet(PREFS_OTHER_WIFI_SSID_SET_KEY, new HashSet<String>());
    }

    /**
     * Adds 2 to the source id; for example, 3 becomes 5.
     */
    public int createPicID(int sourceID) {
        return sourceID + 2;
    }

    public void saveAlertToneIndex(int index) {
        mPrefs.edit().putInt(PREFS_ALERT_TONE_KEY, index).apply();
    }

    public int getAlertToneIndex() {
        return mPrefs.getInt(PREFS_ALERT_TONE_KEY, 0);
    }

    /**
     * Uses the saved index, which defaults to 0 and therefore gives "Breeze".
     */
    public String getAlertToneFileName() {
        return getAlertToneFileName(getAlertToneIndex());
    }

    /**
     * Indices 1 to 9 each select a fixed name; 0, negative numbers and anything above 9 fall to
     * the default. Example: 2 gives "Siren" and 10 gives "Breeze".
     */
    public String getAlertToneFileName(int toneIndex) {
        String fileName;

        switch (toneIndex) {
            case 1:
                fileName = "Glass";
                break;

            case 2:
                fileName = "Siren";
                break;

            case 3:
                fileName = "Alarm";
                break;

            case 4:
                fileName = "Buzz";
                break;

            case 5:
                fileName = "Carbon";
                break;

            case 6:
                fileName = "Dione";
                break;

            case 7:
                fileName = "Helium";
                break;

            case 8:
                fileName = "Krypton";
                break;

            case 9:
                fileName = "Sendna";
                break;

            default:
                fileName = "Breeze";
                break;
        }

        return fileName;
    }

    public void saveSleepMode(boolean enble) {
        mPrefs.edit().putBoolean(PREFS_SLEEP_MODE_KEY, enble).apply();
    }

    /**
     * Sleep mode counts as on until it is explicitly saved as off.
     */
    public boolean getSleepMode() {
        return mPrefs.getBoolean(PREFS_SLEEP_MODE_KEY, true);
    }

    /**
     * Compares the current local time of day, in milliseconds since midnight at minute precision,
     * with the saved window; the start is inclusive and the end exclusive. Equal start and end
     * make the whole day sleep time. When the start is later than the end, the window wraps past
     * midnight: with the defaults, 23:30 gives 84,600,000 >= 79,200,000 and 07:59 gives 28,740,000
     * < 28,800,000, both inside, while 12:00 gives 43,200,000 and is outside.
     */
    public boolean isCurrentInSleepTime() {
        boolean sleepMode = getSleepMode();
        if (!sleepMode) {
            return false;
        } else {
            long sleepStartTime = getSleepTime(true);
            long sleepEndTime = getSleepTime(false);

            Calendar now = Calendar.getInstance();
            // Stays within int range, since the largest value, at 23:59, is 86,340,000.
            long currentTimeOffset = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60 * 1000;
            //time equal
            if (sleepStartTime == sleepEndTime) {
                return true;
            } else {
                if (sleepStartTime > sleepEndTime) {
                    if (currentTimeOffset >= sleepStartTime || currentTimeOffset < sleepEndTime) {
                        return true;
                    }
                } else {
                    if (currentTimeOffset >= sleepStartTime && currentTimeOffset < sleepEndTime) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isCurrentInSafeArea() {
        return isCurrentInSafeArea(WiFiManager.shareWifiMgr(mCtx));
    }

    /**
     * Returns false when the safe zone switch is off, before any scan starts. Otherwise it starts
     * a scan and checks the list the manager returns; any non-empty SSID found in the home, office
     * or other set counts as safe. A null list gives false.
     */
    public boolean isCurrentInSafeArea(WiFiManager wifiManager) {
        Set<String> homeWifiSet = getHomeWifiSsid();
        Set<String> officeSet = getOfficeSsid();
        Set<String> otherSet = getOtherSsid();
        boolean safeZoneEnabled = getSafeZoneEnable();

        if (!safeZoneEnabled) {
            return false;
        }

        wifiManager.startScan();
        List<String> wifiList = wifiManager.getWifiList();
        if (wifiList != null) {
            for (int i = 0; i < wifiList.size(); ++i) {
                String ssid = wifiList.get(i);

                if (ssid == null || ssid.equals("")) {
                    continue;
                }

                // The three sets are checked in turn but give the same result, so the caller is
                // not told which kind of network matched.
                if (homeWifiSet.contains(ssid)) {
                    return true;
                }

                if (officeSet.contains(ssid)) {
                    return true;
                }

                if (otherSet.contains(ssid)) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Strips one leading and one trailing double quote if present, keeping any quotes inside the
     * name. Example: "\"Home\"" becomes "Home".
     */
    private String unornamatedSsid(String paramSsid) {
        return paramSsid.replaceFirst("^\"", "").replaceFirst("\"$", "");
    }

    /**
     * The time should be milliseconds since local midnight, because isCurrentInSleepTime compares
     * it with the time of day in that unit.
     */
    public void saveSleepTime(boolean isStartTime, long time) {
        String key = isStartTime ? PREFS_SLEEP_START_TIME_KEY : PREFS_SLEEP_END_TIME_KEY;
        mPrefs.edit().putLong(key, time).apply();
    }

    /**
     * The int default is widened to long. Saved values are returned as they are, with no check
     * that they fall within one day.
     */
    public long getSleepTime(boolean isStartTime) {
        String key = isStartTime ? PREFS_SLEEP_START_TIME_KEY : PREFS_SLEEP_END_TIME_KEY;
        int default_value = isStartTime ? SLEEP_MODE_STATR_TIME_OFFSET : SLEEP_MODE_END_TIME_OFFSET;
        return mPrefs.getLong(key, default_value);
    }

    /**
     * Defaults to 5 when never saved; saveAlertTime names its parameter in seconds.
     */
    public int getAlertTime() {
        return mPrefs.getInt(PREFS_ALERT_TIME_KEY, 5);
    }

    public void saveAlertTime(int seconds) {
        mPrefs.edit().putInt(PREFS_ALERT_TIME_KEY, seconds).apply();
    }

    /**
     * Defaults to 1 when never saved.
     */
    public int getCustomerID() {
        return mPrefs.getInt(PREFS_CUSTOMER_ID, 1);
    }

    public void saveCustomerID(int customerID) {
        mPrefs.edit().putInt(PREFS_CUSTOMER_ID, customerID).apply();
    }

    public void saveVibrationNtf(boolean enable) {
        mPrefs.edit().putBoolean(PREFS_VIBRATION_NTF_ID, enable).apply();
    }

    public boolean getVibrationNtf() {
        return mPrefs.getBoolean(PREFS_VIBRATION_NTF_ID, false);
    }

    /**
     * INVALID_UID and 0 both count as no user.
     */
    public boolean validUserLog() {
        return (getUid() > 0) ? true : false;
    }

    public void saveEmail(String email) {
        mPrefs.edit().putString(PREFS_EMAIL_KEY, email).apply();
    }

    public String getEmail() {
        return mPrefs.getString(PREFS_EMAIL_KEY, "");
    }

    //Version name of this app, null if the package is not found
    public String getCurrentVersion(Context context) {
        // The blank PackageInfo created below stays in place if the lookup throws, so the method
        // reads its unset versionName instead of dereferencing null.
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        PackageInfo pInfo = new PackageInfo();
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            TrackLog.e(LOG_TAG, "validateUserInputAndLogin Version is not found for this app" + e.getMessage());
        }
        return pInfo.versionName;
    }

    public void savePassword(String password) {
        mPrefs.edit().putString(PREFS_PASSWORD_KEY, password).apply();
    }

    public int getDeviceUsedTimes() {
        return mPrefs.getInt(PREFS_DEVICE_USED_TIME_KEY, 0);
    }

    public void saveDeviceUsedTime(int times) {
        mPrefs.edit().putInt(PREFS_DEVICE_USED_TIME_KEY, times).apply();
    }

    public String getPassword() {
        return mPrefs.getString(PREFS_PASSWORD_KEY, "");
    }

    public void setSavePasswordChecked(boolean checked) {
        mPrefs.edit().putBoolean(PREFS_SAVE_PASSWORD_CHECKED_KEY, checked).apply();
    }

    public boolean getSavePasswordChecked() {
        return mPrefs.getBoolean(PREFS_SAVE_PASSWORD_CHECKED_KEY, false);
    }


    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep a strong
     * reference for as long as it wants callbacks, and must pass the same object to
     * removePrefsListener.
     */
    public void addPrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void removePrefsListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
