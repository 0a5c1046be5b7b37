/*
 * Static helpers used across the app: Android version checks, runtime-permission checks,
 * conversion between epoch milliseconds and the local "yyyy-MM-dd HH:mm:ss" literal, coordinate
 * validity and closeness tests, filters on advertised device names, EXIF rotation and toasts. The
 * methods keep no mutable state; the only shared data are the fixed byte arrays and the name list.
 * Toasts from any thread are handed to the main looper.
 */
package com.mivevex.app3.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLngBounds;
import com.mivevex.app3.prefs.PrefsManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    private static final String LOG_TAG = "Utils";

    /** Time literal shown to users and sent to the server (local time). */
    public static final String TIME_LITERAL_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // The devices' own verification bytes are not known from the code: only the high nibble 0xA
    // of the first byte is checked by the echo (TIBLEPerperal), the rest are values chosen here.
    public static final byte[] DEF_VERIFY_CODE = {(byte) 0xA0, 0x4D, 0x4B, 0x01};
    public static final byte[] VRY_SPOT_PAL = {(byte) 0xA0, 0x53, 0x50, 0x01};

    /**
     * Entries must stay lower case, since the advertised name is lower-cased before the lookup.
     */
    private static final String[] LOCK_NAMES = {"ilck", "ilck1", "ilck2", "ilck3", "yfzlck2"};

    public static boolean isLPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isQPhone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroid12Phone() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isXiaomiPhone() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isZh(Context context) {
        // Only the first locale in the configuration's list is checked.
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage().startsWith("zh");
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either fine or coarse location counts here; the "Enhanced" variants below accept only fine.
     */
    public static boolean isLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean isLocationPermissionEnhanced(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean isLocationPermissionAppEnhanced(Context context) {
        return isLocationPermissionEnhanced(context);
    }

    public static boolean isBackgroundLocationPermission(Context context) {
        // Before Android 10, background location is not a separate permission, so the check passes
        // there.
        return !isQPhone() || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static boolean isAndroidBlueScanPermission(Context context) {
        // From Android 12, BLE scanning and connecting have their own permissions and both are
        // needed; on older versions the location permission governs scans.
        if (isAndroid12Phone()) {
            return isGranted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && isGranted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return isLocationPermission(context);
    }

    public static boolean isGrantWriteReadSD(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean isGrantTakePhoto2Wr(Context context) {
        return isGranted(context, Manifest.permission.CAMERA)
                && isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static String getPacketVersion(Context context) {
        return PrefsManager.singleInstance(context).getCurrentVersion(context);
    }

    public static void getDeviceInfo(Context context, StringBuilder sb) {
        // Appends three CRLF-ended lines: manufacturer and model, Android release with SDK level,
        // and the app version from PrefsManager.
        sb.append("Model: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\r\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\r\n");
        sb.append("App version: ").append(getPacketVersion(context)).append("\r\n");
    }

    public static String base64EncodeStr2Str(String str) {
        // String.getBytes uses the platform default charset, UTF-8 on Android; NO_WRAP keeps the
        // output on one line.
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }

    public static String convertTimeStampToLiteral(long timeMs) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // default time zone makes this local time, so 0 ms becomes "1970-01-01 08:00:00" on a
        // UTC+8 phone, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat(TIME_LITERAL_FORMAT, Locale.US).format(new Date(timeMs));
    }

    public static long convertTimeStrToLongTime(String literal) {
        try {
            // Uses the same pattern and zone as above; a null literal throws NullPointerException
            // and a malformed one ParseException, and both become -1.
            return new SimpleDateFormat(TIME_LITERAL_FORMAT, Locale.US).parse(literal).getTime();
        } catch (ParseException | NullPointerException e) {
            TrackLog.e(LOG_TAG, "bad time literal:" + literal);
            return -1;
        }
    }

    public static String[] getPathSortedFiles(String dir, String ext) {
        File path = new File(dir);
        // File.list gives null when dir is not a readable directory, and that null is returned as
        // is; otherwise the matching names come back in lexical order.
        String[] names = path.list((d, name) -> name.endsWith(ext));
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static boolean isLocationValid(Location location) {
        return location != null && isLocationValid(location.getLongitude(), location.getLatitude());
    }

    public static boolean isLocationValid(double lon, double lat) {
        // The exact point 0,0 counts as no fix; the limits are inclusive, so (180, -90) passes
        // while (181, 10) and NaN coordinates fail.
        return !(lon == 0 && lat == 0) && Math.abs(lon) <= 180 && Math.abs(lat) <= 90;
    }

    public static boolean isPositionSimlar(Location a, Location b, double eps) {
        // Both points must be valid and each axis must differ by strictly less than eps degrees;
        // eps 0.001 accepts points 0.0005 apart and rejects points 0.002 apart.
        return isLocationValid(a) && isLocationValid(b)
                && Math.abs(a.getLatitude() - b.getLatitude()) < eps
                && Math.abs(a.getLongitude() - b.getLongitude()) < eps;
    }

    public static boolean isBoundLargeThan(LatLngBounds bounds, double deg) {
        // True when either the latitude span or the longitude span exceeds deg.
        return Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) > deg
                || Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) > deg;
    }

    public static boolean isTrackNameValid(String advName) {
        // Case-sensitive prefix or exact match, unlike isLockNameValid, which lower-cases the name
        // first.
        return advName != null && (advName.startsWith("iTrack") || advName.equals("SpotyPal"));
    }

    public static boolean isLockNameValid(String advName) {
        return advName != null && Arrays.asList(LOCK_NAMES).contains(advName.toLowerCase());
    }

    public static boolean isMacExistInList(List<String> list, String mac) {
        // List.contains compares with equals, so a MAC written in a different letter case is not
        // found.
        return list.contains(mac);
    }

    public static boolean isValidEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int neededRotation(File file) {
        try {
            // A missing orientation tag reads as normal, and so as 0.
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                // Mirrored and transposed orientations also give 0, as does an unreadable file
                // below.
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static void toastShow(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void toastShow(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void toastShowLong(Context context, String text) {
        showToast(context, text, Toast.LENGTH_LONG);
    }

    public static void toastShowLong(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    // Service threads call these too, so the toast is posted to the main looper.
    private static void showToast(Context context, String text, int duration) {
        // A fresh Handler on the main looper is made each time; even on the main thread the toast
        // appears only after the current message finishes.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
}
