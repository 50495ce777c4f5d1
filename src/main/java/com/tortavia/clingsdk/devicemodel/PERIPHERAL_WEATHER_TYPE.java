/*
 * Integer codes for weather types 0 to 3; PERIPHERAL_WEATHER_MAX equals their count and can bound
 * valid codes.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_WEATHER_TYPE {

    public static final int PERIPHERAL_WEATHER_SUNNY = 0x00;
    public static final int PERIPHERAL_WEATHER_CLOUDY = 0x01;
    public static final int PERIPHERAL_WEATHER_RAINY = 0x02;
    public static final int PERIPHERAL_WEATHER_SNOWY = 0x03;
    public static final int PERIPHERAL_WEATHER_MAX = 0x04;
}
