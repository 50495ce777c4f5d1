/*
 * Holds one user's profile, made of body measurements, social counters, privacy flags, app sync
 * settings, device settings and sleep/display settings, as public fields that callers read and
 * write directly. The fields are filled from a server-style key/value map in setProfileWithMap,
 * from a PERIPHERAL_USER_PROFILE struct, or from explicit constructor arguments. While parsing,
 * missing or out-of-range numbers are replaced with fallback values and the alarm thresholds are
 * clamped, so later code can rely on those ranges. A bitmask of health-index metrics is kept
 * twice: mlOriginalHealthIndexBits is the stored selection, and mlHealthIndexBits is a view of it
 * in which updateHealthBits clears the metrics the current device cannot provide.
 * UserProfileCfg.toUploadMap turns the sleep/display settings back into a map under the same
 * "pace_cfg" key that parsing reads.
 */
package com.tortavia.clingsdk.model;

import android.util.Log;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The inherited fields (mMemberId, mStepLength, mnRunLength, mnUnitType, mnHrAlarmRate and so on)
 * are written directly by the constructors and by setProfileWithMap below.
 */
public class UserProfileModel extends UserProfile implements Cloneable {
    private static final String TAG = UserProfileModel.class.getSimpleName();
    /**
     * Relationship values of the friend/verification model, compared against mnRelationship by
     * isMyself, isFriend and isFollowed.
     */
    public static final int USER_RELATIONSHIP_TYPE_MYSELF = 0;
    public static final int USER_RELATIONSHIP_TYPE_FRIEND = 1;
    public static final int USER_RELATIONSHIP_TYPE_NEED_MY_VERIFICATION = 2;
    public static final int USER_RELATIONSHIP_TYPE_WAITING_VERIFICATION = 3;
    public static final int USER_RELATIONSHIP_TYPE_NOT_FRIEND = 4;

    // relationship types of the follow/fan model
    public static final int USER_RELATIONSHIP_TYPE_BOTH = 1;// 我跟她互为好友
    /**
     * The follow/fan values 1 to 4 are the same numbers as FRIEND, NEED_MY_VERIFICATION,
     * WAITING_VERIFICATION and NOT_FRIEND, so an int such as 3 matches both WAITING_VERIFICATION
     * and FOLLOWED, and isFollowed tests values from both sets.
     */
    public static final int USER_RELATIONSHIP_TYPE_FOLLOWER = 2;// 我是她的粉丝
    public static final int USER_RELATIONSHIP_TYPE_FOLLOWED = 3;// 我是她的关注
    public static final int USER_RELATIONSHIP_TYPE_NO_RELATIONSHIP = 4;// 我和她没有关系

    /**
     * Each metric owns one bit of a long mask; the eleven bits run from 0x1 up to 0x400.
     */
    public static final long HEALTH_INDEX_CALCULATION_BIT_STEP = 0x1;
    public static final long HEALTH_INDEX_CALCULATION_BIT_CALORIES = 0x2;
    public static final long HEALTH_INDEX_CALCULATION_BIT_SLEEP = 0x4;
    public static final long HEALTH_INDEX_CALCULATION_BIT_HR = 0x8;
    public static final long HEALTH_INDEX_CALCULATION_BIT_SKINTEMP = 0x10;
    public static final long HEALTH_INDEX_CALCULATION_BIT_DISTANCE = 0x20;
    public static final long HEALTH_INDEX_CALCULATION_BIT_UV = 0x40;
    public static final long HEALTH_INDEX_CALCULATION_BIT_VOC = 0x80;
    public static final long HEALTH_INDEX_CALCULATION_BIT_TRACK = 0x100;
    public static final long HEALTH_INDEX_CALCULATION_BIT_ME = 0x200;
    public static final long HEALTH_INDEX_CALCULATION_BIT_BP = 0x400;

    /**
     * 0x1F is 1+2+4+8+16, which covers the five bits STEP, CALORIES, SLEEP, HR and SKINTEMP.
     */
    public static final long HEALTH_INDEX_CALCULATION_BIT_TOTAL = 0x1F;
    /**
     * 0x7FF sets all eleven metric bits. It is the default mask and also the fallback when the
     * "hib" value has none of these bits set.
     */
    public static final long HEALTH_INDEX_BIT_TOTAL = 0x7FF;
    /**
     * The OR gives 0x1+0x2+0x4+0x20+0x100+0x200 = 0x327, leaving out HR, SKINTEMP, UV, VOC and BP.
     */
    public static final long HEALTH_INDEX_CALCULATION_BIT_RAINFLOWER =
            HEALTH_INDEX_CALCULATION_BIT_STEP | HEALTH_INDEX_CALCULATION_BIT_CALORIES
            | HEALTH_INDEX_CALCULATION_BIT_SLEEP | HEALTH_INDEX_CALCULATION_BIT_DISTANCE
            | HEALTH_INDEX_CALCULATION_BIT_TRACK | HEALTH_INDEX_CALCULATION_BIT_ME;
    /**
     * These are not final. TagAppConfiguration and AppCfgSync read them only when constructed, so
     * changing them affects only objects created afterwards.
     */
    public static int DEFAULT_TRINKET_ALARM_TIMEOUT = 300;
    public static int DEFAULT_SYNC_PEROID = 7200;
    /**
     * Stays -1 until an age comes from the map's "age"/"birthdate" keys or from the peripheral
     * profile.
     */
    public int mnAge = -1;
    public int mnLevel;
    public int mnPoints;
    public int mnSteps;
    /**
     * Defaults to 0, which equals USER_RELATIONSHIP_TYPE_MYSELF, so a model that has not been
     * parsed counts as the user's own profile in isMyself.
     */
    public int mnRelationship;
    public int mnDistance;

