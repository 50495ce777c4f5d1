/*
 * Holds process-wide, in-memory state for the SDK: login and profile models, device and sync
 * flags, service references, weather and call/SMS data, and the daily totals. One instance is
 * created lazily through the nested holder and handed out by getInstance. reset swaps in a
 * brand-new instance that copies over only keepAlive, so references obtained earlier keep pointing
 * at the old object. Most fields are public and read or written directly. The lazy getters create
 * an empty model when the field is null, and the two day-total getters also replace a model whose
 * day has passed.
 */
package com.tortavia.clingsdk.util;

import android.util.DisplayMetrics;

import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.ClingFirmwareInfoModel;
import com.tortavia.clingsdk.model.ClingUserLoginInfoModel;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ClingNetWorkService;

import java.util.ArrayList;

/*
* AppContext,
* 只存在内存里面。
 */

public class AppContext {

    private static String TAG = AppContext.class.getSimpleName();
    public ClingUserLoginInfoModel loginInfo;

    /**
     * Six slots, each filled in the constructor with a DataSlot whose fields start at -1 or null,
     * so entries are not null after construction.
     */
    public DataSlot[] dataSlots = new DataSlot[6];
    public int deviceState;
    public String deviceSerial;
    public int pendingCommand = 0;
    public PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfoContext;

    private UserProfileModel profile = null;
    private UserProfileModel cachedProfile;

    public String[] deviceNames = null;
    public int syncProgress;
    public DayTotalDataModel todayTotal;
    public DayTotalDataModel previousDayTotal;
    public String lastDeviceName = null;

    public String clingId;
    public String accessToken;
    public String userToken;
    public boolean connected;

    //  firmware
    public String firmwareVersion;
    public ClingFirmwareInfoModel firmwareInfo;
    //  dailyGoal
    public DailyGoalModel dailyGoal = new DailyGoalModel();
    public DailyGoalModel pendingGoal;
    public boolean  weatherRequested = false;
    public boolean  bleServiceStarted = false;
    public boolean  syncing;
    public boolean  broadcastServiceStarted = false;
    public boolean  initialized;
    public boolean  weatherSynced = false;


    //bindCode
    public String bindCode;

    //NetworkService, BleService
    public ClingNetWorkService networkService = null;
    public ClingCommunicatorService communicatorService = null;

    //screen metrics
    public DisplayMetrics displayMetrics = null;

    public String weatherCity = null;
    public ArrayList<PERIPHERAL_WEATHER_DATA> weatherData = null;
    public boolean weatherDataUpdated = false;

    //callsms model
    public ClingCallSmsModel callSmsModel = null;
    private ArrayList<Long> timestamps = null;

    //flag auto  sync
    public boolean autoSync = true;

    //bluetooth device scanning
    public boolean bleScanning = false;


    public boolean bindingDone = false;

    //is debug mode
    public boolean debugMode = false;

    public long   lastSyncTime = 0;
    public long   lastConnectTime = 0;
    /**
     * Seconds since the epoch, taken when this instance is built; because reset builds a new
     * instance, it restarts there too.
     */
    public long   startTime = TimeUtils.nowSeconds();   //app started time

    /**
     * The one field that resetInstance carries over to the replacement instance.
     */
    public boolean keepAlive = false;
    public int   retryCount = 0;

    public boolean serverChecked = false;
    public boolean tokenValid = false;
    public int iconResId = 0;
    public String heartMac = null;

    public boolean stepsReady = false;
    public boolean sleepReady = false;

    private AppContext() {
        DebugLog.enableTag(TAG);
        initialized = true;

        for (int i = 0; i < 6; i++) {
            dataSlots[i] = new DataSlot();
        }
    }

    public static AppContext getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Replaces the shared instance rather than clearing this one, so callers must call getInstance
     * again afterwards to see the fresh state.
     */
    public void reset() {
        InstanceHolder.resetInstance();
    }

