/*
 * Reads one GPS sample from a map with short keys into fields inherited from ClingAddressModel and
 * renders it as text.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class GPSDataModel extends ClingAddressModel implements Comparable<Object>{

    public GPSDataModel()
    {
        //empty constructor
    }
    public GPSDataModel(Map<String, Object> mapData){
        setContentWithMap(mapData);
    }

    public void setContentWithMap(Map<String, Object> mapData)
    {
        // Keys: t is the timestamp, lng and lat the coordinates (read through getFloat), dis the
        // distance, tr the tracking flag, tp the GPS type and hr the heart rate.
        this.mlTimeStamp = ClingUtils.getLong(mapData, "t");
        this.mdLng = ClingUtils.getFloat(mapData, "lng");
        this.mdLat = ClingUtils.getFloat(mapData, "lat");
        this.mfDis = ClingUtils.getFloat(mapData, "dis");
        // Tracking is on only when tr is above zero, so a negative value counts as off.
        this.mbIsTracking = (ClingUtils.getInteger(mapData, "tr")>0);
        this.mnGpsType = ClingUtils.getInteger(mapData, "tp");
        this.mnHeartRate = ClingUtils.getInteger(mapData, "hr");
    }

    @Override
    public int compareTo(Object obj) {
        return 0;
    }
    /**
     * Heart rate is not included; the coordinates print with six decimals and the distance with
     * two.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("timestamp: "+this.mlTimeStamp);
        sb.append(String.format(", lng:%f, ", this.mdLng));
        sb.append(String.format("lat:%f, ", this.mdLat));
        sb.append(String.format("dis:%.2f, ",this.mfDis));
        sb.append("isTracking: "+this.mbIsTracking);
        sb.append(", gpstype: "+this.mnGpsType);
        return sb.toString();
    }

}
