/*
 * Maps TrackR objects to rows of one SQLite table keyed by user ID and MAC address, and holds the
 * SQL text that creates, drops and extends that table. Callers get the lazily built singleton from
 * getInstance and pass an open SQLiteDatabase into every call, because the class keeps no database
 * handle of its own. insert writes every column. The full update rewrites every non-key column,
 * and the field update writes only the column group picked by one of the *_FIELD selectors.
 * queryUserTracks reads a user's rows back into TrackR objects keyed by MAC, and the two delete
 * methods remove one device or all of a user's devices. The only shared state is the static
 * field-name map, which is used just to label failed field updates in the log.
 */
package com.mivevex.app3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivevex.app3.model.TrackR;
import com.mivevex.app3.util.TrackLog;

import java.util.HashMap;

public class TrackRTable {



    public static final String GEN_TABLE_NAME_TMP = "TrackRTableTmp";
    public static final String GEN_TABLE_NAME = "TrackRTable";
    public static final String GEN_USER_ID = "UserID";
    /**
     * The *_FIELD numbers are selectors for the single-field update and keys of mFieldName, not
     * cursor column positions. The query finds each column by name, and the CREATE order differs:
     * Name is the third column, but its selector is 1. UserID and MacAddress both use 0, and the
     * field update has no case for 0, so a field update never rewrites the key columns.
     */
    public static final int GEN_USER_ID_FIELD = 0;
    public static final String GEN_TRACK_MACID = "MacAddress";
    public static final int GEN_TRACK_MACID_FIELD = 0;
    public static final String GEN_TRACK_NAME = "Name";
    public static final int GEN_TRACK_NAME_FIELD = 1;
    public static final String GEN_TRACK_TYPE = "Type";
    public static final int GEN_TRACK_TYPE_FIELD = 2;
    public static final String GEN_TRACK_LOST_LONGITUDE = "Longitude";
    public static final String GEN_TRACK_LOST_LATITUDE = "Latitude";
    public static final String GEN_TRACK_LOST_TIME = "LostTime";
    public static final int GEN_TRACK_LOST_FIELD = 3;
    public static final int GEN_TRACK_LOST_TIME_FIELD = 4;
    public static final int GEN_TRACK_LOST_LOCATION_FIELD = 5;
    public static final String GEN_TRACK_OTR_FOUND_LONGITUDE = "OthrLongitude";
    public static final String GEN_TRACK_OTH_FOUND_LOSTLATITUDE = "OthrLatitude";
    public static final String GEN_TRACK_OTHER_FIND_TIME = "OtherFoundTime";
    public static final int GEN_TRACK_OTHER_FOUND_FIELD = 6;
    public static final String GEN_TRACK_PIC_ID = "PicID";
    public static final int GEN_TRACK_PIC_ID_FIELD = 9;
    public static final String GEN_TRACK_DECLARE_STATUS = "DeclareStatus";
    public static final int GEN_TRACK_DECLARE_STATUS_FIELD = 10;
    public static final String GEN_TRACK_STATUS = "TrackStatus";
    public static final int GEN_TRACK_STATUS_FIELD = 11;
    public static final String GEN_TRACK_INFO_SYNC_CMP = "InfoSyncCmp";
    public static final int GEN_TRACK_INFO_SYNC_CMP_FIELD = 12;
    public static final String GEN_TRACK_PIC_SYNC_CMP = "PicSyncCmp";
    public static final int GEN_TRACK_PIC_SYNC_CMP_FIELD = 13;

