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
    public static void saveLoginInfo(ClingUserLoginInfoModel i) {
        if (i == null || i.mstrUserName == null)
            return;

        DebugLog.debugInfo(tag, "UserInfo: save: " + i.mstrUserName);

        ClingUserLoginInfoModel old = findLoginInfo(i.mstrUserName);
        if (old != null) {
            if (i.mstrPassword == null)
                i.mstrPassword = old.mstrPassword;
            if (i.mstrRequestToken == null)
                i.mstrRequestToken = old.mstrRequestToken;
            if (i.mstrAccessToken == null)
                i.mstrAccessToken = old.mstrAccessToken;
            if (i.mstrClingId == null)
                i.mstrClingId = old.mstrClingId;
            if (i.mstrUserProfileJsonString == null)
                i.mstrUserProfileJsonString = old.mstrUserProfileJsonString;
            if (i.mlLastLoginTimestamp <= 0)
                i.mlLastLoginTimestamp = old.mlLastLoginTimestamp;
            if (i.mnUserId < 0)
                i.mnUserId = old.mnUserId;
        }

        if (i.mstrPassword == null)
            i.mstrPassword = "";
        if (i.mstrRequestToken == null)
            i.mstrRequestToken = "";
        if (i.mstrAccessToken == null)
            i.mstrAccessToken = "";
        if (i.mstrClingId == null)
            i.mstrClingId = "";
        if (i.mstrUserProfileJsonString == null)
            i.mstrUserProfileJsonString = "";


        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(
                    "REPLACE INTO ClingUserLoginInfoTable (username, password, lastTimestamp, requesttoken, userid, accesstoken, clingid, userprofile, isdefault) " +
                            "VALUES(?,?,?,?,?,?,?,?,?);",
                    new Object[]{i.mstrUserName, i.mstrPassword, i.mlLastLoginTimestamp, i.mstrRequestToken,
                            i.mnUserId, i.mstrAccessToken, i.mstrClingId, i.mstrUserProfileJsonString, i.mIsDefaultUser});
        } catch (SQLException e) {
        }
    }

    private static ClingUserLoginInfoModel readLoginInfo(Cursor paramCursor) {
        ClingUserLoginInfoModel localClingUserLoginInfoModel = null;

        if (paramCursor != null) {
            localClingUserLoginInfoModel = new ClingUserLoginInfoModel();
            localClingUserLoginInfoModel.mstrUserName = paramCursor.getString(paramCursor.getColumnIndex("username"));
            localClingUserLoginInfoModel.mstrPassword = paramCursor.getString(paramCursor.getColumnIndex("password"));
            localClingUserLoginInfoModel.mlLastLoginTimestamp = paramCursor.getLong(paramCursor.getColumnIndex("lastTimestamp"));
            localClingUserLoginInfoModel.mstrRequestToken = paramCursor.getString(paramCursor.getColumnIndex("requesttoken"));
            localClingUserLoginInfoModel.mnUserId = paramCursor.getInt(paramCursor.getColumnIndex("userid"));
            localClingUserLoginInfoModel.mstrAccessToken = paramCursor.getString(paramCursor.getColumnIndex("accesstoken"));
            localClingUserLoginInfoModel.mstrClingId = paramCursor.getString(paramCursor.getColumnIndex("clingid"));
            localClingUserLoginInfoModel.mstrUserProfileJsonString = paramCursor.getString(paramCursor.getColumnIndex("userprofile"));
            localClingUserLoginInfoModel.mIsDefaultUser = paramCursor.getInt(paramCursor.getColumnIndex("isdefault"));
            return localClingUserLoginInfoModel;

        }

        return localClingUserLoginInfoModel;
    }

    public static ClingUserLoginInfoModel findLoginInfo(String paramString) {
        ClingUserLoginInfoModel localClingUserLoginInfoModel = null;

        if (paramString == null)
            return localClingUserLoginInfoModel;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getReadableDatabase();

        try {
            String str = String.format("Select * from %s where username = ?", new Object[]{"ClingUserLoginInfoTable"});
            Cursor localCursor = sqldb.rawQuery(str, new String[]{paramString});
            if (localCursor != null) {
                if (localCursor.moveToFirst()) {
                    localClingUserLoginInfoModel = readLoginInfo(localCursor);
                }
                localCursor.close();
            }
            return localClingUserLoginInfoModel;
        } catch (SQLException localSQLException) {
            localSQLException.printStackTrace();
        }
        return localClingUserLoginInfoModel;
    }

    /* Clear the tokens of the given user. */
    public static void clearTokens(String userName) {
        if (userName == null)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET requesttoken = NULL ," +
                    "accesstoken = NULL WHERE username = ?", new Object[]{"ClingUserLoginInfoTable"}), new Object[]{userName});
        } catch (SQLException localSQLException) {
        }
    }

    public static void clearClingId(String userName) {
        if (userName == null || userName.length() <= 0)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET clingid = NULL WHERE username = ?", new Object[]{"ClingUserLoginInfoTable"}), new Object[]{userName});
        } catch (SQLException localSQLException) {
        }
    }


    public static void setClingId(String userName, String clingId) {
        if (userName == null)
            return;

        ClingDatabase db = ClingDatabase.getInstance();

        SQLiteDatabase sqldb = db.getWritableDatabase();

        try {
            sqldb.execSQL(String.format("UPDATE %s SET clingid = ? WHERE username = ?",
                    new Object[]{"ClingUserLoginInfoTable"}), new Object[]{clingId, userName});
        } catch (SQLException localSQLException) {
        }
    }
}
