/*
 * Holds a device's settings as public int and String fields with built-in defaults: gestures,
 * screen-off times, heart rate and temperature sampling intervals, idle alerts, sensitivities and
 * display language. setContentWithMap fills them from a map using devicecfg_ keys and derives the
 * numeric language from the language string. toUploadMap writes most of them back under the same
 * keys, nested inside a device_cfg map, and clone gives an independent copy.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceConfiguration implements Cloneable{
    /**
     * These defaults hold for a new object and survive setContentWithMap only when it gets a null
     * map, because a non-null map overwrites every field.
     */
    public int bActFlipWristEn = 1;
    public int bActHoldEn = 1;
    public int nActHoldInterval = 1;
    public int bActTapEn = 0;
    public int nActTaptimes = 3;
    public int nScreenOffNormal = 5;
    public int nScreenOffHR = 25;
    public int bNavShakeWrist = 1;
    public int bNavTapEn = 0;
    public int nNavTapTimes = 3;
    public int bStreamingEnOnFG = 1;
    public int hrDayInterval = 15;
    public int hrNightInterval = 30;
    public int tempDayInterval = 15;
    public int tempNightInterval = 30;
    public int bIdleAlertEn = 0;
    public int idleAlertInterval = 30;
    public int idleAlertHourStart = 8;
    public int idleAlertHourEnd = 20;
    public int nSleepSensitivity = 1;
    public int nStepSensitivity = 0;
    public int bWeekendAlarmDisabled = 0;
    public String sDeviceLanguage = "zh-cn";
    /**
     * Not read from the map or uploaded; setContentWithMap recomputes it from sDeviceLanguage.
     */
    public int language = 1;
    public int nVocSampleRate = 0;
    public int nAlcoholSensitivity = 2;
    public int nHrBroadcast = 0;

    public DeviceConfiguration(){
        //empty constructor
    }
    public DeviceConfiguration(Map<String, Object> mapData){
        setContentWithMap(mapData);
    }

    public void setContentWithMap(Map<String, Object> mapData){
        // A null map leaves all current values, including the defaults, unchanged.
        if(mapData !=null){
            // Every field is overwritten in turn, so for a key the map lacks, the default is
            // replaced by whatever ClingUtils.getInteger returns for a missing key.
            this.bActFlipWristEn = ClingUtils.getInteger(mapData, "devicecfg_act_flip_en");
            this.bActHoldEn = ClingUtils.getInteger(mapData, "devicecfg_act_hold_en");
            this.nActHoldInterval = ClingUtils.getInteger(mapData, "devicecfg_act_hold_interval");
            this.bActTapEn = ClingUtils.getInteger(mapData, "devicecfg_act_tap_en");
            this.nActTaptimes = ClingUtils.getInteger(mapData, "devicecfg_act_tap_times");
            this.nScreenOffNormal = ClingUtils.getInteger(mapData, "devicecfg_off_normal");
            this.nScreenOffHR = ClingUtils.getInteger(mapData, "devicecfg_off_hr");
            this.bNavShakeWrist = ClingUtils.getInteger(mapData, "devicecfg_nav_shake_en");
            this.bNavTapEn = ClingUtils.getInteger(mapData, "devicecfg_nav_tap_en");
            this.nNavTapTimes = ClingUtils.getInteger(mapData, "devicecfg_nav_tap_times");
            this.bStreamingEnOnFG = ClingUtils.getInteger(mapData, "devicecfg_health_streaming_en");
            this.hrDayInterval = ClingUtils.getInteger(mapData, "devicecfg_health_hr_day_int");
            this.hrNightInterval = ClingUtils.getInteger(mapData, "devicecfg_health_hr_night_int");
            this.tempDayInterval = ClingUtils.getInteger(mapData, "devicecfg_health_temp_day_int");
            this.tempNightInterval = ClingUtils.getInteger(mapData, "devicecfg_health_temp_night_int");
            this.bIdleAlertEn = ClingUtils.getInteger(mapData, "devicecfg_idle_alert_en");
            this.idleAlertInterval = ClingUtils.getInteger(mapData, "devicecfg_idle_alert_int");
            this.idleAlertHourStart = ClingUtils.getInteger(mapData, "devicecfg_idle_alert_start");
            this.idleAlertHourEnd = ClingUtils.getInteger(mapData, "devicecfg_idle_alert_end");
            this.nSleepSensitivity = ClingUtils.getInteger(mapData, "devicecfg_sleep_sense");
            this.nStepSensitivity = ClingUtils.getInteger(mapData, "devicecfg_step_sense");
            this.sDeviceLanguage = ClingUtils.getString(mapData, "devicecfg_device_language");
            this.nVocSampleRate = ClingUtils.getInteger(mapData, "devicecfg_voc_sense");
            this.nAlcoholSensitivity = ClingUtils.getInteger(mapData, "devicecfg_alcohol_sense");
            this.nHrBroadcast = ClingUtils.getInteger(mapData, "devicecfg_hrbroadcast");
            // language is derived from the language string, not read from the map. A prefix of
            // "zh-cn" gives ZH_CN, "zh-tw" gives ZH_TW, and anything else, including null, gives
            // EN. startsWith is case-sensitive, so "ZH-CN" gives EN.
            this.language = ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_EN;
            if (sDeviceLanguage != null) {
                if (sDeviceLanguage.startsWith("zh-cn"))
                    this.language = ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_ZH_CN;
                else if (sDeviceLanguage.startsWith("zh-tw"))
                    this.language = ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_ZH_TW;
                else
                    this.language = ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_EN;
            }
            // The map stores this flag under devicecfg_weekend_alarm, and toUploadMap does not
            // send it back.
            this.bWeekendAlarmDisabled = ClingUtils.getInteger(mapData, "devicecfg_weekend_alarm");
        }
    }
    /**
     * Sends every setting that setContentWithMap reads except tap times, navigation tap times,
     * foreground streaming and the weekend alarm flag, and the language goes only as its string.
     * The settings map is nested under device_cfg, so the result has that single key.
     */
    public Map<String, Object> toUploadMap(){
        Map<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("devicecfg_act_flip_en", this.bActFlipWristEn);
        configMap.put("devicecfg_act_hold_en", this.bActHoldEn);
        configMap.put("devicecfg_act_hold_interval", this.nActHoldInterval);

        configMap.put("devicecfg_act_tap_en", this.bActTapEn);

        configMap.put("devicecfg_nav_shake_en", this.bNavShakeWrist);
        configMap.put("devicecfg_nav_tap_en", this.bNavTapEn);

        configMap.put("devicecfg_health_hr_day_int", this.hrDayInterval);
        configMap.put("devicecfg_health_hr_night_int", this.hrNightInterval);
        configMap.put("devicecfg_health_temp_day_int", this.tempDayInterval);
        configMap.put("devicecfg_health_temp_night_int", this.tempNightInterval);

        configMap.put("devicecfg_idle_alert_int", this.idleAlertInterval);
        configMap.put("devicecfg_idle_alert_start", this.idleAlertHourStart);
        configMap.put("devicecfg_idle_alert_end", this.idleAlertHourEnd);
        configMap.put("devicecfg_idle_alert_en", this.bIdleAlertEn);
        configMap.put("devicecfg_off_normal", this.nScreenOffNormal);
        configMap.put("devicecfg_off_hr", this.nScreenOffHR);
        configMap.put("devicecfg_sleep_sense", this.nSleepSensitivity);
        configMap.put("devicecfg_step_sense", this.nStepSensitivity);
        configMap.put("devicecfg_device_language", this.sDeviceLanguage);
        configMap.put("devicecfg_voc_sense", this.nVocSampleRate);
        configMap.put("devicecfg_alcohol_sense", this.nAlcoholSensitivity);
        configMap.put("devicecfg_hrbroadcast",this.nHrBroadcast);

        Map<String, Object> outMap = new HashMap<String, Object>();
        outMap.put("device_cfg", configMap);
        return outMap;
    }

    /**
     * Object.clone copies every field, and since they are all ints or Strings, changing the copy's
     * fields does not affect the original. The method still declares CloneNotSupportedException,
     * so callers must catch it.
     */
    public DeviceConfiguration clone()throws CloneNotSupportedException{
        return (DeviceConfiguration) super.clone();
    }

}
