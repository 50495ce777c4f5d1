/*
 * Exposes a native library to Java as one shared object whose working methods are all implemented
 * in native code. The library is loaded when the class is first initialised, and getInstance hands
 * out the single instance, which a nested holder class creates lazily. Callers reach binding,
 * reminders, firmware, weather, profile, notification and GPS operations through these
 * declarations. The Java side itself checks no argument, keeps no state beyond a log tag and
 * enforces no call order.
 */
package com.tortavia.clingsdk.bleservice;

import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_DOWNSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

public final class ClingBleControl {
    static {
        // Runs once, when the class is initialised and before any instance exists. If the library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError here, and later uses of
        // the class, getInstance included, then fail with NoClassDefFoundError.
        System.loadLibrary("ClingSDK");
    }

    /**
     * Holder idiom: the instance is built only when getInstance first touches this class, and JVM
     * class initialisation makes that creation happen once even when calls arrive concurrently.
     */
    private static class InstanceHolder {
        private static ClingBleControl instance = new ClingBleControl();
    }

    public static ClingBleControl getInstance() {
        return ClingBleControl.InstanceHolder.instance;
    }

    /**
     * Log tag taken from the class name; the constructor enables it so that its own debug line is
     * written.
     */
    private final String tag = ClingBleControl.class.getSimpleName();

    public native void cwsEnableLog(int enable);

    public native void cwsInit();

    public native void cwsDeinit();

    public native int cwsGetBindingState();

    public native int cwsGgetRegisterationState();

    public native int cwsStartBinding(PERIPHERAL_STREAMING_DATA peripheralStreamingData);

    public native int cwsFinishBinding(String dataPacket);

    // Get bond account userid
    public native long cwsGetBondAccountUserID();

    public native int cwsUnbindPeripheral();

    public native void cwsSetSmartNotificationMode(boolean set);

    /**
     * Each reminder setter takes an index and a boolean flag and has Send and Clear companions
     * that take no arguments; the Java layer imposes no order among these calls.
     */
    public native void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT userReminder, int index, boolean bQueue);

    public native void cwsSendUserReminder();

    public native void cwsClearUserReminders();


    public native void cwsSetNewUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT newUserReminder, int index, boolean bQueue);

    public native void cwsSendNewUserReminder();

    public native void cwsClearNewUserReminders();


    public native void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT pillReminder, int index, boolean bQueue);

    public native void cwsSendPillReminder();

    public native void cwsClearPillReminders();

    public native void cwsPeripheralConnect();

    public native void cwsPeripheralDisconnect();

    /**
     * No Java check ties maxLenOfRcvPkt to the size of the array.
     */
    public native void cwsQueuePacket(byte[] arr, int maxLenOfRcvPkt);

    public native int cwsGetFirmwareUpgradeState();  // Get current firmware upgrade state.

    public native void cwsSetFirmwareUpgradeState(int newState);

    public native int cwsUpdatePeripheralFirmware(byte[] cpFirmwareVersion, int snapshotTime);

    public native int cwsSetFirmwareParams(byte[] firmwareVersion, int snapshotTime);

    public native void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfoContext);


    public native void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT dailyActivityInfoContext);

    /**
     * The length is passed separately from the weather object, and Java does not compare the two.
     */
    public native void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA peripheralWeatherData, int length);

    public native void cwsSendWeather();

    public native void cwsEnableStreamingMode(boolean bEnable);

    public native void cwsSetANCSCapability(boolean bEnableCall, short appCapability);

    public native void cwsTrySmartNotification(boolean enable, int meesageCount, int appName, int bundleOffset);

    public native void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT deviceConfigContext);

    public native void cwsSetDstOffset(int dstOffset);

    public native void cwsSetGmtOffset(int gmtOffset);

    public native void cwsReloadData();

    public native void cwsSetupDevice();

    public native void cwsFormatDisk();

    public native void cwsLoadDeviceInfo();

    public native void cwsSendSimulation(int simulationStatus);

    public native void cwsSendEmptyCmd(int cmdType, boolean bUseQueue);

    public native void cwsSetLanguageType(int languageType);

    public native void cwsSetLanguageTypeDirectly();

    public native void cwsUpdateUserProfile(int height, int weight, int stepLength);

    public native void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE peripheralUserProfile);

    public native void cwsSetUserProfileDirectly();

    public native void cwsUpdatePhoneCallerInfo(String phoneInfoHandle, String phoneNumber);

    public native void cwsUpdateSmsInfo(String smsNumber, String smsType);

    public native void cwsTrySmartNotificationWithContent(boolean bEnable, int messageCount, int appName, int bundleOffset, String phoneInfoHandle, String phoneNumber);

    /**
     * Five int arrays share one count, cntOfArr, which Java never checks against their actual
     * lengths.
     */
    public native void cwsSleepAlg(int[] arrCount, int[] arrPercent, int[] arrHr, int[] arrWalk, boolean bIsOpen, int[] arrPedo, int cntOfArr);

    /**
     * As with cwsSendFinanceCommand, the byte count travels beside the buffer and is not taken
     * from the buffer itself.
     */
    public native void cwsSendCommand(int cmdType, byte[] sendBuffer, int length);

    public native void cwsSendFinanceCommand(byte[] packet, int length);

    public native void cwsActivityUpdateSemaphorePost();

    public native void cwsSendWorkoutMsg(int cmd_index, int val_gps_workout_type);

    public native void cwsSendWorkoutGpsStatus(int gpsState);

    public native void cwsSendGpsDataInfo(long fixTimeInMS, double latitudeInMS, double longItudeInMS, double precise);

    public native void cwsSetGoGPSDownStreamData(PERIPHERAL_GOGPS_DOWNSTREAMDATA peripheralGOGPSDownstreamdata);

    public native void cwsSendGoGPSDownStreamData();

    public native void cwsSetGoGPSBloodPressureCalibration(int systolic, int diastolic);

    public native void cwsSendGoGPSBloodPressureCalibration();

    /**
     * The only member without the cws prefix; like the others, it binds by JNI naming to the same
     * loaded library.
     */
    public native int updateFileDownloadParams(String filePath, String fileName, byte[] data, int lengthOfData, int totalLength);

    /**
     * Private, so the holder's field is the only place an instance is made; the constructor
     * enables the log tag before writing its first debug line.
     */
    private ClingBleControl() {
        DebugLog.enableTag(tag);
        DebugLog.debugInfo(tag, "ClingBleControl() entered");
    }
}
