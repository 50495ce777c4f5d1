package com.tortavia.clingsdk.stubs;

import static com.tortavia.clingsdk.stubs.BandProtocol.*;

import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.CLING_BLE_COMMAND_TYPE;
import com.tortavia.clingsdk.devicemodel.FIRMWARE_UPGRADE_ERROR_CODE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_BINDING_STATE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_PILL_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.devicemodel.UPDATE_FIRMWARE_STATE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native library libClingSDK: a Robolectric shadow of ClingBleControl
 * (its static initializer, and so System.loadLibrary, is skipped) with the cws* members that the
 * SDK calls. It turns each command into BandProtocol packets, handed to ClingCommunicatorService
 * through onNativePacket, joins the band's packets given to cwsQueuePacket into messages, keeps
 * the state the getters return and reports each event through onNativeEvent.
 */
@Implements(ClingBleControl.class)
public class ShadowClingBleControl {
    private static final int FIRMWARE_CHUNK = 240;

    private final Reassembler reassembler = new Reassembler();
    private boolean connected = false;
    private int bindingState = PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_CONNECTED;
    private Map<String, String> deviceInfo = null;
    private Map<String, String> dailyInfo = null;
    private int firmwareState = UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_IDLE;
    private byte[] firmwareImage = null;
    private int firmwareLength = 0;

    private final List<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = new ArrayList<>();
    private final List<PERIPHERAL_PILL_REMINDER_CONTEXT> pillReminders = new ArrayList<>();
    private final List<PERIPHERAL_WEATHER_DATA> weather = new ArrayList<>();
    private PERIPHERAL_DEVICE_CONFIG_CONTEXT config = null;
    private PERIPHERAL_USER_PROFILE profile = null;
    private int language = 0;
    private String smsFrom = null;
    private String smsText = null;

