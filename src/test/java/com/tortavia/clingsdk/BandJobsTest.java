package com.tortavia.clingsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.FIRMWARE_UPGRADE_ERROR_CODE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.model.PillinfoStructureModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.stubs.Band;
import com.tortavia.clingsdk.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The band jobs, against the libClingSDK and band stand-ins. */
public class BandJobsTest extends SdkTestBase {
    private static final String USER = "ann@example.com";
    private Band band;

    /**
     * Runs before each test, giving a fresh signed-up user and one advertising band whose name,
     * MAC address, cling id and firmware version later checks compare against.
     */
    @Before
    public void signedInWithABand() {
        startSdk();
        assertTrue(signUp(USER, "password1").succeeded);
        band = new Band("CLING BAND 1A2B", "AA:BB:CC:DD:EE:01", "CLING00001A2B", "1.0.3");
        band.advertise();
    }

    /**
     * Collects scan, register, deregister and connection callbacks. The fields are volatile
     * because callbacks can come on SDK threads while the test thread polls them, and a null
     * Boolean means that answer has not come yet.
     */
    private static class Events implements OnBleListener.OnScanDeviceListener, OnBleListener.OnRegisterDeviceListener,
            OnBleListener.OnDeregisterDeviceListener, OnBleListener.OnDeviceConnectedListener {
        volatile List<BluetoothDeviceInfo> found = null;
        volatile Boolean registered = null;
        volatile int registerError = 0;
        volatile Boolean deregistered = null;
        volatile int deregisterError = 0;
        volatile int connected = 0;
        volatile int disconnected = 0;
        volatile Object deviceInfo = null;

        @Override
        public void onBleScanUpdated(Object data) {
            // Each update is copied, so the test reads a snapshot of that update's list.
            found = new ArrayList<>((List<BluetoothDeviceInfo>) data);
        }

        @Override
        public void onRegisterDeviceSucceed() {
            registered = true;
        }

        @Override
        public void onRegisterDeviceFailed(int errorCode, String message) {
            registerError = errorCode;
            registered = false;
        }

        @Override
        public void onDeregisterDeviceSucceed() {
            deregistered = true;
        }

        @Override
        public void onDeregisterDeviceFailed(int errorCode, String message) {
            deregisterError = errorCode;
            deregistered = false;
        }

        @Override
        public void onDeviceConnected() {
            connected++;
        }

        @Override
        public void onDeviceDisconnected() {
            disconnected++;
        }

        @Override
        public void onDeviceInfoReceived(Object data) {
            deviceInfo = data;
        }
    }

    private final Events events = new Events();

    /**
     * Scans until at least one device is reported, stops the scan and returns the first device's
     * BluetoothDevice; with one band advertising, that is the set-up band.
     */
    private BluetoothDevice scan() {
        ClingSdk.startScan(1, events);
        await(() -> events.found != null && !events.found.isEmpty());
        ClingSdk.stopScan();
        return events.found.get(0).getmBleDevice();
    }

    private void register() {
        // The connect listener is set before registering so the connection made during
        // registration is counted in events.connected.
        ClingSdk.setDeviceConnectListener(events);
        ClingSdk.registerDevice(scan(), events);
        await(() -> events.registered != null);
        // The error code is put into the failure message so a failed registration shows which code
        // it got.
        assertTrue("register error " + events.registerError, events.registered);
    }

    @Test
    public void scanFindsTheBand() {
        BluetoothDevice device = scan();
        assertEquals("AA:BB:CC:DD:EE:01", device.getAddress());
        assertEquals("CLING BAND 1A2B", events.found.get(0).getMstrDevName());
    }

    @Test
    public void aScanWithoutTheNameFilterTakesANamelessBandToo() {
        // With the name filter off, a band advertising no name counts too, so two devices must be
        // reported.
        ClingSdk.setClingDeviceType(ClingSdk.CLING_DEVICE_TYPE_NO_FILTER);
        new Band(null, "AA:BB:CC:DD:EE:02", "CLING00002C3D", "1.0.3").advertise();
        ClingSdk.startScan(1, events);
        await(() -> events.found != null && events.found.size() == 2);
    }

