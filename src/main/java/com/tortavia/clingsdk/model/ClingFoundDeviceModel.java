/*
 * Holds one found-device record. It is keyed by mnFoundId and linked to a lost record through the
 * inherited mlLostId, and it carries the found time, coordinates, address, user id and signal
 * strength. setContentWithMap reads a server map into the fields, and toUploadMap builds the map
 * to send back.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.HashMap;
import java.util.Map;

public class ClingFoundDeviceModel extends SearchingLostedDeviceBaseModel {
  private static final String TAG = ClingFoundDeviceModel.class.getSimpleName();
  public int mnFoundId = 0;
  public int mnBluetoothRssi   = 0;
  public long mlFoundTime = 0;


  public ClingFoundDeviceModel() {
    super();
  }

  public ClingFoundDeviceModel(Map<String, Object> map) {
    super();
    setContentWithMap(map);
  }

  /**
   * Assigns each field from the map with no checks; the coordinates, address, lost id and user id
   * are fields inherited from the base class.
   */
  public void setContentWithMap(Map<String, Object> map) {
    mnFoundId = ClingUtils.getInteger(map, "id");
    mlFoundTime = ClingUtils.getLong(map, "foundtime");
    mdLat = ClingUtils.getDouble(map, "lat");
    mdLng = ClingUtils.getDouble(map, "lng");
    mstrAddress = ClingUtils.getString(map, "address");
    mlLostId = ClingUtils.getLong(map, "lostid");
    mnUserId = ClingUtils.getInteger(map, "userid");
    mnBluetoothRssi = ClingUtils.getInteger(map, "");
  }

  /**
   * Returns null unless mlLostId is positive. The other fields are sent only when set: the user
   * id when positive, a coordinate when not 0, the address when non-empty.
   */
  public Map<String, Object> toUploadMap() {

    Map<String, Object> map = null;
    // For example, mlLostId 5 with user id 0, lat 0.0, lng 12.3 and no address gives a map holding
    // only lostid and lng.
    if(this.mlLostId > 0) {
      map = new HashMap<String, Object>();

      map.put("lostid", this.mlLostId);

      if(this.mnUserId > 0) {
        map.put("userid", this.mnUserId);
      }
      if(this.mdLat != 0.0) {
        map.put("lat", this.mdLat);
      }
      if(this.mdLng != 0.0) {
        map.put("lng", this.mdLng);
      }
      if(this.mstrAddress != null && this.mstrAddress.length() > 0) {
        map.put("address", this.mstrAddress);
      }
    }
    return map;
  }
}