    public static final String GEN_TRACK_DIS_ALM_SW = "DisAlarmSw";
    public static final int GEN_TRACK_DIS_ALM_SW_FIELD = 14;
    public static final String GEN_TRACK_VERSION = "TrackVersion";
    public static final int GEN_TRACK_VERSION_FIELD = 15;
    public static final String GEN_TRACK_LOCATION_ADDRESS = "LocAddress";
    /**
     * The LocAddress column is written by the field update through selector 5, together with the
     * coordinates. Selector 16 has no case in that switch, so passing it is rejected.
     */
    public static final int GEN_TRACK_LOCATION_FIELD = 16;
    public static final String GEN_TRACK_PASSWORD = "Password";
    public static final int GEN_TRACK_PASSWORD_FIELD = 17;
    public static final String GEN_LOCK_STATUS = "LockStatus";
    public static final int GEN_LOCK_STATUS_FIELD = 18;
    public static final String GEN_AUTO_LOCK_CFG = "AutoLock";
    public static final int GEN_AUTO_LOCK_FIELD = 19;
    public static final String GEN_DEV_DISCONN_ALERT = "DevDisconnAlert";
    public static final int GEN_DEV_DISCONN_ALERT_FIELD = 20;
    public static final String GEN_DEV_HAS_KEY = "GenDevHasKey";
    public static final int GEN_DEV_HAS_KEY_FIELD = 21;
    public static final String GEN_DEV_MOVING_ALERT = "DevMovingAlert";
    public static final int GEN_DEV_MOVING_ALERT_FIELD = 22;
    public static final String GEN_DEV_MOVING_RECORD = "DevMovingRecord";
    public static final int GEN_DEV_MOVING_RECORD_FIELD = 23;
    public static final String GEN_DISABLE_PHONE_FIND = "DisablePhoneFind";
    public static final int GEN_DISABLE_PHONE_FIND_FIELD = 24;
    public static final String GEN_DEV_CAPIBILITY = "Capibility";
    public static final int GEN_DEV_CAPIBILITY_FIELD = 25;
    public static final String GEN_DEV_MUSIC_ID = "MusicID";
    public static final int GEN_DEV_MUSIC_ID_FIELD = 26;


    /**
     * Each GEN_UPDATE_* statement adds one column that GEN_CREATE_TABLE already declares. They
     * therefore apply only to a table built from an older CREATE, since SQLite rejects ADD COLUMN
     * for a name the table already has.
     */
    public static String GEN_UPDATE_TABLE = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_TRACK_LOCATION_ADDRESS + " CHAR(255) ";

    public static String GEN_UPDATE_TABLE3_4_PWD = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_TRACK_PASSWORD + " CHAR(10)";
    public static String GEN_UPDATE_TABLE3_4_LOCK_STATUS = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_LOCK_STATUS + " CHAR(10)";
    public static String GEN_UPDATE_TABLE3_4_LOCK_CFG = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_AUTO_LOCK_CFG + " INTEGER";

    public static String GEN_UPDATE_TABLE3_4_DEV_DISALERT = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_DISCONN_ALERT + " INTEGER";

    public static String GEN_UPDATE_TABLE3_4_HAS_KEY = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_HAS_KEY + " INTEGER";

    public static String GEN_UPDATE_TABLE4_5_MOVING_ALERT = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_MOVING_ALERT + " INTEGER";

    public static String GEN_UPDATE_TABLE4_5_MOVING_RECORD = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_MOVING_RECORD + " INTEGER";

    /**
     * Adds the DisablePhoneFind column.
     */
    public static String GEN_UPDATE_TABLE5_6_MOVING_RECORD = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DISABLE_PHONE_FIND + " INTEGER";

    public static String GEN_UPDATE_TABLE6_7_MOVING_RECORD = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_CAPIBILITY + " INTEGER";
    public static String GEN_UPDATE_TABLE6_7_MUSIC_RECORD = "ALTER TABLE " + GEN_TABLE_NAME + " ADD COLUMN "
            + GEN_DEV_MUSIC_ID + " INTEGER";

    public static final String LOG_TAG = "TrackRTable";

