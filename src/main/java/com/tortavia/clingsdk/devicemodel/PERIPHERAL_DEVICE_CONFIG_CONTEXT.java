package com.tortavia.clingsdk.devicemodel;

/**
 * Settings holder in which ints default to 0, booleans to false and cityname to null. The PPG and
 * skin temperature intervals are in milliseconds, so one minute is 60000.
 */
public final class PERIPHERAL_DEVICE_CONFIG_CONTEXT 
{
    /**PPG Day Interval  in milli seconds **/
    public int PPGDayIntervalMilliSec;
    /**PPG Night Interval  in milli seconds **/
    public int PPGNightIntervalMilliSec;
    /** SkinTemp Day Interval  in milli seconds **/
    public int SkinTempDayIntervalMilliSec;
    /** SkinTemp Night Interval  in milli seconds **/
    public int SkinTempNightIntervalMilliSec;

    /** ScreenActivate on Wrist flip **/
    public boolean bUIScreenActivateWristFlip;
    /** ScreenActivate on Press & Hold 1 sec **/
    public boolean bUIScreenActivatePressHold1s;
    /** ScreenActivate on Press & Hold 3 sec **/
    public boolean bUIScreenActivatePressHold3s;
    /** bUIScreenTapping on/off tapping **/
    public boolean bUIScreenTapping;
   /** bUINavigationTapping on/off tapping **/
    public boolean bUINavigationTapping;
    /** bUINavigationWristShaking on/off wrist shaking **/
    public boolean bUINavigationWristShaking;
    /** ReminderOffWeekends on/off weekends **/
    public boolean bReminderOffWeekends;

    /** time in minutes to trigger Idle alert **/
    public int idleAlertTimeInMinutes;
    /** time to activate Idle alert **/
    public int idleAlertTimeStart;
    /** time to deactivate Idle alert **/
    public int idleAlertTimeEnd;

    /** time to keep screen on for when it is activated **/
    public int screenOnTimeGeneral;

    /** time to keep screen on for when Heart Rate mode activated **/
    public int screenOnTimeHeartRate;

    /**
     * Nothing here keeps cityname_len in step with cityname, so set both together.
     */
    public int cityname_len;

    public String cityname;
    /**
     * Sensitivities and vocSampleRate are raw ints, and no range is checked here.
     */
    public int sleepSensitivity;
    public int stepSensitivity;
    
    public int vocSampleRate;    
    
    public int alcoholSensitivity;  
    /*** HR BROADCAST*/
    public int hrbroadcast;
	 
    /**
     * Omits cityname, cityname_len and hrbroadcast.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append(String.format("PPGDayIntervalMilliSec: %d, ", this.PPGDayIntervalMilliSec));
        sb.append(String.format("PPGNightIntervalMilliSec: %d, ", this.PPGNightIntervalMilliSec));
        sb.append(String.format("SkinTempDayIntervalMilliSec: %d, ", this.SkinTempDayIntervalMilliSec));
        sb.append(String.format("SkinTempNightIntervalMilliSec: %d, ", this.SkinTempNightIntervalMilliSec));
        sb.append(String.format("bUIScreenActivateWristFlip: %b, ", this.bUIScreenActivateWristFlip));
        sb.append(String.format("bUIScreenActivatePressHold1s: %b, ", this.bUIScreenActivatePressHold1s));
        sb.append(String.format("bUIScreenActivatePressHold3s: %b, ", this.bUIScreenActivatePressHold3s));
        sb.append(String.format("bUIScrenTeapping: %b, ", this.bUIScreenTapping));
        sb.append(String.format("bUINavigatiTonapping: %b, ", this.bUINavigationTapping));
        sb.append(String.format("bUINavigationWristShaking: %b, ", this.bUINavigationWristShaking));
        sb.append(String.format("bReminderOffWeekends: %b, ", this.bReminderOffWeekends));
        sb.append(String.format("idleAlertTimeInMinutes: %d, ", this.idleAlertTimeInMinutes));
        sb.append(String.format("idleAlertTimeStart: %d, ", this.idleAlertTimeStart));
        sb.append(String.format("idleAlertTimeEnd: %d, ", this.idleAlertTimeEnd));
        sb.append(String.format("screenOnTimeGeneral: %d, ", this.screenOnTimeGeneral));
        sb.append(String.format("screenOnTimeHeartRate: %d, ", this.screenOnTimeHeartRate));
        sb.append(String.format("sleepSensitivity: %d]", this.sleepSensitivity));
        sb.append(String.format("stepSensitivity: %d]", this.stepSensitivity));
        sb.append(String.format("vocSampleRate: %d]", this.vocSampleRate));
        sb.append(String.format("alcoholSensitivity: %d]", this.alcoholSensitivity));
        return sb.toString();	
    }
}