    public float mfLatitude;
    public float mfLongitude;
    public String mstrVerify;
    /**
     * Read from the map's "id" key, separate from the member id, which comes from "userid".
     */
    public int mFriendRequestId;

    public int mnCheckRank = 0;
    public int mnCheckParam = 0;
    public int mnCheckIsJoinedIn = 0;

    /**
     * -1 until setProfileWithMap reads "isgroup".
     */
    public int mnIsGroup = -1;

    public long mlLstSyncTime=0;

    /**
     * An inner class, so it can only be created through an enclosing UserProfileModel. Its four
     * flags come from the "privacy" sub-map.
     */
    public class TagPrivacy implements Cloneable {
        public int mOpentodaysteps;
        public int mOpentodayhearttemp;
        public int mOpentodaysportsleep;
        public int mAutoposthealthtotal;

        @Override
        public TagPrivacy clone() throws CloneNotSupportedException {
            // All fields are ints, so the field copy made by super.clone() gives a fully
            // independent object.
            return (TagPrivacy) super.clone();
        }
    }

    public TagPrivacy mTagPrivacy = new TagPrivacy();

    /**
     * Hour window and sync period for app sync. nBeginTime and nEndTime hold hours 0 to 23 taken
     * from the first two characters of the "btime"/"etime" strings.
     */
    public class AppCfgSync implements Cloneable {
        public boolean bSyncIntervalEnable;
        public int nBeginTime;
        public int nEndTime;
        public int nSyncPeriod;

        public AppCfgSync() {
            // The default comes from the static value at construction time. setProfileWithMap
            // overwrites it with "sp" whenever a "sync" map is present.
            nSyncPeriod = DEFAULT_SYNC_PEROID;
        }

        @Override
        public AppCfgSync clone() throws CloneNotSupportedException {
            return (AppCfgSync) super.clone();
        }
    }

    public class TagAppConfiguration implements Cloneable {
        public int bDynamicBg;
        public int bWifiOnlyForBg;
        public int bStreamingEnOnFG;

        /**
         * Starts from the static default and is replaced by the "tto" value when "appcfg" is
         * parsed.
         */
        public int nTrinketTimeout = DEFAULT_TRINKET_ALARM_TIMEOUT;

        public AppCfgSync appCfgSync = new AppCfgSync();

        @Override
        public TagAppConfiguration clone() throws CloneNotSupportedException {
            // After super.clone() the copy still shares the same AppCfgSync object.
            TagAppConfiguration object = (TagAppConfiguration) super.clone();
            // Giving the copy its own AppCfgSync keeps edits to its sync settings from changing
            // the original.
            object.appCfgSync = object.appCfgSync.clone();
            return object;
        }
    }

    public TagAppConfiguration mTagAppConfiguration = new TagAppConfiguration();

    /**
     * A static nested holder. Nothing here creates one, so mTagExtInfo stays null until a caller
     * assigns it.
     */
    public static class TagExtInfo {
        public int nUserId;
        public long lSignupTime;
        public long lLastUpdateTime;

        public int nTotalwsteps;
        public int nTotalrsteps;
        public int nUsedays;
        public int nTotalSteps;
        public int nTotoalDistance;

        public TagExtInfo() {

        }

        public TagExtInfo(Map<String, Object> map) {
            setContentWithMap(map);
        }

        /**
         * The map must be non-null and is expected to carry a nested "data" map. Every value is
         * read from that inner map, not from the map passed in.
         */
        public void setContentWithMap(Map<String, Object> map) {
            Map<String, Object> mapObj = (Map<String, Object>) map.get("data");
            nUsedays = ClingUtils.getInteger(mapObj, "usedays");
            nTotalSteps = ClingUtils.getInteger(mapObj, "totalsteps");
            nTotoalDistance = ClingUtils.getInteger(mapObj, "totoaldistance");

            nUserId = ClingUtils.getInteger(mapObj, "userid");
            lSignupTime = ClingUtils.getLong(mapObj, "signuptime");
            lLastUpdateTime = ClingUtils.getLong(mapObj, "lastupdatetime");

            nTotalwsteps = ClingUtils.getInteger(mapObj, "totalwsteps");
            nTotalrsteps = ClingUtils.getInteger(mapObj, "totalrsteps");
        }
    }

