/*
 * Keeps one row of totals per GoGPS track in the GoGPSTrackTotalInfo table: time, distance and
 * calories from PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2, looked up by the track timestamp. Each
 * public save and query comes in two forms, one taking an explicit SQLiteDatabase and one using
 * getDatabase(). Both forms check isTableReady before using the static insertSql or the table
 * name.
 */
package com.tortavia.clingsdk.database2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.util.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

public class TrackTotalStore extends DbUtilBase {
    private static final String TAG = TrackTotalStore.class.getSimpleName();
    private static String insertSql = null;

    /**
     * Holder class: the singleton is created on the first getInstance call, and JVM class
     * initialisation runs that once.
     */
    private static class TrackTotalHolder {
        public static TrackTotalStore instance = new TrackTotalStore();
    }

    private TrackTotalStore() {
        DebugLog.enableTag(TAG);
    }

    public static TrackTotalStore getInstance() {
        return TrackTotalHolder.instance;
    }

    @Override
    protected String getTableBaseName() {
        return "GoGPSTrackTotalInfo";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        // The timestamp column is what queryTrackTotal matches on.
        columns.add(new ClingDbTableColumnModel("timestamp", 1, true, false, "0"));
        columns.add(new ClingDbTableColumnModel("period", 1, "0"));
        columns.add(new ClingDbTableColumnModel("distance", 1, "0"));
        columns.add(new ClingDbTableColumnModel("calories", 1, "0"));
    }

    @Override
    protected void onColumnsResolved(String columns, String placeholders) {
        // REPLACE INTO overwrites a row that collides on a key, so saving a track's totals again
        // updates that row instead of failing.
        insertSql = "REPLACE INTO " + tableName +
                " (" + columns + ") VALUES(" + placeholders + ");";
    }

    public void saveTrackTotal(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 arg) {
        // Convenience overload that writes through getDatabase().
        saveTrackTotal(getDatabase(), arg);
    }

    public void saveTrackTotal(SQLiteDatabase db, PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 arg) {
        if (arg == null || !isTableReady()) return;
        try {
            // Bound in fillColumns order: totalTime goes to period, totalDistance to distance and
            // totalCal to calories; SQL errors are printed and swallowed.
            db.execSQL(insertSql,
            new Object[]{arg.timestamp,
                    arg.totalTime,
                    arg.totalDistance,
                    arg.totalCal});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        }
    }

    private PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 readTrackTotal(Cursor cursor) {
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 arg = null;
        if (cursor != null) {
            arg = new PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2();
            arg.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            // Each column is read as a long into its field, reversing the mapping used by
            // saveTrackTotal.
            arg.totalTime = cursor.getLong(cursor.getColumnIndex("period"));
            arg.totalDistance = cursor.getLong(cursor.getColumnIndex("distance"));
            arg.totalCal = cursor.getLong(cursor.getColumnIndex("calories"));
        }
        return arg;
    }

    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 queryTrackTotal(long timestamp) {
        return queryTrackTotal(getDatabase(), timestamp);
    }

    public PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 queryTrackTotal(SQLiteDatabase db, long timestamp) {
        // A non-positive timestamp returns null without querying.
        if (timestamp <= 0 || !isTableReady()) return null;
        PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 result = null;
        try {
            Cursor cursor = db.rawQuery(String.format(Locale.US,
                    "SELECT * FROM %s WHERE timestamp = %d ORDER BY timestamp ASC;",
                    tableName, timestamp), null);

            if (cursor != null) {
                // Only the first matching row is mapped; with no rows, or when any exception is
                // printed and swallowed, null is returned.
                if (cursor.moveToFirst()) {
                    result = readTrackTotal(cursor);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
