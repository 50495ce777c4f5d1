package com.tortavia.clingsdk;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.util.ArrayList;

/**
 * App-side callbacks for the SDK's account, device, sync and firmware work. Most operations follow
 * the same pattern: a success callback, plus a failed callback that takes a String reason. The
 * exception is onFirmwareUpgradeFailed, which reports an int errCode instead, so handlers have to
 * treat that one differently. The three progress callbacks also use different parameter types.
 * onDataSyncingProgress takes a float, onFirmwareDownloadProgress takes a long, and
 * onFirmwareUpgradeProgress takes a double, so a shared progress handler needs to convert them.
 * onDataSyncingMinuteData delivers one MinuteData per call while syncing is in progress.
 * onRequestMinuteDataReady instead delivers a whole list in a single call. onDataSyncedFromDevice
 * comes after the device transfer is done, but the SDK still saves and uploads in the background
 * afterwards, so it does not mean the data is on the server yet. A scan can find many devices, and
 * onBleScanUpdated receives the full list each time.
 */
public interface OnClingSdkListener {
    /**
     * @return void
     * @Title: onClingSdkReady
     * @Description: Cling SDK is ready for all operations.
     */
    void onClingSdkReady();
    /**
     * @return void
     * @Title: onLoginSucceeded
     * @Description: Cling SDK login portal successfully.
     */
    void onLoginSucceeded();

    /**
     * @return void
     * @Title: onLoginFailed
     * @Description: Cling SDK is unsuccessful in login portal, including network
     * issues, connectivity issues and invalid user & password
     */
    void onLoginFailed(String reason);

    /**
     * @return void
     * @Title: onLogoutSucceeded
     * @Description: Cling SDK logout portal successfully.
     */
    void onLogoutSucceeded();

    /**
     * @return void
     * @Title: onLogoutFailed
     * @Description: Cling SDK is unsuccessful in logout portal, including network
     * issues and connectivity issues
     */
    void onLogoutFailed(String reason);

    /**
     * @param userProfile
     * @return void
     * @Title: onGetUserProfileSucceeded
     * @Description: Cling SDK has received user profile from server.
     */
    void onGetUserProfileSucceeded(UserProfile userProfile);

    /**
     * @return void
     * @Title: onGetUserProfileFailed
     * @Description: Cling SDK failed to get user profile from server.
     */
    void onGetUserProfileFailed(String reason);

    /**
     * @return void
     * @Title: onSetUserProfileSucceeded
     * @Description: Cling SDK set user profile from server. succeed.
     */
    void onSetUserProfileSucceeded();

    /**
     * @return void
     * @Title: onSetUserProfileFailed
     * @Description: Cling SDK failed to set user profile from server
     */
    void onSetUserProfileFailed(String reason);

    /**
     * @return void
     * @Title: onDeviceConnected
     * @Description: Cling SDK is able to connect to a paired BLE device
     */
    void onDeviceConnected();

    /**
     * @return void
     * @Title: onDeviceDisconnected
     * @Description: Cling SDK is disconnected from a paired BLE device
     */
    void onDeviceDisconnected();

    /**
     * @param deviceInfo: DeviceInfo
     * @return void
     * @Title: onDeviceInfoReceived
     * @Description: Cling SDK got device information from paired Cling Device
     */
    void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);

    /**
     * @param list: ArrayList of found device information
     * @return void
     * @Title: onBleScanUpdated
     * @Description: Get updates of scanned BLE devices, there be many devices
     * discovered
     */
    void onBleScanUpdated(ArrayList<BluetoothDeviceInfo> list);

    /**
     * @return void
     * @Title: onRegisterDeviceFailed
     * @Description: Cling SDK is unable to register a scanned device to local list,
     * including protocol error, timeout etc.
     */
    void onRegisterDeviceFailed(String reason);

    /**
     * @return void
     * @Title: onDeregisterDeviceFinished
     * @Description: Cling SDK is unregistering a device from local list
     */
    void onDeregisterDeviceFinished();
    /**
     * @return void
     * @Title: onDeregisterDeviceFailed
     * @Description: Cling SDK is unable to de-register a scanned device from local list,
     * including protocol error, timeout etc.
     */
    void onDeregisterDeviceFailed(String reason);
    /**
     * @return void
     * @Title: onRequestMinuteDataReady, onRequestMinuteDataFailed
     * @Description: CLing SDK requested minute data.
     */
    void onRequestMinuteDataReady(ArrayList<MinuteData> minuteData);

    /**
     * This is the failure half of the minute-data pair whose Javadoc sits above
     * onRequestMinuteDataReady. It takes a reason string instead of a list.
     */
    void onRequestMinuteDataFailed(String reason);
    /**
     * @return void
     * @Title: onGotSosMessage
     * @Description: CLing SDK receives Cling Device's SOS message
     */
    void onGotSosMessage();

    /**
     * @return void
     * @Title: onDataSyncingProgress
     * @Description: CLing SDK is getting sportData from Cling devices,
     * it sends progress bar to update and to display in APP
     */
    void onDataSyncingProgress(float percentage);

    
    /**
     * @return void
     * @Title: onDataSyncedFromDevice
     * @Description: CLing SDK is getting sportData from Cling devices succeeds,
     * SDK will continue on saving and uploading to server in background.
     */
    void onDataSyncedFromDevice();

    /**
     * @Title: onDataSyncingMinuteData
     * @Description: Cling SDK got data per minute until complete syncing
     */
    void onDataSyncingMinuteData(MinuteData minuteData);

    /**
     * @param version      is the string of request firmware
     * @param fileSize     is size of the firmware
     * @return void
     * @Title: onFirmwareInfoReceived
     * @Description: CLing SDK received firmware info.
     */
    void onFirmwareInfoReceived(String version, long fileSize);

    /**
     * @return void
     * @Title: onFirmwareInfoFailed
     * @Description: CLing SDK received firmware info failed.
     */
    void onFirmwareInfoFailed(String reason);

    /**
     * @return void
     * @Title: onFirmwareDownloadProgress
     * @Description: CLing SDK downloading firmware...
     */
    void onFirmwareDownloadProgress(long percentage);

    /**
     * @return void
     * @Title: onFirmwareDownloadSucceeded
     * @Description: firmware download succeeded.
     */
    void onFirmwareDownloadSucceeded();

    
    /**
     * @return void
     * @Title: onFirmwareDownloadFailed
     * @Description: firmware download failed.
     */
    void onFirmwareDownloadFailed(String reason);

    /**
     * @return void
     * @Title: onFirmwareSpaceNotEnough
     * @Description: SDA not enough for download.
     */
    void onFirmwareSpaceNotEnough();

    /**
     * @return void
     * @Title: onFirmwareUpgradeProgress
     * @Description: Upgrading handset firmware...
     */
    void onFirmwareUpgradeProgress(double percentage);

    /**
     * @return void
     * @Title: onFirmwareUpgradeSucceeded
     * @Description: firmware upgrade succeeded.
     */
    void onFirmwareUpgradeSucceeded();

    
    /**
     * @return void
     * @Title: onFirmwareUpgradeFailed
     * @Description: firmware upgrade failed.
     */
    void onFirmwareUpgradeFailed(int errCode);
}
