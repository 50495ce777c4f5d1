package com.tortavia.clingsdk.bleservice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.tortavia.clingsdk.database.AlarmDatabase;
import com.tortavia.clingsdk.devicemodel.SEND_PACKET_STATE;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingBleConnectionModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.util.ConnectionRecorder;
import com.tortavia.clingsdk.util.AppState;
import com.tortavia.clingsdk.util.Preferences;
import com.tortavia.clingsdk.util.DeviceInfo;
import com.tortavia.clingsdk.util.AppLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public abstract class ClingBleService extends ClingBaseService {
	private final static String LOG_TAG = ClingBleService.class
			.getSimpleName();

	public static boolean mbEnableDebug = false;

	// ------------------------------------------
	// Connection state of GATT server
	public final static int STATE_DISCONNECTED = 0;
	/**
	 * Values held by mConnectionState. CONNECTING is set by connectBleDevice before the GATT call
	 * is posted; it leaves that state through the connection callback, resetConnectionState, or
	 * the reconnect worker treating it as stale.
	 */
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
    /**
     * Counts GATT clients opened by connectDeviceRunnable minus those released by closeGatt;
     * logConnectionCount logs it at error level once it leaves 0..6.
     */
    private int connectedGattCount = 0;

	// ------------------------------------------
	// protected variables
	protected static BluetoothManager mBluetoothManager = null;
	/**
	 * Static, so every instance of the service shares one adapter, client and device; initialize
	 * fills the adapter and mBluetoothGatt stays the single active client until closeGatt sets it
	 * to null.
	 */
	protected static BluetoothAdapter mBluetoothAdapter = null;
	protected static String mBluetoothDeviceAddress;
	protected static BluetoothGatt mBluetoothGatt;
	protected static BluetoothDevice mConnectDevice = null;
	/**
	 * Built in onCreate on the creating thread's looper; it carries only
	 * descriptorTimeoutRunnable, which writeDescriptorNow posts and onDescriptorWrite cancels.
	 */
	protected static Handler mDescrisptorHandler = null;

	protected static BluetoothGattService mClingGattService = null;
	/**
	 * Set only by onServicesDiscovered when the matching UUID is found; the readRx and writeTx
	 * helpers return without action while theirs is null.
	 */
	protected static BluetoothGattCharacteristic mGattCharRx0 = null;
	protected static BluetoothGattCharacteristic mGattCharRx1 = null;
	protected static BluetoothGattCharacteristic mGattCharRx2 = null;
	protected static BluetoothGattCharacteristic mGattCharRx3 = null;
	protected static BluetoothGattCharacteristic mGattCharTx0 = null;
	protected static BluetoothGattCharacteristic mGattCharTx1 = null;
	protected static BluetoothGattCharacteristic mGattCharTx2 = null;
	protected static BluetoothGattCharacteristic mGattCharTx3 = null;

	/**
	 * Read by isBleConnected, the reconnect loop, scanLeDevice and connectBleDevice to decide
	 * whether a new attempt may start.
	 */
	public static int mConnectionState = STATE_DISCONNECTED;
	protected static boolean mbServicesDiscovered = false;
	public static long mLastConnectedTimestamp = 0L;
	private static Handler scanHandler = null;
	public static boolean mScanning;
	/**
	 * Milliseconds a scan runs before restartScanRunnable either restarts it or stops it;
	 * scanLeDevice also uses it when given a timeout of zero or less.
	 */
	protected static final int SCAN_PERIOD = 60000;
	/**
	 * Devices seen by scans or listed as bonded; code that walks or changes it locks the list
	 * itself.
	 */
	public ArrayList<BluetoothDeviceInfo> mFoundDeviceInfo;

	// ------------------------------------------
	// Broadcast message
	public final static String ACTION_GATT_CONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_CHARACTERISTIC_CHANGE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE";
	public final static String EXTRA_DATA = "com.tortavia.cling.bleservice.ClingBleService.EXTRA_DATA";

	// receive all characteristics ready broadcast
	public final static String ACTION_GATT_CHARACTERISTIC_READY = "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY";

	// Broadcast of UUID for reading data
	public final static String ACTION_RX0_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE";
	public final static String ACTION_RX1_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE";
	public final static String ACTION_RX2_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE";
	public final static String ACTION_RX3_DATA_AVAILABLE = "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE";

	// ------------------------------------------
	public final static UUID UUID_RX0 = UUID.fromString(GattUuids.RX0_CHAR_UUID);
	public final static UUID UUID_RX1 = UUID.fromString(GattUuids.RX1_CHAR_UUID);
	public final static UUID UUID_RX2 = UUID.fromString(GattUuids.RX2_CHAR_UUID);
	public final static UUID UUID_RX3 = UUID.fromString(GattUuids.RX3_CHAR_UUID);
	public final static UUID UUID_TX0 = UUID.fromString(GattUuids.TX0_CHAR_UUID);
	public final static UUID UUID_TX1 = UUID.fromString(GattUuids.TX1_CHAR_UUID);
	public final static UUID UUID_TX2 = UUID.fromString(GattUuids.TX2_CHAR_UUID);
	public final static UUID UUID_TX3 = UUID.fromString(GattUuids.TX3_CHAR_UUID);

	// ------------------------------------------
	// protected constants
	protected final int mREAD_CHAR_LENGTH = 20;
	/**
	 * Payload sizes in bytes; bleSendPacketData copies exactly 20 payload bytes, which matches
	 * these values.
	 */
	protected final int mWRITE_CHAR_LENGTH = 20;
	protected final int mNOTIFY_CHAR_LENGTH = 20;
	/**
	 * If a descriptor write has no success callback within this many milliseconds,
	 * descriptorTimeoutRunnable drops the link.
	 */
	protected final int mDescriptorWriteCheckTimeout = 5000; // ms

	// ------------------------------------------
	// protected variables
	protected static boolean mAllCharDiscoveredFlag = false;
	/**
	 * mAllCharDiscoveredFlag is set once all eight characteristics turn up;
	 * mDescriptorWrittenCount counts successful descriptor writes since discovery, and together
	 * they gate the ready broadcast.
	 */
	protected static int mDescriptorWrittenCount = 0;

	/**
	 * Name of the device a connection is aimed at. Scans and reconnects match against it,
	 * stopDeviceLeScan and stopAutoConnecting clear it, and connectBleDevice sets it again.
	 */
	protected static String mstrTriedToConnectDeviceName = null;

	// ------------------------------------------
	// private variables
	ArrayList<byte[]> packetBuffer = new ArrayList<byte[]>();
	/**
	 * FIFO of raw packets waiting to go out; bleSendNextPacket takes element 0 and removes it
	 * before writing.
	 */
	ArrayList<byte[]> packetQueue = new ArrayList<byte[]>();
	/**
	 * Packet currently in flight, copied into a reused 22-byte buffer. onCharacteristicWrite sets
	 * its sent flag, packetSentConfirmed clears it, and every connection state change sets it back
	 * to null.
	 */
	private static SEND_PACKET_STATE sendPacketState = null;
	/**
	 * Head is the descriptor write that is currently pending; it is removed only when that write
	 * succeeds, which then starts the next one.
	 */
	private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
	/**
	 * Created the first time connectBleDevice runs, on the main looper; the connection callback
	 * uses it to schedule discovery and its timeouts.
	 */
	private Handler bleHandler;
	/**
	 * Set when a discovery timeout forces a disconnect; a real disconnect callback clears it, so
	 * the 20-second fallback cleanup runs only if that callback never came.
	 */
	private Boolean gattTimeoutFlag = false;

	// Timing callback from the service
	public interface BleTimingCallback {
		/**
		 * Receives milliseconds between the last writeCharacteristic call and its write callback,
		 * but only while AppState.measureWriteLatency is set.
		 */
		public void onWriteLatency(double fTime);
	}
	
	private static long lastWriteTimestamp = 0L;
	private static BleTimingCallback timingCallback = null;

	/**
	 * Replaces the shared static callback, so the last caller across all instances wins.
	 */
	public void setBleServiceCallback(BleTimingCallback bleCallback) {
		timingCallback = bleCallback;
	}
	
	public interface BleConnectionCallback {
		/**
		 * Called after connectionModel has been recorded, both on connect and on a recorded loss.
		 */
		public void onConnectionUpdate();
	}
	
	private static BleConnectionCallback connectionCallback = null;
	
	public void setBleConnectionCallback(BleConnectionCallback bleCallback) {
		connectionCallback = bleCallback;
	}

	private static boolean stopMonitorFlag = false;
	/**
	 * Epoch seconds from which the monitor thread measures the disconnect timeout; it can be moved
	 * into the future to delay the alarm.
	 */
	private static long alarmConnectionTimestamp = 0L;
	protected static boolean mbAlarmConnectionIsConnected = false;
	/**
	 * Key passed to AlarmDatabase.getAlarmConnection by updateAlarmRecord and updateAlarmDuration;
	 * onCreate sets it to the current time in seconds.
	 */
	private static long alarmModelId = 0;
	/**
	 * Coordinates at the last reverse geocode request; resolveAddress compares new positions
	 * against them.
	 */
	private double lastLatitude = 0.0;
	private double lastLongitude = 0.0;

	private int reconnectCount = 0;

	/**
	 * Sets up handlers and the saved location, then starts the monitor thread, which runs until
	 * onDestroy sets stopMonitorFlag.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.registerTag(LOG_TAG);
		alarmModelId = TimeUtils.getCurrentTimeSeconds();
		mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>();
		lastLatitude = Preferences.getInstance().getLatitude();
		lastLongitude = Preferences.getInstance().getLongitude();

		scanHandler = new Handler();
		mDescrisptorHandler = new Handler();

		stopMonitorFlag = false;
		alarmConnectionTimestamp = TimeUtils.getCurrentTimeSeconds();
		new Thread(new Runnable(){
			@Override
			public void run() {
				long loopCount = 0;
				AlarmDatabase.getInstance();
				// start monitor thread for device disconnect
				while (!stopMonitorFlag) {
					// Each pass sleeps one second first, so the counters below measure roughly
					// seconds.
					Sleep(1000);
					// Check if auto sync
					checkAutoSync();
					// check if we need to refresh lost clings
					refreshLostClingDevices();
					Preferences pref = Preferences.getInstance();
					// While the alarm is off or nothing is bonded, the deadline keeps moving
					// forward by the default timeout, so a later disconnect starts from a fresh
					// deadline.
					if (!pref.isAlarmEnabled() || !pref.isBonded()) {
						alarmConnectionTimestamp = TimeUtils.getCurrentTimeSeconds() + UserProfileModel.DEFAULT_TRINKET_ALARM_TIMEOUT;
					}
					
					if (pref.isBonded()) {
						boolean isConnected = isBleConnected();
						loopCount++;
						// Every 31st pass while bonded, the open alarm record's duration is
						// refreshed and the record is split at the current time.
						if (loopCount > 30) {
							// update record
							updateAlarmRecord(isConnected, false);
							// update duration
							updateAlarmDuration();
							loopCount = 0;
						}
						
						if (!isConnected) {
							UserProfileModel profile = AppState.getInstance().getUserProfile();
							// Fires once the device has stayed disconnected longer than
							// nTrinketTimeout seconds past the timestamp. For example, with a
							// timestamp of 1000 and a timeout of 60, the first pass after second
							// 1060 calls deviceDisconnectTimeout and marks the alarm disconnected
							// on a new thread.
							if (mbAlarmConnectionIsConnected
									&& (TimeUtils.getCurrentTimeSeconds() - alarmConnectionTimestamp) > profile.mTagAppConfiguration.nTrinketTimeout) {
								deviceDisconnectTimeout();
								startMarkAlarmDisconnected();
							}
							
							if (!mbAlarmConnectionIsConnected) {
								// 10 minute timer for disconnect alarm timing
								// stamp
								alarmConnectionTimestamp = TimeUtils.getCurrentTimeSeconds() + 600L;
							}
						} else {
							// While connected and marked connected, the timestamp follows the
							// clock, so a later timeout counts from the last second the link was
							// seen.
							if (mbAlarmConnectionIsConnected) {
								alarmConnectionTimestamp = TimeUtils.getCurrentTimeSeconds();
							}
						}
					}
				}
			}
		}).start();
	}

	protected void refreshLostClingDevices() {
	}

	protected void deviceDisconnectTimeout() {
	}

	@Override
	public void onDestroy() {
		// The monitor loop checks this flag only after its sleep and work, so it can make one more
		// pass after destruction.
		stopMonitorFlag = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Clears the guard so that the next startReconnectingThread can run its loop again.
		reconnectThreadRunning = false;
		return super.onStartCommand(intent, flags, startId);
	}

	public boolean isBleConnected() {
		return mConnectionState == STATE_CONNECTED;
	}

	/**
	 * Stops first because scanLeDevice returns at once while mScanning is true; stopDeviceLeScan
	 * also clears mstrTriedToConnectDeviceName.
	 */
	protected void restartBluetoothScan() {
		if (!AppState.getInstance().loggedIn) {
			return;
		}
		AppLogger.debug(LOG_TAG, "restartBluetoothScan() entered");
		stopDeviceLeScan();
		scanLeDevice(SCAN_PERIOD);
		AppLogger.debug(LOG_TAG, "restartBluetoothScan() exited");
	}
	
	/**
	 * Drops only an attempt still in CONNECTING; a connected link is not disconnected here, yet
	 * the state is still set to DISCONNECTED.
	 */
	public void resetConnectionState() {
		if (mConnectionState == STATE_CONNECTING && mBluetoothGatt != null ) {
			mBluetoothGatt.disconnect();
		}
		mConnectionState = STATE_DISCONNECTED;
	}

	protected void checkAutoSync() {
	}

	/**
	 * The bonded name takes priority over the tried name; if neither applies,
	 * mBluetoothDeviceAddress keeps whatever value it had.
	 */
	protected void getSavedDeviceAddress() {
		// load from preference
		{
			if (Preferences.getInstance().isBonded()) {
				mBluetoothDeviceAddress = Preferences.getInstance().getDeviceAddress(Preferences.getInstance().getBondingName());
			} else if (mstrTriedToConnectDeviceName != null && mstrTriedToConnectDeviceName.length() > 0) {
				mBluetoothDeviceAddress = Preferences.getInstance().getDeviceAddress(mstrTriedToConnectDeviceName);
			}
			AppLogger.debug(LOG_TAG, "getSavedDeviceAddress(): new mBluetoothDeviceAddress=" + mBluetoothDeviceAddress);
		}
	}

	/**
	 * Returns without starting anything when logged out, when there is no address, bond or tried
	 * name to aim at, or when the adapter is missing or off. The address is reloaded from
	 * preferences before the thread starts.
	 */
	protected void startReconnectingThread() {
		AppLogger.debug(LOG_TAG, "startReconnectingThread() entered. " + mstrTriedToConnectDeviceName);
		if (!AppState.getInstance().loggedIn) {
			return;
		}
		if (mBluetoothDeviceAddress == null 
				&& (Preferences.getInstance().isBonded() == false)
				&& (mstrTriedToConnectDeviceName == null || mstrTriedToConnectDeviceName.length() <= 0)) {
			return;
		}

		getSavedDeviceAddress();

		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return;
		}

		new Thread(reconnectRunnable).start();
	}

	// Asks the hidden BluetoothGatt.refresh() to clear the cached services
	private boolean refreshDeviceService() {
		// Returns true when there is no client, false if the method cannot be found or called, and
		// otherwise the Boolean that the call returned.
		boolean result = true;
		AppLogger.debug(LOG_TAG, "refreshDeviceService() entered.");
		if (mBluetoothGatt != null) {
			Method refreshMethod;
			try {
				refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return false;
			}
			if (refreshMethod != null) {
				try {
					Object refreshResult = refreshMethod.invoke(mBluetoothGatt);
					AppLogger.debug(LOG_TAG, "refreshDeviceService() " + refreshResult);
					result = (Boolean) refreshResult;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * Order matters: refreshDeviceService runs before closeGatt because closeGatt sets
	 * mBluetoothGatt to null, and the reconnect thread starts last, after onDisconnected has run.
	 */
	private void handleDisconnected() {
		descriptorWriteQueue.clear();
		AppState appState = AppState.getInstance();
		appState.connectedDeviceName = null;
		appState.deviceConnected = false;
		AppState.getInstance().connectionInfo = null;
		String intentAction = ACTION_GATT_DISCONNECTED;
		mConnectionState = STATE_DISCONNECTED;
		AppLogger.info(LOG_TAG, "onClingBleDisconnected: Disconnected from GATT server.");
		broadcastAction(intentAction);
		refreshDeviceService();
		closeGatt();
		AppLogger.info(LOG_TAG, "onClingBleDisconnected: closeGatt().");
		onDisconnected();
		AppLogger.info(LOG_TAG, "onClingBleDisconnected: startReconnectingThread().");
		startReconnectingThread();
	}

	/**
	 * The record's device name comes from the scanned name first, then the tried name, then the
	 * bond name built by getBondDeviceName; the lost time and status codes are reset for the new
	 * session.
	 */
	private void handleConnected() {
		AppState appState = AppState.getInstance();
		mLastConnectedTimestamp = TimeUtils.getCurrentTimeSeconds();
		if (connectionModel == null) {
			connectionModel = new ClingBleConnectionModel();
		}
		if (appState.scannedDeviceName != null && appState.scannedDeviceName.length() > 0) {
			connectionModel.mstrDeviceName = appState.scannedDeviceName;
		} else if (mstrTriedToConnectDeviceName != null && mstrTriedToConnectDeviceName.length() > 0) {
			connectionModel.mstrDeviceName = mstrTriedToConnectDeviceName;
		} else {
			connectionModel.mstrDeviceName = getBondDeviceName();
		}
		connectionModel.mlConnectTimestamp = mLastConnectedTimestamp;
		connectionModel.mlLostTimestamp = 0L;
		connectionModel.mstrStatusCode = null;
		ConnectionRecorder.record(connectionModel);
		if (connectionCallback != null) {
			connectionCallback.onConnectionUpdate();
		}
	}

	/**
	 * Records only when a session is open and mLastConnectedTimestamp is past a fixed threshold.
	 * resetTimestamp zeroes it, so later calls skip recording until the next connect. Nonzero
	 * codes are prepended; a stored "8" followed by status 19 becomes "19,8".
	 */
	private void recordConnectionStatus(int status, boolean resetTimestamp) {
		AppState.getInstance();
		if (connectionModel != null && mLastConnectedTimestamp > 1388505600L) {
			if (resetTimestamp) {
				mLastConnectedTimestamp = 0L;
			}
			if (status != 0) {
				String statusCode = String.valueOf(status);
				if (connectionModel.mstrStatusCode == null) {
					connectionModel.mstrStatusCode = statusCode;
				} else {
					connectionModel.mstrStatusCode = statusCode + "," + connectionModel.mstrStatusCode;
				}
			}
			connectionModel.mlLostTimestamp = TimeUtils.getCurrentTimeSeconds();
			ConnectionRecorder.record(connectionModel);
			if (connectionCallback != null) {
				connectionCallback.onConnectionUpdate();
			}
		}
	}

	/**
	 * Sends a bare intent with no extras, for connection and readiness events.
	 */
	private void broadcastAction(String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * The four Rx characteristics are broadcast with no extra. Any other characteristic adds its
	 * bytes as text plus hex, so {0x41, 0x42} gives "AB\n41 42 ".
	 */
	protected void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		UUID charUUID = characteristic.getUuid();
		if (!UUID_RX0.equals(charUUID) && !UUID_RX1.equals(charUUID)
				&& !UUID_RX2.equals(charUUID) && !UUID_RX3.equals(charUUID)) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data) {
					stringBuilder.append(String.format("%02X ", byteChar));
				}
				intent.putExtra(EXTRA_DATA, new String(data) + "\n" + stringBuilder.toString());
			}
		}
		sendBroadcast(intent);
	}

	/**
	 * Starts a scan, waits two seconds, then launches a connect attempt every ten seconds. The
	 * loop ends on connect, logout, adapter off, or when there is no address, client or name left
	 * to try.
	 */
	Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			AppLogger.debug(LOG_TAG, "threadReconnecting() entered");

			if (reconnectThreadRunning) {
				return;
			}

			if (mBluetoothAdapter == null
					|| mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
				return;
			}

			reconnectThreadRunning = true;
			// mbNeedScanLoop tells restartScanRunnable to restart the scan when a period ends
			// instead of stopping it.
			synchronized (mbNeedScanLoop) {
				mbNeedScanLoop = true;
			}

			AppLogger.debug(LOG_TAG, "threadReconnecting() start trying...");
			scanLeDevice(SCAN_PERIOD);
			Sleep(2000);

			AppLogger.debug(LOG_TAG, "threadReconnecting() mConnectionState = "
					+ mConnectionState);
			reconnectCount = 0;
			while (mConnectionState != STATE_CONNECTED) {
				if (!AppState.getInstance().loggedIn) {
					// quit reconnecting if logged out
					AppLogger
							.debug(LOG_TAG, "logged out, reconnect thread quiting");
					break;
				}
				if (mBluetoothAdapter == null
						|| mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					AppLogger.debug(LOG_TAG, "adapter is " + mBluetoothAdapter);
					stopDeviceLeScan();
					break;
				}

				// Scans and stopDeviceLeScan can clear the tried name, so it is filled again from
				// the bond before each attempt.
				if (TextUtils.isEmpty(mstrTriedToConnectDeviceName)) {
					mstrTriedToConnectDeviceName = getBondDeviceName();
				}

				if (mConnectionState == STATE_CONNECTED
						|| (
								mConnectionState != STATE_CONNECTING
								&& mBluetoothDeviceAddress == null
								&& mBluetoothGatt == null
								&& mstrTriedToConnectDeviceName == null
								)) {
					AppLogger.debug(LOG_TAG, "mConnectionState = "
							+ mConnectionState + ", addr = "
							+ mBluetoothDeviceAddress + ", tried name = "
							+ mstrTriedToConnectDeviceName);
					break;
				}

				// Each attempt runs on its own thread. If not already connecting, it tries the
				// saved address, then a reconnect of the old client, then the address stored for
				// the tried name. If still CONNECTING from the previous round, it treats that
				// attempt as stale and resets so the next round can retry.
				new Thread(new Runnable() {
					@Override
					public void run() {
						AppLogger.debug(LOG_TAG, "Reconnecting ... "
								+ reconnectCount);
                        // scan results to cache
                        updateBondedDeviceList();
						if (mConnectionState != STATE_CONNECTING) {
							if (mBluetoothDeviceAddress != null) {
								AppLogger.debug(LOG_TAG, "fire new connecting ... "
										+ reconnectCount);
								connectBleDevice(mBluetoothDeviceAddress);
							} else if (mBluetoothGatt != null) {
								AppLogger.debug(LOG_TAG,
										"using old connecting ... "
												+ reconnectCount);
								mBluetoothGatt.connect();

								mConnectionState = STATE_CONNECTING;
							} else if (mstrTriedToConnectDeviceName != null) {
								AppLogger
										.debug(LOG_TAG,
												"fire new connecting for last connected device: " + mstrTriedToConnectDeviceName);
								mBluetoothDeviceAddress = Preferences.getInstance().getDeviceAddress(mstrTriedToConnectDeviceName);
								connectBleDevice(mBluetoothDeviceAddress);
							} else {
								AppLogger
										.debug(LOG_TAG,
												"no device need to be connect. Quit reconnecting thread ");
							}

							Sleep(5000);
						} else {
							AppLogger.debug(LOG_TAG, "disconnecting ... ");
							if (mBluetoothGatt != null) {
								mBluetoothGatt.disconnect();
								mConnectionState = STATE_DISCONNECTED;
							} else {
								mConnectionState = STATE_DISCONNECTED;
								getSavedDeviceAddress();
							}
						}
						reconnectCount++;
					}
				}).start();

				// Ten seconds between rounds, so an attempt still CONNECTING after one round is
				// cancelled by the worker of the next round.
				Sleep(10000);
			}

			// Ending the loop also makes the pending restartScanRunnable stop the scan rather than
			// restart it.
			mbNeedScanLoop = false;
			stopDeviceLeScan();

			reconnectThreadRunning = false;
		}
	};

	protected static Boolean mbNeedScanLoop = false;

	/**
	 * One record object reused across sessions; handleConnected fills it and
	 * recordConnectionStatus adds the loss time and status codes.
	 */
	private ClingBleConnectionModel connectionModel = null;
	private BluetoothGatt pendingGatt = null;
	private Runnable discoverServicesRunnable = new Runnable() {
		@Override
		public void run() {
			if (pendingGatt != null) {
				boolean started = pendingGatt.discoverServices();
				AppLogger.info(LOG_TAG, "Attempting to start service discovery:" + started);
			}
		}
	};
	
	private Runnable discoverTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mbServicesDiscovered && pendingGatt != null) {
                AppLogger.debug(LOG_TAG, "gatt discover services timeout, disconnect device now...");
                pendingGatt.disconnect();
			}
		}
	};
	
	/**
	 * Timeout for the newest connection; it is removed on disconnect and before a new one is
	 * posted, so an old timeout cannot drop a newer link.
	 */
	private Runnable serviceDiscoveryTimeoutRunnable = null;
	
	/**
	 * Goes up on each connected callback and down on each disconnected callback; a value above 1
	 * is logged as an error.
	 */
	private int connectCount = 0;

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		private int consecutiveWriteErrors = 0;
		private final int charLength = 20;
		
		// Every state change drops the packet in flight. A disconnect clears the timeout flag and
		// cleans up under its lock. A non-success status disconnects and leaves cleanup to the
		// disconnect callback. A successful connect broadcasts, schedules discovery and its
		// timeout, and records the session.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
				int newState) {
			AppLogger.debug(LOG_TAG, String.format(
					"onConnectionStateChange() Entered., status = %d, newstate= %d",
					status, newState));

			sendPacketState = null;

			// A client opened by a reconnect is adopted when none is stored.
			if (mBluetoothGatt == null) {
				mBluetoothGatt = gatt;
			}
			
			AppState appState = AppState.getInstance();

			String intentAction;
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A discovery timeout still pending would later drop a newer connection.
				if (serviceDiscoveryTimeoutRunnable != null)
					bleHandler.removeCallbacks(serviceDiscoveryTimeoutRunnable);
				// Clearing the flag under the same lock keeps the 20-second fallback in the
				// timeout from running handleDisconnected a second time.
				synchronized (gattTimeoutFlag) {
					gattTimeoutFlag = false;
					Preferences.getInstance().resetConnectionInfo();
					connectCount--;
					AppLogger.debug(LOG_TAG, "(dis)connect times = " + connectCount);
					recordConnectionStatus(status, true);
					mConnectionState = STATE_DISCONNECTED;
					mbServicesDiscovered = false;
					handleDisconnected();
				}
			} else {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					// handle the non-success status
					AppLogger.debug(LOG_TAG, "status not success, gatt disconnecting");
					recordConnectionStatus(status, false);
					gatt.disconnect();
				} else if (newState == BluetoothProfile.STATE_CONNECTED) {
					startMarkAlarmConnected();

					connectCount++;
					AppLogger.debug(LOG_TAG, "connect times = " + connectCount);
					if (connectCount > 1) {
						AppLogger.error(LOG_TAG, "connect times larger than 1, = " + connectCount);
					}
					mConnectionState = STATE_CONNECTED;
					intentAction = ACTION_GATT_CONNECTED;
					broadcastAction(intentAction);
					
					if (serviceDiscoveryTimeoutRunnable != null)
						bleHandler.removeCallbacks(serviceDiscoveryTimeoutRunnable);
					
					// Discovery starts 600 ms after the connect callback, on bleHandler's looper.
					bleHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (gatt != null) {
								boolean started = gatt.discoverServices();
								AppLogger.info(LOG_TAG, "Attempting to start service discovery:" + started);
							}
						}
					}, 600);
					
					// Timeline for a connect at t=0: discovery at 0.6 s; at 10 s, if no discovery
					// has finished, disconnect and set the flag; at 30 s, if no disconnect
					// callback has cleared the flag, clean up directly.
					serviceDiscoveryTimeoutRunnable = new Runnable() {
						@Override
						public void run() {
							if (!mbServicesDiscovered && gatt != null) {
								AppLogger.debug(LOG_TAG, "gatt discover services timeout, disconnect device now...");
								gatt.disconnect();
								gattTimeoutFlag = true;
								bleHandler.postDelayed(new Runnable(){
									@Override
									public void run() {
										synchronized (gattTimeoutFlag) {
											if (gattTimeoutFlag) {
												mConnectionState = STATE_DISCONNECTED;
												mbServicesDiscovered = false;
												handleDisconnected();
											}
										}
									}
								}, 20000);
							}
						}
					};
					bleHandler.postDelayed(serviceDiscoveryTimeoutRunnable, 10000);
					
					// overwrite device name with real name
					appState.connectedDeviceName = gatt.getDevice().getName();
					if (appState.connectedDeviceName == null || appState.connectedDeviceName.length() <= 0) {
						appState.connectedDeviceName = mstrTriedToConnectDeviceName;
					}
					appState.deviceConnected = true;
					handleConnected();
					onConnected();
				}
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On success it caches the address in upper case, resets the descriptor count, and
			// walks the matching service's characteristics. Tx ones get write type 2 and no
			// notification. Every other characteristic goes through setCharacteristicNotification
			// with true, but only the Rx ones queue a descriptor write.
			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (gatt != null) {
					mBluetoothDeviceAddress = gatt.getDevice().getAddress();
                    AppState.getInstance().connectedDeviceAddress = mBluetoothDeviceAddress.toUpperCase();
				}

				mbServicesDiscovered = true;
				mConnectionState = STATE_CONNECTED;
				mDescriptorWrittenCount = 0;
				// enumerate the discovered GATT and update related information
				for (BluetoothGattService gattService : gatt.getServices()) {
					AppLogger.debug(LOG_TAG, String.format("service UUID: %s",
							gattService.getUuid().toString()));

					// match the service to be Cling's service
					if (0 == gattService.getUuid().toString()
							.compareToIgnoreCase(GattUuids.SERVICE_UUID)) {
						AppLogger.debug(LOG_TAG, String
								.format("MATCHING service UUID."));
						mClingGattService = gattService;
						// Bits 0x01 to 0x08 mark Tx0 to Tx3 and bits 0x10 to 0x80 mark Rx0 to Rx3,
						// so all eight found gives 0xFF.
						int charNum = 0;

						// enumerate all characteristics
						for (BluetoothGattCharacteristic gattChar : mClingGattService
								.getCharacteristics()) {
							boolean setFlag = true;

							AppLogger
									.debug(LOG_TAG, String
											.format("Found characteristic %s, property=0x%x, permission=0x%x",
													gattChar.getUuid()
															.toString(),
													gattChar.getProperties(),
													gattChar.getPermissions()));
							if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.TX0_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Tx0 characteristic."));
								mGattCharTx0 = gattChar;
								setFlag = false;
								charNum |= 0x01;
								gattChar.setWriteType(2);
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.TX1_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Tx1 characteristic."));
								mGattCharTx1 = gattChar;
								setFlag = false;
								charNum |= 0x02;
								gattChar.setWriteType(2);
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.TX2_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Tx2 characteristic."));
								mGattCharTx2 = gattChar;
								setFlag = false;
								charNum |= 0x04;
								gattChar.setWriteType(2);
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.TX3_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Tx3 characteristic."));
								mGattCharTx3 = gattChar;
								setFlag = false;
								charNum |= 0x08;
								gattChar.setWriteType(2);
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.RX0_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Rx0 characteristic."));
								mGattCharRx0 = gattChar;
								charNum |= 0x10;
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.RX1_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Rx1 characteristic."));
								mGattCharRx1 = gattChar;
								charNum |= 0x20;
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.RX2_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Rx2 characteristic."));
								mGattCharRx2 = gattChar;
								charNum |= 0x40;
							} else if (0 == gattChar.getUuid()
									.toString()
									.compareToIgnoreCase(
											GattUuids.RX3_CHAR_UUID)) {
								AppLogger
										.debug(LOG_TAG,
												String.format("Found Rx3 characteristic."));
								mGattCharRx3 = gattChar;
								charNum |= 0x80;
							}

							int charaProp = gattChar.getProperties();
							AppLogger.debug(LOG_TAG, String.format(
									"char[%s] prop:0x%x", gattChar.getUuid()
											.toString(), charaProp));

							// set notification here
							setCharacteristicNotification(gattChar, setFlag);
							// The check compares the requested flag with the NOTIFY property and
							// only affects which log line is written.
							if (setFlag == ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
								AppLogger
										.debug(LOG_TAG,
												"Notification flag matching");
							} else {
								AppLogger
										.verbose(LOG_TAG,
												String.format(
														"Notification flag NOT matching, char: %s, charaProp=0x%x",
														gattChar.getUuid()
																.toString(),
														charaProp));
							}
						}

						// all char here
						if ((charNum & 0xFF) == 0xFF) {
							AppLogger.debug(LOG_TAG,
									"Characteristic all discovered!");
							// The flag stays set from this point; onDescriptorWrite needs it
							// before it reports readiness.
							mAllCharDiscoveredFlag = true;
						}
					}
				}

			} else {
				// A failed discovery is recorded with its status and then disconnected; the
				// disconnect callback handles cleanup.
				AppLogger.warn(LOG_TAG,
						"onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
				recordConnectionStatus(status, false);
				
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
				}
			}
		}

		/**
		 * Called when a read operation completes. Call readCharacteristic from
		 * BluetoothGatt device.
		 * 
		 * @param gatt
		 *            GATT server
		 * @param characteristic
		 *            Characteristic read
		 * @param status
		 *            Status of the read
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only successful reads reach responseForCharacteristicRead, the subclass hook.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				responseForCharacteristicRead(gatt, characteristic, status);
			}
		}

		/**
		 * Instead of read the updated characteristic, call onCharacteristicRead
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Notifications take the same path as reads, with a success status.
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}

		// A failed write records the status and disconnects; the thrown error is caught right
		// away, so the sent flag is not set and packetSentConfirmed keeps returning false until
		// the next state change clears the packet. A successful write reports latency when
		// enabled, then marks the packet sent.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			try {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					AppLogger.error(LOG_TAG, "onCharacteristicWrite() Error "
							+ status);
					recordConnectionStatus(status, false);
					disconnectBleDevice();
					throw new AssertionError("Error on char write");
				} else {
					// Latency is the time since writeCharacteristic stored lastWriteTimestamp; a
					// write at 1000 ms confirmed at 1045 ms reports 45.
					if (AppState.getInstance().measureWriteLatency && timingCallback != null) {
						double timeDiff = TimeUtils.getCurrentTimeMillis()
								- lastWriteTimestamp;
						timingCallback.onWriteLatency(timeDiff);
					}
					
					consecutiveWriteErrors = 0;
				}
				if (sendPacketState != null) {
					sendPacketState.sent = true;
				}
			} catch (AssertionError e) {
				AppLogger.errorFormat(LOG_TAG, "onCharacteristicWrite() error:%d",
						status);
			}

		}

		// On success it cancels the timeout, removes the finished head and starts the next queued
		// write. The fourth success after full discovery resets the count and reports readiness,
		// which matches the four Rx descriptors. On failure the queue is emptied and the link is
		// dropped.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			AppLogger.debug(LOG_TAG, String.format(
					"onDescriptorWrite() descriptor[%s] status = %d",
					descriptor.getUuid().toString(), status));

			super.onDescriptorWrite(gatt, descriptor, status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				mDescrisptorHandler.removeCallbacks(descriptorTimeoutRunnable);
				descriptorWriteQueue.remove();

				if (descriptorWriteQueue.size() > 0) {
					writeDescriptorNow(descriptorWriteQueue.element());
				}

				mDescriptorWrittenCount++;
				if (mAllCharDiscoveredFlag && mDescriptorWrittenCount >= 4) {
					mDescriptorWrittenCount = 0;
					// all descriptor written, broadcast action
					broadcastAction(ACTION_GATT_CHARACTERISTIC_READY);
					onCharacteristicsReady();
				}
			} else {
				descriptorWriteQueue.clear();
				disconnectBleDevice();
			}
		} // onDescriptorWrite

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			AppLogger.debug(LOG_TAG, String.format(
					"onDescriptorRead() descriptor[%s] status = %d",
					descriptor.getUuid().toString(), status));

			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			AppLogger.debug(LOG_TAG, String.format(
					"onReliableWriteCompleted() status = %d", status));
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			AppLogger.debug(LOG_TAG, String.format(
					"onReadRemoteRssi() status = %d", status));
			super.onReadRemoteRssi(gatt, rssi, status);

			// Only the RSSI of an entry already in the found list is updated; no entry is added
			// here.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// upadate the found list
				if (isInFoundlist(mConnectDevice)) {
					BluetoothDeviceInfo devInfo = getDeviceInfoInFoundList(mConnectDevice);
					devInfo.setmRssi(rssi);
				}
			}
		}
	}; // end of gattCallback

	protected IBinder mBinder;
	private Activity activityContext;

	/**
	 * Runs on the main thread with autoConnect false and stores the new client as mBluetoothGatt,
	 * counting it for logConnectionCount.
	 */
	private Runnable connectDeviceRunnable = new Runnable() {
		@Override
		public void run() {
			AppLogger.debug(LOG_TAG, "connect device handler");
			if (mConnectDevice != null) {
				mBluetoothGatt = mConnectDevice.connectGatt(ClingBleService.this,
						false, gattCallback);
				connectedGattCount++;
				logConnectionCount();
			}
		}
	};

	// -----------------------------------
	// private variables
	Runnable descriptorTimeoutRunnable = new Runnable() {
		// Posted before each descriptor write; if no success callback cancels it within the
		// timeout, the link is dropped.
		@Override
		public void run() {
			AppLogger.debug(LOG_TAG, "Descriptor write timeout!");
			if (mBluetoothGatt != null) {
				mBluetoothGatt.disconnect();
			}
		}
	};
	
	/**
	 * Posted by scanLeDevice to run when the scan period ends; it restarts the scan while the
	 * reconnect loop wants scanning and stops it otherwise.
	 */
	private Runnable restartScanRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (mbNeedScanLoop) {
				if (mbNeedScanLoop) {
					restartBluetoothScan();
				} else {
					stopDeviceLeScan();
				}
			}
		}
	};
	
	/**
	 * Started on a new thread by scanLeDevice after mScanning has been set.
	 */
	private Runnable startScanRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBluetoothAdapter != null) {
				mBluetoothAdapter.startLeScan(leScanCallback);
			}
		}
	};

	/**
	 * Takes the name from the device or the scan record. On SDK 17 or lower it drops names shorter
	 * than 5 characters; SDK 17 matches keywords 1 to 16, SDK 18 accepts every device, and other
	 * levels need the prefix. A match whose name holds the bonding ID, or equals the tried name,
	 * stops the scan and connects.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			String bleName = device.getName();
			if(bleName == null) {
				ScanRecordParser.ScanRecordName dnArr = ScanRecordParser.parse(scanRecord);
				if(dnArr != null) {
					bleName = dnArr.getName();
				}
			}
			
			if (DeviceInfo.getSdkLevel() <= 17 && (bleName == null || bleName.length() < 5)) {
				return;
			}

			checkLostTrinketDevice(bleName);
			String tagPrefix = DeviceInfo.getDeviceNamePrefix();
			boolean matchFlag = false;
			if(DeviceInfo.getSdkLevel() == 17) {
				for(int i = 1; i < 17; i++) {
					if(bleName.contains(DeviceInfo.getDeviceNameKeyword(i))) {
						matchFlag = true;
						break;
					}
				}
			}
			
			if (DeviceInfo.getSdkLevel() == 18 || matchFlag
					|| (tagPrefix != null && tagPrefix.length() > 0 && bleName != null && bleName.startsWith(tagPrefix))) {
				addOrUpdateFoundDevice(device, rssi, scanRecord);
				onUpdateDeviceScanResult();

				if (isDeviceBound(device, scanRecord)) { // search a Cling
															// device
					
					// stop scan
					stopDeviceLeScan();
					AppState.getInstance().scannedDeviceName = getDeviceName(device,
							scanRecord);
					connectBleDevice(device.getAddress());
				} else if (mstrTriedToConnectDeviceName != null
						&& mstrTriedToConnectDeviceName.equals(bleName)) {
					// stopDeviceLeScan clears the tried name, and connectBleDevice then sets it
					// again from the device.
					startMarkAlarmConnected();
					stopDeviceLeScan();
					AppState.getInstance().scannedDeviceName = getDeviceName(device,
							scanRecord);
					connectBleDevice(device.getAddress());
				}
			}

			logFoundDevices();
		} // onLeScan
	}; // leScanCallback

    /**
     * Keeps only the first activity; onBind and onUnbind clear it, and while it is set connects
     * run through runOnUiThread.
     */
    public void setActivityContext(Activity activity) {
    	if (activityContext == null) {
    		activityContext = activity;
    	}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	AppLogger.debug(LOG_TAG, "onBind() entered.");
    	
    	activityContext = null;
        return mBinder;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	activityContext = null;
    	return super.onUnbind(intent);
    }

	// ----------------------------------------------------------------------------
	// public method for ble service
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				AppLogger.error(LOG_TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		// When the adapter is off, enabling is requested and blePoweredOn is left false;
		// scanLeDevice refuses to scan while that flag is false.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			AppState.getInstance().blePoweredOn = false;
			mBluetoothAdapter.enable();
		} else {
			AppState.getInstance().blePoweredOn = true;
		}

        updateBondedDeviceList();

		AppLogger.debug(LOG_TAG, "ble service initialized");
		return true;
	}

	/**
	 * Joins the prefix and bonding name with one space, so prefix "TAG" and name "A1B2" give "TAG
	 * A1B2"; it returns null when no bonding name is stored.
	 */
	protected String getBondDeviceName() {
		String bondingName = Preferences.getInstance().getBondingName();

		if (!TextUtils.isEmpty(bondingName)) {
			return String.format("%s %s", DeviceInfo.getDeviceNamePrefix(), bondingName);
		} else {
			return null;
		}
	}

	/**
	 * Counts from 0 to 6 are logged at debug level; anything outside that range is logged as an
	 * error.
	 */
	private void logConnectionCount() {
		if(connectedGattCount >= 0 && connectedGattCount <= 6) {
			AppLogger.debug(LOG_TAG, "BTGATT connected num: " + connectedGattCount);
		} else {
			AppLogger.error(LOG_TAG, "BTGATT connected num: " + connectedGattCount);
		}
	}

	/**
	 * Returns true without a new attempt while connecting or connected. If an old client still
	 * exists it is closed and false is returned, leaving the real connect to the next try.
	 * Otherwise it sets CONNECTING, posts the connect to the main thread, and stores the address
	 * under the tried name and under the bonding name.
	 */
	public boolean connectBleDevice(final String address) {
		AppLogger.info(LOG_TAG, String.format("Ble try to connect %s", address));

		// The first attempt time is stored only while the stored value is below a fixed threshold,
		// so later attempts keep the earliest one.
		if (AppState.getInstance().firstConnectAttemptTimestamp < 1388505600L) {
			AppState.getInstance().firstConnectAttemptTimestamp = TimeUtils.getCurrentTimeSeconds();
		}

		if (mBluetoothAdapter == null || address == null) {
			AppLogger
					.warn(LOG_TAG,
							"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// if already connecting or connected
		// do nothing
		if (mConnectionState == STATE_CONNECTING
				|| mConnectionState == STATE_CONNECTED) {
			AppLogger.warn(LOG_TAG, "BluetoothAdapter is connecting or connected.");
			return true;
		}

		// stop current descriptor writing queue
		descriptorWriteQueue.clear();

		if (mBluetoothGatt != null) {
			AppLogger.debug(LOG_TAG, "mBluetoothGatt is existing, close it first for connection.");
            closeGatt();
			return false;
		}

		mConnectDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (mConnectDevice == null) {
			AppLogger.warn(LOG_TAG, "Device not found.  Unable to connect.");
			return false;
		}
		
		// We want to directly connect to the device, so we are setting the
		// autoConnect
		// parameter to false.

		mstrTriedToConnectDeviceName = mConnectDevice.getName();
		// Names missing or shorter than four characters are replaced with the bond-derived name.
		if (mstrTriedToConnectDeviceName == null || mstrTriedToConnectDeviceName.length() < 4) {
			mstrTriedToConnectDeviceName = getBondDeviceName();
		}
		
		mConnectionState = STATE_CONNECTING;
		AppLogger.info(LOG_TAG, "connectBleDevice 111");
		if (bleHandler == null) {
			if (activityContext != null) {
				bleHandler = new Handler(activityContext.getMainLooper());
			} else {
				bleHandler = new Handler(getMainLooper());
			}
		}
		AppLogger.info(LOG_TAG, "connectBleDevice 222");
		if (activityContext != null) {
			activityContext.runOnUiThread(connectDeviceRunnable);
		} else {
			bleHandler.post(connectDeviceRunnable);
		}
		
		AppLogger.debug(LOG_TAG, "Trying to create a new connection, devname " + 
				mstrTriedToConnectDeviceName + " , addr " + address);

		mBluetoothDeviceAddress = address;
		
		Preferences.getInstance().saveDeviceAddress(mstrTriedToConnectDeviceName, mBluetoothDeviceAddress);
		String bondingName = Preferences.getInstance().getBondingName();
		if (bondingName != null) {
			Preferences.getInstance().saveDeviceAddress(bondingName, mBluetoothDeviceAddress);
		}
		return true;
	}

	/**
	 * beforeDisconnect always runs, even when there is no client to disconnect; the disconnect
	 * callback later does the cleanup.
	 */
	public void disconnectBleDevice() {
		AppLogger.debug(LOG_TAG, "disconnect() entered.");

		beforeDisconnect();

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			AppLogger.warn(LOG_TAG, "BluetoothAdapter not initialized, adapter "
					+ mBluetoothAdapter + ", gatt " + mBluetoothGatt);
			return;
		}

		mBluetoothGatt.disconnect();
	}
	
	public boolean isBleStateOn() {
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Subclass hook run at the start of every disconnectBleDevice call, including error paths in
	 * the callbacks.
	 */
	abstract void beforeDisconnect();

	/**
	 * Closes and counts down the client under its own lock, then sets the field to null even if
	 * close threw.
	 */
	protected void closeGatt() {
		if (mBluetoothGatt == null) {
			return;
		}

		synchronized (mBluetoothGatt) {
			try {
				mBluetoothGatt.close();
				connectedGattCount--;
				logConnectionCount();
			} catch(Exception e) {
				e.printStackTrace();
			}
			mBluetoothGatt = null;
		}
	}
	
	/**
	 * Does nothing without an adapter and a client; a refused read is logged with the
	 * characteristic's properties and not retried.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			AppLogger.warn(LOG_TAG,
					"readCharacteristic: BluetoothAdapter not initialized");
			return;
		}
		if (!mBluetoothGatt.readCharacteristic(characteristic)) {
			AppLogger.warn(LOG_TAG, String.format(
					"readCharacteristic()[%s] failed, prop=0x%x.",
					characteristic.getUuid().toString(),
					characteristic.getProperties()));
		}
	}
	
	public void readRx0() {
        if(mGattCharRx0 == null) {
            return;
        }
		readCharacteristic(mGattCharRx0);
	}
	
	public void readRx1() {
		if(mGattCharRx1 == null) {
            return;
        }
		readCharacteristic(mGattCharRx1);
	}
	
	public void readRx2() {
		if(mGattCharRx2 == null) {
            AppLogger.debug(LOG_TAG, "Rx2 characteristic not initialized");
            return;
        }
		readCharacteristic(mGattCharRx2);
	}
	
	public void readRx3() {
		if(mGattCharRx3 == null) {
            AppLogger.debug(LOG_TAG, "Rx3 characteristic not initialized");
            return;
        }
		readCharacteristic(mGattCharRx3);
	}

	/**
	 * Packets with len under 2 are rejected; otherwise len is not used further. The packet is
	 * queued and the queue head is sent at once, without checking whether the previous packet was
	 * confirmed.
	 */
	public boolean sendPackets(byte[] packet, int len) {
		// wrong packet data length
		if (len < 2) {
			return false;
		}

		packetQueue.add(packet);
		bleSendNextPacket();

		return true;
	}

	/**
	 * Forces write type 2 and stamps the time for latency measurement before the write; the result
	 * of writeCharacteristic is ignored.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			AppLogger.warn(LOG_TAG,
					"writeCharacteristic: BluetoothAdapter not initialized");
			return;
		}

		if(characteristic == null) {
			AppLogger.warn(LOG_TAG, "characteristic is null");
			return;
		}
		
		if (mBluetoothGatt != null) {
			characteristic.setWriteType(2);
			if (AppState.getInstance().measureWriteLatency) {
				lastWriteTimestamp = TimeUtils.getCurrentTimeMillis();
			}
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
	
	public void writeTx0(byte[] data) {
		if(mGattCharTx0 == null) {
			AppLogger.debug(LOG_TAG, "Tx0 characteristic not initialized");
			return;
		}

		// setValue stores the bytes on the cached characteristic, and writeCharacteristic sends
		// them.
		mGattCharTx0.setValue(data);
		writeCharacteristic(mGattCharTx0);
	}
	
	public void writeTx1(byte[] data) {
		if(mGattCharTx1 == null) {
			AppLogger.debug(LOG_TAG, "Tx1 characteristic not initialized");
			return;
		}
		mGattCharTx1.setValue(data);
		writeCharacteristic(mGattCharTx1);
	}
	
	public void writeTx2(byte[] data) {
		if(mGattCharTx2 == null) {
			AppLogger.debug(LOG_TAG, "Tx2 characteristic not initialized");
			return;
		}
		mGattCharTx2.setValue(data);
		writeCharacteristic(mGattCharTx2);
	}
	
	public void writeTx3(byte[] data) {
		if(mGattCharTx3 == null) {
			AppLogger.debug(LOG_TAG, "Tx3 characteristic not initialized");
			return;
		}
		mGattCharTx3.setValue(data);
		writeCharacteristic(mGattCharTx3);
	}

	/**
	 * Formats the first two bytes as four hex digits and compares them with the Tx short UUIDs;
	 * bytes 0x12 and 0x34 give "1234". Returns -1 for a short packet or no match.
	 */
	private int getPacketChannel(byte[] packet) {
		int charIndex = -1;

		if (packet.length < 2) {
			AppLogger.error(LOG_TAG,
					String.format("invalid Packet, length=%d", packet.length));
			return charIndex;
		}
		String uuidStr = new String(String.format("%02X%02X", packet[0],
				packet[1]));
		if (0 == uuidStr.compareToIgnoreCase(GattUuids.TX0_SHORT_UUID)) {
			charIndex = 0;
		} else if (0 == uuidStr.compareToIgnoreCase(GattUuids.TX1_SHORT_UUID)) {
			charIndex = 1;
		} else if (0 == uuidStr.compareToIgnoreCase(GattUuids.TX2_SHORT_UUID)) {
			charIndex = 2;
		} else if (0 == uuidStr.compareToIgnoreCase(GattUuids.TX3_SHORT_UUID)) {
			charIndex = 3;
		} else {
			AppLogger.error(LOG_TAG,
					String.format("invalid UUID: %02X%02X", packet[0],
							packet[1]));
			charIndex = -1;
		}

		return charIndex;
	}

	// BLE interface for packet sending
	public boolean bleSendPacketData(byte[] pPacketData) {
		boolean retVal = false;

		if (pPacketData == null) {
			retVal = false;

			sendPacketState.sent = true;
			// try to send the next packet here
			bleSendNextPacket();
			return false;
		}

		// copy packetData to a new buffer
		byte[] packetData = new byte[20];
		System.arraycopy(pPacketData, 2, packetData, 0, 20);

		int charPos = getPacketChannel(pPacketData);
		AppLogger.debug(LOG_TAG, "send packet on char: " + charPos);
		// An unknown channel returns false, which makes bleSendNextPacket move on to the next
		// queued packet.
		switch (charPos) {
		case 0:
			writeTx0(packetData);
			retVal = true;
			break;

		case 1:
			writeTx1(packetData);
			retVal = true;
			break;

		case 2:
			writeTx2(packetData);
			retVal = true;
			break;

		case 3:
			writeTx3(packetData);
			retVal = true;
			break;

		default:
			break;
		}

		return retVal;
	}

	/**
	 * Copies the head into the reused 22-byte buffer, so a packet longer than 22 bytes throws. If
	 * the head maps to no channel, it recurses; a queue of [unknown, valid] drops the first and
	 * sends the second.
	 */
	public void bleSendNextPacket() {
		if (packetQueue == null || packetQueue.size() <= 0) {
			return;
		}

		if (sendPacketState == null) {
			sendPacketState = new SEND_PACKET_STATE();
		}

		if (sendPacketState.data == null) {
			sendPacketState.data = new byte[22];
		}

		System.arraycopy(packetQueue.get(0), 0, sendPacketState.data, 0,
				packetQueue.get(0).length);
		sendPacketState.sendTime = TimeUtils.getCurrentTimeMillis();
		sendPacketState.sent = false;
		packetQueue.remove(0);

		if (!bleSendPacketData(sendPacketState.data) && packetQueue.size() > 0) {
			AppLogger.debug(LOG_TAG,
					String.format("** Send next packet: %d", packetQueue.size()));
			bleSendNextPacket();
		}
	}

	/**
	 * Returns true when nothing is in flight, or when the in-flight packet was written (and then
	 * clears it); it returns false while a write is still pending.
	 */
	public boolean packetSentConfirmed() {
		if (sendPacketState != null) {
			if (sendPacketState.sent) {
				sendPacketState = null;
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	// ---------------------------------------------------------
	// Private method for ble service
	private boolean writeDescriptorNow(BluetoothGattDescriptor descriptor) {
		// The timeout is posted before the write starts, and the write goes through
		// mBluetoothGatt.
		boolean ret = false;

		if (descriptor != null) {
			mDescrisptorHandler.postDelayed(descriptorTimeoutRunnable,
					mDescriptorWriteCheckTimeout);
			ret = mBluetoothGatt.writeDescriptor(descriptor);
		}

		return ret;
	}

	//
	// At most one descriptor write may be pending at a time,
	// so all notification enabling descriptor writes are serialized
	//
	public boolean writeGattDescriptor(BluetoothGattDescriptor descriptor) {
		// The write starts at once only when the queue was empty; otherwise it returns true and
		// onDescriptorWrite starts it when its turn comes.
		AppLogger.debug(LOG_TAG, "add write descriptor queue: "
				+ descriptor.getCharacteristic().toString());
		descriptorWriteQueue.add(descriptor);
		if (descriptorWriteQueue.size() == 1) {
			return writeDescriptorNow(descriptor);
		}
		return true;
	}

	/**
	 * Local notification is set first for every characteristic. Tx ones then return, and the
	 * descriptor is set to enable whatever the flag is, but only the four Rx descriptors are
	 * queued; the rest log a failure.
	 */
	public void setCharacteristicNotification( BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			AppLogger.warn(LOG_TAG,
					"setCharacteristicNotification: BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		UUID charUUID = characteristic.getUuid();
		AppLogger.debug(
				LOG_TAG,
				String.format("setCharacteristicNotification() char: %s",
						characteristic.getUuid().toString()));

		// some of these does NOT support notification/indication
		if (0 == characteristic.getUuid().toString()
				.compareToIgnoreCase(GattUuids.TX0_CHAR_UUID)
				|| 0 == characteristic.getUuid().toString()
						.compareToIgnoreCase(GattUuids.TX1_CHAR_UUID)
				|| 0 == characteristic.getUuid().toString()
						.compareToIgnoreCase(GattUuids.TX2_CHAR_UUID)
				|| 0 == characteristic.getUuid().toString()
						.compareToIgnoreCase(GattUuids.TX3_CHAR_UUID)) {
			return;
		}

		// set descriptor to sub
		BluetoothGattDescriptor gattDesc = characteristic
				.getDescriptor(UUID.fromString(GattUuids.CCC_DESCRIPTOR_UUID));
		if (gattDesc == null) {
			AppLogger.warn(LOG_TAG, "descriptor not found:"
					+ GattUuids.CCC_DESCRIPTOR_UUID);
			return;
		}

		AppLogger.debug(LOG_TAG,
				"descriptor permissions: " + gattDesc.getPermissions());
		if (gattDesc.getValue() != null) {
			AppLogger.dumpBytes(LOG_TAG, gattDesc.getValue());
		}

		// Currently only ENABLE_NOTIFICATION_VALUE is used.
		gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		boolean ret = false;
		if (UUID_RX0.equals(charUUID)) {
			ret = writeGattDescriptor(gattDesc);
		} else if (UUID_RX1.equals(charUUID)) {
			ret = writeGattDescriptor(gattDesc);
		} else if (UUID_RX2.equals(charUUID)) {
			ret = writeGattDescriptor(gattDesc);
		} else if (UUID_RX3.equals(charUUID)) {
			ret = writeGattDescriptor(gattDesc);
		} else if (UUID_TX0.equals(charUUID) || UUID_TX1.equals(charUUID)
				|| UUID_TX2.equals(charUUID) || UUID_TX3.equals(charUUID)) {
		}

		if (!ret) {
			AppLogger.debug(
					LOG_TAG,
					String.format("Write char[%s] desc[%s] failed.",
							characteristic.getUuid().toString(),
							gattDesc.getUuid().toString()));
		}
	}

	// scan the bluetooth
	public void scanLeDevice(long timeoutMillis) {
		// Same as the two-argument form with forceFlag false, so no scan starts while connected.
		scanLeDevice(timeoutMillis, false);
	}
	
	/**
	 * Returns early when BLE is reported off, a scan is already running, or (unless forced) a
	 * device is connected. It refreshes bonded devices and schedules the end-of-period runnable
	 * before scanning starts on a new thread.
	 */
	public void scanLeDevice(long timeoutMillis, boolean forceFlag) {
		if (!AppState.getInstance().blePoweredOn) {
			AppLogger.debug(LOG_TAG, "ble not power on");
			return;
		}

		if (mScanning) {
			AppLogger.debug(LOG_TAG, "still scanning");
			return;
		}
		
		if (!forceFlag) {
			if (mConnectionState == STATE_CONNECTED) {
				AppLogger.debug(LOG_TAG, "device is connected");
				return;
			}
		}

		updateBondedDeviceList();

		long onceScanDuration = SCAN_PERIOD;

		if (timeoutMillis > 0) {
			onceScanDuration = timeoutMillis;
		}
		AppLogger.debug(LOG_TAG,
				"Start scan for " + onceScanDuration / 1000 + " seconds");
		scanHandler.postDelayed(restartScanRunnable, onceScanDuration);

		mScanning = true;
        new Thread(startScanRunnable).start();
	}

    public void stopAutoConnecting() {
        mstrTriedToConnectDeviceName = null;
        mBluetoothDeviceAddress = null;
    }
    
	/**
	 * Clears the tried name on every call, even when no scan is running.
	 */
	public void stopDeviceLeScan() {
        mstrTriedToConnectDeviceName = null;
		if (mScanning) {
			mScanning = false;
            if(mBluetoothAdapter != null && leScanCallback != null) {
                mBluetoothAdapter.stopLeScan(leScanCallback);
                mBluetoothAdapter.cancelDiscovery();
            }
		}
	}

	//
	// handle BLE found devices
	private synchronized void logFoundDevices() {
		synchronized (mFoundDeviceInfo) {
			if (mFoundDeviceInfo != null) {
				for (BluetoothDeviceInfo devInfo : mFoundDeviceInfo) {
					AppLogger.debug(LOG_TAG, devInfo.toString());
				}
			}
		}
	}

	/**
	 * Walks the whole list, so the last matching entry is returned; null when there is none.
	 */
	protected BluetoothDeviceInfo getDeviceInfoInFoundList(
			BluetoothDevice device) {
		BluetoothDeviceInfo retObj = null;

		synchronized (mFoundDeviceInfo) {
			if (mFoundDeviceInfo != null) {
				for (BluetoothDeviceInfo devInfo : mFoundDeviceInfo) {
					if (devInfo.isDeviceMatched(device)) {
						retObj = devInfo;
					}
				}
			}
		}

		return retObj;
	}

	protected synchronized boolean isInFoundlist(BluetoothDevice device) {
		Boolean retFlag = false;

		if (getDeviceInfoInFoundList(device) != null) {
			retFlag = true;
		}
		return retFlag;
	}

    /**
     * Stores the address of each named bonded device in preferences; prefix-matching ones also
     * join the found list with RSSI 0. With no prefix it returns before storing anything.
     */
    protected void updateBondedDeviceList() {
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            if (bondedDevices != null) {
                String tagPrefix = DeviceInfo.getDeviceNamePrefix();
                String deviceName = null;
                if(tagPrefix == null || tagPrefix.length() <= 0) {
                    return;
                }
                AppLogger.debug(LOG_TAG, "found bonded device");
                for (BluetoothDevice btDevice : bondedDevices) {
                    AppLogger.debug(LOG_TAG, "bonded device: " + btDevice.getName());
                    if (btDevice != null) {
                        deviceName = btDevice.getName();
                        if (deviceName != null && deviceName.length() > 0) {
                            Preferences.getInstance().saveDeviceAddress(deviceName, btDevice.getAddress());
                        }

                        if (deviceName != null && deviceName.startsWith(tagPrefix)) {
                            addOrUpdateFoundDevice(btDevice, 0, null);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Returns the first entry whose stored name equals deviceName exactly; null input gives null.
	 */
	private BluetoothDevice findFoundDeviceByName(String deviceName) {
		BluetoothDevice foundDevice = null;
		if (mFoundDeviceInfo != null && deviceName != null) {
			for (BluetoothDeviceInfo info : mFoundDeviceInfo) {
				if (info.getMstrDevName() != null
						&& info.getMstrDevName().equals(deviceName)) {
					foundDevice = info.getmBleDevice();
					break;
				}
			}
		}

		return foundDevice;
	}

	protected String getFoundDeviceAddress(String deviceName) {
		final BluetoothDevice device = findFoundDeviceByName(deviceName);
		String deviceAddr = null;
		if (device != null) {
			deviceAddr = device.getAddress();
		}

		return deviceAddr;
	}

	/**
	 * An existing match gets only its RSSI updated. A new entry is named from the device, or from
	 * the scan record when the device has no name, and keeps the record.
	 */
	private synchronized void addOrUpdateFoundDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		boolean foundFlag = false;
		BluetoothDeviceInfo devInfo;

		synchronized (mFoundDeviceInfo) {
			if (mFoundDeviceInfo != null) {
				for (BluetoothDeviceInfo info : mFoundDeviceInfo) {
					if (info.isDeviceMatched(device)) {
						info.setmRssi(rssi);
						foundFlag = true;
					}
				}

				if (!foundFlag) {
					// info is not in list, then insert it
					devInfo = new BluetoothDeviceInfo();

					String name = device.getName();
					if(scanRecord != null && name == null) {
						ScanRecordParser.ScanRecordName dnArr = ScanRecordParser.parse(scanRecord);
						if(dnArr != null) {
							name = dnArr.getName();
						}
					}
					devInfo.setMstrDevName(name);
					devInfo.setmBleDevice(device);
					devInfo.setmRssi(rssi);
					devInfo.setArrScancode(scanRecord);
					mFoundDeviceInfo.add(devInfo);
				}
			}
		}
	}

	public void clearFoundList() {
		if (mFoundDeviceInfo != null) {
			mFoundDeviceInfo.clear();
		}
	}

	/**
	 * Adds an entry for the current device only while connected, named by the device or else by
	 * the scanned name, with RSSI 0.
	 */
	public void addConnectedDeviceInFoundList() {
		if (mBluetoothGatt == null) {
			return;
		}

		if (mFoundDeviceInfo == null) {
			mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>();
		}

		if (isBleConnected() && mBluetoothGatt != null) {
			BluetoothDeviceInfo devInfo = new BluetoothDeviceInfo();
			String devName = mConnectDevice.getName();
			if(devName == null || devName.length() <= 0) {
				devName = AppState.getInstance().scannedDeviceName;
			}
			devInfo.setMstrDevName(devName);
			devInfo.setmBleDevice(mConnectDevice);
			devInfo.setmRssi(0);
			mFoundDeviceInfo.add(devInfo);
		}
	}

	// --------------------------------------------------
	// Retrieves the RSSI for a connected remote device.
	public void readRemoteRssi() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readRemoteRssi();
		}
	}

	/**
	 * Subclass reverse geocoder; resolveAddress ignores its return value and reads the address
	 * from preferences.
	 */
	protected abstract String addressRegeocodeByLocation(double lat, double lng);

	/**
	 * Requests a geocode when forced with no stored address, or when either coordinate moved more
	 * than 0.01 degrees. From (10.000, 20.000) to (10.005, 20.020), the longitude change of 0.02
	 * triggers it.
	 */
	private String resolveAddress(double latitude, double longitude, boolean forced) {
		Preferences pref = Preferences.getInstance();
		if ( (forced && !pref.hasLocationAddress())
				|| Math.abs(latitude - lastLatitude) > 0.01
				|| Math.abs(longitude - lastLongitude) > 0.01) {
			addressRegeocodeByLocation(latitude, longitude);
			lastLatitude = latitude;
			lastLongitude = longitude;
		}
		return Preferences.getInstance().getLocationAddress();
	}

	/**
	 * Splits the open record at the current record time. With mlTimeStamp 1000 and curTime 1600,
	 * it saves duration 600, then saves the same record with the new location, timestamp 1600 and
	 * duration 0.
	 */
	private void updateAlarmDuration() {
		AlarmDatabase dbAdapter = AlarmDatabase.getInstance();
		ClingBleAlarmConnectionModel model = dbAdapter.getAlarmConnection(alarmModelId);
		if (model != null) {
			Preferences pref = Preferences.getInstance();
			long curTime = TimeUtils.getRecordTimestamp();
			if (model.mlTimeStamp < curTime) {
				model.mlDuration = curTime - model.mlTimeStamp;
				dbAdapter.saveAlarmConnection(dbAdapter.getWritableDatabase(), model);
				
				model.mdLat = pref.getLatitude();
				model.mdLng = pref.getLongitude();
				model.mstrAddress = resolveAddress(model.mdLat, model.mdLng, true);
				model.mlTimeStamp = curTime;
				model.mlDuration = 0L;
				dbAdapter.saveAlarmConnection(dbAdapter.getWritableDatabase(), model);
			}
		}
	}

	/**
	 * Updates the stored record only if its connected flag equals isConnected. The duration is the
	 * current time minus the record's timestamp, a missing address is filled in, and forceUpdate
	 * also uploads it.
	 */
	private void updateAlarmRecord(boolean isConnected, boolean forceUpdate) {
		AlarmDatabase dbAdapter = AlarmDatabase.getInstance();
		ClingBleAlarmConnectionModel model = dbAdapter.getAlarmConnection(alarmModelId);
		if (model != null) {
			if (isConnected == model.mbConnected) {
				if (model.mstrAddress == null || model.mstrAddress.length() <= 0) {
					model.mstrAddress = resolveAddress(model.mdLat, model.mdLng, true);
				}
				model.mlDuration = TimeUtils.getCurrentTimeSeconds() - model.mlTimeStamp;
				dbAdapter.updateAlarmConnection(dbAdapter.getWritableDatabase(), model, false);
				AppState.getInstance().lastAlarmRecordTimestamp = model.mlTimeStamp;
				if (forceUpdate) {
					uploadBleAlarmConnectionStatus(model);
				}
			}
		}
	}

	/**
	 * Runs on its own thread because it reads the database and may geocode; the connection
	 * callback and scan callback call it.
	 */
	private void startMarkAlarmConnected() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				markAlarmConnected();
			}
		}).start();
	}

	/**
	 * Acts only on a change to connected. It closes the stored disconnected record with an upload,
	 * resets the timeout base, and uploads a new connected record named from the scanned, tried or
	 * bond name, or the default.
	 */
	private void markAlarmConnected() {
		if (!mbAlarmConnectionIsConnected) {
			mbAlarmConnectionIsConnected = true;
			updateAlarmRecord(false, true);
			alarmConnectionTimestamp = TimeUtils.getCurrentTimeSeconds();
			Preferences pref = Preferences.getInstance(); 
			ClingBleAlarmConnectionModel model = new ClingBleAlarmConnectionModel();
			model.mlTimeStamp = alarmConnectionTimestamp;
			model.mbConnected = true;
			model.mdLat = pref.getLatitude();
			model.mdLng = pref.getLongitude();
			model.mstrAddress = resolveAddress(model.mdLat, model.mdLng, true);
			if(AppState.getInstance().scannedDeviceName != null && AppState.getInstance().scannedDeviceName.length() > 0) {
				model.mstrClingId = AppState.getInstance().scannedDeviceName;
			} else if (mstrTriedToConnectDeviceName != null && mstrTriedToConnectDeviceName.length() > 0) {
				model.mstrClingId = mstrTriedToConnectDeviceName;
			} else {
				model.mstrClingId = getBondDeviceName();
			}
			if (model.mstrClingId == null) {
				model.mstrClingId = "Cling Device";
			}
			
			uploadBleAlarmConnectionStatus(model);
		}
	}

	/**
	 * Called from the monitor thread after a disconnect timeout.
	 */
	private void startMarkAlarmDisconnected() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				markAlarmDisconnected();
			}
		}).start();
	}

	/**
	 * Mirror of markAlarmConnected: it closes the connected record and uploads a disconnected one
	 * named from the scanned name, or the default.
	 */
	private void markAlarmDisconnected() {
		if (mbAlarmConnectionIsConnected) {
			mbAlarmConnectionIsConnected = false;
			updateAlarmRecord(true, true);
			Preferences pref = Preferences.getInstance();
			ClingBleAlarmConnectionModel model = new ClingBleAlarmConnectionModel();
			model.mlTimeStamp = TimeUtils.getCurrentTimeSeconds();
			model.mbConnected = false;
			model.mdLat = pref.getLatitude();
			model.mdLng = pref.getLongitude();
			model.mstrAddress = resolveAddress(model.mdLat, model.mdLng, true);
			model.mstrClingId = AppState.getInstance().scannedDeviceName;

			if (model.mstrClingId == null) {
				model.mstrClingId = "Cling Device";
			}
			uploadBleAlarmConnectionStatus(model);
		}
	}

	/**
	 * Subclass hook; the base version does nothing.
	 */
	protected void uploadBleAlarmConnectionStatus(ClingBleAlarmConnectionModel model) {
		
	}
	
	/**
	 * A name parsed from the scan record replaces the device's own name whenever parsing gives
	 * one.
	 */
	protected String getDeviceName(BluetoothDevice device, byte[] scanRecord) {
		String devName = device.getName();
		if(scanRecord != null) {
			ScanRecordParser.ScanRecordName name = ScanRecordParser.parse(scanRecord);
			if(name != null) {
				devName = name.getName();
			}
		}
		return devName;
	}

	/**
	 * Takes the last four characters of the bonding name as the ID and stores it in the device
	 * info, so a bonding name under four characters throws. The scanned name must contain both the
	 * prefix and the ID; "X 9F3A" gives ID "9F3A".
	 */
	protected boolean isDeviceBound(BluetoothDevice device, byte[] scanRecord) {
		String bondDeviceName = Preferences.getInstance().getBondingName();
		if (bondDeviceName == null) {
			return false;
		}
		String bondingID = bondDeviceName.substring(bondDeviceName.length()-4);
		AppState.getInstance().getClingDeviceInfo().clingId = new String(bondingID);
		String devName = getDeviceName(device, scanRecord);
		if (devName != null && devName.length() > 0) {
			String devicePrefix = DeviceInfo.getDeviceNamePrefix();
			if (devicePrefix == null || devicePrefix.length() <= 0) {
				return false;
			}
			if (!devName.contains(devicePrefix)) {
				AppLogger.info(LOG_TAG, String.format("isDeviceBound() not cling., devname=" + devName));
				return false;
			}
			
			AppLogger.info(LOG_TAG, String.format("scaned cling., devname=%s, binded: %s", devName, bondingID));
			if (!devName.contains(bondingID)) {
				return false;
			}
		} else {
			return false;
		}
		
		AppLogger.debug(LOG_TAG, "found binded device: " + devName + ", binded: " + bondingID);
		
		return true;
	}

	protected void onUpdateDeviceScanResult() {}
	
	// -----------------------------------------------------
	// public method for GATT service info retrieval
	public List<BluetoothGattService> getSupportedGattServices() {
		// Returns null when no client exists, so callers need to check.
		if (mBluetoothGatt == null) {
			return null;
		}

		return mBluetoothGatt.getServices();
	}

	/**
	 * Subclass hook for successful reads and for notifications forwarded through
	 * onCharacteristicRead.
	 */
	protected void responseForCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

	}

///////////////////////////////////////////////////////////////////////////////////
	// Reconnect Variables
	private static boolean reconnectThreadRunning = false;
	
	/**
	 * Called after handleConnected in the connect callback.
	 */
	void onConnected() {}
	
	/**
	 * Called from handleDisconnected after the client is closed and before reconnecting starts.
	 */
	void onDisconnected() {}
	
	/**
	 * Called right after the characteristic-ready broadcast.
	 */
	void onCharacteristicsReady() {}

	/**
	 * Receives every scanned name before filtering, which can be null on SDK levels above 17.
	 */
	protected void checkLostTrinketDevice(String devName) {}
}
