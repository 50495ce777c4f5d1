package com.tortavia.clingsdk.stubs;

import static com.tortavia.clingsdk.stubs.BandProtocol.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.bleservice.BleUuidConstants;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_BINDING_STATE;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for the band: a plain peripheral on Robolectric's Bluetooth shadows. It advertises its
 * name and the CLING_SERVICE UUID, takes GATT connections with the service's TX and RX
 * characteristics, answers the BandProtocol messages written to TX on RX0, and keeps what it is
 * sent where a run can read it. Its identity and records come from the run.
 */
public class Band {
    private static final List<Band> BANDS = Collections.synchronizedList(new ArrayList<Band>());

    /** One stored minute. */
    public static final class Record {
        public final long epoch;
        public final int walking;
        public final int running;
        public final int distance;
        public final int calories;
        public final int heartRate;
        public final int sleepState;

        public Record(long epoch, int walking, int running, int distance, int calories, int heartRate, int sleepState) {
            this.epoch = epoch;
            this.walking = walking;
            this.running = running;
            this.distance = distance;
            this.calories = calories;
            this.heartRate = heartRate;
            this.sleepState = sleepState;
        }
    }

    public final String name;
    public final String mac;
    public final String clingId;
    public final String firmwareVersion;
    public int memoryAvailable = 1 << 20;

    // what the band holds
    public final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    public volatile int boundUserId = 0;
    public volatile Map<String, String> config = null;
    public volatile Map<String, String> profile = null;
    public volatile Map<String, String> notificationSetting = null;
    public volatile Map<String, String> smartNotification = null;
    public volatile Map<String, String> reminders = null;
    public volatile Map<String, String> pillReminders = null;
    public volatile Map<String, String> weather = null;
    public volatile int language = -1;
    public volatile byte[] firmwareImage = null;
    public volatile int formatCount = 0;
    public volatile boolean streaming = false;
    /** How many of the next CCC descriptor writes the band answers with a failure. */
    public volatile int descriptorWritesToFail = 0;

    private int pendingUserId = 0;
    private final Reassembler reassembler = new Reassembler();
    private ByteArrayOutputStream firmwareBuffer = null;
    private int firmwareExpected = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic rx0;
    private volatile BluetoothGatt gatt = null;
    private volatile int state = BluetoothProfile.STATE_DISCONNECTED;

    public Band(String name, String mac, String clingId, String firmwareVersion) {
        this.name = name;
        this.mac = mac;
        this.clingId = clingId;
        this.firmwareVersion = firmwareVersion;

        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);

        service = new BluetoothGattService(UUID.fromString(BleUuidConstants.CLING_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String tx : new String[]{BleUuidConstants.TX0, BleUuidConstants.TX1, BleUuidConstants.TX2, BleUuidConstants.TX3}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(tx),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        BluetoothGattCharacteristic first = null;
        for (String rx : new String[]{BleUuidConstants.RX0, BleUuidConstants.RX1, BleUuidConstants.RX2, BleUuidConstants.RX3}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(rx),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuidConstants.CCC_DESCRIPTOR),
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            service.addCharacteristic(c);
            if (first == null) {
                first = c;
            }
        }
        rx0 = first;
        BANDS.add(this);
    }

    public static List<Band> all() {
        synchronized (BANDS) {
            return new ArrayList<>(BANDS);
        }
    }

    public static void forgetAll() {
        BANDS.clear();
    }

    public BluetoothDevice device() {
        return device;
    }

