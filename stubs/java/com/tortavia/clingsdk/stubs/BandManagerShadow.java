package com.tortavia.clingsdk.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

/** Stand-in: BluetoothManager reports the bands' GATT links as they stand. */
@Implements(BluetoothManager.class)
public class BandManagerShadow extends ShadowBluetoothManager {
    @Implementation
    @Override
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Band band : Band.all()) {
            for (int state : states) {
                if (band.connectionState() == state) {
                    devices.add(band.device());
                }
            }
        }
        return devices;
    }
}