    public TagExtInfo mTagExtInfo = null;


    /**
     * Score and day counts per level, read from the "health" map keys. The peripheral constructor
     * sets only level.
     */
    public class HealthInfo {
        public int level;
        public int entry;
        public int basic;
        public int active;
        public int prof;
        public int total;

        public int entrydays;
        public int basicdays;
        public int activedays;
        public int profdays;

        public HealthInfo() {

        }

        public HealthInfo(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            // A null map leaves every field unchanged, so a response without "health" keeps
            // earlier values, and HealthInfo(null) gives all zeros.
            if (null != map) {
                this.level = ClingUtils.getInteger(map, "clevel");

                this.entry = ClingUtils.getInteger(map, "begScore");
                this.basic = ClingUtils.getInteger(map, "norScore");
                this.active = ClingUtils.getInteger(map, "actScore");
                this.prof = ClingUtils.getInteger(map, "hdScore");
                this.total = ClingUtils.getInteger(map, "totalScore");

                this.entrydays = ClingUtils.getInteger(map, "begDay");
                this.basicdays = ClingUtils.getInteger(map, "norDay");
                this.activedays = ClingUtils.getInteger(map, "actDay");
                this.profdays = ClingUtils.getInteger(map, "hdDay");

            }
        }
    }

    public HealthInfo mHealthInfo = new HealthInfo();

    public DeviceNotification mTagDevicePush = new DeviceNotification();

    public DeviceConfiguration mTagDeviceCFG = new DeviceConfiguration();

    /**
     * Sleep-reminder and display settings exchanged under the "pace_cfg" key. A plain field copy
     * is enough to clone it because it holds only primitives and a String.
     */
    public static class UserProfileCfg implements Cloneable {
        public String mstrNickNm;
        public int mnDisplayOrientation;
        /**
         * setContentWithMap can only switch this to true, never back to false, within the same
         * object.
         */
        public boolean mbIsSleepEnable = false;

        public int mnSleepAlarmDayofWeek;
        public int mnBedHr;
        public int mnBedMin;
        public int mnWakeupHr;
        public int mnWakeupMin;
        public int mnScreenDisplayOption;
        public int mnTouchVirbration;
        /**
         * Stays 1 until "auto_outdoor_rstride" is read.
         */
        public int mnAutoOutdoorRStride = 1;

        public int mnDailyGoal;
        public int mnTrainingDisplayOption;

        public int mnLeadBedTime;

        public int mnLeadWakeupTime;

        public UserProfileCfg() {

        }

        public void setContentWithMap(Map<String, Object> map) {
            if (null != map) {
                mstrNickNm = ClingUtils.getString(map, "name");
                mnDisplayOrientation = ClingUtils.getInteger(map, "screen");
                // The 0x80 bit of week_choice is the sleep-enable flag. For example, 0x81 sets
                // mbIsSleepEnable to true and mnSleepAlarmDayofWeek keeps the whole value 0x81,
                // bit included.
                mnSleepAlarmDayofWeek = (int) ClingUtils.getLong(map, "week_choice").longValue();
                if ((mnSleepAlarmDayofWeek & 0x80) > 0) {
                    mbIsSleepEnable = true;
                }
                mnBedHr = ClingUtils.getInteger(map, "sleep_hour_b");
                // Only values outside 0 to 24 are replaced. For example, 25 or -1 becomes 23,
                // while 24 is kept.
                if (mnBedHr > 24 || mnBedHr < 0) {
                    mnBedHr = 23;
                }

                mnBedMin = ClingUtils.getInteger(map, "sleep_min_b");
                // Minutes outside 0 to 60 fall back to 0; 60 itself is kept.
                if (mnBedMin > 60 || mnBedMin < 0) {
                    mnBedMin = 0;
                }

                mnWakeupHr = ClingUtils.getInteger(map, "sleep_hour_e");
                // Wake-up hours outside 0 to 24 fall back to 6.
                if (mnWakeupHr > 24 || mnWakeupHr < 0) {
                    mnWakeupHr = 6;
                }

                mnWakeupMin = ClingUtils.getInteger(map, "sleep_min_e");
                if (mnWakeupMin > 60 || mnWakeupMin < 0) {
                    mnWakeupMin = 0;
                }

                mnScreenDisplayOption = (int) ClingUtils.getLong(map, "page").longValue();
                mnTouchVirbration = ClingUtils.getInteger(map, "touch_vibration");
                mnAutoOutdoorRStride = ClingUtils.getInteger(map, "auto_outdoor_rstride");
                mnTrainingDisplayOption = ClingUtils.getInteger(map, "run_page");

                // The lead times come from local preferences, not from the map, so every parse
                // reloads them from PreferenceHelper. toUploadMap does not send them.
                mnLeadBedTime = PreferenceHelper.getInstance().getSleepReminderBedtime();
                mnLeadWakeupTime = PreferenceHelper.getInstance().getSleepReminderWakeupTime();
            }
        }

