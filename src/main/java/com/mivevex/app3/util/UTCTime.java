package com.mivevex.app3.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * UTC time for the packets written to the tags.
 */
public class UTCTime {

    public int mHours;
    public int mMinutes;

    /** Seconds since the epoch. */
    public static long getUTCTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /** Today's local wall-clock time h:m:s as UTC hours and minutes. */
    public static UTCTime getUTCFromLocalTime(int hours, int minutes, int seconds) {
        Calendar local = Calendar.getInstance();
        local.set(Calendar.HOUR_OF_DAY, hours);
        local.set(Calendar.MINUTE, minutes);
        local.set(Calendar.SECOND, seconds);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(local.getTimeInMillis());
        UTCTime time = new UTCTime();
        time.mHours = utc.get(Calendar.HOUR_OF_DAY);
        time.mMinutes = utc.get(Calendar.MINUTE);
        return time;
    }
}