    public PERIPHERAL_DEVICE_INFO_CONTEXT  getDeviceInfoContext() {
        if (deviceInfoContext == null)
            deviceInfoContext = new PERIPHERAL_DEVICE_INFO_CONTEXT();

        return deviceInfoContext;
    }

    /**
     * Drops the bound-user, device and daily-total fields set here; loginInfo, profile, the tokens
     * and the daily goal are left as they are.
     */
    public void clearUserData() {
        clingId = null;
        tokenValid = false;
        heartMac = null;
        deviceInfoContext = null;
        todayTotal = null;
        previousDayTotal = null;
    }

    public void clearDeviceInfoContext(){
        this.deviceInfoContext = null;
    }

    public ClingUserLoginInfoModel  getLoginInfo() {
        if (loginInfo == null)
            loginInfo = new ClingUserLoginInfoModel();
        return loginInfo;
    }

    public UserProfileModel getProfile() {
        if (profile == null)
            profile = new UserProfileModel();

        return profile;
    }

    /**
     * Reads the profile field directly instead of calling getProfile, so it returns 0 without
     * creating an empty profile when none is set.
     */
    public int  getProfileUserId() {
        int userId = 0;
        if (profile != null)
            userId = profile.mMemberId;

        return userId;
    }

    public void setProfile(UserProfileModel model) {
        profile = model;
    }

    public UserProfileModel getCachedProfile() {
        if (cachedProfile == null)
            cachedProfile = new UserProfileModel();
        return cachedProfile;
    }

    public void setCachedProfile(UserProfileModel model) {
        cachedProfile = model;
    }

    public DayTotalDataModel  getPreviousDayTotal() {
        // Keeps the stored model only if its day begin is at or after yesterday's midnight:
        // today's midnight minus one second falls in yesterday, whose day begin is the threshold.
        // A model from two days ago is replaced by a new empty one.
        if (previousDayTotal == null || previousDayTotal.mDayBeginTime < TimeUtils.getDayBeginTime(TimeUtils.getTodayBeginTime() - 1))
            previousDayTotal = new DayTotalDataModel();

        return previousDayTotal;
    }

    public DayTotalDataModel  getTodayTotal() {
        // A model whose day began before today's local midnight is swapped for a new empty one, so
        // after midnight callers start from a fresh total instead of yesterday's.
        if (todayTotal == null || todayTotal.mDayBeginTime < TimeUtils.getTodayBeginTime())
            todayTotal = new DayTotalDataModel();

        return todayTotal;
    }

    public void setTodayTotal(DayTotalDataModel todayTotal) {
        this.todayTotal = todayTotal;
    }

    private static class InstanceHolder {
        public static AppContext INSTANCE = null;
        public static void resetInstance() {
            // keepAlive is read from the old instance before it is replaced; with no previous
            // instance it stays false.
            boolean keepAlive = false;
            if (INSTANCE != null) {
                keepAlive = INSTANCE.keepAlive;
            }

            INSTANCE = new AppContext();
            INSTANCE.keepAlive = keepAlive;
        }

        public static AppContext getInstance() {
            if (INSTANCE == null)
                INSTANCE = new AppContext();

            return INSTANCE;
        }
    }

    /**
     * Inner, non-static class, so each slot is tied to the AppContext that created it; -1 and null
     * mark a slot that has not been filled in.
     */
    public class DataSlot {
        public int slotId;
        public int offset;
        public String label;
        public int length;

        public DataSlot() {
            slotId = -1;
            offset = -1;
            label = null;
            length = -1;
        }
    }

    /**
     * Unlike the other getters this creates no model, so it returns null until setCallSmsModel is
     * called.
     */
    public ClingCallSmsModel getCallSmsModel() {
        return callSmsModel;
    }

    public void setCallSmsModel(ClingCallSmsModel callSmsModel) {
        this.callSmsModel = callSmsModel;
    }

    /**
     * Creates the list on first use and returns the same list object on every call, so additions
     * by the caller change the state held here.
     */
    public ArrayList<Long> getTimestamps() {
        if (timestamps == null) {
            timestamps = new ArrayList<Long>();
        }

        return timestamps;
    }
}
