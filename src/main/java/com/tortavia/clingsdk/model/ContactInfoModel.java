/*
 * Represents one contact entry and converts it between three forms: a map from the server, a map
 * to upload, and a compact string for stored preferences. setContentWithMap and toUploadMap use
 * the same keys (id, number, comment, avatar, related, name and on_off), with the enabled flag
 * carried as 1 or 0. toPrefString and setContentWithString form a round trip that keeps only id,
 * phone, comment and enabled, joined by a fixed separator.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactInfoModel {
    private final String logTag = ContactInfoModel.class.getSimpleName();

    public int mnId = 0;
    public String mstrMyName;
    public String mstrAvatar;
    public String mstrPhone;
    public String mstrRelation;
    public String mstrComment;
    public boolean mbEnabled;

    public ContactInfoModel() {
        //empty constructor
    }
    public ContactInfoModel(Map<String, Object> mapData){
        setContentWithMap(mapData);
    }

    public ContactInfoModel(String strData){
        setContentWithString(strData);
    }

    public void setContentWithMap(Map<String, Object> mapData){
        this.mnId = ClingUtils.getInteger(mapData, "id");
        this.mstrAvatar = ClingUtils.getString(mapData, "avatar");
        this.mstrPhone = ClingUtils.getString(mapData, "number");
        this.mstrRelation = ClingUtils.getString(mapData, "related");
        this.mstrMyName = ClingUtils.getString(mapData, "name");
        this.mstrComment = ClingUtils.getString(mapData, "comment");
        this.mbEnabled = (ClingUtils.getInteger(mapData, "on_off")!=0);
    }

    public Map<String, Object> toUploadMap(){
        // Without a phone number nothing is uploaded and null is returned, so callers must handle
        // a null map.
        if(this.mstrPhone ==null || this.mstrPhone.length()<=0)
            return null;
        Map<String, Object> cloudItem = new HashMap<String, Object>();
        cloudItem.put("id", this.mnId);
        if(this.mstrPhone !=null)
            cloudItem.put("number", this.mstrPhone);
        if(this.mstrComment !=null)
            cloudItem.put("comment", this.mstrComment);
        if(this.mstrAvatar !=null)
            cloudItem.put("avatar", this.mstrAvatar);
        if(this.mstrRelation !=null)
            cloudItem.put("related", this.mstrRelation);
        if(this.mstrMyName !=null)
            cloudItem.put("name", this.mstrMyName);
        cloudItem.put("on_off", this.mbEnabled?1:0);
        return cloudItem;
    }
    public String toPrefString(){
        StringBuilder sb = new StringBuilder();
        // The four fields are joined in the order id, phone, comment, enabled, and a null phone or
        // comment is written as the text null; for example id 2, phone 123, no comment and enabled
        // give 2, separator, 123, separator, null, separator, true.
        sb.append(String.format("%d", this.mnId));
        sb.append("_CLING_0924_");
        sb.append(this.mstrPhone);
        sb.append("_CLING_0924_");
        sb.append(this.mstrComment);
        sb.append("_CLING_0924_");
        sb.append(this.mbEnabled);
        return sb.toString();
    }
    public void setContentWithString(String strData){
        if(strData!=null && strData.length()>0){
            String[] workStrArray = strData.split("_CLING_0924_");
            // Input that does not split into exactly four parts, such as a comment that contains
            // the separator, leaves every field unchanged; a null comment stored by toPrefString
            // comes back as the string null.
            if(workStrArray.length==4){
                // Integer.valueOf throws NumberFormatException when the first part is not a whole
                // number, while Boolean.valueOf gives false for anything but true, ignoring case.
                this.mnId = Integer.valueOf(workStrArray[0]);
                this.mstrPhone = workStrArray[1];
                this.mstrComment = workStrArray[2];
                this.mbEnabled = Boolean.valueOf(workStrArray[3]);
            }
        }
    }

    /**
     * Only ids 1 to 4 inclusive pass, so the default id 0 fails.
     */
    public boolean isValidId(){
        return (this.mnId>0 && this.mnId <=4);
    }
}
