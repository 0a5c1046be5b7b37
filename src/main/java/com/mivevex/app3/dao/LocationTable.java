package com.mivevex.app3.dao;

/**
 * Table of locations kept per user beside TrackRTable; TrackRDataBase creates and drops it.
 */
public class LocationTable {

    public static final String GEN_TABLE_NAME = "LocationTable";

    public static String GEN_CREATE_TABLE = "CREATE TABLE " + GEN_TABLE_NAME + "("
            + "UserID INTEGER, "
            + "MacID TEXT, "
            + "Longitude DOUBLE, "
            + "Latitude DOUBLE, "
            + "Address TEXT, "
            + "Time LONG)";

    public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;
}
