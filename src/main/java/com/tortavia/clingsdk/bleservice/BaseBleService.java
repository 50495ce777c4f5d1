/*
 * Runs BLE device discovery, connection and packet exchange as an abstract Android service. Scan
 * results and bonded devices feed a found-device list, and a match with the bound name suffix or
 * the last device name calls connectBleDevice. The GATT callback then discovers a fixed service
 * with four Tx and four Rx characteristics, queues notification descriptor writes one at a time,
 * and announces readiness by broadcast and hooks. Outgoing packets pass through a FIFO queue and
 * go to a Tx characteristic chosen from their first two bytes. Connection state, the GATT client,
 * the characteristics and the handlers are static, so all instances share them. A polling thread
 * started in onCreate calls subclass hooks and keeps connected and disconnected alarm records in
 * the database.
 */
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.BaseClingService;
import com.tortavia.clingsdk.util.BleDisconnectStore;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.DeviceModel;
import com.tortavia.clingsdk.util.NotificationUtils;
import com.tortavia.clingsdk.util.PreferenceHelper;
import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.devicemodel.SEND_PACKET_STATE;
import com.tortavia.clingsdk.model.ClingBleAlarmConnectionModel;
import com.tortavia.clingsdk.model.ClingBleConnectionModel;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

abstract public class BaseBleService extends BaseClingService {

	private static final String LOG_TAG = BaseBleService.class.getSimpleName();
	protected static final String REG_DEBUG_TAG = LOG_TAG + "_REGDBG" ;
	/**
	 * Read by nothing else in this class. enableDbg sets this flag and DebugLog's global switch to
	 * the same value.
	 */
	protected static boolean mDebugEnabled = false;

	public interface BleServiceCallback {
		/**
		 * delta is the number of milliseconds between writeCharacteristic and the matching
		 * onCharacteristicWrite. It is only reported while AppContext.debugMode is on.
		 */
		public void onWriteTimeReported(double delta) ;
	}
	
	public interface BleConnectionCallback {
		public void onConnectionChanged() ;
	}

	/**
	 * Both callbacks are static but are set through instance methods, so the last registration
	 * from any instance wins. Setting null turns the notification off.
	 */
	private static BleServiceCallback sServiceCallback = null;
	private static BleConnectionCallback sConnectionCallback = null;
	
	public void setBleServiceCallback(BleServiceCallback callback) {
		sServiceCallback = callback;
	}
	
	public void setBleConnectionCallback(BleConnectionCallback callback) {
		sConnectionCallback = callback;
	}
	
	/**
	 * This changes DebugLog.enabled for every caller of DebugLog, not only this class.
	 */
	public static void enableDbg(boolean bEnabled) {
		BaseBleService.mDebugEnabled = bEnabled;
		DebugLog.enabled = mDebugEnabled;
	}