    @Test
    public void registerBindsTheBandAndTheAccount() {
        assertFalse(ClingSdk.isAccountBondWithCling());
        register();
        // Binding is two-sided: the band stores a user id and the server stores the band's cling
        // id for the account.
        assertTrue(band.boundUserId > 0);
        assertEquals("CLING00001A2B", server.boundClingId(USER));
        assertTrue(ClingSdk.isAccountBondWithCling());
        // The bond name is expected as 1A2B, the ending shared by the band's name and its cling
        // id.
        assertEquals("1A2B", ClingSdk.getBondClingDeviceName());
        assertTrue(events.connected > 0);
    }

    @Test
    public void registerGetsPastAFailedDescriptorWrite() {
        // One descriptor write fails on purpose, and registration must still end with the band
        // bound.
        band.descriptorWritesToFail = 1;
        register();
        assertTrue(band.boundUserId > 0);
    }

    @Test
    public void disconnectAndConnectByClingId() {
        register();
        // Counts are taken before each step so await waits for a new event, not one left over from
        // registration.
        int before = events.disconnected;
        ClingSdk.disconnectDevice(false);
        await(() -> events.disconnected > before && !band.isConnected());
        int connectedBefore = events.connected;
        // Reconnecting uses only the signed-in user id and the cling id, without a fresh scan.
        ClingSdk.connectDeviceByClingid(AppContext.getInstance().getProfileUserId(), "CLING00001A2B");
        await(() -> events.connected > connectedBefore && band.isConnected());
    }

    @Test
    public void deregisterUnbindsTheBandAndTheAccount() {
        register();
        ClingSdk.deregisterDevice(events);
        // Deregistering clears the band's user id to 0 and the server's binding, and the account
        // no longer counts as bonded.
        await(() -> events.deregistered != null);
        assertTrue(events.deregistered);
        assertEquals(0, band.boundUserId);
        assertNull(server.boundClingId(USER));
        assertFalse(ClingSdk.isAccountBondWithCling());
    }

    @Test
    public void deregisterWithoutTheBandFailsOnTheBleSide() {
        // No band was registered, so deregistering fails on the Bluetooth side with the code 10003
        // this case expects.
        ClingSdk.deregisterDevice(events);
        await(() -> events.deregistered != null);
        assertFalse(events.deregistered);
        assertEquals(10003, events.deregisterError);
    }

    @Test
    public void aBandBoundToAnotherAccountIsRefused() {
        // The band already holds another user id, 4242; registration is refused with 10002, and
        // neither the band's binding nor the server's changes.
        band.boundUserId = 4242;
        ClingSdk.registerDevice(scan(), events);
        await(() -> events.registered != null);
        assertFalse(events.registered);
        assertEquals(10002, events.registerError);
        assertEquals(4242, band.boundUserId);
        assertNull(server.boundClingId(USER));
    }

    @Test
    public void aRefusedServerBindFailsTheRegistration() {
        // Signing up bob leaves bob signed in, while the server already ties the band's cling id
        // to ann. The server bind is refused, registration fails with 10000, and the band is left
        // with user id 0.
        assertTrue(signUp("bob@example.com", "password2").succeeded);
        server.bindClingId(USER, "CLING00001A2B");
        ClingSdk.registerDevice(scan(), events);
        await(() -> events.registered != null);
        assertFalse(events.registered);
        assertEquals(10000, events.registerError);
        assertEquals(0, band.boundUserId);
    }

    /**
     * Collects sync callbacks; minutes are appended under the object's lock because they can
     * arrive on SDK threads.
     */
    private static class Data implements OnBleListener.OnBleDataListener {
        final List<MinuteData> minutes = new ArrayList<>();
        volatile float progress = 0;
        volatile boolean synced = false;
        volatile DayTotalDataModel dayTotal = null;
        volatile boolean sos = false;

