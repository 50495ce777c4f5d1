/*
 * Holds one user's login and session values as public fields that callers read and write directly:
 * credentials, tokens, ids, the last login time and a profile JSON string. reset returns every
 * field to its starting value, and toString renders them all on one line.
 */
package com.tortavia.clingsdk.model;

public class ClingUserLoginInfoModel {

    private static final String logTag = ClingUserLoginInfoModel.class.getSimpleName();

    public String mstrUserName;
    public String mstrPassword;
    public long mlLastLoginTimestamp;
    public String mstrRequestToken;
    public int mnUserId = -1;
    public String mstrAccessToken;
    public String mstrClingId;
    public String mstrUserProfileJsonString;
    public int mIsDefaultUser;

    /**
     * Puts each field back to its declared starting value, so mnUserId goes back to -1 rather than
     * 0 and a reset object matches a newly built one.
     */
    public void reset(){
        this.mstrUserName = null;
        this.mstrPassword = null;
        this.mlLastLoginTimestamp = 0;
        this.mstrRequestToken = null;
        this.mnUserId = -1;
        this.mstrAccessToken = null;
        this.mstrClingId = null;
        this.mstrUserProfileJsonString = null;
        this.mIsDefaultUser = 0;
    }

    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("username:"+this.mstrUserName);
        sb.append(", password:"+this.mstrPassword);
        sb.append(", lastTimestamp:"+this.mlLastLoginTimestamp);
        sb.append(", requesttoken:"+this.mstrRequestToken);
        sb.append(", userid:"+this.mnUserId);
        sb.append(", accesstoken:"+this.mstrAccessToken);
        sb.append(", clingid:"+this.mstrClingId);
        sb.append(", userprofile:"+this.mstrUserProfileJsonString);
        // mIsDefaultUser is an int flag, and any nonzero value prints as true, so 2 shows as
        // isdefault:true.
        sb.append(", isdefault:"+(this.mIsDefaultUser != 0));
        return sb.toString();
    }
}
