/*
 * Stores one login record per username in ClingUserLoginInfoTable through the database that
 * ClingDatabase.getInstance provides. saveLoginInfo fills the unset fields of a partial model from
 * the stored row that findLoginInfo returns, then writes every column with REPLACE. readLoginInfo
 * maps a cursor row back into a model. clearTokens, clearClingId and setClingId each change single
 * columns in place. Every write catches SQLException without reporting it, so callers cannot tell
 * whether a write succeeded.
 */
package com.tortavia.clingsdk.util;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.model.ClingUserLoginInfoModel;

public class LoginInfoDao {
    private static final String tag = LoginInfoDao.class.getSimpleName();

    private LoginInfoDao() {
    }

    /* Save a login info. Missing fields are taken from the stored record of the same user */
    public static void saveLoginInfo(ClingUserLoginInfoModel info) {
        // The username is the lookup key, so a model without one is dropped without any write.
        if (info == null || info.mstrUserName == null)
            return;

        DebugLog.debugInfo(tag, "UserInfo: save: " + info.mstrUserName);

        // Null strings, a timestamp of 0 or less and a user id below 0 count as unset and are
        // taken from the stored row. For example, saving only an access token "x" with mnUserId -1
        // keeps the stored password and user id. mIsDefaultUser is never merged and is always
        // written as passed.
        ClingUserLoginInfoModel old = findLoginInfo(info.mstrUserName);
        if (old != null) {
            if (info.mstrPassword == null)
                info.mstrPassword = old.mstrPassword;
            if (info.mstrRequestToken == null)
                info.mstrRequestToken = old.mstrRequestToken;
            if (info.mstrAccessToken == null)
                info.mstrAccessToken = old.mstrAccessToken;
            if (info.mstrClingId == null)
                info.mstrClingId = old.mstrClingId;
            if (info.mstrUserProfileJsonString == null)
                info.mstrUserProfileJsonString = old.mstrUserProfileJsonString;
            if (info.mlLastLoginTimestamp <= 0)
                info.mlLastLoginTimestamp = old.mlLastLoginTimestamp;
            if (info.mnUserId < 0)
                info.mnUserId = old.mnUserId;
        }

        // Any field still null becomes "", so a saved row holds empty strings. clearTokens and
        // clearClingId, however, write SQL NULL, so readers may see either form.
        if (info.mstrPassword == null)
            info.mstrPassword = "";
        if (info.mstrRequestToken == null)
            info.mstrRequestToken = "";
        if (info.mstrAccessToken == null)
            info.mstrAccessToken = "";
        if (info.mstrClingId == null)
            info.mstrClingId = "";
        if (info.mstrUserProfileJsonString == null)
            info.mstrUserProfileJsonString = "";


        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            // SQLite REPLACE overwrites an existing row only when a unique constraint conflicts.
            // Since every column is written, the merge above is what keeps the stored fields that
            // were not supplied.
            sqldb.execSQL(
                    "REPLACE INTO ClingUserLoginInfoTable (username, password, lastTimestamp, requesttoken, userid, accesstoken, clingid, userprofile, isdefault) " +
                            "VALUES(?,?,?,?,?,?,?,?,?);",
                    new Object[]{info.mstrUserName, info.mstrPassword, info.mlLastLoginTimestamp, info.mstrRequestToken,
                            info.mnUserId, info.mstrAccessToken, info.mstrClingId, info.mstrUserProfileJsonString, info.mIsDefaultUser});
        } catch (SQLException e) {
        }
    }

    /**
     * The cursor must already be positioned on a row. A null cursor gives null.
     */
    private static ClingUserLoginInfoModel readLoginInfo(Cursor cursor) {
        ClingUserLoginInfoModel info = null;

        if (cursor != null) {
            info = new ClingUserLoginInfoModel();
            info.mstrUserName = cursor.getString(cursor.getColumnIndex("username"));
            info.mstrPassword = cursor.getString(cursor.getColumnIndex("password"));
            info.mlLastLoginTimestamp = cursor.getLong(cursor.getColumnIndex("lastTimestamp"));
            info.mstrRequestToken = cursor.getString(cursor.getColumnIndex("requesttoken"));
            info.mnUserId = cursor.getInt(cursor.getColumnIndex("userid"));
            info.mstrAccessToken = cursor.getString(cursor.getColumnIndex("accesstoken"));
            info.mstrClingId = cursor.getString(cursor.getColumnIndex("clingid"));
            info.mstrUserProfileJsonString = cursor.getString(cursor.getColumnIndex("userprofile"));
            info.mIsDefaultUser = cursor.getInt(cursor.getColumnIndex("isdefault"));
            return info;

        }

        return info;
    }

    /**
     * Returns the first row matching the name, or null when the name is null, no row matches, or
     * the query throws SQLException. The cursor is closed once it has been read.
     */
    public static ClingUserLoginInfoModel findLoginInfo(String userName) {
        ClingUserLoginInfoModel info = null;

        if (userName == null)
            return info;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getReadableDatabase();

        try {
            String str = String.format("Select * from %s where username = ?", "ClingUserLoginInfoTable");
            Cursor cursor = sqldb.rawQuery(str, new String[]{userName});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info = readLoginInfo(cursor);
                }
                cursor.close();
            }
            return info;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return info;
    }

    /* Clear the tokens of the given user. */
    public static void clearTokens(String userName) {
        if (userName == null)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET requesttoken = NULL ," +
                    "accesstoken = NULL WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{userName});
        } catch (SQLException e) {
        }
    }

    /**
     * Unlike the other updates, this one also ignores an empty username.
     */
    public static void clearClingId(String userName) {
        if (userName == null || userName.length() <= 0)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET clingid = NULL WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{userName});
        } catch (SQLException e) {
        }
    }


    /**
     * A null clingId is bound as SQL NULL, which has the same effect as clearClingId.
     */
    public static void setClingId(String userName, String clingId) {
        if (userName == null)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET clingid = ? WHERE username = ?", "ClingUserLoginInfoTable"), new Object[]{clingId, userName});
        } catch (SQLException e) {
        }
    }
}