        public UserProfileCfg(Map<String, Object> map) {
            setContentWithMap(map);
        }

        @Override
        public UserProfileCfg clone() throws CloneNotSupportedException {
            return (UserProfileCfg) super.clone();
        }

        /**
         * Only the fields that setContentWithMap reads from the map are sent, except that
         * mnDailyGoal is not sent. The enable flag travels as bit 0x80 inside week_choice rather
         * than as mbIsSleepEnable.
         */
        public Map<String, Object> toUploadMap() {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("name", this.mstrNickNm);
            map.put("screen", this.mnDisplayOrientation);
            map.put("touch_vibration", this.mnTouchVirbration);
            map.put("auto_outdoor_rstride", this.mnAutoOutdoorRStride);
            map.put("page", this.mnScreenDisplayOption);
            map.put("run_page", this.mnTrainingDisplayOption);
            // -1 is written back to the field as 0x7F, so calling toUploadMap changes this object.
            if (mnSleepAlarmDayofWeek == -1) {
                mnSleepAlarmDayofWeek = 0x7F;
            }
            map.put("week_choice", this.mnSleepAlarmDayofWeek);
            map.put("sleep_hour_b", this.mnBedHr);
            map.put("sleep_min_b", this.mnBedMin);
            map.put("sleep_hour_e", this.mnWakeupHr);
            map.put("sleep_min_e", this.mnWakeupMin);
            // Wrapping the map under "pace_cfg" matches the key setProfileWithMap looks up when
            // reading it back.
            Map<String, Object> mapparent = new HashMap<String, Object>();
            mapparent.put("pace_cfg", map);
            return mapparent;
        }
    }

    /**
     * Null until the peripheral constructor creates it or setProfileWithMap finds a "pace_cfg"
     * map.
     */
    public UserProfileCfg mUPCfg;

    public int mnEnableFollow;
    public int mnFollowCount;
    public int mnFanCount;
    public int mnArticleCount;
    /**
     * mlHealthIndexBits is the device-filtered view, recomputed from mlOriginalHealthIndexBits by
     * updateHealthBits. Both start with all eleven bits set.
     */
    public long mlHealthIndexBits = HEALTH_INDEX_BIT_TOTAL;

    public long mlOriginalHealthIndexBits = HEALTH_INDEX_BIT_TOTAL;

    public int mnBothFollowAndFan;
    public int mnFollow;

    /**
     * Default 1; "checkmission" overwrites it on every parse.
     */
    public int mnIsCheckMission = 1;
    public int mnTotalSteps;
    public int mnTotalDistance;
    public int mnUseDays;
    public long mlSignupTime;

    /**
     * The defaults sit inside the clamp ranges applied on parse: 1000 to 10000 for calories and
     * 10000 to 30000 for steps.
     */
    public int calAlarmValue = 1300;
    public int calAlarmEn = 0;
    public int stepAlarmValue = 10000;
    public int stepAlarmEn = 1;

    /**
     * Copies the arguments only. It neither applies the Rainflower mask nor creates mUPCfg, so the
     * health bits stay at 0x7FF and mUPCfg stays null.
     */
    public UserProfileModel(
            int nUserId,
            String strUserName,
            String strEmail,
            String strNickName,
            String strSign,
            String strPhone,
            float fHeight,
            float fWeight,
            String strAvatar,
            int nGender,
            float fStrideLength,
            String strDatelocal,
            String strLocation,
            String strProvince,
            String strCity,
            String strIndustry,
            String strCareer,
            String strBirthDay,
            int nStrideRunLength) {

        this.mMemberId = nUserId;
        this.mMemberName = strUserName;
        this.mMemberEmail = strEmail;
        this.mMemberNickName = strNickName;
        this.mMemberSign = strSign;
        this.mMemberPhone = strPhone;
        this.mMemberHight = fHeight;
        this.mMemberWeight = fWeight;
        this.mAvatar = strAvatar;
        this.mGender = nGender;
        this.mStepLength = fStrideLength;

        this.mDatelocal = strDatelocal;
        this.mLocation = strLocation;
        this.mProvince = strProvince;
        this.mCity = strCity;
        this.mIndustry = strIndustry;
        this.mCareer = strCareer;
        this.mBirthday = strBirthDay;

        this.mnRunLength = nStrideRunLength;
    }

