/*
 * Records which device functions are available in a boolean array. The array is indexed by the
 * DEVICE_FUNCTION_CONFIG_INDEX constants and sized by DEVICE_FUNCTION_CONFIG_INDEX_MAX. The
 * no-argument and 18-flag constructors allocate the array, and the 18-flag one writes its flags in
 * index order, so each argument's position must match its constant's value. The array constructor
 * stores the caller's array reference, so later changes the caller makes to that array show up
 * here, and its length decides what toString can read.
 */
package com.tortavia.clingsdk.model;

public class ClingDeviceFunctionCfgModel {

  /**
   * Public and replaceable; it is null only if the array constructor is passed null.
   */
  public boolean[] mbarrayDeviceCfg = null;

  public ClingDeviceFunctionCfgModel() {
    ensureArrayAllocated();
  }

  /**
   * Allocates only when the field is null. A new array starts all false, so any function that is
   * never set reads as unavailable.
   */
  private void ensureArrayAllocated() {
    if (mbarrayDeviceCfg == null) {
      mbarrayDeviceCfg = new boolean[DEVICE_FUNCTION_CONFIG_INDEX_MAX];
    }
  }

  public ClingDeviceFunctionCfgModel(boolean SportsAvailable, boolean SettingAvailable,
                                    boolean UserProfileAvailable, boolean PhoneInfoAvailable,
                                    boolean LanguageSwitchAvailable, boolean LowMemoryDevice,
                                    boolean GpsRequired, boolean SosAvailable, boolean AqiRequired,
                                    boolean TouchableDevice, boolean ConnectionAddrRequired,
                                    boolean TemperatureAvailable, boolean HeartrateAvailable, boolean PaceRunningAvailable, boolean UVAvailable,
                                     boolean VocAvailable, boolean PaceAlarmAvailable,
                                     boolean SleepAlarmAvailable) {
    // i runs from 0 to 17, so the nth argument lands at index n-1: SportsAvailable at 0 and
    // SleepAlarmAvailable at 17. Index 18, the blood-pressure slot, is never set here and stays
    // false.
    int i = 0;

    // Needed because this constructor does not chain to the no-argument one, and the field starts
    // as null.
    ensureArrayAllocated();

    mbarrayDeviceCfg[i++] = SportsAvailable;
    mbarrayDeviceCfg[i++] = SettingAvailable;
    mbarrayDeviceCfg[i++] = UserProfileAvailable;
    mbarrayDeviceCfg[i++] = PhoneInfoAvailable;
    mbarrayDeviceCfg[i++] = LanguageSwitchAvailable;
    mbarrayDeviceCfg[i++] = LowMemoryDevice;
    mbarrayDeviceCfg[i++] = GpsRequired;
    mbarrayDeviceCfg[i++] = SosAvailable;
    mbarrayDeviceCfg[i++] = AqiRequired;
    mbarrayDeviceCfg[i++] = TouchableDevice;
    mbarrayDeviceCfg[i++] = ConnectionAddrRequired;
    mbarrayDeviceCfg[i++] = TemperatureAvailable;
    mbarrayDeviceCfg[i++] = HeartrateAvailable;
    mbarrayDeviceCfg[i++] = PaceRunningAvailable;
    mbarrayDeviceCfg[i++] = UVAvailable;
    mbarrayDeviceCfg[i++] = VocAvailable;
    mbarrayDeviceCfg[i++] = PaceAlarmAvailable;
    mbarrayDeviceCfg[i++] = SleepAlarmAvailable;
  }

  /**
   * Does not allocate. A null array makes toString throw, and so does an array shorter than 16
   * entries.
   */
  public ClingDeviceFunctionCfgModel(boolean[] barray) {

    mbarrayDeviceCfg = barray;
  }

  @Override
  public String toString() {

    // Prints indices 0 to 15 in order; entries at 16 and above are not included.
    int i = 0;
    StringBuilder sb = new StringBuilder();

    sb.append("SportsAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", SettingAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", UserProfileAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", PhoneInfoAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", LanguageSwitchAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", LowMemoryDevice " + mbarrayDeviceCfg[i++]);
    sb.append(", GpsRequired " + mbarrayDeviceCfg[i++]);
    sb.append(", SosAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", AqiRequired " + mbarrayDeviceCfg[i++]);
    sb.append(", TouchableDevice " + mbarrayDeviceCfg[i++]);
    sb.append(", ConnectionAddrRequired " + mbarrayDeviceCfg[i++]);
    sb.append(", TemperatureAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", HeartrateAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", PaceRunningAvailable " + mbarrayDeviceCfg[i++]);
    sb.append(", UV available " + mbarrayDeviceCfg[i++]);
    sb.append(", Voc available " + mbarrayDeviceCfg[i++]);

    return sb.toString();
  }

  /**
   * Positions in mbarrayDeviceCfg. Each must match the argument order of the 18-flag constructor.
   */
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_SPORT = 0;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_SETTING = 1;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_USERPROFILE = 2;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_PHONEINFO = 3;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_LANGUAGESWITCH = 4;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_LOWMEMORY = 5;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_GPS = 6;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_SOS = 7;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_AQI = 8;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_TOUCH = 9;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_CONNECTION_ADDR = 10;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_TEMPERATURE = 11;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_HEARTRATE = 12;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_PACE_RUNNING = 13;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_UV = 14;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_VOC = 15;

  /**
   * Indices 16 and 17 are filled by the 18-flag constructor; index 18 has no constructor argument.
   */
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_PACE_ALARM = 16;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_SLEEP_ALARM = 17;
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_BLOODPRESSURE = 18;
  /**
   * Array length, one past the highest index, which is 18.
   */
  public static final int DEVICE_FUNCTION_CONFIG_INDEX_MAX = 19;
}
