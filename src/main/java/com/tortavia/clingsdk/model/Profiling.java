/*
 * Defines index constants for four profiling slots, numbered 0 to 3 from PROFILING_NUMBER_START,
 * plus their count.
 */
package com.tortavia.clingsdk.model;

public class Profiling {
    public final static int PROFILING_NUMBER_START = 0;
    public final static int PROFILING_NUMBER_BLE_PACKET_SEND = PROFILING_NUMBER_START + 0;
    public final static int PROFILING_NUMBER_UPDATE_SPORTS = PROFILING_NUMBER_START + 1;
    public final static int PROFILING_NUMBER_MAIN_PAGE_UI_UPDATE = PROFILING_NUMBER_START + 2;
    public final static int PROFILING_NUMBER_SYSTEM_BROADCAST_INCOMING_CALL = PROFILING_NUMBER_START + 3;
    /**
     * TOTAL is START + 4, which equals the number of slots above, so it can size an array indexed
     * by them. Adding a slot means bumping this offset.
     */
    public final static int PROFILING_NUMBER_TOTAL = PROFILING_NUMBER_START + 4;
}
