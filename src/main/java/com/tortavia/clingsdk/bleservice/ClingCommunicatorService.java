/*
 * Drives one band session for the SDK. Characteristic values from the link go into the native
 * library through ClingBleControl; the library's outgoing packets come back through the static
 * onNativePacket, and its events come through onNativeEvent, which posts them to the main looper
 * so that handleEvent and all state changes run there. Registration and unbinding follow the
 * binding states the library reports, steered by mbRegistering, mbUnbinding and mbServerBound, and
 * in basic mode also by a server request. Settings are held in fields by set/update methods and
 * reach the band only through the matching Directly method. Results go to a single callback, to
 * broadcasts without extras and to AppContext.
 */
package com.tortavia.clingsdk.bleservice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database2.PillReminderDb;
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
import com.tortavia.clingsdk.listener.OnGetGPSProcessListener;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.PillReminderInforModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ApiRequest;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.ResponseCallback;
import com.tortavia.clingsdk.systembroadcast.ClingSystemBroadcastService;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.util.TimeUtils;

import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The service that drives the band. The link is BaseBleService's; the protocol is done by the
 * native library behind ClingBleControl, and this service joins the two with the app.
 *
 * Contract with the native library: packets for the band come back through
 * {@link #onNativePacket(byte[])} (a 2-byte channel prefix, one of BleUuidConstants.PREFIX_n,
 * then 20 bytes), which queues them on the link. Everything else the library has to report comes
 * through {@link #onNativeEvent(int, int, Object)} with one of the EVENT_* codes below; the value
 * and the data each event carries are given with its code. The service then reads what the
 * library holds (cwsGetBindingState, cwsGetDeviceInfo, cwsGetDailyActivityInfo).
 */
public class ClingCommunicatorService extends BaseBleService {

	private static final String TAG = ClingCommunicatorService.class.getSimpleName();

	/** The binding state changed: value is a PERIPHERAL_BINDING_STATE. */
	public static final int EVENT_BINDING_STATE       = 1;
	/** The device info was loaded: read it with cwsGetDeviceInfo. */
	public static final int EVENT_DEVICE_INFO         = 2;
	/** The day's totals were loaded: read them with cwsGetDailyActivityInfo. */
	public static final int EVENT_DAILY_INFO          = 3;
	/** A minute record was streamed: data is its PERIPHERAL_STREAMING_DATA. */
	public static final int EVENT_STREAMING_DATA      = 4;
	/** Streaming progress: value is the percentage done. */
	public static final int EVENT_STREAMING_PROGRESS  = 5;
	/** Streaming ended: every record was handed over. */
	public static final int EVENT_STREAMING_END       = 6;
	/** Firmware upgrade progress: value is per mille done. */
	public static final int EVENT_FIRMWARE_PROGRESS   = 7;
	/** Firmware upgrade ended: value is a FIRMWARE_UPGRADE_ERROR_CODE, 0 for success. */
	public static final int EVENT_FIRMWARE_RESULT     = 8;
	/** The band has no room for the firmware image. */
	public static final int EVENT_FIRMWARE_MEMORY_FULL = 9;
	/** The wearer asked for help from the band. */
	public static final int EVENT_SOS                 = 10;
	/** GPS data progress: value is the percentage done. */
	public static final int EVENT_GPS_PROGRESS        = 11;

	/**
	 * These intents carry no extras; receivers read the state from AppContext, for example
	 * syncProgress or the total stored by setTodayTotal.
	 */
	public final static String ACTION_CLING_SCAN_DEVICE_FOUND     = "com.tortavia.cling.bleservice.ACTION_CLING_SCAN_DEVICE_FOUND";
	public final static String ACTION_CLING_SOS_MESSAGE_RECEIVED  = "com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED";
	public final static String ACTION_CLING_STREAMING_PROGRESS    = "com.tortavia.cling.bleservice.ACTION_CLING_STREAMING_PROGRESS";
	public final static String ACTION_CLING_DAILY_INFO_AVAILABLE  = "com.tortavia.cling.bleservice.ACTION_CLING_DAILY_INFO_AVAILABLE";

	/**
	 * There is a single listener, set by SetCommCallback, and every call to it is skipped while it
	 * is null.
	 */
	public interface ClingCommunicatorCallback {
		void onEndRegistration(boolean bNetSuccess, boolean bBleSuccess);
		void onDeviceInfoAvailable(PERIPHERAL_DEVICE_INFO_CONTEXT pdic);
		void onDeviceConnected();
		void onDeviceDisconnected();
		void onStreamingProgressUpdate();
		void onStreamingCommitted();
		void onStreamingMinuteData(MinuteData minuteData);
		void onForceUpgradeBeforeReg();
		void onFirmwareUpgradeProgress(double dbProgress);
		void onFirmwareUpgradeComplete();
		void onFirmwareUpgradeFailed(int errorCode);
		void onFirmwareUpgradeMemoryFull();
		void onRegistrationDeregFinished();
		void onDeregisterDone(boolean bNetSuccess, boolean bBleSuccess);
		void onPerformRegistrationEndAuthorized();
	}

	public class LocalBinder extends Binder {
		public ClingCommunicatorService getService() {
			return ClingCommunicatorService.this;
		}
	}

	/**
	 * The static hooks route to the service most recently created; onDestroy clears this only
	 * while it still points to itself, so a newer instance stays reachable.
	 */
	private static ClingCommunicatorService sInstance = null;

	private final ClingBleControl mBleControl = ClingBleControl.getInstance();
	private ClingCommunicatorCallback mCallback = null;
	private ClingNetWorkService mNetworkService = null;
	private OnGetGPSProcessListener mGpsProcessListener = null;
	private Handler mMainHandler;

	private int mSdkUserId = 0;
	/**
	 * Null or empty means no band is registered, and this decides whether a NOT_AUTHORIZED band
	 * gets bound or disconnected.
	 */
	private String mRegisteredDeviceId = null;
	private boolean mbRegistering = false;
	private boolean mbUnbinding = false;

	/**
	 * Held here and sent only by setupDeviceDirectly.
	 */
	private PERIPHERAL_DEVICE_CONFIG_CONTEXT mDeviceConfig = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
	private PERIPHERAL_USER_PROFILE mUserProfile = new PERIPHERAL_USER_PROFILE();
	private DeviceNotification mDeviceNotification = new DeviceNotification();
	private ArrayList<PERIPHERAL_WEATHER_DATA> mWeatherData = new ArrayList<PERIPHERAL_WEATHER_DATA>();
	private int mLanguageType = ClingSdk.CLING_DEVICE_LANGUAGE_TYPE_EN;

	@Override
	public void onCreate() {
		super.onCreate();
		DebugLog.enableTag(TAG);
		mBinder = new LocalBinder();
		mMainHandler = new Handler(Looper.getMainLooper());
		// sInstance and mMainHandler are set before cwsInit, so a packet or event the library
		// reports during init can be routed; onNativeEvent would fail on a null handler.
		sInstance = this;
		AppContext.getInstance().communicatorService = this;
		mBleControl.cwsInit();
		initialize();
		registerSmartNotificationReceiver();
		DebugLog.debugInfo(TAG, "communicator created");
	}

	@Override
	public void onDestroy() {
		// Matches the registration made in onCreate.
		unregisterReceiver(mSmartNotificationReceiver);
		mBleControl.cwsDeinit();
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	public void SetCommCallback(ClingCommunicatorCallback callback) {
		mCallback = callback;
	}

	public void setSdkUserId(int nUserId) {
		mSdkUserId = nUserId;
	}

	public void setNetworkService(ClingNetWorkService networkService) {
		mNetworkService = networkService;
	}

	private boolean isBasicMode() {
		// Basic mode needs both the basic SDK version and a network service; otherwise every
		// server call in this class is skipped.
		return ClingSdk.mnClingSdkVersion == ClingSdk.CLING_SDK_VERSION_BASIC && mNetworkService != null;
	}

	/** Once signed in, what was kept while offline goes to the server. */
	public void initNetworkState() {
		if (isBasicMode()) {
			mNetworkService.uploadDirtyBleConnectionList();
			mNetworkService.doMinuteDatasUpload();
		}
	}

	public void setRegisteredDeviceID(String clingId) {
		mRegisteredDeviceId = clingId;
		// Clearing the id also stops automatic reconnection.
		if (TextUtils.isEmpty(clingId)) {
			stopAutoConnecting();
		}
	}

	/** The address last seen for the registered band, or null. */
	public String getBluetoothAddress() {
		String address = null;
		if (!TextUtils.isEmpty(mRegisteredDeviceId)) {
			// Looks up the address by the device name derived from the cling id, and caches it in
			// sDeviceAddress only when one is found, so a null result leaves the previous address
			// in place.
			address = PreferenceHelper.getInstance().getBleDeviceAddress(ClingUtils.clingIdToDeviceName(mRegisteredDeviceId));
			if (address != null) {
				sDeviceAddress = address;
			}
		}
		return address;
	}

	/** Connects the registered band at its known address, or scans for it. */
	public void tryToConnectDevice() {
		if (isBleConnected()) {
			return;
		}
		if (!TextUtils.isEmpty(sDeviceAddress)) {
			connectBleDevice(sDeviceAddress);
		} else {
			// Without a known address, it scans instead of connecting.
			scanLeDevice(60000);
		}
	}

	private int getBindUserId() {
		// The profile's id wins when it is positive: profile id 0 with mSdkUserId 42 gives 42.
		int userId = AppContext.getInstance().getProfileUserId();
		return userId > 0 ? userId : mSdkUserId;
	}

	// ===== registration

	/** The band's binding state, the first thing the library reports on each connection. */
	private void onBindingState(int state) {
		DebugLog.debugInfo(TAG, "binding state: %d, registering: %b, unbinding: %b", state, mbRegistering, mbUnbinding);
		// While unbinding, any state other than AUTHORIZED counts as unbound; AUTHORIZED means the
		// band is still bound, and the next report is awaited.
		if (mbUnbinding) {
			if (state != PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZED) {
				onBandUnbound();
			}
			return;
		}
		switch (state) {
			case PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_NOT_AUTHORIZED:
				if (TextUtils.isEmpty(mRegisteredDeviceId)) {
					mbRegistering = true;
					// The binding request reuses a streaming-data record: epoch holds the current
					// time and entries holds the user id. A non-zero return ends registration as a
					// band failure.
					PERIPHERAL_STREAMING_DATA binding = new PERIPHERAL_STREAMING_DATA();
					binding.epoch = TimeUtils.nowSeconds();
					binding.entries = getBindUserId();
					if (0 != mBleControl.cwsStartBinding(binding)) {
						endRegistration(true, false);
					}
				} else {
					// the band was bound again elsewhere: this phone may not use it
					disconnectBleDevice();
				}
				break;
			case PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZING:
				// Device info is read first because the clingId comes from it; in basic mode the
				// server must accept the binding before finishBinding runs, and otherwise the
				// server side counts as bound.
				mBleControl.cwsGetDeviceInfo(AppContext.getInstance().getDeviceInfoContext());
				final String clingId = AppContext.getInstance().getDeviceInfoContext().clingId;
				if (isBasicMode()) {
					bindOnServer(clingId);
				} else {
					finishBinding(clingId, true);
				}
				break;
			case PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_AUTHORIZED:
				if (mbRegistering) {
					// mbServerBound holds what finishBinding recorded during this binding.
					endRegistration(mbServerBound, true);
				} else if (TextUtils.isEmpty(mRegisteredDeviceId)) {
					// bound before: this account's band is taken back, another's is refused
					mBleControl.cwsGetDeviceInfo(AppContext.getInstance().getDeviceInfoContext());
					// A band that was already bound is accepted only when its bondUserID equals
					// this user's id.
					boolean bMine = AppContext.getInstance().getDeviceInfoContext().bondUserID == getBindUserId();
					endRegistration(true, bMine);
					if (!bMine) {
						disconnectBleDevice();
					}
				} else if (mCallback != null) {
					mCallback.onPerformRegistrationEndAuthorized();
				}
				break;
			case PERIPHERAL_BINDING_STATE.PERIPHERAL_BINDING_STATE_COMM_ERROR:
				// A communication error matters only during registration.
				if (mbRegistering) {
					endRegistration(mbServerBound, false);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Written on the main thread by finishBinding, and read when the band later reports AUTHORIZED
	 * or COMM_ERROR.
	 */
	private boolean mbServerBound = false;

	private void bindOnServer(final String clingId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", getBindUserId());
		params.put("clingid", clingId);
		// The MAC sent is the link's current address, sDeviceAddress.
		params.put("mac", sDeviceAddress);
		mNetworkService.addRequest(new ApiRequest("bindDevice", params, new ServerResultCallback() {
			@Override
			void onResult(boolean bSuccess) {
				finishBinding(clingId, bSuccess);
			}
		}));
	}

	private void finishBinding(final String clingId, final boolean bServerBound) {
		// Posted because the server callback can arrive on another thread, and the flag and the
		// library call must change on the main looper.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mbServerBound = bServerBound;
				// If the server refuses, this is reported as a network failure with a working
				// band, and the band is disconnected.
				if (!bServerBound) {
					endRegistration(false, true);
					disconnectBleDevice();
					return;
				}
				// A non-zero return from the library is a band-side failure.
				if (0 != mBleControl.cwsFinishBinding(clingId)) {
					endRegistration(true, false);
				}
			}
		});
	}

	private void endRegistration(boolean bNetSuccess, boolean bBleSuccess) {
		// Cleared first so that later binding reports no longer count as registration.
		mbRegistering = false;
		// The id and address are stored only when both sides succeeded; the address is saved under
		// the device name derived from the cling id.
		if (bNetSuccess && bBleSuccess) {
			String clingId = AppContext.getInstance().getDeviceInfoContext().clingId;
			mRegisteredDeviceId = clingId;
			AppContext.getInstance().clingId = clingId;
			PreferenceHelper.getInstance().setClingId(clingId);
			PreferenceHelper.getInstance().saveBleDeviceAddress(ClingUtils.clingIdToDeviceName(clingId), sDeviceAddress);
		}
		if (mCallback != null) {
			mCallback.onEndRegistration(bNetSuccess, bBleSuccess);
		}
	}

	/** Unbinds the band, and in basic mode the account on the server, then disconnects. */
	public void unbindDevice() {
		// Set before the library call so that the binding report that follows is handled as an
		// unbind; if the band is not connected or the library refuses, the flag is reset and the
		// result is (true, false).
		mbUnbinding = true;
		if (!isBleConnected() || 0 != mBleControl.cwsUnbindPeripheral()) {
			mbUnbinding = false;
			if (mCallback != null) {
				mCallback.onDeregisterDone(true, false);
			}
		}
	}

	private void onBandUnbound() {
		mbUnbinding = false;
		// Captured before the field is cleared, because the server request below needs the id.
		final String clingId = mRegisteredDeviceId;
		mRegisteredDeviceId = null;
		AppContext.getInstance().clingId = null;
		PreferenceHelper.getInstance().setClingId(null);
		disconnectBleDevice();
		// Outside basic mode the unbind is complete locally.
		if (!isBasicMode()) {
			if (mCallback != null) {
				mCallback.onDeregisterDone(true, true);
			}
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", getBindUserId());
		// A missing id is sent as an empty string.
		params.put("clingid", clingId == null ? "" : clingId);
		mNetworkService.addRequest(new ApiRequest("unbindDevice", params, new ServerResultCallback() {
			@Override
			void onResult(final boolean bSuccess) {
				// Posted so that the callback runs on the main looper like the other results.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onDeregisterDone(bSuccess, true);
						}
					}
				});
			}
		}));
	}

	/** A server call whose only outcome is whether it succeeded. */
	private abstract static class ServerResultCallback implements ResponseCallback {
		/**
		 * onSuccess and onFailure each map to onResult; the other hooks do nothing, and
		 * onHttpResponse returns false.
		 */
		abstract void onResult(boolean bSuccess);

		@Override
		public boolean onSuccess(ApiRequest request, HashMap<String, Object> result) {
			onResult(true);
			return true;
		}

		@Override
		public void onFailure(ApiRequest request, Object result) {
			onResult(false);
		}

		@Override
		public void onErrorMessage(ApiRequest request, String message) { }

		@Override
		public boolean onHttpResponse(ApiRequest request, HttpResponse response) { return false; }

		@Override
		public void onNotify(ApiRequest request, Object data) { }
	}

	// ===== commands

	public void setDeviceCfgCtx(DeviceConfiguration cfg) {
		// A null configuration leaves the held one unchanged.
		if (cfg == null) {
			return;
		}
		// Each interval is multiplied by 60000, so 10 becomes 600000.
		mDeviceConfig.PPGDayIntervalMilliSec = cfg.hrDayInterval * 60000;
		mDeviceConfig.PPGNightIntervalMilliSec = cfg.hrNightInterval * 60000;
		mDeviceConfig.SkinTempDayIntervalMilliSec = cfg.tempDayInterval * 60000;
		mDeviceConfig.SkinTempNightIntervalMilliSec = cfg.tempNightInterval * 60000;
		mDeviceConfig.bUIScreenActivateWristFlip = cfg.bActFlipWristEn != 0;
		// Press-and-hold sets exactly one of these two flags, and neither when it is disabled: an
		// interval of 1 or less gives 1s, and 2 gives 3s.
		mDeviceConfig.bUIScreenActivatePressHold1s = cfg.bActHoldEn != 0 && cfg.nActHoldInterval <= 1;
		mDeviceConfig.bUIScreenActivatePressHold3s = cfg.bActHoldEn != 0 && cfg.nActHoldInterval > 1;
		mDeviceConfig.bUIScreenTapping = cfg.bActTapEn != 0;
		mDeviceConfig.bUINavigationTapping = cfg.bNavTapEn != 0;
		mDeviceConfig.bUINavigationWristShaking = cfg.bNavShakeWrist != 0;
		mDeviceConfig.bReminderOffWeekends = cfg.bWeekendAlarmDisabled != 0;
		// When the idle alert is disabled the time is 0; start and end are copied either way.
		mDeviceConfig.idleAlertTimeInMinutes = cfg.bIdleAlertEn != 0 ? cfg.idleAlertInterval : 0;
		mDeviceConfig.idleAlertTimeStart = cfg.idleAlertHourStart;
		mDeviceConfig.idleAlertTimeEnd = cfg.idleAlertHourEnd;
		mDeviceConfig.screenOnTimeGeneral = cfg.nScreenOffNormal;
		mDeviceConfig.screenOnTimeHeartRate = cfg.nScreenOffHR;
		mDeviceConfig.sleepSensitivity = cfg.nSleepSensitivity;
		mDeviceConfig.stepSensitivity = cfg.nStepSensitivity;
		mDeviceConfig.vocSampleRate = cfg.nVocSampleRate;
		mDeviceConfig.alcoholSensitivity = cfg.nAlcoholSensitivity;
		mDeviceConfig.hrbroadcast = cfg.nHrBroadcast;
		mDeviceConfig.cityname = AppContext.getInstance().weatherCity;
		// The length is 0 when there is no city name.
		mDeviceConfig.cityname_len = mDeviceConfig.cityname == null ? 0 : mDeviceConfig.cityname.length();
	}

	public void setupDeviceDirectly() {
		// The configuration is handed over first, then the setup is sent.
		mBleControl.cwsConfigureDevice(mDeviceConfig);
		mBleControl.cwsSetupDevice();
	}

	public void setPeripheralUserReminderInfo() {
		ArrayList<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = ClingDatabase.getInstance().getReminders(true);
		// Cleared first so that reminders deleted from the database do not stay on the band; the
		// rest are indexed 0 to n-1.
		mBleControl.cwsClearUserReminders();
		if (reminders != null) {
			for (int i = 0; i < reminders.size(); i++) {
				mBleControl.cwsSetUserReminder(reminders.get(i), i, true);
			}
		}
	}

	public void sendUserReminder() {
		mBleControl.cwsSendUserReminder();
	}

	public void setPeripheralWeatherInfo(ArrayList<PERIPHERAL_WEATHER_DATA> weatherData) {
		// Copied into a new list, which AppContext then shares with this service.
		mWeatherData = new ArrayList<PERIPHERAL_WEATHER_DATA>(weatherData);
		AppContext.getInstance().weatherData = mWeatherData;
	}

	public void sendWeatherDirectly() {
		for (PERIPHERAL_WEATHER_DATA entry : mWeatherData) {
			// Each entry is passed along with the total count, and everything is sent at the end.
			mBleControl.cwsUpdateWeatherForecast(entry, mWeatherData.size());
		}
		mBleControl.cwsSendWeather();
	}

	public void updateUserProfile(int nGender, int nAge, int nHeight) {
		// Only these three fields change; the others keep their earlier values.
		mUserProfile.sex = nGender;
		mUserProfile.age = nAge;
		mUserProfile.height_in_cm = nHeight;
	}

	public void updateUserProfile(PERIPHERAL_USER_PROFILE pup) {
		// The given object itself is kept, so later field updates write into it.
		mUserProfile = pup;
	}

	/** The profile of the signed-in user. */
	public void updateUserProfile() {
		UserProfileModel profile = AppContext.getInstance().getProfile();
		// The casts to int drop any fraction, so 172.9 becomes 172.
		mUserProfile.height_in_cm = (int) profile.mMemberHight;
		mUserProfile.weight_in_kg = (int) profile.mMemberWeight;
		mUserProfile.stride_length_in_cm = (int) profile.mStepLength;
		mUserProfile.sex = profile.mGender;
		mUserProfile.age = profile.mnAge;
		mUserProfile.nickname = profile.mMemberNickName;
		mUserProfile.nickname_len = profile.mMemberNickName == null ? 0 : profile.mMemberNickName.length();
		// The health level keeps its old value when the profile has no health info.
		if (profile.mHealthInfo != null) {
			mUserProfile.healthinfolevel = profile.mHealthInfo.level;
		}
	}

	public void setUserProfileDirectly() {
		mBleControl.cwsUpdateUserProfileCfg(mUserProfile);
		mBleControl.cwsSetUserProfileDirectly();
	}

	public void setDeviceNotification(DeviceNotification deviceNotification) {
		// A null value keeps the current settings.
		if (deviceNotification != null) {
			mDeviceNotification = deviceNotification;
		}
	}

	/** Bit 0 incoming call, 1 missed call, 2 social. */
	public void setSmartNotificationDirectly() {
		// Incoming calls and social turned on give 0x01 | 0x04 = 0x05; whether incoming calls are
		// on is also passed on its own.
		short capability = 0;
		if (mDeviceNotification.incomingcall != 0) capability |= 0x01;
		if (mDeviceNotification.missedcall != 0) capability |= 0x02;
		if (mDeviceNotification.social != 0) capability |= 0x04;
		mBleControl.cwsSetANCSCapability(mDeviceNotification.incomingcall != 0, capability);
	}

	public void updateLanguageType(int nLangType) {
		mLanguageType = nLangType;
	}

	public void setLanguageTypeDirectly() {
		mBleControl.cwsSetLanguageType(mLanguageType);
		mBleControl.cwsSetLanguageTypeDirectly();
	}

	public String getPeripheralMacAddress() {
		PERIPHERAL_DEVICE_INFO_CONTEXT pdic = AppContext.getInstance().deviceInfoContext;
		// Only when the band marked its MAC as valid: bytes 0x0C and 0x34 become "0C:34".
		// Otherwise the link's address is returned.
		if (pdic != null && pdic.valid_mac != 0 && pdic.mac != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pdic.mac.length; i++) {
				sb.append(String.format("%s%02X", i > 0 ? ":" : "", pdic.mac[i]));
			}
			return sb.toString();
		}
		return sDeviceAddress;
	}

	public void formatDisk() {
		mBleControl.cwsFormatDisk();
	}

	public void loadDeviceInfo() {
		mBleControl.cwsLoadDeviceInfo();
	}

	/** Streams the band's stored records, then loads the day's totals. */
	public void loadDeviceData() {
		// The flag is cleared again by EVENT_STREAMING_END or by a disconnect.
		AppContext.getInstance().syncing = true;
		AppContext.getInstance().syncProgress = 0;
		mBleControl.cwsReloadData();
	}

	public void startStreamingMode() {
		mBleControl.cwsEnableStreamingMode(true);
	}

	public void stopStreamingMode() {
		mBleControl.cwsEnableStreamingMode(false);
	}

	public void updatePeripheralFirmware(byte[] firmwareData, int nLength) {
		// Set before the call; it is cleared here when the library returns non-zero, with that
		// code passed to the callback. Otherwise it is cleared by the result event, memory-full or
		// a disconnect.
		sFirmwareDownloading = true;
		int ret = mBleControl.cwsUpdatePeripheralFirmware(firmwareData, nLength);
		if (ret != 0) {
			sFirmwareDownloading = false;
			if (mCallback != null) {
				mCallback.onFirmwareUpgradeFailed(ret);
			}
		}
	}

	/** 0 when the library accepted the image. */
	public int setFirmwareParams(byte[] firmwareData, int nLength) {
		return mBleControl.cwsSetFirmwareParams(firmwareData, nLength);
	}

	public void setFirmwareUpgradeState(int state) {
		mBleControl.cwsSetFirmwareUpgradeState(state);
	}

	public void setOnGetGPSProcessListener(OnGetGPSProcessListener listener) {
		mGpsProcessListener = listener;
	}

	public void setPillReminderInfo() {
		ArrayList<PillReminderInforModel> reminders = PillReminderDb.getInstance().queryAll();
		mBleControl.cwsClearPillReminders();
		if (reminders != null) {
			for (int i = 0; i < reminders.size(); i++) {
				PillReminderInforModel model = reminders.get(i);
				PERIPHERAL_PILL_REMINDER_CONTEXT ctx = new PERIPHERAL_PILL_REMINDER_CONTEXT();
				ctx.hour = model.getHour();
				ctx.minute = model.getMinute();
				ctx.weekday = model.getWeekday();
				ctx.reminderId = model.getReminderID();
				// When the pill ids are null, the context's own name is kept, and name_length is
				// taken from that name.
				ctx.name = model.getPillIDS() == null ? ctx.name : model.getPillIDS();
				ctx.name_length = ctx.name.length();
				// Every stored reminder is sent as enabled.
				ctx.isEnable = true;
				mBleControl.cwsSetPillReminder(ctx, i, true);
			}
		}
	}

	public void sendPillReminderInfo() {
		mBleControl.cwsSendPillReminder();
	}

	// ===== smart notifications seen by the system broadcast service

	private final BroadcastReceiver mSmartNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent carries no content; the sender and text come from the model kept in
			// AppContext, with null parts sent as empty strings.
			ClingCallSmsModel model = AppContext.getInstance().getCallSmsModel();
			if (model == null || intent.getAction() == null) {
				return;
			}
			String from = model.mstrNameOrPhoneNo == null ? "" : model.mstrNameOrPhoneNo;
			String text = model.mstrText == null ? "" : model.mstrText;
			// SMS goes to the SMS info; both call actions go to the caller info.
			if (ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS.equals(intent.getAction())) {
				mBleControl.cwsUpdateSmsInfo(from, text);
			} else {
				mBleControl.cwsUpdatePhoneCallerInfo(from, text);
			}
			mBleControl.cwsTrySmartNotificationWithContent(true, 1, model.mnType, 0, from, text);
		}
	};

	private void registerSmartNotificationReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_SMS);
		filter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_INCOMING_CALL);
		filter.addAction(ClingSystemBroadcastService.ACTION_CLING_SN_MSG_MISSED_CALL);
		// From API 33 the flag form is used, marking the receiver as not exported so that only
		// this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mSmartNotificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSmartNotificationReceiver, filter);
		}
	}

	// ===== the link's hooks

	@Override
	void beforeDisconnect() {
		DebugLog.debugInfo(TAG, "disconnecting the band");
	}

	@Override
	protected boolean useWriteWithoutResponse() {
		// Packets are written with a response.
		return false;
	}

	@Override
	protected String reverseGeocode(double lat, double lng) {
		String address = ClingUtils.getAddressText((float) lat, (float) lng);
		if (address != null) {
			// The saved address is the one an SOS later sends.
			PreferenceHelper.getInstance().setLastAddress(address);
		}
		return address;
	}

	@Override
	protected void onDeviceFound() {
		sendBroadcast(new Intent(ACTION_CLING_SCAN_DEVICE_FOUND));
	}

	@Override
	void onConnectionReady() {
		if (mCallback != null) {
			mCallback.onDeviceConnected();
		}
	}

	@Override
	void onCharacteristicsReady() {
		// The library then starts the session, and its first report is the binding state.
		mBleControl.cwsPeripheralConnect();
	}

	@Override
	void onDisconnectCleanup() {
		// A disconnect ends any registration, unbind, firmware transfer or sync in progress, so
		// none of them carries over into the next connection.
		mbRegistering = false;
		mbUnbinding = false;
		sFirmwareDownloading = false;
		AppContext.getInstance().syncing = false;
		mBleControl.cwsPeripheralDisconnect();
		if (mCallback != null) {
			mCallback.onDeviceDisconnected();
		}
	}

	@Override
	protected void onCharacteristicData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue();
		if (value != null) {
			// Every received value goes to the library along with mRxChunkSize; a null value is
			// dropped.
			mBleControl.cwsQueuePacket(value, mRxChunkSize);
		}
	}

	@Override
	protected void onAlarmRecordSaved(ClingBleAlarmConnectionModel record) {
		if (isBasicMode() && record != null) {
			mNetworkService.uploadAlarmConnectionStatus(record, null);
		}
	}

	// ===== the native library's side

	/** Queues a packet of the library's for the band. */
	public static void onNativePacket(byte[] packet) {
		// Read once into a local variable; packets are dropped while there is no service, and they
		// are sent on the caller's thread without posting.
		ClingCommunicatorService service = sInstance;
		if (service != null && packet != null) {
			service.sendPackets(packet, packet.length);
		}
	}

	/** An event of the library's; see the EVENT_* codes for value and data. */
	public static void onNativeEvent(final int event, final int value, final Object data) {
		final ClingCommunicatorService service = sInstance;
		if (service == null) {
			return;
		}
		// value and data are captured as they are and handled on the main looper, in the order
		// they were posted.
		service.mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				service.handleEvent(event, value, data);
			}
		});
	}

	private void handleEvent(int event, int value, Object data) {
		DebugLog.debugInfo(TAG, "native event %d, value %d", event, value);
		switch (event) {
			case EVENT_BINDING_STATE:
				// The state is read from the library; the event's value is not used.
				onBindingState(mBleControl.cwsGetBindingState());
				break;
			case EVENT_DEVICE_INFO: {
				PERIPHERAL_DEVICE_INFO_CONTEXT pdic = AppContext.getInstance().getDeviceInfoContext();
				mBleControl.cwsGetDeviceInfo(pdic);
				// The same context object is filled in, stored and passed to the callback.
				AppContext.getInstance().firmwareVersion = pdic.softwareVersion;
				if (mCallback != null) {
					mCallback.onDeviceInfoAvailable(pdic);
				}
				break;
			}
			case EVENT_DAILY_INFO:
				onDailyInfo();
				break;
			case EVENT_STREAMING_DATA:
				// Data of any other type is ignored.
				if (data instanceof PERIPHERAL_STREAMING_DATA) {
					onStreamingData((PERIPHERAL_STREAMING_DATA) data);
				}
				break;
			case EVENT_STREAMING_PROGRESS:
				AppContext.getInstance().syncProgress = value;
				sendBroadcast(new Intent(ACTION_CLING_STREAMING_PROGRESS));
				if (mCallback != null) {
					mCallback.onStreamingProgressUpdate();
				}
				break;
			case EVENT_STREAMING_END:
				// Ends the sync, uploads in basic mode, reports the commit, then asks for the
				// day's totals, which come back as EVENT_DAILY_INFO.
				AppContext.getInstance().syncing = false;
				AppContext.getInstance().lastSyncTime = TimeUtils.nowSeconds();
				if (isBasicMode()) {
					mNetworkService.doMinuteDatasUpload();
				}
				if (mCallback != null) {
					mCallback.onStreamingCommitted();
				}
				mBleControl.cwsSendEmptyCmd(CLING_BLE_COMMAND_TYPE.CPAPI_COMMAND_LOAD_DAILY_ACTIVITY_TOTAL, true);
				break;
			case EVENT_FIRMWARE_PROGRESS:
				// Per mille becomes a fraction: 250 gives 0.25.
				reportFirmwareProgress(value / 1000.0);
				break;
			case EVENT_FIRMWARE_RESULT:
				sFirmwareDownloading = false;
				if (mCallback != null) {
					// Success requires both value 0 and the library's state COMPLETE; a 0 with any
					// other state is reported as FIRMWARE_UPGRADE_ERROR_FAIL.
					if (value == 0 && mBleControl.cwsGetFirmwareUpgradeState() == UPDATE_FIRMWARE_STATE.UPDATE_FIRMWARE_STATE_COMPLETE) {
						mCallback.onFirmwareUpgradeComplete();
					} else {
						mCallback.onFirmwareUpgradeFailed(value != 0 ? value : FIRMWARE_UPGRADE_ERROR_CODE.FIRMWARE_UPGRADE_ERROR_FAIL);
					}
				}
				break;
			case EVENT_FIRMWARE_MEMORY_FULL:
				sFirmwareDownloading = false;
				if (mCallback != null) {
					mCallback.onFirmwareUpgradeMemoryFull();
				}
				break;
			case EVENT_SOS:
				sendBroadcast(new Intent(ACTION_CLING_SOS_MESSAGE_RECEIVED));
				if (isBasicMode()) {
					// Sends the nickname with the address last saved by reverseGeocode.
					mNetworkService.sendSosMsg(AppContext.getInstance().getProfile().mMemberNickName,
							PreferenceHelper.getInstance().getLastAddress(), null);
				}
				break;
			case EVENT_GPS_PROGRESS:
				if (mGpsProcessListener != null) {
					// The percentage becomes a fraction: 40 gives 0.4.
					mGpsProcessListener.onGpsProcess(value / 100f);
				}
				break;
			default:
				break;
		}
	}

	/** The callback may run a Looper of its own, so it gets a thread without one. */
	private void reportFirmwareProgress(final double progress) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null) {
					mCallback.onFirmwareUpgradeProgress(progress);
				}
			}
		});
		// Daemon, so it does not keep the process alive; since each report gets its own thread,
		// reports can reach the callback out of order.
		thread.setDaemon(true);
		thread.start();
	}

	private void onStreamingData(PERIPHERAL_STREAMING_DATA psd) {
		// Distance and calories are cast to int; calories and skinTouch are each passed twice, the
		// calories once cast and once raw.
		MinuteData minute = new MinuteData(psd.epoch, psd.walking, psd.running, (int) psd.distance,
				psd.sleepSeconds, psd.sleepState, (int) psd.calories, psd.calories, psd.skinTemperature,
				psd.heartRate, psd.skinTouch, psd.skinTouch, psd.acttype, psd.uv, psd.voc, psd.alcohol,
				psd.activity_data, psd.bphp, psd.bplp);
		ArrayList<MinuteData> list = new ArrayList<MinuteData>();
		list.add(minute);
		// Each record is saved on its own before the callback sees it.
		ClingDatabase.getInstance().saveMinuteData(list);
		if (mCallback != null) {
			mCallback.onStreamingMinuteData(minute);
		}
	}

	private void onDailyInfo() {
		PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT daily = new PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT();
		mBleControl.cwsGetDailyActivityInfo(daily);
		DayTotalDataModel total = new DayTotalDataModel();
		// The day's start comes from TimeUtils, not from the band.
		total.mDayBeginTime = TimeUtils.getTodayBeginTime();
		total.mStepTotal = daily.steps;
		total.mDistanceTotal = daily.distance;
		total.mHeartRate = daily.heartRate;
		total.mSkinTemperature = daily.skinTempeature;
		total.mWakeupTimes = daily.wakeUpTimes;
		// Sleep is the sum of light, sound and REM seconds.
		total.mSleepTotal = daily.sleepLightSeconds + daily.sleepSoundSeconds + daily.sleepRemSeconds;
		total.mCaloriesSport = daily.caloriesActive;
		total.mCaloriesMetablism = daily.caloriesIdle;
		// Total calories are active plus idle: 300 and 1500 give 1800.
		total.mCaloriesTotal = daily.caloriesActive + daily.caloriesIdle;
		// Stored before the broadcast so that receivers can read it.
		AppContext.getInstance().setTodayTotal(total);
		sendBroadcast(new Intent(ACTION_CLING_DAILY_INFO_AVAILABLE));
	}
}