    /**
     * The full schema, including every column that the ALTER statements add. The composite key
     * TrackKey makes each (UserID, MacAddress) pair unique, so the same MAC can be stored once per
     * user. Update and delete match rows on exactly these two columns.
     */
    public static String GEN_CREATE_TABLE = "CREATE TABLE " + GEN_TABLE_NAME + "("
            //UserId
            + GEN_USER_ID + " INTEGER, "
            //Mac address
            + GEN_TRACK_MACID + " CHAR(40), "
            //Name
            + GEN_TRACK_NAME + " CHAR(100), "
            //Type
            + GEN_TRACK_TYPE + " INTEGER, "
            //Lost time
            + GEN_TRACK_LOST_TIME + " INTEGER, "
            //Lost location
            + GEN_TRACK_LOST_LONGITUDE + " DOUBLE, "
            + GEN_TRACK_LOST_LATITUDE + " DOUBLE, "
            //Other found time
            + GEN_TRACK_OTHER_FIND_TIME + " INTEGER, "
            //Other Found location
            + GEN_TRACK_OTR_FOUND_LONGITUDE + " DOUBLE, "
            + GEN_TRACK_OTH_FOUND_LOSTLATITUDE + " DOUBLE, "
            //PicID
            + GEN_TRACK_PIC_ID + " INTEGER, "
            //Declare Status
            + GEN_TRACK_DECLARE_STATUS + " INTEGER, "
            //Track Status
            + GEN_TRACK_STATUS + " INTEGER, "
            //InfoSync completed
            + GEN_TRACK_INFO_SYNC_CMP + " INTEGER, "
            //Pic sync completed
            + GEN_TRACK_PIC_SYNC_CMP + " INTEGER, "
            + GEN_TRACK_DIS_ALM_SW + " INTEGER, "
            + GEN_TRACK_VERSION + " INTEGER, "
            //Lost location friendly infomation
            + GEN_TRACK_LOCATION_ADDRESS + " CHAR(255), "
            //Track's Password
            + GEN_TRACK_PASSWORD + " CHAR(10), "
            //Lock status
            + GEN_LOCK_STATUS + " INTEGER, "
            //Auto Lock config
            + GEN_AUTO_LOCK_CFG + " INTEGER, "
            //Dev Disconnect Alert config
            + GEN_DEV_DISCONN_ALERT + " INTEGER, "
            //Dev has key status
            + GEN_DEV_HAS_KEY + " INTEGER, "
            //Dev moving alert config
            + GEN_DEV_MOVING_ALERT + " INTEGER, "
            //Dev moving record config
            + GEN_DEV_MOVING_RECORD + " INTEGER, "
            //Dev disable phone find
            + GEN_DISABLE_PHONE_FIND + " INTEGER, "
            //Device capibility
            + GEN_DEV_CAPIBILITY + " INTEGER, "
            //Device music record ID
            + GEN_DEV_MUSIC_ID + " INTEGER, "
            + "constraint TrackKey primary key ("
            + GEN_USER_ID + "," + GEN_TRACK_MACID + ") "
            + ")";
    //Drop table command
    public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;
    /**
     * Created on the first getInstance call. The methods use only constants, their arguments and
     * mFieldName, so the instance carries no per-call state.
     */
    private static TrackRTable mInstance = null;
    /**
     * Maps a selector to a column name, used only in the failure log of the field update. Keys 1
     * and 5 have no entry, so a failure on those selectors logs the name as null. Keys 3 and 4
     * both map to LostTime.
     */
    private static HashMap<Integer, String> mFieldName = new HashMap<>(16);

