/*
 * Gathers static helpers that other SDK code calls without an instance: a held application
 * context, mode flags and the current device type, lenient readers of JSON-derived maps, account,
 * version and firmware checks, and file, bitmap and broadcast helpers. The day-total path reads
 * minute records through ClingDatabase, folds them into a DayTotalDataModel, and stores it when
 * the day has minutes; getHealthIndexByTime turns that total into scores through
 * HealthScoreCalculator. State lives in static fields, so setAppContext must run before
 * broadcasts, contact lookup or the files directory can work, and setDeviceType decides the
 * device-name and sensor checks that read the type.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfileModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the SDK: the context, the SDK mode flags, the readers of JsonUtils'
 * maps, account and firmware rules, the device type and name rules, and day totals computed from
 * the stored minute data.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ClingUtils {
    private static final String TAG = ClingUtils.class.getSimpleName();

    public static final String ACTION_PROFILE_CHANGED = "com.tortavia.cling.util.ClingUtils.ACTION_PROFILE_CHANGED";
    public static final String ACTION_DATA_UPDATED = "com.tortavia.cling.util.ClingUtils.ACTION_DATA_UPDATED";

    // Holds the application context rather than an activity, so the static field does not keep an
    // activity alive; null until setAppContext.
    private static Context appContext = null;

    // set once the SDK is initialized: the SDK's server, app id and signature are used
    public static boolean sdkMode = false;
    public static boolean mbCustomSdk = false;
    public static boolean mbEnterpriseSdk = false;
    public static boolean useAries = false;
    public static boolean recordingDisabled = false;
    public static boolean fastScanEnabled = false;

    // Starts at CLING_DEVICE_TYPE_ALL, for which getDeviceNamePrefix answers plain "CLING".
    private static int deviceType = ClingSdk.CLING_DEVICE_TYPE_ALL;
    private static int notifyType = 0;
    private static final ArrayList<DbUtilBase> tables = new ArrayList<DbUtilBase>();

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    // A letter followed by 3 to 31 letters, digits or underscores, so names are 4 to 32 characters
    // long.
    private static final Pattern USER_NAME_PATTERN = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{3,31}$");

    // weights of the five scores (steps, calories, sleep, resting heart rate, active minutes) for
    // each weight type, as HealthScoreCalculator.calculateFlagWeightedScore takes them
    private static final float[][] SCORE_WEIGHTS = {
            {0.2f, 0.3f, 0.15f, 0.15f, 0.2f},
            {0.2f, 0.2f, 0.2f, 0.2f, 0.2f},
            {0.25f, 0.15f, 0.2f, 0.25f, 0.15f},
            {0.2f, 0.1f, 0.3f, 0.3f, 0.1f},
    };

    private ClingUtils() { }

    public static void setAppContext(Context context) {
        if (context != null) {
            // Falls back to the given context when it has no application context; a null argument
            // leaves the stored one unchanged.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    // ===== readers of the maps that JsonUtils fills: a missing key or JSON null gives 0 or null

    private static Object readValue(Map map, String key) {
        Object value = null;
        if (map != null && key != null) {
            value = map.get(key);
        }
        // JSONObject.NULL is mapped to null so every reader treats a JSON null like a missing key.
        if (value == JSONObject.NULL) {
            value = null;
        }
        return value;
    }

    private static double readNumber(Map map, String key) {
        Object value = readValue(map, key);
        // Booleans become 1 or 0 and strings are trimmed and parsed, so " 42 " gives 42.0 while
        // "abc" gives 0; any other type also gives 0.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static Integer getInteger(Map map, String key) {
        Object value = readValue(map, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Casting the double truncates toward zero, so the string "3.9" reads as 3.
        return (int) readNumber(map, key);
    }

    public static Long getLong(Map map, String key) {
        Object value = readValue(map, key);
        // Converting a Number directly keeps a long such as 9007199254740993 exact, which a trip
        // through double would round to ...992.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return (long) readNumber(map, key);
    }

    public static Float getFloat(Map map, String key) {
        return (float) readNumber(map, key);
    }

    public static double getDouble(Map map, String key) {
        return readNumber(map, key);
    }

    public static String getString(Map map, String key) {
        Object value = readValue(map, key);
        return value == null ? null : value.toString();
    }

    public static Map<String, Object> getMap(Map map, String key) {
        Object value = readValue(map, key);
        // Any value that is not a Map gives null rather than a cast error.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static ArrayList<Map<String, Object>> getList(Map map, String key) {
        Object value = readValue(map, key);
        // Only an ArrayList counts; any other List or value gives null.
        return value instanceof ArrayList ? (ArrayList<Map<String, Object>>) value : null;
    }

    public static Object holdValue(Object value) {
        // Converts JSONObject.NULL to null for values read outside these helpers; anything else is
        // returned as is.
        return value == JSONObject.NULL ? null : value;
    }

    // ===== time

    /** Timestamps in milliseconds become seconds; negative ones become 0. */
    public static long normalizeTimestamp(long timestamp) {
        // For example 1500000000000 (milliseconds) becomes 1500000000, while 1500000000 stays
        // under the threshold and is kept.
        if (timestamp > 100000000000L) {
            timestamp = timestamp / 1000;
        }
        return timestamp < 0 ? 0 : timestamp;
    }

    // ===== account rules

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    public static boolean isValidUserName(String userName) {
        return userName != null && USER_NAME_PATTERN.matcher(userName).matches();
    }

    public static boolean isValidUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) && url.length() > 10;
    }

    public static String md5Hex(String text) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps each byte's leading zero, giving 32 hex characters; any failure,
                // including a null text, is printed and null is returned.
                sb.append(String.format("%02x", b));
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** The password never leaves the phone in clear: the server gets its MD5 hex. */
    public static String encodePassword(String password) {
        return password == null ? null : md5Hex(password);
    }

    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        // Gives "en-US" when the default locale has a country and "en" when it has none.
        if (locale.getCountry().length() <= 0) {
            return locale.getLanguage();
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean useChineseMessages() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    // ===== firmware

    /**
     * Compares dotted versions number by number ("1.10" is newer than "1.9"); null counts as
     * older than any version.
     */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            // Two nulls compare equal; otherwise the null side is the older one.
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        // Dots, hyphens and underscores all split parts, so "1.2-3" equals "1.2.3".
        String[] p1 = v1.trim().split("[.\\-_]");
        String[] p2 = v2.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            // A missing part counts as 0, so "1.2" equals "1.2.0" and is older than "1.2.1".
            long n1 = i < p1.length ? parseVersionPart(p1[i]) : 0;
            long n2 = i < p2.length ? parseVersionPart(p2[i]) : 0;
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long parseVersionPart(String part) {
        // Non-digits are dropped, so "3b" reads as 3 and "rc" as 0.
        String digits = part.replaceAll("[^0-9]", "");
        if (digits.length() <= 0) {
            return 0;
        }
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException e) {
            // Digits too long for a long count as the largest value.
            return Long.MAX_VALUE;
        }
    }

    /**
     * A firmware image is its body followed by a 2-byte checksum, the 16-bit sum of the body's
     * bytes (big-endian); the body holds its version string. Both must match.
     */
    public static boolean verifyFirmware(byte[] firmwareData, String version) {
        if (firmwareData == null || firmwareData.length <= 2 || version == null || version.length() <= 0) {
            return false;
        }
        int bodyLength = firmwareData.length - 2;
        int sum = 0;
        for (int i = 0; i < bodyLength; i++) {
            // Masking keeps a 16-bit wraparound sum: body bytes 0xFF and 0x02 sum to 0x0101, which
            // the trailing bytes 0x01 0x01 must match.
            sum = (sum + (firmwareData[i] & 0xff)) & 0xffff;
        }
        int checksum = ((firmwareData[bodyLength] & 0xff) << 8) | (firmwareData[bodyLength + 1] & 0xff);
        if (sum != checksum) {
            DebugLog.debugInfo(TAG, "firmware checksum mismatch");
            return false;
        }
        byte[] versionBytes = version.getBytes();
        // Start positions stop where the version still fits inside the body, so a match never
        // reaches into the checksum bytes.
        for (int i = 0; i + versionBytes.length <= bodyLength; i++) {
            int j = 0;
            while (j < versionBytes.length && firmwareData[i + j] == versionBytes[j]) {
                j++;
            }
            if (j == versionBytes.length) {
                return true;
            }
        }
        DebugLog.debugInfo(TAG, "firmware version %s not found in image", version);
        return false;
    }

    // ===== device type and name rules

    public static void setDeviceType(int type) {
        deviceType = type;
    }

    /** One of ClingSdk.CLING_DEVICE_TYPE_*. */
    public static int getDeviceType() {
        return deviceType;
    }

    /** The word that the band of the given device type carries in its name. */
    public static String getModelKeyword(int type) {
        switch (type) {
            case ClingSdk.CLING_DEVICE_TYPE_WATCH_1:
                return "WATCH";
            case ClingSdk.CLING_DEVICE_TYPE_BAND_1:
                return "BAND";
            case ClingSdk.CLING_DEVICE_TYPE_BAND_2:
                return "BAND2";
            case ClingSdk.CLING_DEVICE_TYPE_BAND_3:
                return "BAND3";
            case ClingSdk.CLING_DEVICE_TYPE_BAND_PACE:
                return "PACE";
            case ClingSdk.CLING_DEVICE_TYPE_WATCH_GOGPS:
                return "GPS WATCH";
            default:
                // Unknown types get a marker such as "TYPE7#".
                return "TYPE" + type + "#";
        }
    }

    /** Band names are "CLING <keyword> <last 4 characters of the cling id>". */
    public static String getDeviceNamePrefix() {
        int type = getDeviceType();
        // Only types from WATCH_1 up to but not including ALL get a keyword, so ALL gives plain
        // "CLING".
        if (type >= ClingSdk.CLING_DEVICE_TYPE_WATCH_1 && type < ClingSdk.CLING_DEVICE_TYPE_ALL) {
            return "CLING " + getModelKeyword(type);
        }
        return "CLING";
    }

    public static String clingIdToDeviceName(String clingId) {
        if (clingId == null || clingId.length() < 4) {
            return clingId;
        }
        // For a BAND_1 device, "00ABCDEF12" becomes "CLING BAND EF12"; null or ids shorter than 4
        // characters are returned unchanged.
        return String.format("%s %s", getDeviceNamePrefix(), clingId.substring(clingId.length() - 4));
    }

    public static boolean isRainflowerDevice() {
        return false;
    }

    public static boolean isNoSkinTempDevice() {
        return getDeviceType() == ClingSdk.CLING_DEVICE_TYPE_BAND_PACE;
    }

    public static boolean isNoSkinTempWatch() {
        return getDeviceType() == ClingSdk.CLING_DEVICE_TYPE_WATCH_GOGPS;
    }

    public static boolean isBpDevice() {
        return false;
    }

    public static boolean isBpWatch() {
        return false;
    }

    public static boolean isNonActivityDevice() {
        return false;
    }

    public static boolean hasVocSensor() {
        return false;
    }

    public static boolean hasUvSensor() {
        return getDeviceType() == ClingSdk.CLING_DEVICE_TYPE_WATCH_GOGPS;
    }

    /** Activity type code stored with the minutes of a sport type. */
    public static int getActType(int sportType) {
        return sportType;
    }

    public static boolean isPhoneTypeOne() {
        return DeviceModel.isSamsung() || DeviceModel.isMx5();
    }

    public static boolean isPhoneTypeTwo() {
        return DeviceModel.isHuaweiOrStf();
    }

    public static boolean isFastPolling() {
        return AppContext.getInstance().debugMode;
    }

    public static void setNotifyType(int type) {
        notifyType = type;
    }

    // ===== day totals and health index computed from the stored minutes

    /** Computes the total of the day containing anyTime from its stored minutes and stores it. */
    public static DayTotalDataModel getDayTotal(long anyTime) {
        ClingDatabase db = ClingDatabase.getInstance();
        long begin = TimeUtils.getDayBeginTime(anyTime);
        // end is begin plus 86399, the day's last second when times are in seconds.
        long end = begin + 86400L - 1;

        DayTotalDataModel total = new DayTotalDataModel();
        total.mDayBeginTime = begin;
        int wakeups = 0;
        // Holds the last nonzero sleep state seen, so awake minutes between sleep and waking do
        // not hide a wakeup: states 2, 0, 1 count one wakeup.
        int prevSleepState = 0;
        for (MinuteData minute : db.getMinuteData(begin, end)) {
            total.mWstepTotal += minute.wSteps;
            total.mRstepTotal += minute.rSteps;
            total.mCaloriesSport += minute.dcalories;
            if (minute.wSteps + minute.rSteps > 0) {
                // Thirty minutes with steps give 1800 seconds of sport time.
                total.mSportsTimeTotal += 60;
            }
            if (minute.sleepState == 1 && prevSleepState >= 2) {
                wakeups++;
            }
            // Minutes with timestamp 0 or sleep state 0 leave the remembered state as it is.
            if (minute.minuteTimeStamp > 0 && minute.sleepState > 0) {
                prevSleepState = minute.sleepState;
            }
        }
        total.mStepTotal = total.mWstepTotal + total.mRstepTotal;
        total.mCaloriesTotal = total.mCaloriesSport + total.mCaloriesMetablism;
        total.mDistanceTotal = db.getDistanceSum(begin, end);
        total.mSleepTotal = db.getSleepSecondsTotal(begin, end);
        total.mHeartRate = db.getAverageHeartRate(begin, end);
        total.mWakeupTimes = wakeups;
        int minutes = db.getMinuteCountOfDay(begin);
        // Skipped when no sleep seconds are stored, leaving the model's own value.
        if (total.mSleepTotal > 0) {
            // Slept minutes times 60 over slept seconds: 420 minutes against 27000 seconds gives
            // 25200 / 27000 = 0.93.
            total.mSleepEfficent = (float) db.getSleepMinutesCount(begin, end) * 60 / total.mSleepTotal;
        }
        // A day with no stored minutes is returned but not saved.
        if (minutes > 0) {
            ArrayList<DayTotalDataModel> list = new ArrayList<DayTotalDataModel>();
            list.add(total);
            db.saveDayTotals(list);
        }
        return total;
    }

    /** The stored total of the day, computed when there is none. */
    public static DayTotalDataModel loadDayTotal(long anyTime) {
        DayTotalDataModel total = ClingDatabase.getInstance().getDayTotal(anyTime);
        if (total == null) {
            // Computing also stores the total when the day has minutes.
            total = getDayTotal(anyTime);
        }
        return total;
    }

    /** Stores the total of the day when it is missing or is today's, which still grows. */
    public static void ensureDayTotal(long anyTime) {
        // Today's total is recomputed on every call because its minutes keep arriving; a past day
        // is computed only when nothing is stored.
        if (TimeUtils.getDayBeginTime(anyTime) >= TimeUtils.getTodayBeginTime()
                || ClingDatabase.getInstance().getDayTotal(anyTime) == null) {
            getDayTotal(anyTime);
        }
    }

    /** The health index of the day containing timestamp, from its stored minutes. */
    public static HealthIndexModel getHealthIndexByTime(long timestamp) {
        UserProfileModel profile = AppContext.getInstance().getProfile();
        // getDayTotal recomputes and stores the day's total rather than reading the stored one.
        DayTotalDataModel total = getDayTotal(timestamp);
        int level = profile.mHealthInfo.level;
        float stepsScore = HealthScoreCalculator.calculateStepsScore(profile, total.mStepTotal);
        // Sleep seconds here and sport seconds below are divided by 60 so the calculator gets
        // minutes.
        float sleepScore = HealthScoreCalculator.calculateSleepScore(profile, total.mSleepTotal / 60f);
        float caloriesScore = HealthScoreCalculator.calculateCaloriesScore(profile, (float) total.mCaloriesTotal);
        float restHrScore = HealthScoreCalculator.calculateRestHrScore(profile, total.mHeartRate);
        float activeScore = HealthScoreCalculator.calculateActiveMinutesScore(level, profile.mGender, profile.mnAge, total.mSportsTimeTotal / 60f);

        HealthIndexModel model = new HealthIndexModel();
        model.mnUserId = profile.mMemberId;
        model.mlTimestamp = total.mDayBeginTime;
        model.mnLevel = level;
        model.mnGender = profile.mGender;
        model.mnAge = profile.mnAge;
        model.mnIndexStep = Math.round(stepsScore);
        model.mnIndexSleep = Math.round(sleepScore);
        model.mnIndexCalories = Math.round(caloriesScore);
        model.mnIndexHeartrate = Math.round(restHrScore);
        // The weighted index takes the unrounded scores, so it can differ from weighting the
        // rounded fields above.
        model.mnHealthIndex = Math.round(HealthScoreCalculator.calculateFlagWeightedScore(profile,
                restHrScore, activeScore, caloriesScore, sleepScore, stepsScore));
        return model;
    }

    /** The share of the index-th score (steps, calories, sleep, resting hr, active minutes). */
    public static int calculateWeightedScore(int index, int weightType, int score) {
        // Indexes outside 0 to 4 give 0.
        if (index < 0 || index >= SCORE_WEIGHTS[0].length) {
            return 0;
        }
        // weightType 1 to 3 picks its row and anything else row 0; a steps score of 80 (index 0)
        // under type 0 gives round(80 * 0.2) = 16.
        float[] weights = SCORE_WEIGHTS[weightType >= 1 && weightType <= 3 ? weightType : 0];
        return Math.round(score * weights[index]);
    }

    public static float getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine great-circle distance on a sphere of the mean Earth radius in metres, so the
        // result is in metres.
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (float) (2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    public static String getAddressText(float lat, float lng) {
        if (lat > 90 || lat < -90 || lng > 180 || lng < -180) {
            return null;
        }
        // Locale.US keeps the dot as decimal separator; coordinates out of range give null
        // instead.
        return String.format(Locale.US, "%.5f,%.5f", lat, lng);
    }

    // ===== notifications inside the app

    public static void notifyProfileChanged() {
        sendBroadcast(ACTION_PROFILE_CHANGED);
    }

    public static void notifyDataUpdated() {
        sendBroadcast(ACTION_DATA_UPDATED);
    }

    private static void sendBroadcast(String action) {
        // Broadcasts are dropped until setAppContext has stored a context.
        if (appContext != null) {
            appContext.sendBroadcast(new Intent(action));
        }
    }

    public static String lookupContactName(String phoneNumber) {
        String name = null;
        if (appContext == null || phoneNumber == null) {
            return name;
        }
        Cursor c = null;
        try {
            // Returns the first matching contact's display name; no context, no number, no match
            // or a failed query gives null.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            c = appContext.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                name = c.getString(0);
            }
        } catch (Exception e) {
            DebugLog.debugInfo(TAG, "contact lookup failed: " + e);
        } finally {
            if (c != null) {
                // Closed in finally so the cursor is released after an exception too.
                c.close();
            }
        }
        return name;
    }

    // ===== storage and images

    public static void register(DbUtilBase table) {
        // Synchronized so registrations from several threads do not interleave on the shared list.
        synchronized (tables) {
            tables.add(table);
        }
    }

    public static String getAppStoragePath() {
        // Without a context the JVM temp directory is used; the trailing separator lets file names
        // be appended directly.
        File dir = appContext != null ? appContext.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return dir.getAbsolutePath() + File.separator;
    }

    public static void saveFile(String path, byte[] data) {
        if (path == null || data == null) {
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Creates missing parent folders; an existing file is overwritten.
            file.getParentFile().mkdirs();
        }
        writeBytes(file, data, false);
    }

    public static void writeLogToFile(int level, long timeMillis, String tag, String msg) {
        // timeMillis is divided by 1000 for the formatter; each entry is appended as one line to
        // clingsdk.log in the storage path.
        String line = String.format(Locale.US, "%s %d %s: %s\n", TimeUtils.formatDateTimeWithSeconds(timeMillis / 1000), level, tag, msg);
        writeBytes(new File(getAppStoragePath() + "clingsdk.log"), line.getBytes(), true);
    }

    private static void writeBytes(File file, byte[] data, boolean append) {
        // try-with-resources closes the stream; write errors are printed, not thrown, so callers
        // get no signal of failure.
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static int scaledSize(int size) {
        if (AppContext.getInstance().displayMetrics != null) {
            // Multiplies by screen density, so 10 at density 2.0 gives 20; without metrics the
            // size is returned unscaled.
            return Math.round(size * AppContext.getInstance().displayMetrics.density);
        }
        return size;
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes at quality 90; null when the bitmap cannot be encoded.
        if (!bitmap.compress(format, 90, out)) {
            return null;
        }
        return out.toByteArray();
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The output is a square of the shorter side.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        // Centres the source: a 200x100 bitmap in a 100 square is drawn at x = -50, cropping 50
        // from each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    public static String getPictureCategory(int type) {
        // Type 0 is "avatar"; every other type is "photo".
        return type == 0 ? "avatar" : "photo";
    }
}
