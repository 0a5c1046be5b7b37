package com.mivevex.app3.dao;

/**
 * Table of the account's own data beside TrackRTable; TrackRDataBase creates and drops it.
 */
public class UserDataTable {

    public static final String GEN_TABLE_NAME = "UserDataTable";

    public static String GEN_CREATE_TABLE = "CREATE TABLE " + GEN_TABLE_NAME + "("
            + "UserID INTEGER PRIMARY KEY, "
            + "Email TEXT, "
            + "Token TEXT)";

    public static String GEN_DROP_TABLE = "DROP TABLE IF EXISTS " + GEN_TABLE_NAME;
}
