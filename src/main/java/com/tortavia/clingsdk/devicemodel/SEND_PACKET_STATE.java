/*
 * Holds one outgoing packet's bytes with its sent flag, send time and attempt count.
 */
package com.tortavia.clingsdk.devicemodel;

public class SEND_PACKET_STATE {
    public byte[] data;
    public boolean sent;
    public float sendTime;
    public int attempts;

    public SEND_PACKET_STATE() {
        sent = true;
        sendTime = 0;
        attempts = 0;
    }
}
