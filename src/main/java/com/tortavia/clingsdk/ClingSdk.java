/*
 * Static facade an app uses to drive a wearable over Bluetooth LE and to reach a backend over
 * HTTP. initSdk chooses one of three modes, start launches the network, BLE and system-broadcast
 * services and registers a receiver, and onResume binds the network and BLE services. Once both
 * bindings have arrived, the SDK is marked ready, either directly or after an app-id check in
 * custom mode. Public methods store the caller's listener in a static slot and forward work to the
 * bound BLE service, the network service or the API client. Results return through
 * mResponseCallback, mBleCommCallback or mBleBroadcastReceiver, which route them by request URL or
 * event to the stored listeners, so each slot only ever holds the most recent caller's listener.
 */
package com.tortavia.clingsdk;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tortavia.clingsdk.api.RequestSender;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database2.PillInfoStore;
import com.tortavia.clingsdk.database2.PillReminderDb;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.BindClingidMacTable;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.HealthScoreCalculator;
import com.tortavia.clingsdk.util.NotificationUtils;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.devicemodel.FIRMWARE_UPGRADE_ERROR_CODE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_PROFILE;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.devicemodel.UPDATE_FIRMWARE_STATE;
import com.tortavia.clingsdk.listener.OnBleListener;
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.listener.OnNetworkListener;
import com.tortavia.clingsdk.listener.OnSdkReadyListener;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.ClingFirmwareInfoModel;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.HealthIndexListModel;
import com.tortavia.clingsdk.model.HealthIndexModel;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.model.PillinfoStructureModel;
import com.tortavia.clingsdk.model.TimeActivityModel;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ApiRequest;
import com.tortavia.clingsdk.network.ClingApiClient;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.FileDownloader;
import com.tortavia.clingsdk.network.ResponseCallback;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.http.HttpResponse;

