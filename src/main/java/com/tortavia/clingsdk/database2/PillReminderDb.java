/*
 * Stores pill reminders in one database table and reads them back as model objects, through one
 * shared instance built on the base class. fillColumns declares the columns. onColumnsResolved
 * receives the column list and placeholders and builds the REPLACE statement, which is kept in a
 * static field. save binds a model's six values to that statement, while queryByLocalId and
 * queryAll run SELECTs and turn each row into a model through readModel. Both queries and save do
 * nothing and return null or nothing unless isTableReady reports true.
 */
package com.tortavia.clingsdk.database2;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.util.DebugLog;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.PillReminderInforModel;

import java.util.ArrayList;
import java.util.Locale;

public class PillReminderDb extends DbUtilBase {
    /**
     * Holder idiom: the single instance is created on the first call to getInstance(). JVM
     * class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public static PillReminderDb instance = new PillReminderDb();
    }

    public static PillReminderDb getInstance() {
        return InstanceHolder.instance;
    }

    private PillReminderDb() {
        DebugLog.enableTag(TAG);
    }

    private static final String TAG = PillReminderDb.class.getSimpleName();


    /**
     * Shared statement text; it stays null until onColumnsResolved has run, and save depends on it
     * being set by then.
     */
    private static String insertSql = null;

    @Override
    protected String getTableBaseName() {
        return "MedecineRemind";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columnModels) {
        // save binds its six values in this same order (reminder id, local id, hour, minute,
        // weekday, pill ids), so this list and save must be changed together.
        columnModels.add(new ClingDbTableColumnModel("medecineremindid",      0, true, false));
        columnModels.add(new ClingDbTableColumnModel("medecinelocalid",       0        ));
        columnModels.add(new ClingDbTableColumnModel("hour",                  0, "0"    ));
        columnModels.add(new ClingDbTableColumnModel("minute",                0, "0"    ));
        columnModels.add(new ClingDbTableColumnModel("weekday",               0, "0"    ));
        columnModels.add(new ClingDbTableColumnModel("pillids",               4, "0"       ));

    }

    @Override
    protected void onColumnsResolved(String columns, String placeholders) {

        // REPLACE INTO lets save act as an upsert in SQLite: when the new row clashes on a unique
        // constraint, the old row is removed before the insert.
        insertSql =     "REPLACE INTO "              + tableName + " ("
                +       columns
                +       ") "
                +       "VALUES"
                +       "("
                +       placeholders
                +       ");";


        if (insertSql != null) {
            DebugLog.debugInfo(TAG,"ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            DebugLog.debugInfo(TAG,"ClingDbMedecineRemindUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }

    }



    public PillReminderInforModel queryByLocalId(int localId) {

        PillReminderInforModel pillReminderInforModel = null;

        // A local id of zero or less returns null at once, without opening the database.
        if (isTableReady() && localId > 0) {

            SQLiteDatabase cursorDatabase = ClingDatabase.getInstance().getReadableDatabase();
            try {
                // Locale.US keeps the %d digits in ASCII whatever the device locale is; only the
                // first matching row is read, even if several rows share the local id.
                String strSql = String.format(Locale.US,"SELECT * FROM %s WHERE " + "medecinelocalid = %d ;", tableName,localId);
                Cursor cursor = cursorDatabase.rawQuery(strSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        pillReminderInforModel = readModel(cursor);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // Any failure is printed and swallowed, so a null result can mean no row, a bad
                // id, a table that is not ready, or an error.
                e.printStackTrace();
            }
        }
        return pillReminderInforModel;
    }

    public ArrayList<PillReminderInforModel> queryAll() {

        ArrayList<PillReminderInforModel> pillReminderInforModelArray = null;

        if (isTableReady()) {
            SQLiteDatabase cursorDatabase = ClingDatabase.getInstance().getReadableDatabase();
            // Rows whose reminder id, local id or weekday is not positive are left out, and the
            // rest come back ordered by hour and then by minute.
            String strSql = String.format("SELECT * FROM %s " +
                                          "WHERE (medecineremindid >0 AND medecinelocalid>0 AND weekday >0) " +
                                          "Order by hour, minute ASC", tableName);
            PillReminderInforModel pillReminderInforModel = null;

            try {
                Cursor cursor = cursorDatabase.rawQuery(strSql,null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            pillReminderInforModel = readModel(cursor);
                            // The list is created only when the first row arrives, so an empty
                            // result comes back as null rather than as an empty list.
                            if (pillReminderInforModelArray == null) {
                                pillReminderInforModelArray = new ArrayList<>();
                            }
                            pillReminderInforModelArray.add(pillReminderInforModel);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return pillReminderInforModelArray;
    }

    /**
     * Each column is looked up by name, so the column order of SELECT * does not matter; pill ids
     * are read as text and all other fields as ints.
     */
    private PillReminderInforModel readModel(Cursor cursor) {
        PillReminderInforModel pillReminderInforModel = null;
        if (cursor == null) {
            return null;
        }
        pillReminderInforModel = new PillReminderInforModel();
        pillReminderInforModel.setReminderID(cursor.getInt(cursor.getColumnIndex("medecineremindid")));
        pillReminderInforModel.setLocalID(cursor.getInt(cursor.getColumnIndex("medecinelocalid")));
        pillReminderInforModel.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
        pillReminderInforModel.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
        pillReminderInforModel.setWeekday(cursor.getInt(cursor.getColumnIndex("weekday")));
        pillReminderInforModel.setPillIDS(cursor.getString(cursor.getColumnIndex("pillids")));
        return pillReminderInforModel;
    }


    public void save(PillReminderInforModel pillReminderInforModel) {

        // A null model, or one whose reminder id is zero or less, is skipped without any signal to
        // the caller.
        if (isTableReady() && pillReminderInforModel != null && pillReminderInforModel.getReminderID()>0) {

            SQLiteDatabase cursorDatabase = ClingDatabase.getInstance().getWritableDatabase();
            try {
                cursorDatabase.execSQL(insertSql, new Object[]{
                        pillReminderInforModel.getReminderID(),
                        pillReminderInforModel.getLocalID(),
                        pillReminderInforModel.getHour(),
                        pillReminderInforModel.getMinute(),
                        pillReminderInforModel.getWeekday(),
                        pillReminderInforModel.getPillIDS()
                });
            } catch (SQLException e) {
                // SQL errors are printed and swallowed, so the caller cannot tell that the write
                // failed.
                e.printStackTrace();
            }
        }
    }
}
