/*
 * Stores per-second samples uploaded by a GoGPS device in the GPSDataInfo table, one row per
 * sample, and reads them back. saveGpsData turns each PERIPHERAL_GOGPS_UPSTREAMDATA into a row
 * whose localid is the track's timestamp and whose timestamp column is the sample's own time. That
 * split lets queryGpsData and sumDistance select the samples of one track by localid. The insert
 * statement is built in onColumnsResolved and shared through the static insertSql, and each read
 * and write first checks isTableReady. saveTrailRecord separately builds a TrailSportInfoModel
 * summary for a finished track and hands it to TrailRecordWriter.
 */
package com.tortavia.clingsdk.database2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.TrailSportInfoModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

public class GpsDataStore extends DbUtilBase {
    private static final String TAG = GpsDataStore.class.getSimpleName();
    /**
     * Built by onColumnsResolved and null until then; saveGpsData binds its twenty values by
     * position against this statement.
     */
    private static String insertSql = null;

    /**
     * Track timestamp of the last sample passed to saveGpsData, set even when the row is not
     * written because the table is not ready; 0 until the first non-null sample arrives.
     */
    public long lastTimestamp = 0L;

    /**
     * Holder class: the singleton is created on the first getInstance call, and JVM class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    private static class GpsDataHolder {
        public static GpsDataStore instance = new GpsDataStore();
    }

    private GpsDataStore() {
        DebugLog.enableTag(TAG);
    }

    public static GpsDataStore getInstance() {
        return GpsDataHolder.instance;
    }

    @Override
    protected String getTableBaseName() {
        return "GPSDataInfo";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        // Holds the sample time, not the track time: saveGpsData writes (timestamp + secondindex)
        // * 1000 here.
        columns.add(new ClingDbTableColumnModel("timestamp", 1, true, false, "0"));
        columns.add(new ClingDbTableColumnModel("gpsid", 1, "0"));
        // Holds the track timestamp shared by the samples of one track; queryGpsData and
        // sumDistance filter on it.
        columns.add(new ClingDbTableColumnModel("localid", 1, true, false, "0"));

        columns.add(new ClingDbTableColumnModel("lng", 3, "0"));
        columns.add(new ClingDbTableColumnModel("lat", 3, "0"));
        columns.add(new ClingDbTableColumnModel("dis", 2, "0"));
        columns.add(new ClingDbTableColumnModel("isTracking", 0, "1"));
        columns.add(new ClingDbTableColumnModel("gpstype", 0, "1"));

        /* GoGPS */
        columns.add(new ClingDbTableColumnModel("gogpsup_secondindex", 0, "1"));