    public UserProfileModel() {
        // On a Rainflower device the view becomes 0x327 while mlOriginalHealthIndexBits stays
        // 0x7FF. A later updateHealthBits recomputes the view from the original.
        if (ClingUtils.isRainflowerDevice()){
            mlHealthIndexBits = HEALTH_INDEX_CALCULATION_BIT_RAINFLOWER;
        }
    }

    /**
     * Copies a peripheral profile. A null argument leaves every field at its default and is only
     * logged.
     */
    public UserProfileModel(PERIPHERAL_USER_PROFILE peripheralProfile) {
        if (null != peripheralProfile) {
            mMemberHight = peripheralProfile.height_in_cm;
            mMemberWeight = peripheralProfile.weight_in_kg;
            mStepLength = peripheralProfile.stride_length_in_cm;
            mnRunLength = peripheralProfile.stride_length_run_in_cm;
            mnStepRateForRunLength = peripheralProfile.stepRateForRunLength;
            mnUnitType = peripheralProfile.units_type;
            // mUPCfg is created here so the nickname, sleep and display values have somewhere to
            // go.
            if (null == mUPCfg) {
                mUPCfg = new UserProfileCfg();
            }
            if (null != mUPCfg) {
                mUPCfg.mstrNickNm = peripheralProfile.nickname;
                mUPCfg.mnDisplayOrientation = peripheralProfile.clock_orientation;
                mUPCfg.mnSleepAlarmDayofWeek = peripheralProfile.sleep_alarm_day_of_week;
                mUPCfg.mnBedHr = peripheralProfile.bed_hr;
                mUPCfg.mnBedMin = peripheralProfile.bed_min;
                mUPCfg.mnWakeupHr = peripheralProfile.wakeup_hr;
                mUPCfg.mnWakeupMin = peripheralProfile.wakeup_min;
                mUPCfg.mnScreenDisplayOption = peripheralProfile.screen_display_option;
                mUPCfg.mnTouchVirbration = peripheralProfile.touch_virbration;
                mUPCfg.mnDailyGoal = peripheralProfile.daily_goal;
                mUPCfg.mnTrainingDisplayOption = peripheralProfile.training_display_option;
                // Age is set inside the configuration block even though it is a field of this
                // class.
                mnAge = peripheralProfile.age;
            }
            mGender = peripheralProfile.sex;
            mnRunIndoorLength = peripheralProfile.stride_length_run_indoor_in_cm;
            mnHrAlarmRate = peripheralProfile.hr_alarm_rate;
            mnPaceAlarmZone = peripheralProfile.pace_alarm_zone;
            calAlarmEn = peripheralProfile.calAlarmEn;
            calAlarmValue = peripheralProfile.calAlarmValue;
            // Clamps to 1000 to 10000. For example, 800 becomes 1000 and 12000 becomes 10000.
            if(calAlarmValue < 1000){
                calAlarmValue = 1000;
            }else if(calAlarmValue > 10000){
                calAlarmValue = 10000;
            }
            stepAlarmEn = peripheralProfile.stepAlarmEn;
            stepAlarmValue = peripheralProfile.stepAlarmValue;
            // Clamps to 10000 to 30000. For example, 5000 becomes 10000 and 40000 becomes 30000.
            if(stepAlarmValue < 10000){
                stepAlarmValue = 10000;
            }else if(stepAlarmValue > 30000){
                stepAlarmValue = 30000;
            }
            if (null == mHealthInfo) {
                mHealthInfo = new HealthInfo();
            }
            // Only the level is copied; the other HealthInfo scores keep their current values.
            mHealthInfo.level = peripheralProfile.healthinfolevel;
        }
        // Logged on every call, including when the argument was null.
        DebugLog.debugInfo(TAG, "entered");
        DebugLog.debugInfo(TAG, "pup is: " + peripheralProfile);
    }

    // Health index bits that the current device type cannot provide
    public long getDeviceHiddenBits() {
        // The device-type checks form an else-if chain, so only the first matching type adds its
        // bits. The sensor and BP checks that follow are applied independently of it.
        long lHiddenBits = 0;
        if (ClingUtils.isRainflowerDevice()) {
            // Rainflower devices hide HR and skin temperature, which matches their absence from
            // HEALTH_INDEX_CALCULATION_BIT_RAINFLOWER.
            lHiddenBits |= (HEALTH_INDEX_CALCULATION_BIT_SKINTEMP | HEALTH_INDEX_CALCULATION_BIT_HR);
        } else if (ClingUtils.isNoSkinTempDevice() || ClingUtils.isBpDevice() || ClingUtils.isBpWatch() || ClingUtils.isNoSkinTempWatch()) {
            lHiddenBits |= HEALTH_INDEX_CALCULATION_BIT_SKINTEMP;
        } else if (ClingUtils.isNonActivityDevice()) {
            lHiddenBits |= (HEALTH_INDEX_CALCULATION_BIT_HR | HEALTH_INDEX_CALCULATION_BIT_SKINTEMP
                    | HEALTH_INDEX_CALCULATION_BIT_CALORIES | HEALTH_INDEX_CALCULATION_BIT_STEP
                    | HEALTH_INDEX_CALCULATION_BIT_SLEEP | HEALTH_INDEX_CALCULATION_BIT_DISTANCE);
        }

        if (!ClingUtils.hasVocSensor()) {
            lHiddenBits |= HEALTH_INDEX_CALCULATION_BIT_VOC;
        }

        if (!ClingUtils.hasUvSensor()) {
            lHiddenBits |= HEALTH_INDEX_CALCULATION_BIT_UV;
        }

        // BP stays visible only on BP devices and BP watches.
        if (!(ClingUtils.isBpDevice() || ClingUtils.isBpWatch())) {
            lHiddenBits |= HEALTH_INDEX_CALCULATION_BIT_BP;
        }

        return lHiddenBits;
    }

