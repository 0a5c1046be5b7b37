/*
 * Opens a named SQLite database through SQLiteOpenHelper and brings its schema to DB_VERSION. Both
 * creation and upgrade go through updateDatabase. For each exact old/new version pair it knows,
 * that method runs a fixed list of TrackRTable statements. For any other pair it drops and
 * recreates the location, user data and track tables, so stored rows are lost. The accessors and
 * closeDatabase simply call the helper.
 */
package com.mivevex.app3.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackRDataBase extends SQLiteOpenHelper {

	/**
	 * Name handed to the helper, also exposed as a public, mutable field.
	 */
	public String mUserDbName;
	/**
	 * Raising this makes onUpgrade run with the stored version as oldVersion. Each new value
	 * therefore needs matching pairs in updateDatabase, or existing databases fall to the
	 * drop-and-recreate branch.
	 */
	public static final int DB_VERSION = 7;
	
	private final Context mContext; //local context to create database
	
	public TrackRDataBase(Context context, String name) {
		super(context, name, null, DB_VERSION);
		mUserDbName = name;
		mContext = context;
	}

	public final Context getContext() {
		return mContext;
	}
	
	/**
	 * The first call to either accessor opens the file and may trigger onCreate or onUpgrade.
	 */
	public final SQLiteDatabase getReadDatabase() {
		return getReadableDatabase();
	}
	
	public final SQLiteDatabase getWritDatabase() {
		return getWritableDatabase();
	}
	
	public final void closeDatabase() {
		close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//Creation goes through the update path from version 0, which
		//drops and recreates all tables
		updateDatabase(mContext, db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		updateDatabase(mContext, db, oldVersion, newVersion);
	}
	/**
	 * Matches exact version pairs instead of stepping one version at a time, so each branch lists
	 * every statement needed between its two versions, in order. For example, 4 to 7 runs the two
	 * 4_5 statements, then the 5_6 one, then the two 6_7 ones. Unlisted pairs, such as 0 to 7 from
	 * onCreate or 1 to 7, reach the final branch.
	 */
	private static void updateDatabase(Context context, SQLiteDatabase db,
			int oldVersion, int newVersion) {
		// Version 2 keeps its data only when going to 3; version 2 to any later version drops and
		// recreates the tables.
		if (oldVersion == 2 && newVersion == 3) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE);
		} else if (oldVersion == 3 && newVersion == 4) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
		} else if (oldVersion == 3 && newVersion == 5) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
		} else if (oldVersion == 3 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		} else if (oldVersion == 3 && newVersion == 7) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_PWD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_STATUS);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_LOCK_CFG);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_DEV_DISALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE3_4_HAS_KEY);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MUSIC_RECORD);
		} else if (oldVersion == 4 && newVersion == 5) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
		} else if (oldVersion == 4 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		} else if (oldVersion == 4 && newVersion == 7) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_ALERT);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE4_5_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MUSIC_RECORD);
		} else if (oldVersion == 5 && newVersion == 6) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
		} else if (oldVersion == 5 && newVersion == 7) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE5_6_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MUSIC_RECORD);
		} else if (oldVersion == 6 && newVersion == 7) {
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MOVING_RECORD);
			db.execSQL(TrackRTable.GEN_UPDATE_TABLE6_7_MUSIC_RECORD);
		} else {
			//Any other version pair: drop and recreate all tables
			db.execSQL(LocationTable.GEN_DROP_TABLE);
			db.execSQL(UserDataTable.GEN_DROP_TABLE);
			db.execSQL(TrackRTable.GEN_DROP_TABLE);
			// All three drops run before any create, so each create starts without an existing
			// table of that name.
			db.execSQL(LocationTable.GEN_CREATE_TABLE);
			db.execSQL(UserDataTable.GEN_CREATE_TABLE);
			db.execSQL(TrackRTable.GEN_CREATE_TABLE);
		}
	}
}
