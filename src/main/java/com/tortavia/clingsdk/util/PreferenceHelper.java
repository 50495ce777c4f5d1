/*
 * Wraps one private SharedPreferences file named "cling" behind a singleton, opening it lazily
 * from ClingUtils.getAppContext. Until a context exists, sharedPreferences stays null: every
 * setter does nothing, every getter returns its default, and the next getInstance tries to open
 * the file again. Many keys are scoped to the current user by adding the member id of AppContext's
 * profile, so a change of profile changes which values are read and written. The class also
 * mirrors the login flag into AppContext.syncing and keeps address/serial pairs for BLE devices,
 * along with upload, sync, check and disk-format times. All writes use commit, which writes
 * synchronously on the calling thread.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class PreferenceHelper {
    private static String tag = "ClingSharedPreferenceUtil";


    /**
     * This field is shared by every instance, and once it is set it is never cleared.
     */
    private static SharedPreferences sharedPreferences = null;
    private static PreferenceHelper instance = null;

    private PreferenceHelper() {
        DebugLog.enableTag(tag);
        initPreferences();
    }

    /**
     * initPreferences runs on every call, so the file is still opened if the app context only
     * becomes available after the instance was created.
     */
    public static synchronized PreferenceHelper getInstance() {
        initPreferences();

        if (instance == null) {
            instance = new PreferenceHelper();
        }

        return instance;
    }

    private static synchronized void initPreferences() {
        if (sharedPreferences == null) {
            Context context = ClingUtils.getAppContext();

            if (context == null)
                return;

            sharedPreferences = context.getSharedPreferences("cling",
                    Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns the last four characters only when the id has five or more. For example, "ABC123456"
     * gives "3456", while a four-character id gives null.
     */
    public String getClingIdSuffix() {
        String clingId = AppContext.getInstance().clingId;
        if (clingId == null) {
            return null;
        } else {
            if (clingId.length() < 5) {
                return null;
            }
            return clingId.substring(clingId.length() - 4);
        }
    }

    /**
     * Because this goes through the suffix, an id shorter than five characters counts as no id.
     */
    public boolean hasClingId() {
        String clingidsfx = getClingIdSuffix();
        return clingidsfx != null;
    }

    public void setString(String key, String value) {
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(key, value).commit();
        }
    }

    public void setLong(String key, long value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            editor.commit();
        }
    }

    public void setInt(String key, int value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }


    public void setBoolean(String key, boolean value) {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Returns null for a missing key, but "" when the preferences file could not be opened.
     */
    public String getString(String key) {
        String str = "";

        if (sharedPreferences != null) {
            str = sharedPreferences.getString(key, null);
        }

        return str;
    }

    public long getLong(String key) {
        long l = 0L;

        if (sharedPreferences != null) {
            l = sharedPreferences.getLong(key, 0L);
        }
        return l;
    }

    public int getInt(String key) {
        int v = 0;

        if (sharedPreferences != null) {
            v = sharedPreferences.getInt(key, 0);
        }
        return v;
    }

    public boolean getBoolean(String key) {
        boolean v = false;

        if (sharedPreferences != null) {
            v = sharedPreferences.getBoolean(key, false);
        }
        return v;
    }

    /**
     * A null token removes the key instead of storing null.
     */
    public void setAccessToken(String accessToken) {
        if (accessToken == null) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("cling_user_access_token_key");
                editor.commit();
            }
            return;
        }
        setString("cling_user_access_token_key", accessToken);
    }

    /**
     * Records the login state in memory and in the preferences
     */
    public void setLoginFlag(boolean flag) {
        // The in-memory flag is updated even when the preferences file is not open.
        AppContext.getInstance().syncing = flag;

        // false is stored by removing the key. Reading it back still gives false, because a
        // missing key defaults to false.
        if (!flag) {
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("cling_login_flag");
                editor.commit();
            }
            return;
        }
        setBoolean("cling_login_flag", flag);

    }

    /**
     * Refreshes AppContext.syncing from the stored flag. With no preferences file it returns false
     * and leaves syncing unchanged.
     */
    public boolean isLoggedIn() {
        if (sharedPreferences == null) {
            return false;
        }
        boolean v = sharedPreferences.getBoolean("cling_login_flag", false);
        AppContext.getInstance().syncing = v;
        return AppContext.getInstance().syncing;
    }

    public void setClingId(String clingId) {
        setString("clingid", clingId);
    }

    /**
     * Builds "prefix_id" with Locale.US so the digits are ASCII. Member 42 gives
     * "lastUploadTime_42". With no profile the id is 0, so every such user shares
     * "lastUploadTime_0".
     */
    private String buildUserKey(String prefix) {
        UserProfileModel profile = AppContext.getInstance().getProfile();
        int id = 0;

        if (profile != null) {
            id = profile.mMemberId;
        }

        return String.format(Locale.US, "%s_%d", prefix, id);
    }

    /*
     * lastUploadTime
     */
    private String getLastUploadTimeKey() {
        return buildUserKey("lastUploadTime");
    }

    /**
     * Only ever moves the time earlier: a value is saved only when it is above 1388505600 and
     * below the stored value. With stored 2000000000, the value 1900000000 is saved and 1000 is
     * ignored. While nothing is stored the old value is 0, so this never saves.
     */
    public void updateLastUploadTime(long newValue) {
        long oldValue = this.getLastUploadTime();

        if (newValue > 1388505600L && newValue < oldValue)
            saveLastUploadTime(newValue);
    }

    /**
     * A time in the future is clamped to the current time in seconds before it is stored.
     */
    public void saveLastUploadTime(long uploadTime) {
        long curTime = TimeUtils.nowSeconds();
        if (uploadTime > curTime) {
            uploadTime = curTime;
        }
        setLong(getLastUploadTimeKey(), uploadTime);
    }

    /**
     * Get the last upload time for the user
     *
     * @return The last upload time in seconds
     */
    public long getLastUploadTime() {
        long l = 0;
        String key = getLastUploadTimeKey();

        if (sharedPreferences != null) {
            try {
                // A value stored as a float under the same key makes getLong throw
                // ClassCastException, so it is read as a float and truncated to a long.
                l = sharedPreferences.getLong(key, 0);
            } catch (ClassCastException e) {
                /* some old data */
                l = (long) sharedPreferences.getFloat(key, 0);
            }
        }
        return l;
    }

    /*
     * lastUploadDayTotalTime
     */
    public void setLastUploadDayTotalTime(long uploadTime) {
        setLong(buildUserKey("lastUploadDayTotalTime"), uploadTime);
    }

    public void updateLastUploadDayTotalTime(long newValue) {
        long oldValue = this.getLastUploadDayTotalTime();

        /* newValue is in seconds, and oldValue is in milliseconds */
        if (newValue > 1388505600L && newValue < (oldValue / 1000))
            setLastUploadDayTotalTime(newValue * 1000);
    }

    public long getLastUploadDayTotalTime() {
        long l = 0;
        String key = buildUserKey("lastUploadDayTotalTime");

        if (sharedPreferences != null) {
            try {
                l = sharedPreferences.getLong(key, 0);
            } catch (ClassCastException e) {
                l = (long) sharedPreferences.getFloat(key, 0);
            }
        }
        return l;
    }

    /*
     * Last upload sport time
     */
    public void setLastUploadSportTime(long uploadTime) {
        setLong(buildUserKey("lastUploadSportTime"), uploadTime);
    }

    public long getLastUploadSportTime() {
        long l = 0;
        String key = buildUserKey("lastUploadSportTime");

        if (sharedPreferences != null) {
            try {
                l = sharedPreferences.getLong(key, 0);
            } catch (ClassCastException e) {
                /* for some old data */
                l = (long) sharedPreferences.getFloat(key, 0);
            }
        }
        return l;
    }

    /**
     * Get the key used for looking up last sync time
     *
     * @return The key used for looking up last sync time
     */
    protected String getLastSyncTimeKey() {
        return buildUserKey("cling_last_sync_time");
    }

    /**
     * Save the last sync time in persistence
     *
     * @param syncTime The last sync time
     */
    public void setLastSyncTime(long syncTime) {
        String key = getLastSyncTimeKey();
        if (key != null) {
            setLong(key, syncTime);
        }
    }

    /**
     * This sets a separate logout key and leaves cling_login_flag as it is.
     */
    public void markLoggedOut() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cling_logout_flag_key", true);
            editor.commit();
        }
    }

    /**
     * Entries are stored as "address,serial". This returns the serial of the first entry whose
     * address part contains targetAddress as a substring. An entry with an empty serial, such as
     * "aa,", splits into a single part and is skipped. HashSet order is unspecified, so when
     * several entries match, the choice among them is not defined.
     */
    public String getBleDeviceAddress(String targetAddress) {
        HashSet<String> ret = null;

        if (sharedPreferences != null)
            ret = (HashSet<String>) sharedPreferences.getStringSet("cling_ble_device_address_key", null);

        if (ret == null)
            return null;

        String result = null;
        for (String address : ret) {
            if (address == null) {
                continue;
            }
            String[] s = address.split(",");
            if (s.length >= 2 && s[0].contains(targetAddress)) {
                if (s[1] != null && s[1].length() > 0) {
                    result = s[1];
                    break;
                }
            }
        }

        return result;
    }

    public void saveBleDeviceAddress(String address, String serial) {
        if (address == null || serial == null)
            return;
        // An address that already has a serial is left unchanged, so a new serial for the same
        // address is not recorded.
        if (getBleDeviceAddress(address) != null)
            return;
        if (sharedPreferences == null)
            return;

        Set<String> storedSet = sharedPreferences.getStringSet("cling_ble_device_address_key", null);

        // a copy: the set that preferences return must not be changed in place
        HashSet<String> baseSet = (storedSet == null) ? new HashSet<String>() : new HashSet<String>(storedSet);

        baseSet.add(address + "," + serial);

        Iterator<String> i = baseSet.iterator();
        while (i.hasNext()) {
            DebugLog.debugInfo(tag, "saved device addr: " + i.next());
        }

        sharedPreferences.edit().putStringSet("cling_ble_device_address_key", baseSet).commit();
    }

    public boolean isLastAddressDirty() {
        return getBoolean("cling_last_address_dirty_key");
    }

    /**
     * Sets the dirty flag together with the address. Nothing in this class clears that flag.
     */
    public void setLastAddress(String address) {
        if (address == null)
            return;
        setString("cling_last_address_key", address);
        setBoolean("cling_last_address_dirty_key", true);
    }

    public String getLastCityName() {
        return getString("cling_last_city_name");
    }

    public String getLastAddress() {
        return getString("cling_last_address_key");
    }


    /**
     * Removes every occurrence of " {}," from the stored text. A null or empty value is returned
     * as it is.
     */
    public String getLastAbbrAddress() {
        String address = getString("cling_last_abbr_address_key");
        if (address == null || address.length() <= 0)
            return address;
        address = address.replace(" {},", "");
        return address;
    }

    /**
     * The default of 1000 lies outside the valid range of degrees, so callers can tell it apart
     * from a real coordinate. The longitude getter below does the same.
     */
    public float getLastUserLatitude() {
        if (sharedPreferences == null)
            return 1000;
        return sharedPreferences.getFloat("lastUserLatitude", 1000);
    }

    public float getLastUserLongitude() {
        if (sharedPreferences == null)
            return 1000;
        return sharedPreferences.getFloat("lastUserLongitude", 1000);
    }

    /**
     * "SD card" gives "cling_last_disk_format_key_SD_card". A null or empty type uses the base
     * key.
     */
    private String buildDiskFormatKey(String diskType) {
        String ret = null;

        if (diskType != null && diskType.length() > 0) {
            ret = "cling_last_disk_format_key_" + diskType.replace(" ", "_");
        } else {
            ret = "cling_last_disk_format_key";
        }

        return ret;
    }

    public void setLastDiskFormatTime(String diskType) {
        setLong(buildDiskFormatKey(diskType), TimeUtils.nowSeconds());
    }

    /**
     * Returns the result of TimeUtils.isSameDay between the stored format time and now. A type
     * that was never set reads as 0.
     */
    public boolean isDiskFormatExpired(String diskType) {
        return TimeUtils.isSameDay(getLong(buildDiskFormatKey(diskType)), TimeUtils.nowSeconds());
    }


    private String getDisconnectCountKey() {
        // The clingId is appended with no separator. A null id adds the text "null", as Java
        // string concatenation does.
        return "cling_disconnect_count_key" + AppContext.getInstance().clingId;
    }

    /**
     * A missing key reads as 0, so the first call stores 1.
     */
    public void incrementDisconnectCount() {
        String key = getDisconnectCountKey();
        int count = getInt(key);
        count++;
        setInt(key, count);
    }

    public int getSleepReminderBedtime() {
        int time = getInt(buildUserKey("sleepreminderweekday_leadbedtime_Key"));
        return time;
    }

    public int getSleepReminderWakeupTime() {
        int time = getInt(buildUserKey("sleepreminderweekday_leadwakeuptime_Key"));
        return time;
    }

    /**
     * Returns 5 when no value is stored or the preferences file is not open. getBubbleRunTime
     * below does the same.
     */
    public int getBubbleWalkTime() {
        int defaultInterval = 5;
        String key = buildUserKey("bubble_set_walk_time");
        int walkInterval = defaultInterval;

        if (sharedPreferences != null)
            walkInterval = sharedPreferences.getInt(key, defaultInterval);

        return walkInterval;
    }

    public int getBubbleRunTime() {
        int defaultInterval = 5;
        String key = buildUserKey("bubble_set_run_time");
        int runInterval = defaultInterval;

        if (sharedPreferences != null)
            runInterval = sharedPreferences.getInt(key, defaultInterval);

        return runInterval;
    }

    public void setLastUsedServerDomain(String domain) {
        setString("com.tortavia.cling.clingsdk.util.ClingSharedPReferenceUtil.last_used_server_domain", domain);
    }

    /**
     * Adds a trailing "/" so that "api.example" becomes "api.example/". A null or empty domain is
     * returned as it is.
     */
    public String getLastUsedServerDomain() {
        String domain = getString("com.tortavia.cling.clingsdk.util.ClingSharedPReferenceUtil.last_used_server_domain");
        if (!TextUtils.isEmpty(domain) && !domain.endsWith("/")) {
            domain = domain + "/";
        }
        return domain;
    }

    public void setCheckSdkSuccessTime(long lastCheckSdkTime) {
        String key = buildUserKey("check_sdk_success_time");
        if (!TextUtils.isEmpty(key))
            setLong(key, lastCheckSdkTime);
    }

    public long getCheckSdkSuccessTime() {
        String key = buildUserKey("check_sdk_success_time");
        if (this.sharedPreferences != null) {
            // The same stored value is read twice: once for the log line and once for the return
            // value.
            DebugLog.debugInfo(tag, "lastCheckSdkSuccessTime" + this.sharedPreferences.getLong(key, 0));
            return this.sharedPreferences.getLong(key, 0);
        } else
            return 0;
    }

    public long getEphemerisLastUpdateTime() {
        String key = buildUserKey("com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.ephemeris_last_update_timestamp");
        return getLong(key);
    }

    public void setEphemerisLastUpdateTime(long lastUpdateTime) {
        String key = buildUserKey("com.tortavia.clingsdk.util.ClingSharedPreferenceUtil.ephemeris_last_update_timestamp");
        setLong(key, lastUpdateTime);
    }
}
