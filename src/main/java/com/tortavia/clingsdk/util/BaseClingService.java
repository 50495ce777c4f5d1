/*
 * Android service base that subclasses extend to reach the BLE communicator service and the
 * network service. Each of its two ServiceConnection objects stores the bound service in a
 * protected field and then calls an empty hook for subclasses to override. onBind returns null, so
 * this service itself offers no binding.
 */
package com.tortavia.clingsdk.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;

public class BaseClingService extends Service {
    private String tag = "ClingBaseService";
    protected ClingNetWorkService networkService = null;
    protected ClingCommunicatorService communicatorService = null;
    private boolean bleBound = false;
    private boolean networkBound = false;

    /**
     * The cast to LocalBinder only works when the bound service runs in the same process and
     * returns that binder type.
     */
    protected final ServiceConnection communicatorConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            DebugLog.debugInfo(tag, "onServiceConnected() mBleServiceConnection entered.");

            communicatorService = ((ClingCommunicatorService.LocalBinder) rawBinder).getService();

            onCommunicatorConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            DebugLog.debugInfo(tag, "onServiceDisconnected().");
            // The field is cleared before the hook runs, so an override of
            // onCommunicatorDisconnected already sees communicatorService as null.
            communicatorService = null;

            onCommunicatorDisconnected();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onCommunicatorConnected() {
    }

    protected void onCommunicatorDisconnected() {
    }

    protected void onNetworkReady() {
    }

    protected void onNetworkDisconnected() {
    }

    /**
     * Returns early, without rethrowing, when the thread is interrupted during the wait.
     */
    protected void sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected final ServiceConnection networkConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DebugLog.debugInfo(tag, "onServiceConnected() network entered.");
            networkService = ((ClingNetWorkService.LocalBinder) service).getService();
            // onNetworkReady runs only when Init returns true; on failure the error is logged, no
            // hook runs and networkService still holds the service.
            if (!networkService.Init()) {
                DebugLog.error(tag, "Unable to initialize mClingNetWorkService");
            } else {
                onNetworkReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            networkService = null;
            onNetworkDisconnected();
        }
    };
}
