/*
 * Holds one GPS trail workout summary (times, calories, distance, pace, route type, sport code and
 * weather). It is filled from a server map, from a TimeActivityModel or from device weather data.
 * Both setContentWithMap and setContentWithTam derive mfPace, and toUploadMap writes a subset of
 * the fields back as Locale.US strings. Several fields, such as mbIsHeader, miAvgHr, miTotalSteps,
 * mlActiveMinutes, mnCount and the two GOGPS states, are never set by the methods here and carry
 * only what callers assign or their defaults.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrailSportInfoModel {
    private String logTag = TrailSportInfoModel.class.getSimpleName();
    public int mnGpsId;
    public long mlStartTime;
    public long mlEndTime;
    public float mfCalories;
    public float mfDistance;
    /**
     * Stays 0 unless one of the setters finds a positive divisor. Neither setter resets it first,
     * so on a reused object an earlier pace survives when no branch fires.
     */
    public float mfPace = 0.0f;
    public int mnTrailType = 0;
    public boolean mbIsHeader = false;
    public int miSporttype;
    public float mfRunDistance;
    public long mlRunTime;
    public int mnWeatherType;
    public int mnLowTemp;
    public int mnHighTemp;
    public int miAvgHr;
    public int miTotalSteps;
    public long mlActiveMinutes;
    public int mnCount;
    public int mnWorkoutId;

    /**
     * Both start at 1 and are only read by toString here.
     */
    public int mnGOGPSBodyState = 1;
    public int mnGOGPSBreathState = 1;

    public TrailSportInfoModel() {
    }

    public TrailSportInfoModel(Map<String, Object> tsiMap) {
        super();
        setContentWithMap(tsiMap);
    }

    /**
     * A null map changes nothing. Each call enables the class's debug tag and logs the whole map
     * before reading it.
     */
    public void setContentWithMap(Map<String, Object> tsiMap) {
        if (tsiMap != null) {
            DebugLog.enableTag(logTag);
            DebugLog.debugInfo(logTag, "map is " + tsiMap.toString());
            mnGpsId = ClingUtils.getInteger(tsiMap, "gpsid");
            mlStartTime = ClingUtils.getLong(tsiMap, "starttime");
            mlEndTime = ClingUtils.getLong(tsiMap, "endtime");
            mfCalories = ClingUtils.getFloat(tsiMap, "totalcalories");
            mfDistance = ClingUtils.getFloat(tsiMap, "totaldistance");
            mnTrailType = ClingUtils.getInteger(tsiMap, "trailtype");
            miSporttype = ClingUtils.getInteger(tsiMap, "acttype");
            mfRunDistance = ClingUtils.getFloat(tsiMap, "rundistance");
            mlRunTime = ClingUtils.getLong(tsiMap, "runtime");
            // Pace is time per 1000 distance units: a runtime of 300 over a rundistance of 1000
            // gives 300.0. The end-minus-start fallback below runs only when this leaves pace at
            // or below zero and the total distance is positive.
            if(mfRunDistance > 0) {
                mfPace = (mlRunTime * 1000.0f) / mfRunDistance;
            }
            if(mfPace <= 0 && mfDistance > 0) {
                // The long product divided by a float yields a float that the cast truncates:
                // start 0, end 600 and distance 2000 give 600000 / 2000 = 300.
                mfPace = (long) ((1000 * (mlEndTime - mlStartTime)) / mfDistance);

            }
            mnWeatherType = ClingUtils.getInteger(tsiMap, "weather");
            mnLowTemp = ClingUtils.getInteger(tsiMap, "lowtemp");
            mnHighTemp = ClingUtils.getInteger(tsiMap, "hightemp");
            mnWorkoutId = ClingUtils.getInteger(tsiMap, "workoutid");

        }
    }

    /**
     * Null is ignored; otherwise low, high and type overwrite any weather read earlier from a map.
     */
    public void setWeatherInfo(PERIPHERAL_WEATHER_DATA weatherData) {
        if (weatherData != null) {
            mnLowTemp = weatherData.temperature_low;
            mnHighTemp = weatherData.temperature_high;
            mnWeatherType = weatherData.type;
        }
    }

    public TrailSportInfoModel(TimeActivityModel tam) {
        super();
        setContentWithTam(tam);
    }

    /**
     * A null model changes nothing. Sport code, run time and run distance are not copied from the
     * model. The first pace step divides the model's miWakeUpTimes by its mfTotalSleepTime, in the
     * same form as runtime over rundistance.
     */
    public void setContentWithTam(TimeActivityModel tam) {
        if (tam != null) {
            mnGpsId = tam.miGPSID;
            mlStartTime = tam.mlStartTime;
            mlEndTime = tam.mlEndTime;
            mfCalories = tam.mfTotalCalories;
            mfDistance = tam.mfTotalDistance;
            mnTrailType = tam.mnTrailType;
            if(tam.mfTotalSleepTime > 0) {
                mfPace = (tam.miWakeUpTimes * 1000.0f) / tam.mfTotalSleepTime;
            }
            if(mfPace <= 0 && mfDistance > 0) {
                mfPace = (long) ((1000 * (mlEndTime - mlStartTime)) / mfDistance);

            }
            mnWeatherType = tam.mnWeatherType;
            mnHighTemp = tam.mnHighTemp;
            mnLowTemp  = tam.mnLowTemp;
        }
    }

    /**
     * Pace, sport code and the header flag are not written. The workout id goes out under
     * user_workout_id, while setContentWithMap reads it from workoutid.
     */
    public Map<String, Object> toUploadMap() {
        Map<String, Object> tsiMap = new HashMap<String, Object>();
        tsiMap.put("starttime", String.valueOf(mlStartTime));
        tsiMap.put("endtime", String.valueOf(mlEndTime));
        tsiMap.put("totalcalories", String.format(Locale.US, "%.0f",mfCalories));
        tsiMap.put("totaldistance", String.format(Locale.US, "%.0f", mfDistance));
        tsiMap.put("runtime", String.format(Locale.US, "%d", mlRunTime));
        tsiMap.put("rundistance", String.format(Locale.US, "%.0f",mfRunDistance));
        tsiMap.put("gpsid", String.format(Locale.US, "%d", mnGpsId));
        tsiMap.put("trailtype", String.format(Locale.US, "%d", mnTrailType));
        tsiMap.put("weather", String.format(Locale.US, "%d", mnWeatherType));
        tsiMap.put("hightemp", String.format(Locale.US, "%d", mnHighTemp));
        tsiMap.put("lowtemp", String.format(Locale.US, "%d", mnLowTemp));
        tsiMap.put("user_workout_id", String.format(Locale.US, "%d", mnWorkoutId));
        return tsiMap;
    }
    @Override
    public String toString() {
        StringBuilder strBdr = new StringBuilder();
        strBdr.append(" {");
        strBdr.append(String.format("mnGpsId:%d, ", mnGpsId));
        strBdr.append(String.format("mlStartTime:%d, ", mlStartTime));
        strBdr.append(String.format("mlEndTime:%d, ", mlEndTime));
        strBdr.append(String.format("mfCalories:%.0f, ", mfCalories));
        strBdr.append(String.format("mfDistance:%.0f, ", mfDistance));
        strBdr.append(String.format("mfPace:%.0f, ", mfPace));
        strBdr.append(String.format("mnTrailType:%d, ", mnTrailType));
        strBdr.append("mbIsHeader:" + mbIsHeader);
        strBdr.append(String.format(", miSporttype:%d, ", miSporttype));
        strBdr.append(String.format("mfRunDistance:%.0f, ", mfRunDistance));
        strBdr.append(String.format("mlRunTime:%d, ", mlRunTime));
        strBdr.append(String.format("mnWeatherType:%d, ", mnWeatherType));
        strBdr.append(String.format("mnLowTemp:%d, ", mnLowTemp));
        strBdr.append(String.format("mnHighTemp:%d, ", mnHighTemp));
        strBdr.append(String.format("miAvgHr:%d, ", miAvgHr));
        strBdr.append(String.format("miTotalSteps:%d, ",miTotalSteps));
        strBdr.append(String.format("mlActiveMinutes:%d, ", mlActiveMinutes));
        strBdr.append(String.format("mnCount:%d, ", mnCount));
        strBdr.append(String.format("mnWorkoutId:%d", mnWorkoutId));
        strBdr.append(String.format("mnGOGPSBodyState:%d", mnGOGPSBodyState));
        strBdr.append(String.format("mnGOGPSBreathState:%d", mnGOGPSBreathState));
        strBdr.append("} ");

        return  strBdr.toString();
    }
}