        @Override
        public void onGetDayTotalData(DayTotalDataModel dayTotalDataModel) {
            dayTotal = dayTotalDataModel;
        }

        @Override
        public void onDataSyncedFromDevice() {
            synced = true;
        }

        @Override
        public void onDataSyncingProgress(Object data) {
            progress = (Float) data;
        }

        @Override
        public synchronized void onDataSyncingMinuteData(Object data) {
            minutes.add((MinuteData) data);
        }

        @Override
        public void onGotSosMessage() {
            sos = true;
        }
    }

    @Test
    public void syncStreamsStoresAndUploadsTheRecords() {
        // Rounds down to a whole minute half an hour ago; for example, now = 1000000 gives 998200
        // / 60 = 16636, times 60 = 998160.
        long minute = (TimeUtils.nowSeconds() - 1800) / 60 * 60;
        // The day total of 120 checked below equals 40 + 0 + 60 + 20, the second and third values
        // of both records; the second value is also what reads back as wSteps.
        band.addRecord(new Band.Record(minute, 40, 0, 30, 2, 70, 2));
        band.addRecord(new Band.Record(minute + 60, 60, 20, 60, 4, 90, 1));
        register();
        Data data = new Data();
        ClingSdk.setBleDataListener(data);
        ClingSdk.loadDeviceData();
        // The day total is the last thing waited for; by then sync must be marked done, both
        // minutes delivered and progress at 1.0.
        await(() -> data.dayTotal != null);
        assertTrue(data.synced);
        assertEquals(2, data.minutes.size());
        assertEquals(1.0f, data.progress, 0.001f);
        assertEquals(120, data.dayTotal.mStepTotal);
        // The local store, read from one minute before the first record to one minute after the
        // second, gives the record at minute + 60 with wSteps 60.
        assertEquals(60, ClingSdk.getMinuteData(minute - 60, minute + 120).stream()
                .filter(m -> m.minuteTimeStamp == minute + 60).findFirst().get().wSteps);
        // Upload follows the sync, so the server's copies are polled for both minutes and for a
        // day total keyed by today's start, with 120 steps and one wake-up.
        await(() -> server.minutesOf(USER).size() == 2);
        await(() -> server.dayTotalsOf(USER).containsKey(TimeUtils.getTodayBeginTime()));
        assertEquals(120, ((Number) server.dayTotalsOf(USER).get(TimeUtils.getTodayBeginTime()).get("stepTotal")).intValue());
        assertEquals(1, ((Number) server.dayTotalsOf(USER).get(TimeUtils.getTodayBeginTime()).get("wakeupTimes")).intValue());
        // Setting mlHealthIndexBits to 0x10 must change the computed index, so the profile's bits
        // decide what goes into it.
        int allScores = ClingSdk.getHealthIndexModel(TimeUtils.nowSeconds(), false).mnHealthIndex;
        AppContext.getInstance().getProfile().mlHealthIndexBits = 0x10;
        assertNotEquals(allScores, ClingSdk.getHealthIndexModel(TimeUtils.nowSeconds(), false).mnHealthIndex);

        ClingSdk.startStreamingMode();
        // Starting streaming brings a third minute before any new record is added; the record
        // added next must then arrive live as the fourth, at minute + 120.
        await(() -> band.streaming && data.minutes.size() == 3);
        band.addRecord(new Band.Record(minute + 120, 10, 0, 8, 1, 80, 1));
        await(() -> data.minutes.size() == 4);
        assertEquals(minute + 120, data.minutes.get(3).minuteTimeStamp);
        ClingSdk.stopStreamingMode();
        await(() -> !band.streaming);

        // An SOS press on the band must reach the data listener's onGotSosMessage.
        band.pressSos();
        await(() -> data.sos);
    }

