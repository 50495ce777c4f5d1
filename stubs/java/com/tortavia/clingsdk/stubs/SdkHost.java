package com.tortavia.clingsdk.stubs;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the host's part that Android plays for an app: it turns Bluetooth on, builds the
 * SDK's three services and registers their binders, so that ClingSdk.onResume's bindService gets
 * them (a plain Robolectric bind hands over a null binder).
 */
public final class SdkHost {
    public final Application app;
    public final ClingCommunicatorService communicator;
    public final ClingNetWorkService network;
    public final ClingSystemBroadcastService systemBroadcast;

    private SdkHost(Application app) {
        this.app = app;
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Band.forgetAll();
        network = bind(ClingNetWorkService.class);
        communicator = bind(ClingCommunicatorService.class);
        systemBroadcast = bind(ClingSystemBroadcastService.class);
    }

    public static SdkHost install() {
        return new SdkHost(RuntimeEnvironment.getApplication());
    }

    private <T extends Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        Intent intent = new Intent(app, serviceClass);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.onBind(intent));
        return service;
    }

    /** Runs what the main looper has due, the way Android's main thread would. */
    public static void idle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by the given time, running what falls due. */
    public static void idleFor(long millis) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
