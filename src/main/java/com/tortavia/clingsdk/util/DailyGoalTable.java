/*
 * Stores one row of goals per day time in a SQLite table managed through DbUtilBase. The single
 * instance is created on the first getInstance call and creates its table in the constructor.
 * onColumnsResolved receives the column list and placeholders and builds the statements from
 * tableName. saveGoals writes a list of goals in one transaction by calling saveGoal for each.
 */
package com.tortavia.clingsdk.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.DailyGoalModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 每日目标表。
 */

public class DailyGoalTable extends DbUtilBase {

    private static final String TAG = DailyGoalTable.class.getSimpleName();
    private String replaceSql = null;
    private String insertGoalSql = null;
    private String updateGoalSql = null;


    private static class InstanceHolder {
        static DailyGoalTable INSTANCE = null;

        static DailyGoalTable create() {
            if (INSTANCE == null) {
                INSTANCE = new DailyGoalTable();
            }

            return INSTANCE;
        }

    }

    private DailyGoalTable() {
        super(false);

        DebugLog.enableTag(TAG);

        createTable();
    }

    @Override
    protected String getTableBaseName() {
        return "cling_daily_goal_";
    }

    public static DailyGoalTable getInstance() {
        return InstanceHolder.create();
    }

    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> columns) {
        // saveGoal binds its values as time, sleepgoal, stepsgoal, caloriesgoal, restHrGoal, the
        // order in which the columns are added here, so changing one means changing the other.
        columns.add(new ClingDbTableColumnModel("daytime", 0, true, false, "0"));
        columns.add(new ClingDbTableColumnModel("sleepgoal", 0, "0"));
        columns.add(new ClingDbTableColumnModel("stepsgoal", 0));
        columns.add(new ClingDbTableColumnModel("caloriesgoal", 0));
        columns.add(new ClingDbTableColumnModel("restHrGoal", 0));
    }

    @Override
    protected void onColumnsResolved(String strColumns, String strReplacedPart) {
        replaceSql = "REPLACE INTO " + tableName + " (" + strColumns + ") VALUES(" + strReplacedPart + ");";

        insertGoalSql = "REPLACE INTO " + tableName + " (sleepgoal, stepsgoal, caloriesgoal, restHrGoal, daytime)  VALUES(?,?,?,?,?)";
        updateGoalSql = "UPDATE " + tableName + " set sleepgoal=?, stepsgoal=?, caloriesgoal=?, restHrGoal=?  where daytime=?";
    }

    public void saveGoals(List<DailyGoalModel> goals) {
        // A null or empty list returns at once without opening the database.
        if (goals != null && goals.size() > 0) {
            SQLiteDatabase database = ClingDatabase.getInstance().getWritableDatabase();

            try {
                database.beginTransaction();
                for (DailyGoalModel goal : goals) {
                    saveGoal(database, goal);
                }

                // Reached only if no exception escapes the loop; otherwise endTransaction rolls
                // back every row written so far. saveGoal catches SQLException itself, so one
                // failing row is skipped and the rest still commit.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Skips a null goal and does nothing while the table is not ready; it takes the database from
     * the caller so that it can join the caller's transaction.
     */
    public void saveGoal(SQLiteDatabase database, DailyGoalModel goal) {
        if (goal == null) {
            return;
        }

        if (isTableReady()) {
            try {
                database.execSQL(replaceSql, new Object[]{goal.time, goal.sleepgoal, goal.stepsgoal, goal.caloriesgoal, goal.restHrGoal});
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