    /**
     * Robolectric runs this empty method in place of ClingBleControl's static initializer, so none
     * of that class's static setup happens under this shadow, unlike the real class, whose
     * initializer runs when the class loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private void send(int cmd, byte[] payload) {
        byte[] prefix = cmd == CMD_FILE_WRITE ? PREFIX_TX2 : PREFIX_TX0;
        for (byte[] packet : packets(prefix, cmd, payload)) {
            ClingCommunicatorService.onNativePacket(packet);
        }
    }

    private void send(int cmd, Map<String, ?> fields) {
        send(cmd, text(fields));
    }

    private static void event(int event, int value, Object data) {
        ClingCommunicatorService.onNativeEvent(event, value, data);
    }

    @Implementation
    protected void cwsInit() {
        connected = false;
        bindingState = PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_CONNECTED;
        deviceInfo = null;
        dailyInfo = null;
        firmwareState = UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_IDLE;
        firmwareImage = null;
        reassembler.reset();
    }

    @Implementation
    protected void cwsDeinit() {
        cwsPeripheralDisconnect();
    }

    @Implementation
    protected void cwsPeripheralConnect() {
        connected = true;
        reassembler.reset();
        send(CMD_AUTH_QUERY, new byte[0]);
    }

    @Implementation
    protected void cwsPeripheralDisconnect() {
        connected = false;
        bindingState = PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_CONNECTED;
        reassembler.reset();
    }

    @Implementation
    protected int cwsGetBindingState() {
        return bindingState;
    }

    @Implementation
    protected int cwsStartBinding(PERIPHERAL_STREAMING_DATA binding) {
        if (!connected || binding == null) {
            return 1;
        }
        send(CMD_AUTH_START, fields("userid", binding.entries, "epoch", binding.epoch));
        return 0;
    }

    @Implementation
    protected int cwsFinishBinding(String clingId) {
        if (!connected || clingId == null) {
            return 1;
        }
        send(CMD_AUTH_FINISH, fields("clingid", clingId));
        return 0;
    }

    @Implementation
    protected int cwsUnbindPeripheral() {
        if (!connected) {
            return 1;
        }
        send(CMD_UNBIND, new byte[0]);
        return 0;
    }

    @Implementation
    protected void cwsQueuePacket(byte[] packet, int maxLength) {
        Message message = reassembler.feed(Arrays.copyOf(packet, Math.min(packet.length, maxLength)));
        if (message == null) {
            return;
        }
        Map<String, String> f = message.fields();
        switch (message.cmd) {
            case MSG_BINDING:
                bindingState = intOf(f, "state");
                if (f.containsKey("clingid")) {
                    deviceInfo = f;
                }
                event(ClingCommunicatorService.EVENT_BINDING_STATE, bindingState, null);
                break;
            case MSG_DEVICE_INFO:
                deviceInfo = f;
                event(ClingCommunicatorService.EVENT_DEVICE_INFO, 0, null);
                break;
            case MSG_MINUTE:
                event(ClingCommunicatorService.EVENT_STREAMING_DATA, 0, toStreamingData(f));
                break;
            case MSG_PROGRESS:
                event(ClingCommunicatorService.EVENT_STREAMING_PROGRESS, intOf(f, "percent"), null);
                break;
            case MSG_STREAM_END:
                event(ClingCommunicatorService.EVENT_STREAMING_END, intOf(f, "count"), null);
                break;
            case MSG_DAILY:
                dailyInfo = f;
                event(ClingCommunicatorService.EVENT_DAILY_INFO, 0, null);
                break;
            case MSG_FIRMWARE_PROGRESS:
                event(ClingCommunicatorService.EVENT_FIRMWARE_PROGRESS, intOf(f, "permille"), null);
                break;
            case MSG_FIRMWARE_RESULT: {
                int code = intOf(f, "code");
                firmwareState = code == FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_SUCCESS
                        ? UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_COMPLETE : UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_IDLE;
                event(ClingCommunicatorService.EVENT_FIRMWARE_RESULT, code, null);
                break;
            }
            case MSG_MEMORY_FULL:
                firmwareState = UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_IDLE;
                event(ClingCommunicatorService.EVENT_FIRMWARE_MEMORY_FULL, 0, null);
                break;
            case MSG_SOS:
                event(ClingCommunicatorService.EVENT_SOS, 0, null);
                break;
            case MSG_GPS_PROGRESS:
                event(ClingCommunicatorService.EVENT_GPS_PROGRESS, intOf(f, "percent"), null);
                break;
            default:
                break;
        }
    }

    private static PERIPHERAL_STREAMING_DATA toStreamingData(Map<String, String> f) {
        PERIPHERAL_STREAMING_DATA psd = new PERIPHERAL_STREAMING_DATA();
        psd.epoch = (long) doubleOf(f, "epoch");
        psd.walking = intOf(f, "walking");
        psd.running = intOf(f, "running");
        psd.distance = doubleOf(f, "distance");
        psd.calories = doubleOf(f, "calories");
        psd.heartRate = intOf(f, "heartRate");
        psd.sleepSeconds = intOf(f, "sleepSeconds");
        psd.sleepState = intOf(f, "sleepState");
        psd.skinTemperature = doubleOf(f, "skinTemperature");
        psd.skinTouch = intOf(f, "skinTouch");
        return psd;
    }

    @Implementation
    protected void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT pdic) {
        if (deviceInfo == null || pdic == null) {
            return;
        }
        pdic.clingId = deviceInfo.get("clingid");
        pdic.softwareVersion = deviceInfo.get("version");
        pdic.modelNumber = deviceInfo.get("model");
        pdic.batteryLevel = intOf(deviceInfo, "battery");
        pdic.bondUserID = intOf(deviceInfo, "bonduser");
        String mac = deviceInfo.get("mac");
        if (mac != null && !mac.isEmpty()) {
            String[] parts = mac.split(":");
            pdic.mac = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                pdic.mac[i] = (byte) Integer.parseInt(parts[i], 16);
            }
            pdic.valid_mac = 1;
        }
    }

    @Implementation
    protected void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT daily) {
        if (dailyInfo == null || daily == null) {
            return;
        }
        daily.steps = intOf(dailyInfo, "steps");
        daily.distance = intOf(dailyInfo, "distance");
        daily.caloriesActive = intOf(dailyInfo, "calories");
        daily.heartRate = intOf(dailyInfo, "heartRate");
        daily.sleepLightSeconds = intOf(dailyInfo, "sleepSeconds");
        daily.wakeUpTimes = intOf(dailyInfo, "wakeUps");
    }

    @Implementation
    protected void cwsLoadDeviceInfo() {
        send(CMD_LOAD_DEVICE_INFO, new byte[0]);
    }

    @Implementation
    protected void cwsReloadData() {
        send(CMD_STREAMING_MODE, fields("mode", 2));
    }

    @Implementation
    protected void cwsEnableStreamingMode(boolean enable) {
        send(CMD_STREAMING_MODE, fields("mode", enable ? 1 : 0));
    }

    @Implementation
    protected void cwsSendEmptyCmd(int cmd, boolean useQueue) {
        if (cmd == CLING_BLE_COMMAND_TYPE.CPAPI_COMMAND_LOAD_DAILY_ACTIVITY_TOTAL) {
            send(CMD_DAILY_TOTAL, new byte[0]);
        } else {
            send(cmd, new byte[0]);
        }
    }

    @Implementation
    protected void cwsFormatDisk() {
        send(CMD_DISK_FORMAT, new byte[0]);
    }

    @Implementation
    protected void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT ctx) {
        config = ctx;
    }

    @Implementation
    protected void cwsSetupDevice() {
        if (config == null) {
            return;
        }
        send(CMD_DEVICE_SETUP, fields("hrDay", config.PPGDayIntervalMilliSec, "hrNight", config.PPGNightIntervalMilliSec,
                "tempDay", config.SkinTempDayIntervalMilliSec, "tempNight", config.SkinTempNightIntervalMilliSec,
                "wristFlip", config.bUIScreenActivateWristFlip, "hold1s", config.bUIScreenActivatePressHold1s,
                "hold3s", config.bUIScreenActivatePressHold3s, "screenTap", config.bUIScreenTapping,
                "navTap", config.bUINavigationTapping, "navShake", config.bUINavigationWristShaking,
                "idleAlert", config.idleAlertTimeInMinutes,
                "idleStart", config.idleAlertTimeStart, "idleEnd", config.idleAlertTimeEnd,
                "screenOn", config.screenOnTimeGeneral, "screenOnHr", config.screenOnTimeHeartRate,
                "offWeekends", config.bReminderOffWeekends, "city", config.cityname,
                "sleepSense", config.sleepSensitivity, "stepSense", config.stepSensitivity,
                "vocRate", config.vocSampleRate, "alcoholSense", config.alcoholSensitivity,
                "hrBroadcast", config.hrbroadcast));
    }

    @Implementation
    protected void cwsUpdateUserProfileCfg(PERIPHERAL_USER_PROFILE pup) {
        profile = pup;
    }

    @Implementation
    protected void cwsSetUserProfileDirectly() {
        if (profile == null) {
            return;
        }
        send(CMD_USER_PROFILE, fields("sex", profile.sex, "age", profile.age, "height", profile.height_in_cm,
                "weight", profile.weight_in_kg, "stride", profile.stride_length_in_cm, "nickname", profile.nickname,
                "level", profile.healthinfolevel));
    }

    @Implementation
    protected void cwsSetLanguageType(int type) {
        language = type;
    }

    @Implementation
    protected void cwsSetLanguageTypeDirectly() {
        send(CMD_LANGUAGE, fields("language", language));
    }

    @Implementation
    protected void cwsSetANCSCapability(boolean enableCall, short capability) {
        send(CMD_SET_ANCS, fields("call", enableCall ? 1 : 0, "capability", capability));
    }

    @Implementation
    protected void cwsUpdateSmsInfo(String from, String text) {
        smsFrom = from;
        smsText = text;
    }

    @Implementation
    protected void cwsUpdatePhoneCallerInfo(String from, String text) {
        smsFrom = from;
        smsText = text;
    }

    @Implementation
    protected void cwsTrySmartNotificationWithContent(boolean enable, int count, int type, int offset, String from, String text) {
        if (!enable) {
            return;
        }
        send(CMD_SMART_NOTIFICATION, fields("type", type, "from", from != null ? from : smsFrom,
                "text", text != null ? text : smsText));
    }

    @Implementation
    protected void cwsClearUserReminders() {
        reminders.clear();
    }

    @Implementation
    protected void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT reminder, int index, boolean queue) {
        reminders.add(reminder);
    }

    @Implementation
    protected void cwsSendUserReminder() {
        Map<String, Object> f = fields("count", reminders.size());
        for (int i = 0; i < reminders.size(); i++) {
            PERIPHERAL_USER_REMINDER_CONTEXT r = reminders.get(i);
            f.put(i + ".time", String.format("%02d:%02d", r.hour, r.minute));
            f.put(i + ".name", r.name);
            f.put(i + ".weekday", r.weekday);
        }
        send(CMD_USER_REMINDER, f);
    }

    @Implementation
    protected void cwsClearPillReminders() {
        pillReminders.clear();
    }

    @Implementation
    protected void cwsSetPillReminder(PERIPHERAL_PILL_REMINDER_CONTEXT reminder, int index, boolean queue) {
        pillReminders.add(reminder);
    }

    @Implementation
    protected void cwsSendPillReminder() {
        Map<String, Object> f = fields("count", pillReminders.size());
        for (int i = 0; i < pillReminders.size(); i++) {
            PERIPHERAL_PILL_REMINDER_CONTEXT r = pillReminders.get(i);
            f.put(i + ".time", String.format("%02d:%02d", r.hour, r.minute));
            f.put(i + ".name", r.name);
            f.put(i + ".id", r.reminderId);
        }
        send(CMD_PILL_REMINDER, f);
    }

    @Implementation
    protected void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA entry, int count) {
        weather.add(entry);
    }

    @Implementation
    protected void cwsSendWeather() {
        Map<String, Object> f = fields("count", weather.size());
        for (int i = 0; i < weather.size(); i++) {
            PERIPHERAL_WEATHER_DATA w = weather.get(i);
            f.put(i + ".date", String.format("%02d-%02d", w.month, w.day));
            f.put(i + ".type", w.type);
            f.put(i + ".low", w.temperature_low);
            f.put(i + ".high", w.temperature_high);
        }
        weather.clear();
        send(CMD_WEATHER, f);
    }

    @Implementation
    protected int cwsSetFirmwareParams(byte[] image, int length) {
        if (image == null || length <= 0 || length > image.length) {
            return 1;
        }
        firmwareImage = image;
        firmwareLength = length;
        return 0;
    }

    @Implementation
    protected int cwsUpdatePeripheralFirmware(byte[] image, int length) {
        if (!connected) {
            return FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL;
        }
        if (cwsSetFirmwareParams(image, length) != 0) {
            return FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_PARAM_FAIL;
        }
        cwsSetFirmwareUpgradeState(UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_START);
        return 0;
    }

    @Implementation
    protected int cwsGetFirmwareUpgradeState() {
        return firmwareState;
    }

    /** Any state but idle and complete (re)sends the image kept by cwsSetFirmwareParams. */
    @Implementation
    protected void cwsSetFirmwareUpgradeState(int state) {
        firmwareState = state;
        if (firmwareImage == null || state == UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_IDLE
                || state == UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_COMPLETE) {
            return;
        }
        send(CMD_START_OTA, fields("length", firmwareLength));
        for (int offset = 0; offset < firmwareLength; offset += FIRMWARE_CHUNK) {
            send(CMD_FILE_WRITE, Arrays.copyOfRange(firmwareImage, offset, Math.min(firmwareLength, offset + FIRMWARE_CHUNK)));
        }
    }
}
