/*
 * Holds one GPS point: a second index, a heart rate and latitude and longitude offsets. check
 * masks heart rate to 0–255 and the other fields to 0–65535, then reads both offsets as signed
 * 16-bit values. setByModel copies a source entry and runs check.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 {



    public int secIndex;

    public int heartrate;

    //纬度
    public int latDelta;

    //经度
    public int lonDelta;


    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2() {

    }

    public PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 src) {
        setByModel(src);
    }

    public void setByModel(PERIPHERAL_GOGPS_UP_STREAM_SINGLE_ENTRY_V2 value) {

        this.heartrate = value.heartrate & 0x000000FF;
        this.secIndex = value.secIndex & 0x0000FFFF;
        this.latDelta = value.latDelta & 0x0000FFFF;
        this.lonDelta = value.lonDelta & 0x0000FFFF;
        check();
    }

     public void check(){
         this.secIndex &= 0x0000FFFF;
         this.heartrate &= 0x000000FF;
         this.latDelta &= 0x0000FFFF;
         this.lonDelta &= 0x0000FFFF;

         // This is a two's-complement decode: 0xFFFF (65535) becomes -1, 0x8000 (32768) becomes
         // -32768, and 0x7FFF stays 32767. Running check again on -1 masks it to 65535 and gives
         // -1 once more.
         if(this.latDelta >= 0x00008000) {
             this.latDelta -= 65536;
         }

         if(this.lonDelta >= 0x00008000) {
             this.lonDelta -= 65536;
         }
     }


    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("[secIndex:%d, ", secIndex));
        sb.append(String.format("heartrate:%d, ", heartrate));
        sb.append(String.format("latDelta:%d, ", latDelta));
        sb.append(String.format("lonDelta:%d]", lonDelta));

        return sb.toString();
    }

}
