/*
 * Holds firmware metadata parsed from a string-keyed map: version, download URL, description and
 * size. A null map is ignored and leaves every field at its default. Otherwise mlUpdateTimestamp
 * is set from TimeUtils.nowSeconds() rather than from the map, so it records when the data was
 * parsed.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;
import com.tortavia.clingsdk.util.TimeUtils;

import java.util.Locale;
import java.util.Map;

public class ClingFirmwareInfoModel {

  private final String tag = ClingFirmwareInfoModel.class.getSimpleName();

  public String mstrVersion;  // firmware version name
  public String mstrFirmwareUrl;
  public String mstrDescription;
  public int mnSize;      // firmware size
  public long mlUpdateTimestamp;

  public ClingFirmwareInfoModel() {
    super();
  }

  public ClingFirmwareInfoModel(Map<String, Object> map) {
    super();
    setContentWithMap(map);
  }

  public void setContentWithMap(Map<String, Object> map) {
    if (map != null) {
      mstrVersion = ClingUtils.getString(map, "version");
      mstrFirmwareUrl = ClingUtils.getString(map, "url");
      mstrDescription = ClingUtils.getString(map, "desc");
      mnSize = ClingUtils.getInteger(map, "size");
      mlUpdateTimestamp = TimeUtils.nowSeconds();
    }
  }

  @Override
  public String toString() {
    // Locale.US keeps the formatting of the %d size the same whatever the device locale is.
    return String.format(Locale.US, "Version: %s, Url: %s, size: %d", mstrVersion, mstrFirmwareUrl, mnSize);
  }
}