    /**
     * Always starts again from the original mask, so repeated calls give the same result and a
     * change of device can bring bits back. Example: on a Rainflower device without VOC, UV or BP,
     * the hidden bits are 0x18|0x80|0x40|0x400 = 0x4D8, and 0x7FF & ~0x4D8 = 0x327.
     */
    public void updateHealthBits() {
        mlHealthIndexBits = mlOriginalHealthIndexBits;

        long lHiddenBits = getDeviceHiddenBits();

        mlHealthIndexBits &= (~lHiddenBits);
    }

    // keeps the hidden bits of the original value and adds the given bits
    public long updateOriginalHealthBits(long lBits) {
        // The result is only returned; neither mask field is assigned. Example: original 0x7FF,
        // hidden 0x4D8 and lBits 0x3 give 0x4D8|0x3 = 0x4DB.
        long lTotalHiddenBits = getDeviceHiddenBits();

        lBits = ((mlOriginalHealthIndexBits & lTotalHiddenBits) | lBits);
        return lBits;
    }

    public UserProfileModel(UserProfileModel userProfile) {
        setProfile(userProfile);
    }

    @Override
    public void setProfile(UserProfileModel userProfile){

    }

    /**
     * Parses the map through setProfileWithMap. The Rainflower mask of the no-argument constructor
     * is not applied, so the health bits come from "hib".
     */
    public UserProfileModel(Map<String, Object> map) {
        super();
        DebugLog.debugInfo(TAG, "entered");
        setProfileWithMap(map);
    }

