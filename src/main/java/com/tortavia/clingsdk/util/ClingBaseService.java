package com.tortavia.clingsdk.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.network.ClingNetWorkService;

/**
 * Base class for Cling services that need the BLE and network services. Subclasses override the
 * on...Connected and on...Disconnected hooks to learn when each field is set or cleared.
 */
public class ClingBaseService extends Service {

    private String TAG = "ClingBaseService";
    protected ClingNetWorkService mClingNetWorkService = null;
    protected ClingCommunicatorService mClingCommService = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service returns no interface, so it is only useful when started.
        return null;
    }

    /**
     * @param time
     * @return void
     * @Title: Sleep
     * @Description: let program sleep milliseconds.
     */
    protected void Sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return void
     * @Title: onBleServiceConnected
     * @Description: used to notify sub classes when ble service is bound.
     */
    protected void onBleServiceConnected() {
    }

    /**
     * @return void
     * @Title: onBleServiceDisconnected
     * @Description: used to notify sub classes when ble service is unbound.
     */
    protected void onBleServiceDisconnected() {
    }

    /**
     * @return void
     * @Title: onNetworkServiceConnected
     * @Description: used to notify sub classes when network service is bound.
     */
    protected void onNetworkServiceConnected() {
    }

    /**
     * @return void
     * @Title: onNetworkServiceDisconnected
     * @Description: used to notify sub classes when network service is unbound.
     */
    protected void onNetworkServiceDisconnected() {
    }

    ////////////////////////////////////////
    /// Bind & Unbind Ble Service
    ////////////////////////////////////////
    /**
     * @return void
     * @Title: bindClingCommService
     * @Description: used to bind to Ble Service.
     */
    protected void bindClingCommService() {
        Intent temIntent = new Intent(this, ClingCommunicatorService.class);
        // Without BIND_AUTO_CREATE this bind does not create ClingCommunicatorService. The
        // connection callback fires only once that service is running by other means.
        this.bindService(temIntent, mBleServiceConnection, Context.BIND_NOT_FOREGROUND);
    }

    protected void unbindClingCommService() {
        // Unbinds only while a connected service is held. unbindService on a connection that was
        // never bound throws IllegalArgumentException.
        if (null != mClingCommService) {
            // Unbind Service
            this.unbindService(mBleServiceConnection);
        }
    }

    /**
     * Bind Ble Service
     */
    protected final ServiceConnection mBleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ClingLog.d(TAG, "onServiceConnected() mBleServiceConnection entered.");
            // The cast requires a LocalBinder, so the bound service must run in this process.
            mClingCommService = ((ClingCommunicatorService.LocalBinder) service).getService();
            onBleServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ClingLog.d(TAG, "onServiceDisconnected().");
            // Cleared before the hook runs so that subclasses see the service as gone.
            mClingCommService = null;
            onBleServiceDisconnected();
        }
    };

    ////////////////////////////////////////////
    /// Bind & Unbind Network Service
    ////////////////////////////////////////////

    /**
     * @return void
     * @Title: bindClingNetworkService
     * @Description: used to bind to Network Service.
     */
    protected void bindClingNetworkService() {
        Intent temIntent = new Intent(this, ClingNetWorkService.class);
        this.bindService(temIntent, mClingNetWorkServiceConnection, Context.BIND_AUTO_CREATE);
    }

    protected void unbindClingNetworkService() {
        if (null != mClingNetWorkService) {
            // Unbind network Service
            this.unbindService(mClingNetWorkServiceConnection);
        }
    }

    /**
     * Bind Network Service
     */
    protected final ServiceConnection mClingNetWorkServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ClingLog.d(TAG, "onServiceConnected() network entered.");
            mClingNetWorkService = ((ClingNetWorkService.LocalBinder) service).getService();
            // If Init() fails, the field stays set but onNetworkServiceConnected is not called.
            if (!mClingNetWorkService.Init()) {
                ClingLog.e(TAG, "Unable to initialize mClingNetWorkService");
                return;
            }
            onNetworkServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mClingNetWorkService = null;
            onNetworkServiceDisconnected();
        }
    };

}
