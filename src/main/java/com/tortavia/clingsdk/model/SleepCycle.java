/*
 * Holds one sleep cycle's time span together with heart rate and skin temperature for its light
 * and sound phases. It also provides a midpoint helper and a readable dump.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.TimeUtils;

public class SleepCycle {
    public int mnCycleNumber;
    public long mlStartTime;
    public long mlEndTime;
    public int mnHeartRateLightSleep;
    public float mfSkinTemperatureLightSleep;
    public int mnHeartRateSoundSleep;
    public float mfSkinTemperatureSoundSleep;

    /**
     * Uses integer division, so odd sums round down. For example, start 1000 and end 1061 give
     * 1030.
     */
    public long getMiddleTimestamp(){
        return (mlStartTime+mlEndTime)/2;
    }

    /**
     * Each time is printed twice, as TimeUtils.formatDateTime text and as the raw number in
     * parentheses. Each phase prints as heart rate in bpm followed by temperature in °C.
     */
    public String toString(){
        StringBuilder result = new StringBuilder();
        result.append("cycle: "+ mnCycleNumber);
        result.append(", start: " + TimeUtils.formatDateTime(mlStartTime) + "(" + mlStartTime +")");
        result.append(", end: " + TimeUtils.formatDateTime(mlEndTime) +"(" + mlEndTime + ")");
        result.append(", light: " + mnHeartRateLightSleep);
        result.append("bpm/"+ mfSkinTemperatureLightSleep);
        result.append("°C, sound: "+mnHeartRateSoundSleep);
        result.append("bpm/"+  mfSkinTemperatureSoundSleep);
        result.append("°C");
        return result.toString();
    }
}
