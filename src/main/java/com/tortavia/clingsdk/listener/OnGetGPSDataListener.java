package com.tortavia.clingsdk.listener;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

/**
 * GPS数据回调接口
 */

public abstract interface OnGetGPSDataListener
{
    /**
     * 从设备端获取GPS数据
     *
     * @param data GPS上行数据对象
     */
    public void onGetGPSData(PERIPHERAL_GOGPS_UPSTREAMDATA data);

    /**
     * 从设备端获取轨迹汇总数据
     *
     * @param track 轨迹汇总对象，V2版本协议
     */
    public void onGetGpsTotal(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 track);
}
