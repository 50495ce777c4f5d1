/*
 * Carries one day's weather forecast, identified by month and day, with a PERIPHERAL_WEATHER_TYPE
 * code, low and high temperatures and an air quality index. toString renders it as one bracketed
 * line for logging.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_WEATHER_DATA {
    public int month;
    public int day;
    /// weather type, see PERIPHERAL_WEATHER_TYPE
    public int type;
    public int temperature_low;
    public int temperature_high;
    /// -1 for no-supported
    public int aqi = -1;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("[month: %d, ", month));
        sb.append(String.format("day: %d, ", day));
        sb.append(String.format("type: %d, ", type));
        sb.append(String.format("temperature_low: %d, ", temperature_low));
        sb.append(String.format("temperature_high: %d, ", temperature_high));
        // An aqi that was never set prints as -1.
        sb.append(String.format("aqi: %d]", aqi));
        return sb.toString();
    }

    public PERIPHERAL_WEATHER_DATA() {
    }
}
