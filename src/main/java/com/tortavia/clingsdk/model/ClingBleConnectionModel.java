/*
 * Plain record of one BLE link: connect time, device name, loss time and status code.
 */
package com.tortavia.clingsdk.model;

public class ClingBleConnectionModel {
  public long mlConnectTimestamp = 0;
  public String mstrDeviceName = null;
  public long mlLostTimestamp = 0;
  public String mstrStatusCode = null;
}