    /**
     * Fills the static map. The constructor is private and only getInstance calls it, so the map
     * is filled once, when the singleton is first built.
     */
    private TrackRTable() {
        mFieldName.put(GEN_TRACK_MACID_FIELD, GEN_TRACK_MACID);
        mFieldName.put(GEN_TRACK_TYPE_FIELD, GEN_TRACK_TYPE);
        mFieldName.put(GEN_TRACK_LOST_FIELD, GEN_TRACK_LOST_TIME);
        mFieldName.put(GEN_TRACK_LOST_TIME_FIELD, GEN_TRACK_LOST_TIME);
        mFieldName.put(GEN_TRACK_OTHER_FOUND_FIELD, GEN_TRACK_OTHER_FIND_TIME);
        mFieldName.put(GEN_TRACK_PIC_ID_FIELD, GEN_TRACK_PIC_ID);
        mFieldName.put(GEN_TRACK_DECLARE_STATUS_FIELD, GEN_TRACK_DECLARE_STATUS);
        mFieldName.put(GEN_TRACK_STATUS_FIELD, GEN_TRACK_STATUS);
        mFieldName.put(GEN_TRACK_INFO_SYNC_CMP_FIELD, GEN_TRACK_INFO_SYNC_CMP);
        mFieldName.put(GEN_TRACK_PIC_SYNC_CMP_FIELD, GEN_TRACK_PIC_SYNC_CMP);
        mFieldName.put(GEN_TRACK_DIS_ALM_SW_FIELD, GEN_TRACK_DIS_ALM_SW);
        mFieldName.put(GEN_TRACK_VERSION_FIELD, GEN_TRACK_VERSION);
        mFieldName.put(GEN_TRACK_LOCATION_FIELD, GEN_TRACK_LOCATION_ADDRESS);
        mFieldName.put(GEN_TRACK_PASSWORD_FIELD, GEN_TRACK_PASSWORD);
        mFieldName.put(GEN_LOCK_STATUS_FIELD, GEN_LOCK_STATUS);
        mFieldName.put(GEN_AUTO_LOCK_FIELD, GEN_AUTO_LOCK_CFG);
        mFieldName.put(GEN_DEV_DISCONN_ALERT_FIELD, GEN_DEV_DISCONN_ALERT);
        mFieldName.put(GEN_DEV_HAS_KEY_FIELD, GEN_DEV_HAS_KEY);
        mFieldName.put(GEN_DEV_MOVING_ALERT_FIELD, GEN_DEV_MOVING_ALERT);
        mFieldName.put(GEN_DEV_MOVING_RECORD_FIELD, GEN_DEV_MOVING_RECORD);
        mFieldName.put(GEN_DISABLE_PHONE_FIND_FIELD, GEN_DISABLE_PHONE_FIND);
        mFieldName.put(GEN_DEV_CAPIBILITY_FIELD, GEN_DEV_CAPIBILITY);
        mFieldName.put(GEN_DEV_MUSIC_ID_FIELD, GEN_DEV_MUSIC_ID);
    }

    /**
     * Lazy creation guarded by a plain null check with no locking. The first call also fills
     * mFieldName through the constructor.
     */
    public static TrackRTable getInstance() {
        if (null == mInstance) {
            mInstance = new TrackRTable();
        }
        return mInstance;
    }

    /**
     * Adds one row with every column taken from the track. SQLiteDatabase.insert returns the new
     * row ID, or -1 when the insert fails, for example when the (UserID, MacAddress) pair already
     * exists under the TrackKey constraint. The method returns false exactly when it gets -1.
     */
    public boolean insert(SQLiteDatabase l3DevDB, TrackR track) throws RuntimeException {

        // All values are gathered in one ContentValues, so the row is written by a single insert
        // call. It is never left half-filled by this method.
        ContentValues initialValues = new ContentValues();
        //UserId

        initialValues.put(GEN_USER_ID, track.getUserID());
        //Mac address
        initialValues.put(GEN_TRACK_MACID, track.getMacAddress());
        //Name
        initialValues.put(GEN_TRACK_NAME, track.getTrackName());
        //Type
        initialValues.put(GEN_TRACK_TYPE, track.getTrackType());
        //Lost time
        initialValues.put(GEN_TRACK_LOST_TIME, track.getLostTime());
        //Lost location
        initialValues.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
        // getLostLocation and getOtherFoundLocation are dereferenced without a null check. A track
        // must carry both location objects, or a NullPointerException escapes before anything is
        // written.
        initialValues.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
        // The lost location's address goes into LocAddress. The field update writes this same
        // column only under selector 5.
        initialValues.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
        //Other Found time
        initialValues.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
        //Other Found location
        initialValues.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
        initialValues.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
        //PicID
        initialValues.put(GEN_TRACK_PIC_ID, track.getPicID());
        //Declared status
        initialValues.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
        //Track status
        initialValues.put(GEN_TRACK_STATUS, track.getTrackStatus());
        //InfoSyncCmp
        initialValues.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
        //Pic sync cmp
        initialValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
        //Disconnect alarm switch
        initialValues.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());

        //Track Version
        initialValues.put(GEN_TRACK_VERSION, track.getTrackVersionInt());

