/*
 * Callback that reports GPS processing progress as a float value.
 */
package com.tortavia.clingsdk.listener;

public interface OnGetGPSProcessListener {
    public void onGpsProcess(float gpsProcess);
}
