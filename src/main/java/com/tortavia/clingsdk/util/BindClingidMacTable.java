/*
 * Keeps, per user id, the cling id and MAC address bound to that user in a SQLite table managed
 * through DbUtilBase. The base class supplies tableName and the readiness check; this class
 * declares the three columns and, once the columns are resolved, builds the parameterised write
 * statement. Saving, deleting and both lookups do nothing, or return null, when the table is not
 * ready or the user id is not positive. SQL errors never reach the caller.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;

import java.util.ArrayList;
import java.util.Locale;

public class BindClingidMacTable extends DbUtilBase {
    private final String TAG = BindClingidMacTable.class.getSimpleName();
    private final static ClingDbTableColumnModel[] COLUMNS = new ClingDbTableColumnModel[]{
        new ClingDbTableColumnModel("userid", 0, true, false, "0"),
        new ClingDbTableColumnModel("clingid", 4),
        new ClingDbTableColumnModel("mac", 4),
    };

    private static String insertSql = null;

    private BindClingidMacTable() {
        DebugLog.enableTag(TAG);
    }

    public static BindClingidMacTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected String getTableBaseName() {
        return "ClingBindClingidAndMacTable";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        for(ClingDbTableColumnModel column: COLUMNS) {
            columns.add(column);
        }
    }

    @Override
    protected void onColumnsResolved(String strColumns, String strReplacedPart) {
        // Static and built from tableName; REPLACE INTO lets a row that conflicts on a unique key
        // be overwritten instead of rejected.
        insertSql = "REPLACE INTO " + tableName + " (userid, clingid, mac) VALUES(?,?,?);";
    }

    /**
     * Values are bound in the same order as the column list in insertSql; a SQLException is
     * swallowed, so a failed save is silent.
     */
    public void saveBinding(final int userId, final String clingId, final String mac) {
        if(isTableReady()) {
            if(userId>0) {
                SQLiteDatabase database = ClingDatabase.getInstance().getWritableDatabase();
                try {
                    database.execSQL(insertSql, new Object[]{userId, clingId, mac});
                } catch (SQLException e) {
                    // ignored
                }
            }
        }
    }

    public void deleteByUserId(final int userId) {
        if(isTableReady()) {
            if(userId>0) {
                SQLiteDatabase database = ClingDatabase.getInstance().getWritableDatabase();
                // userId is formatted with %d under Locale.US, so it goes into the statement as
                // plain ASCII digits.
                String sql = String.format(Locale.US, "DELETE FROM %s where userid = %d;", tableName, userId);
                try {
                    database.execSQL(sql);
                } catch (SQLException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Returns the cling id of the first matching row, or null when the table is not ready, userId
     * is 0 or negative, no row matches, or the query fails.
     */
    public String getClingid(final int userId) {
        String clingid = null;

        if(isTableReady()) {
            if(userId>0) {
                SQLiteDatabase database = ClingDatabase.getInstance().getReadableDatabase();
                String sql = String.format(Locale.US, "SELECT clingid FROM %s WHERE userid = %d", tableName, userId);
                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, null);
                    if(cursor!=null) {
                        if(cursor.moveToFirst()) {
                            clingid = cursor.getString(cursor.getColumnIndex("clingid"));
                        }

                        cursor.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return clingid;
    }

    /**
     * Same lookup as getClingid, reading the mac column instead.
     */
    public String getMac(final int userId) {
        String mac = null;

        if(isTableReady()) {
            if(userId>0) {
                SQLiteDatabase database = ClingDatabase.getInstance().getReadableDatabase();
                String sql = String.format(Locale.US, "SELECT mac FROM %s WHERE userid = %d", tableName, userId);
                Cursor cursor = null;

                try {
                    cursor = database.rawQuery(sql, null);
                    if(cursor!=null) {
                        if(cursor.moveToFirst()) {
                            mac = cursor.getString(cursor.getColumnIndex("mac"));
                        }

                        cursor.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return mac;
    }

    /**
     * Built when the holder class is first initialised, which happens on the first getInstance
     * call; JVM class initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        public static BindClingidMacTable INSTANCE = new BindClingidMacTable();
    }
}