        //Track Password   and Lock enable
        initialValues.put(GEN_TRACK_PASSWORD, track.getPassword());
        initialValues.put(GEN_LOCK_STATUS, track.getLockStatus());
        initialValues.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
        initialValues.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
        initialValues.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
        initialValues.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
        initialValues.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
        initialValues.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());
        initialValues.put(GEN_DEV_CAPIBILITY, track.getCapability());
        initialValues.put(GEN_DEV_MUSIC_ID, track.getMusicID());
        //Now insert the item,Return true if insert success, false in all other cases
        if (-1 != l3DevDB.insert(GEN_TABLE_NAME, null, initialValues)) {
            // The log line is prefixed with the MAC, so entries can be matched to a device. The
            // same holds for the failure branch below.
            TrackLog.i(LOG_TAG, track.getMacAddress() + ":add TrackR to db success.");
            return true;
        } else {
            TrackLog.e(LOG_TAG, track.getMacAddress() + ":add TrackR to db failed.");
            return false;
        }
    }

    //Update all fields of a TrackR, returns the number of affected rows
    public long update(SQLiteDatabase l3DevDB, TrackR track) throws RuntimeException {
        // Rows are matched on both key columns through bound ? arguments. The user ID is passed in
        // its string form, and SQLite applies the INTEGER affinity of UserID to the compared text.
        String whereClause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
        String[] whereArgs = new String[]{track.getUserIDString(), track.getMacAddress()};

        // The key columns are left out of the values, so this never moves a row to another user or
        // MAC. A track that is not stored yet yields 0 and does not get inserted.
        ContentValues updateValues = new ContentValues();
        //Name
        updateValues.put(GEN_TRACK_NAME, track.getTrackName());
        //Type
        updateValues.put(GEN_TRACK_TYPE, track.getTrackType());
        //Lost time
        updateValues.put(GEN_TRACK_LOST_TIME, track.getLostTime());
        //Lost location
        updateValues.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
        updateValues.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
        // Here, as in insert, the address is stored alongside the lost coordinates, so all three
        // values stay in step.
        updateValues.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
        //Other Found time
        updateValues.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
        //Other Found location
        updateValues.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
        updateValues.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
        //PicID
        updateValues.put(GEN_TRACK_PIC_ID, track.getPicID());
        //Declared status
        updateValues.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
        //Track status
        updateValues.put(GEN_TRACK_STATUS, track.getTrackStatus());
        //InfoSyncCmp
        updateValues.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
        //Pic sync cmp
        updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
        //Disconnect alarm switch
        updateValues.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());

        //Track Version
        updateValues.put(GEN_TRACK_VERSION, track.getTrackVersionInt());

        //Track Password   and Lock enable
        updateValues.put(GEN_TRACK_PASSWORD, track.getPassword());
        updateValues.put(GEN_LOCK_STATUS, track.getLockStatus());
        updateValues.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
        updateValues.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
        updateValues.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
        updateValues.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
        updateValues.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
        updateValues.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());
        updateValues.put(GEN_DEV_CAPIBILITY, track.getCapability());
        updateValues.put(GEN_DEV_MUSIC_ID, track.getMusicID());

        // Unlike the other write methods, this returns the raw row count, so callers must treat 0
        // as "no matching row".
        return l3DevDB.update(GEN_TABLE_NAME, updateValues, whereClause, whereArgs);
    }

    /**
     * Writes only the column group chosen by fieldpos, reading the values from track. Returns
     * false when fieldpos has no case or when no row matches the track's user ID and MAC. For
     * example, fieldpos 9 writes PicID, Type and PicSyncCmp, while fieldpos 0, 7, 8 or 16 falls to
     * default and returns false without touching the database.
     */
    public boolean update(SQLiteDatabase l3DevDB, Integer fieldpos, TrackR track) throws RuntimeException {
        String whereClause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
        String[] whereArgs = new String[]{track.getUserIDString(), track.getMacAddress()};

        ContentValues updateValues = new ContentValues();

        // fieldpos is unboxed for the switch, so a null argument throws NullPointerException
        // instead of reaching default.
        switch (fieldpos) {
            case GEN_TRACK_NAME_FIELD:
                updateValues.put(GEN_TRACK_NAME, track.getTrackName());
                // A name or type change also stores the track's current picture sync flag in the
                // same write.
                updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
                break;
            case GEN_TRACK_TYPE_FIELD:
                updateValues.put(GEN_TRACK_TYPE, track.getTrackType());
                updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
                break;
            // Selector 3 writes the lost time and coordinates but leaves LocAddress as stored.
            // Selector 4 writes only the time, and selector 5 writes the coordinates together with
            // the address.
            case GEN_TRACK_LOST_FIELD:
                updateValues.put(GEN_TRACK_LOST_TIME, track.getLostTime());
                updateValues.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
                updateValues.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
                break;
            case GEN_TRACK_LOST_TIME_FIELD:
                updateValues.put(GEN_TRACK_LOST_TIME, track.getLostTime());
                break;
            case GEN_TRACK_LOST_LOCATION_FIELD:
                updateValues.put(GEN_TRACK_LOST_LONGITUDE, track.getLostLocation().getLongtitude());
                updateValues.put(GEN_TRACK_LOST_LATITUDE, track.getLostLocation().getLatitude());
                updateValues.put(GEN_TRACK_LOCATION_ADDRESS, track.getLostLocation().getAddress());
                break;
            case GEN_TRACK_OTHER_FOUND_FIELD:
                updateValues.put(GEN_TRACK_OTHER_FIND_TIME, track.getOtherFoundTime());
                updateValues.put(GEN_TRACK_OTR_FOUND_LONGITUDE, track.getOtherFoundLocation().getLongtitude());
                updateValues.put(GEN_TRACK_OTH_FOUND_LOSTLATITUDE, track.getOtherFoundLocation().getLatitude());
                break;
            // A picture change also writes the type and the picture sync flag, so these three
            // columns change together.
            case GEN_TRACK_PIC_ID_FIELD:
                updateValues.put(GEN_TRACK_PIC_ID, track.getPicID());
                updateValues.put(GEN_TRACK_TYPE, track.getTrackType());
                updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
                break;
            case GEN_TRACK_DECLARE_STATUS_FIELD:
                updateValues.put(GEN_TRACK_DECLARE_STATUS, track.getDeclareStatusInt());
                break;
            case GEN_TRACK_STATUS_FIELD:
                // Only when the status is TRACK_STATUS_RMVED are both sync flags written along
                // with the status, so a removal persists the sync state in one update. Any other
                // status value leaves the stored flags unchanged.
                if (TrackR.TRACK_STATUS_RMVED == track.getTrackStatus()) {
                    updateValues.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
                    updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
                }
                updateValues.put(GEN_TRACK_STATUS, track.getTrackStatus());
                break;
            case GEN_TRACK_INFO_SYNC_CMP_FIELD:
                updateValues.put(GEN_TRACK_INFO_SYNC_CMP, track.getInfoSyncCmpInt());
                break;
            case GEN_TRACK_PIC_SYNC_CMP_FIELD:
                updateValues.put(GEN_TRACK_PIC_SYNC_CMP, track.getPicSyncSrvCmpInt());
                break;
            case GEN_TRACK_DIS_ALM_SW_FIELD:
                updateValues.put(GEN_TRACK_DIS_ALM_SW, track.getDisConnAlmSWInt());
                break;
            case GEN_TRACK_VERSION_FIELD:
                updateValues.put(GEN_TRACK_VERSION, track.getTrackVersionInt());
                break;
            case GEN_TRACK_PASSWORD_FIELD:
                updateValues.put(GEN_TRACK_PASSWORD, track.getPassword());
                break;
            case GEN_LOCK_STATUS_FIELD:
                updateValues.put(GEN_LOCK_STATUS, track.getLockStatus());
                break;
            case GEN_AUTO_LOCK_FIELD:
                updateValues.put(GEN_AUTO_LOCK_CFG, track.getAutoLockCfg());
                break;
            case GEN_DEV_DISCONN_ALERT_FIELD:
                updateValues.put(GEN_DEV_DISCONN_ALERT, track.getDevDisconnAlertCfg());
                break;
            case GEN_DEV_HAS_KEY_FIELD:
                updateValues.put(GEN_DEV_HAS_KEY, track.getKeyEnable());
                break;
            case GEN_DEV_MOVING_ALERT_FIELD:
                updateValues.put(GEN_DEV_MOVING_ALERT, track.getDevMovingAlertCfg());
                break;
            case GEN_DEV_MOVING_RECORD_FIELD:
                updateValues.put(GEN_DEV_MOVING_RECORD, track.getDevMovingRecordCfg());
                break;
            case GEN_DISABLE_PHONE_FIND_FIELD:
                updateValues.put(GEN_DISABLE_PHONE_FIND, track.getDevDisablePhoneFind());
                break;
            case GEN_DEV_CAPIBILITY_FIELD:
                updateValues.put(GEN_DEV_CAPIBILITY, track.getCapability());
                break;
            case GEN_DEV_MUSIC_ID_FIELD:
                updateValues.put(GEN_DEV_MUSIC_ID, track.getMusicID());
                break;
            // Any selector without a case, including the shared key selector 0, is logged with its
            // number and rejected before the database is called.
            default:
                TrackLog.e(LOG_TAG,track.getMacAddress() +
                        ":Update TrackR field failed:" + fieldpos);
                return false;
        }

        // Certain field . replace by single value
        // update returns the number of rows written, so 0 means no row matched the device.
        if (0 >= l3DevDB.update(GEN_TABLE_NAME, updateValues, whereClause, whereArgs)) {
            // The label comes from mFieldName and is appended directly after the number. For
            // example, fieldpos 9 logs 9PicID, while fieldpos 1, which has no map entry, logs
            // 1null.
            TrackLog.e(LOG_TAG,track.getMacAddress() +
                    ":Update TrackR field failed:" + fieldpos + mFieldName.get(fieldpos));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes the row for one user and MAC. userID is bound as text, in the same way the updates
     * bind it.
     */
    public boolean deleteUserTrack(SQLiteDatabase l3DevDB, String userID, String macAddress) throws RuntimeException {
        String whereClause = GEN_USER_ID + "=? AND " + GEN_TRACK_MACID + "=?";
        String[] whereArgs = new String[]{userID, macAddress};
        // SQLiteDatabase.delete returns the number of rows removed. A pair that matches no row
        // gives 0, which still takes the success branch, so the method returns true.
        if (-1 == l3DevDB.delete(GEN_TABLE_NAME, whereClause, whereArgs)) {
            TrackLog.e(LOG_TAG,macAddress + ":delete TrackR in db failed");
            return false;
        } else {
            TrackLog.i(LOG_TAG,macAddress + ":delete TrackR in db success");
            return true;
        }
    }

    /**
     * Removes every row for one user and leaves other users' rows in place. For the same reason as
     * in deleteUserTrack, an unknown user ID removes nothing and still returns true.
     */
    public boolean deleteUserAll(SQLiteDatabase l3DevDB, String userID) throws RuntimeException {
        String whereClause = GEN_USER_ID + "=?";
        String[] whereArgs = new String[]{userID};

        if (-1 == l3DevDB.delete(GEN_TABLE_NAME, whereClause, whereArgs)) {
            TrackLog.e(LOG_TAG,userID + ":delete TrackR in db failed");
            return false;
        } else {
            TrackLog.i(LOG_TAG,userID + ":delete TrackR in db success");
            return true;
        }
    }

    /**
     * Loads every stored track of one user into a new map keyed by MAC address. The map is empty,
     * never null, when the user has no rows or the query gives back no cursor.
     */
    public HashMap<String, TrackR> queryUserTracks(SQLiteDatabase l3DevDB, int userID) {
        final String selection = GEN_USER_ID + "=?";
        final String[] selectionArgs = new String[]{String.valueOf(userID)};

        // A null column list selects all columns, and each value is then found by name with
        // getColumnIndexOrThrow. That call throws IllegalArgumentException when the table lacks a
        // column, such as one a GEN_UPDATE_* statement has not yet added.
        Cursor cursor = l3DevDB.query(GEN_TABLE_NAME, null, selection, selectionArgs,
                null, null, null);

        // The primary key makes the MAC unique within one user, so put never replaces an entry
        // while this map is filled.
        HashMap<String, TrackR> userTracklists = new HashMap<String, TrackR>(8);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The constructor argument is fixed, not read from any column. Flags stored as
                    // integers are turned back into booleans by comparing them with 1, or with
                    // TRACK_DECLARE_YES for the declare status, so any other stored value reads as
                    // false.
                    TrackR trk = new TrackR(TrackR.TrackRDeviceType.E_DEVICE_TRACK_DEVICE);

                    //UserId
                    trk.setUserID(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_USER_ID)));
                    //Mac address
                    trk.setMacAddress(cursor.getString(cursor.getColumnIndexOrThrow(GEN_TRACK_MACID)));
                    //Name
                    trk.setTrackName(cursor.getString(cursor.getColumnIndexOrThrow(GEN_TRACK_NAME)));
                    //Type
                    trk.setTrackType(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_TYPE)));
                    //Lost location
                    trk.setLostLocation(cursor.getDouble(cursor.getColumnIndexOrThrow(GEN_TRACK_LOST_LONGITUDE)),
                            cursor.getDouble(cursor.getColumnIndexOrThrow(GEN_TRACK_LOST_LATITUDE)),
                            cursor.getString(cursor.getColumnIndexOrThrow(GEN_TRACK_LOCATION_ADDRESS)));
                    //Other Found location
                    trk.setOtherFoundLocation(cursor.getDouble(cursor.getColumnIndexOrThrow(GEN_TRACK_OTR_FOUND_LONGITUDE)),
                            cursor.getDouble(cursor.getColumnIndexOrThrow(GEN_TRACK_OTH_FOUND_LOSTLATITUDE)));
                    //PicID
                    trk.setPicID(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_PIC_ID)));
                    //Declared status
                    trk.setDeclareStatus(TrackR.TRACK_DECLARE_YES == (cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_DECLARE_STATUS))));
                    //Track status
                    trk.setTrackStatus(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_STATUS)));
                    //Lost time
                    trk.setLostTime(cursor.getLong(cursor.getColumnIndexOrThrow(GEN_TRACK_LOST_TIME)));
                    //Other Found time
                    trk.setOtherFoundTime(cursor.getLong(cursor.getColumnIndexOrThrow(GEN_TRACK_OTHER_FIND_TIME)));

                    //InfoSyncCmp
                    trk.setInfoSyncCmp((1 == (cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_INFO_SYNC_CMP)))));

                    //Pic Sync Cmp
                    trk.setPicSyncSrvCmp((1 == (cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_PIC_SYNC_CMP)))));
                    //Disconnect alarm switch
                    trk.setDisConnAlmSW((1 == (cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_DIS_ALM_SW)))));

                    //Track Version
                    trk.setTrackVersion(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_TRACK_VERSION)));

                    //Track Password  and Lock enabled
                    trk.setTrackPassword(cursor.getString(cursor.getColumnIndexOrThrow(GEN_TRACK_PASSWORD)));
                    // From here on, the config values pass through as plain ints with no
                    // conversion, matching how insert and both updates store them.
                    trk.setLockStatus(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_LOCK_STATUS)));
                    trk.setAutoLockCfg(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_AUTO_LOCK_CFG)));
                    trk.setDevDisconnAlertCfg(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_DISCONN_ALERT)));
                    trk.setKeyEnableCfg(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_HAS_KEY)));
                    trk.setMovingAlertCfg(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_MOVING_ALERT)));
                    trk.setMovingRecordCfg(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_MOVING_RECORD)));
                    trk.setDevDisablePhoneFind(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DISABLE_PHONE_FIND)));
                    trk.setCapibility(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_CAPIBILITY)));
                    trk.setMusicID(cursor.getInt(cursor.getColumnIndexOrThrow(GEN_DEV_MUSIC_ID)));
                    //Now insert this item into load map
                    userTracklists.put(trk.getMacAddress(), trk);

                } while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been copied into TrackR objects, so
            // the returned map does not depend on the cursor staying open.
            cursor.close();
        }
        return userTracklists;
    }

}
