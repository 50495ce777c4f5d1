/*
 * Keeps lost-device records in an SQLite table and reads them back as ClingLostedDeviceModel
 * objects through one shared instance. The overridden hooks give the base class the table name and
 * COLUMNS. onColumnsResolved then builds the statements against the resolved tableName; until it
 * runs, insertStatement and updateStatusSql are null and saveLostDevice writes nothing.
 * saveLostDevices runs saveLostDevice for each model inside one transaction. saveLostDevice uses
 * existsLostId to choose between a status-only update and a full row write, and getAllLostDevices
 * maps rows back with cursorToModel.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.database.DbUtilBase;
import com.tortavia.clingsdk.model.ClingDbTableColumnModel;
import com.tortavia.clingsdk.model.ClingLostedDeviceModel;

import java.util.ArrayList;
import java.util.Locale;

public class LostDeviceTable
extends DbUtilBase
{
    private final String TAG = LostDeviceTable.class.getSimpleName();

    private static String replaceSql = null;
    private static String insertStatement = null;
    private static String updateStatusSql = null;

    // column name, column type code, then optional flags and default value
    private final static ClingDbTableColumnModel[] COLUMNS = {
            new ClingDbTableColumnModel("lostid",         1,               true,  false,  "0"),
            new ClingDbTableColumnModel("clingid",        4),
            new ClingDbTableColumnModel("mac",            4),
            new ClingDbTableColumnModel("deviceName",     4),
            new ClingDbTableColumnModel("userid",         0),
            new ClingDbTableColumnModel("phone",          4),
            new ClingDbTableColumnModel("lat",            3),
            new ClingDbTableColumnModel("lng",            3),
            new ClingDbTableColumnModel("address",        4),
            new ClingDbTableColumnModel("losttime",       1),
            new ClingDbTableColumnModel("status",         0, "0")
    };

    //region singleton
    private static class SingletonHolder
    {
        /**
         * Created on the first call to getInstance. Class initialisation makes that creation
         * thread-safe.
         */
        public static LostDeviceTable INSTANCE = new LostDeviceTable();
    }

    /**
     * Static resolver method, should be called to get reference of this class.
     */
    public static LostDeviceTable getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    //endregion


    private LostDeviceTable()
    {
        DebugLog.enableTag(TAG);
    }


    /**
     * @return  base table name.
     */
    @Override
    protected String getTableBaseName() { return "ClingLostedDevicesDbTable"; }

    /**
     * Appends every COLUMNS entry, in declaration order, to the list the base class passes in.
     */
    @Override
    protected void fillColumns(ArrayList<ClingDbTableColumnModel> list){
        int nLength = COLUMNS.length;
        for( int i = 0; i < nLength; ++i)
        {
            list.add(COLUMNS[i]);
        }
    }

    @Override
    protected void onColumnsResolved(String strColumns, String strReplacedPart){
        // replaceSql splices in the column list and value part supplied by the base class. The
        // eleven placeholders of insertStatement match, position for position, the array built in
        // saveLostDevice, with status first and lostid last. Reordering one side without the other
        // writes values into the wrong columns.
        replaceSql = "REPLACE INTO " + tableName + " (" + strColumns + ") VALUES("+strReplacedPart+");";

        // for saveLostedClingDevice to generate insert statement with bind variables
        insertStatement = "REPLACE INTO " + tableName + " ( " +
                " status, losttime, " +
                " \"phone\", \"address\", userid, " +
                " lat, lng, " +
                " \"clingid\", \"mac\", \"deviceName\", lostid) " +
                " VALUES(?,?,?,?,?,?,?,?,?,?,?)";

        // for saveLostedClingDevice to update existed LostId with an Update statement.
        updateStatusSql = "Update " + tableName + " set status=? " +
                " where lostid=?";
    }

    /**
     * Counts rows with this lostid. Returns false when the table isn't ready, no database is
     * returned, the cursor has no row, or the query throws. In each of those cases saveLostDevice
     * takes the insert path.
     */
    private boolean existsLostId(long lostId)
    {
        boolean bFound = false;
        if(isTableReady())
        {
            try
            {
                SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();

                if( db != null )
                {
                    String sqlExistsLostId = "Select COUNT(*) from " + tableName + " where lostid= " + lostId;
                    if( sqlExistsLostId != null )
                    {
                        Cursor cursor = db.rawQuery(sqlExistsLostId, null);
                        if( cursor != null )
                        {
                            if(cursor.moveToFirst() )
                            {
                                if(cursor.getInt(0) > 0)
                                {
                                    bFound = true;
                                }
                                else{
                                    bFound = false;
                                }
                            }
                            cursor.close();
                        }
                    }
                }
            }
            catch(SQLException se)
            {
                se.printStackTrace();
            }
        }
        return bFound;
    }

    /**
     * Null or empty lists are ignored. saveLostDevice catches its own SQLExceptions, so one
     * failing row doesn't stop the others. Only an exception that escapes the loop skips
     * setTransactionSuccessful, which makes endTransaction roll back every row.
     */
    public void saveLostDevices(ArrayList<ClingLostedDeviceModel> arrlistCldm)
    {
        DebugLog.enableTag( TAG );
        if( null == arrlistCldm )
        {
            return;
        }
        if( arrlistCldm.size() <= 0)
        {
            return;
        }

        DebugLog.debugInfo(TAG, "arrlistCldm is " + arrlistCldm.toString());

        SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();

        try
        {
            db.beginTransaction();
            for( ClingLostedDeviceModel cldm : arrlistCldm )
            {
                saveLostDevice(db, cldm);
                DebugLog.debugInfo(TAG, "cldm is " + cldm.toString());
            }
            db.setTransactionSuccessful();
        }
        catch(SQLException se)
        {
            se.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Removes every row but keeps the table, and does nothing if the table isn't ready.
     */
    public void deleteAll(){
        if( isTableReady() ) {
            SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
            try {
                db.execSQL(String.format(Locale.US, "DELETE FROM %s;", tableName));
                DebugLog.debugInfo( TAG, " removeAllLostDevicesList is done " + tableName );
            }
            catch( SQLException se )
            {
                se.printStackTrace();
            }
        }
    }

    /**
     * Ids of zero or below are ignored, so a row stored with the lostid default of 0 can only be
     * removed by deleteAll.
     */
    public void deleteByLostId(long lostId){
        if( isTableReady() && lostId > 0 )
        {
            SQLiteDatabase db = ClingDatabase.getInstance().getWritableDatabase();
            try {
                db.execSQL(String.format(Locale.US, "DELETE FROM %s where lostid = %d;", tableName, lostId));
                DebugLog.debugInfo(TAG, " removeLostDeviceByLostId is done " + tableName);
            }
            catch( SQLException se ) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Takes the caller's database so it can run inside the transaction of saveLostDevices. For an
     * existing lostid, only status changes and the other stored columns are kept. A new id gets a
     * full row through REPLACE. Nothing is written for a null model, a null database, a table that
     * isn't ready, or before the statements are built.
     */
    public void saveLostDevice(SQLiteDatabase db, ClingLostedDeviceModel cldm)
    {
        if( cldm == null){
            return;
        }

        DebugLog.debugInfo(TAG, "saveLostedClingDevice: table name " + tableName );

        if(isTableReady() && db != null)
        {
            try
            {
                if(existsLostId(cldm.mlLostId))
                {
                    if(updateStatusSql != null)
                    {
                        db.execSQL(updateStatusSql, new Object[] {
                                cldm.mnFoundState,
                                cldm.mlLostId,
                        });
                        DebugLog.debugInfo(TAG, "saveLostedClingDevice: update done");
                    }
                }
                else
                {
                    if( insertStatement != null )
                    {
                        db.execSQL( insertStatement, new Object[] {
                                cldm.mnFoundState,
                                cldm.mlLostTime,
                                cldm.mstrPhoneNum,
                                cldm.mstrAddress,
                                cldm.mnUserId,
                                cldm.mdLat,
                                cldm.mdLng,
                                cldm.mstrClingId,
                                cldm.mstrDeviceMac,
                                cldm.mstrDeviceName,
                                cldm.mlLostId});
                        DebugLog.debugInfo(TAG, "saveLostedClingDevice: replace done");
                    }
                }
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the cursor's current row by column name and never moves the cursor, so the caller must
     * position it first. Returns null for a null cursor; if a read throws SQLException, the partly
     * filled model is still returned.
     */
    public ClingLostedDeviceModel cursorToModel(Cursor cur){
        ClingLostedDeviceModel model = null;
        if( cur != null )
        {
            try
            {
                if(model == null)
                {
                    model = new ClingLostedDeviceModel();
                }
                model.mlLostId = cur.getLong(cur.getColumnIndex("lostid"));
                model.mstrClingId = cur.getString(cur.getColumnIndex("clingid"));
                model.mstrDeviceMac = cur.getString(cur.getColumnIndex("mac"));
                model.mstrDeviceName = cur.getString(cur.getColumnIndex("deviceName"));
                model.mnUserId = cur.getInt(cur.getColumnIndex("userid"));
                model.mstrPhoneNum = cur.getString(cur.getColumnIndex("phone"));
                model.mdLat = cur.getDouble(cur.getColumnIndex("lat"));
                model.mdLng = cur.getDouble(cur.getColumnIndex("lng"));
                model.mstrAddress = cur.getString(cur.getColumnIndex("address"));
                model.mlLostTime = cur.getLong(cur.getColumnIndex("losttime"));
                model.mnFoundState = cur.getInt(cur.getColumnIndex("status"));
            }
            catch(SQLException se)
            {
                se.printStackTrace();
            }
        }
        return model;
    }

    /**
     * Rows come back with the newest losttime first. The method returns null, not an empty list,
     * when the table isn't ready, has no rows, or the query fails. DISTINCT removes only rows that
     * are identical in every column.
     */
    public ArrayList<ClingLostedDeviceModel> getAllLostDevices()
    {
        ArrayList<ClingLostedDeviceModel> listLost = null;
        ClingLostedDeviceModel model = null;

        if( isTableReady() ){

            try {

                String cmd = "SELECT DISTINCT * FROM " + tableName + " ORDER BY losttime DESC";

                SQLiteDatabase db = ClingDatabase.getInstance().getReadableDatabase();

                if(db != null)
                {

                    Cursor cur = db.rawQuery(cmd, null);

                    // A new cursor sits before the first row, so moveToFirst both tests for rows
                    // and positions the cursor; the do-while then visits each row once.
                    if(cur != null)
                    {
                        // if has row -> true , otherwise -> false
                        if(cur.moveToFirst())
                        {
                            DebugLog.debugInfo( TAG, "getAllLostDevice: found lost device entry");
                            do {

                                model = cursorToModel(cur);

                                if( model != null )
                                {
                                    if( listLost == null )
                                    {
                                        listLost = new ArrayList<>();
                                    }
                                    listLost.add(model);
                                }
                            }
                            while(cur.moveToNext());
                        }
                        cur.close();
                    }
                }


            } catch(SQLException se) {
                se.printStackTrace();
            }
        }

        return listLost;
    }
}
