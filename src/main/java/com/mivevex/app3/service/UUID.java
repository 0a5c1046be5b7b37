/*
 * Builds the GATT UUIDs from 16-bit short ids: sig places an id in the Bluetooth base UUID, and
 * vendor places it in a fixed 128-bit template of this app. The constants are grouped by service,
 * each followed by its characteristics. The class's own name hides java.util.UUID, so that type is
 * always written in full.
 */
package com.mivevex.app3.service;

import android.os.ParcelUuid;

/**
 * GATT services and characteristics of the trackers and locks. The standard ones are the
 * Bluetooth SIG's assigned numbers; the vendor's own (CUSTOM_SERVICE, MOVING_*, KEY_PRESS and the
 * lock's CHAR_*) cannot be known from the code and are values chosen here.
 */
public class UUID {

    private static java.util.UUID sig(int shortId) {
        // %04x pads to four lowercase hex digits, e.g. sig(0x2A19) gives
        // 00002a19-0000-1000-8000-00805f9b34fb.
        return java.util.UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static java.util.UUID vendor(int shortId) {
        // Uses the same slot as sig, e.g. vendor(0x0010) gives
        // 4d4b0010-6d69-7665-7865-617070330000; only the first group differs between ids.
        return java.util.UUID.fromString(String.format("4d4b%04x-6d69-7665-7865-617070330000", shortId));
    }

    public static final java.util.UUID IMMEDIATE_ALERT_SERVICE_UUID = sig(0x1802);
    /**
     * Must stay below the UUID it wraps, since static fields initialize in declaration order.
     */
    public static final ParcelUuid PARCE_UUID_IMMEDIATE_ALERT_SERVICE = new ParcelUuid(IMMEDIATE_ALERT_SERVICE_UUID);
    public static final java.util.UUID LINK_LOSS_SERVICE_UUID = sig(0x1803);
    public static final java.util.UUID CHARACTERISTIC_ALERT_LEVEL_UUID = sig(0x2A06);
    public static final java.util.UUID BATTERY_SERVICE_UUID = sig(0x180F);
    public static final java.util.UUID CHARACTERISTIC_BATTERY_LEVEL_UUID = sig(0x2A19);
    public static final java.util.UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = sig(0x2902);

    public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_SRV_UUID = sig(0xFFE0);
    public static final java.util.UUID CHARACTERISTIC_KEY_PRESS_UUID = sig(0xFFE1);

    /**
     * Vendor ids occupy the ranges 0x0001..0x0006, 0x0010..0x0013 and 0x0020..0x0024; a new
     * constant must not reuse a taken id, or two constants would be equal.
     */
    public static final java.util.UUID CUSTOM_SERVICE = vendor(0x0001);
    public static final java.util.UUID CHARACTERISTIC_CUSTOM_VERIFIED = vendor(0x0002);
    public static final java.util.UUID CHARACTERISTIC_ANDROID_SYSTEM_FLAG = vendor(0x0003);
    public static final java.util.UUID CHARACTERISTIC_HARDWARE_VERSION = vendor(0x0004);
    public static final java.util.UUID CHARACTERISTIC_PRESSED_FOR_ADD = vendor(0x0005);
    public static final java.util.UUID CHARACTERISTIC_TRACK_INFO = vendor(0x0006);

    public static final java.util.UUID MOVING_SERVICE_UUID = vendor(0x0010);
    public static final java.util.UUID CHARACTERISTIC_MOVING_ENABLE_UUID = vendor(0x0011);
    public static final java.util.UUID CHARACTERISTIC_MOVING_NTF_UUID = vendor(0x0012);
    public static final java.util.UUID CHARACTERISTIC_MOVING_CMD_UUID = vendor(0x0013);

    public static final java.util.UUID CHAR_AUTH_UUID = vendor(0x0020);
    public static final java.util.UUID CHAR_DEV_INFO_UUID = vendor(0x0021);
    public static final java.util.UUID CHAR_LOCK_NOTY_UUID = vendor(0x0022);
    public static final java.util.UUID CHAR_LOCK_KEY_UUID = vendor(0x0023);
    public static final java.util.UUID CHAR_DEV_CFG_UUID = vendor(0x0024);
}
