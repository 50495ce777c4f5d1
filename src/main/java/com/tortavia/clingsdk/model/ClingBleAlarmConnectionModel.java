/*
 * Extends the location sample with a user id, a timezone offset and a device id, so that a
 * connection event can be exchanged with a server as a string-keyed map. setContentWithMap fills
 * the object from a server record and marks it as coming from the server. toUploadMap builds the
 * outgoing record, and toString prints that map, so it shows only the uploaded fields.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppContext;
import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

public class ClingBleAlarmConnectionModel extends ClingAddressModel{

  /**
   * Read from AppContext when the object is built, so a later profile change does not update it.
   */
  public int mnUserid = AppContext.getInstance().getProfileUserId();
  public long mlTimezone = TimeUtils.getOffsetRelativeToUtc8();
  public String mstrClingId = "Unknown";
  /**
   * Set to true only by setContentWithMap, which lets callers tell server records from ones
   * created locally.
   */
  public boolean mbFromServer = false;

  private final int connectStateIdle = 0;
  private final int connectStateConnecting = 1;
  private final int connectStateConnected = 2;
  private final int connectStateDisconnected = 3;

  public ClingBleAlarmConnectionModel() {
    super();
  }

  public ClingBleAlarmConnectionModel(Map<String, Object> map) {
    super();
    setContentWithMap(map);
  }

  public void setContentWithMap(Map<String, Object> map) {
    mbFromServer = true;
    mlTimeStamp = ClingUtils.getLong(map, "time");
    int isconn = ClingUtils.getInteger(map, "isconn");
    mbConnected = ((isconn != connectStateIdle) && (isconn != connectStateConnected));
    mstrAddress = ClingUtils.getString(map, "address");
    mdLat = ClingUtils.getDouble(map, "lat");
    mdLng = ClingUtils.getDouble(map, "lng");
    mlDuration = ClingUtils.getLong(map, "period");
    // toUploadMap does not send mlDurationServer, so this value only flows inward.
    mlDurationServer = ClingUtils.getLong(map, "duration");
  }

  public Map<String, Object> toUploadMap() {
    Map<String, Object> map = new HashMap<String, Object>();

    map.put("userid", mnUserid);
    map.put("tz", mlTimezone);
    map.put("time", mlTimeStamp);
    map.put("lng", mdLng);
    map.put("lat", mdLat);
    // The boolean is sent as 1 or 0.
    map.put("isconn", mbConnected ? 1 : 0);
    map.put("period", mlDuration);
    // A null address is sent as N/A, so the address key is always present.
    if (mstrAddress != null) {
      map.put("address", mstrAddress);
    }
    else {
      map.put("address", "N/A");
    }

    return map;
  }

  @Override
  public String toString() {
    return toUploadMap().toString();
  }
}
