/*
 * Holds one scanned Bluetooth device with its signal strength, scan record bytes and display name,
 * all filled in through plain setters. isDeviceMatched compares the stored device with another by
 * equals, and toString prints only the name and the signal value.
 */
package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceInfo {
    private BluetoothDevice mBleDevice;
    private int mRssi;
    private byte arrScancode[];
    private String mstrDevName;


    /**
     * setmBleDevice must have been called first, because the stored device is the receiver of
     * equals; a null argument simply gives false.
     */
    public boolean isDeviceMatched(BluetoothDevice bluetoothDevice) {
        return mBleDevice.equals(bluetoothDevice);
    }


    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("Device: %s, rssi: %d", mstrDevName, mRssi));
        return stringBuilder.toString();
    }

    public BluetoothDevice getmBleDevice() {
        return mBleDevice;
    }

    public void setmBleDevice(BluetoothDevice mBleDevice) {
        this.mBleDevice = mBleDevice;
    }

    public void setMstrDevName(String mstrDevName) {
        this.mstrDevName = mstrDevName;
    }

    public String getMstrDevName() {
        return mstrDevName;
    }

    public int getmRssi() {
        return mRssi;
    }

    public void setmRssi(int mRssi) {
        this.mRssi = mRssi;
    }

    public byte[] getArrScancode() {
        return arrScancode;
    }

    public void setArrScancode(byte[] arrScancode) {
        this.arrScancode = arrScancode;
    }
}
