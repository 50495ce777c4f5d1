/*
 * Base for per-user SQLite tables. A subclass supplies a base name and column models. The base
 * builds the table name from the profile user id, passes the subclass the column list with
 * matching "?" placeholders, and creates the table. Creation then adds, with ALTER TABLE, any
 * declared column an existing table lacks; no code here removes columns. With runNow false the
 * table is only made when createTable is called.
 */
package com.tortavia.clingsdk.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

public abstract class DbUtilBase {
    private final String TAG = DbUtilBase.class.getSimpleName();

    /**
     * tableName is the base name with the user id appended; for example "notes" and user 12 give
     * "notes12". isTableReady treats any non-null value as ready.
     */
    protected String tableBaseName;
    protected String tableName = null;
    /**
     * Column models supplied by the subclass, cleared and refilled on each resolve.
     */
    private ArrayList<ClingDbTableColumnModel> columns = null;

    protected DbUtilBase() {
        this(true);
    }

    protected DbUtilBase(boolean runNow) {
        DebugLog.enableTag(TAG);

        ClingUtils.register(this);

        // Creating here runs the subclass's abstract methods before the subclass constructor body,
        // so the subclass's own fields are not yet set. Passing false defers this to an explicit
        // createTable call.
        if (runNow) {
            createTable();
        }
    }

    public void createTable() {
        DebugLog.enableTag(TAG);
        resolveTableName();

        SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
        createTableIfNeeded(db);
    }

    // The table name is the base name followed by the profile user id.
    private void resolveTableName() {
        // A user id of 0 or below skips everything, leaving tableName and columns as they were,
        // which is null at first.
        int userId = AppContext.getInstance().getProfileUserId();

        DebugLog.debugInfo(TAG, "ClingDbUtilBase: setupTableName entered.");
        if (userId > 0) {
            tableBaseName = this.getTableBaseName();
            if (tableBaseName != null && tableBaseName.length() > 0) {
                tableName = tableBaseName + userId;
            } else {
                // An empty or null base name returns before filling columns, so onColumnsResolved
                // is not called.
                return;
            }

            if (columns == null) {
                columns = new ArrayList<ClingDbTableColumnModel>();
            }
            columns.clear();
            this.fillColumns(columns);

            StringBuilder sbColumn = new StringBuilder();
            StringBuilder sbValue = new StringBuilder();
            // Example: columns id and name give "id,name" and "?,?", one placeholder per column in
            // the same order.
            for (int i = 0; i < columns.size(); i++) {
                sbColumn.append(columns.get(i).mstrRowName);
                sbValue.append("?");

                if (i < columns.size() - 1) {
                    sbColumn.append(",");
                    sbValue.append(",");
                }
            }

            this.onColumnsResolved(sbColumn.toString(), sbValue.toString());
        }
    }


    protected void createTableIfNeeded(SQLiteDatabase db) {
        if (this.isTableReady()) {
            StringBuilder columnDesc = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                columnDesc.append(columns.get(i).toDbCreationString());

                if (i < columns.size() - 1) {
                    columnDesc.append(",");
                }
            }
            // IF NOT EXISTS leaves an existing table untouched, which is why the missing-column
            // pass follows.
            String strCreateTable = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + columnDesc.toString() + ")";
            DebugLog.debugInfo(TAG, "create table sql: " + strCreateTable);
            try {
                db.execSQL(strCreateTable);
            } catch (SQLiteException e) {
                // A failed CREATE is only logged, and the column check still runs against whatever
                // table exists.
                e.printStackTrace();
            }
            this.addMissingColumns(db, this.tableName);
        }
    }

    private void addMissingColumns(SQLiteDatabase db, String tableName) {
        if (columns == null || columns.size() < 1) {
            return;
        }

        for (ClingDbTableColumnModel column : columns) {
            boolean bColumnExist = this.columnExists(db, tableName, column.mstrRowName);

            if (!bColumnExist) {
                this.addColumn(db, column, tableName );
            }
        }
    }

    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean bExist = false;
        Cursor c = null;
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names. A missing
            // table throws and counts as the column being absent.
            c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            if (c != null && c.getColumnIndex(columnName) != -1) {
                bExist = true;
            }
        } catch (Exception exception) {
            DebugLog.error(TAG, "columnExists: " + exception.getMessage());
        } finally {
            if (null != c && !c.isClosed())
                c.close();
        }
        return bExist;
    }

    private void addColumn(SQLiteDatabase db,  ClingDbTableColumnModel column, String tableName) {

        // Each missing column is added with its full creation definition. A failed ALTER is only
        // printed, and the loop goes on to the next column.
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s;", tableName, column.toDbCreationString());

        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected abstract String getTableBaseName();

    protected abstract void fillColumns(ArrayList<ClingDbTableColumnModel> columns);

    /**
     * Receives the comma-joined column names and the matching "?" list each time the table name is
     * resolved.
     */
    protected abstract void onColumnsResolved(String strColumns, String strColumnsPlaceHolders);

    public static SQLiteDatabase getDatabase() {
        return  ClingDatabase.getInstance().getWritableDatabase();
    }

    protected boolean isTableReady() {
        return tableName != null;
    }

}
