/*
 * Runs one whole session against the SDK inside a Robolectric test. Each SDK call is followed by
 * waitFor, which keeps the main looper moving until a listener has set the matching field, so
 * every step starts only after the previous one has reported. A listener's failure branch only
 * prints, so a failed step shows up as waitFor's exception after its 30-second limit.
 */
package com.tortavia.clingsdk.example;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.listener.OnSdkReadyListener;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.stubs.Band;
import com.tortavia.clingsdk.stubs.CloudServer;
import com.tortavia.clingsdk.stubs.SdkHost;
import com.tortavia.clingsdk.util.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What an app does with the SDK, on Robolectric as the Android host: the server and band
 * stand-ins are started with this example's data, then init (basic mode), start, onResume, sign
 * up, scan, register the band found, load its data, onPause, stop. Each listener's result is
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ClingSdkExample {
    /**
     * Written by the listeners and read by the polling lambdas in waitFor; volatile so that a
     * write made on another thread is seen by the polling loop.
     */
    private volatile boolean ready = false;
    private volatile boolean signedIn = false;
    /**
     * Stays null until the scan reports; only a non-empty list ends the wait for a band.
     */
    private volatile List<BluetoothDeviceInfo> found = null;
    private volatile boolean registered = false;
    /**
     * Counts the records passed to onDataSyncingMinuteData; it is printed when the sync ends.
     */
    private volatile int records = 0;
    private volatile boolean synced = false;

    private static void say(String what) {
        System.out.println("[example] " + what);
    }

    /** Android's main thread: runs the looper until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one that already holds returns at once
        // without idling the looper.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no " + what);
            }
            // Lets queued main-thread work run between checks; without it, callbacks posted to the
            // main looper would not be delivered and the wait would time out.
            SdkHost.idleFor(100);
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server is started with the same app id and secret that init receives below, so the
        // two match.
        CloudServer.start("example-app", "example-secret");
        // Rounds half an hour ago down to a whole minute: now = 1700001845 gives 1700000045, and
        // /60*60 gives 1700000040.
        long minute = (TimeUtils.nowSeconds() - 1800) / 60 * 60;

        ClingSdk.init(app, "example-app", "example-secret", new OnSdkReadyListener() {
            @Override
            public void onClingSdkReady() {
                say("SDK ready");
                ready = true;
            }

            @Override
            public void onFailed(String reason) {
                say("SDK failed: " + reason);
            }
        });
        ClingSdk.start(app);
        SdkHost.install();
        Band band = new Band("CLING BAND 7C3E", "C0:FF:EE:00:7C:3E", "CLING000A7C3E", "2.1.0");
        for (int i = 0; i < 5; i++) {
            // Record i is stamped minute + 60*i, so the five records cover five consecutive past
            // minutes, and each has its own values because they rise with i.
            band.addRecord(new Band.Record(minute + 60 * i, 20 + i, 5, 15 + i, 2, 70 + i, 1));
        }
        band.advertise();
        ClingSdk.onResume(app);
        // The ready flag from init is awaited only after start, install, advertising and onResume
        // have all run.
        waitFor("ready", () -> ready);

        ClingSdk.signUp("walker@example.com", "correct horse", "walker", new OnNetworkListener() {
            @Override
            public void onSucceeded(Object data, Object extra) {
                say("signed in");
                signedIn = true;
            }

            @Override
            public void onFailed(int errorCode, String message) {
                say("sign-in failed: " + errorCode + " " + message);
            }
        });
        waitFor("sign-in", () -> signedIn);

        // Each scan report replaces the list through an unchecked cast.
        ClingSdk.startScan(1, data -> {
            found = (List<BluetoothDeviceInfo>) data;
        });
        waitFor("band", () -> found != null && !found.isEmpty());
        ClingSdk.stopScan();
        // The first device in the list is the one registered.
        BluetoothDevice device = found.get(0).getmBleDevice();
        say("band found: " + found.get(0).getMstrDevName() + " " + device.getAddress());

        ClingSdk.registerDevice(device, new OnBleListener.OnRegisterDeviceListener() {
            @Override
            public void onRegisterDeviceSucceed() {
                say("band registered");
                registered = true;
            }

            @Override
            public void onRegisterDeviceFailed(int errorCode, String message) {
                say("registration failed: " + errorCode + " " + message);
            }
        });
        waitFor("registration", () -> registered);

        // The data listener is set before loadDeviceData so that no sync event arrives without a
        // listener.
        ClingSdk.setBleDataListener(new OnBleListener.OnBleDataListener() {
            @Override
            public void onGetDayTotalData(DayTotalDataModel total) {
                say("today: " + total.mStepTotal + " steps, " + total.mDistanceTotal + " m");
            }

            @Override
            public void onDataSyncedFromDevice() {
                say("records synced: " + records);
                synced = true;
            }

            @Override
            public void onDataSyncingProgress(Object progress) {
                say("sync progress " + progress);
            }

            @Override
            public void onDataSyncingMinuteData(Object data) {
                MinuteData m = (MinuteData) data;
                records++;
                // The step count is the sum of wSteps and rSteps.
                say("minute " + m.minuteTimeStamp + ": " + (m.wSteps + m.rSteps) + " steps, heart rate " + m.heartRate);
            }

            @Override
            public void onGotSosMessage() {
                say("SOS");
            }
        });
        ClingSdk.loadDeviceData();
        waitFor("sync", () -> synced);
        // The day's totals are requested only after the sync is reported as done, so the looper
        // keeps running a little longer to let them arrive and print.
        SdkHost.idleFor(1000);

        ClingSdk.onPause(app);
        ClingSdk.stop(app);
        // Drains the work queued by onPause and stop before the test ends.
        SdkHost.idle();
        say("stopped");
    }
}
