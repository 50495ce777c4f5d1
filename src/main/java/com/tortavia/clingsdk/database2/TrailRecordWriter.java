/*
 * Writes workout trail records into a database table named after the signed-in user. prepareTables
 * builds the table name and a REPLACE statement from the profile user id and keeps both in static
 * fields shared by all instances; the constructor calls it. insertRecord packs a model's values
 * into an array and hands it to the shared database helper, after deleting any earlier copy of the
 * same trail.
 */
package com.tortavia.clingsdk.database2;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.model.TrailSportInfoModel;

public class TrailRecordWriter {
    private static final String TAG = TrailRecordWriter.class.getSimpleName();

    private ClingDatabase dbHelper = ClingDatabase.getInstance();
    private static String tableName = null;
    private static String insertSql = null;

    public TrailRecordWriter() {
        prepareTables();
    }

    public static void prepareTables() {
        int lUserId = AppContext.getInstance().getProfileUserId();
        // When the user id is zero or less, nothing is assigned, so the static fields keep what an
        // earlier call set, or stay null.
        if (lUserId > 0 ) {
            tableName = "TrailRecord"+lUserId;

            insertSql = "REPLACE INTO " + tableName + " (" +
                            "nGpsId, " +
                            "lStartTime, " +
                            "lEndTime, " +
                            "fCalories, " +
                            "fDistance, " +
                            "nRunDis," +
                            "lRunTime," +
                            "fPace, " +
                            "bUploadFlag, " +
                            "bGPSUploadFlag, " +
                            "nTrailType, " +
                            "nWeatherType, " +
                            "nHighTemp, " +
                            "nLowTemp, " +
                            "nWorkoutId, " +
                            "nGOGPSBodyState," +
                            "nGOGPSBreathState" +
                        ")" +
                        "VALUES" +
                        "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        }
    }


    public static void insertRecord(TrailSportInfoModel trailSportInfoModel, int nRunDis, long lRunTime, boolean bUploadFlag) {
        boolean bGpsUploadFlag = bUploadFlag;
        ClingDatabase dbHelper = ClingDatabase.getInstance();

        // The seventeen values follow the column order of insertSql. bGpsUploadFlag is a copy of
        // bUploadFlag, so both upload columns store its negation: passing true stores false in
        // each.
        Object[] object_value = {
            trailSportInfoModel.mnGpsId,
            trailSportInfoModel.mlStartTime,
            trailSportInfoModel.mlEndTime,
            trailSportInfoModel.mfCalories,
            trailSportInfoModel.mfDistance,
            nRunDis,
            lRunTime,
            trailSportInfoModel.mfPace,
            !bUploadFlag,
            !bGpsUploadFlag,
            trailSportInfoModel.mnTrailType,
            trailSportInfoModel.mnWeatherType,
            trailSportInfoModel.mnHighTemp,
            trailSportInfoModel.mnLowTemp,
            trailSportInfoModel.mnWorkoutId,
            trailSportInfoModel.mnGOGPSBodyState,
            trailSportInfoModel.mnGOGPSBreathState,
            };

        // Deleting by GPS id and start time before inserting leaves one row per trail when the
        // same record is written again.
        dbHelper.deleteTrail(trailSportInfoModel.mnGpsId,trailSportInfoModel.mlStartTime);
        dbHelper.insertTrail(object_value);

    }

    public static void insertRecord(TrailSportInfoModel trailSportInfoModel, boolean bUploadFlag) {
        if (trailSportInfoModel != null) {
            // The float run distance is cast to int, which drops the fraction: 1234.9 becomes
            // 1234. A null model writes nothing here, while the four-argument overload expects a
            // model that is not null.
            int naRunDis = (int) trailSportInfoModel.mfRunDistance;
            insertRecord(trailSportInfoModel, naRunDis, trailSportInfoModel.mlRunTime, bUploadFlag);
        }
    }


}
