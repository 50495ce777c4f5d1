/*
 * Parses one health-index record from a nested map into flat scores and five detail sub-models.
 * The sub-models cover heart rate, temperature, sleep, steps and calories. setContentWithMap reads
 * the outer map's "userid" and then its "detail" map. From "detail" it takes the summary scores,
 * with fallbacks between versioned keys, and hands the "HRD", "TD2", "SLD", "SPD" and "CD"
 * sections to the matching inner class's setContentWithMap. The inner classes are non-static, so
 * each needs an enclosing HealthIndexModel instance. Any of them may be reused on later calls,
 * which refresh them in place.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class HealthIndexModel {
    public int mnUserId;
    public long mlTimestamp;
    public int mnLevel;
    public int mnGender;
    public int mnAge;

    public int mnHealthIndex;
    public int mnIndexHeartrate;
    public int mnIndexTemp;
    public int mnIndexSleep;
    public int mnIndexStep;         //步数指数
    public int mnIndexCalories;     //卡路里消耗指数

    /**
     * These stay null after the map constructor unless the matching section is present in
     * "detail". Only the no-arg constructor creates all five up front.
     */
    public HealthIndexHeartrateModel mHihrm = null;
    public HealthIndexTemperatureModel mHitm = null;
    public HealthIndexSleepModel mHisleepm = null;
    public HealthIndexStepModel mHistepm = null;
    public HealthIndexCaloriesModel mHicm = null;

    /**
     * Copies sixteen integer fields from the "HRD" section, one per key of the same upper-case
     * name. For example, "RHR" goes to mnRHR.
     */
    public class HealthIndexHeartrateModel {
        public int mnSPHRI;
        public int mnRHR;
        public int mnRHRI;
        public int mnRHRG;
        public int mnFHRM;
        public int mnFHRI;
        public int mnFHRG;
        public int mnBHRM;
        public int mnBHRI;
        public int mnBHRG;
        public int mnSHRM;
        public int mnSHRI;
        public int mnSHRG;
        public int mnMHRM;
        public int mnMHRI;
        public int mnMHRG;

        public HealthIndexHeartrateModel() {

        }

        public HealthIndexHeartrateModel(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            // A null map returns before any assignment, so an existing instance keeps its earlier
            // values.
            if (null == map || (map instanceof Map) == false)
                return;
            mnSPHRI = ClingUtils.getInteger(map, "SPHRI");
            mnRHR = ClingUtils.getInteger(map, "RHR");
            mnRHRI = ClingUtils.getInteger(map, "RHRI");
            mnRHRG = ClingUtils.getInteger(map, "RHRG");
            mnFHRM = ClingUtils.getInteger(map, "FHRM");
            mnFHRI = ClingUtils.getInteger(map, "FHRI");
            mnFHRG = ClingUtils.getInteger(map, "FHRG");
            mnBHRM = ClingUtils.getInteger(map, "BHRM");
            mnBHRI = ClingUtils.getInteger(map, "BHRI");
            mnBHRG = ClingUtils.getInteger(map, "BHRG");
            mnSHRM = ClingUtils.getInteger(map, "SHRM");
            mnSHRI = ClingUtils.getInteger(map, "SHRI");
            mnSHRG = ClingUtils.getInteger(map, "SHRG");
            mnMHRM = ClingUtils.getInteger(map, "MHRM");
            mnMHRI = ClingUtils.getInteger(map, "MHRI");
            mnMHRG = ClingUtils.getInteger(map, "MHRG");
        }
    }

    ;

    /**
     * Reads the average temperature from "AVGT" and one float per key in msStringTempKeys.
     * mfPeriod[i] always pairs with msStringTempKeys[i].
     */
    public class HealthIndexTemperatureModel {
        public float mfTempAvg;
        public float[] mfPeriod;
        /**
         * There are eleven keys, so mfPeriod holds eleven slots. Reordering or inserting a key
         * shifts which slot every later key fills.
         */
        public final String[] msStringTempKeys = {
                "TLt27H", "T27_28H", "T28_29H", "T29_30H", "T30_31H", "T31_34H", "T34_35H", "T35_36H", "T36_37H", "T37_38H", "TGt38H"
        };
        /**
         * This initialiser runs after msStringTempKeys is set, because the two follow declaration
         * order, and before any constructor body, so both constructors can size the array from it.
         */
        public final int mnKeyCount = msStringTempKeys.length;

        public HealthIndexTemperatureModel() {
            mfPeriod = new float[mnKeyCount];
        }

        /**
         * Unlike the no-arg constructor, this one does not allocate mfPeriod itself.
         * setContentWithMap allocates it, and a null map leaves mfPeriod null.
         */
        public HealthIndexTemperatureModel(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (null == map || (map instanceof Map) == false)
                return;

            mfTempAvg = ClingUtils.getFloat(map, "AVGT");

            // Allocating only when null lets a refresh reuse the same array, so any caller holding
            // the array sees the new values.
            if (mfPeriod == null)
                mfPeriod = new float[mnKeyCount];

            for (int i = 0; i < mnKeyCount; i++) {
                mfPeriod[i] = ClingUtils.getFloat(map, msStringTempKeys[i]);
            }
        }
    }

    ;

    /**
     * Copies four long values from the "SLD" section: "SLT", "SLG", "LSL" and "DSL".
     */
    public class HealthIndexSleepModel {
        public long mlPeriodSleepTotal;
        public long mlPeriodSleepGoal;
        public long mlPeriodSleepLight;
        public long mlPeriodSleepSound;

        public HealthIndexSleepModel() {
        }

        public HealthIndexSleepModel(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (null == map || (map instanceof Map) == false)
                return;

            mlPeriodSleepTotal = ClingUtils.getLong(map, "SLT");
            mlPeriodSleepGoal = ClingUtils.getLong(map, "SLG");
            mlPeriodSleepLight = ClingUtils.getLong(map, "LSL");
            mlPeriodSleepSound = ClingUtils.getLong(map, "DSL");
        }
    }

    ;

    /**
     * Reads the step count from "SP" and the step goal from "SPG" of the "SPD" section.
     */
    public class HealthIndexStepModel {
        public int mnStepTotal = 0;
        public int mnStepGoal = 0;

        public HealthIndexStepModel() {

        }

        public HealthIndexStepModel(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (null == map || (map instanceof Map) == false)
                return;

            mnStepTotal = ClingUtils.getInteger(map, "SP");
            mnStepGoal = ClingUtils.getInteger(map, "SPG");
        }
    }

    ;

    /**
     * Reads three calorie values from the "CD" section: "CM", "CS" and "CSG".
     */
    public class HealthIndexCaloriesModel {
        public int mnCaloriesMetablism = 0;
        public int mnCaloriesSport = 0;
        public int mnCaloriesSportGoal = 0;

        public HealthIndexCaloriesModel() {

        }

        public HealthIndexCaloriesModel(Map<String, Object> map) {
            setContentWithMap(map);
        }

        public void setContentWithMap(Map<String, Object> map) {
            if (null == map || (map instanceof Map) == false)
                return;

            mnCaloriesMetablism = ClingUtils.getInteger(map, "CM");
            mnCaloriesSport = ClingUtils.getInteger(map, "CS");
            mnCaloriesSportGoal = ClingUtils.getInteger(map, "CSG");
        }
    }

    ;

    /**
     * Sub-models start null here and are created only for the sections present, so readers must
     * null-check them after this constructor.
     */
    public HealthIndexModel(Map<String, Object> map) {
        setContentWithMap(map);
    }

    /**
     * Creates all five sub-models empty. The temperature one has eleven zeroed slots, so later
     * reads can skip null checks.
     */
    public HealthIndexModel() {
        mHihrm = new HealthIndexHeartrateModel();
        mHitm = new HealthIndexTemperatureModel();
        mHisleepm = new HealthIndexSleepModel();
        mHistepm = new HealthIndexStepModel();
        mHicm = new HealthIndexCaloriesModel();
    }

    /**
     * The outer map must be non-null and must hold a Map under "detail". Each detail section is
     * cast to Map, so a non-Map value there throws ClassCastException.
     */
    public void setContentWithMap(Map<String, Object> map) {
        mnUserId = ClingUtils.getInteger(map, "userid");

        Map<String, Object> detailMap = (Map<String, Object>) map.get("detail");
        mlTimestamp = ClingUtils.getLong(detailMap, "Time");
        mnLevel = ClingUtils.getInteger(detailMap, "Level");

        mnGender = ClingUtils.getInteger(detailMap, "Gender");
        mnAge = ClingUtils.getInteger(detailMap, "Age");

        // The index is taken from "Index3", falling back to "Index2" and then "Index" when the
        // value read is zero or below. For example, Index3 = 0 and Index2 = 72 gives 72, and
        // "Index" is not read.
        mnHealthIndex = ClingUtils.getInteger(detailMap, "Index3");
        if (mnHealthIndex <= 0) {
            mnHealthIndex = ClingUtils.getInteger(detailMap, "Index2");
            if (mnHealthIndex <= 0)
                mnHealthIndex = ClingUtils.getInteger(detailMap, "Index");
        }

        mnIndexHeartrate = ClingUtils.getInteger(detailMap, "Heart");
        // "Temp2" wins unless it is zero or below, in which case "Temp" is used.
        mnIndexTemp = ClingUtils.getInteger(detailMap, "Temp2");
        if (mnIndexTemp <= 0)
            mnIndexTemp = ClingUtils.getInteger(detailMap, "Temp");

        mnIndexSleep = ClingUtils.getInteger(detailMap, "Sleep");
        mnIndexStep = ClingUtils.getInteger(detailMap, "Step");
        mnIndexCalories = ClingUtils.getInteger(detailMap, "Cal");

        // This pattern repeats for each section. If the section is present, the sub-model is built
        // when still null or refreshed in place otherwise. If it is absent, the previous
        // sub-model, or null, is kept unchanged.
        Map<String, Object> hrdMap = (Map<String, Object>) detailMap.get("HRD");
        if (hrdMap != null && hrdMap instanceof Map) {
            if (mHihrm == null)
                mHihrm = new HealthIndexHeartrateModel(hrdMap);
            else
                mHihrm.setContentWithMap(hrdMap);
        }

        // Temperature differs from the other sections in two ways. The value is type-checked
        // before the cast, so a non-Map "TD2" counts as absent instead of throwing. An absent
        // section also replaces mHitm with a fresh zeroed model instead of keeping older data.
        Object obj = detailMap.get("TD2");
        Map<String, Object> td2Map = null;
        if (obj != null && obj instanceof Map)
            td2Map = (Map<String, Object>) obj;
        if (td2Map != null && td2Map instanceof Map) {
            if (mHitm == null)
                mHitm = new HealthIndexTemperatureModel(td2Map);
            else
                mHitm.setContentWithMap(td2Map);
        } else {
            mHitm = new HealthIndexTemperatureModel();
        }

        Map<String, Object> sldMap = (Map<String, Object>) detailMap.get("SLD");
        if (sldMap != null && sldMap instanceof Map) {
            if (mHisleepm == null)
                mHisleepm = new HealthIndexSleepModel(sldMap);
            else
                mHisleepm.setContentWithMap(sldMap);
        }

        Map<String, Object> spdMap = (Map<String, Object>) detailMap.get("SPD");
        if (spdMap != null && spdMap instanceof Map) {
            if (mHistepm == null)
                mHistepm = new HealthIndexStepModel(spdMap);
            else
                mHistepm.setContentWithMap(spdMap);
        }

        Map<String, Object> cdMap = (Map<String, Object>) detailMap.get("CD");
        if (cdMap != null && cdMap instanceof Map) {
            if (mHicm == null)
                mHicm = new HealthIndexCaloriesModel(cdMap);
            else
                mHicm.setContentWithMap(cdMap);
        }
    }

    /**
     * Prints only the six summary index scores. It omits user, time, level and the detail
     * sub-models.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("mnHealthIndex: " + mnHealthIndex);
        result.append(",mnIndexHeartrate: " + mnIndexHeartrate);
        result.append(",mnIndexTemp: " + mnIndexTemp);
        result.append(",mnIndexSleep: " + mnIndexSleep);
        result.append(",mnIndexStep: " + mnIndexStep);
        result.append(",mnIndexCalories: " + mnIndexCalories);

        return result.toString();
    }
}
