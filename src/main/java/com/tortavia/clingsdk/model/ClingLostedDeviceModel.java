/*
 * Represents a lost-device record together with the found reports attached to it.
 * setContentWithMap fills the identity and status fields from a server map, derives the device
 * name from the cling id, and turns each entry of the founds list into a ClingFoundDeviceModel.
 * toUploadMap builds an outgoing map only when the lost id is above a fixed threshold, and it adds
 * fields in nested stages. toString prints only the identity fields.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClingLostedDeviceModel extends SearchingLostedDeviceBaseModel {
  private static final String TAG = ClingLostedDeviceModel.class.getSimpleName();
  /**
   * Stays null until a map with a non-empty founds list is parsed.
   */
  public ArrayList<ClingFoundDeviceModel> mArrFounds;
  public String mstrPhoneNum;

  public ClingLostedDeviceModel() {
    super();
  }

  public ClingLostedDeviceModel(Map<String, Object> map) {
    super();
    setContentWithMap(map);
  }

  public void setContentWithMap(Map<String, Object> map) {

    mstrClingId = ClingUtils.getString(map, "clingid");
    mlLostTime = ClingUtils.getLong(map, "losttime");
    mlLostId = ClingUtils.getLong(map, "lostid");
    mstrDeviceMac = ClingUtils.getString(map, "mac");
    mnUserId = ClingUtils.getInteger(map, "userid");
    mnFoundState = ClingUtils.getInteger(map, "status");
    // Derived from the cling id read just above, so this line must come after that assignment.
    mstrDeviceName = ClingUtils.clingIdToDeviceName(mstrClingId);
    DebugLog.debugInfo(TAG, "mstrDeviceName is " + mstrDeviceName);
    mstrPhoneNum = ClingUtils.getString(map, "");
    ArrayList<Map<String, Object>> arrMap = ClingUtils.getList(map, "founds");

    // An absent or empty founds list leaves mArrFounds untouched. Found entries are appended, so
    // parsing twice on the same object keeps the earlier entries as well.
    if(arrMap != null && arrMap.size() > 0) {

      if(mArrFounds == null) {
        mArrFounds = new ArrayList<ClingFoundDeviceModel>();
      }

      for(Map<String, Object> foundMap:arrMap) {
        ClingFoundDeviceModel foundDevice = new ClingFoundDeviceModel(foundMap);
        mArrFounds.add(foundDevice);
      }
    }
  }

  public Map<String, Object> toUploadMap() {

    // Returns null when mlLostId is at or below the threshold, for example the default of 0.
    Map<String, Object> map = null;

    // lost id must be later than 2014-01-01 00:00 (UTC+8)
    if(mlLostId > 1388505600L) {
      // Each later check runs only if the earlier one passed: first a non-empty cling id, then a
      // positive user id, then a non-null phone number.
      map = new HashMap<String, Object>();
      map.put("lostid", this.mlLostId);

      if(this.mstrClingId != null && this.mstrClingId.length() > 0) {
        map.put("", this.mstrClingId);

        if(this.mnUserId > 0) {
          map.put("userid", this.mnUserId);

          if(this.mstrPhoneNum != null) {
            map.put("", this.mstrPhoneNum);

            if(this.mstrDeviceMac != null && this.mstrDeviceMac.length() > 0) {
              map.put("", this.mstrDeviceMac);
            }

            if(this.mstrDeviceName != null && this.mstrDeviceName.length() > 0) {
              map.put("", this.mstrDeviceName);
            }

            // Coordinates are added only when strictly positive, so zero and negative values are
            // left out.
            if(this.mdLat > 0.0) {
              map.put("", this.mdLat);
            }

            if(this.mdLng > 0.0) {
              map.put("", this.mdLng);
            }

            if(this.mstrAddress != null && this.mstrAddress.length() > 0) {
              map.put("", this.mstrAddress);
            }
          }
        }
      }
    }
    return map;
  }

  /**
   * Shows only the cling id, lost time, lost id, MAC and user id.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("{" +
            "clingid:" + this.mstrClingId);
    sb.append(", losttime:" + this.mlLostTime);
    sb.append(", lostid:" + this.mlLostId);
    sb.append(", mac:" + this.mstrDeviceMac);
    sb.append(", userid:" + this.mnUserId);
    sb.append("}");

    return sb.toString();
  }
}