    @Override
    public  void setProfileWithMap(Map<String, Object> map) {
        if (null != map) {

            // Every key is read with the ClingUtils getters. The sub-maps privacy, device_cfg,
            // appcfg and pace_cfg change the current values only when present.
            mFriendRequestId = ClingUtils.getInteger(map, "id");
            mMemberId = ClingUtils.getInteger(map, "userid");

            // The name is always cleared to an empty string; no map key supplies it.
            mMemberName = "";
            mMemberEmail = ClingUtils.getString(map, "email");

            mMemberNickName = ClingUtils.getString(map, "nickname");
            mMemberSign = ClingUtils.getString(map, "signature");

            mMemberPhone = ClingUtils.getString(map, "phone");
            mstrBindPhone = ClingUtils.getString(map, "bindphone");
            mMemberHight = ClingUtils.getFloat(map, "height");
            mMemberWeight = ClingUtils.getFloat(map, "weight");

            mAvatar = ClingUtils.getString(map, "avatar");
            mGender = ClingUtils.getInteger(map, "gender");
            mStepLength = ClingUtils.getFloat(map, "stridelength");
            // Fallbacks for small values: stride under 10 becomes 75, run length under 10 becomes
            // 105, indoor run length under 10 becomes 100, step rate under 50 becomes 172, and
            // heart-rate alarm under 10 becomes 90.
            if (mStepLength < 10) {
                mStepLength = 75;
            }
            mnRunLength = ClingUtils.getInteger(map, "runlength");
            if (mnRunLength < 10) {
                mnRunLength = 105;
            }
            mnRunIndoorLength = ClingUtils.getInteger(map, "runindoorlen");
            if (mnRunIndoorLength < 10) {
                mnRunIndoorLength = 100;
            }

            mnStepRateForRunLength = ClingUtils.getInteger(map, "runsteprate");
            if (mnStepRateForRunLength < 50) {
                mnStepRateForRunLength = 172;
            }
            mnHrAlarmRate = ClingUtils.getInteger(map, "hralarm");
            if (mnHrAlarmRate < 10) {
                mnHrAlarmRate = 90;
            }

            // Stored as read, with no fallback.
            mnHrAlarmValue = ClingUtils.getInteger(map, "hralarmvalue");

            mnPaceAlarmZone = ClingUtils.getInteger(map, "pcalarm");
            // Only an exact 0 is replaced; negative values are kept.
            if (mnPaceAlarmZone == 0) {
                mnPaceAlarmZone = 134;
            }
            calAlarmEn = ClingUtils.getInteger(map, "calmen");
            calAlarmValue = ClingUtils.getInteger(map, "calmv");
            // The same clamps as the peripheral constructor: calories 1000 to 10000, steps 10000
            // to 30000.
            if(calAlarmValue < 1000){
                calAlarmValue = 1000;
            }else if(calAlarmValue > 10000){
                calAlarmValue = 10000;
            }
            stepAlarmEn = ClingUtils.getInteger(map, "salmen");
            stepAlarmValue = ClingUtils.getInteger(map, "salmv");
            if(stepAlarmValue <10000){
                stepAlarmValue = 10000;

            }else if(stepAlarmValue > 30000){
                stepAlarmValue = 30000;
            }

            mDatelocal = ClingUtils.getString(map, "datelocal");
            mLocation = ClingUtils.getString(map, "location");
            mProvince = ClingUtils.getString(map, "province");
            mCity = ClingUtils.getString(map, "city");
            mIndustry = ClingUtils.getString(map, "industry");
            mCareer = ClingUtils.getString(map, "career");
            mBirthday = ClingUtils.getString(map, "birthdate");
            mnAge = ClingUtils.getInteger(map, "age");
            // A non-null birthdate takes precedence, and the age is recomputed from it, replacing
            // the "age" value.
            if(mBirthday != null){
                mnAge = TimeUtils.getAgeInYears(mBirthday);
            }

            mnLevel = ClingUtils.getInteger(map, "level2");
            mnPoints = ClingUtils.getInteger(map, "points");
            mnSteps = ClingUtils.getInteger(map, "steps");

            mnRelationship = ClingUtils.getInteger(map, "relationship");

            mnDistance = ClingUtils.getInteger(map, "distance");

            mfLatitude = ClingUtils.getFloat(map, "lat");
            mfLongitude = ClingUtils.getFloat(map, "lng");
            mstrVerify = ClingUtils.getString(map, "verify");

            mlOriginalHealthIndexBits = ClingUtils.getLong(map, "hib");
            // A value with no bit inside 0x7FF, such as 0 or 0x800, falls back to all metrics.
            if ((mlOriginalHealthIndexBits & HEALTH_INDEX_BIT_TOTAL) == 0) {
                mlOriginalHealthIndexBits = HEALTH_INDEX_BIT_TOTAL;
            }
            // The view is set to the unfiltered original here. updateHealthBits must be called
            // afterwards to hide the metrics the device lacks.
            mlHealthIndexBits = mlOriginalHealthIndexBits;

            Map<String, Object> mapObj = ClingUtils.getMap(map, "privacy");
            // If "privacy" is missing, the previous privacy flags are kept.
            if (null != mapObj) {

                mTagPrivacy.mOpentodaysteps = ClingUtils.getInteger(mapObj, "opentodaysteps");
                mTagPrivacy.mOpentodayhearttemp = ClingUtils.getInteger(mapObj, "opentodayhearttemp");
                mTagPrivacy.mOpentodaysportsleep = ClingUtils.getInteger(mapObj, "opentodaysportsleep");
                mTagPrivacy.mAutoposthealthtotal = ClingUtils.getInteger(mapObj, "autoposthealthtotal");
            }

            // Unlike device_cfg, the devicepush map is passed on without a null check.
            Map<String, Object> mapDevicePush = (Map<String, Object>) map.get("devicepush");
            if (null == mTagDevicePush) {
                mTagDevicePush = new DeviceNotification(mapDevicePush);
            } else {
                mTagDevicePush.setContentWithMap(mapDevicePush);
            }
            Map<String, Object> mapDeviceCFG = (Map<String, Object>) map.get("device_cfg");
            // If "device_cfg" is missing, the existing device configuration is kept unchanged.
            if (null != mapDeviceCFG) {
                if (null == mTagDeviceCFG) {
                    mTagDeviceCFG = new DeviceConfiguration(mapDeviceCFG);
                } else {
                    mTagDeviceCFG.setContentWithMap(mapDeviceCFG);
                }
            }
            Map<String, Object> mapAppcfg = (Map<String, Object>) map.get("appcfg");
            // Fields are written into the existing mTagAppConfiguration, which the field
            // initializer creates.
            if (null != mapAppcfg) {
                Log.d(TAG, "mapAppcfg != null");
                mTagAppConfiguration.bDynamicBg = ClingUtils.getInteger(mapAppcfg, "dynamicbg");
                mTagAppConfiguration.bWifiOnlyForBg = ClingUtils.getInteger(mapAppcfg, "wifibg");
                mTagAppConfiguration.bStreamingEnOnFG = ClingUtils.getInteger(mapAppcfg, "streamingen");
                mTagAppConfiguration.nTrinketTimeout = ClingUtils.getInteger(mapAppcfg, "tto");

                Map<String, Object> mapAppcfgSync = (Map<String, Object>) mapAppcfg.get("sync");

                if (null != mapAppcfgSync) {
                    Log.d(TAG, "mapAppcfgSync != null");
                    // Any nonzero "enable" value counts as enabled.
                    mTagAppConfiguration.appCfgSync.bSyncIntervalEnable = (0 != ClingUtils.getInteger(mapAppcfgSync, "enable"));
                    // only the hour part of the time text is used
                    String strBegin = ClingUtils.getString(mapAppcfgSync, "btime");
                    if (null != strBegin) {
                        // The string needs at least two characters and both must be digits;
                        // otherwise substring or parseInt throws out of this method. For example,
                        // "08:30" gives 8, while "25:00" parses but is outside 0 to 23, so the
                        // previous hour is kept.
                        strBegin = strBegin.substring(0, 2);
                        if (Integer.parseInt(strBegin) >= 0 && Integer.parseInt(strBegin) <= 23)
                            mTagAppConfiguration.appCfgSync.nBeginTime = Integer.parseInt(strBegin);
                    }
                    // The same variable is reused for the end time, with the same two-character
                    // parse and range check.
                    strBegin = ClingUtils.getString(mapAppcfgSync, "etime");
                    if (null != strBegin) {
                        strBegin = strBegin.substring(0, 2);
                        if (Integer.parseInt(strBegin) >= 0 && Integer.parseInt(strBegin) <= 23)
                            mTagAppConfiguration.appCfgSync.nEndTime = Integer.parseInt(strBegin);
                    }

                    // Replaces the default period with the map value, with no fallback.
                    mTagAppConfiguration.appCfgSync.nSyncPeriod = ClingUtils.getInteger(mapAppcfgSync, "sp");

                }
            }

            Map<String, Object> healthMap = (Map<String, Object>) map.get("health");
            // Without a "health" map, an existing HealthInfo keeps its values.
            if(mHealthInfo == null){
                mHealthInfo = new HealthInfo(healthMap);
            }else {
                mHealthInfo.setContentWithMap(healthMap);
            }

            // The remaining keys are read unconditionally on every parse.
            mnUnitType = ClingUtils.getInteger(map, "units");

            mnTotalSteps = ClingUtils.getInteger(map, "totalsteps");
            mnTotalDistance = ClingUtils.getInteger(map, "totaldistance");

            mnUseDays = ClingUtils.getInteger(map, "usedays");

            mlSignupTime = ClingUtils.getLong(map, "signuptime");
            mnArticleCount = ClingUtils.getInteger(map, "article_count");
            mnFollowCount = ClingUtils.getInteger(map, "follow_count");
            mnFanCount = ClingUtils.getInteger(map, "fan_count");
            mnEnableFollow = ClingUtils.getInteger(map, "enable_follow");

            mnBothFollowAndFan = ClingUtils.getInteger(map, "both");
            mnFollow = ClingUtils.getInteger(map, "follow");
            // Read from "rank", "check_param" and "ismission".
            mnCheckRank = ClingUtils.getInteger(map, "rank");
            mnCheckParam = ClingUtils.getInteger(map, "check_param");
            mnCheckIsJoinedIn = ClingUtils.getInteger(map, "ismission");

            mnIsCheckMission = ClingUtils.getInteger(map, "checkmission");

            mnIsGroup = ClingUtils.getInteger(map, "isgroup");
            mlLstSyncTime = ClingUtils.getLong(map,"synctime");

            Map<String, Object> mapRead = ClingUtils.getMap(map, "pace_cfg");
            // A present "pace_cfg" map replaces mUPCfg with a new object; a missing one keeps the
            // old mUPCfg.
            if (null != mapRead) {
                mUPCfg = new UserProfileCfg(mapRead);
            }
        }

    }

    @Override
    public UserProfileModel clone() throws CloneNotSupportedException {
        // Only super.clone() runs here. The nested holder fields are not cloned by this method, so
        // TagAppConfiguration.clone and the other nested clone methods must be called separately
        // where an independent copy is needed.
        return (UserProfileModel) super.clone();
    }

    public boolean isMyself() {
        // True for 0, which is also the value of a model whose relationship was never set.
        return (mnRelationship == USER_RELATIONSHIP_TYPE_MYSELF);
    }

    public boolean isFollowed() {
        // Matches 3 (FOLLOWED, which is also WAITING_VERIFICATION) or 1 (FRIEND, which is also
        // BOTH).
        return (mnRelationship == USER_RELATIONSHIP_TYPE_FOLLOWED || mnRelationship == USER_RELATIONSHIP_TYPE_FRIEND);
    }

    public boolean isFriend() {
        // 1 is also USER_RELATIONSHIP_TYPE_BOTH, so a mutual follow counts as a friend here.
        return (mnRelationship == USER_RELATIONSHIP_TYPE_FRIEND);
    }
}
