/*
 * Holds one day's summed health figures (calories, distance, steps, sleep, heart rate, skin
 * temperature, UV, sport type and a blood pressure reading) and moves them between a server map,
 * direct setter arguments and an upload map. setContentWithMap reads the key names that
 * castToDtdmMap writes, plus a nested BP map, and castToMap wraps the day data with the profile's
 * member id for upload. Instances are ordered by mDayBeginTime, ascending through compareTo or
 * newest first through DescendComparator, and isAnyDataIn tells whether a day holds any nonzero
 * totals.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.TimeUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DayTotalDataModel implements Comparable<Object>{

    private static final String logTag = DayTotalDataModel.class.getSimpleName();

    public static final int User_HealthinfoType_Sleep                          = 0x0;
    public static final int User_HealthinfoType_Step                           = 0x1;
    public static final int User_HealthinfoType_Calories                       = 0x2;
    public static final int User_HealthinfoType_Distance                       = 0x3;
    public static final int User_HealthinfoType_HeartRate                       = 0x4;
    public static final int User_HealthinfoType_SkinTemp                         =0x5;

    public long mDayBeginTime                                     = 0L;
    /**
     * Declared as a double, but both fill paths supply whole numbers, since setContentWithMap
     * reads it with getInteger and setDayTotalModel takes an int.
     */
    public double mCaloriesTotal                                  = 0L;           //This is the TOTAL calories
    public int mDistanceTotal                                = 0;
    public int mHeartRate                                 = 0;
    public int mRstepTotal                                       = 0;
    public int mSleepTotal                                       = 0;
    public int mWstepTotal                                = 0;
    /**
     * Filled from the totalWPstep argument in setDayTotalModel, separately from mWstepTotal and
     * mRstepTotal.
     */
    public int mStepTotal                                        = 0;
    public float mSkinTemperature                         = 0;
    public int mWakeupTimes                               = 0;
    public float mSleepEfficent                                  = 0;
    public double mCaloriesSport                                  = 0L;
    public double mCaloriesMetablism                              = 0L;
    public int mSportsTimeTotal                                  = 0;
    public int mnUV                                  = 0;
    public int mnSportType                                  = 0;    //记录当天的主运动类型
    public int mnContentId                                  = -1;
    public int mnBPlp                                  = 0;    //当前记录心率的血压 低血压
    public int mnBPhp                                  = 0;    //当前记录心率的血压 高血压
    public int mnBPhr                                  = 0;    //当前记录心率的血压 心率
    public long mlBPtime                                  = 0L;    //当前记录心率的血压 unix时间戳
    public int mnBPcount                                  = 0;    //测量的次数

    /**
     * Orders the newest day first by subtracting the left begin time from the right one, the
     * reverse of compareTo.
     */
    public static class DescendComparator implements Comparator<DayTotalDataModel> {
        @Override
        public int compare(DayTotalDataModel lhs, DayTotalDataModel rhs) {
            return (int)(rhs.mDayBeginTime-lhs.mDayBeginTime);
        }
    }

    public DayTotalDataModel(){
        //empty constructor
    }
    public DayTotalDataModel(Map<String, Object> mapData){
        setContentWithMap(mapData);
    }
    /**
     * Forwards every argument to setDayTotalModel in the same order; totalWPstep is the value that
     * ends up in mStepTotal.
     */
    public DayTotalDataModel(long dayBeginTime, int totalCalories, int totalDistance,
                             int totalHr, int totalRstep, int totalSleep, int totalWstep,
                             int totalWPstep, float skinTemp, int wakeupTimes, float sleepEfficient,
                             double totalCaloriesSport, double totalCaloriesMeta, int totalSportTime,
                             int nSportType, int uv, int bplp, int bphp, int bphr, long lBPTime, int nBPCount){

        this.setDayTotalModel(dayBeginTime, totalCalories, totalDistance,
                totalHr, totalRstep, totalSleep, totalWstep, totalWPstep,
                skinTemp, wakeupTimes, sleepEfficient, totalCaloriesSport,
                totalCaloriesMeta, totalSportTime, nSportType, uv, bplp, bphp, bphr, lBPTime, nBPCount);
    }

    public void setContentWithMap(Map<String, Object> mapData){
        // The raw beginTime is passed through TimeUtils.getDayBeginTime, so the stored value is
        // what that helper returns for the timestamp, not the map value itself.
        this.mDayBeginTime = TimeUtils.getDayBeginTime(ClingUtils.getLong(mapData, "beginTime"));
        // The calorie values are read as integers even though the fields are doubles, so the
        // stored totals are whole numbers.
        this.mCaloriesTotal = ClingUtils.getInteger(mapData, "caloriesTotal");
        this.mDistanceTotal = ClingUtils.getInteger(mapData, "distanceTotal");
        this.mHeartRate = ClingUtils.getInteger(mapData, "heartRate");
        this.mRstepTotal = ClingUtils.getInteger(mapData, "rstepTotal");
        this.mSleepTotal = ClingUtils.getInteger(mapData, "sleepTotal");
        this.mWstepTotal = ClingUtils.getInteger(mapData, "wstepTotal");
        this.mStepTotal = ClingUtils.getInteger(mapData, "stepTotal");
        this.mSkinTemperature = ClingUtils.getFloat(mapData, "skinTemperature");
        this.mWakeupTimes = ClingUtils.getInteger(mapData, "wakeupTimes");
        this.mSleepEfficent = ClingUtils.getFloat(mapData, "sleepEfficent");
        this.mCaloriesSport = ClingUtils.getInteger(mapData, "caloriesSport");
        this.mCaloriesMetablism = ClingUtils.getInteger(mapData, "caloriesMetablism");
        this.mSportsTimeTotal = ClingUtils.getInteger(mapData, "sportsTimeTotal");
        this.mnUV = ClingUtils.getInteger(mapData, "uv");
        // The main sport type travels under the key actnm in both directions.
        this.mnSportType = ClingUtils.getInteger(mapData, "actnm");
        // The BP fields change only when the map holds a nested map under BP; with no such entry
        // they keep their previous values, which are 0 for a new object.
        Object BPobj = mapData.get("BP");
        if(BPobj instanceof Map) {
            Map<String, Object> BMapdata = (Map<String, Object>)BPobj;
            this.mnBPlp = ClingUtils.getInteger(BMapdata, "lbp");
            this.mnBPhp = ClingUtils.getInteger(BMapdata, "hbp");
            this.mnBPhr = ClingUtils.getInteger(BMapdata, "hr");
            this.mlBPtime = ClingUtils.getLong(BMapdata, "time");
            this.mnBPcount = ClingUtils.getInteger(BMapdata, "count");
        }
    }

    /**
     * Overwrites every field except mnContentId, and the int totalCalories widens to a double.
     */
    public void setDayTotalModel(long dayBeginTime, int totalCalories, int totalDistance,
                                 int totalHr, int totalRstep, int totalSleep, int totalWstep,
                                 int totalWPstep, float skinTemp, int wakeupTimes, float sleepEfficient,
                                 double totalCaloriesSport, double totalCaloriesMeta, int totalSportTime,
                                 int nSportType, int nUV, int nBPlp, int nBPhp, int nBPhr, long lBPtime, int nBPcount)
    {
        this.mDayBeginTime = dayBeginTime;
        this.mCaloriesTotal = totalCalories;
        this.mDistanceTotal = totalDistance;
        this.mHeartRate = totalHr;
        this.mRstepTotal = totalRstep;
        this.mSleepTotal = totalSleep;
        this.mWstepTotal = totalWstep;
        this.mStepTotal = totalWPstep;
        this.mSkinTemperature = skinTemp;
        this.mWakeupTimes = wakeupTimes;
        this.mSleepEfficent = sleepEfficient;
        this.mCaloriesSport = totalCaloriesSport;
        this.mCaloriesMetablism = totalCaloriesMeta;
        this.mSportsTimeTotal = totalSportTime;
        this.mnUV = nUV;
        this.mnSportType = nSportType;
        this.mnBPlp = nBPlp;
        this.mnBPhp = nBPhp;
        this.mnBPhr = nBPhr;
        this.mlBPtime = lBPtime;
        this.mnBPcount = nBPcount;
    }

    public Map<String, Object> castToMap()
    {
        Map<String, Object> dayTotalDataMap = null;
        // Reads the member id from the AppContext profile; when it is 0 or below, nothing is built
        // and the method returns null.
        int userId = AppContext.getInstance().getProfile().mMemberId;
        if (userId > 0) {
            dayTotalDataMap = new HashMap<String, Object>();
            dayTotalDataMap.put("userid", userId);
            // The envelope marks the payload as day-level data with type day and nests the figures
            // under data.
            dayTotalDataMap.put("type", "day");

            dayTotalDataMap.put("data", this.castToDtdmMap());
        }
        return dayTotalDataMap;
    }


    /**
     * Writes the day figures under the keys setContentWithMap reads, but leaves out the BP values
     * and mnContentId and adds updatetime and tz.
     */
    public Map<String, Object> castToDtdmMap()
    {
        Map<String, Object> dayTotalDataModelMap = new HashMap<String, Object>();
        dayTotalDataModelMap.put("beginTime", this.mDayBeginTime);
        dayTotalDataModelMap.put("caloriesTotal", this.mCaloriesTotal);
        dayTotalDataModelMap.put("distanceTotal", this.mDistanceTotal);
        dayTotalDataModelMap.put("wstepTotal", this.mWstepTotal);
        dayTotalDataModelMap.put("rstepTotal", this.mRstepTotal);
        dayTotalDataModelMap.put("stepTotal", this.mStepTotal);
        dayTotalDataModelMap.put("heartRate", this.mHeartRate);
        dayTotalDataModelMap.put("skinTemperature", this.mSkinTemperature);
        dayTotalDataModelMap.put("sleepTotal", this.mSleepTotal);
        dayTotalDataModelMap.put("wakeupTimes", this.mWakeupTimes);
        dayTotalDataModelMap.put("sleepEfficent", this.mSleepEfficent);
        dayTotalDataModelMap.put("caloriesSport", this.mCaloriesSport);
        dayTotalDataModelMap.put("caloriesMetablism", this.mCaloriesMetablism);
        dayTotalDataModelMap.put("sportsTimeTotal", this.mSportsTimeTotal);
        dayTotalDataModelMap.put("actnm", this.mnSportType);
        dayTotalDataModelMap.put("uv", this.mnUV);
        // updatetime is the current time in seconds as a decimal string, formatted with Locale.US
        // so the digits do not depend on the device locale.
        dayTotalDataModelMap.put("updatetime", String.format(Locale.US, "%d", TimeUtils.nowSeconds()));
        // tz holds the value of TimeUtils.getOffsetRelativeToUtc8 at upload time, not at the time
        // the data was recorded.
        dayTotalDataModelMap.put("tz", TimeUtils.getOffsetRelativeToUtc8());
        return dayTotalDataModelMap;
    }
    /**
     * Sums the totals and reports true when the sum exceeds 0.01; sleep efficiency and the blood
     * pressure fields are not counted, so a day holding only a BP reading returns false. Example:
     * mSkinTemperature 36.5 with everything else 0 gives 36.5, so true, while an all-zero model
     * gives 0.0, so false.
     */
    public boolean isAnyDataIn(){
        double dData = 0.0;
        dData += this.mCaloriesTotal;
        dData += this.mDistanceTotal;
        dData += this.mHeartRate;
        dData += this.mRstepTotal;
        dData += this.mSleepTotal;
        dData += this.mWstepTotal;
        dData += this.mStepTotal;
        dData+= this.mSkinTemperature;
        dData += this.mWakeupTimes;
        dData += this.mCaloriesSport;
        dData += this.mCaloriesMetablism;
        dData += this.mSportsTimeTotal;
        dData += this.mnUV;
        return dData>0.01;
    }
    /**
     * Ascending by mDayBeginTime, and equal begin times compare as 0; the argument is cast without
     * a check, so anything other than a DayTotalDataModel throws ClassCastException.
     */
    public int compareTo(Object obj){
        DayTotalDataModel itemA = this;
        DayTotalDataModel itemB = (DayTotalDataModel)obj;
        if (itemA.mDayBeginTime > itemB.mDayBeginTime)
        {
            return 1;
        }
        else if (itemA.mDayBeginTime < itemB.mDayBeginTime)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Locale.US keeps the decimal point a dot, and calories print with three decimals, so 1234.5
     * shows as 1234.500.
     */
    public String toString(){
        return String.format(Locale.US, "day=%d, (%s), cal=%.3f, dist=%d, sleep=%d, " +
                        "step=%d, hr =%d, temp=%f, uv=%d, bphp=%d, bplp=%d, bphr=%d, bptime=%d, bpcount=%d",
                this.mDayBeginTime, TimeUtils.formatDateTime(mDayBeginTime), this.mCaloriesTotal,
                this.mDistanceTotal, this.mSleepTotal, this.mStepTotal, this.mHeartRate, this.mSkinTemperature, this.mnUV,
                this.mnBPhp, this.mnBPlp, this.mnBPhr, this.mlBPtime, this.mnBPcount);
    }
}
