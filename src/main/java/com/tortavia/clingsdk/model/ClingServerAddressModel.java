/*
 * Parses a server lookup response: the client IP, an ischina flag, location names, and an optional
 * nested suggestion for which server to use. A null or empty map leaves every field at its
 * default. The suggestion object is created only when a suggest_server map is present, so cssm can
 * be null.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class ClingServerAddressModel {
  public String strLocalIp;
  public boolean bIsChina;
  public String strCountry;
  public String strProvince;
  public String strCity;
  public ClingServerSuggestionModel cssm;

  public ClingServerAddressModel(Map<String, Object> map) {
    setContentWithMap(map);
  }

  public void setContentWithMap(Map<String, Object> map) {
    if (map != null && map.size() > 0) {
      strLocalIp = ClingUtils.getString(map, "ip");
      // Only an integer value of exactly 1 counts as true.
      bIsChina = ClingUtils.getInteger(map, "ischina").intValue() == 1;
      strCountry = ClingUtils.getString(map, "country");
      strProvince = ClingUtils.getString(map, "province");
      strCity = ClingUtils.getString(map, "city");
      Map<String, Object> mapSuggest = ClingUtils.getMap(map, "suggest_server");
      if (mapSuggest != null) {
        cssm = new ClingServerSuggestionModel(mapSuggest);
      }
    }
  }

  /**
   * An inner (non-static) class, so each instance holds a reference to the ClingServerAddressModel
   * that created it.
   */
  public class ClingServerSuggestionModel {
    public boolean isHttps;
    public String strDomain;
    public String strServerIp;

    public ClingServerSuggestionModel(Map<String, Object> map) {
      setContentWithMap(map);
    }

    public void setContentWithMap(Map<String, Object> map) {
      if (map != null) {
        isHttps = ClingUtils.getInteger(map, "ishttps").intValue() == 1;
        strDomain = ClingUtils.getString(map, "domain");
        strServerIp = ClingUtils.getString(map, "ip");
      }
    }
  }
}
