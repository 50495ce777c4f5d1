/*
 * Stores medicine definitions in the MedecineInfo table, one row per pill id, through a REPLACE
 * INTO statement built in onColumnsResolved and kept in the static insertSql.
 */
package com.tortavia.clingsdk.database2;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.PillinfoStructureModel;
import com.tortavia.clingsdk.util.DebugLog;

import java.util.ArrayList;

public class PillInfoStore extends DbUtilBase {
    private static final String TAG = PillInfoStore.class.getSimpleName();
    private static String insertSql = null;
    private static class PillInfoHolder {
        /**
         * Created on the first getInstance call; JVM class initialisation runs this once even with
         * concurrent callers.
         */
        public static PillInfoStore instance = new PillInfoStore();
    }


    private PillInfoStore() {
        DebugLog.enableTag(TAG);
    }

    public static PillInfoStore getInstance() {
        return PillInfoHolder.instance;
    }

    @Override
    protected String getTableBaseName() {
        return "MedecineInfo";
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        columns.add(new ClingDbTableColumnModel("pillid", 0, true, false));
        columns.add(new ClingDbTableColumnModel("times", 2, "0"));
        columns.add(new ClingDbTableColumnModel("totalnumber", 2, "0"));
        columns.add(new ClingDbTableColumnModel("remainnumber", 2, "0"));
        columns.add(new ClingDbTableColumnModel("url", 4, "0"));
        columns.add(new ClingDbTableColumnModel("name", 4, "0"));
    }

    @Override
    protected void onColumnsResolved(String columns, String placeholders) {
        insertSql = "REPLACE INTO " + tableName +
                " (" + columns + ") VALUES(" + placeholders + ");";
        if (insertSql != null) {
            DebugLog.debugInfo(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE != null");
            DebugLog.debugInfo(TAG, "ClingDbMedecineInfoUtil SQL_INSERT_OR_REPLACE_TO_TABLE is " + insertSql);
        }
    }

    public void savePillInfo(PillinfoStructureModel arg){
        // Requires a ready table, a non-null model and a positive pill id; anything else is
        // dropped without error.
        if (!isTableReady() || arg == null || arg.getPillID() <= 0) return;
        SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
        try {
            // Values follow the fillColumns order, so a new column needs its value at the matching
            // position; saving a pill again overwrites any row it collides with on a key.
            db.execSQL(insertSql,
                    new Object[]{arg.getPillID(),
                            arg.getTimes(),
                            arg.getTotalNumber(),
                            arg.getRemainNumber(),
                            arg.getUrl(),
                            arg.getName()});
        } catch (SQLException e) {
            // SQL failures are printed and swallowed, so the caller cannot tell the save failed.
            e.printStackTrace();
        } finally {
        }
    }
}
