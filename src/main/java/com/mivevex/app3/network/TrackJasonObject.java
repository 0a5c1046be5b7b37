package com.mivevex.app3.network;

import org.json.JSONObject;

/**
 * Lenient readers for server replies: a null object, a missing key or a value of the wrong kind
 * gives the default.
 */
public class TrackJasonObject {

    public static int getInt(JSONObject o, String key, int def) {
        return o == null ? def : o.optInt(key, def);
    }

    public static double getDouble(JSONObject o, String key, double def) {
        return o == null ? def : o.optDouble(key, def);
    }

    public static String getString(JSONObject o, String key, String def) {
        return (o == null || o.isNull(key)) ? def : o.optString(key, def);
    }
}