    @Test
    public void deviceInfoComesFromTheBand() {
        register();
        ClingSdk.loadDeviceInfo();
        await(() -> events.deviceInfo != null);
        PERIPHERAL_DEVICE_INFO_CONTEXT info = (PERIPHERAL_DEVICE_INFO_CONTEXT) events.deviceInfo;
        assertEquals("CLING00001A2B", info.clingId);
        assertEquals("1.0.3", info.softwareVersion);
        assertEquals("AA:BB:CC:DD:EE:01", ClingSdk.getPeripheralMacAddress());
        // The device info counts as registered for the signed-in user's id but not for another id.
        assertTrue(ClingSdk.getIsDeviceRegistered(info, AppContext.getInstance().getProfileUserId()));
        assertFalse(ClingSdk.getIsDeviceRegistered(info, 4242));
    }

    @Test
    public void settingsReachTheBand() {
        register();
        DeviceConfiguration cfg = new DeviceConfiguration();
        // hrDayInterval 10 reaches the band as 600000, multiplied by 60000, while idle alert 45
        // and sleep sensitivity 3 pass unchanged.
        cfg.hrDayInterval = 10;
        cfg.bIdleAlertEn = 1;
        cfg.idleAlertInterval = 45;
        cfg.nSleepSensitivity = 3;
        ClingSdk.setPerpheralConfiguration(cfg);
        // Age 33 and height 182 appear in the band profile; the first argument is not checked
        // here.
        ClingSdk.setPeripheralProfile(1, 33, 182);
        ClingSdk.setPeripheralLanguage(ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_ZH_TW);
        DeviceNotification notification = new DeviceNotification();
        notification.incomingcall = 1;
        notification.social = 1;
        ClingSdk.setPeripheralNotification(notification);
        // Only the notification setting, sent last, is awaited, and the earlier settings are
        // checked after it, so they must have reached the band by then; the two enabled switches
        // arrive combined as capability 5.
        await(() -> band.notificationSetting != null);
        assertEquals("600000", band.config.get("hrDay"));
        assertEquals("45", band.config.get("idleAlert"));
        assertEquals("3", band.config.get("sleepSense"));
        assertEquals("182", band.profile.get("height"));
        assertEquals("33", band.profile.get("age"));
        assertEquals(ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_ZH_TW, band.language);
        assertEquals("5", band.notificationSetting.get("capability"));

        PERIPHERAL_USER_PROFILE pup = new PERIPHERAL_USER_PROFILE();
        pup.height_in_cm = 175;
        pup.weight_in_kg = 70;
        // updateDeviceUserCfg overwrites the profile set above, taking height from 182 to 175 and
        // adding weight 70.
        ClingSdk.updateDeviceUserCfg(pup);
        await(() -> "175".equals(band.profile.get("height")));
        assertEquals("70", band.profile.get("weight"));
    }

