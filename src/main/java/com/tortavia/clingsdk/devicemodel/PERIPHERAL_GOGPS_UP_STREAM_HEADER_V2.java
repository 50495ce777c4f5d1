/*
 * Holds the header of a GPS upload: workout type, block index, timestamp and a starting
 * coordinate. setByModel copies another header and then calls check. check narrows workoutType to
 * a byte and blkIndex to 16 bits, and turns coordinates stored as unsigned 32-bit numbers back
 * into negatives.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.TimeUtils;

/**
 * Gogps 上传 header
 */

public class PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 {

    //当前运动类型
    public int workoutType;


    //当前prog blkIndex
    public int blkIndex;

    public long timestamp;

    public double longitude;

    public double latitude;



    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2() {

    }

    public PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 m) {
        this.setByModel(m);

    }

    /**
     * Fields are masked here and again in check. Masking is idempotent, so the repeat changes
     * nothing, and check can also be called on its own.
     */
    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_HEADER_V2 value) {
        this.workoutType = value.workoutType & 0x000000FF;
        this.blkIndex = value.blkIndex & 0x0000FFFF;
        this.timestamp = value.timestamp & 0xFFFFFFFF;
        this.longitude = value.longitude;
        this.latitude = value.latitude;
        check();
    }


    public void check() {
        this.workoutType &= 0x000000FF;
        this.blkIndex &= 0x0000FFFF;
        this.timestamp &= 0xFFFFFFFF;

        // values above 2^31 are unsigned 32-bit encodings of negative coordinates
        if(this.longitude > 2147483648.0) {
            this.longitude = 4294967296.0 - this.longitude;
            this.longitude = -this.longitude;
        }

        if(this.latitude > 2147483648.0) {
            this.latitude = 4294967296.0 - this.latitude;
            this.latitude = -this.latitude;
        }
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("timestamp:%d(%s), ",timestamp, TimeUtils.formatDateTimeWithSeconds(timestamp)));
        sb.append(String.format(", workoutType:%d, ", workoutType));
        sb.append(String.format("blkIndex:%d, ", blkIndex));
        sb.append(String.format("longitude:%f, ", longitude));
        sb.append(String.format("latitude:%f, ", latitude));

        return sb.toString();
    }

}
