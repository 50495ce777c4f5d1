/*
 * Integer codes for sleep states, from 0 for idle to 5 for unknown, with awake, light, sound and
 * REM in between.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * This model represents the sleep state
 */

public final class PERIPHERAL_SLEEP_STATE {

    public static final int SLEEP_STATE_IDLE = 0;
    public static final int SLEEP_STATE_AWAKE = 1;
    public static final int SLEEP_STATE_LIGHT = 2;
    public static final int SLEEP_STATE_SOUND = 3;
    public static final int SLEEP_STATE_REM = 4;
    public static final int SLEEP_STATE_UNKNOWN = 5;
}