	/**
	 * Resets session timing, location and handlers, then starts the polling loop unless the SDK
	 * runs as the custom version.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		DebugLog.enableTag(LOG_TAG);
		
		// Seconds. updateAlarmDuration and updateAlarmRecord use this as the lower bound when they
		// look up the alarm record of this session.
		sSessionStartTime = TimeUtils.nowSeconds();

		mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>();

		// Seeds the coordinates that updateAddress compares against, so reverse geocoding only
		// runs after a move of more than 0.01 degrees or on a forced update.
		mLatitude = PreferenceHelper.getInstance().getLastUserLatitude();
		mLongitude = PreferenceHelper.getInstance().getLastUserLongitude();
		// A Handler built without a Looper binds to the thread running onCreate, which is the
		// service's main thread, so scan restarts and descriptor timeouts run there.
		sScanHandler = new Handler();
		sDescriptorHandler = new Handler();
		// Clears the stop flag that onDestroy set, so a new service instance can run the loop
		// again.
		sLoopStopped = false;
		
		sNextCheckTime = TimeUtils.nowSeconds();
		
		sIsInitHandler = false;
		// The polling thread runs only outside the custom SDK version.
		if (ClingSdk.mnClingSdkVersion != ClingSdk.CLING_SDK_VERSION_CUSTOM) {
			sIsInitHandler = true;
		}
		
		DebugLog.debugInfo(LOG_TAG, "on init: isInitHandler: " + sIsInitHandler);
		
		if (sIsInitHandler) {
	        new Thread(new Runnable() {
	        	
	            public void run() {
	            	try {
	            		int nConnectedCount = 0 ;
	            		// The sleep interval is chosen once, when the thread starts: 11000 ms
	            		// normally, or 1000 ms if fast polling is on at that moment.
	            		long lSleep = 11000 ;
	            		
	            		if (ClingUtils.isFastPolling()) {
	            			lSleep = 1000 ;
	            		}
		            	while (!sLoopStopped) {
		            		sleepQuietly(lSleep);
		            		
		            		// Order per iteration: sleep, then the three subclass hooks, then the
		            		// alarm bookkeeping below. A slow hook delays the next alarm check.
		            		onPeriodicCheck();

		                    onPollState() ;
		                    
		                    onPeriodicTask() ;
		                    
		                    PreferenceHelper oHelper = PreferenceHelper.getInstance() ;
		                    
		                    // for first timer during login
		                    if (!oHelper.isLoggedIn() || !oHelper.hasClingId()) {
		                    	// While the user is logged out or has no device id, the check time
		                    	// keeps moving forward by the default timeout, so the trinket
		                    	// timeout below cannot fire.
		                    	sNextCheckTime = TimeUtils.nowSeconds() + UserProfileModel.DEFAULT_TRINKET_ALARM_TIMEOUT;
		                    }
		                    
	                    	if (oHelper.hasClingId()) {
		                    	boolean bConnected = false;
	                    		
	                    		// Reads the cached sConnectionState directly instead of
	                    		// getConnectionState, so this is the state last set by this class,
	                    		// not the system's view.
	                    		if (sConnectionState == BluetoothProfile.STATE_CONNECTED) {
	                    			bConnected = true ;
	                    		}
		                        // update the alarm records every 30 iterations
		                    	nConnectedCount++ ;
			
		            			// The counter only advances on iterations where a device id
		            			// exists. The alarm update therefore runs on every 31st such
		            			// iteration, about every 341 s with the 11 s sleep or 31 s with
		            			// fast polling.
		            			if (nConnectedCount > 30) {
			            			updateAlarmRecord(bConnected, false) ;
			            			updateAlarmDuration() ;
			                    	nConnectedCount = 0;
		            			}
		            			
		            			// sDownloadPaused is set by recordConnectOnThread when a
		            			// connection starts and cleared by endConnectedRecord, so here it
		            			// means a connected record is still open while the link is down.
		            			if (!bConnected) {
			        	    		UserProfileModel oModel = AppContext.getInstance().getProfile() ;
			                    	// alarm here
		            				if (sDownloadPaused &&
		            						(TimeUtils.nowSeconds() - sNextCheckTime) > oModel.mTagAppConfiguration.nTrinketTimeout) {
			                    			// Example: nTrinketTimeout 60 and last connected
			                    			// iteration at T. The first disconnected iteration
			                    			// with now minus T above 60 fires the timeout and
			                    			// closes the connected record, which clears
			                    			// sDownloadPaused.
			                    			onTrinketTimeout() ;
			                    			endConnectedRecord() ;
			            		    }
		            			
		            				// With no connected record open, the check time keeps moving
		            				// ten minutes ahead, so the timeout comparison cannot succeed.
		            				if (!sDownloadPaused) {
		            					sNextCheckTime = TimeUtils.nowSeconds() + 10*60 ;
				            		}
		                    	} else {
		                    		// While connected with an open record, the check time tracks
		                    		// the current iteration, so a later timeout measures time
		                    		// since the link was last seen up.
		                    		if (sDownloadPaused) {
				            			sNextCheckTime = TimeUtils.nowSeconds() ;
				            		}
		                    	}
		            		}
		            	} // while
	            	} catch (Exception ex) {
	            		// Any exception ends the loop for good. Polling only starts again when a
	            		// new onCreate runs.
	            		ex.printStackTrace();
	            	}
	            }
	        }).start();
		}
	}
	
	protected void onPeriodicTask() { }
	
	protected void onTrinketTimeout() { }

	/**
	 * The polling thread notices the flag only after its current sleep and iteration finish.
	 */
	@Override
	public void onDestroy() {
		sLoopStopped = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sServiceRestarted = false;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Goes through getConnectionState, which may ask the system BluetoothManager instead of using
	 * the cached state.
	 */
	public boolean isBleConnected() {
		if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless AppContext.syncing is set. It blocks the calling thread for one second
	 * between stopping and starting, and on the main handler that stalls the UI thread.
	 */
	protected void restartBluetoothScan()
	{
		if (!AppContext.getInstance().syncing) {
			return;
		}
		DebugLog.debugInfo(LOG_TAG, "restartBluetoothScan() entered");
		stopLeScanDevice();
		sleepQuietly(1000) ;
		scanLeDevice(60000);
		DebugLog.debugInfo(LOG_TAG, "restartBluetoothScan() exited");
	}

	/**
	 * disconnectGatt only runs the teardown path when a GATT client exists. The cached state
	 * becomes disconnected either way.
	 */
	public void resetConnectionState()
	{
		if (getConnectionState() == BluetoothProfile.STATE_CONNECTING) {
			disconnectGatt() ;
		}
		
		sConnectionState = BluetoothProfile.STATE_DISCONNECTED ;
	}
	
	protected void onPollState() {  }

	protected void onPeriodicCheck() {  }

	/**
	 * Posts a scan to a main-looper handler rather than starting a thread. The scan runs 100 ms
	 * later on that looper.
	 */
	protected void startReconnectingThread() {
		if (TextUtils.isEmpty(sLastDeviceName)) {
			sLastDeviceName = getDefaultDeviceName();
		}
		
		DebugLog.debugInfo(LOG_TAG, "startReconnectingThread() entered. " +
				sLastDeviceName);
		// Reconnection scans only start while syncing or when fast scanning is on.
		if ((!AppContext.getInstance().syncing) && !ClingUtils.fastScanEnabled) {
			return;
		}
		// Returns when there is nothing to look for (no address, no stored id and no name), or
		// when the adapter is missing or turned off.
		if ((sDeviceAddress == null && !PreferenceHelper.getInstance().hasClingId() && (sLastDeviceName == null || sLastDeviceName.length() <= 0))
				|| sBluetoothAdapter == null
				|| !sBluetoothAdapter.isEnabled()) {
			return;
		}
		
		// Marks the scan as active, so mRestartScanRunnable restarts the scan instead of stopping
		// it when the scan timeout elapses.
		synchronized (sScanActive) {
			sScanActive = true ;
		}
		DebugLog.debugInfo(LOG_TAG, "start scaning " + sLastDeviceName) ;
		// restart scan if there is not BLE connection
        if (sReconnectHandler == null) {
        	// Created once and then reused. It uses the activity's main looper when an activity
        	// was attached first, otherwise the service's main looper.
        	if (mActivity != null) {
	        	sReconnectHandler = new Handler(mActivity.getMainLooper());
        	} else {
        		sReconnectHandler = new Handler(this.getMainLooper());
        	}
        }

		// Cancelling the earlier pending runnable keeps at most one reconnect scan queued, however
		// often this is called.
		if (sReconnectRunnable != null) {
			sReconnectHandler.removeCallbacks(sReconnectRunnable);
		}
		
        // bForce is true so the scan starts even while getConnectionState still reports connected.
        // The two 100 ms sleeps run on the main looper.
        sReconnectRunnable = new Runnable() {
			@Override
			public void run() {
				sleepQuietly(100) ;
				stopLeScanDevice() ;
				sleepQuietly(100) ;
				scanLeDevice(60000, true);
			}
    	};
    	
		sReconnectHandler.postDelayed(sReconnectRunnable, 100);
	}
	
	/**
	 * Calls BluetoothGatt's public no-argument method named "refresh" through reflection and
	 * returns its boolean result. Returns true when there is no GATT client, and false when the
	 * lookup or the call throws.
	 */
	protected boolean refreshDeviceService() {
		boolean bRetVal = true;
		DebugLog.debugInfo(LOG_TAG, "refreshDeviceService() entered.");
		
		if (sBluetoothGatt != null) {
			Method refreshMethod = null;
			try {
				refreshMethod = sBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return false ;
			}
			
			if (refreshMethod != null) {
				try {
					Object objRetVal = refreshMethod.invoke(sBluetoothGatt,
							new Object[0]);
					DebugLog.debugInfo(LOG_TAG, "refreshDeviceService() " +
							objRetVal);
					bRetVal = (Boolean) objRetVal ;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false ;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false ;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					return false ;
				}
			}
		}
		
		return bRetVal;
	}

	/**
	 * Intent actions sent with broadcastAction. Receivers compare these exact strings.
	 */
	public final static String ACTION_GATT_CONNECTED 				= "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED 			= "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED 	= "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_CHARACTERISTIC_CHANGE 	= "com.tortavia.cling.bleservice.ClingBleService.ACTION_CHARACTERISTIC_CHANGE";
	public final static String EXTRA_DATA 		= "com.tortavia.cling.bleservice.ClingBleService.EXTRA_DATA";

	public final static String ACTION_GATT_CHARACTERISTIC_READY 		= "com.tortavia.cling.bleservice.ClingBleService.ACTION_GATT_CHARACTERISTIC_READY";
	public final static String ACTION_RX0_DATA_AVAILABLE 		= "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX0_DATA_AVAILABLE";
	public final static String ACTION_RX1_DATA_AVAILABLE 		= "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX1_DATA_AVAILABLE";
	public final static String ACTION_RX2_DATA_AVAILABLE 		= "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX2_DATA_AVAILABLE";
	public final static String ACTION_RX3_DATA_AVAILABLE 		= "com.tortavia.cling.bleservice.ClingBleService.ACTION_RX3_DATA_AVAILABLE";
	
	/**
	 * Parsed once when the class loads. setCharacteristicNotification compares characteristic
	 * UUIDs against these values.
	 */
	public final static UUID UUID_RX0 = UUID.fromString(BleUuidConstants.RX0);
	public final static UUID UUID_RX1 = UUID.fromString(BleUuidConstants.RX1);
	public final static UUID UUID_RX2 = UUID.fromString(BleUuidConstants.RX2);
	public final static UUID UUID_RX3 = UUID.fromString(BleUuidConstants.RX3);
	
	public final static UUID UUID_TX0 = UUID.fromString(BleUuidConstants.TX0);
	public final static UUID UUID_TX1 = UUID.fromString(BleUuidConstants.TX1);
	public final static UUID UUID_TX2 = UUID.fromString(BleUuidConstants.TX2);
	public final static UUID UUID_TX3 = UUID.fromString(BleUuidConstants.TX3);

	/**
	 * bleSendPacketData copies exactly mTxChunkSize bytes, starting at offset 2, into the payload,
	 * so each sent packet must hold at least 22 bytes.
	 */
	protected final int mTxChunkSize = 20;
	protected final int mRxChunkSize = 20;
	protected final int mWriteChunkSize = 20;
	protected final int mConnectTimeoutMs = 5000;

	/**
	 * Per instance. connectDeviceGatt increments it and closeGatt decrements it after a successful
	 * close.
	 */
	private int mConnectedGattCount = 0;

	protected static BluetoothManager sBluetoothManager;
	protected static BluetoothAdapter sBluetoothAdapter;
	protected static String sDeviceAddress;
	protected static BluetoothGatt sBluetoothGatt;
	/**
	 * Set by connectBleDevice from the address. getConnectionState and onReadRemoteRssi use it to
	 * identify the current device.
	 */
	protected static BluetoothDevice sBluetoothDevice = null;
	protected static Handler sDescriptorHandler = null ;

	// ble gatt service
	protected static BluetoothGattService sGattService;

	// characteristics for the service
	protected static BluetoothGattCharacteristic sRx0Characteristic;
	protected static BluetoothGattCharacteristic sRx1Characteristic;
	protected static BluetoothGattCharacteristic sRx2Characteristic;
	protected static BluetoothGattCharacteristic sRx3Characteristic;

	protected static BluetoothGattCharacteristic sTx0Characteristic;
	protected static BluetoothGattCharacteristic sTx1Characteristic;
	protected static BluetoothGattCharacteristic sTx2Characteristic;
	protected static BluetoothGattCharacteristic sTx3Characteristic;

	/**
	 * These values equal BluetoothProfile's STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
	 * and STATE_DISCONNECTING, which is why the code compares sConnectionState against either set.
	 */
	public static final int STATE_DISCONNECTED 		= 0;
	public static final int STATE_CONNECTING 		= 1;
	public static final int STATE_CONNECTED 		= 2;
	public static final int STATE_DISCONNECTING 	= 3;

	protected static int sConnectionState           = STATE_DISCONNECTED;
	/**
	 * Set true by onServicesDiscovered and false on teardown. The discovery timeout runnable reads
	 * it to decide whether to force a disconnect.
	 */
	protected static boolean sServicesDiscovered    = false;
	/**
	 * Lets the delayed discovery runnable call discoverServices at most once until
	 * onDisconnectComplete clears it.
	 */
	protected static boolean sDiscoverStarted       = false;
	public static long mLastConnectedTimestamp      = 0 ;

	private static Handler sScanHandler = null;
	public static boolean mScanning;
	/**
	 * Created in onCreate. findDeviceInfo and addOrUpdateFoundDevice lock on this list while they
	 * walk it.
	 */
	public ArrayList<BluetoothDeviceInfo> mFoundDeviceInfo;
	
	/**
	 * Set only when all eight Tx and Rx characteristics were found in the matching service.
	 */
	protected static boolean sCharacteristicsReady;
	/**
	 * Counts successful descriptor writes since the last service discovery. The fourth success,
	 * together with sCharacteristicsReady, announces readiness.
	 */
	protected static int sNotifyCount = 0;
	protected static String sLastDeviceName;
	// Code for firmware downloading, initialize as false
	protected static boolean sFirmwareDownloading = false;
	protected static boolean sFileDownloading = false;
	protected static boolean sEphemerisDownloading = false;

	ArrayList<byte[]> mOutgoingBuffer = new ArrayList<byte[]>();
	/**
	 * FIFO of raw outgoing packets. bleSendNextPacket always takes index 0.
	 */
	ArrayList<byte[]> mSendQueue = new ArrayList<byte[]>();
	/**
	 * The packet currently being sent. onCharacteristicWrite sets its sent flag,
	 * packetSentConfirmed clears it, and connection or discovery callbacks reset it to null.
	 */
	private static SEND_PACKET_STATE sSendPacketState = null;

	// Code for writing descriptors
	private Queue<BluetoothGattDescriptor> mDescriptorQueue = new LinkedList<BluetoothGattDescriptor>();

	/**
	 * Main-looper handler created in connectBleDevice. The discovery, disconnect-timeout and
	 * low-power runnables are posted on it.
	 */
	protected static Handler sBleHandler;
	protected static Handler sReconnectHandler = null;

	/**
	 * Set when a discovery timeout forces a disconnect. Cleared on successful discovery or in
	 * onDisconnectComplete, and read by the disconnect timeout runnable.
	 */
	private static Boolean sDisconnectPending = false;
	/**
	 * Milliseconds, only written in debug mode, and used to report write round-trip time.
	 */
	private static long sLastWriteTimestamp = 0;
	private static boolean sLoopStopped = false ;
	/**
	 * Seconds. Reference time for the trinket timeout in the polling loop.
	 */
	private static long sNextCheckTime ;
	/**
	 * Despite the name, this is true while a connected alarm record is open: recordConnectOnThread
	 * sets it and endConnectedRecord clears it.
	 */
	protected static boolean sDownloadPaused = false ;
	
	private static long sSessionStartTime;
	private double mLatitude;
	private double mLongitude;

	private static boolean sIsInitHandler = false;
	/**
	 * Seconds, set at each successful service discovery.
	 */
	protected static long sLastServiceDiscoveryTime = 0;
    /**
     * Set in onScanFailed just before the adapter is disabled after a scan registration failure.
     */
    protected static boolean sBtResetNeeded = false;

	private ScanCallback mScanCallback;
	private int mScanRetryCount = 0;
	private static boolean sServiceRestarted = false;
	
    /**
     * Only startReconnectingThread sets this, and mRestartScanRunnable reads it when a scan period
     * ends.
     */
    protected static Boolean sScanActive = false;

	private static Runnable sReconnectRunnable = null;
	/**
	 * One model per instance, reused across connections. reportConnection starts each record and
	 * recordConnectionStatus adds lost time and status codes.
	 */
	private ClingBleConnectionModel mConnectionModel = null;
	private BluetoothGatt mCurrentGatt = null;
	/**
	 * Shared lock for connectBleDevice, disconnectBleDevice and onConnectionStateChange, so a
	 * connect attempt and a state callback do not interleave.
	 */
	private static Boolean sConnectLock = false;
	private static Runnable sDiscoverTimeoutRunnable = null ;
	private static Runnable sDisconnectTimeoutRunnable = null;
	private static Runnable sDiscoverDelayRunnable = null ;
	
	/**
	 * Plus one on each successful connected callback and minus one in onDisconnectComplete. A
	 * value above 1 is logged as an error.
	 */
	private int mConnectCount = 0;

	/**
	 * Returned from onBind. The field is never assigned here, so a subclass has to set it before
	 * binding.
	 */
	protected IBinder mBinder;

	// Various callback methods defined by the BLE API.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		private int mWriteRetries = 0;
		private final int mMaxWriteRetries = 20;

		// Runs on the Bluetooth binder thread while holding sConnectLock. A disconnect is handled
		// first whatever the status, then a failed status, then a successful connect.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			DebugLog.debugInfo(LOG_TAG, String.format("onConnectionStateChange() Entered 0, status = %d, newstate= %d", status, newState));

			synchronized (sConnectLock) {
				try {
					// Dropping the in-flight packet makes packetSentConfirmed return true, so
					// senders are not left waiting on a write from a link that changed state.
					sSendPacketState = null;
				
					AppContext oContext = AppContext.getInstance() ;
					// Any state callback cancels a pending forced-disconnect timer, because the
					// stack has now reported a state itself.
					if (sDisconnectTimeoutRunnable != null &&
							sBleHandler != null) {
						sBleHandler.removeCallbacks(sDisconnectTimeoutRunnable) ;
					}
					
					// process newstate
					if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// Adopt the callback's gatt when the field was cleared, so closeGatt in
						// the disconnect path can still close it.
						if (sBluetoothGatt == null) {
							sBluetoothGatt = gatt ;
						}

						// Takes the full local teardown path: it records the loss, closes the GATT
						// client and schedules a reconnect scan.
						onDisconnectComplete();
					} else if (status != BluetoothGatt.GATT_SUCCESS) {
						DebugLog.debugInfo(LOG_TAG, "status not success, gatt disconnecting");
						recordConnectionStatus(status,false) ;
						disconnectBleDevice() ;
					} else if (newState == BluetoothProfile.STATE_CONNECTED) {
						if (sBluetoothGatt == null) {
							sBluetoothGatt = gatt ;
						}
						
						// The alarm bookkeeping runs on a new thread because it touches the
						// database and reverse geocoding.
						startConnectedRecord() ;
						mConnectCount++;
						DebugLog.debugInfo(LOG_TAG, "connect times = " + mConnectCount);
						if (mConnectCount > 1) {
							DebugLog.error(LOG_TAG, "connect times larger than 1, = " + mConnectCount);
						}
						sConnectionState = STATE_CONNECTED;
						broadcastAction(ACTION_GATT_CONNECTED);

						// The state is cached before the connected broadcast, so receivers that
						// query it already see connected.
						if (sBleHandler != null &&
							sDiscoverDelayRunnable != null) {
							sBleHandler.removeCallbacks(sDiscoverDelayRunnable) ;
						}
						// Attempts to discover services after successful connection
						sDiscoverDelayRunnable = new Runnable () {
							@Override
							public void run() {
								if (gatt != null) {
									sServicesDiscovered = false;
									if (!sDiscoverStarted) {
										sDiscoverStarted = true ;
										boolean bDiscovery = gatt.discoverServices();
										DebugLog.info(LOG_TAG, "Attempting to start service discovery:" + bDiscovery);
									}
								}
							}
						};
						
						// Service discovery starts 600 ms after the connect callback, and any
						// earlier delayed discovery is cancelled first. The delay runs on the main
						// looper, not the binder thread.
						sBleHandler.postDelayed(sDiscoverDelayRunnable, 600);
							
						// Timeline for one connect at t=0: discovery runs at 0.6 s, this check at
						// 10 s, and if discovery still has not succeeded the disconnect is
						// requested and the local state is forced to disconnected at 30 s unless a
						// callback cancels the timer first.
						sDiscoverTimeoutRunnable = new Runnable () {
							@Override
							public void run() {
								DebugLog.debugInfo(LOG_TAG, "gatt discover services timeout, check discover status: " + sServicesDiscovered);
								
								if (!sServicesDiscovered) 
								{
									DebugLog.debugInfo(LOG_TAG, "gatt discover services timeout, check gatt: " + gatt);
									
									if (gatt != null) {
										DebugLog.debugInfo(LOG_TAG, "gatt discover services timeout, disconnect device now...");
										disconnectBleDevice() ;
										
										if (sDisconnectTimeoutRunnable != null) {
											sBleHandler.removeCallbacks(sDisconnectTimeoutRunnable);
										}
										sDisconnectPending = true;
										sDisconnectTimeoutRunnable = new Runnable() {
											@Override
											public void run() {
												synchronized (sDisconnectPending) {
													if (sDisconnectPending) {
														DebugLog.debugInfo(LOG_TAG, "service discover timeout, disconnecting now");
														sConnectionState = STATE_DISCONNECTED;
														sServicesDiscovered = false;
														onClingBleDisconnected();
													}
												}
											}
										} ;	
										
										sBleHandler.postDelayed(sDisconnectTimeoutRunnable, 20000);
									}
								}
							}
						};
						
						sBleHandler.postDelayed(sDiscoverTimeoutRunnable, 10000);

						// The bind code falls back to sLastDeviceName when the device reports no
						// name.
						oContext.bindCode = gatt.getDevice().getName();
						
						if (oContext.bindCode == null || oContext.bindCode.length() <= 0) {
							oContext.bindCode = sLastDeviceName ;
						}
						
						// Sets the connected flag, saves the connection model and notifies the
						// listener, then calls the subclass hook. Discovery has not finished at
						// this point.
						oContext.connected = true;
						reportConnection() ;
						onConnectionReady();
					}
				} catch (Exception e) {
					// An exception here leaves any state already set by this callback in place,
					// and the rest of it is skipped.
					e.printStackTrace();
					return;
				}
			}

		}

