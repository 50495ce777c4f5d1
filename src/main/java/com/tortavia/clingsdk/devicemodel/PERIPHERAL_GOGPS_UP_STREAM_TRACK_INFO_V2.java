/*
 * Holds the summary of a GPS track: activity type, timestamp and totals for time, distance and
 * calories. setByModel copies every field unchanged. check does no normalization, unlike the
 * header and entry classes.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 {

    //运动类型
    public int type;

    public long timestamp;

    public long totalTime;

    public long totalDistance;

    public long totalCal;


    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2() {

    }

    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 m) {
        this.setByModel(m);
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 m) {
        this.type = m.type;
        this.timestamp = m.timestamp;
        this.totalTime = m.totalTime;
        this.totalDistance = m.totalDistance;
        this.totalCal = m.totalCal;


    }

    public void check() {


    }

    /**
     * Prints the five fields in declaration order, with no units attached.
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("type:%d, ", type));
        sb.append(String.format("timestamp:%d, ", timestamp));
        sb.append(String.format("total time:%d, ", totalTime));
        sb.append(String.format("total dist:%d, ", totalDistance));
        sb.append(String.format("total cal:%d", totalCal));

        return sb.toString();
    }




}
