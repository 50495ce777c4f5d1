/*
 * Keeps one row per medicine reminder occurrence in the MedecineHistory table, looked up by the
 * reminder's timestamp and reminder id. savePillHistory flattens the model's pill list into a
 * comma separated string and writes it with REPLACE INTO, and readPillHistory parses that string
 * back into PillinfoStructureModel items. markFinished chains the two: it reads a row, sets its
 * finished flag and saves it again. Each public method checks isTableReady before touching the
 * table, and writes use the static insertSql built in onColumnsResolved.
 */
package com.tortavia.clingsdk.database2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.PillHistoryStructureModel;
import com.tortavia.clingsdk.model.PillinfoStructureModel;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.util.TimeUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PillHistoryStore extends DbUtilBase {
    private static final String TAG = PillHistoryStore.class.getSimpleName();
    private static String insertSql = null;

    /**
     * Holder class: the singleton is created on the first getInstance call, and JVM class
     * initialisation runs that once.
     */
    private static class PillHistoryHolder {
        public static PillHistoryStore instance = new PillHistoryStore();
    }

    private PillHistoryStore() {
        DebugLog.enableTag(TAG);
    }

    public static PillHistoryStore getInstance() {
        return PillHistoryHolder.instance;
    }

    @Override
    protected String getTableBaseName() {
        return "MedecineHistory";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        columns.add(new ClingDbTableColumnModel("timestamp", 1, true, false));
        columns.add(new ClingDbTableColumnModel("daybegintime", 1));
        columns.add(new ClingDbTableColumnModel("remindid", 0, false, false));
        columns.add(new ClingDbTableColumnModel("isfinished", 0, "0"));
        // Holds the flattened pill list written by savePillHistory and parsed by readPillHistory.
        columns.add(new ClingDbTableColumnModel("pillsdetail", 4, "0"));
    }

    @Override
    protected void onColumnsResolved(String columns, String placeholders) {
        // REPLACE INTO lets a re-save that collides on a key, as markFinished does, overwrite the
        // row instead of failing.
        insertSql = "REPLACE INTO " + tableName +
                " (" + columns + ") VALUES(" + placeholders + ");";
        if (insertSql != null) {
            DebugLog.debugInfo(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            DebugLog.debugInfo(TAG, "ClingDbMedecineHisUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    public void savePillHistory(PillHistoryStructureModel arg){
        // Only records with a positive reminder id are written; others are dropped without error.
        if (!isTableReady() || arg == null || arg.getReminderID() <= 0) return;
        SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();

        // pills are stored as a flat comma separated list: id,times,total,remain,...
        StringBuilder sb = new StringBuilder();
        // Each pill contributes four fields and the last one omits the trailing comma, e.g. pills
        // (3, 2, 30, 28) and (5, 1, 10, 9) give
        // "3,2.000000,30.000000,28.000000,5,1.000000,10.000000,9.000000"; with no pills the column
        // gets an empty string.
        if (arg.getArrPillsDetail() != null && arg.getArrPillsDetail().size() > 0) {
            for (int i = 0; i < arg.getArrPillsDetail().size(); i++) {
                PillinfoStructureModel pill = (PillinfoStructureModel) arg.getArrPillsDetail().get(i);
                if (i == arg.getArrPillsDetail().size() - 1) {
                    // Locale.US keeps the decimal separator as '.', so no locale can put an extra
                    // comma into a number and break the four-field split in readPillHistory.
                    sb.append(String.format(Locale.US, "%d,", pill.getPillID()));
                    sb.append(String.format(Locale.US, "%f,",pill.getTimes()));
                    sb.append(String.format(Locale.US, "%f,",pill.getTotalNumber()));
                    sb.append(String.format(Locale.US, "%f",pill.getRemainNumber()));
                } else {
                    sb.append(String.format(Locale.US, "%d,", pill.getPillID()));
                    sb.append(String.format(Locale.US, "%f,",pill.getTimes()));
                    sb.append(String.format(Locale.US, "%f,",pill.getTotalNumber()));
                    sb.append(String.format(Locale.US, "%f,",pill.getRemainNumber()));
                }
            }
        }
        try {
            // Bound in fillColumns order: the day begin time is derived from the same pill
            // timestamp, and isFinished is stored as 1 or 0.
            db.execSQL(insertSql,
                    new Object[]{arg.getPillTimeStamp(),
                            TimeUtils.getDayBeginTime(arg.getPillTimeStamp()),
                            arg.getReminderID(),
                            arg.isFinished()? 1 : 0,
                            sb.toString()});
        } catch (SQLException e) {
            // SQL failures are printed and swallowed, so the caller cannot tell the save failed.
            e.printStackTrace();
        } finally {
        }
    }

    /**
     * Returns false when no row matches time and id or the table is not ready; otherwise the row
     * is saved again with isfinished set to 1.
     */
    public boolean markFinished(long time, int id) {
        PillHistoryStructureModel pillRecord = queryPillHistory(time, id);
        if (pillRecord != null) {
            pillRecord.setFinished(true);
            savePillHistory(pillRecord);
            return true;
        }
        return false;
    }

    public PillHistoryStructureModel queryPillHistory(long time, int id){
        if (!isTableReady()) return null;
        PillHistoryStructureModel result = null;
        SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE ( timestamp=%d AND remindid=%d )",
                tableName, time, id);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Every matching row is parsed and each overwrites the previous, so with
                    // several matches the last row read is returned.
                    do {
                        result = readPillHistory(cursor);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    private PillHistoryStructureModel readPillHistory(Cursor cursor) {
        PillHistoryStructureModel arg = null;
        if (cursor != null) {
            arg = new PillHistoryStructureModel();
            arg.setPillTimeStamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
            arg.setReminderID(cursor.getInt(cursor.getColumnIndex("remindid")));
            // Any positive stored value counts as finished.
            arg.setFinished(cursor.getInt(cursor.getColumnIndex("isfinished")) > 0);

            String pills = cursor.getString(cursor.getColumnIndex("pillsdetail"));
            // An empty pillsdetail splits into one empty element, so length 1 fails the
            // multiple-of-four check and no pill list is set.
            String[] pill = pills.split(",");
            if (pill != null && pill.length > 0 && pill.length % 4 == 0) {
                ArrayList<PillinfoStructureModel> items = new ArrayList<>();
                for (int i = 0; i < pill.length; i += 4) {
                    PillinfoStructureModel pillInfo = new PillinfoStructureModel();
                    // Fields are read in the order savePillHistory wrote them: id, times, total,
                    // remain; text such as "2.000000" parses back to 2.0.
                    pillInfo.setPillID(Integer.valueOf(pill[i + 0]));
                    pillInfo.setTimes(Float.valueOf(pill[i + 1]));
                    pillInfo.setTotalNumber(Float.valueOf(pill[i + 2]));
                    pillInfo.setRemainNumber(Float.valueOf(pill[i + 3]));
                    items.add(pillInfo);
                }
                arg.setArrPillsDetail(items);
            }
        }
        return arg;
    }
}
