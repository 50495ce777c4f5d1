/*
 * Writes BLE connect and disconnect records into ClingBleDisconnectTable unless
 * ClingUtils.recordingDisabled is set. saveConnection filters and normalises a connection model
 * and passes its fields to saveDisconnectRecord, which callers can also use directly.
 */
package com.tortavia.clingsdk.util;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.ClingBleConnectionModel;

/**
 * 存储蓝牙连接断开记录
 *
 */
public class BleDisconnectStore {
    private static final String TAG = BleDisconnectStore.class.getSimpleName();

    private BleDisconnectStore() {
    }

    public static void saveConnection(ClingBleConnectionModel lastBleConnect) {
        if(ClingUtils.recordingDisabled==false) {
            if(lastBleConnect != null) {
                // Records whose connect timestamp is at or below 1388505600 are dropped without a
                // write.
                if(lastBleConnect.mlConnectTimestamp > 1388505600) {
                    // The name is replaced with an empty string here, in the caller's own model,
                    // so the "N/A" default in saveDisconnectRecord only applies to direct callers.
                    if (lastBleConnect.mstrDeviceName == null) {
                        lastBleConnect.mstrDeviceName = "";
                    }
                    saveDisconnectRecord(lastBleConnect.mstrDeviceName, lastBleConnect.mlConnectTimestamp, lastBleConnect.mlLostTimestamp, lastBleConnect.mstrStatusCode);
                }
            }
        }
    }

    public static void saveDisconnectRecord(String strDeviceName, final long connTime, final long losttime, final String strStatuscode) {
        if(ClingUtils.recordingDisabled==false) {
            if(strDeviceName == null) {
                strDeviceName = "N/A";
            }
            DebugLog.debugInfo(TAG, "Disconnect: save: " + strDeviceName + ", start:" + connTime + ", lost: " + losttime);
            SQLiteDatabase database = ClingDatabase.getInstance().getWritableDatabase();
            String sql = null;
            // REPLACE INTO overwrites a row that conflicts on a unique key; any SQLException is
            // swallowed after the debug log.
            try {
                // With no status code the statuscode column is left out of the statement, so
                // SQLite stores that column's default for the row.
                if(strStatuscode!=null) {
                    sql = "REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname, statuscode) VALUES(?,?,?,?);";
                    database.execSQL(sql, new Object[]{connTime, losttime, strDeviceName, strStatuscode});
                } else {
                    sql = "REPLACE INTO ClingBleDisconnectTable (connecttime, losttime, devname) VALUES(?,?,?);";
                    database.execSQL(sql, new Object[]{connTime, losttime, strDeviceName});
                }
            } catch (SQLException e) {
                // ignored
            }
        }
    }
}
