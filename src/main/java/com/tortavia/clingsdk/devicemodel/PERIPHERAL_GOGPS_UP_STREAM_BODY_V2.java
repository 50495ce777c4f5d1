/*
 * Holds one GPS upload record made of a type, a timestamp and a fixed pair of point entries.
 * setByModel copies another record and lets each entry normalize itself. check re-runs that
 * normalization after fields have been set directly.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Gogps 数据上传
 */

public class PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 {


    //运动类型
    public int type;

    public long timestamp;

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[] gpsdata  = null;

    /**
     * This is the fixed number of entries per record, and both setByModel and check walk exactly
     * this many slots.
     */
    public static final int GOGPS_UP_DATA_ENTRY_SIZE = 2;




    public PERIPHERAL_GOGPS_UP_STREAM_BODY_V2() {

    }

    public PERIPHERAL_GOGPS_UP_STREAM_BODY_V2(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 m) {
        this.setByModel(m);
    }

    /**
     * m.gpsdata must hold at least two non-null entries, because each slot is copied without a
     * null check. Entry objects that already exist are updated in place rather than replaced.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_BODY_V2 m) {
        this.type = m.type;
        this.timestamp = m.timestamp;

        if(null == this.gpsdata) {
            this.gpsdata = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2[GOGPS_UP_DATA_ENTRY_SIZE];
        }

        for (int i = 0; i < GOGPS_UP_DATA_ENTRY_SIZE; i++) {
            if(null == this.gpsdata[i]) {
                this.gpsdata[i] = new PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(m.gpsdata[i]);
            }else {
                this.gpsdata[i].setByModel(m.gpsdata[i]);
            }
        }
    }

    /**
     * Returns silently when the array is missing or shorter than two slots. Otherwise both of the
     * first two entries must be non-null.
     */
    public void check() {
        if(this.gpsdata == null || this.gpsdata.length < GOGPS_UP_DATA_ENTRY_SIZE) {
            return;
        }
        for (int i = 0; i < GOGPS_UP_DATA_ENTRY_SIZE; i++) {
            this.gpsdata[i].check();
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("type:%d, ", type));
        sb.append(String.format("timestamp:%d", timestamp));

        if(this.gpsdata != null) {
            for (PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 entry : this.gpsdata) {
                sb.append(", "+entry.toString());
            }
        }

        return sb.toString();
    }

}