        columns.add(new ClingDbTableColumnModel("gogpsup_speed", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_altitude", 3, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_distance_km", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_distance_km_max", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_heartrate", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_stamina", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_stamina_aerobic", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_stamina_anerobic", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_kcal", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_kcal_max", 0, "0"));
        columns.add(new ClingDbTableColumnModel("gogpsup_cadance", 0, "0"));
    }

    @Override
    protected void onColumnsResolved(String columns, String placeholders) {
        // REPLACE INTO makes SQLite delete a row that collides on a unique or primary key and
        // insert the new one, so saving the same sample again overwrites it instead of failing.
        insertSql = "REPLACE INTO " + tableName +
                " (" + columns + ") VALUES(" + placeholders + ");";
        if (insertSql != null) {
            DebugLog.debugInfo(TAG, "jdoe savaGOGPSDataToDBByModelFromWatch SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            DebugLog.debugInfo(TAG, "jdoe SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    /**
     * Writes one sample; a null arg or a table that is not ready means nothing is written, and SQL
     * errors are printed and swallowed, so callers get no signal of failure.
     */
    public void saveGpsData(SQLiteDatabase db, PERIPHERAL_GOGPS_UPSTREAMDATA arg, float distance) {
        if (arg != null) {
            lastTimestamp = arg.timestamp;
        }
        if (arg == null || !isTableReady()) return;
        try {
            DebugLog.debugInfo(TAG, "jdoe savaGOGPSDataToDBByModelFromWatch do saving");
            // Values follow the column order of fillColumns: for timestamp 1000 and secondindex 5
            // the first column gets 1005000 and localid gets 1000, gpsid is fixed at -1, and
            // isTracking and gpstype at 1. A new column needs its value at the same position here.
            db.execSQL(insertSql,
            new Object[]{(arg.timestamp + arg.secondindex) * 1000L,
            -1,
            arg.timestamp,
            arg.longitude,
            arg.latitude,
            arg.deltadis,
            1,
            1,
            arg.secondindex,
            arg.speed,
            arg.altitude,
            arg.distance_km,
            arg.distance_km_max,
            arg.heartrate,
            arg.stamina,
            arg.stamina_aerobic,
            arg.stamina_anerobic,
            arg.kcal,
            arg.kcal_max,
            arg.cadance});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        }
    }

    private PERIPHERAL_GOGPS_UPSTREAMDATA readGpsData(Cursor cursor) {
        PERIPHERAL_GOGPS_UPSTREAMDATA arg = null;
        if (cursor != null) {
            arg = new PERIPHERAL_GOGPS_UPSTREAMDATA();
            // The track time is rebuilt from localid, so the returned timestamp equals the value
            // originally passed to saveGpsData rather than the per-sample column.
            arg.timestamp = cursor.getLong(cursor.getColumnIndex("localid"));
            arg.secondindex = cursor.getInt(cursor.getColumnIndex("gogpsup_secondindex"));
            arg.speed = cursor.getInt(cursor.getColumnIndex("gogpsup_speed"));
            arg.longitude = cursor.getDouble(cursor.getColumnIndex("lng"));
            arg.latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            arg.altitude = cursor.getDouble(cursor.getColumnIndex("gogpsup_altitude"));
            arg.distance_km = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km"));
            arg.distance_km_max = cursor.getInt(cursor.getColumnIndex("gogpsup_distance_km_max"));
            arg.heartrate = cursor.getShort(cursor.getColumnIndex("gogpsup_heartrate"));
            arg.stamina = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina"));
            arg.stamina_aerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_aerobic"));
            arg.stamina_anerobic = cursor.getShort(cursor.getColumnIndex("gogpsup_stamina_anerobic"));
            arg.kcal = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal"));
            arg.kcal_max = cursor.getInt(cursor.getColumnIndex("gogpsup_kcal_max"));
            arg.cadance = cursor.getShort(cursor.getColumnIndex("gogpsup_cadance"));
        }
        return arg;
    }

    public PERIPHERAL_GOGPS_UPSTREAMDATA queryGpsData(SQLiteDatabase db, long localid) {
        // A non-positive localid returns null without querying.
        if (localid <= 0 || !isTableReady()) return null;
        PERIPHERAL_GOGPS_UPSTREAMDATA result = null;
        try {
            // Ordering by the per-sample timestamp descending with limit 1 picks the latest sample
            // of the track; with no rows moveToFirst fails and null is returned.
            Cursor cursor = db.rawQuery(String.format(Locale.US,
                    "SELECT * FROM %s WHERE localid = %d ORDER BY timestamp DESC limit 1;",
                    tableName, localid), null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = readGpsData(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Adds up the dis values, each sample's deltadis, for one track; returns 0 for a non-positive
     * localid, an unready table or a failed query.
     */
    public float sumDistance(SQLiteDatabase db, long localid) {
        if (localid <= 0 || !isTableReady()) return 0.0f;
        float result = 0.f;
        try {
            Cursor cursor = db.rawQuery(String.format(Locale.US,
                "SELECT sum(dis) FROM %s WHERE localid = %d;", tableName, localid), null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // SQL sum over no matching rows still yields one row holding NULL, so
                    // moveToFirst succeeds in that case too.
                    result = cursor.getFloat(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a trail summary from a finished track's totals and stores it through
     * TrailRecordWriter; synchronized so concurrent saves on this singleton run one at a time.
     */
    public synchronized void  saveTrailRecord(int nType, long lStartTime, long lEndTime, long lRunTime, float fRunDist, float fCal, int bodyState, int breathState){
        DebugLog.debugInfo(TAG, "jdoe saveGoGPSTrailRecordToDatabase fRunDist = " + fRunDist);
        DebugLog.debugInfo(TAG, "jdoe track record: saving cal = " + fCal + ", type = " + nType);
        TrailSportInfoModel trail = new TrailSportInfoModel();
        // The start time doubles as the trail's id; the int cast keeps only its low 32 bits.
        trail.mnGpsId = (int) lStartTime;
        trail.mlStartTime = lStartTime;
        trail.mlEndTime = lEndTime;
        trail.mfCalories = fCal;
        trail.mfDistance = fRunDist;
        trail.mnTrailType = nType;
        // Truncates toward zero, e.g. 2500.8 becomes 2500, while mfDistance keeps the fraction.
        trail.mfRunDistance = (int) fRunDist;
        trail.mlRunTime = lRunTime;

        if (fRunDist > 0) {
            // Run time times 1000 per unit of distance, e.g. lRunTime 600 and fRunDist 2000 gives
            // 300; the fRunDist > 0 check keeps a zero or negative distance from producing
            // infinity or a negative pace.
            trail.mfPace = lRunTime * 1000L / fRunDist;
        } else {
            trail.mfPace = 0.0f;
        }

        // Only the first weather entry is attached, and only when the list exists and is
        // non-empty.
        if (AppContext.getInstance().weatherData != null
                && AppContext.getInstance().weatherData.size() > 0) {
            trail.setWeatherInfo(AppContext.getInstance().weatherData.get(0));
        }
        trail.mnGOGPSBodyState = bodyState;
        trail.mnGOGPSBreathState = breathState;
        // Runs before the insert and is keyed by the same start time that serves as the trail's
        // id.
        ClingDatabase.getInstance().deleteTrail(0, trail.mlStartTime);
        TrailRecordWriter.insertRecord(trail, true);
    }
}
