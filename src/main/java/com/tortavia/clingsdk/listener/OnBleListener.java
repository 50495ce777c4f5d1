/*
 * Groups the callback interfaces that BLE operations report through: scanning, connection, device
 * registration and deregistration, firmware download and upgrade, file download, and data sync.
 * Failures arrive as an int error code plus a message, and most progress and payload values are
 * passed as untyped Object data that the implementer must cast.
 */
package com.tortavia.clingsdk.listener;

import com.tortavia.clingsdk.model.DayTotalDataModel;

/**
 * Serves only as a namespace; it has no state or methods, so each nested interface can be
 * implemented on its own.
 */
public class OnBleListener {

  public static interface OnScanDeviceListener {
    public void onBleScanUpdated(Object data);
  }

  public static interface OnDeviceConnectedListener {
    public void onDeviceConnected();
    public void onDeviceDisconnected();
    public void onDeviceInfoReceived(Object data);
  }

  public static interface OnRegisterDeviceListener {
    public void onRegisterDeviceSucceed();
    public void onRegisterDeviceFailed(int errorCode, String message);
  }

  public static interface OnDeregisterDeviceListener {
    public void onDeregisterDeviceSucceed();
    public void onDeregisterDeviceFailed(int errorCode, String message);
  }

  /**
   * Covers two phases, download and then upgrade, each with its own progress, success and failure
   * callbacks; onFirmwareSpaceNotEnough is a separate outcome that carries no error code.
   */
  public static interface OnUpgradeFirmwareListener {
    public void onFirmwareDownloadProgress(Object data);
    public void onFirmwareDownloadSucceeded();
    public void onFirmwareDownloadFailed(int errorCode, String message);

    public void onFirmwareSpaceNotEnough();

    public void onFirmwareUpgradeProgress(Object data);
    public void onFirmwareUpgradeSucceeded();
    public void onFirmwareUpgradeFailed(int errorCode, String message);
  }

  public static interface OnBleFildDownloadListener {
    public void onFileDownloadBleConnected();
    public void onFileDownloadBleDisconnected();

    public void onFileDownloadProgress(Object data);
    public void onFileDownloadSucceeded();
    public void onFileDownloadFailed(int errorCode, String message);
  }

  /**
   * onGetDayTotalData is the only callback here with a typed model; the other payloads arrive as
   * Object or carry none.
   */
  public static interface OnBleDataListener {
    public void onGetDayTotalData(DayTotalDataModel dayTotalDataModel);
    public void onDataSyncedFromDevice();             //when finished data sync
    public void onDataSyncingProgress(Object data);
    public void onDataSyncingMinuteData(Object data);
    public void onGotSosMessage();
  }
}
