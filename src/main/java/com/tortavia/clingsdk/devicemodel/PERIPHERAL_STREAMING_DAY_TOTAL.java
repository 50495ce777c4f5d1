/*
 * Holds one day's totals from the peripheral: steps, calories, distance, sleep time, heart rate,
 * skin temperature and contact, UV and two bp values. Callers set the public fields directly.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Day total data
 */

public final class PERIPHERAL_STREAMING_DAY_TOTAL {

    public double skinTemperature; // 体温

    public long epoch;  // Epoch time

    public int heartRate;

    public double calories;

    public double distance;

    public int skinTouch;   //皮肤是否接触设备

    public int sleepSeconds; //累计完成睡眠  unit: s

    public int steps; //累计步数 unit: steps


    public int acttype;

    public int uv;

    public int bphp;

    public int bplp;


    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("[epoch: %d, ", epoch));
        sb.append(String.format("skinTemperature: %.1f, ", skinTemperature));
        sb.append(String.format("steps: %d, ", steps));
        sb.append(String.format("calories: %.3f, ", calories));
        sb.append(String.format("distance: %.3f, ", distance));
        sb.append(String.format("sleepSeconds: %d, ", sleepSeconds));
        sb.append(String.format("heartRate: %d, ", heartRate));
        sb.append(String.format("skinTouch: %d, ", skinTouch));
        sb.append(String.format("uv: %d, ", uv));
        sb.append(String.format("bplp: %d, ", bplp));
        sb.append(String.format("bphp: %d]", bphp));

        return sb.toString();
    }
}
