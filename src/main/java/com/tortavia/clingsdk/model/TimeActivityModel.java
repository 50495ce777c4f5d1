/*
 * Carries one timed activity record (start and end times, sport code, step, calorie, distance,
 * sleep, heart-rate, route and weather values) between a server key/value map and typed fields.
 * setContentWithMap reads keys such as starttime and acttype through ClingUtils, and the long
 * constructor fills the fields directly. translateToUploadMap writes most fields back out as
 * locale-fixed strings under the same keys. compareTo orders records by time, and the two string
 * methods format a record for logs, naming its sport through SportsType.sportTypeToString.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the raw Comparable<Object>: compareTo casts its argument, so sorting a list that
 * mixes in other types throws ClassCastException.
 */
public class TimeActivityModel implements Comparable<Object> {
    public long mlStartTime;// unix timestamp
    public long mlEndTime;// unix timestamp
    public float mfHours;
    public int miSporttype;// sport type with SportsType
    public int miTotalWSteps;
    public int miTotalRSteps;
    public int miTotalSteps;
    public int miWakeUpTimes;
    public float mfTotalCalories;
    public float mfAvgSkinTemperature;
    public float mfTotalSleepTime;
    public float mfTotalDistance;
    public long mlActivieMinutes;
    /**
     * Package-private and set only by the long constructor; neither map method reads or writes it.
     */
    Map<String, String> extras;                 // extra attributes
    public String mstrActivityComment;
    public String mstrImageURL;
    public int miUV;
    public int miAvgHr;
    public int miGPSID;
    public int mnTrailType;
    public int mnWeatherType;
    public int mnLowTemp;
    public int mnHighTemp;

    public TimeActivityModel() {

    }

    public TimeActivityModel(Map<String, Object> TamMap) {
        super();
        setContentWithMap(TamMap);
    }

    /**
     * A null map leaves every field unchanged. Fields with no key here (mfHours, mlActivieMinutes,
     * extras, mstrImageURL) keep whatever they held before, so a reused object can mix old and new
     * values.
     */
    public void setContentWithMap(Map<String, Object> TamMap) {
        if (TamMap != null) {
            mlStartTime = ClingUtils.getLong(TamMap, "starttime");
            mlEndTime = ClingUtils.getLong(TamMap, "endtime");
            // the activity may not end later than the last second of its start day
            if(mlEndTime > TimeUtils.getDayBeginTime(mlStartTime)+86400-1 ) {
                mlEndTime = TimeUtils.getDayBeginTime(mlStartTime)+86400-1;
            }
            miSporttype = ClingUtils.getInteger(TamMap, "acttype");
            miTotalWSteps = ClingUtils.getInteger(TamMap, "totalwsteps");
            miTotalRSteps = ClingUtils.getInteger(TamMap, "totalrsteps");
            miTotalSteps = ClingUtils.getInteger(TamMap, "totalsteps");
            // Calories, distance and sleep time are read through getInteger and widened into float
            // fields, so they always hold whole numbers even though the upload map formats them as
            // floats.
            mfTotalCalories = ClingUtils.getInteger(TamMap, "totalcalories").intValue();
            mfAvgSkinTemperature = ClingUtils.getFloat(TamMap, "avgskintemperature");
            mfTotalDistance = ClingUtils.getInteger(TamMap, "totaldistance").intValue();
            miWakeUpTimes = ClingUtils.getInteger(TamMap, "wakeuptimes");
            mfTotalSleepTime = ClingUtils.getInteger(TamMap, "totalsleeptime").intValue();
            mstrActivityComment = ClingUtils.getString(TamMap, "activitycomment");
            miUV = ClingUtils.getInteger(TamMap, "uv");
            miAvgHr = ClingUtils.getInteger(TamMap, "avgheartrate");
            miGPSID = ClingUtils.getInteger(TamMap, "gpsid");
            mnTrailType = ClingUtils.getInteger(TamMap, "trailtype");
            mnWeatherType = ClingUtils.getInteger(TamMap, "weather");
            mnHighTemp = ClingUtils.getInteger(TamMap, "hightemp");
            mnLowTemp = ClingUtils.getInteger(TamMap, "lowtemp");
        }
    }

    /**
     * Stores every argument as given, with no clamping of the end time as in setContentWithMap;
     * the weather and temperature fields are not parameters and stay 0.
     */
    public TimeActivityModel(long _mlStartTime, long _mlEndTime,
                             long _mlActiveMinutes, int _miSporttype,
                             int _miTotalWSteps, int _miTotalRSteps,
                             int _miTotalSteps, int _miWakeUpTimes,
                             float _mfTotalCalories, float _mfAvgSkinTemperature,
                             float _mfTotalSleepTime, float _mfTotalDistance,
                             Map<String, String> _extras,
                             String _mstrActivityComment, String _mstrImageURL,
                             int _miUV, int _miAvgHr, int _miGPSID,int _mnTrailType) {
        super();
        mlStartTime = _mlStartTime;
        mlEndTime = _mlEndTime;
        mfHours = _mlActiveMinutes;
        miSporttype = _miSporttype;
        miTotalWSteps = _miTotalWSteps;
        miTotalRSteps = _miTotalRSteps;
        miTotalSteps = _miTotalSteps;
        miWakeUpTimes = _miWakeUpTimes;
        mfTotalCalories = _mfTotalCalories;
        mfAvgSkinTemperature = _mfAvgSkinTemperature;
        mfTotalSleepTime = _mfTotalSleepTime;
        mfTotalDistance = _mfTotalDistance;
        extras = _extras;
        mstrActivityComment = _mstrActivityComment;
        mstrImageURL = _mstrImageURL;
        miUV = _miUV;
        miAvgHr = _miAvgHr;
        miGPSID = _miGPSID;
        mnTrailType = _mnTrailType;
    }

