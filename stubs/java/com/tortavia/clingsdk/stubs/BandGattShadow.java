package com.tortavia.clingsdk.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in link to the band: Robolectric's BluetoothGatt shadow, with the band on the far side.
 * Writes to TX reach the band, and the CCC descriptor writes complete later on the looper, as over
 * a real link, instead of inside writeDescriptor (failed, as many as the band is told to fail).
 */
@Implements(BluetoothGatt.class)
public class BandGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt realGatt;
    Band band = null;

    @Implementation
    @Override
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        if (band == null || getGattCallback() == null) {
            return super.writeDescriptor(descriptor);
        }
        final int status = band.descriptorWritesToFail > 0 ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            band.descriptorWritesToFail--;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onDescriptorWrite(realGatt, descriptor, status);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean written = super.writeCharacteristic(characteristic);
        if (written && band != null && value != null) {
            band.onWrite(value.clone());
        }
        return written;
    }

    @Implementation
    @Override
    protected void close() {
        super.close();
        if (band != null) {
            band.onClosed(realGatt);
        }
    }

    BluetoothGatt gatt() {
        return realGatt;
    }
}
