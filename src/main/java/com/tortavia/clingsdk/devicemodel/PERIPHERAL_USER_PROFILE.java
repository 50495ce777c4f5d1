/*
 * Holds a user's profile and device display settings as public fields, along with bit-flag
 * constants for screen pages, training pages and alarm enables. The model constructor copies
 * values from a UserProfileModel and its optional mUPCfg sub-object. On the way it moves the bed
 * and wake-up times earlier by their lead minutes. Any field it does not reach keeps its
 * initializer value, and the no-argument constructor leaves every field that way for callers to
 * fill in. toString renders all fields on one line for debug logging.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.TimeUtils;

public class PERIPHERAL_USER_PROFILE {
    /// metrics
    public static final int PERIPHERAL_PROFILE_METRICS_INTERNATIONAL = 0x00;
    public static final int PERIPHERAL_PROFILE_METRICS_ENGLISH = 0x01;

    /// clock orientation
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_VERTICAL = 0x00;
    public static final int PERIPHERAL_PROFILE_CLOCK_ORIENTATION_HORIZONTAL = 0x01;

    /// touch virbration
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_OFF = 0x00;
    public static final int PERIPHERAL_PROFILE_TOUCH_VIRBRATION_ON = 0x01;

    /// screen display option
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_STEP = 0x01;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DISTANCE = 0x02;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_CALORIES = 1 << 2;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ACTIVE_TIME = 1 << 3;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_HEART_RATE = 1 << 4;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_WEATHER = 1 << 5;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_PM2P5 = 1 << 6;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_START_RUNNING = 1 << 8;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_ANALYSIS = 1 << 9;
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_SKIN_TEMP = 1 << 10;//for temp
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_UV = 1 << 11;//for UV
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_UV = 0x0c1f;//UV sensor page
    //0x0c1f = 0000 1100 0001 1111, means display in page : UV \ skin temp \ heart rate \ active time \ calories \ distance \ step
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_NFC = 0x41f;//nfc
    //0x41f = 0000 0100 0001 1111, means display in page : skin temp \ heart rate \ active time \ calories \ distance \ step

    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_PACE = 0x111;//train
    //0x111 = 0000 0001 0001 0001, means display in page:  start running \ Heart rate \  step
    public static final int PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_DEFAULT_VALUE_LEMON2 = 17;
    //0x11 = 00010001, means display in page:  Heart rate \  step

    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DISTANCE = 0x01;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_TIME = 0x02;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_PACE = 0x04;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_STRIDE = 0x08;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CADENCE = 0x10;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_HEART_RATE = 0x20;
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_CALORIES = 0x40;

    /**
     * The model constructor assigns exactly this value to app_setting.
     */
    public static final int CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION = 0x01;
    /**
     * 0x77 = 0111 0111 sets DISTANCE, TIME, PACE, CADENCE, HEART_RATE and CALORIES, and leaves
     * STRIDE (0x08) off.
     */
    public static final int PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE = 0x77;

    ///  Pace alarm zone
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_ENABLE = 0x80;
    /**
     * The default has the 0x80 enable bit set, so toString reports a profile holding this value as
     * Enabled.
     */
    public static final int PERIPHERAL_PROFILE_PACE_ALARM_DEFAULT_VALUE = 0x86;

    /// Heart Rate alarm zone
    public static final int PERIPHERAL_PROFILE_HR_ALARM_ENABLE = 0x80;

    /// calories display type
    public static final int CALORIES_DISPLAY_TYPE_ALL = 0;
    public static final int CALORIES_DISPLAY_TYPE_ACTIVE = 1;

    /**
     * The constructor enables this tag through DebugLog.enableTag whenever it is given a non-null
     * model, before it logs mUPCfg.
     */
    private static final String logTag = PERIPHERAL_USER_PROFILE.class.getSimpleName();
    public int height_in_cm;
    public int weight_in_kg;
    /// stride for walking (normal)
    public int stride_length_in_cm = 75;
    /// stride for running
    public int stride_length_run_in_cm = 105;
    /// step rate for running
    public int stepRateForRunLength = 172;
    /// metrics
    public int units_type;
    /**
     * Byte length of nickname in the platform default charset, not its character count, so a
     * non-ASCII character can add more than one; 0 when nickname is null.
     */
    public int nickname_len;
    public String nickname;
    public int clock_orientation;//0:vertical, 1:horizontal
    public int sleep_alarm_day_of_week;
    public int bed_hr;
    /**
     * bed_hr and bed_min hold the configured bedtime moved earlier by mnLeadBedTime minutes, not
     * the bedtime itself. wakeup_hr and wakeup_min are shifted the same way by mnLeadWakeupTime.
     */
    public int bed_min;
    public int wakeup_hr;
    public int wakeup_min;
    /// bit mask of PERIPHERAL_PROFILE_SCREEN_DISPLAY_OPTION_* pages
    public int screen_display_option = 0xFFFF;
    public int touch_virbration;
    public int daily_goal;
    public int training_display_option = PERIPHERAL_PROFILE_TRAINING_DISPLAY_OPTION_DEFAULT_VALUE;
    public int age;
    public int sex;
    public int stride_length_run_indoor_in_cm = 100;
    public int hr_alarm_rate = 75;
    public int pace_alarm_zone;
    public int app_setting ;
    /// 0: show all calories.
    /// 1: show only active calories.
    public int caloryDisplayType = 0;
    /**
     * Left at 0 when the model has no mHealthInfo.
     */
    public int healthinfolevel;
    public int calAlarmValue = 1000;
    public int calAlarmEn = 0;
    public int stepAlarmValue = 10000;
    public int stepAlarmEn = 1;

    /**
     * With a null model nothing is copied and every field keeps its initializer value. Several of
     * those are non-zero: the strides, step rate, both display options, hr alarm rate and the
     * calorie and step alarm settings.
     */
    public PERIPHERAL_USER_PROFILE(UserProfileModel model) {
        if (model != null) {
            DebugLog.enableTag(logTag);
            height_in_cm = (int) model.mMemberHight;
            weight_in_kg = (int) model.mMemberWeight;
            stride_length_in_cm = (int) model.mStepLength;
            stride_length_run_in_cm = model.mnRunLength;
            stepRateForRunLength = model.mnStepRateForRunLength;
            units_type = model.mnUnitType;
            // Nickname, clock orientation, sleep times, display options, touch vibration, daily
            // goal and age come only from mUPCfg. Without it those fields keep their defaults, age
            // included.
            if (model.mUPCfg != null) {
                DebugLog.debugInfo(logTag, "upm.mUPCfg is:" + model.mUPCfg.toString());
                nickname = model.mUPCfg.mstrNickNm;
                if (nickname != null) {
                    nickname_len = nickname.getBytes().length;
                } else {
                    nickname_len = 0;
                }
                clock_orientation = model.mUPCfg.mnDisplayOrientation;
                sleep_alarm_day_of_week = model.mUPCfg.mnSleepAlarmDayofWeek;
                bed_hr = model.mUPCfg.mnBedHr;
                // Subtract the lead time and borrow one hour if the minutes go negative. For
                // example, bed 0:10 with a 30-minute lead gives -20, then 40 with hour -1, which
                // the next check wraps to 23, giving 23:40. A single borrow only covers results
                // from -60 to -1.
                bed_min = model.mUPCfg.mnBedMin - model.mUPCfg.mnLeadBedTime;
                if (bed_min < 0) {
                    bed_min += 60;
                    bed_hr--;
                }
                if (bed_hr<0){
                    bed_hr+=24;
                }
                wakeup_hr = model.mUPCfg.mnWakeupHr;
                // Same shift for wake-up: 7:05 with a 15-minute lead gives -10, so the result is
                // 6:50.
                wakeup_min = model.mUPCfg.mnWakeupMin - model.mUPCfg.mnLeadWakeupTime;
                if (wakeup_min < 0) {
                    wakeup_min += 60;
                    wakeup_hr--;
                }
                if( wakeup_hr<0){
                    wakeup_hr +=24;
                }
                screen_display_option = model.mUPCfg.mnScreenDisplayOption;
                touch_virbration = model.mUPCfg.mnTouchVirbration;
                daily_goal = model.mUPCfg.mnDailyGoal;
                training_display_option = model.mUPCfg.mnTrainingDisplayOption;
                // Age is recomputed from the birthday when the stored age is under 10. The result
                // is written back into model.mnAge, so the caller's model changes too.
                if ((model.mnAge < 10) && (model.mBirthday != null)) {
                    model.mnAge = TimeUtils.getAgeInYears(model.mBirthday);
                }
                age = model.mnAge;
            }
            // From here on, fields are copied whether or not mUPCfg is present.
            sex = model.mGender;
            stride_length_run_indoor_in_cm = model.mnRunIndoorLength;
            hr_alarm_rate = model.mnHrAlarmRate;
            pace_alarm_zone = model.mnPaceAlarmZone;
            calAlarmEn = model.calAlarmEn;
            calAlarmValue = model.calAlarmValue;
            stepAlarmEn = model.stepAlarmEn;
            stepAlarmValue = model.stepAlarmValue;
            // app_setting is not read from the model; distance normalization is always switched
            // on.
            app_setting = CLING_USER_PROFILE_APP_SETTING_DISTANCE_NORMALIZATION;
            if (model.mHealthInfo != null) {
                healthinfolevel = model.mHealthInfo.level;
            }
        }
    }

    public PERIPHERAL_USER_PROFILE() {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("height: " + height_in_cm + "cm;");
        sb.append(" weight: " + weight_in_kg + "kg;");
        sb.append(" walk stride: " + stride_length_in_cm + "cm;");
        sb.append(" run stride: " + stride_length_run_in_cm + "cm;");
        sb.append(" run step rate: " + stepRateForRunLength + "steps;");
        // Any units_type other than 0 prints as English, and any sex other than 0 prints as
        // Female.
        sb.append(" metric: " + (units_type == 0 ? "International" : "English"));
        sb.append("; nickname: " + nickname + ", length: " + nickname_len);
        // Only 1 prints as Landscape; every other value prints as Portait.
        sb.append("; Orientation: " + (clock_orientation == 1 ? "Landscape" : "Portait"));
        sb.append(String.format("; sleep_alarm_day_of_week: 0x%x", sleep_alarm_day_of_week));
        sb.append("; bed time: " + bed_hr + ":" + bed_min);
        sb.append("; wakeup time: " + wakeup_hr + ":" + wakeup_min);
        sb.append(String.format("; screen page: 0x%x", screen_display_option));
        sb.append("; touch virbration: " + (touch_virbration == 1));
        sb.append("; daily goal: " + daily_goal);
        sb.append(String.format("; training page: 0x%x", training_display_option));
        sb.append("; age: " + age);
        sb.append("; sex: " + (sex == 0 ? "Male" : "Female"));
        sb.append("; indoor stride: " + stride_length_run_indoor_in_cm);
        sb.append("; hr alarm: " + hr_alarm_rate + "%");
        // Only the 0x80 bit decides the label. For example, the default 0x86 prints as "pace
        // alarm(Enabled): 0x86".
        sb.append(String.format("; pace alarm(%s): 0x%x", (pace_alarm_zone & PERIPHERAL_PROFILE_PACE_ALARM_ENABLE) > 0 ? "Enabled" : "Disabled", pace_alarm_zone));
        sb.append("; app_setting: " + app_setting);
        sb.append("; caloryDisplayType: " + caloryDisplayType);
        sb.append("; calAlarmEn: " + calAlarmEn);
        sb.append("; calAlarmValue: " + calAlarmValue);
        sb.append("; stepAlarmEn: " + stepAlarmEn);
        sb.append("; stepAlarmValue: " + stepAlarmValue);
        return sb.toString();
    }
}
