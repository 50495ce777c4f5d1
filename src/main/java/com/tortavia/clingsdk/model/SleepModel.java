/*
 * Holds one sleep segment: a start, an end and a state code. It provides derived midpoint and
 * duration values, and toString uses both.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.TimeUtils;

public class SleepModel {
    public long mlStartTime;
    public long mlEndTime;
    public int mnSleepState;

    public SleepModel() {
    }

    public SleepModel(long lStartTime, long lEndTime, int nSleepState) {
        mlStartTime = lStartTime;
        mlEndTime = lEndTime;
        mnSleepState = nSleepState;
    }

    /**
     * Integer division truncates. For example, start 100 and end 161 give 130.
     */
    public long getMiddleTimestamp(){
        return (mlEndTime+mlStartTime)/2;
    }

    /**
     * Adds 60 to the span, so the end counts as inclusive. Equal start and end give 60, and start
     * 0 with end 120 gives 180.
     */
    public long getDuration(){
        return mlEndTime-mlStartTime+60;
    }

    public String toString(){
        StringBuilder result = new StringBuilder();

        // Times are formatted with TimeUtils.formatClockTime, whereas SleepCycle uses
        // formatDateTime.
        result.append("Start: " + TimeUtils.formatClockTime(mlStartTime)+ "(" + mlStartTime +")");
        result.append(", end: " + TimeUtils.formatClockTime(mlEndTime)+ "(" + mlEndTime +")");
        result.append(", state: " + mnSleepState);
        result.append(", duration: " + getDuration());
        result.append(", middle: " + getMiddleTimestamp());
        return result.toString();
    }
}
