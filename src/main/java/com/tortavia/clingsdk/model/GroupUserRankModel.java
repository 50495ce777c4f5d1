/*
 * Holds one user's entry in a group ranking (user id, rank, avatar, nickname and a numeric param),
 * read from a map with matching keys.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class GroupUserRankModel{
    public int mnParam;
    public int mnUserId;
    public int mnRank;
    public String mstrAvatar;
    public String mstrNickname;
    public GroupUserRankModel(){}
    public GroupUserRankModel(Map<String, Object> mapData) {
        setContentWithMap(mapData);
    }
    /**
     * Fills all five fields in place, so calling it again on the same object replaces every
     * earlier value.
     */
    public void setContentWithMap(Map<String, Object> mapData){
        mnUserId = ClingUtils.getInteger(mapData,"userid");
        mnRank = ClingUtils.getInteger(mapData,"rank");
        mstrAvatar = ClingUtils.getString(mapData,"avatar");
        mstrNickname = ClingUtils.getString(mapData,"nickname");
        mnParam = ClingUtils.getInteger(mapData, "param");
    }

    /**
     * Prints the fields with the strings wrapped in single quotes, so a null avatar or nickname
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "GroupUserRankModel{" +
                "mnParam=" + mnParam +
                ", mnUserId=" + mnUserId +
                ", mnRank=" + mnRank +
                ", mstrAvatar='" + mstrAvatar + '\'' +
                ", mstrNickname='" + mstrNickname + '\'' +
                '}';
    }
}
