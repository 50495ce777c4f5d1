/*
 * Holds one minute of band readings as public fields and converts it to and from a string-keyed
 * map. The map constructor reads each key through ClingUtils' readers, so a missing key or JSON
 * null becomes 0 and numeric strings are parsed. castMinuteDataToMap writes the same keys back, so
 * the two form a round trip. ClingUtils.getDayTotal folds these records into a day total, and
 * MinuteDataComparator sorts them by minuteTimeStamp.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One minute of band data. The map form, uploaded and downloaded, uses the MinuteData table's
 * column names as keys.
 */
public class MinuteData {
    /**
     * Sort key for MinuteDataComparator; getDayTotal lets a minute update the remembered sleep
     * state only when this is above 0.
     */
    public long minuteTimeStamp;
    /**
     * Walking and running steps are summed separately by getDayTotal, and a minute with any step
     * of either kind adds 60 seconds of sport time.
     */
    public int wSteps;
    public int rSteps;
    public int distance;
    public int sleepSecond;
    /**
     * getDayTotal counts a wakeup when a minute in state 1 follows a minute in state 2 or higher.
     */
    public int sleepState;
    public int calories;
    /**
     * The day's sport calories are summed from this double, not from calories.
     */
    public double dcalories;
    public double skinTemperature;
    public int heartRate;
    public int isWear;
    public int skin_touch;
    public int acttype;
    public int uv;
    public int voc;
    public int alcohol;
    public int activity_data;
    public int bphp;
    public int bplp;

    /**
     * Leaves every field at Java's default of 0.
     */
    public MinuteData() { }

    public MinuteData(long minuteTimeStamp, int wSteps, int rSteps, int distance, int sleepSecond,
                      int sleepState, int calories, double dcalories, double skinTemperature,
                      int heartRate, int isWear, int skin_touch, int acttype, int uv, int voc,
                      int alcohol, int activity_data, int bphp, int bplp) {
        this.minuteTimeStamp = minuteTimeStamp;
        this.wSteps = wSteps;
        this.rSteps = rSteps;
        this.distance = distance;
        this.sleepSecond = sleepSecond;
        this.sleepState = sleepState;
        this.calories = calories;
        this.dcalories = dcalories;
        this.skinTemperature = skinTemperature;
        this.heartRate = heartRate;
        this.isWear = isWear;
        this.skin_touch = skin_touch;
        this.acttype = acttype;
        this.uv = uv;
        this.voc = voc;
        this.alcohol = alcohol;
        this.activity_data = activity_data;
        this.bphp = bphp;
        this.bplp = bplp;
    }

    /**
     * Every value goes through ClingUtils' lenient readers, so a map lacking some keys still
     * builds a record with those fields at 0.
     */
    public MinuteData(Map<String, Object> map) {
        this(ClingUtils.getLong(map, "minuteTimeStamp"),
                ClingUtils.getInteger(map, "wSteps"),
                ClingUtils.getInteger(map, "rSteps"),
                ClingUtils.getInteger(map, "distance"),
                ClingUtils.getInteger(map, "sleepSecond"),
                ClingUtils.getInteger(map, "sleepState"),
                ClingUtils.getInteger(map, "calories"),
                ClingUtils.getDouble(map, "dcalories"),
                ClingUtils.getDouble(map, "skinTemperature"),
                ClingUtils.getInteger(map, "heartRate"),
                ClingUtils.getInteger(map, "isWear"),
                ClingUtils.getInteger(map, "skin_touch"),
                ClingUtils.getInteger(map, "acttype"),
                ClingUtils.getInteger(map, "uv"),
                ClingUtils.getInteger(map, "voc"),
                ClingUtils.getInteger(map, "alcohol"),
                ClingUtils.getInteger(map, "activitydata"),
                ClingUtils.getInteger(map, "bphp"),
                ClingUtils.getInteger(map, "bplp"));
    }

    public Map<String, Object> castMinuteDataToMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("minuteTimeStamp", minuteTimeStamp);
        map.put("wSteps", wSteps);
        map.put("rSteps", rSteps);
        map.put("distance", distance);
        map.put("sleepSecond", sleepSecond);
        map.put("sleepState", sleepState);
        map.put("calories", calories);
        map.put("dcalories", dcalories);
        map.put("skinTemperature", skinTemperature);
        map.put("heartRate", heartRate);
        map.put("isWear", isWear);
        map.put("skin_touch", skin_touch);
        map.put("acttype", acttype);
        map.put("uv", uv);
        map.put("voc", voc);
        map.put("alcohol", alcohol);
        // The key has no underscore, matching what the map constructor reads, so activity_data
        // survives the round trip.
        map.put("activitydata", activity_data);
        map.put("bphp", bphp);
        map.put("bplp", bplp);
        return map;
    }
}
