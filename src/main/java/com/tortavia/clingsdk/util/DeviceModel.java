/*
 * Classifies the running device by a case-insensitive prefix match of Build.MODEL against fixed
 * strings, and combines these checks with NotificationUtils ROM checks in isLegacyDevice. An empty
 * or null model never matches any prefix.
 */
package com.tortavia.clingsdk.util;

import android.os.Build;
import android.text.TextUtils;

public class DeviceModel {
    private static final String tag = DeviceModel.class.getSimpleName();

    private static String cachedModel = null;

    private DeviceModel() {
        DebugLog.enableTag(tag);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Both sides are upper-cased, so the model "Huawei mt7-tl10" matches the prefix "HUAWEI MT7".
     */
    private static boolean prefixMatches(String prefix) {
        String model = getModel();
        boolean matches = false;

        if (!TextUtils.isEmpty(model))
            matches = model.toUpperCase().startsWith(prefix.toUpperCase());

        return matches;
    }

    public static boolean isHuaweiMt7() {
        return prefixMatches("HUAWEI MT7");
    }

    public static boolean isHuaweiOrStf() {
        String model = getModel();
        boolean matches = false;

        if (!TextUtils.isEmpty(model))
            matches = prefixMatches("HUAWEI") || prefixMatches("STF-");

        return matches;
    }

    public static boolean isMx5() {
        return prefixMatches("MX5");
    }

    public static boolean isSamsung() {
        return prefixMatches("SM");
    }

    /**
     * The order matters. An MT7 model is never legacy, even on a legacy ROM. A special ROM counts
     * as legacy only on MX5 or "SM" models.
     */
    public static boolean isLegacyDevice() {
        if (isHuaweiMt7())
            return false;
        else if (NotificationUtils.isLegacyRom())
            return true;
        else if (NotificationUtils.isSpecialRom() && (isMx5() || isSamsung()))
            return true;

        return false;
    }

    public static boolean isSpecialRom() {
        return NotificationUtils.isSpecialRom();
    }
}
