package com.tortavia.clingsdk.devicemodel;

/**
 * Constants only. The private constructor prevents instances, and the values run 0 to 9 in the
 * order the stages are listed.
 */
public final class UPDATE_FIRMWARE_STATE {
    static final String logTag = UPDATE_FIRMWARE_STATE.class.getSimpleName();
    public static final int UPDATE_FIRMWARE_STATE_IDLE = 0;
    /// before app download stage, do flash format.
    public static final int UPDATE_FIRMWARE_STATE_DISK_FORMAT = 1;
    /// start stage(app stage)
    public static final int UPDATE_FIRMWARE_STATE_START = 2;
    /// perform ble fast speed.
    public static final int UPDATE_FIRMWARE_STATE_FAST_BLE = 3;
    /// app file download stage(app stage).
    public static final int UPDATE_FIRMWARE_STATE_APP_FILE = 4;
    /// app file verify correction stage(app stage)
    public static final int UPDATE_FIRMWARE_STATE_APP_FILE_VERIFY = 5;
    /// load file list.
    public static final int UPDATE_FIRMWARE_STATE_LOAD_FILE_LIST = 6;
    /// begin to execute firmware update.
    public static final int UPDATE_FIRMWARE_STATE_EXECUTE_UPDATE = 7;
    /// app begin to reboot.
    public static final int UPDATE_FIRMWARE_STATE_REBOOT = 8;
    /// end of firmware update & reboot.
    public static final int UPDATE_FIRMWARE_STATE_COMPLETE = 9;

    private UPDATE_FIRMWARE_STATE() {

    }

}