    public int connectionState() {
        return state;
    }

    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    /** Starts advertising: scans from now on report the band (a band without a name sends none). */
    public void advertise() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(3);
        adv.write(0x03);
        UUID uuid = UUID.fromString(BleUuidConstants.CLING_SERVICE);
        int shortUuid = (int) ((uuid.getMostSignificantBits() >>> 32) & 0xffff);
        adv.write(shortUuid & 0xff);
        adv.write(shortUuid >> 8);
        if (name != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            adv.write(nameBytes.length + 1);
            adv.write(0x09);
            adv.write(nameBytes, 0, nameBytes.length);
        }
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        ScanResult result = new ScanResult(device, record, -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        final BandGattShadow shadow = Shadow.extract(newGatt);
        shadow.band = this;
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx0);
        gatt = newGatt;
        handler.post(() -> {
            state = BluetoothProfile.STATE_CONNECTED;
            reassembler.reset();
            shadow.notifyConnection(mac);
        });
    }

    void onClosed(BluetoothGatt closed) {
        if (closed == gatt) {
            gatt = null;
            state = BluetoothProfile.STATE_DISCONNECTED;
            streaming = false;
        }
    }

    /** The band drops the link, as when it goes out of range. */
    public void dropLink() {
        BluetoothGatt current = gatt;
        if (current != null) {
            BandGattShadow shadow = Shadow.extract(current);
            state = BluetoothProfile.STATE_DISCONNECTED;
            shadow.notifyDisconnection(mac);
        }
    }

    /** The wearer asks for help. */
    public void pressSos() {
        reply(MSG_SOS, new byte[0]);
    }

    /** The band reports how far its GPS data has come. */
    public void reportGpsProgress(int percent) {
        reply(MSG_GPS_PROGRESS, text(fields("percent", percent)));
    }

    /** A new minute; streamed at once while streaming is on. */
    public void addRecord(Record record) {
        records.add(record);
        if (streaming) {
            reply(MSG_MINUTE, recordText(record));
        }
    }

    // ===== the link

    private void reply(int cmd, byte[] payload) {
        final BluetoothGatt current = gatt;
        if (current == null) {
            return;
        }
        for (final byte[] chunk : chunks(cmd, payload)) {
            handler.post(() -> {
                BandGattShadow shadow = Shadow.extract(current);
                if (gatt != current || shadow.getGattCallback() == null) {
                    return;
                }
                rx0.setValue(chunk);
                shadow.getGattCallback().onCharacteristicChanged(current, rx0);
            });
        }
    }

    private void reply(int cmd, Map<String, ?> fields) {
        reply(cmd, text(fields));
    }

    void onWrite(byte[] chunk) {
        Message message = reassembler.feed(chunk);
        if (message != null) {
            handle(message);
        }
    }

    private Map<String, Object> info(int bindingState) {
        return fields("state", bindingState, "clingid", clingId, "version", firmwareVersion, "model", name,
                "battery", 90, "mac", mac, "bonduser", boundUserId);
    }

    private static byte[] recordText(Record r) {
        return text(fields("epoch", r.epoch, "walking", r.walking, "running", r.running, "distance", r.distance,
                "calories", r.calories, "heartRate", r.heartRate, "sleepState", r.sleepState,
                "sleepSeconds", r.sleepState >= 2 ? 60 : 0, "skinTemperature", 33, "skinTouch", 1));
    }

    private void handle(Message message) {
        Map<String, String> f = message.fields();
        switch (message.cmd) {
            case CMD_AUTH_QUERY:
                reply(MSG_BINDING, info(boundUserId != 0 ? PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZED
                        : PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED));
                break;
            case CMD_AUTH_START:
                pendingUserId = intOf(f, "userid");
                reply(MSG_BINDING, info(PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZING));
                break;
            case CMD_AUTH_FINISH:
                if (pendingUserId != 0 && clingId.equals(f.get("clingid"))) {
                    boundUserId = pendingUserId;
                    pendingUserId = 0;
                    reply(MSG_BINDING, info(PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZED));
                } else {
                    reply(MSG_BINDING, info(PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_COMM_ERROR));
                }
                break;
            case CMD_UNBIND:
                boundUserId = 0;
                reply(MSG_BINDING, info(PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED));
                break;
            case CMD_LOAD_DEVICE_INFO:
                reply(MSG_DEVICE_INFO, info(0));
                break;
            case CMD_STREAMING_MODE:
                handleStreaming(intOf(f, "mode"));
                break;
            case CMD_DAILY_TOTAL:
                reply(MSG_DAILY, dailyTotals());
                break;
            case CMD_DISK_FORMAT:
                records.clear();
                formatCount++;
                break;
            case CMD_DEVICE_SETUP:
                config = f;
                break;
            case CMD_USER_PROFILE:
                profile = f;
                break;
            case CMD_LANGUAGE:
                language = intOf(f, "language");
                break;
            case CMD_SET_ANCS:
                notificationSetting = f;
                break;
            case CMD_SMART_NOTIFICATION:
                smartNotification = f;
                break;
            case CMD_USER_REMINDER:
                reminders = f;
                break;
            case CMD_PILL_REMINDER:
                pillReminders = f;
                break;
            case CMD_WEATHER:
                weather = f;
                break;
            case CMD_START_OTA:
                firmwareExpected = intOf(f, "length");
                firmwareBuffer = null;
                if (firmwareExpected > memoryAvailable) {
                    reply(MSG_MEMORY_FULL, new byte[0]);
                } else {
                    firmwareBuffer = new ByteArrayOutputStream();
                }
                break;
            case CMD_FILE_WRITE:
                if (firmwareBuffer != null) {
                    firmwareBuffer.write(message.payload, 0, message.payload.length);
                    int done = firmwareBuffer.size();
                    reply(MSG_FIRMWARE_PROGRESS, text(fields("permille", (int) (1000L * done / firmwareExpected))));
                    if (done >= firmwareExpected) {
                        firmwareImage = firmwareBuffer.toByteArray();
                        firmwareBuffer = null;
                        reply(MSG_FIRMWARE_RESULT, text(fields("code", 0)));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleStreaming(int mode) {
        if (mode == 2) {
            List<Record> stored;
            synchronized (records) {
                stored = new ArrayList<>(records);
            }
            for (int i = 0; i < stored.size(); i++) {
                reply(MSG_MINUTE, recordText(stored.get(i)));
                reply(MSG_PROGRESS, text(fields("percent", 100 * (i + 1) / stored.size())));
            }
            reply(MSG_STREAM_END, text(fields("count", stored.size())));
        } else {
            streaming = mode == 1;
            if (streaming && !records.isEmpty()) {
                reply(MSG_MINUTE, recordText(records.get(records.size() - 1)));
            }
        }
    }

    /** Today's totals, computed from the stored minutes. */
    private Map<String, Object> dailyTotals() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long today = c.getTimeInMillis() / 1000;
        int steps = 0;
        int distance = 0;
        int calories = 0;
        int sleep = 0;
        int hrSum = 0;
        int hrCount = 0;
        int wakeUps = 0;
        boolean asleep = false;
        synchronized (records) {
            for (Record r : records) {
                if (r.epoch < today) {
                    continue;
                }
                steps += r.walking + r.running;
                distance += r.distance;
                calories += r.calories;
                sleep += r.sleepState >= 2 ? 60 : 0;
                if (asleep && r.sleepState < 2) {
                    wakeUps++;
                }
                asleep = r.sleepState >= 2;
                if (r.heartRate > 0) {
                    hrSum += r.heartRate;
                    hrCount++;
                }
            }
        }
        Map<String, Object> totals = new LinkedHashMap<>();
        totals.put("steps", steps);
        totals.put("distance", distance);
        totals.put("calories", calories);
        totals.put("sleepSeconds", sleep);
        totals.put("wakeUps", wakeUps);
        totals.put("heartRate", hrCount > 0 ? hrSum / hrCount : 0);
        return totals;
    }
}