/**
 * The class cannot be instantiated because its constructor is private, and every member is static.
 * One set of listeners, service references and upgrade flags therefore serves the whole process.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ClingSdk
{
	// This is the log tag for every message here, and initSdk enables it in DebugLog.
	private static final String TAG = ClingSdk.class.getSimpleName();
	
	// Holds the last context passed to initSdk or onResume. initSdkData uses it when the
	// access-token step or an app-id check succeeds.
	private static Context mAppContext = null;
	// Gates scanning, connecting, disconnecting, deregistering and user-profile pushes. It becomes
	// true once both services are bound, or after a successful app-id check in custom mode, and
	// becomes false when the server rejects the app id.
	private static boolean mbSdkReady = false;
	// Both bound flags must be true before readiness is decided. Each is set by its own
	// ServiceConnection, and nothing in this class clears them.
	private static boolean mbBleServiceBound = false;
	private static boolean mbNetworkServiceBound = false;
    // Makes initSdkData set up the tables at most once per process, although both the access-token
    // branch and the app-id branch reach it.
    private static boolean mbDatabaseInitialized = false;

	// These are the SDK modes. The OnSdkReadyListener init overloads select BASIC and the
	// OnNetworkListener overload selects CUSTOM. ENTERPRISE is handled by initSdk, but no public
	// init overload in this class passes it.
	public static final int CLING_SDK_VERSION_BASIC        = 0;
	public static final int CLING_SDK_VERSION_ENTERPRISE   = 1;
	public static final int CLING_SDK_VERSION_CUSTOM       = 2;

	// Holds the current mode. CUSTOM disables the account, health-data and profile network calls
	// and changes the rules for registration results. It also makes day totals be built locally.
	public static int mnClingSdkVersion = CLING_SDK_VERSION_BASIC;
	
	// initSdk resets this to false, and only enableDebugMode sets it again.
	public static boolean mbEnableDebugMode = false;

	// Set when the BLE binding arrives and never cleared here. Every device operation checks it
	// for null and does nothing, with no callback, when it is null.
	private static ClingCommunicatorService mBleService = null;
	private static ClingNetWorkService mNetworkService = null;
	// Created only after ClingNetWorkService.Init succeeds. If Init fails, every call guarded by
	// this field is skipped and the network bound flag stays false.
	private static ClingApiClient mNetworkApi = null;

	// Holds the latest firmware description, parsed from a file/updatecling or sdk/firmware reply.
	// The no-argument upgrade reads its URL and version, so a firmware info request must succeed
	// before that upgrade does anything.
	private static ClingFirmwareInfoModel mFirmwareInfo = null;

	// Stays true until the first reconnection during an upgrade has been handled. After that, a
	// further re-authorization, or a disconnect while progress is below 1.0, fails the upgrade.
	private static boolean mbUpgradeFirstDisconnect = true;
	// Holds the last progress fraction reported by the BLE service, where 1.0 means fully sent. It
	// is compared with 1.0 on disconnect and with 0.9999 on re-authorization.
	private static double mFirmwareUpgradeProgress  = 0;
	// Prevents a second delayed disconnect from being scheduled when progress of 1 or more is
	// reported more than once.
	private static boolean mbDisconnectScheduled    = false;
	// True from the moment a verified image is handed to the BLE service until resetUpgradeState
	// runs on completion or failure.
	private static boolean mbFirmwareUpgrading      = false;

	// Firmware image being upgraded, handed to the device again when it re-authorizes
	private static byte[] mFirmwareData = null;

	public static final int CLING_DEVICE_TYPE_WATCH_1      = 1;
	public static final int CLING_DEVICE_TYPE_BAND_1        = 2;
	public static final int CLING_DEVICE_TYPE_BAND_2        = 3;
	public static final int CLING_DEVICE_TYPE_BAND_3        = 4;
	public static final int CLING_DEVICE_TYPE_BAND_PACE     = 7;
	public static final int CLING_DEVICE_TYPE_WATCH_GOGPS   = 10;
	public static final int CLING_DEVICE_TYPE_ALL           = 17;
	public static final int CLING_DEVICE_TYPE_NO_FILTER     = 18;

	// Language codes for setPeripheralLanguage, passed unchanged to the BLE service.
	public static final int CLING_DEVICE_LANGUAGE_TYPE_EN       = 0;
	public static final int CLING_DEVICE_LANGUAGE_TYPE_ZH_CN    = 1;
	public static final int CLING_DEVICE_LANGUAGE_TYPE_ZH_TW    = 2;

	// Set only in custom mode. It is reused for the app-id check when the services bind and for
	// custom firmware lookups.
	private static String mAppId;
	// Receives the result of the app-id check in custom mode, either from the server reply or from
	// the cached success within a day.
	private static OnNetworkListener mCheckAppIdListener;
	private static OnSdkReadyListener mSdkReadyListener;
	private static OnNetworkListener mSignInListener;
	private static OnNetworkListener mSignOutListener;
	private static OnNetworkListener mMinuteDataListener;
	private static OnNetworkListener mSportBubbleListener;
	private static OnNetworkListener mDayTotalListener;
	private static OnNetworkListener mHealthIndexListListener;
	private static OnNetworkListener mHealthIndexDetailListener;
	private static OnNetworkListener mHealthLevelListener;
	private static OnNetworkListener mUserProfileGetListener;
	private static OnNetworkListener mUserProfileSetListener;
	private static OnNetworkListener mFirmwareInfoListener;
	// These two callbacks get the same events as the per-call listeners below. Wherever both are
	// non-null, the callback is invoked before the matching listener.
	private static OnClingSdkListener mSdkEventCallback = null;
	private static OnClingSdkDataListener mHealthDataCallback = null;
	// Registration and deregistration results arrive asynchronously, through onEndRegistration and
	// onDeregisterDone in mBleCommCallback.
	private static OnBleListener.OnRegisterDeviceListener mRegisterDeviceListener;
	private static OnBleListener.OnDeregisterDeviceListener mDeregisterDeviceListener;
	private static OnBleListener.OnDeviceConnectedListener mDeviceConnectedListener;
	private static OnBleListener.OnBleDataListener mBleDataListener;
	private static OnBleListener.OnUpgradeFirmwareListener mUpgradeFirmwareListener;
	private static OnBleListener.OnScanDeviceListener mScanDeviceListener;

	private static boolean mbEnterpriseMode = false;

	// Handles various messages events
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
				// Message 100 schedules a disconnect five seconds later, but only while an upgrade
				// is still flagged and the service is bound. It then clears mbDisconnectScheduled.
				case 100:
				{
					Looper.prepare();
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							do {
								if (mbFirmwareUpgrading && mBleService != null){
									mBleService.disconnectBleDevice();
								}
							} while (false);
							mbDisconnectScheduled = false;
						}
					}, 5000L);
					Looper.loop();
				}
					break;
				// Message 101 is sent right after a file/updatecling reply sets mFirmwareInfo. It
				// delivers the version and size to both receivers on the handler's thread.
				case 101:
				{
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onFirmwareInfoReceived(mFirmwareInfo.mstrVersion, mFirmwareInfo.mnSize);
					}
					if (mFirmwareInfoListener != null) {
						mFirmwareInfoListener.onSucceeded(mFirmwareInfo.mstrVersion, mFirmwareInfo.mnSize);
					}
				}
					break;
				default:
					break;
			}
		}
	};
	
	// start registers this receiver with the filter from buildBroadcastFilter, so only actions in
	// that filter arrive. Each action fans out to the legacy callback and then to the matching
	// listener.
	private static final BroadcastReceiver mBleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			do {
				if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED".equals(action)) {
					DebugLog.debugInfo(TAG, "Gatt connected");
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onDeviceConnected();
					}
					if (mDeviceConnectedListener != null) {
						mDeviceConnectedListener.onDeviceConnected();
					}
				}
				else if ("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED".equals(action)) {
					DebugLog.debugInfo(TAG, "Gatt disconnected");
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onDeviceDisconnected();
					}
					if (mDeviceConnectedListener != null) {
						mDeviceConnectedListener.onDeviceDisconnected();
					}
					break;
				}
				else if ("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND".equals(action)) {
					DebugLog.debugInfo(TAG, "Scan Device Receiver");
					// The found-device list is read from the bound service rather than from the
					// intent, so a scan result is dropped if the service is not bound yet.
					if (mBleService != null){
						if (mSdkEventCallback != null) {
							mSdkEventCallback.onBleScanUpdated(mBleService.mFoundDeviceInfo);
						}
						if (mScanDeviceListener != null) {
							mScanDeviceListener.onBleScanUpdated(mBleService.mFoundDeviceInfo);
						}
					}
				}
				else if ("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED".equals(action)) {
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onGotSosMessage();
					}
					if (mBleDataListener != null) {
						mBleDataListener.onGotSosMessage();
					}
				}
				else if ("com.tortavia.cling.bleservice.ACTION_CLING_MINUTE_DATA_COMMITED".equals(action)) {

				}
				else if ("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS".equals(action)) {

				}
				else if ("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE".equals(action)) {
					// The day total is read from AppContext, not from the intent extras.
					if (mBleDataListener != null) {
						mBleDataListener.onGetDayTotalData(AppContext.getInstance().getTodayTotal());
					}
				}
			} while (false);
		}
	};

	// Communicator Callback
	private static ClingCommunicatorService.ClingCommunicatorCallback mBleCommCallback = new ClingCommunicatorService.ClingCommunicatorCallback()
	{
		// Outside custom mode, success needs both the server step and the BLE step. A network
		// failure is reported with 10000 even if BLE also failed, and a BLE-only failure with
		// 10002. In custom mode only the BLE result counts. For example, bNetSuccess=false with
		// bBleSuccess=true gives 10000 in basic mode but success in custom mode.
		@Override
		public void onEndRegistration(boolean bNetSuccess, boolean bBleSuccess) {
			if (mRegisterDeviceListener != null) {
				if (mnClingSdkVersion != CLING_SDK_VERSION_CUSTOM) {
					if (bNetSuccess && bBleSuccess){
						mRegisterDeviceListener.onRegisterDeviceSucceed();
					}
					else if (!bNetSuccess) {
						mRegisterDeviceListener.onRegisterDeviceFailed(10000, "ble register network failed");
					}
					else if (!bBleSuccess) {
						mRegisterDeviceListener.onRegisterDeviceFailed(10002, "ble register ble failed");
					}
				}
				else {
					if (bBleSuccess) {
						mRegisterDeviceListener.onRegisterDeviceSucceed();
					}
					else {
						mRegisterDeviceListener.onRegisterDeviceFailed(10002, "ble register ble failed");
					}
				}
			}
		}

		@Override
		public void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT pdic) {
			if (mDeviceConnectedListener != null) {
				mDeviceConnectedListener.onDeviceInfoReceived(pdic);
			}
		}

		@Override
		public void onDeviceConnected() {
		}

		// A disconnect fails the upgrade only after the first reconnect has been used up and while
		// progress is below 1.0. The first drop of an upgrade is tolerated, so
		// onPerformRegistrationEndAuthorized can restart it.
		@Override
		public void onDeviceDisconnected() {
			DebugLog.debugInfo(TAG, "onDeviceDisconnected entered.");
			if (false == ClingSdk.mbUpgradeFirstDisconnect) {
				DebugLog.debugInfo(TAG, "onDeviceDisconnected mbUpgradeFirstDisconnect=" + ClingSdk.mbUpgradeFirstDisconnect);
				if (mbFirmwareUpgrading && mFirmwareUpgradeProgress < 1.0) {
					DebugLog.debugInfo(TAG, "device disconnected, firmware upgrade failed");
					onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL);
				}
			}
			DebugLog.debugInfo(TAG, "onDeviceDisconnected exit.");
		}

		// syncProgress is a percentage held in AppContext, and dividing by 100.0 gives a 0 to 1
		// fraction; for example, 45 becomes 0.45.
		@Override
		public void onStreamingProgressUpdate() {
			if (mSdkEventCallback != null) {
				mSdkEventCallback.onDataSyncingProgress((float) (AppContext.getInstance().syncProgress / 100.0));
			}
			if (mBleDataListener != null) { 
				mBleDataListener.onDataSyncingProgress((float) (AppContext.getInstance().syncProgress / 100.0));
			} 
		}

		@Override
		public void onStreamingCommitted() {
			if (mSdkEventCallback != null) {
				mSdkEventCallback.onDataSyncedFromDevice();
			}
			if (mBleDataListener != null) {
				mBleDataListener.onDataSyncedFromDevice();
			}
		}

		@Override
		public void onStreamingMinuteData(MinuteData minuteData) {
			if (mSdkEventCallback != null) {
				mSdkEventCallback.onDataSyncingMinuteData(minuteData);
			}
			if (mBleDataListener != null) {
				mBleDataListener.onDataSyncingMinuteData(minuteData);
			}
		}
		

		@Override
		public void onForceUpgradeBeforeReg() {

		}

		// Progress is stored before anyone is notified, so the disconnect and re-authorization
		// handlers see the latest value. At 1.0 or more, the calling thread is given a looper and
		// a delayed disconnect, and Looper.loop blocks here until the runnable quits it.
		@Override
		public void onFirmwareUpgradeProgress(double dbProgress) {
            mFirmwareUpgradeProgress = dbProgress;
			if (mSdkEventCallback != null) {
				mSdkEventCallback.onFirmwareUpgradeProgress(dbProgress);
			}
			if (mUpgradeFirmwareListener != null) {
				mUpgradeFirmwareListener.onFirmwareUpgradeProgress(dbProgress);
			}
			// For example, progress 0.98 only notifies. Progress 1.0 with no disconnect pending
			// sets the flag and schedules one five seconds later.
			if (dbProgress >= 1 && !mbDisconnectScheduled){
				mbDisconnectScheduled = true;
				Looper.prepare();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						do {
							if (mbFirmwareUpgrading && mBleService != null){
								mBleService.disconnectBleDevice();
							}
						} while (false);
						mbDisconnectScheduled = false;
						// Quitting this thread's looper ends the Looper.loop call below, which
						// lets the progress callback return.
						Looper.myLooper().quit();
					}
				}, 5000L);
				Looper.loop();
			}
		}

		// The flags and the held image are cleared before the listeners run, so a listener that
		// starts a new upgrade begins from the idle state.
		@Override
		public void onFirmwareUpgradeComplete() {
			resetUpgradeState();

			if (mSdkEventCallback != null) {
				mSdkEventCallback.onFirmwareUpgradeSucceeded();
			}
			if (mUpgradeFirmwareListener != null) {
				mUpgradeFirmwareListener.onFirmwareUpgradeSucceeded();
			}
		}

		@Override
		public void onFirmwareUpgradeFailed(int errorCode) {
			resetUpgradeState();

			if (mSdkEventCallback != null) {
				DebugLog.debugInfo(TAG, "call back, firmware upgrade failed");
				mSdkEventCallback.onFirmwareUpgradeFailed(errorCode);
			}
			if (mUpgradeFirmwareListener != null) {
				mUpgradeFirmwareListener.onFirmwareUpgradeFailed(errorCode, null);
			}
		}

		// Unlike completion and failure, this does not reset the upgrade state, so the image and
		// flags stay held.
		@Override
		public void onFirmwareUpgradeMemoryFull() {
			if (mSdkEventCallback != null) {
				mSdkEventCallback.onFirmwareSpaceNotEnough();
			}
			if (mUpgradeFirmwareListener != null) {
				mUpgradeFirmwareListener.onFirmwareSpaceNotEnough();
			}
		}

		@Override
		public void onRegistrationDeregFinished() { }

		// Follows the same rules as onEndRegistration, with 10003 for a BLE failure. Outside
		// custom mode a network failure takes precedence; in custom mode only the BLE result
		// decides.
		@Override
		public void onDeregisterDone(boolean bNetSuccess, boolean bBleSuccess) {
			if (mDeregisterDeviceListener != null) {
				if (mnClingSdkVersion != CLING_SDK_VERSION_CUSTOM) {
					if (bNetSuccess && bBleSuccess){
						mDeregisterDeviceListener.onDeregisterDeviceSucceed();
					}
					else if (!bNetSuccess) {
						mDeregisterDeviceListener.onDeregisterDeviceFailed(10000, "Deregistering device network failed");
					}
					else if (!bBleSuccess) {
						mDeregisterDeviceListener.onDeregisterDeviceFailed(10003, "Deregistering device ble failed");
					}
				}
				else {
					if (bBleSuccess) {
						mDeregisterDeviceListener.onDeregisterDeviceSucceed();
					}
					else {
						mDeregisterDeviceListener.onDeregisterDeviceFailed(10003, "Deregistering device ble failed");
					}
				}
			}
		}

		// resumes a pending firmware upgrade once the device is authorized again
		@Override
		public void onPerformRegistrationEndAuthorized() {
			DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized entered");
			// Acts only while an image is held. The length must exceed 2 because the size given to
			// the service is the length minus 2.
			if (ClingSdk.mFirmwareData != null && ClingSdk.mFirmwareData.length > 2){
				DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized: firmware available");
				// At 0.9999 or more all data was sent, so the transfer resumes at loading the file
				// list. Below that, the upgrade restarts from disk formatting, but only for the
				// first reconnect.
				if (mFirmwareUpgradeProgress >= 0.9999){
					DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized: firmware upgrade progress 100");
					// If setFirmwareParams returns non-zero, the upgrade state is left unchanged.
					if (0 == mBleService.setFirmwareParams(ClingSdk.mFirmwareData, ClingSdk.mFirmwareData.length - 2)) {
						mBleService.setFirmwareUpgradeState(UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_LOAD_FILE_LIST);
					}
				}
				else {
					DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading");
					do {
						if (mbUpgradeFirstDisconnect) {
							DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading, disconnect once");
							if (0 == mBleService.setFirmwareParams(ClingSdk.mFirmwareData, ClingSdk.mFirmwareData.length - 2)) {
								DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized: firmware in upgrading, set firmware OK");
								mBleService.setFirmwareUpgradeState(UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_DISK_FORMAT);
							}
							// This is cleared even when setFirmwareParams failed. Any later
							// reconnect, or a disconnect below full progress, then fails the
							// upgrade.
							mbUpgradeFirstDisconnect = false;
							break;
						}
						DebugLog.debugInfo(TAG, "onPerformRegistrationEndAuthorized, disconnect over 1 times, firmware upgrade failed");
						// Uses this callback's own failure handler, which resets the upgrade state
						// and notifies both listeners with the generic failure code.
						onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL);
					} while (false);
				}
			}
		}
	};
	
	// Hands the service the comm callback and the stored user id. It then links the network
	// service if that binding already arrived and the mode is basic. The network connection
	// performs the same link from its side, so the link is made whichever binding finishes second.
	private static final ServiceConnection mBleServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			DebugLog.debugInfo(TAG, "onServiceConnected() BLE entered.");
			mBleService = ((ClingCommunicatorService.LocalBinder) service).getService();
            mBleService.SetCommCallback(mBleCommCallback);
			mBleService.setSdkUserId(mSdkUserId);
			mbBleServiceBound = true;

			if (!mbEnterpriseMode && mbNetworkServiceBound && mNetworkService != null) {
				mBleService.setNetworkService(mNetworkService);
			}

            // Whichever connection arrives last decides readiness: custom mode defers to
            // checkSdkAppId, while other modes become ready at once. Once mbSdkReady is true,
            // later rebinds after onPause and onResume do not fire the ready callbacks again.
            if (mbBleServiceBound && mbNetworkServiceBound) {
                if (!mbSdkReady) {
                    if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
	                    checkSdkAppId(null, mAppId, null, null);
                    } else {
                        mbSdkReady = true;
                        if (mSdkEventCallback != null) {
							mSdkEventCallback.onClingSdkReady();
                        }
                        if (mSdkReadyListener != null) {
							mSdkReadyListener.onClingSdkReady();
                        }
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			DebugLog.debugInfo(TAG, "onServiceDisconnected().");
		}
	};
	
	private static final ServiceConnection mNetworkServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			DebugLog.debugInfo(TAG, "onServiceConnected() network entered.");
			
			mNetworkService= ((ClingNetWorkService.LocalBinder) service).getService();
            // If Init fails nothing else is set, so the SDK cannot become ready through this
            // binding and API calls stay skipped.
            if (!mNetworkService.Init()) {
				DebugLog.debugInfo(TAG, "Unable to initialize mClingNetWorkService");
            } else {
                mNetworkService.setUserAgent("ClingSdk");
                mNetworkApi = new ClingApiClient(mNetworkService);
                mbNetworkServiceBound = true;

				if (!mbEnterpriseMode && mbBleServiceBound && mBleService != null) {
					mBleService.setNetworkService(mNetworkService);
				}

                // Repeats the BLE side's readiness decision so that the order in which the two
                // bindings finish does not matter.
                if (mbBleServiceBound && mbNetworkServiceBound) {
                    if (!mbSdkReady) {
                        if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
	                        checkSdkAppId(null, mAppId, null, null);
                        } else {
                            mbSdkReady = true;
                            if (mSdkEventCallback != null) {
								mSdkEventCallback.onClingSdkReady();
                            }
                            if (mSdkReadyListener != null) {
								mSdkReadyListener.onClingSdkReady();
                            }
                        }
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) { }
	};
	
	// One callback instance is shared by every network request. Each handler chooses its branch by
	// comparing the request URL with the server base URL plus an endpoint prefix. onSuccess always
	// returns true.
	private static ResponseCallback mResponseCallback = new ResponseCallback() {

		@Override
		public void onNotify(ApiRequest request, Object object) { }
		
		@Override
		@Deprecated
		public void onErrorMessage(ApiRequest request, String errorString) {
		}

		@Override
		public boolean onHttpResponse(ApiRequest request, HttpResponse response) { return false; }

		@Override
		@SuppressWarnings("unchecked")
		public boolean onSuccess(ApiRequest request, HashMap<String, Object> obj) {
			do {
				if (null == request.requestUrl) {
					break;
				}
				// A login reply supplies a request token and a user id. The id becomes the profile
				// member id, and the token is exchanged using this same callback, so sign-in
				// finishes in the auth/token branch.
				if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")) {
					Map data = (Map) obj.get("data");
					if (null == data) {
						break;
					}
					String strRequestToken = (String) data.get("request_token");
					int nUserId = (Integer) data.get("userid");
					AppContext.getInstance().getProfile().mMemberId = nUserId;
                    AppContext.getInstance().userToken = strRequestToken;
					DebugLog.debugInfo(TAG, "request token received, id: " + nUserId);
					mNetworkApi.requestAccessToken(strRequestToken, this);
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")){
					Map data = (Map) obj.get("data");
					if (null == data) {
						break;
					}

					String strAccessToken = (String) data.get("access_token");

					PreferenceHelper.getInstance().setAccessToken(strAccessToken);
					AppContext.getInstance().deviceSerial = strAccessToken;
					DebugLog.debugInfo(TAG, "access token received");
					initSdkData(mAppContext);

					if (mBleService != null) {
						mBleService.initNetworkState();
					}

					// The server's cling_id is used when it is a non-empty String. Otherwise the
					// id saved for this user in BindClingidMacTable is used and written to
					// preferences, even when it is empty.
					Object objValue = data.get("cling_id");
					String strClingId = null;
					do {
						if (null != objValue && objValue instanceof String) {
							strClingId = (String) objValue;
							DebugLog.debugInfo(TAG, "got bond cling id: " + strClingId);
							break;
						}
					} while (false);

					if (TextUtils.isEmpty(strClingId)) {
						strClingId = BindClingidMacTable.getInstance().getClingid(AppContext.getInstance().getProfileUserId());
						PreferenceHelper.getInstance().setClingId(strClingId);
						DebugLog.debugInfo(TAG, "got saved reg cling id: " + strClingId + ", type: " + AppContext.getInstance().deviceState);
					}

					// Without a device id no connection is attempted, but sign-in is still
					// reported as successful.
					if (!TextUtils.isEmpty(strClingId)) {
						AppContext.getInstance().clingId = strClingId;
						if (mBleService != null) {
							mBleService.setRegisteredDeviceID(strClingId);
							mBleService.getBluetoothAddress();
							mBleService.tryToConnectDevice();
						}
					}

					// The profile request is sent before the sign-in listener is told, and its
					// reply is handled by the user/profile/get branch.
					mNetworkApi.getUserProfile(this);
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onLoginSucceeded();
					}
					if (mSignInListener != null) {
						mSignInListener.onSucceeded(null, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")){
					// after calling profile/get network api
					UserProfileModel userProfileModel = AppContext.getInstance().getProfile();
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onGetUserProfileSucceeded(userProfileModel);
					}
					if (mUserProfileGetListener != null) {
						mUserProfileGetListener.onSucceeded(userProfileModel, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")){
					// An edit tagged with the action changeChallengeLevel reports to the
					// health-level receivers. Any other profile edit reports to the profile-set
					// receivers.
					do {
						if (null != request.action &&
								request.action.equals("changeChallengeLevel")){
							if (mHealthDataCallback != null) {
								mHealthDataCallback.onClingChangeHealthLevelSuccessfully();
							}
							if (mHealthLevelListener != null) {
								mHealthLevelListener.onSucceeded(null, null);
							}
							break;
						}
						if (mSdkEventCallback != null) {
							mSdkEventCallback.onSetUserProfileSucceeded();
						}
						if (mUserProfileSetListener != null) {
							mUserProfileSetListener.onSucceeded(null, null);
						}
					} while (false);
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/checked")){
					// A status_code of 200 marks the SDK ready and records the check time in epoch
					// seconds, which lets checkSdkAppId skip the server for a day. Any other code
					// clears readiness and passes that code to the listener.
					if (null == obj) {
						break;
					}
					int code = ClingUtils.getInteger(obj, "status_code");
					if (code == 200){
						mbSdkReady = true;
						PreferenceHelper.getInstance().setCheckSdkSuccessTime(System.currentTimeMillis() / 1000);
						initSdkData(mAppContext);
						if (mCheckAppIdListener != null) {
							mCheckAppIdListener.onSucceeded(null, null);
						}
					}
					else {
						mbSdkReady = false;
						if (mCheckAppIdListener != null) {
							mCheckAppIdListener.onFailed(code, "Check Appid is error");
						}
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/SignUp")){
					// Sign-up continues like login: a positive id and a non-empty token go on to
					// the token exchange. A reply without data fails sign-in with the server's
					// error_msg. A data map with a bad id or token stops here with no callback.
					Map data = (Map) obj.get("data");
					if (null != data) {
						String strRequestToken = ClingUtils.getString(data, "request_token");
						int nUserId = ClingUtils.getInteger(data, "userid");
						AppContext.getInstance().getProfile().mMemberId = nUserId;
	                    AppContext.getInstance().userToken = strRequestToken;
						do {
							if (nUserId <= 0 || null == strRequestToken || strRequestToken.length() <= 0) {
								break;
							}
							// to get access token using request token
							mNetworkApi.requestAccessToken(strRequestToken, this);
						} while (false);
					}
					else {
						if (mSdkEventCallback != null) {
							mSdkEventCallback.onLoginFailed(ClingUtils.getString(obj, "error_msg"));
						}
						if (mSignInListener != null) {
							mSignInListener.onFailed(10000,
									ClingUtils.getString(obj, "error_msg"));
						}
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")){
					// Reports only success. Locally stored tokens and device ids are not cleared
					// in this branch.
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onLogoutSucceeded();
					}
					if (mSignOutListener != null) {
						mSignOutListener.onSucceeded(null, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")){
					// Each map in activityminutedata becomes a MinuteData. An empty array leaves
					// the list null, and null is what the listeners receive. A reply without that
					// array notifies no one.
					DebugLog.debugInfo(TAG, "download minute data: %s", obj.toString());
					Object objData = obj.get("data");
					if (null == objData) {
						break;
					}
					Object minuteData = ((Map) objData).get("activityminutedata");
					if (null != minuteData && minuteData instanceof ArrayList) {
						ArrayList<Map> minutes = (ArrayList<Map>) minuteData;
						ArrayList arrayList = null;
						for (Map map : minutes) {
							if (null == arrayList) {
								arrayList = new ArrayList<>();
							}
							arrayList.add(new MinuteData(map));
						}
						if (mSdkEventCallback != null) {
							mSdkEventCallback.onRequestMinuteDataReady(arrayList);
						}
						if (mMinuteDataListener != null) {
							mMinuteDataListener.onSucceeded(arrayList, null);
						}
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")){
					// Parses into the shared mFirmwareInfo and then delivers it through handler
					// message 101 rather than calling the listeners here.
					Map data = (Map) obj.get("data");
					mFirmwareInfo = new ClingFirmwareInfoModel(data);
					DebugLog.debugInfo(TAG, "got cling firmware info: %s", mFirmwareInfo.toString());
					mHandler.sendMessage(mHandler.obtainMessage(101));
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/firmware")){
					// This is the custom firmware lookup, where a release value of 1 means
					// released. A missing firmware map keeps the previous mFirmwareInfo, which may
					// still be null. The listener receives the released flag and the info object.
					do {
						if (null == obj) {
							break;
						}
						Map data = ClingUtils.getMap(obj, "data");
						if (null == data) {
							break;
						}
						int release = ClingUtils.getInteger(data, "release");
						Map firmwareMap = ClingUtils.getMap(data, "firmware");
						boolean released = release == 1;
						if (firmwareMap != null) {
							mFirmwareInfo = new ClingFirmwareInfoModel(firmwareMap);
						}
						if (mFirmwareInfoListener != null) {
							mFirmwareInfoListener.onSucceeded(released, mFirmwareInfo);
						}
					} while (false);
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getbubble?")){
					// The bubble, chart and health-index replies pass no data to the listeners;
					// they only signal success.
					if (mHealthDataCallback != null){
						mHealthDataCallback.onClingSportDataDownloadedSuccessfully();
					}
					if (mSportBubbleListener != null) {
						mSportBubbleListener.onSucceeded(null, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingDayTotalDownloadedSuccessfully();
					}
					if (mDayTotalListener != null) {
						mDayTotalListener.onSucceeded(null, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingHealthIndexListDownloadedSuccessfully();
					}
					if (mHealthIndexListListener != null){
						mHealthIndexListListener.onSucceeded(null, null);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/detail?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingHealthIndexDetailDownloadedSuccessfully();
					}
					if (mHealthIndexDetailListener != null) {
						mHealthIndexDetailListener.onSucceeded(null, null);
					}
				}
			} while (false);
			return true;
		}

		@Override
		public void onFailure(ApiRequest request, Object object) {
			// Converts the failure object to text once, then routes by the same URL prefixes as
			// onSuccess. The code is 10000 for most requests, 10002 for the bind request and 10004
			// for file/updatecling.
			do {
				if (null == request || null == request.requestUrl) {
					break;
				}
				String strErrorMsg = getErrorMessage(object);

				if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/email/login")
						|| request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/token")){
					// A sign-in failure whose text is null or empty is not reported, so the
					// listener may receive nothing at all.
					if (null != mSignInListener) {
						do {
							if (TextUtils.isEmpty(strErrorMsg)) {
								break;
							}
							mSignInListener.onFailed(10000, strErrorMsg);
						} while (false);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/get")){
					if (mUserProfileGetListener != null) {
						mUserProfileGetListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/profile/edit")) {
					do {
						if (null != request.action && request.action.equals("changeChallengeLevel")){
							if (mHealthLevelListener != null) {
								mHealthLevelListener.onFailed(10000, strErrorMsg);
							}
							break;
						}
						if (mUserProfileSetListener != null) {
							mUserProfileSetListener.onFailed(10000, strErrorMsg);
						}
					} while (false);
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "auth/logout")){
					if (mSignOutListener != null) {
						mSignOutListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/activityStats2?")){
					if (mMinuteDataListener != null) {
						mMinuteDataListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "user/quick/bind?")){
					// register to server
					if (mRegisterDeviceListener != null) {
						// A failed server bind is reported as a registration failure, with the
						// same code that onEndRegistration uses for a BLE failure.
						mRegisterDeviceListener.onRegisterDeviceFailed(10002,
								"register to server failed");
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "file/updatecling?")){
					if (mFirmwareInfoListener != null) {
						mFirmwareInfoListener.onFailed(10004, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/firmware")){
					if (mFirmwareInfoListener != null) {
						mFirmwareInfoListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/getbubble?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingSportDataDownloadedFailed(strErrorMsg);
					}
					if (mSportBubbleListener != null) {
						mSportBubbleListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "data/chart/get?")){
					if (mDayTotalListener != null) {
						mDayTotalListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/pager?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingHealthIndexListDownloadedFailed(strErrorMsg);
					}
					if (mHealthIndexListListener != null) {
						mHealthIndexListListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "health/index/detail?")){
					if (mHealthDataCallback != null) {
						mHealthDataCallback.onClingHealthIndexDetailDownloadedFailed(strErrorMsg);
					}
					if (mHealthIndexDetailListener != null) {
						mHealthIndexDetailListener.onFailed(10000, strErrorMsg);
					}
				}
				else if (request.requestUrl.startsWith(ClingNetWorkService.mServerBaseUrl + "sdk/checked")){
					if (mCheckAppIdListener != null){
						mCheckAppIdListener.onFailed(10000, strErrorMsg);
					}
				}
			} while (false);
		}
	};

	// Passed to the BLE service when it binds and by setUserId, so it can be set before or after
	// binding.
	private static int mSdkUserId = 0;

	private ClingSdk() { }

	// Basic mode without a ready listener.
	@Deprecated
	public static void init(Context context, final String appid, String appsecret) {
		initSdk(context, appid, appsecret, null, CLING_SDK_VERSION_BASIC, null);
	}

	// Basic mode, where the listener is told once both services have bound.
	public static void init(Context context, final String appid, String appsecret, OnSdkReadyListener listener) {
		initSdk(context, appid, appsecret, listener, CLING_SDK_VERSION_BASIC, null);
	}

	// Passing an OnNetworkListener selects custom mode. That listener receives the app-id check
	// result instead of a ready callback.
	public static void init(Context context, final String appid, String appsecret, OnNetworkListener listener) {
		initSdk(context, appid, appsecret, null, CLING_SDK_VERSION_CUSTOM, listener);
	}

	// Must run before start and onResume. It resets debug logging, records the context and then
	// prepares the chosen mode. Basic registers credentials and later links the BLE service to the
	// network service. Enterprise initialises RequestSender. Custom keeps the app id for the
	// check, registers credentials and sets the login flag. An unknown mode only logs a warning,
	// and mnClingSdkVersion keeps that value.
	private static void initSdk(Context context, final String appid, String appsecret, OnSdkReadyListener listener,
								int nSdkVersion, OnNetworkListener networkListener) {
		mnClingSdkVersion = nSdkVersion;
		DebugLog.enabled = false;
		DebugLog.enableTag(TAG);
		ClingUtils.setAppContext(context);
		mbEnableDebugMode = false;  // always false
		ClingUtils.sdkMode = true;
		mAppContext = context;
		do {
			if (nSdkVersion == CLING_SDK_VERSION_BASIC){
				mSdkReadyListener = listener;
				ClingNetWorkService.registerApp(appid, appsecret);
				mbEnterpriseMode = false;
				DebugLog.debugInfo(TAG, "Cling SDK inited");
				break;
			}
			if (nSdkVersion == CLING_SDK_VERSION_ENTERPRISE){
				mSdkReadyListener = listener;
				ClingUtils.mbEnterpriseSdk = true;
				RequestSender.init(context, appid, appsecret);
				mbEnterpriseMode = true;
				DebugLog.debugInfo(TAG, "Cling Enterprise SDK inited");
				break;
			}
			if (nSdkVersion == CLING_SDK_VERSION_CUSTOM){
				mAppId = appid;
				mCheckAppIdListener = networkListener;
				ClingUtils.mbCustomSdk = true;
				ClingNetWorkService.registerApp(appid, appsecret);
				// Custom mode also sets mbEnterpriseMode, so the BLE service is never given the
				// network service in that mode.
				mbEnterpriseMode = true;
				PreferenceHelper.getInstance().setLoginFlag(true);
				DebugLog.debugInfo(TAG, "Cling Custom SDK inited");
				break;
			}
			DebugLog.warn(TAG, "SDK INIT WRONG");
		} while(false);
	}

	// Synchronized on the class because both service connections can call it. It returns without a
	// callback if there is no app id or no API client yet. Otherwise it either sends a check or,
	// if a check succeeded within the last day, marks the SDK ready locally.
	private synchronized static void checkSdkAppId(String strClingId, String appid, String strOsVersion,
			String strSDKVerion){
        do {
            if (TextUtils.isEmpty(appid)) {
                break;
            }
            if (null == mNetworkApi) {
                break;
			}
			do {
				long timeNow = System.currentTimeMillis() / 1000;
				long time = PreferenceHelper.getInstance().getCheckSdkSuccessTime();
				// the app id is checked again one day after the last successful check
				if (timeNow - time > 86400L) {
					DebugLog.debugInfo(TAG, "request checkSdkAppId");
					mNetworkApi.checkAppid(strClingId, appid, strOsVersion, strSDKVerion, mResponseCallback);
					break;
				}
				// Within a day the cached result is reused: the ready flag, database setup and
				// success callback all happen without a network call.
				mbSdkReady = true;
				initSdkData(mAppContext);
				if (mCheckAppIdListener != null) {
					mCheckAppIdListener.onSucceeded(null, null);
				}
			} while (false);
        } while (false);
	}

    // Runs its body once per process. If no user id is known, the member id falls back to 1000.
    // The database singleton is then reset, its tables are created through a writable handle, and
    // the handle is closed.
    private static void initSdkData(Context context) {
        // Initialize database
	    if (!mbDatabaseInitialized) {
			mbDatabaseInitialized = true;
            if (AppContext.getInstance().getProfileUserId() <= 0) {
                AppContext.getInstance().getProfile().mMemberId = 1000;
            }
		    ClingDatabase.getInstance().resetInstance();
		    ClingDatabase db = ClingDatabase.getInstance();
		    db.createTables(db.getWritableDatabase());
		    db.close();

		    ClingUtils.setAppContext(context);
        }
    }

	// Toggles both the SDK flag and DebugLog output. Calling it before initSdk has no lasting
	// effect, because initSdk switches both off.
	public static void enableDebugMode (boolean enable) {
		mbEnableDebugMode = enable;
		DebugLog.enabled = enable;
	}

	// Starts the three services and registers the receiver; binding happens later, in onResume.
	// From API 33 an export flag is required, and RECEIVER_NOT_EXPORTED limits delivery to
	// broadcasts from the app itself.
	public static void start(Context context) {
		startNetworkService(context);
		startBleService(context);
		startSystemBroadcastService(context);
		// Register bluetooth le broadcast handler
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(mBleBroadcastReceiver, buildBroadcastFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mBleBroadcastReceiver, buildBroadcastFilter());
		}
	}

	// Unregistering requires that start registered this receiver first, since Android throws
	// IllegalArgumentException for an unknown receiver.
	public static void stop(Context context) {
		stopNetworkService(context);
		stopBleService(context);
		stopSystemBroadcastService(context);
		context.unregisterReceiver(mBleBroadcastReceiver);
		
		DebugLog.debugInfo(TAG, "stop");
	}

	// The started flag lives in AppContext, so repeated start calls launch the service only once.
	// stopSystemBroadcastService clears the flag.
	private static void startSystemBroadcastService(Context context) {
		if (!AppContext.getInstance().broadcastServiceStarted){
			DebugLog.debugInfo(TAG, "startClingSystemBroadcastService() entered.");
			AppContext.getInstance().broadcastServiceStarted = true;
	        Intent systemIntent = new Intent(context, ClingSystemBroadcastService.class);
	        context.startService(systemIntent);
		}
	}

	private static void stopSystemBroadcastService(Context context) {
		if (AppContext.getInstance().broadcastServiceStarted){
			AppContext.getInstance().broadcastServiceStarted = false;
			Intent systemIntent = new Intent(context, ClingSystemBroadcastService.class);
			context.stopService(systemIntent);
		}
	}

	private static void stopBleService(Context context) {
		if (AppContext.getInstance().bleServiceStarted){
			AppContext.getInstance().bleServiceStarted = false;
			Intent serviceIntent = new Intent(context, ClingCommunicatorService.class);
			context.stopService(serviceIntent);
		}
	}

	private static void startBleService(Context context) {
		if (!AppContext.getInstance().bleServiceStarted){
			DebugLog.debugInfo(TAG, "StartBleService() entered.");
			AppContext.getInstance().bleServiceStarted = true;
			Intent serviceIntent = new Intent(context, ClingCommunicatorService.class);
			context.startService(serviceIntent);
		}
	}

	// Started without a flag. Calling startService on a running service only delivers another
	// start request.
	private static void startNetworkService(Context context) {
		DebugLog.debugInfo(TAG, "start network service");
		Intent networkIntent = new Intent(context, ClingNetWorkService.class);
        context.startService(networkIntent);
	}

	private static void stopNetworkService(Context context) {
		Intent networkIntent = new Intent(context, ClingNetWorkService.class);
        context.stopService(networkIntent);
	}

	// Binds both services, and readiness arrives later through the connections. An exception while
	// binding is reported to the ready listener as text. A null context does nothing.
	public static void onResume(Context context) {
		do {
			if (null == context) {
				break;
			}

			mAppContext = context;
			try {
				bindNetworkService(context);
				bindBleService(context);
				DebugLog.debugInfo(TAG, "onResume");
			} 
			catch (Exception e) {
				e.printStackTrace();   
				if (mSdkReadyListener != null) {
					mSdkReadyListener.onFailed(e.toString());
				}
			}
		} while (false);
	}

	// Unbinds BLE before network. Each unbind is skipped if its connection has not yet delivered a
	// service.
	public static void onPause(Context context) {
		unbindBleService(context);
		unbindNetworkService(context);
	}

	// BIND_AUTO_CREATE creates the network service if it is not running, so this binding does not
	// depend on start.
	protected static void bindNetworkService(Context context) {
		Intent networkIntent = new Intent(context, ClingNetWorkService.class);
		context.bindService(networkIntent, mNetworkServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	protected static void unbindNetworkService(Context context) {
        if (mNetworkService != null) {
            context.unbindService(mNetworkServiceConnection);
        }
	}

	// ===== Ble Service
	protected static IntentFilter buildBroadcastFilter() {
		// Every action that mBleBroadcastReceiver should handle must be listed here, or that
		// branch never runs.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
        intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS");
		intentFilter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE");
		
		return intentFilter;
	}

	// Restores the idle upgrade state. The progress value and the pending-disconnect flag are left
	// as they were.
	private static void resetUpgradeState() {
		mbUpgradeFirstDisconnect = true;
		mbFirmwareUpgrading      = false;
		ClingSdk.mFirmwareData   = null;
	}

	// Binds with BIND_NOT_FOREGROUND and without BIND_AUTO_CREATE, so the connection arrives only
	// after the service has been started, as start does. start therefore has to come before
	// onResume.
	private static void bindBleService(Context context) {
		DebugLog.debugInfo(TAG, "bindClingCommService() entered.");

        Intent commIntent = new Intent(context, ClingCommunicatorService.class);
        context.bindService(commIntent, mBleServiceConnection, Context.BIND_NOT_FOREGROUND);
	}

	private static void unbindBleService(Context context) {
		DebugLog.debugInfo(TAG, "unbindClingCommService() entered.");
		do {
			if (mBleService != null) {
				DebugLog.debugInfo(TAG, "unbindService ClingCommunicatorService fired.");
				context.unbindService(mBleServiceConnection);
				break;
			}
			DebugLog.debugInfo(TAG, "unbindClingCommService NULL.");
		} while (false);
	}

	// Turns a failure object into display text. Null, timeouts, unknown hosts, strings,
	// out-of-memory errors and other types map to fixed texts, with detail appended for strings
	// and errors. An Integer gives its digits, so 500 gives "500". A server map tries error_msg_cn
	// when ClingUtils.useChineseMessages is true, then error_msg, then status_code, and can still
	// return null.
	private static String getErrorMessage(Object errnoObj) {
		String strError = null;
		do {
			if (errnoObj == null) {
				strError = "网络请求失败";
				break;
			}
			if (errnoObj instanceof SocketTimeoutException) {
				strError = "网络超时";
			}
			else if (errnoObj instanceof UnknownHostException) {
				strError = "无法连接服务器";
			}
			else if (errnoObj instanceof Map) {
				// Get error message
				Map errnoMap = (Map) errnoObj;
				if (ClingUtils.useChineseMessages()){
					strError = ClingUtils.getString(errnoMap, "error_msg_cn");
				}
				if (strError == null){
					strError = ClingUtils.getString(errnoMap, "error_msg");
				}
				if (strError == null){
					strError = ClingUtils.getString(errnoMap, "status_code");
				}
			}
			else if (errnoObj instanceof Integer){
				strError = errnoObj.toString();
			}
			else if (errnoObj instanceof String){
				strError = "网络请求失败: " + (String) errnoObj;
			}
			else if (errnoObj instanceof OutOfMemoryError){
				strError = "网络请求失败: " + errnoObj.toString();
			}
			else {
				strError = "网络请求失败";
			}
		} while (false);

		return strError;
	}

	// Updates the profile member id at once and the BLE service only if it is already bound. The
	// service is otherwise given the id when its connection arrives.
	public static void setUserId(int nUserId) {
		mSdkUserId = nUserId;
		AppContext.getInstance().getProfile().mMemberId = nUserId;
		if (null != mBleService) {
			mBleService.setSdkUserId(nUserId);
		}
	}

	// Uses the device info that AppContext holds from the last connected device.
	public static void requestFirmwareUpgradeInfo(OnNetworkListener networkFirmwareListener) {
		requestFirmwareUpgradeInfo(AppContext.getInstance().deviceInfoContext, networkFirmwareListener);
	}

	// Stores the listener first, so it is replaced even when no request is sent. Custom mode needs
	// device info and queries the custom endpoint with the cling id, app id, weather city and
	// software version. Other modes ask for the latest version. The reply shapes differ: version
	// and size from file/updatecling, or the released flag and info from sdk/firmware.
	public static void requestFirmwareUpgradeInfo(PERIPHERAL_DEVICE_INFO_CONTEXT PDIC, OnNetworkListener networkFirmwareListener) {
		mFirmwareInfoListener = networkFirmwareListener;
		do {
			if (null == mNetworkApi) {
				break;
			}
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				if (null != PDIC) {
					String cityName = AppContext.getInstance().weatherCity;
					DebugLog.debugInfo(TAG, "requestFirmwareUpgradeInfo PDIC is: " + PDIC.toString());
					// custom api for special firmware info request
					mNetworkApi.getCustomSdkFirmwareVersion(PDIC.clingId, mAppId, cityName, PDIC.softwareVersion, mResponseCallback);
				}
				break;
			}
			DebugLog.debugInfo(TAG, "requestFirmwareUpgradeInfo");
			mNetworkApi.getLatestVersion(mResponseCallback);
		} while (false);
	}

	// In custom mode the method returns before storing the listener, so that listener is never
	// called. In other modes a missing API client drops the call without a callback.
	public static void signIn(String userName, String passWord, OnNetworkListener signinListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mSignInListener = signinListener;
			if (null == mNetworkApi) {
				break;
			}
			mNetworkApi.signInWithEmail(userName, passWord, mResponseCallback);
		} while (false);
	}

	// Validates locally before any request: an invalid email, or a password under 8 characters
	// such as a 7-character one, fails with 10000. The listener shares the sign-in slot, so the
	// later token exchange reports to it, and a later signIn replaces it.
	public static void signUp(String userName, String passWord, String nickname, OnNetworkListener signupListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mSignInListener = signupListener;
			if (null == mNetworkApi) {
				break;
			}
			do {
				if (!ClingUtils.isValidEmail(userName)){
					if (mSignInListener != null) {
						mSignInListener.onFailed(
								10000, "email address invalid");
					}
					break;
				}
				if (passWord.length() < 8){
					if (mSignInListener != null) {
						mSignInListener.onFailed(
								10000, "password too short, 8 characters at least");
					}
					break;
				}

				mNetworkApi.signUpWithEmail(userName, passWord, nickname, mResponseCallback);

			} while (false);
		} while (false);
	}

	// Custom mode ignores the call without storing the listener.
	public static void signOut(OnNetworkListener signoutListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mSignOutListener = signoutListener;
			if (null == mNetworkApi) {
				break;
			}

			mNetworkApi.signOut(mResponseCallback);
		} while (false);
	}
	
	// Reads only the local database and makes no network call.
	public static ArrayList<MinuteData> getMinuteData(long startTimestamp, long endTimestamp) {
		ArrayList<MinuteData> arrayList = null;
		do {
			arrayList = ClingDatabase.getInstance().getMinuteData(startTimestamp, endTimestamp);
		} while (false);
		
		return arrayList;
	}

	// The counts before and after the delete are taken only for logging.
	public static void deleteMindataByTimeStamp(long startTimestamp, long endTimestamp) {

		  int before = ClingDatabase.getInstance().countMinutes(startTimestamp, endTimestamp);
		  DebugLog.debugInfo(TAG, "min data count=%d", before);

		  ClingDatabase.getInstance().deleteMinuteDataBetween(startTimestamp, endTimestamp);

		  int now = ClingDatabase.getInstance().countMinutes(startTimestamp, endTimestamp);
		  DebugLog.debugInfo(TAG, "deleted min data, now count=%d", now);
	}

	// The parsed minute list is handed to the listener and is not written to the database in the
	// reply handler.
	public static void requestMinuteData(long startTimestamp, long endTimestamp, OnNetworkListener minuteDataListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mMinuteDataListener = minuteDataListener;
			if (null == mNetworkApi) {
				break;
			}

			// you should login before you download any health data
			mNetworkApi.fetchMinuteDataForUser(startTimestamp, endTimestamp, mResponseCallback);
		} while (false);
	}
	
	// Reads activities for the range from the local database only.
	public static TreeSet<TimeActivityModel> getSportBubble(long startTimestamp, long endTimestamp) {
		TreeSet treeSet = null;
		do {
			treeSet = ClingDatabase.getInstance().getActivities(startTimestamp, endTimestamp);
		} while (false);
		
		return treeSet;
	}
	
	// Goes through the network service itself rather than the API client, so it depends on
	// mNetworkService being bound instead of on mNetworkApi.
	public static void requestSportBubble(long startTimestamp, long endTimestamp, OnNetworkListener sportBubbleListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mSportBubbleListener = sportBubbleListener;
			if (null == mNetworkService) {
				break;
			}

			mNetworkService.doSportsDatasBubbleDownload(startTimestamp, endTimestamp, mResponseCallback);

		} while (false);
	}
	
	// In custom mode each day of the range is first ensured through ClingUtils. Every mode then
	// reads the totals from the database.
	public static TreeSet<DayTotalDataModel> getDayTotalList(long startTimestamp, long endTimestamp) {
		if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
			if (endTimestamp > startTimestamp) {
				// The long division runs before Math.ceil, so the count is whole days rounded
				// down. For example, start 0 and end 90000 give 1, and the loop visits offsets 0
				// and 86400 because i runs from 0 to dayCount inclusive.
				int dayCount = (int) Math.ceil((endTimestamp - startTimestamp) / 86400L);
				for (int i = 0; i <= dayCount; i++) {
					long reqTs = startTimestamp + i * 3600 * 24;
					ClingUtils.ensureDayTotal(reqTs);
				}
			}
		}
		TreeSet treeSet = null;
		do {
			treeSet = ClingDatabase.getInstance().getDayTotals(startTimestamp, endTimestamp);
		} while (false);
		return treeSet;
	}


	
	// Builds totals from ClingUtils.loadDayTotal for each day in custom mode, without reading the
	// database. Outside custom mode, or when end is not after start, it returns an empty set.
	public static TreeSet<DayTotalDataModel> getDayTotalSet(long startTimestamp, long endTimestamp) {
		TreeSet treeSet = new TreeSet<DayTotalDataModel>();
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				if (endTimestamp > startTimestamp) {
					int dayCount = (int) Math.ceil((endTimestamp - startTimestamp) / 86400L);
					for (int i = 0; i <= dayCount; i++) {
						long reqTs = startTimestamp + i * 3600 * 24;
						treeSet.add(ClingUtils.loadDayTotal(reqTs));
					}
					break;
				}
			}
			// Reached only when no days were loaded, and replaces the set with a fresh empty one.
			treeSet = new TreeSet<DayTotalDataModel>();
		} while (false);
		return treeSet;
	}
	
	// Requests day-granularity totals through the network service. Success and failure reach the
	// data/chart/get branches.
	public static void requestDayTotalData(long startTimestamp, long endTimestamp, OnNetworkListener dayTotalListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mDayTotalListener = dayTotalListener;
			if (null == mNetworkService) {
				break;
			}

			mNetworkService.doDayTotalDataDownload(startTimestamp, endTimestamp, ClingNetWorkService.mDayTotalType_DAY, mResponseCallback);
			
		} while (false);
	}
	
	// Reads from the local database only.
	public static ArrayList<HealthIndexListModel> getHealthIndexList(long startTimestamp, long endTimestamp) {
		ArrayList arrayList = null;
		do {
			arrayList = ClingDatabase.getInstance().getHealthIndexList(startTimestamp, endTimestamp);
		} while (false);
		return arrayList;
	}
	
	// Always requests page 1, with nCount entries, for the given timestamp.
	public static void requestHealthIndexList(long timestamp, int nCount, OnNetworkListener indexListListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mHealthIndexListListener = indexListListener;
			if (null == mNetworkApi) {
				break;
			}

			// page is 1 start
			int nFirstPage = 1;
			mNetworkApi.getHealthIndexList(timestamp, nFirstPage, nCount, mResponseCallback);
		} while (false);
	}
	
	// Stored values are used for earlier days or when byRealTime is true. A timestamp from today
	// with byRealTime false is computed on the spot by ClingUtils, so yesterday always comes from
	// the database.
	public static HealthIndexModel getHealthIndexModel(long timestamp, boolean byRealTime) {
		HealthIndexModel model = null;
		do {
			if (byRealTime || (timestamp < TimeUtils.getTodayBeginTime())){
				model = ClingDatabase.getInstance().getHealthIndex(timestamp);
				break;
			}

			// calculate real-time health index
            model = ClingUtils.getHealthIndexByTime(timestamp);
		} while (false);
		return model;
	}
	
	public static void requestHealthIndexData(long timestamp, OnNetworkListener healthIndexListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mHealthIndexDetailListener = healthIndexListener;

			if (null == mNetworkApi) {
				break;
			}

			mNetworkApi.getHealthIndex(timestamp, mResponseCallback);
		} while (false);
	}
	
	// Adds up the weighted score of each entry, where the weight depends on the entry's index and
	// nSetWeightType. Three entries give calculateWeightedScore at indexes 0, 1 and 2 added
	// together. Null or empty input gives 0.
	public static int getHealthEvalutionScore(ArrayList<Integer> arrayList, int nSetWeightType) {
		int nScore = 0;
		int nWeight = 0;
		int i;
		do {
			if (null == arrayList || arrayList.size() <= 0) {
				break;
			}
			for (i = 0; i < arrayList.size(); ++i){
				nWeight = ClingUtils.calculateWeightedScore(i, nSetWeightType, arrayList.get(i));
				nScore += nWeight;
			}
		} while (false);
		return nScore;
	}
	
	// The result reaches the profile-edit branch, which tells this request apart by its
	// changeChallengeLevel action.
	public static void requestChangeHealthLevel(int nChallengeLvl, OnNetworkListener healthLevelListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			mHealthLevelListener = healthLevelListener;
			if (null == mNetworkApi) {
                break;
            }

			mNetworkApi.changeChallengeLevel(nChallengeLvl, mResponseCallback);
		} while (false);
	}
	
	// Returns 0 when the profile has no health info.
	public static int getHealthLevel() {
		int nLevel = 0;
		do {
			if (null != AppContext.getInstance().getProfile().mHealthInfo) {
				nLevel = AppContext.getInstance().getProfile().mHealthInfo.level;
			}
		} while (false);
		return nLevel;
	}

	// The four calculator calls are made for their side effects, and their return values are
	// ignored. The result is AppContext.dailyGoal as it stands after those calls.
	public static DailyGoalModel getDayGoal(int nLevel, int nGender, int nAge) {
		do {
			HealthScoreCalculator.calculateSleepScore(nLevel, nGender, nAge, 0.0F);
			HealthScoreCalculator.calculateStepsScore(nLevel, nGender, nAge, 0.0F);
			HealthScoreCalculator.calculateCaloriesScore(nLevel, nGender, nAge, 0.0F);
			HealthScoreCalculator.calculateRestHrScore(nLevel, nGender, nAge, 0.0F);
		} while (false);
		return AppContext.getInstance().dailyGoal;
	}

	public static void requestUserProfile(OnNetworkListener userProfileGetListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			DebugLog.debugInfo(TAG, "requestUserProfile");
			mUserProfileGetListener = userProfileGetListener;
			if (null == mNetworkApi) {
				break;
			}
			// you should login before you get user profile
			mNetworkApi.getUserProfile(mResponseCallback);
		} while (false);
	}
	
	// The success reply reaches the profile-edit branch without the changeChallengeLevel action.
	public static void updateUserProfile(UserProfile userProfile, OnNetworkListener userProfileSetListener) {
		do {
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
				break;
			}
			DebugLog.debugInfo(TAG, "updateUserProfile");
			mUserProfileSetListener = userProfileSetListener;
			if (null == mNetworkApi) {
				break;
			}
			mNetworkApi.setUserProfile(userProfile, mResponseCallback);
		} while (false);
	}

	/**
	 *
	 * @param url is the firmware file url
	 * @return return the firmware data buffer
	 */
	private static byte [] downloadFirmware(String url){
		// Blocks the calling thread while downloading. Progress and completion are reported
		// through the downloader's listener. A URL or I/O error reports 10001 and returns null.
		byte [] firmwareData = null;
		do {
			FileDownloader mDownloader = new FileDownloader();
			mDownloader.setListener(new FileDownloader.DownloadListener() {
				@Override
				public void onProgress(long progress) {
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onFirmwareDownloadProgress(progress);
					}
					if (mUpgradeFirmwareListener != null) {
						mUpgradeFirmwareListener.onFirmwareDownloadProgress(progress);
					}
				}

				@Override
				public void onComplete(byte[] buffer) {
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onFirmwareDownloadSucceeded();
					}

					if (mUpgradeFirmwareListener != null) {
						mUpgradeFirmwareListener.onFirmwareDownloadSucceeded();
					}
				}
			});
			try {
				firmwareData = mDownloader.readWithProgress(mDownloader.openStream(url));
			} catch (MalformedURLException e) {
				if (mSdkEventCallback != null) {
					mSdkEventCallback.onFirmwareDownloadFailed("Malformed URL Exception");
				}

				if (mUpgradeFirmwareListener != null) {
					mUpgradeFirmwareListener.onFirmwareDownloadFailed(10001,
							                                          "Malformed URL Exception");
				}
			} catch (IOException e) {
				if (mSdkEventCallback != null) {
					mSdkEventCallback.onFirmwareDownloadFailed("IO Exception");
				}

				if (mUpgradeFirmwareListener != null) {
					mUpgradeFirmwareListener.onFirmwareDownloadFailed(10001,
							                                          "IO Exception");
				}
			}
		} while (false);
		return firmwareData;
	}

	/**
	 *
	 * @param firmwareData is the firmware data buffer
	 * @param version is the version string in firmware file
	 * @return false will stop the firmware upgrading
	 */
	public static boolean checkFirmware(byte [] firmwareData, String version){
		// Delegates to ClingUtils.verifyFirmware. An image that fails here is never handed to the
		// device.
		boolean bRet = false;
		do {
			bRet = ClingUtils.verifyFirmware(firmwareData, version);
		} while (false);
		return bRet;
	}

	/**
	 *
	 * @param local is the current version in device
	 * @param remote is the remote version on internet
	 * @return true if remote version is newer than local version, false if not
	 */
	public static boolean isNewFirmwareAvailable(String local, String remote){
		boolean bRet = false;
		do {
			// A null on either side gives false. Equal versions also give false, because only a
			// positive comparison counts.
			if (remote == null || local == null){
				break;
			}

			int nRet = ClingUtils.compareVersions(remote, local);
			if (nRet > 0){
				bRet = true;
			}
		} while (false);
		return bRet;
	}

	// Replaces the previous listener; this slot receives sync progress, minute data, SOS and day
	// totals.
	public static void setBleDataListener(OnBleListener.OnBleDataListener bleDataListener) {
		mBleDataListener = bleDataListener;
	}
	
	public static void setDeviceConnectListener(OnBleListener.OnDeviceConnectedListener deviceConnectedListener) {
		mDeviceConnectedListener = deviceConnectedListener;
	}

	// Minutes become milliseconds, so 2 gives 120000. Before readiness only the listener is stored
	// and no scan starts.
	public static void startScan(int nMinutes, OnBleListener.OnScanDeviceListener scanDeviceListener) {
		mScanDeviceListener = scanDeviceListener;
		do {
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				mBleService.scanLeDevice(nMinutes * 60000L);
			}
		} while (false);
	}

	public static void stopScan() {
		do {
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				mBleService.stopDeviceLeScan();
			}
		} while (false);
	}
	
	// Registration is driven by connecting, and the result arrives later through
	// onEndRegistration.
	public static void registerDevice(BluetoothDevice bluetoothDevice, OnBleListener.OnRegisterDeviceListener registerDeviceListener) {
		mRegisterDeviceListener = registerDeviceListener;
		connectDevice(bluetoothDevice);
	}
	
	// Sets the member id before connecting, so registration uses this user.
	public static void registerDevice(int nUserId, BluetoothDevice bluetoothDevice, OnBleListener.OnRegisterDeviceListener registerDeviceListener) {
		AppContext.getInstance().getProfile().mMemberId = nUserId;
		mRegisterDeviceListener = registerDeviceListener;
		connectDevice(bluetoothDevice);
	}
	
	// Needs readiness, a bound service and a non-null device; otherwise it does nothing and sends
	// no callback.
	public static void connectDevice(BluetoothDevice bluetoothDevice) {
		do {
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				if (bluetoothDevice != null) {
					mBleService.connectBleDevice(bluetoothDevice.getAddress());
				}
			}
		} while (false);
	}
	
	// Sets the member id even when the id is empty. A non-empty id is saved to preferences and, if
	// the service is bound, its address is looked up and a connection attempted without the
	// readiness check.
	public static void connectDeviceByClingid(int nUserId, String clingid) {
		AppContext.getInstance().getProfile().mMemberId = nUserId;
		do {
			if (TextUtils.isEmpty(clingid)) {
				break;
			}
			AppContext.getInstance().clingId = clingid;
			PreferenceHelper.getInstance().setClingId(clingid);
			if (mBleService != null) {
				mBleService.setRegisteredDeviceID(clingid);
				mBleService.getBluetoothAddress();
				mBleService.tryToConnectDevice();
			}
		} while (false);
	}

    /* @param  reconnect
     * false: clear the registered device, then disconnect
     * true: just disconnect device
     */
	public static void disconnectDevice(boolean reconnect) {
		do {
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				if (!reconnect) {
					mBleService.setRegisteredDeviceID(null);
				}
				mBleService.disconnectBleDevice();
			}
		} while (false);
	}
	
	// The result arrives through onDeregisterDone. Before readiness only the listener is stored.
	public static void deregisterDevice(OnBleListener.OnDeregisterDeviceListener deregisterDeviceListener) {
		mDeregisterDeviceListener = deregisterDeviceListener;
		do {
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				DebugLog.debugInfo(TAG, "ClingSdk deregisterDevice");
				mBleService.unbindDevice();
			}
		} while (false);
	}
	
	// Each peripheral setter below stores a value in the service and then sends it. Without a
	// bound service the value is dropped, not queued.
	public static void setPerpheralConfiguration(DeviceConfiguration deviceConfiguration) {
		do {
			if (null != mBleService) {
				mBleService.setDeviceCfgCtx(deviceConfiguration);
				mBleService.setupDeviceDirectly();
			}
		} while (false);
	}
	
	// Writes the database first, then has the service reload the reminders and send them. Without
	// a bound service the change is only stored.
	public static void addPerpheralReminderInfo(PERIPHERAL_USER_REMINDER_CONTEXT reminderInfo) {
		do {
			ClingDatabase.getInstance().addReminder(reminderInfo);
			refreshPeripheralReminders();
		} while (false);
	}

	public static void removePeripheralReminderInfo(PERIPHERAL_USER_REMINDER_CONTEXT reminderInfo) {
		do {
			ClingDatabase.getInstance().deleteReminder(reminderInfo);
			refreshPeripheralReminders();
		} while (false);
	}

	public static void clearPeripheralReminderInfo() {
		do {
			ClingDatabase.getInstance().deleteAllReminders();
			refreshPeripheralReminders();
		} while (false);
	}
	
	private static void refreshPeripheralReminders(){
		do {
			if (null == mBleService) {
				break;
			}
			mBleService.setPeripheralUserReminderInfo();
			mBleService.sendUserReminder();
		} while (false);
	}
	
	// A null or empty list does nothing.
	public static void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherData) {
		do {
			if (null != weatherData) {
				if (weatherData.size() <= 0) {
					break;
				}
			}
			else {
				break;
			}

			if (null != mBleService) {
				mBleService.setPeripheralWeatherInfo(weatherData);
				mBleService.sendWeatherDirectly();
			}
		} while (false);
	}

	public static void setPeripheralProfile(int nGender, int nAge, int nHeight) {
		do {
			if (null != mBleService) {
				mBleService.updateUserProfile(nGender, nAge, nHeight);
				mBleService.setUserProfileDirectly();
			}
		} while (false);
	}

	public static void setPeripheralNotification(DeviceNotification deviceNotification) {
		do {
			if (null != mBleService) {
				mBleService.setDeviceNotification(deviceNotification);
				mBleService.setSmartNotificationDirectly();
			}
		} while (false);
	}
	
	public static void setPeripheralLanguage(int nLangType) {
		do {
			if (null != mBleService) {
				mBleService.updateLanguageType(nLangType);
				mBleService.setLanguageTypeDirectly();
			}
		} while (false);
	}
	
	public static String getPeripheralMacAddress() {
		String macAddress = null;
		do {
			if (null != mBleService) {
				macAddress = mBleService.getPeripheralMacAddress();
			}
		} while (false);
		return macAddress;
	}
	
	// Compares the device's bond user id with memberId, so pdic must not be null.
	public static Boolean getIsDeviceRegistered(PERIPHERAL_DEVICE_INFO_CONTEXT pdic, int memberId) {
		Boolean bRet =false;
		do {
			bRet = pdic.bondUserID == memberId;
		} while (false);
		return bRet;
	}
	
	public static void formatDisk() {
		do {
			if (null != mBleService) {
				mBleService.formatDisk();
			}
		} while (false);
	}

	public static void loadDeviceInfo() {
		do {
			if (null != mBleService) {
				mBleService.loadDeviceInfo();
			}
		} while (false);
	}

	public static void loadDeviceData() {
		do {
			if (null != mBleService) {
				mBleService.loadDeviceData();
			}
		} while (false);
	}

	public static void setClingDeviceType (int nType) {
		do {
			ClingUtils.setDeviceType(nType);
		} while (false);
	}

	public static int getClingDeviceType () {
		int ret = 0;
		do {
			ret = ClingUtils.getDeviceType();
		} while (false);
		return ret;
	}
	
	// Needs a non-null profile, readiness and a bound service. When ClingUtils.mbCustomSdk is set,
	// the pushed profile also replaces the one held in AppContext.
	public static void updateDeviceUserCfg(PERIPHERAL_USER_PROFILE pup) {
		do {
			if (null == pup) {
				break;
			}
			if (!mbSdkReady) {
				break;
			}
			if (null != mBleService) {
				mBleService.updateUserProfile(pup);
				mBleService.setUserProfileDirectly();
				if (ClingUtils.mbCustomSdk) {
					UserProfileModel profileModel = new UserProfileModel(pup);
					AppContext.getInstance().setProfile(profileModel);
				}
			}
		} while (false);
	}

	// Pushes the profile already held by the service. Custom mode is excluded, so the
	// PERIPHERAL_USER_PROFILE overload is the one to use there.
	public static void updateDeviceUserCfg() {
		do {
			if (!mbSdkReady) {
				break;
			}
			if (mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM) {
				break;
			}
			if (null != mBleService) {
				mBleService.updateUserProfile();
				mBleService.setUserProfileDirectly();
			}
		} while (false);
	}

	public static void startStreamingMode() {
		do {
			if (null != mBleService) {
				mBleService.startStreamingMode();
			}
		} while (false);
	}

	public static void stopStreamingMode() {
		do {
			if (null != mBleService) {
				mBleService.stopStreamingMode();
			}
		} while (false);
	}

	public static boolean isAccountBondWithCling() {
		boolean bBonded = false;
		bBonded = PreferenceHelper.getInstance().hasClingId();
		return bBonded;
	}

	public static String getBondClingDeviceName() {
		String retName = null;
		retName = PreferenceHelper.getInstance().getClingIdSuffix();
		return retName;
	}

	// Passes no current version. In custom mode that skips the version comparison, and it relies
	// on mFirmwareInfo from an earlier firmware info request.
	public static void upgradeFirmware(OnBleListener.OnUpgradeFirmwareListener listener){
		do {
			startFirmwareUpgrade(null, listener);
		} while (false);
	}

	private static void startFirmwareUpgrade(String currVer, OnBleListener.OnUpgradeFirmwareListener listener){
		do {
			mUpgradeFirmwareListener = listener;
			upgradeFirmwareInBackground(currVer);
		} while (false);
	}

	// Runs on a new thread because downloadFirmware blocks. Missing firmware info, a failed
	// download, no service, or an image of 2 bytes or fewer stop it with only a log line. A
	// verified image sets the flags and the held image before the transfer starts, so the
	// disconnect and re-authorization handlers can resume it.
	private static void upgradeFirmwareInBackground(final String currVer){
		do {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					do {
						if (mFirmwareInfo == null) {
							break;
						}

						byte[] firmwareData = ClingSdk.downloadFirmware(mFirmwareInfo.mstrFirmwareUrl);

						if (null == firmwareData) {
							DebugLog.debugInfo(TAG, "download firmware failed");
							break;
						}

						if (null == mBleService || firmwareData.length <= 2) {
							do {
								if (null == mBleService) {
									DebugLog.debugInfo(TAG, "Cling comm is not ready");
								}
								if (null == firmwareData || firmwareData.length < 2) {
									DebugLog.debugInfo(TAG, "firmware data is null or size is invalid");
								}
							} while (false);
							break;
						}

						if (currVer == null && mnClingSdkVersion == CLING_SDK_VERSION_CUSTOM){
							if (ClingSdk.checkFirmware(firmwareData, mFirmwareInfo.mstrVersion)) {
								ClingSdk.mbUpgradeFirstDisconnect = true;
								ClingSdk.mbFirmwareUpgrading = true;
								ClingSdk.mFirmwareData = firmwareData;
								// The size passed excludes the last two bytes, so a 1026-byte
								// image is sent as 1024.
								mBleService.updatePeripheralFirmware(firmwareData, firmwareData.length - 2);
							}
							break;
						}
						// A remote version that is not newer than the device's is reported as a
						// downgrade error. An image that fails verification is dropped without any
						// callback.
						if (ClingUtils.compareVersions(mFirmwareInfo.mstrVersion, currVer) > 0) {
							if (ClingSdk.checkFirmware(firmwareData, mFirmwareInfo.mstrVersion)) {
								ClingSdk.mbUpgradeFirstDisconnect = true;
								ClingSdk.mbFirmwareUpgrading = true;
								ClingSdk.mFirmwareData = firmwareData;
								mBleService.updatePeripheralFirmware(firmwareData, firmwareData.length - 2);
							}
							break;
						}
						if (mSdkEventCallback != null) {
							mSdkEventCallback.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_DOWNGRADE);
						}
						if (mUpgradeFirmwareListener != null) {
							mUpgradeFirmwareListener.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_DOWNGRADE, null);
						}
					} while (false);
				}
			});
			t.start();
		} while (false);
	}

	/**
	 *
	 * @param firmwareData is the firmware data buffer
	 * @param currVer is the current version of device
	 * @param hint is the version string checked against the firmware data
	 * @param listener is for callback to App
	 */
	public static void upgradeFirmware(byte [] firmwareData, String currVer, String hint,
									   OnBleListener.OnUpgradeFirmwareListener listener){
		do {
			// Stores the listener first. Null data or a missing service stop with only a log line.
			// A null version or hint fails with FIRMWARE_UPGRADE_ERROR_FAIL, and a hint that fails
			// verification fails with CRC_FAIL. currVer is only checked for null, never compared.
			mUpgradeFirmwareListener = listener;
			if (null == firmwareData) {
				DebugLog.debugInfo(TAG, "download firmware failed");
				break;
			}

			if (null == mBleService || firmwareData.length <= 2) {
				do {
					if (null == mBleService) {
						DebugLog.debugInfo(TAG, "Cling comm is not ready");
					}
					if (null == firmwareData || firmwareData.length < 2) {
						DebugLog.debugInfo(TAG, "firmware data is null or size is invalid");
					}
				} while (false);
				break;
			}

			do {
				if (null == currVer || null == hint){
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL);
					}
					if (mUpgradeFirmwareListener != null) {
						mUpgradeFirmwareListener.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL, null);
					}
					break;
				}
				if (ClingSdk.checkFirmware(firmwareData, hint)) {
					ClingSdk.mbUpgradeFirstDisconnect = true;
					ClingSdk.mbFirmwareUpgrading = true;
					ClingSdk.mFirmwareData = firmwareData;
					mBleService.updatePeripheralFirmware(firmwareData, firmwareData.length - 2);
				}
				else{
					if (mSdkEventCallback != null) {
						mSdkEventCallback.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_CRC_FAIL);
					}
					if (mUpgradeFirmwareListener != null) {
						mUpgradeFirmwareListener.onFirmwareUpgradeFailed(FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_CRC_FAIL, null);
					}
					break;
				}
			} while (false);
		} while (false);
	}

	// Resets the singleton, wipes its contents with resetAll and closes it. mbDatabaseInitialized
	// stays true, so initSdkData does not run its setup again.
	public static void clearDatabase() {
		do {
			ClingDatabase.getInstance().resetInstance();
			ClingDatabase db = ClingDatabase.getInstance();
			db.resetAll();
			db.close();
		} while (false);
	}

	// Turns a posted notification into a type-4 call/SMS model, stores it in AppContext and
	// broadcasts ACTION_CLING_SN_MSG_SMS. When notification extras are available, the title, or
	// the text if there is no title, becomes the sender and the text becomes the body. Otherwise
	// the ticker text is split at the first colon.
	public static void sendSmartNotification(Notification smsNotification){
		do{
			ClingCallSmsModel model = new ClingCallSmsModel();
			model.mnType = 4;
			if (NotificationUtils.isExtrasAvailable()){
				Bundle bundle = smsNotification.extras;
				do {
					if (null == bundle) {
						break;
					}
					try {
						String title = bundle.getString("android.title");

						String content = null;
						if(null != bundle.getCharSequence("android.text")){
							content = bundle.getCharSequence("android.text").toString();
						}

						if(null == title){
							model.mstrNameOrPhoneNo = content;
						}else{
							model.mstrNameOrPhoneNo = title;
						}
						model.mstrText = content;
						DebugLog.debugInfo(TAG, "got notification: title(%s), text(%s)",title,content);
					} catch (Exception e){
						break;
					}
					break;
				} while (false);
			}
			else{
				if (null != smsNotification.tickerText){
					int index;
					String msg = smsNotification.tickerText.toString();
					do {
						if (msg == null || msg.length() <= 0){
							break;
						}
						// For example, the ticker "555: hi" gives sender "555" and text " hi",
						// keeping the space. A ticker with no colon, or one that starts with a
						// colon, becomes the sender with no text.
						index = msg.indexOf(':');
						model.mstrText = null;
						if (index <=0){
							model.mstrNameOrPhoneNo = msg;
							break;
						}
						model.mstrNameOrPhoneNo = msg.substring(0, index);
						if (msg.length() > index){
							model.mstrText = msg.substring(index + 1, msg.length());
						}
					} while (false);
				}
			}
			// do send broadcast
			do {
				// Nothing is stored or sent when neither field was found. The broadcast also needs
				// the context that ClingUtils.setAppContext recorded.
				if (model.mstrText == null && model.mstrNameOrPhoneNo == null) {
					break;
				}
				AppContext.getInstance().setCallSmsModel(model);
				DebugLog.debugInfo(TAG, "SNS: from(%s): %s", model.mstrNameOrPhoneNo, model.mstrText);
				Intent i = new Intent(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS);
				Context context = ClingUtils.getAppContext();
				do {
					if (null == context) {
						break;
					}
					context.sendBroadcast(i);
				} while (false);
			} while (false);
		} while (false);
	}

	// The listener is dropped if the BLE service is not bound yet.
	public static void onGPSProgress(OnGetGPSProcessListener onGPSProgressListener){
		do {
			if (null == mBleService) {
				break;
			}
			mBleService.setOnGetGPSProcessListener(onGPSProgressListener);
		} while (false);
	}
	
	public static void setIconResid(int nResid){
		do {
			AppContext.getInstance().iconResId = nResid;
		} while (false);
	}
	
	// Saves to the pill info store only; nothing is sent to the device until sendReminder.
	public static void saveRemiderPillInfo(PillinfoStructureModel pillinfoStructureModel){
		do {
			PillInfoStore.getInstance().savePillInfo(pillinfoStructureModel);
		} while (false);
	}
	
	public static void saveReminder(PillReminderInforModel pillReminderInforModel){
		do {
			PillReminderDb.getInstance().save(pillReminderInforModel);
		} while (false);
	}

	// Has the service reload pill reminders from storage and then send them, so saveReminder and
	// saveRemiderPillInfo should run first.
	public static void sendReminder(){
		do {
			if (null == mBleService) {
				break;
			}
			mBleService.setPillReminderInfo();
			mBleService.sendPillReminderInfo();
		} while (false);
	}
}