    @Test
    public void remindersWeatherAndPillsReachTheBand() {
        register();
        PERIPHERAL_USER_REMINDER_CONTEXT wake = new PERIPHERAL_USER_REMINDER_CONTEXT();
        wake.hour = 7;
        wake.minute = 30;
        wake.name = "wake";
        wake.isEnable = true;
        PERIPHERAL_USER_REMINDER_CONTEXT run = new PERIPHERAL_USER_REMINDER_CONTEXT();
        run.hour = 18;
        run.minute = 0;
        run.name = "run";
        run.isEnable = true;
        // Reminders take band slots in the order added, and times are sent zero-padded, so hour 7
        // and minute 30 give 07:30.
        ClingSdk.addPerpheralReminderInfo(wake);
        ClingSdk.addPerpheralReminderInfo(run);
        await(() -> band.reminders != null && "2".equals(band.reminders.get("count")));
        assertEquals("07:30", band.reminders.get("0.time"));
        assertEquals("run", band.reminders.get("1.name"));
        // Removing the first reminder moves run into slot 0; clearing then leaves a count of 0.
        ClingSdk.removePeripheralReminderInfo(wake);
        await(() -> "1".equals(band.reminders.get("count")));
        assertEquals("18:00", band.reminders.get("0.time"));
        ClingSdk.clearPeripheralReminderInfo();
        await(() -> "0".equals(band.reminders.get("count")));

        ArrayList<PERIPHERAL_WEATHER_DATA> forecast = new ArrayList<>();
        // Two forecast days are built: index 1 is day 16 + 1, sent as 12-17, and index 0 has a low
        // of -2 + 0 = -2.
        for (int i = 0; i < 2; i++) {
            PERIPHERAL_WEATHER_DATA day = new PERIPHERAL_WEATHER_DATA();
            day.month = 12;
            day.day = 16 + i;
            day.temperature_low = -2 + i;
            day.temperature_high = 5 + i;
            forecast.add(day);
        }
        ClingSdk.setPeripheralWeatherInfo(forecast);
        await(() -> band.weather != null);
        assertEquals("2", band.weather.get("count"));
        assertEquals("12-17", band.weather.get("1.date"));
        assertEquals("-2", band.weather.get("0.low"));

        PillinfoStructureModel pill = new PillinfoStructureModel();
        // The pill is saved with id 3, which the reminder's pill id list "3" refers to.
        pill.setPillID(3);
        pill.setName("vitamin");
        ClingSdk.saveRemiderPillInfo(pill);
        PillReminderInforModel reminder = new PillReminderInforModel();
        reminder.setReminderID(9);
        reminder.setLocalID(1);
        reminder.setHour(8);
        reminder.setMinute(15);
        reminder.setWeekday(0x7f);
        reminder.setPillIDS("3");
        ClingSdk.saveReminder(reminder);
        // The band receives the reminder id 9, not the local id 1, with hour 8 and minute 15 sent
        // as 08:15.
        ClingSdk.sendReminder();
        await(() -> band.pillReminders != null);
        assertEquals("1", band.pillReminders.get("count"));
        assertEquals("08:15", band.pillReminders.get("0.time"));
        assertEquals("9", band.pillReminders.get("0.id"));
    }

    @Test
    public void formatClearsTheBand() {
        // A record ten minutes old is put on the band so the format has something to clear.
        band.addRecord(new Band.Record(TimeUtils.nowSeconds() - 600, 10, 0, 5, 1, 70, 1));
        register();
        ClingSdk.formatDisk();
        await(() -> band.formatCount == 1);
        assertTrue(band.records.isEmpty());
    }

    @Test
    public void notificationsAndCallsAreToldToTheBand() {
        register();
        // The notification's title and text must reach the band as from and text.
        Notification sms = new Notification.Builder(app, "sms").setContentTitle("Bob").setContentText("see you at 8").build();
        ClingSdk.sendSmartNotification(sms);
        await(() -> band.smartNotification != null);
        assertEquals("Bob", band.smartNotification.get("from"));
        assertEquals("see you at 8", band.smartNotification.get("text"));

        // The telephony shadow is set to ringing before the phone state broadcast, whose number
        // must then reach the band as the sender.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Intent ringing = new Intent("android.intent.action.PHONE_STATE");
        ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100");
        app.sendBroadcast(ringing);
        await(() -> "+15550100".equals(band.smartNotification.get("from")));

        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The SMS arrives as two PDUs, and the band must get their texts joined: "see you " plus
        // "at 9".
        received.putExtra("pdus", new Object[]{smsPdu("+15550199", "see you "), smsPdu("+15550199", "at 9")});
        app.sendBroadcast(received);
        await(() -> "+15550199".equals(band.smartNotification.get("from")));
        assertEquals("see you at 9", band.smartNotification.get("text"));
    }

    /** One part of an SMS as the radio hands it over: an SMS-DELIVER PDU with a UCS-2 text. */
    private static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The leading plus is dropped; the address length written next counts digits, not bytes.
        String digits = from.substring(1);
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(0x91);
        // Digits are packed two to a byte with the second digit in the high half, and 0xF pads an
        // odd last digit; 15550199 gives 0x51, 0x55, 0x10, 0x99.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}, 0, 7);
        // The length written before the text is its byte count in UTF-16BE, two per character, so
        // "see you " gives 16.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    @Test
    public void gpsProgressComesFromTheBand() {
        register();
        final float[] progress = {-1};
        ClingSdk.onGPSProgress(p -> progress[0] = p);
        // A band report of 40 arrives at the callback as 0.4, the value divided by 100.
        band.reportGpsProgress(40);
        await(() -> progress[0] >= 0);
        assertEquals(0.4f, progress[0], 0.001f);
    }