    /**
     * The argument order must match the specifiers: the sport code, its name, the formatted start,
     * the duration from mlEndTime - mlStartTime, then the raw fields. A code of 29 or more prints
     * its name as null.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "TAM: miSporttype=%d(%s), (%s), (%s), mfStartTime=%d, mfEndTime=%d, mfHours=%.3f, miTotalWSteps=%d, miTotalRSteps=%d, miTotalSteps=%d, " +
                        "miWakeUpTimes=%d, mfTotalCalories=%.1f, mfAvgSkinTemperature=%.1f, mfTotalSleepTime=%.1f, " +
                        "mfTotalDistance=%.1f, mstrActivityComment=%s, mstrImageURL=%s, " +
                        "miUV=%d, miAvgHr=%d,miGPSID=%d, mnTrailType=%d, mnWeatherType=%d, mnHighTemp=%d, mnLowTemp=%d",
                miSporttype, SportsType.sportTypeToString(miSporttype), TimeUtils.formatDateTime(mlStartTime), TimeUtils.formatDuration(mlEndTime-mlStartTime),
                mlStartTime, mlEndTime, mfHours, miTotalWSteps, miTotalRSteps, miTotalSteps, miWakeUpTimes,
                mfTotalCalories, mfAvgSkinTemperature, mfTotalSleepTime, mfTotalDistance,
                mstrActivityComment, mstrImageURL, miUV, miAvgHr,miGPSID,mnTrailType, mnWeatherType, mnHighTemp, mnLowTemp);
    }

    /**
     * Short log form: start date-time to end clock time, the duration, the raw timestamps and the
     * average heart rate.
     */
    public String toBriefString() {
        return String.format(Locale.US, "TAM: miSporttype=%d(%s), (%s-%s), (%s), mfStartTime=%d, mfEndTime=%d, hr=%d",
                miSporttype, SportsType.sportTypeToString(miSporttype), TimeUtils.formatDateTime(mlStartTime),
                TimeUtils.formatClockTime(mlEndTime), TimeUtils.formatDuration(mlEndTime-mlStartTime),
                mlStartTime, mlEndTime, miAvgHr);
    }

    /**
     * Orders by mlStartTime, then by mlEndTime; for records (100, 200) and (100, 300) the first
     * compares as -1. Only equal start and end times give 0, so records that differ in other
     * fields still compare equal.
     */
    @Override
    public int compareTo(Object another) {
        TimeActivityModel other = (TimeActivityModel) another;
        int res = 0;

        if (this.mlStartTime > other.mlStartTime) {
            res = 1;
        } else if (this.mlStartTime < other.mlStartTime) {
            res = -1;
        } else if (this.mlEndTime > other.mlEndTime) {
            res = 1;
        } else if (this.mlEndTime < other.mlEndTime) {
            res = -1;
        } else {
            res = 0;
        }
        return res;
    }

    /**
     * Every numeric field goes out as a Locale.US string, so the digits never depend on the device
     * locale; float fields use %.0f and are rounded, so 12.5 becomes 13. The comment is put as is
     * and may be null. uv, the image URL, mfHours and extras are not written, so a round trip
     * through the map does not restore them.
     */
    public Map<String, Object> translateToUploadMap() {
        Map<String, Object> tamMap = new HashMap<String, Object>();
        tamMap.put("starttime", String.valueOf(mlStartTime));
        tamMap.put("endtime", String.valueOf(mlEndTime));
        tamMap.put("acttype", String.format(Locale.US, "%d", miSporttype));
        tamMap.put("totalwsteps", String.format(Locale.US, "%d", miTotalWSteps));
        tamMap.put("totalrsteps", String.format(Locale.US, "%d", miTotalRSteps));
        tamMap.put("totalsteps", String.format(Locale.US, "%d", miTotalSteps));
        tamMap.put("totalcalories", String.format(Locale.US, "%.0f", mfTotalCalories));
        tamMap.put("avgskintemperature", String.format(Locale.US, "%.0f", mfAvgSkinTemperature));
        tamMap.put("avgheartrate", String.format(Locale.US, "%d", miAvgHr));
        tamMap.put("totaldistance", String.format(Locale.US, "%.0f", mfTotalDistance));
        tamMap.put("wakeuptimes", String.format(Locale.US, "%d", miWakeUpTimes));
        tamMap.put("totalsleeptime", String.format(Locale.US, "%.0f", mfTotalSleepTime));
        tamMap.put("activitycomment", mstrActivityComment);
        tamMap.put("gpsid", String.format(Locale.US, "%d", miGPSID ));
        tamMap.put("trailtype", String.format(Locale.US, "%d", mnTrailType ));
        tamMap.put("weather", String.format(Locale.US, "%d", mnWeatherType ));
        tamMap.put("hightemp", String.format(Locale.US, "%d", mnHighTemp ));
        tamMap.put("lowtemp", String.format(Locale.US, "%d", mnLowTemp ));
        return tamMap;
    }


}