		// Cancels the discovery timeout, stops scanning and, on success, finds the matching
		// service, caches its eight characteristics and queues notification descriptor writes for
		// the Rx ones.
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			DebugLog.debugInfo(LOG_TAG, "ClingBleService onServicesDiscovered");
			
			if (sDiscoverTimeoutRunnable != null) {
				DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered: remove cancel discover callback");
				sBleHandler.removeCallbacks(sDiscoverTimeoutRunnable);
				sDiscoverTimeoutRunnable = null;
			}
			
			DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered: status=" + status);
			stopLeScanDevice();

			if (status == BluetoothGatt.GATT_SUCCESS) {
				DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered: check gatt now");
				
				// Clearing this stops a forced-disconnect timer that is already posted from doing
				// anything.
				sDisconnectPending = false;
				
				// services discovered
				if (gatt != null) {
					if (sBluetoothGatt == null) {
						sBluetoothGatt = gatt ;
					}
					
					// Asks for the fast connection interval while descriptor writes and traffic
					// start. It also cancels a pending low-power request.
					requestHighConnectionPriority() ;
					
					// The device address is cached for reconnects, and its upper-case form is
					// stored in AppContext.weatherCity.
					sDeviceAddress = gatt.getDevice().getAddress();
					AppContext.getInstance().weatherCity = sDeviceAddress.toUpperCase();
				}

				sServicesDiscovered = true;
				sConnectionState = BaseBleService.STATE_CONNECTED ;
				sLastServiceDiscoveryTime = TimeUtils.nowSeconds();
				sNotifyCount = 0;

				DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered: check services now");

				// A discovery that reports zero services counts as failed, and the link is
				// dropped.
				List<BluetoothGattService> gattServices = gatt.getServices();
				if (gattServices != null) {
					DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered: got services: " + gattServices.size());
					if (gattServices.size() <= 0) {
						DebugLog.debugInfo(LOG_TAG, "onServicesDiscovered got NONE service, disconnect now");
						disconnectBleDevice();
						return ;
					}
				}

				for (BluetoothGattService gattService: gattServices) {
					DebugLog.debugInfo(LOG_TAG, String.format("service UUID: %s", gattService.getUuid().toString()));
					if (0 == gattService.getUuid().toString().compareToIgnoreCase(BleUuidConstants.CLING_SERVICE)) {
						// got correct service UUID
						int nServiceUuidMask = 0;

						// The service UUID comparison ignores case, so it does not depend on the
						// case of the constant.
						DebugLog.debugInfo(LOG_TAG, String.format("MATCHING service UUID."));
						sGattService = gattService;
						for (BluetoothGattCharacteristic gattCharacteristic : sGattService.getCharacteristics()) {
							// true for every characteristic except the four Tx ones, including
							// characteristics with UUIDs not listed here.
							boolean bEnable = true;
							
							DebugLog.debugInfo(LOG_TAG, String.format("Found characteristic %s, property=0x%x, permission=0x%x", 
									gattCharacteristic.getUuid().toString(), gattCharacteristic.getProperties(), gattCharacteristic.getPermissions()));

							if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX0)) {
								DebugLog.debugInfo(LOG_TAG, String.format("Found Tx0 characteristic."));
								sTx0Characteristic = gattCharacteristic;
								bEnable = false;
								nServiceUuidMask |= 0x01;
								// Tx writes use acknowledged writes by default. writeTx2 may
								// switch Tx2 to no-response during downloads.
								sTx0Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX1)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Tx1 characteristic."));
								sTx1Characteristic = gattCharacteristic;
								bEnable = false;
								nServiceUuidMask |= 0x02;
								sTx1Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); 				
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX2)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Tx2 characteristic."));
								sTx2Characteristic = gattCharacteristic;
								bEnable = false;
								nServiceUuidMask |= 0x04;
								sTx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); 				
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX3)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Tx3 characteristic."));
								sTx3Characteristic = gattCharacteristic;
								bEnable = false;
								nServiceUuidMask |= 0x08;
								sTx3Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); 				
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.RX0)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Rx0 characteristic."));
								sRx0Characteristic = gattCharacteristic;
								nServiceUuidMask |= 0x10;
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.RX1)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Rx1 characteristic."));
								sRx1Characteristic = gattCharacteristic;
								nServiceUuidMask |= 0x20;
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.RX2)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Rx2 characteristic."));
								sRx2Characteristic = gattCharacteristic;
								nServiceUuidMask |= 0x40;
							}
							else if (0 == gattCharacteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.RX3)){
								DebugLog.debugInfo(LOG_TAG, String.format("Found Rx3 characteristic."));
								sRx3Characteristic = gattCharacteristic;
								nServiceUuidMask |= 0x80;
							}

							// Each characteristic sets one bit: Tx0 to Tx3 use 0x01 to 0x08 and
							// Rx0 to Rx3 use 0x10 to 0x80. Example: if Rx3 is missing the mask is
							// 0x7f and readiness is not set.
							final int charaProp = gattCharacteristic.getProperties();
							DebugLog.debugInfo(LOG_TAG, String.format("char[%s] prop:0x%x", 
									gattCharacteristic.getUuid().toString(), charaProp));

							// Set the notification flag in addition
							setCharacteristicNotification(gattCharacteristic, bEnable);

							// Only logs whether the notify flag requested for this characteristic
							// matches its NOTIFY property. Nothing else depends on the result.
							if (bEnable == ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY)==BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
								DebugLog.debugInfo(LOG_TAG, "Notification flag matching");
							} else {
								DebugLog.verbose(LOG_TAG, String.format("Notification flag NOT matching, char: %s, charaProp=0x%x", 
										gattCharacteristic.getUuid().toString(), charaProp));
							}
						}
						
						if ((nServiceUuidMask & 0xff) == 0xff) {
							DebugLog.debugInfo(LOG_TAG, "Characteristic all discovered!");
							sCharacteristicsReady = true;
						}
					}
				}

				// Starts sending from a clean state on the new link, so no write from before
				// discovery counts as in flight.
				sSendPacketState = null;
			} else {
				// A failed discovery status is recorded on the connection model and the link is
				// torn down.
				DebugLog.warn(LOG_TAG, "onServicesDiscovered() restart adapter now. +++++++Received status++++++" + status);
				recordConnectionStatus(status,false) ;			
				disconnectBleDevice() ;
			}
		}

		// Only successful reads reach onCharacteristicData. Failed reads are dropped without a
		// log.
		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				onCharacteristicData(gatt, characteristic, status);
			}
		}

		// Notifications are passed on as successful reads, so subclasses handle both through
		// onCharacteristicData.
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			try {
				DebugLog.debugInfo(LOG_TAG, "onCharacteristicWrite(): " + status);
				// Any failed write status counts as a lost link: it is recorded and the device is
				// disconnected.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					// notify dongle gatt connection lost
					recordConnectionStatus(status,false) ;			
					disconnectBleDevice();								
					return ;
				}
				
				if (AppContext.getInstance().debugMode &&
						sServiceCallback != null) {
					double time = (TimeUtils.nowMillis() - sLastWriteTimestamp);
					sServiceCallback.onWriteTimeReported(time);
				}
				mWriteRetries = 0;
				// Marks the in-flight packet as acknowledged. This callback does not send the next
				// queued packet itself. A caller finds out through packetSentConfirmed and then
				// calls bleSendNextPacket.
				if (sSendPacketState != null) {
					sSendPacketState.sent = true ;
				}
			} catch (AssertionError ae) {
				DebugLog.error(LOG_TAG, "onCharacteristicWrite() error:%d", status);
				disconnectBleDevice();				
			}
		}		
		
		// Moves the descriptor queue forward: the head entry is the write that just finished, so
		// it is removed before the next entry is written.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			DebugLog.debugInfo(LOG_TAG, String.format("onDescriptorWrite() descriptor[%s] status = %d", descriptor.getCharacteristic().getUuid().toString(), status));
			super.onDescriptorWrite(gatt, descriptor, status);
			
			// The shared timeout runnable is cancelled on every descriptor callback, so only the
			// write started below can still time out.
			sDescriptorHandler.removeCallbacks(mDescriptorTimeoutRunnable);
			
			if (BluetoothGatt.GATT_SUCCESS == status) {
				
				mDescriptorQueue.remove();
				if (mDescriptorQueue.size() > 0) {
					writeDescriptorNow(mDescriptorQueue.element());
				}

				// Example with the four Rx descriptors: the fourth success, after all eight
				// characteristics were found, broadcasts readiness once and resets the counter.
				sNotifyCount++;
				if (sCharacteristicsReady && sNotifyCount >= 4) {
					sNotifyCount = 0;
					broadcastAction(ACTION_GATT_CHARACTERISTIC_READY);
					onCharacteristicsReady();
				}
			}
			else if (mDescriptorQueue.size() > 0){
				
				// Removes the failed entry and starts the next one first. If the queue is then
				// empty, the re-request below finds a single entry and writes it at once.
				BluetoothGattCharacteristic oCharacteristic = mDescriptorQueue.poll().getCharacteristic();
				// the failed write goes to the tail, after the writes that were waiting
				if (mDescriptorQueue.size() > 0) {
					writeDescriptorNow(mDescriptorQueue.element());
				}

				setCharacteristicNotification(oCharacteristic, true) ;
			}
		}
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			DebugLog.debugInfo(LOG_TAG, String.format("onDescriptorRead() descriptor[%s] status = %d", descriptor.getUuid().toString(), status));
			super.onDescriptorRead(gatt, descriptor, status);
		}
		
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			DebugLog.debugInfo(LOG_TAG, String.format("onReliableWriteCompleted() status = %d", status));
			super.onReliableWriteCompleted(gatt, status);
		}
		
		// Stores the RSSI on the found-list entry for sBluetoothDevice, but only when that device
		// is already in the list.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			DebugLog.debugInfo(LOG_TAG, String.format("onReadRemoteRssi() status = %d", status));
			super.onReadRemoteRssi(gatt, rssi, status);
			
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (isDeviceFound(sBluetoothDevice)) 
				{
					BluetoothDeviceInfo deviceInfo = findDeviceInfo(BaseBleService.sBluetoothDevice);					
					deviceInfo.setmRssi(rssi);
				}
			}
		}		
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			DebugLog.debugInfo(LOG_TAG, "onMtuChanged: mtu=%d, status=%d", mtu, status);
			super.onMtuChanged(gatt, mtu, status);
		}
	};

	private Activity mActivity;

	public BaseBleService() {
		super();
	}
	
	/**
	 * Order matters: the descriptor queue and context are cleared, the disconnect is broadcast,
	 * the timers and the subclass cleanup run, and the GATT client is closed before the reconnect
	 * scan. connectBleDevice refuses to connect while sBluetoothGatt is still set.
	 */
	private void onClingBleDisconnected() {
		DebugLog.debugInfo(REG_DEBUG_TAG, "onClingBleDisconnected, mstrTriedToConnectDeviceName: " + sLastDeviceName + ", clingid: " + AppContext.getInstance().clingId) ;
		mDescriptorQueue.clear();

		AppContext oContext = AppContext.getInstance();
		oContext.bindCode = null;
		oContext.connected = false;
		// The device info context is dropped, and isBoundDeviceName later reads it again through
		// getDeviceInfoContext.
		AppContext.getInstance().deviceInfoContext = null;

		final String intentAction;

		intentAction = BaseBleService.ACTION_GATT_DISCONNECTED;
		sConnectionState = BaseBleService.STATE_DISCONNECTED;
		DebugLog.info(LOG_TAG, "onClingBleDisconnected: Disconnected from GATT server.");
		broadcastAction(intentAction);

		if (sBleHandler != null) {
			if (sDiscoverTimeoutRunnable != null) {
				sBleHandler.removeCallbacks(sDiscoverTimeoutRunnable);
				sDiscoverTimeoutRunnable = null;
			}
			if (sDisconnectTimeoutRunnable != null) {
				sBleHandler.removeCallbacks(sDisconnectTimeoutRunnable);
				sDisconnectTimeoutRunnable = null;
			}
		}

		// Subclass cleanup runs while sBluetoothGatt still refers to the old client.
		onDisconnectCleanup();
		closeGatt();
		DebugLog.info(LOG_TAG, "onClingBleDisconnected: closeGatt().");
		// scan and start reconnecting thread after disconnected
		DebugLog.info(LOG_TAG, "onClingBleDisconnected: startReconnectingThread().");
		// startReconnectingThread removes any runnable it posted before, so the second call from
		// disconnectBleDevice still leaves only one reconnect scheduled.
		startReconnectingThread();

		DebugLog.debugInfo(REG_DEBUG_TAG, "onClingBleDisconnected exit, mstrTriedToConnectDeviceName: " + sLastDeviceName + ", clingid: " + AppContext.getInstance().clingId) ;
	}

	/**
	 * Starts a new connection record. The name comes from AppContext.lastDeviceName, else
	 * sLastDeviceName, else the name built from the stored suffix.
	 */
	private void reportConnection() {
		AppContext oContext = AppContext.getInstance() ;
		
		mLastConnectedTimestamp = TimeUtils.nowSeconds();
		
		if (mConnectionModel == null) {
			mConnectionModel = new ClingBleConnectionModel();
		}
		
		if (oContext.lastDeviceName != null && 
			oContext.lastDeviceName.length() > 0) {
			mConnectionModel.mstrDeviceName = oContext.lastDeviceName ;
		} else if (sLastDeviceName != null && 
				sLastDeviceName.length() > 0) {
			mConnectionModel.mstrDeviceName = sLastDeviceName ;
		} else {
			mConnectionModel.mstrDeviceName = getDefaultDeviceName() ;
		}
		
		mConnectionModel.mlConnectTimestamp = mLastConnectedTimestamp;
		// Clearing the lost time and status codes means each connection record starts without data
		// from an earlier connection.
		mConnectionModel.mlLostTimestamp = 0;
		mConnectionModel.mstrStatusCode = null;
		BleDisconnectStore.saveConnection(mConnectionModel);
		
		if (sConnectionCallback != null) {
			sConnectionCallback.onConnectionChanged();
		}
	}
	
	/**
	 * Does nothing unless a connection model exists and the connect timestamp is above a fixed
	 * threshold. With bClearTimestamp the timestamp drops to 0, so later calls do nothing until
	 * reportConnection runs again.
	 */
	private void recordConnectionStatus(int nStatus,boolean bClearTimestamp) {
		if (mConnectionModel != null &&
				mLastConnectedTimestamp > 1388505600) {
			if (bClearTimestamp) {
				mLastConnectedTimestamp = 0;
			}
			String strStatus = null;
			if (nStatus != BluetoothGatt.GATT_SUCCESS) {
				strStatus = String.valueOf(nStatus);
				// Failure codes are added at the front: with "8" already stored, a failed status
				// 19 gives "19,8". A success status adds nothing but still updates the lost time.
				if (mConnectionModel.mstrStatusCode == null) {
					mConnectionModel.mstrStatusCode = strStatus;
				} else {
					mConnectionModel.mstrStatusCode = strStatus + "," + mConnectionModel.mstrStatusCode;
				}
			}
			mConnectionModel.mlLostTimestamp = TimeUtils.nowSeconds();
			BleDisconnectStore.saveConnection(mConnectionModel);
			
			if (sConnectionCallback != null) {
				sConnectionCallback.onConnectionChanged();
			}
		}
	}

	/**
	 * Sends the intent through the service's own context. Any exception while sending is printed
	 * and ignored.
	 */
	private void broadcastAction(final String action) {
		final Intent intent = new Intent(action);
		try {
			if (this != null)
			{
				sendBroadcast(intent) ;	
			}
			else if (mActivity != null)
			{
				mActivity.sendBroadcast(intent) ;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.debugInfo(LOG_TAG, "onBind() entered.");
		// Binding clears the activity, so later handlers and GATT connections use the service's
		// main looper and context.
		mActivity = null;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		mActivity = null;
		return super.onUnbind(intent);
	}

	/**
	 * Only the first activity is kept. A different one can only be attached after onBind or
	 * onUnbind has cleared the field.
	 */
	public void setActivityContext(Activity activity) {
		if (mActivity == null) {
			mActivity = activity;
		}
	}
	
	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
		if (sBluetoothManager == null) {
			// The manager is fetched once and cached in a static field. The adapter is fetched
			// again on every call.
			sBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (sBluetoothManager == null) {
				DebugLog.error(LOG_TAG,"Unable to initialize BluetoothManager.");
				return false;
			}
		}

		sBluetoothAdapter = sBluetoothManager.getAdapter();
		if (sBluetoothAdapter == null) {
			return false;
		}

		// Records whether Bluetooth is on right now. scanLeDevice and getConnectionState rely on
		// this flag, and it changes again only when initialize runs again.
		if (!sBluetoothAdapter.isEnabled()) {
			AppContext.getInstance().initialized = false ;
		} else {
			AppContext.getInstance().initialized = true ;
		}

		if (NotificationUtils.isLollipopOrLater()) {
			// Lollipop and later use the BluetoothLeScanner callback. Earlier versions use
			// mLeScanCallback through the adapter. Both pass results on to handleScanResult.
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					switch (callbackType) {
						default:
							if (NotificationUtils.isLollipopOrLater()) {
								if (result != null && result.getScanRecord() != null) {
									DebugLog.debugInfo(LOG_TAG, "sacnner result " + result.getScanRecord().getDeviceName());
								}
								handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
							}
							break;
					}
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
					DebugLog.debugInfo(LOG_TAG, "onBatchScanResults: " + results);
					if (NotificationUtils.isLollipopOrLater()) {
						if (results != null && results.size() > 0) {
							for (ScanResult result: results) {
								handleScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()) ;
							}
						}
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					DebugLog.debugInfo(LOG_TAG, "scan error code " + errorCode);
                    // An already-started scan is stopped and started again, but
                    // restartBluetoothScan only does this while syncing.
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        restartBluetoothScan();
                    } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                        // A registration failure turns the adapter off, but only when no GATT
                        // device is connected.
                        if (sBluetoothAdapter != null && sBluetoothManager != null) {
                            // reset bt
                            List<BluetoothDevice> connectedDevices = sBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                            if (connectedDevices == null || connectedDevices.size() < 1) {
                                sBtResetNeeded = true;
                                sBluetoothAdapter.disable();
                            }
                        }
                    }
				}
			};
		}
	
		// Checking bonded devices can call connectBleDevice before initialize returns.
		startBleScanBondedInternal();
		DebugLog.debugInfo(LOG_TAG, "ble service initialized") ;
		return true;
	}

	/**
	 * Builds "<prefix> <suffix>". With prefix "ABC" and suffix "1234" this gives "ABC 1234".
	 * Returns null when no suffix is stored.
	 */
	protected String getDefaultDeviceName() {
		String strDeviceName = PreferenceHelper.getInstance().getClingIdSuffix() ;
		String strDefaultName = null;
		if (!TextUtils.isEmpty(strDeviceName)) {
			strDefaultName = String.format("%s %s", ClingUtils.getDeviceNamePrefix(), strDeviceName) ;
		}
		
		return strDefaultName;
	}

	/**
	 * A count outside 0 to 6 is logged as an error, with the same message, as a sign that opens
	 * and closes are out of balance.
	 */
	private void logConnectedCount() {
		if (mConnectedGattCount >= 0 && mConnectedGattCount <= 6) {
		    DebugLog.debugInfo(LOG_TAG, "BTGATT connected num: " + mConnectedGattCount);
		} else {
		    DebugLog.error(LOG_TAG, "BTGATT connected num: " + mConnectedGattCount);
		}
	}

	/**
	 * Returns the cached state unless Bluetooth is initialized and enabled. Then, except on the
	 * Mx5 model and only when a device and manager exist, the system's GATT profile state for
	 * sBluetoothDevice replaces the cached value.
	 */
	protected int getConnectionState() {
		int nState = BaseBleService.sConnectionState;
		if (AppContext.getInstance().initialized &&
				sBluetoothAdapter != null && sBluetoothAdapter.isEnabled()) {
			if (!DeviceModel.isMx5()) {
				if (sBluetoothDevice != null) {
					DebugLog.debugInfo(LOG_TAG, "getConnectionState for device: " + sBluetoothDevice.getName());
				}
				if (sBluetoothDevice != null && sBluetoothManager != null) {
					nState = sBluetoothManager.getConnectionState(sBluetoothDevice, BluetoothProfile.GATT);
				}
			}
			DebugLog.debugInfo(LOG_TAG, "getConnectionState(): " + nState);
		}
		return nState;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public boolean connectBleDevice(final String address) {

		// Holds sConnectLock for the whole attempt, including the 500 ms sleep, so the GATT state
		// callback waits for this method to finish.
		synchronized (sConnectLock) {
			DebugLog.info(LOG_TAG, String.format("Ble try to connect %s", address));

			// save connection time
			if (AppContext.getInstance().lastConnectTime < 1388505600) {
				AppContext.getInstance().lastConnectTime = TimeUtils.nowSeconds();
			}

			// A new connect attempt cancels a low-power priority request still waiting on the
			// handler.
			if (sLowPowerRunnable != null && sBleHandler != null) {
				sBleHandler.removeCallbacks(sLowPowerRunnable);
			}

			if (sBluetoothAdapter == null || address == null) {
				DebugLog.warn(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
				return false;
			}

			// An attempt already in progress or an existing connection counts as success, and no
			// new connection is opened.
			if (getConnectionState() == STATE_CONNECTING ||
					getConnectionState() == STATE_CONNECTED) {
				DebugLog.warn(LOG_TAG, "BluetoothAdapter is connecting or connected.");
				return true;
			}

			mDescriptorQueue.clear();

			// An existing GATT client means the teardown path has not closed it yet. The caller
			// gets false and has to try again after the disconnect completes.
			if (sBluetoothGatt != null) {
				DebugLog.debugInfo(LOG_TAG, "mBluetoothGatt is existing, waiting connection callback.");
				return false;
			}

			sBluetoothDevice = sBluetoothAdapter.getRemoteDevice(address);
			if (sBluetoothDevice == null) {
				DebugLog.warn(LOG_TAG, "Device not found.  Unable to connect.");
				return false;
			}
			
			sLastDeviceName = sBluetoothDevice.getName();
			// Names missing or shorter than four characters are replaced by the name built from
			// the stored suffix.
			if (sLastDeviceName == null || sLastDeviceName.length() < 4) {
				sLastDeviceName = getDefaultDeviceName() ;
			}
			
			// The state is set to connecting before the asynchronous connect, so a second call
			// right away returns true from the check above.
			sConnectionState = STATE_CONNECTING ;
			DebugLog.info(LOG_TAG, "connectBleDevice 111");
			if (sBleHandler == null) {
				if (mActivity != null) {
					sBleHandler = new Handler(mActivity.getMainLooper());
				} else {
					sBleHandler = new Handler(this.getMainLooper());
				}
			}
			DebugLog.info(LOG_TAG, "connectBleDevice 222");
			
			// With an activity attached, the connect runs later on the UI thread. The address and
			// preferences below are saved before that connect happens.
			sleepQuietly(500);
			if (mActivity != null) {
				mActivity.runOnUiThread(mConnectRunnable);
			} else {
				connectDeviceGatt();
			}

			DebugLog.debugInfo(LOG_TAG, "Trying to create a new connection, devname " + sLastDeviceName + " , addr " + address) ;
			sDeviceAddress = address;
			// The address is saved under the device name and again under the stored suffix, so
			// either key finds it.
			PreferenceHelper.getInstance().saveBleDeviceAddress(sLastDeviceName, sDeviceAddress) ;
			String strTmp = PreferenceHelper.getInstance().getClingIdSuffix();
			if (strTmp != null) {
				PreferenceHelper.getInstance().saveBleDeviceAddress(strTmp, sDeviceAddress) ;
			}

			return true;
		}
	}

	private Runnable mConnectRunnable = new Runnable() {
		@Override
		public void run() {
			connectDeviceGatt();
		}
	};

	/**
	 * autoConnect is false, so the stack makes one direct connection attempt. On Marshmallow and
	 * later the LE transport is forced.
	 */
	private void connectDeviceGatt() {
        DebugLog.debugInfo(LOG_TAG, "connect device handler");
		if (sBluetoothDevice != null) {
			Context context = null;
			if (mActivity != null) {
				context = mActivity;
			} else {
				context = this;
			}

			if (NotificationUtils.isMarshmallowOrLater()) {
				sBluetoothGatt = sBluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			} else {
				sBluetoothGatt = sBluetoothDevice.connectGatt(context, false, mGattCallback);
			}

			// Counts GATT clients opened. closeGatt decrements it, and values outside 0..6 are
			// logged as errors.
			mConnectedGattCount++;
			logConnectedCount();
		}
	}

	/**
	 * Downloads of the ephemeris type are not included here.
	 */
	protected boolean isDownloading() {
		boolean bRetval = false;

		if (sFirmwareDownloading || sFileDownloading) {
			bRetval = true;
		}

		return bRetval;
	}

	public boolean isEphemerisDownloadingNow() {
		return sEphemerisDownloading;
	}

	/**
	 * True while a low-power request is waiting. requestConnectionPriority refuses LOW_POWER
	 * unless this is set, so the runnable clears it only after it has made the call.
	 */
	private static boolean sLowPowerRequested = false;
	private static Runnable sLowPowerRunnable = null;
	/**
	 * Only one request can wait at a time: later calls are ignored until the runnable runs or
	 * requestHighConnectionPriority cancels it. delay is in milliseconds.
	 */
	protected void requestLowPowerConnection(long delay) {
		if (sBleHandler != null && !sLowPowerRequested) {
			sLowPowerRequested = true;

			DebugLog.debugInfo(LOG_TAG, "try to request requestConnectionPriority low power");
			if (sLowPowerRunnable != null) {
				sBleHandler.removeCallbacks(sLowPowerRunnable);
			}
			sLowPowerRunnable = new Runnable() {
				@Override
				public void run() {
					DebugLog.debugInfo(LOG_TAG, "postConnectionRequest runnable entered");
					if (isBleConnected() && sLowPowerRequested) {
						requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
						sLowPowerRequested = false;
					} else {
						DebugLog.debugInfo(LOG_TAG, "mbRequestLowPowerSubmitted = false");
					}
				}
			};
			sBleHandler.postDelayed(sLowPowerRunnable, delay);
		}
	}

	protected void requestHighConnectionPriority() {
		DebugLog.debugInfo(LOG_TAG, "requestHighConnectionPriority entered");
		if (sLowPowerRequested && sBleHandler != null && sLowPowerRunnable != null) {
			sBleHandler.removeCallbacks(sLowPowerRunnable);
		}
		sLowPowerRequested = false;
		requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
	}

	/**
	 * The last priority the stack accepted, or -1 before any. A repeated non-HIGH request for this
	 * value is skipped.
	 */
	private static int sCurrentPriority = -1;
	/**
	 * Only Android 5.0+ support this function.
	 * Request a change to the connection priority
	 * @param connectionPriority Request a specific connection priority. Must be one of
	 *   {@link BluetoothGatt#CONNECTION_PRIORITY_BALANCED},
	 *   {@link BluetoothGatt#CONNECTION_PRIORITY_HIGH} or
	 *   {@link BluetoothGatt#CONNECTION_PRIORITY_LOW_POWER}
	 */
	public void requestConnectionPriority(int connectionPriority) {
		// Accepts only values 0 to 2, and only on the two phone types that ClingUtils recognises.
		// On any other phone this does nothing.
		if ((connectionPriority < 0 || connectionPriority > 2) ||
				(!ClingUtils.isPhoneTypeOne() && !ClingUtils.isPhoneTypeTwo())) {
			return;
		}
		DebugLog.debugInfo(LOG_TAG, "got phone model: " + DeviceModel.getModel());
		if (NotificationUtils.isLollipopOrLater() && DeviceModel.isLegacyDevice()) {
			// HIGH is always sent again, and other priorities only when they differ from the last
			// accepted one.
			if (sBluetoothGatt != null &&
					(sCurrentPriority != connectionPriority || connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
				DebugLog.debugInfo(LOG_TAG, "requestConnectionPriority: " + sLowPowerRequested + ", request priority: " + connectionPriority);
				if (!sLowPowerRequested && connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
					DebugLog.debugInfo(LOG_TAG, "cancel requestConnectionPriority for low power");
					return;
				}
				if (isDownloading() && connectionPriority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER) {
					DebugLog.debugInfo(LOG_TAG, "cancel requestConnectionPriority for low power in file download mode: file: " + sFileDownloading + ", firm: " + sFirmwareDownloading);
					return;
				}
				DebugLog.debugInfo(LOG_TAG, "try to requestConnectionPriority: %d", connectionPriority);
				boolean result = sBluetoothGatt.requestConnectionPriority(connectionPriority);
				// The cached priority only changes when the stack accepts the request.
				if (result) {
					sCurrentPriority = connectionPriority;
					DebugLog.debugInfo(LOG_TAG, "requestConnectionPriority submitted: %d", connectionPriority);
				}
			}
		}
	}

	/**
	 * Runs the local teardown directly through onDisconnectComplete, which closes the GATT client
	 * and schedules a reconnect scan.
	 */
	protected void disconnectGatt() {
		DebugLog.debugInfo(LOG_TAG, "Disconnect Gatt: connection state: %d", sConnectionState);
		if (sBluetoothGatt != null) {
			onDisconnectComplete();
		}
	}
	
	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
	 */
	public void disconnectBleDevice() {
		// Only acts when getConnectionState reports connected. In every other state the call does
		// nothing.
		synchronized (sConnectLock) {
			DebugLog.debugInfo(LOG_TAG, "disconnectBleDevice() entered.");
			// beforeDisconnect runs before the adapter and GATT checks, so the subclass hook can
			// run even when teardown then returns early.
			if (STATE_CONNECTED == getConnectionState()) {
				beforeDisconnect();
				if (sBluetoothAdapter == null) {
					DebugLog.warn(LOG_TAG, "BluetoothAdapter not initialized, adapter " + sBluetoothAdapter);
					return;
				}
				if (sBluetoothGatt == null) {
					DebugLog.warn(LOG_TAG, "gatt is null: " + sBluetoothGatt);
					return;
				}

				disconnectGatt();
				// After the teardown, a state the system still reports as connected is marked
				// disconnecting. Otherwise a reconnect scan starts if the client was closed.
				if (STATE_CONNECTED != getConnectionState()) {
					if (BluetoothProfile.STATE_DISCONNECTED != sConnectionState) {
						sConnectionState = STATE_DISCONNECTING;
					}
					
					// start scanning again once the gatt is closed
					if (sBluetoothGatt == null) {
						startReconnectingThread();
					}
				} else {
					sConnectionState = STATE_DISCONNECTING;
				}
			}
		}
	}
	
	/**
	 * Locks on sDisconnectPending so a forced-disconnect timer and a real teardown do not run
	 * together. The connection model's connect timestamp is cleared, so later status records do
	 * nothing until the next connect.
	 */
	private void onDisconnectComplete() {
		synchronized (sDisconnectPending) {
			sDisconnectPending = false;
			sDiscoverStarted = false ;
			// The disconnect counter in preferences rises on every teardown, whichever path
			// started it.
			PreferenceHelper.getInstance().incrementDisconnectCount();
			mConnectCount--;
			DebugLog.debugInfo(LOG_TAG, "(dis)connect times = " + mConnectCount);

			recordConnectionStatus(BluetoothGatt.GATT_SUCCESS, true);
			sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			sServicesDiscovered = false;
			
			onClingBleDisconnected();
		}
	}

	public boolean isBleStateOn() {
		boolean result = false;
		if (sBluetoothAdapter != null && sBluetoothAdapter.isEnabled()) {
			result = true;
		}
		return result;
	}

	/**
	 * Called by disconnectBleDevice while the link is still connected, before anything is torn
	 * down.
	 */
	abstract void beforeDisconnect() ;
	
	/**
	 * After using a given BLE device, the app must call this method to ensure resources are released properly.
	 */
	protected void closeGatt() {
		DebugLog.debugInfo(LOG_TAG, "closeGatt() now");
		if (sBluetoothGatt == null) {
			return;
		}

		// The count is only decremented when close does not throw. The field is cleared in both
		// cases, so the next connectBleDevice can open a new client.
		synchronized (sBluetoothGatt) {
			try {
				sBluetoothGatt.close();
				mConnectedGattCount--;
				logConnectedCount();
			} catch(Exception ex) {
				ex.printStackTrace() ;
			}
			sBluetoothGatt = null;
		}
	}
	
	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic The characteristic to read from.
	 */
	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		// The result comes back asynchronously through onCharacteristicRead and then
		// onCharacteristicData. A request the stack refuses is only logged.
		if (sBluetoothAdapter == null || sBluetoothGatt == null) {
			DebugLog.warn(LOG_TAG, "readCharacteristic: BluetoothAdapter not initialized");
			return;
		}

		boolean bRetVal = sBluetoothGatt.readCharacteristic(characteristic);
		if (!bRetVal) {
			DebugLog.warn(LOG_TAG, String.format("readCharacteristic()[%s] failed, prop=0x%x.", 
					characteristic.getUuid().toString(), characteristic.getProperties()));
		}
	}

	/**
	 * Each readRxN does nothing until service discovery has cached that characteristic.
	 */
	public void readRx0() {
		if (sRx0Characteristic == null) {
			return;
		}
		readCharacteristic(sRx0Characteristic);
	}

	public void readRx1() {
		if (sRx1Characteristic == null) {
			return;
		}
		readCharacteristic(sRx1Characteristic);
	}

	public void readRx2() {
		if (sRx2Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Rx2 characteristic not initialized");
			return;
		}
		readCharacteristic(sRx2Characteristic);
	}

	public void readRx3() {
		if (sRx3Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Rx3 characteristic not initialized");
			return;
		}
		readCharacteristic(sRx3Characteristic);
	}
	
	/**
	 * nLength is only checked against 2, and the whole array is queued. Each call then hands the
	 * head of the queue to bleSendNextPacket at once, without waiting for an earlier write to be
	 * confirmed.
	 */
	public boolean sendPackets(byte[] data, int nLength) {
		if (nLength < 2) {
			return false ;
		}
		
		mSendQueue.add(data);
				
		bleSendNextPacket() ;
		
		return true ;
	}

	/**
	 * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
	 * @param characteristic the characteristic to write.
	 */
	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		// Gives up without a log line when Bluetooth or the GATT client is missing. Completion
		// comes back through onCharacteristicWrite.
		if (sBluetoothAdapter == null || sBluetoothGatt == null) {
			DebugLog.warn(LOG_TAG, "writeCharacteristic: BluetoothAdapter not initialized");
			return;
		}

		if (characteristic == null) {
			DebugLog.warn(LOG_TAG, "characteristic is null");
			return;
		}
		// Tx2 keeps the write type chosen in writeTx2. Every other characteristic is reset to
		// acknowledged writes before each write.
		if (!characteristic.equals(sTx2Characteristic)) {
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}

		byte[] byArrValue = characteristic.getValue();
		
		// The log line reads bytes 0 to 4 of the value, so a value shorter than five bytes throws
		// here. Payloads from bleSendPacketData are 20 bytes.
		DebugLog.debugInfo(LOG_TAG, "msg num: %x, pid:%d, length:%d", byArrValue[0], byArrValue[4], (byArrValue[1] << 16) + (byArrValue[2] << 8) + byArrValue[3]);
		DebugLog.dumpBytes(LOG_TAG, byArrValue);

		if (sBluetoothGatt != null) {
			if (AppContext.getInstance().debugMode) {
				sLastWriteTimestamp = TimeUtils.nowMillis();
			}
			sBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/**
	 * Counts Tx2 writes during downloads where the characteristic supports no-response writes,
	 * whichever write type was then chosen.
	 */
	protected static int sWriteNoResponseCount = 0 ;
	
	/**
	 * Consulted only by writeTx2, during a download, when Tx2 supports writes without response.
	 */
	abstract protected boolean useWriteWithoutResponse();

	public void writeTx0(final byte [] value) {
		if (sTx0Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Tx0 characteristic not initialized");
			return;
		}
		sTx0Characteristic.setValue(value);
		writeCharacteristic(sTx0Characteristic);
	}

	public void writeTx1(final byte [] value) {
		if (sTx1Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Tx1 characteristic not initialized");
			return;
		}
		sTx1Characteristic.setValue(value);
		writeCharacteristic(sTx1Characteristic);
	}

	/**
	 * Outside downloads the write type is not touched here, so Tx2 keeps the type its last write
	 * used.
	 */
	public void writeTx2(final byte [] value) {
		if (sTx2Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Tx2 characteristic not initialized");
			return;
		}
		sTx2Characteristic.setValue(value);
		boolean bNoResp = false ;
		if (isDownloading()) {
			if ((sTx2Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
				sTx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			} else {
				sWriteNoResponseCount++ ;
				
				if (useWriteWithoutResponse()) {
					sTx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					bNoResp = true;
				} else {
					sTx2Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					bNoResp = false;
				}
			}
		}
		
		if (bNoResp) {
			DebugLog.debugInfo(LOG_TAG, "using WO mode on " + sTx2Characteristic.getUuid() + ", no " + sWriteNoResponseCount) ;
		} else {
			DebugLog.debugInfo(LOG_TAG, "using WR mode on " + sTx2Characteristic.getUuid() + ", no " + sWriteNoResponseCount) ;
		}
		writeCharacteristic(sTx2Characteristic);
	}

	public void writeTx3(final byte [] value) {
		if (sTx3Characteristic == null) {
			DebugLog.debugInfo(LOG_TAG, "Tx3 characteristic not initialized");
			return;
		}
		sTx3Characteristic.setValue(value);
		writeCharacteristic(sTx3Characteristic);
	}
	
	/**
	 * Returns 0 to 3 for the four known prefixes, or -1 for a packet shorter than two bytes or an
	 * unknown prefix.
	 */
	private int getTxChannel(byte [] data) {
		if (data.length < 2) {
			DebugLog.error(LOG_TAG, String.format("invalid Packet, length=%d", data.length));
			return -1;
		}

		// %02X prints a Byte as an unsigned pair of upper-case hex digits. Bytes 0x1A and 0xB2
		// give "1AB2", which is compared with the prefixes ignoring case.
		String packetUuid = String.format("%02X%02X", data[0], data[1]);
		int nChannel = -1 ;
		
		if (0 == packetUuid.compareToIgnoreCase(BleUuidConstants.PREFIX_0)) {
			nChannel = 0 ;
		}
		else if (0 == packetUuid.compareToIgnoreCase(BleUuidConstants.PREFIX_1)) {
			nChannel = 1 ;
		}
		else if (0 == packetUuid.compareToIgnoreCase(BleUuidConstants.PREFIX_2)) {
			nChannel = 2 ;
		}
		else if (0 == packetUuid.compareToIgnoreCase(BleUuidConstants.PREFIX_3)) {
			nChannel = 3 ;
		} else {
			 DebugLog.error(LOG_TAG, String.format("invalid UUID: %02X%02X", data[0], data[1]));
		}
		
		return nChannel ;
	}

	/**
	 * Returns true once a writeTxN was called, even if that characteristic was not cached and
	 * nothing went out. Returns false for an unknown prefix or a link not cached as connected.
	 */
	public boolean bleSendPacketData(byte [] data)  
	{
		// A null packet counts as acknowledged, so the next queued packet is tried at once.
		if (data == null) {
			// ignoring this packet ACK since data is NULL 
			sSendPacketState.sent = true ;
			bleSendNextPacket() ;
			
			return false;
		}
		
		if (sConnectionState != BluetoothProfile.STATE_CONNECTED) {
			return false ;
		}
		
		boolean bCharacteristicSent = false;
		byte [] payload = new byte[mTxChunkSize];

		// Bytes 0 and 1 select the channel, and bytes 2 to 21 become the 20-byte payload.
		System.arraycopy(data, 2, payload, 0, mTxChunkSize);
		int nChannel = getTxChannel(data) ;
		DebugLog.debugInfo(LOG_TAG, "send packet on char: " + nChannel)  ;
		DebugLog.dumpBytes(LOG_TAG, data);
		if (nChannel == 0) {
			writeTx0(payload);
			bCharacteristicSent = true;
		} else if (nChannel == 1) {
			writeTx1(payload);
			bCharacteristicSent = true;
		} else if (nChannel == 2) {
			writeTx2(payload);
			bCharacteristicSent = true;
		} else if (nChannel == 3) {
			writeTx3(payload);
			bCharacteristicSent = true;
		}
		
		return bCharacteristicSent ;
	}
	
	/**
	 * Sends one packet from the head of the queue, and the head is removed before the send, so a
	 * failed packet is dropped. Example: three packets queued while disconnected each fail, the
	 * recursion empties the queue, and all three are lost.
	 */
	public void bleSendNextPacket() {
		if (mSendQueue != null && mSendQueue.size() > 0) {
			if (sSendPacketState == null) {
				sSendPacketState = new SEND_PACKET_STATE() ;
			}
			
			// The buffer is allocated once and kept across packets until packetSentConfirmed or a
			// connection callback clears the state.
			if (sSendPacketState.data == null) {
				sSendPacketState.data = new byte[22] ;
			}
			
			// The 22-byte buffer is reused for every packet. A queue entry longer than 22 bytes
			// throws here. A shorter one is padded with zeros, as bytes 2..21 are sent regardless.
			java.util.Arrays.fill(sSendPacketState.data, (byte) 0);
			System.arraycopy(mSendQueue.get(0), 0, sSendPacketState.data, 0, mSendQueue.get(0).length) ;
			sSendPacketState.sendTime = TimeUtils.nowMillis() ;
			sSendPacketState.sent = false ;
			
			// Removing the array which is been retrieved
			mSendQueue.remove(0) ;
			
			// move on to the next packet if this one was not sent
			if (!bleSendPacketData(sSendPacketState.data)) {
				// Recursion depth grows with the number of packets that fail in a row.
				if (mSendQueue.size() > 0) {
					DebugLog.debugInfo(LOG_TAG, String.format("** Send next packet: %d", mSendQueue.size())) ;
					
					bleSendNextPacket() ;
				}
			}
		}
	}
	
	/**
	 * Returns true when nothing is in flight, or when the in-flight write was acknowledged, which
	 * also clears it. Returns false while waiting for onCharacteristicWrite.
	 */
	public boolean packetSentConfirmed() {
		boolean bRetVal = false;
		
		if (sSendPacketState != null) {
			if (sSendPacketState.sent) {
				sSendPacketState = null ;
				bRetVal = true ;
			} else {
				bRetVal = false;
			}
		} else {
			bRetVal = true;
		}
		
		return bRetVal;
	}

	private final int mMaxWriteTime = 10000000;
	/**
	 * Posted for 5 s before each descriptor write. If onDescriptorWrite does not cancel it in
	 * time, the device is disconnected.
	 */
	Runnable mDescriptorTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			DebugLog.debugInfo(LOG_TAG, "Descriptor write timeout!");
			
			if (sBluetoothGatt != null) {
				disconnectBleDevice() ;
			}
		}
	};
	
	/**
	 * The timeout is posted even when the stack refuses the write, so a refused write still leads
	 * to a disconnect 5 s later.
	 */
	private boolean writeDescriptorNow(BluetoothGattDescriptor gattDescriptor) {
		if (gattDescriptor != null) {
			
			DebugLog.debugInfo(LOG_TAG, "perfrom writing descriptor: " + gattDescriptor.getCharacteristic().getUuid());
			sDescriptorHandler.postDelayed(mDescriptorTimeoutRunnable, 5000);

			return sBluetoothGatt.writeDescriptor(gattDescriptor);
		}
		return false;
	}
	
	/**
	 * The head of the queue is always the write in flight. A new entry is only written at once
	 * when it is the only one; otherwise true means it was queued and onDescriptorWrite will start
	 * it.
	 */
	public boolean writeGattDescriptor(BluetoothGattDescriptor gattDescriptor) {
		DebugLog.debugInfo(LOG_TAG, "add write descriptor queue: " + gattDescriptor.getCharacteristic().getUuid());
		mDescriptorQueue.add(gattDescriptor);
		if (mDescriptorQueue.size() == 1) {
			boolean bRetVal = writeDescriptorNow(gattDescriptor) ;
			return bRetVal;
		}
		return true;
	}
	
	/**
	 * Enables or disables notification on a give characteristic.
	 * 
	 * @param characteristic Characteristic to act on.
	 * @param enabled If true, enable notification.  False otherwise.
	 */
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		// For Tx characteristics this only changes the local notification flag, and no descriptor
		// is written.
		if (sBluetoothAdapter == null || sBluetoothGatt == null) {
			DebugLog.warn(LOG_TAG, "setCharacteristicNotification: BluetoothAdapter not initialized");
			return;
		}
		
		final UUID uuid = characteristic.getUuid();
		
		DebugLog.debugInfo(LOG_TAG, String.format("setCharacteristicNotification() char: %s", characteristic.getUuid().toString()));
		sBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		if (0 == characteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX0) ||
			0 == characteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX1) ||
			0 == characteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX2) ||
			0 == characteristic.getUuid().toString().compareToIgnoreCase(BleUuidConstants.TX3)) {
			// do not enable notification for transmit channel
		}
		else {
			// CCC_DESCRIPTOR is looked up on each non-Tx characteristic. Without it there is no
			// descriptor write, and only a warning is logged.
			final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuidConstants.CCC_DESCRIPTOR));
			if (descriptor != null) {
				DebugLog.debugInfo(LOG_TAG, "descriptor permissions: " + descriptor.getPermissions());
				if(descriptor.getValue() != null){
					DebugLog.dumpBytes(LOG_TAG, descriptor.getValue());
				}
				// The enable value is written whatever enabled is. Only Rx0 to Rx3 descriptors are
				// queued; for other non-Tx characteristics bRetVal stays false and the failure
				// message is logged.
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				boolean bRetVal = false ;
				if (UUID_RX0.equals(uuid) || UUID_RX1.equals(uuid) || UUID_RX2.equals(uuid) || UUID_RX3.equals(uuid)) {
					bRetVal = writeGattDescriptor(descriptor);
				}
				else if (UUID_TX0.equals(uuid) || UUID_TX1.equals(uuid) || UUID_TX2.equals(uuid) || UUID_TX3.equals(uuid)) {
					
				}
				
				if (!bRetVal) {
					DebugLog.debugInfo(LOG_TAG, String.format("Write char[%s] desc[%s] failed.", 
							characteristic.getUuid().toString(), descriptor.getUuid().toString()));
				}
				
			} else {
				DebugLog.warn(LOG_TAG, "descriptor not found:" + BleUuidConstants.CCC_DESCRIPTOR);
			}
		}
	}

	protected void onDeviceFound() { }

	/**
	 * Runs on sScanHandler when a scan period ends. Because restartBluetoothScan calls
	 * scanLeDevice, which posts this runnable again, scanning repeats in 60 s periods while
	 * syncing, marked active and not connected.
	 */
	private Runnable mRestartScanRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (sScanActive) {
				DebugLog.debugInfo(LOG_TAG, "restart bt scan: " + sScanActive) ;
				if (sScanActive) {
					restartBluetoothScan();
				} else {
					stopLeScanDevice() ;
				}
			}
		}
	} ;
	
	/**
	 * Raised on each scan start and lowered on each stop. scanLeDevice stops first whenever this
	 * is above zero.
	 */
	private static int sScanCount = 0;

	/**
	 * Runs on a new thread for each scanLeDevice call, so the scan start does not run on the
	 * caller's thread.
	 */
	private Runnable mScanRunnable = new Runnable() {
		@Override
		public void run() {
			if (sBluetoothAdapter != null) {
				 if (NotificationUtils.isLollipopOrLater()) {
					 startBleScan();
				 } else {
					 sBluetoothAdapter.startLeScan(mLeScanCallback);
					 sScanCount++;
					 DebugLog.debugInfo(LOG_TAG, "scan times: " + sScanCount);
				 }
			}
		}
	};

	private void startBleScan() {
		if (NotificationUtils.isLollipopOrLater()) {
			if (sBluetoothAdapter == null && sBluetoothManager == null) {
				sBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			}
			if (sBluetoothManager != null) {
				sBluetoothAdapter = sBluetoothManager.getAdapter();
			}

			if (sBluetoothAdapter != null) {
				if (sBluetoothAdapter.getBluetoothLeScanner() != null) {
					List<ScanFilter> filters = new ArrayList<>();
					// Only devices advertising the service UUID are reported on Lollipop and
					// later. The older startLeScan path reports every device, and handleScanResult
					// filters them by name.
					ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();// build scansettings
					String strServiceUUID = BleUuidConstants.CLING_SERVICE.toLowerCase() ;
					DebugLog.debugInfo(LOG_TAG, "scan for cling service " + strServiceUUID);
					ScanFilter.Builder builder = new ScanFilter.Builder();
					builder.setServiceUuid(ParcelUuid.fromString(strServiceUUID));
					ScanFilter scanFilter = builder.build();// build scanfilter
					filters.add(scanFilter);// add scanfilter
					sBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
					sScanCount++;
					DebugLog.debugInfo(LOG_TAG, "scan times: " + sScanCount);
				}
			}
		}
	}
	
	public void scanLeDevice(final long timeoutMs) {
		scanLeDevice(timeoutMs, false);
	}

	/**
	 * Order: the power check, the connected check unless forced, a bonded-device pass, a guard
	 * against a second scan, a stop of any earlier scan, the timeout, and then the scan start on a
	 * new thread.
	 */
	public void scanLeDevice(final long timeoutMs, boolean bForce) {
		if (!AppContext.getInstance().initialized) {
			DebugLog.debugInfo(LOG_TAG, "scanLeDevice: ble not power on");
			return;
		}

		if (!bForce && getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
			DebugLog.debugInfo(LOG_TAG, "scanLeDevice: device is connected");
			return;
		}

		// A bonded bound device may be connected here before any scan begins.
		startBleScanBondedInternal();

		// mScanning is static, so only one scan runs across all instances.
		if (mScanning == true) {
			DebugLog.debugInfo(LOG_TAG, "scanLeDevice: still scanning");
			return;
		}

		if (sScanCount > 0) {
			try {
				stopLeScanDevice();
				sleepQuietly(1000) ;
			} catch(Exception ex) {

			}
		}

		// A timeout of 0 or below becomes 60000 ms. Example: scanLeDevice(0) restarts or stops the
		// scan after 60 s.
		long timeout = timeoutMs <= 0 ? 60000 : timeoutMs;
		DebugLog.debugInfo(LOG_TAG, "Start scan for " + (timeout/1000) + " seconds");
		sScanHandler.postDelayed(mRestartScanRunnable, timeout);
		// mScanning is set before the scan actually starts on the new thread, so a call that
		// arrives in between is told a scan is still running.
		mScanning = true;

		new Thread(mScanRunnable).start();
	}

	/**
	 * Clears the remembered name and address, so a scan result can no longer match by last name.
	 * startReconnectingThread will rebuild the name from the stored suffix if one exists.
	 */
	public void stopAutoConnecting() {
		DebugLog.debugInfo(LOG_TAG, "stopAutoConnecting entered.");
		sLastDeviceName = null;
		sDeviceAddress = null;
	}

	/**
	 * Does nothing unless a scan is marked running. The pending restart is cancelled even when the
	 * scanner could not be reached and mScanning stays true.
	 */
	public void stopLeScanDevice() {
		if (mScanning) {
			DebugLog.debugInfo(LOG_TAG, "stop scan now");
			if (sBluetoothAdapter != null && mLeScanCallback != null) {
				 if (NotificationUtils.isLollipopOrLater()) {
					 if (sBluetoothAdapter != null) {
						 BluetoothLeScanner oScanner = sBluetoothAdapter.getBluetoothLeScanner();
						 if (oScanner != null) {
							 oScanner.stopScan(mScanCallback);
							 mScanning = false;
							 sScanCount--;
						 }
					 }
				 } else {
					 sBluetoothAdapter.stopLeScan(mLeScanCallback);
					 mScanning = false;
					 sScanCount--;
				 }
			}
			DebugLog.debugInfo(LOG_TAG, "scan times: " + sScanCount);
			if (sScanHandler != null && 
					mRestartScanRunnable != null) {
				try {
					sScanHandler.removeCallbacks(mRestartScanRunnable);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Also forgets the last device name, so the next reconnect scan uses the name built from the
	 * stored suffix.
	 */
	public void stopDeviceLeScan() {
		DebugLog.debugInfo(LOG_TAG, "stopDeviceLeScan entered.");
		sLastDeviceName = null;
		stopLeScanDevice();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Legacy scan path used before Lollipop, and it sends every result to the same handler as
		// the newer scanner.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			handleScanResult(device, rssi, scanRecord) ;
		}

	};
	
	/**
	 * Walks the whole list without stopping, so when several entries match, the last one is
	 * returned.
	 */
	protected BluetoothDeviceInfo findDeviceInfo(BluetoothDevice bleDevice)
	{
		BluetoothDeviceInfo retVal = null;

		synchronized(mFoundDeviceInfo) {
			if (mFoundDeviceInfo != null) {
				for (BluetoothDeviceInfo info: mFoundDeviceInfo)
				{
					if (info.isDeviceMatched(bleDevice))
					{
						retVal = info;
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * Synchronized on the service instance as well as on the list inside findDeviceInfo.
	 */
	protected synchronized boolean isDeviceFound(final BluetoothDevice bleDevice)
	{
		Boolean bFound = false ;
		
		if (findDeviceInfo(bleDevice) != null) {
			bFound = true ;
		}
		
		return bFound ;
	}
	/**
	 * For each bonded device, a name matching the bound suffix starts a connect, any named
	 * device's address is saved, and names with the prefix join the found list with RSSI 0.
	 * Nothing happens when the prefix is empty.
	 */
	protected void startBleScanBondedInternal()
	{
		if (sBluetoothAdapter != null) {
			// search bonded
			Set<BluetoothDevice> pairedDevices = sBluetoothAdapter.getBondedDevices();
			if (pairedDevices != null && pairedDevices.size() > 0) {
				String strDeviceNamePrefix = ClingUtils.getDeviceNamePrefix() ;
				if (strDeviceNamePrefix == null || strDeviceNamePrefix.length() <= 0) {
					return ;
				}

				DebugLog.debugInfo(LOG_TAG, "found bonded device");
				for (BluetoothDevice dev : pairedDevices) {
					DebugLog.debugInfo(LOG_TAG, "bonded device: " + dev.getName());
					if (dev != null) {
						String strName = dev.getName();
						DebugLog.debugInfo(LOG_TAG, "got paired device: " + strName) ;
						
						// auto connect to the bound device
						if (isBoundDeviceName(strName) &&
                                sBluetoothManager != null) {
							// connectBleDevice returns at once when a connection already exists or
							// is in progress, so repeated passes do not open a second link.
							DebugLog.debugInfo(LOG_TAG, "connecting paired device: " + strName) ;
							String strAddr = dev.getAddress();
                            if (!TextUtils.isEmpty(strAddr))
                            {
                                connectBleDevice(strAddr) ;
                            }
						}
						
						
						if (strName != null &&
							strName.length() > 0) {
							PreferenceHelper.getInstance().saveBleDeviceAddress(strName, dev.getAddress());
						
							if (strName.startsWith(strDeviceNamePrefix)) {

								addOrUpdateFoundDevice(dev, 0, null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive name match, returning the first entry that matches. It does not lock
	 * the list.
	 */
	private BluetoothDevice findDeviceByName(String name) {
		BluetoothDevice device = null;
		if (mFoundDeviceInfo != null && name != null) {
			
			for(BluetoothDeviceInfo info: mFoundDeviceInfo){ 
				if (info.getMstrDevName() != null && info.getMstrDevName().equals(name)) {
					device = info.getmBleDevice();
					break ;
				}
			}
			
		}
		return device;
	}

	protected String getAddressByName(String strDevName) {
		String retVal = null;
		BluetoothDevice device = findDeviceByName(strDevName);
		if (device != null) {
			retVal = device.getAddress();
		}
		return retVal;
	}

	/**
	 * Every matching entry gets the new RSSI. Only when none matches is a new entry added, named
	 * by the device or by the advertised local name.
	 */
	private synchronized void addOrUpdateFoundDevice(final BluetoothDevice bleDevice, final int rssi, final byte[] scanCode) {
	
		// check if device is already in list
		boolean bDeviceExists = false ;
		
		synchronized(mFoundDeviceInfo) {
			if (mFoundDeviceInfo != null) {
				for (BluetoothDeviceInfo info: mFoundDeviceInfo)
				{
					if (info.isDeviceMatched(bleDevice))
					{
						info.setmRssi(rssi);
						bDeviceExists = true ;
					}
				}

				if (!bDeviceExists) {
					String strDevName = null ;
					BluetoothDeviceInfo info = new BluetoothDeviceInfo();
					
					strDevName = bleDevice.getName();
					
					// take the name from the scan record when the device reports none
					if (scanCode != null &&
							strDevName == null) {
						AdvertisementParser.ParsedAdvertisement adv = AdvertisementParser.parse(scanCode);
						
			            if (adv != null) {
			            	strDevName = adv.getLocalName() ;
			            }
					}
					
					info.setMstrDevName(strDevName) ;
					info.setmBleDevice(bleDevice);
					info.setmRssi(rssi);
					info.setArrScancode(scanCode);
					mFoundDeviceInfo.add(info);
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
	 * Adds an entry for the current device without checking for an existing one, so each call
	 * while connected adds another entry.
	 */
	public void addConnectedDeviceInFoundList() {
		if (sBluetoothGatt != null) {
			if (mFoundDeviceInfo == null) 
			{
				mFoundDeviceInfo = new ArrayList<BluetoothDeviceInfo>() ;
			}
			
			if (isBleConnected() && 
				sBluetoothGatt != null) {
				// add connected device to list
				BluetoothDeviceInfo info = new BluetoothDeviceInfo();
				// Falls back to AppContext.lastDeviceName when the connected device reports no
				// name.
				String strDevName = sBluetoothDevice.getName();
				if (strDevName == null || strDevName.length() <= 0) {
					AppContext oContext = AppContext.getInstance();
					strDevName = oContext.lastDeviceName ;
				}
				info.setMstrDevName(strDevName) ;
				info.setmBleDevice(sBluetoothDevice);
				info.setmRssi(0);
				
				mFoundDeviceInfo.add(info);
			}
		}
	}
	
	public void readRemoteRssi() {
		if (sBluetoothGatt != null) {
			sBluetoothGatt.readRemoteRssi(); 
		}
	}

	/**
	 * The return value is ignored. updateAddress returns the abbreviated address stored in
	 * PreferenceHelper instead.
	 */
	abstract protected String reverseGeocode(double lat, double lng) ;
	
	private String updateAddress(double lat, double lng, boolean bForce) {
		String strRetVal = null;
		PreferenceHelper oHelper = PreferenceHelper.getInstance();
				
		// Geocodes on a forced call when the stored address is not dirty, or after a move of more
		// than 0.01 degrees. Example: stored latitude 10.000 and new 10.015 differ by 0.015, so
		// the stored point moves and geocoding runs.
		if ((bForce && !oHelper.isLastAddressDirty()) || 
				Math.abs(lat-mLatitude) > 0.01 ||
				Math.abs(lng-mLongitude) > 0.01) {
			mLatitude  = lat;
			mLongitude = lng;
			
			try {
				reverseGeocode(lat, lng);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The stored address is returned whether or not geocoding ran or failed.
		strRetVal = PreferenceHelper.getInstance().getLastAbbrAddress();
		
		return strRetVal;
	}
	
	/**
	 * Splits the open alarm record. Example: a record starting at 1000 with now 1300 is saved with
	 * duration 300, then a new segment starting at 1300 with duration 0 is inserted at the current
	 * location.
	 */
	private void updateAlarmDuration() {
		ClingDatabase oDB = ClingDatabase.getInstance() ;
		ClingBleAlarmConnectionModel oTemp = oDB.getNextBleAlarm(sSessionStartTime) ;
		if (oTemp != null) {
			PreferenceHelper oHelper = PreferenceHelper.getInstance() ;
			// output result
			long lNow = TimeUtils.nowSeconds() ;
			if (oTemp.mlTimeStamp < lNow) {
				// store the finished part
				oTemp.mlDuration = lNow - oTemp.mlTimeStamp ;
				oDB.insertBleAlarm(oDB.getWritableDatabase(), oTemp) ;
				
				// start a new one from now
				oTemp.mdLat = oHelper.getLastUserLatitude() ;
				oTemp.mdLng = oHelper.getLastUserLongitude() ;
				oTemp.mstrAddress = updateAddress(oTemp.mdLat, oTemp.mdLng, true) ;
				oTemp.mlTimeStamp = lNow ;
				oTemp.mlDuration = 0 ;
					
				oDB.insertBleAlarm(oDB.getWritableDatabase(), oTemp) ;
			} 
		}
	}
	
	private void updateAlarmRecord(boolean bConnected, boolean bNotify) {
		ClingDatabase oDB = ClingDatabase.getInstance() ;
		ClingBleAlarmConnectionModel oTemp = oDB.getNextBleAlarm(sSessionStartTime) ;
		if (oTemp != null) {
			// Only a record whose connected flag equals bConnected is closed, so a connect only
			// closes a disconnected record and the other way round.
			if (bConnected != oTemp.mbConnected) {
				return ;
			}
			
			if (TextUtils.isEmpty(oTemp.mstrAddress)) {
				oTemp.mstrAddress = updateAddress(oTemp.mdLat, oTemp.mdLng, true) ;
			}
			
			// output result
			oTemp.mlDuration = TimeUtils.nowSeconds() - oTemp.mlTimeStamp ;
			oDB.insertBleAlarmRecord(oDB.getWritableDatabase(), oTemp, false) ;
			
			// The session start time in AppContext follows the record just written.
			AppContext.getInstance().startTime = oTemp.mlTimeStamp ;
			// notify listener
			if (bNotify) {
				onAlarmRecordSaved(oTemp);
			}
		} 
	}
	
	/**
	 * Called from the connected callback and from handleScanResult. recordConnectOnThread acts
	 * only once per connected period.
	 */
	private void startConnectedRecord() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				recordConnectOnThread() ;
			}
			
		}).start() ;
	}
	
	/**
	 * Opens a connected period once: it closes the open disconnected record, restarts the trinket
	 * timer and hands the new connected record to the hook. That record is only passed on here,
	 * not inserted.
	 */
	private void recordConnectOnThread() {
		if (!sDownloadPaused) {
			sDownloadPaused = true ;
			updateAlarmRecord(false, true) ;
			
			sNextCheckTime = TimeUtils.nowSeconds() ;
			
			onAlarmRecordSaved(createAlarmRecord(true));
		}
	}
	
	/**
	 * Ends the connected period: it closes the connected record and reports a new disconnected
	 * record, again without inserting it here.
	 */
	private void endConnectedRecord() {
		if (sDownloadPaused) {
			sDownloadPaused = false ;
			updateAlarmRecord(true, true) ;
			onAlarmRecordSaved(createAlarmRecord(false));
		}
	}
	
	private ClingBleAlarmConnectionModel createAlarmRecord(boolean bConnected) {
		PreferenceHelper oHelper = PreferenceHelper.getInstance();
		ClingBleAlarmConnectionModel oTemp = new ClingBleAlarmConnectionModel() ;
		oTemp.mlTimeStamp = TimeUtils.nowSeconds() ;
		oTemp.mbConnected = bConnected ;
		oTemp.mdLat = oHelper.getLastUserLatitude() ;
		oTemp.mdLng = oHelper.getLastUserLongitude() ;
		oTemp.mstrAddress = updateAddress(oTemp.mdLat, oTemp.mdLng, true) ;
		
		// The id falls back to a fixed label when no device name is known.
		oTemp.mstrClingId = AppContext.getInstance().lastDeviceName ;
		
		if (oTemp.mstrClingId == null) {
			oTemp.mstrClingId = "Cling Device" ;
		}
		
		return oTemp;
	}

	/**
	 * Receives both the closed record and the newly created one, and it can run on the polling
	 * thread or a worker thread.
	 */
	protected void onAlarmRecordSaved(ClingBleAlarmConnectionModel record) { }

	/**
	 * Called after the connected broadcast and connection report, before discovery. Hooks without
	 * an access modifier can only be overridden inside this package.
	 */
	void onConnectionReady() { }

	/**
	 * Called during disconnect while sBluetoothGatt still refers to the old client.
	 */
	void onDisconnectCleanup() { }

	/**
	 * Called on the Bluetooth callback thread after the fourth successful descriptor write once
	 * all characteristics are cached.
	 */
	void onCharacteristicsReady() { }

	protected void onDeviceNameFound(String strDeviceName) { }

	/**
	 * Receives successful reads and every notification, on the Bluetooth callback thread.
	 */
	protected void onCharacteristicData(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) { }

	/**
	 * Filters a scan result by name, records it, and connects when it is the bound device or the
	 * device last tried.
	 */
	private void handleScanResult(final BluetoothDevice bleDevice, final int rssi, final byte[] scanCode){
		String strDeviceName = bleDevice.getName();
		
		// take the name from the scan record when the device reports none
		if (strDeviceName == null) {
			AdvertisementParser.ParsedAdvertisement adv = AdvertisementParser.parse(scanCode);
			
            if (adv != null) {
            	strDeviceName = adv.getLocalName() ;
            }			
		}
		
		// For device types up to CLING_DEVICE_TYPE_ALL, names that are missing or shorter than 5
		// characters are ignored.
		if (ClingUtils.getDeviceType() <= ClingSdk.CLING_DEVICE_TYPE_ALL 
                && (strDeviceName == null
				|| strDeviceName.length() < 5)) {
			// From here on the name is non-null whenever the device type is CLING_DEVICE_TYPE_ALL,
			// so the keyword loop below cannot see null.
			return ;
		}
		
		// check device
		onDeviceNameFound(strDeviceName) ;
		
		// Called for every result that passes the length filter, before the type and prefix
		// checks.
		String strDevicePrefix = ClingUtils.getDeviceNamePrefix(); 
		boolean bFound = false;
		boolean bMainType = false ;
		
		// match the device name against the known model keywords
		if (ClingUtils.getDeviceType() == ClingSdk.CLING_DEVICE_TYPE_ALL)  { 
			// Checks the keyword of each type from WATCH_1 up to but not including ALL. A WATCH_1
			// keyword counts only when the GOGPS keyword is absent.
			for (int i = ClingSdk.CLING_DEVICE_TYPE_WATCH_1; i < ClingSdk.CLING_DEVICE_TYPE_ALL; i++) { 
				if (strDeviceName.contains(ClingUtils.getModelKeyword(i))) { 
					if (i != ClingSdk.CLING_DEVICE_TYPE_WATCH_1) { 
						bFound = true ;
						break ;
					} else if (!strDeviceName.contains(ClingUtils.getModelKeyword(ClingSdk.CLING_DEVICE_TYPE_WATCH_GOGPS))) {
						bFound = true ;
						break ;
					}
				}
			}
		}
		
		if (!TextUtils.isEmpty(strDevicePrefix) && strDeviceName != null && strDeviceName.contains(strDevicePrefix)) {
			DebugLog.debugInfo(LOG_TAG, "found device: " + strDeviceName) ;
			
			// For CLING_DEVICE_TYPE_WATCH_1, a prefix match containing the GPS watch's keyword is
			// not the main type.
			if (ClingUtils.getDeviceType() == ClingSdk.CLING_DEVICE_TYPE_WATCH_1) {
				if (strDeviceName.contains(ClingUtils.getModelKeyword(ClingSdk.CLING_DEVICE_TYPE_WATCH_GOGPS)))
				{
					bMainType = false ;
				}
				else
				{
					bMainType = true ;
				}
			} else {
				bMainType = true ;
			}
		}
		
		// CLING_DEVICE_TYPE_NO_FILTER skips the name filter and records every result.
		if (ClingUtils.getDeviceType() != ClingSdk.CLING_DEVICE_TYPE_NO_FILTER &&
				!bFound && !bMainType) {
			// Results that match no keyword and no prefix are dropped here unless the type is
			// CLING_DEVICE_TYPE_NO_FILTER.
			return ;
		}

		addOrUpdateFoundDevice(bleDevice, rssi, scanCode);
		
		onDeviceFound();
		
		// A bound match connects without starting the alarm record here, because the connected
		// callback starts it. A match on the last name starts the record first.
		if (isBoundDevice(bleDevice, scanCode)) {
			AppContext oContext = AppContext.getInstance() ;
			oContext.lastDeviceName = getDeviceName(bleDevice, scanCode) ;
			
			connectBleDevice(bleDevice.getAddress());
		}
		// Checking with last connected device name
		else if (!TextUtils.isEmpty(sLastDeviceName) && sLastDeviceName.equals(strDeviceName)) {
			startConnectedRecord();
			
			AppContext oContext = AppContext.getInstance() ;
			oContext.lastDeviceName = getDeviceName(bleDevice, scanCode) ;
			
			connectBleDevice(bleDevice.getAddress());
		}
	}
	
	/**
	 * When the scan record parses, its local name replaces the device's own name, whatever
	 * getLocalName returns.
	 */
	protected String getDeviceName(final BluetoothDevice bleDevice, final byte[] scanCode) {
		String strDeviceName = bleDevice.getName();
		
		if (scanCode != null) {
			AdvertisementParser.ParsedAdvertisement adv = AdvertisementParser.parse(scanCode);
			
            if (adv != null) {
            	strDeviceName = adv.getLocalName() ;
            }			
		}
		return strDeviceName ;
	}
	
	protected boolean isBoundDevice(final BluetoothDevice bleDevice, final byte[] scanCode) {
		return isBoundDeviceName(getDeviceName(bleDevice, scanCode));
	}
	
	/**
	 * Takes the last four characters of the stored suffix, so "AB12CD34" becomes "CD34". A device
	 * named "XYZ CD34" with prefix "XYZ" then matches.
	 */
	protected boolean isBoundDeviceName(String strDeviceName) {
		
		if (strDeviceName == null || strDeviceName.length() <= 0) {
			return false;
		}
		
		String strBoundDeviceName = PreferenceHelper.getInstance().getClingIdSuffix();
				
		if (strBoundDeviceName == null) {
			return false;
		}
		
		// get right part 4 char
		strBoundDeviceName = strBoundDeviceName.substring(strBoundDeviceName.length()-4) ;
		
		// Each check also writes the four-character id into the device info context.
		AppContext.getInstance().getDeviceInfoContext().clingId = strBoundDeviceName ;
		
		// check company name
		String strDeviceNamePrefix = ClingUtils.getDeviceNamePrefix();
		if (strDeviceNamePrefix == null || strDeviceNamePrefix.length() <= 0) {
			return false ;
		}
		
		// Both tests use contains, so the prefix and the id may appear anywhere in the name.
		if (!strDeviceName.contains(strDeviceNamePrefix)) {
			DebugLog.info(LOG_TAG, String.format("isDeviceBound() not cling., devname=" + strDeviceName));
			return false;
		}
		
		if (strDeviceName.contains(strBoundDeviceName)) {
			DebugLog.debugInfo(LOG_TAG, "found binded device: " + strDeviceName + ", binded: " + strBoundDeviceName) ;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieve a list of supported GATT services on the connected device. This should be invoked only after
	 * {@code BluetoothGattCallback#onServicesDiscovered(android.bluetooth.BluetoothGatt, int)}, otherwise an empty list is returned.
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		// null means there is no GATT client. Before discovery the list comes straight from the
		// stack.
		if (sBluetoothGatt == null)
			return null;

		return sBluetoothGatt.getServices();
	}
}