    /**
     * Collects firmware callbacks; every failure callback sets succeeded to false, so awaiting a
     * non-null succeeded waits for the end either way.
     */
    private static class Upgrade implements OnBleListener.OnUpgradeFirmwareListener {
        volatile boolean downloaded = false;
        volatile long downloadProgress = 0;
        volatile double progress = 0;
        volatile Boolean succeeded = null;
        volatile int error = 0;

        @Override
        public void onFirmwareDownloadProgress(Object data) {
            downloadProgress = (Long) data;
        }

        @Override
        public void onFirmwareDownloadSucceeded() {
            downloaded = true;
        }

        @Override
        public void onFirmwareDownloadFailed(int errorCode, String message) {
            error = errorCode;
            succeeded = false;
        }

        @Override
        public void onFirmwareSpaceNotEnough() {
            succeeded = false;
        }

        @Override
        public void onFirmwareUpgradeProgress(Object data) {
            progress = (Double) data;
        }

        @Override
        public void onFirmwareUpgradeSucceeded() {
            succeeded = true;
        }

        @Override
        public void onFirmwareUpgradeFailed(int errorCode, String message) {
            error = errorCode;
            succeeded = false;
        }
    }

    @Test
    public void firmwareInfoDownloadAndUpgrade() {
        byte[] image = firmwareImage("1.1.0");
        // The server offers version 1.1.0 with this image, and the info request must return that
        // version string.
        server.setFirmware("1.1.0", image);
        register();
        Result info = new Result();
        ClingSdk.requestFirmwareUpgradeInfo(info);
        info.await();
        assertTrue(info.message, info.succeeded);
        assertEquals("1.1.0", info.data);

        Upgrade upgrade = new Upgrade();
        // Given no image, upgradeFirmware must download it from the server, reported through the
        // download callbacks, before writing to the band.
        ClingSdk.upgradeFirmware(upgrade);
        await(() -> upgrade.succeeded != null);
        assertTrue("error " + upgrade.error, upgrade.succeeded);
        assertTrue(upgrade.downloaded);
        // Download progress is counted in bytes and ends at the image length; the band receives
        // all but the image's last two bytes.
        assertEquals(image.length, upgrade.downloadProgress);
        assertArrayEquals(Arrays.copyOf(image, image.length - 2), band.firmwareImage);
        // the disconnect that follows the last progress report ends its thread
        await(() -> upgrade.progress >= 1);
        await(() -> threadsRunning(ClingSdk.class, "onFirmwareUpgradeProgress").isEmpty());
    }

    @Test
    public void upgradeFailureCodes() {
        register();
        byte[] image = firmwareImage("1.1.0");
        Upgrade noVersion = new Upgrade();
        // With no current version, the upgrade fails with FIRMWARE_UPGRADE_ERROR_FAIL, checked
        // without waiting, so it is reported before the call returns.
        ClingSdk.upgradeFirmware(image, null, "1.1.0", noVersion);
        assertEquals(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL, noVersion.error);

        // Flipping one bit in the image must fail the CRC check, again reported before the call
        // returns.
        image[3] ^= 0x40;
        Upgrade corrupt = new Upgrade();
        ClingSdk.upgradeFirmware(image, "1.0.3", "1.1.0", corrupt);
        assertEquals(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_CRC_FAIL, corrupt.error);

        // With memoryAvailable at 8, an upgrade with a fresh, unflipped image fails later, and
        // nothing is written to the band.
        band.memoryAvailable = 8;
        Upgrade full = new Upgrade();
        ClingSdk.upgradeFirmware(firmwareImage("1.1.0"), "1.0.3", "1.1.0", full);
        await(() -> full.succeeded != null);
        assertFalse(full.succeeded);
        assertNull(band.firmwareImage);
    }
}
