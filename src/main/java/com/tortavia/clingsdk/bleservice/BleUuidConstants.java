package com.tortavia.clingsdk.bleservice;

/**
 * UUIDs of the band's GATT service. TX n carries packets to the band and RX n carries the band's
 * packets back; PREFIX_n is the 16-bit short form of TX n, which a packet's first two bytes name.
 */
public final class BleUuidConstants {
    public static final String CLING_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";

    public static final String TX0 = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String TX1 = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public static final String TX2 = "0000ffe3-0000-1000-8000-00805f9b34fb";
    public static final String TX3 = "0000ffe4-0000-1000-8000-00805f9b34fb";

    public static final String RX0 = "0000ffe5-0000-1000-8000-00805f9b34fb";
    public static final String RX1 = "0000ffe6-0000-1000-8000-00805f9b34fb";
    public static final String RX2 = "0000ffe7-0000-1000-8000-00805f9b34fb";
    public static final String RX3 = "0000ffe8-0000-1000-8000-00805f9b34fb";

    public static final String PREFIX_0 = "FFE1";
    public static final String PREFIX_1 = "FFE2";
    public static final String PREFIX_2 = "FFE3";
    public static final String PREFIX_3 = "FFE4";

    public static final String CCC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private BleUuidConstants() { }
}
