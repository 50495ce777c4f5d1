/*
 * Carries one sample streamed from the peripheral: epoch time, heart rate, walking and running
 * counts, calories, distance, skin contact, sleep progress and state, skin temperature and several
 * sensor readings. Callers fill and read the public fields directly, and toString renders them.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * BLE peripheral streaming data model
 */

public final class PERIPHERAL_STREAMING_DATA {
    public long epoch;  // Epoch time

    public int heartRate;

    public int walking;
    public int running;

    public double calories;

    public double distance;


    public int skinTouch;   //皮肤是否接触设备
    public int sleepSeconds; //累计完成睡眠  unit: s
    public int sleepState;   //当前睡眠状态    1表示awake 2表示light， 3 表示sound， 4表示rem sleep.
    public double skinTemperature; // 皮肤温度
    public int activity_data;
    public int acttype;
    public int uv;
    public int voc;
    public int alcohol;
    public int bphp;
    public int bplp;
    public int newstate;
    public int entries;

    /**
     * Lower and upper limits paired with skinTemperature.
     */
    public static final int SKINTEMP_MIN = 20;
    public static final int SKINTEMP_MAX = 43;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("[epoch:%d, ", epoch));
        sb.append(String.format("skinTemperature:%.1f, ", skinTemperature));
        sb.append(String.format("walking:%d, ", walking));
        sb.append(String.format("running:%d, ", running));

        sb.append(String.format("calories:%.3f, ", calories));
        sb.append(String.format("distance:%.3f, ", distance));

        sb.append(String.format("sleepSeconds:%d, ", sleepSeconds));
        sb.append(String.format("sleepState:%d, ", sleepState));


        sb.append(String.format("heartRate:%d, ", heartRate));
        sb.append(String.format("skinTouch:%d, ", skinTouch));
        sb.append(String.format("act_data:%d, ", activity_data));
        sb.append(String.format("acttype:%d, ", acttype));
        sb.append(String.format("uv:%d, ", uv));
        sb.append(String.format("voc:%d, ", voc));
        sb.append(String.format("alcohol:%d, ", alcohol));

        sb.append(String.format("newstate:%d]", newstate));

        return sb.toString();
    }
}
