package com.tortavia.clingsdk.util;

import android.os.Build;

/**
 * Platform and ROM checks for the notification, scan and call paths.
 */
public class NotificationUtils {

    private NotificationUtils() { }

    /** Notification.extras carries the title and text. */
    public static boolean isExtrasAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** TelecomManager.endCall is there from Android 9. */
    public static boolean isTelecomSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Before Android 5 the ringer keeps ringing while the legacy interface ends the call. */
    public static boolean needsRingerMute() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** Android 5.x, whose BLE stack wants the connection priority handled by hand. */
    public static boolean isLegacyRom() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** Vendor ROMs that change the stock BLE behaviour. */
    public static boolean isSpecialRom() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("meizu") || manufacturer.contains("samsung");
    }
}
