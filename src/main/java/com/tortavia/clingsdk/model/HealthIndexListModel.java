/*
 * Keeps one day's health-index entry for a list: a timestamp, a level and an index value. It can
 * be built from a raw map, whose time is shifted by the TimeUtils UTC+8 offset, or copied from a
 * full HealthIndexModel.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.TimeUtils;
import com.tortavia.clingsdk.util.ClingUtils;

import java.util.Map;

public class HealthIndexListModel {
    public long mlTimestamp;
    public int mnLevel;
    public int mnHealthIndex;

    public HealthIndexListModel(Map<String, Object> map) {
        setContentWithMap(map);
    }

    public HealthIndexListModel(HealthIndexModel healthIndex) {
        if (healthIndex == null) {
            return;
        }
        // A null source leaves all three fields at 0. Otherwise the time is cut down to the day's
        // start by TimeUtils.getDayBeginTime, so entries from the same day share one timestamp.
        mlTimestamp = TimeUtils.getDayBeginTime(healthIndex.mlTimestamp);
        mnLevel = healthIndex.mnLevel;
        mnHealthIndex = healthIndex.mnHealthIndex;
    }

    public HealthIndexListModel() {

    }

    public void setContentWithMap(Map<String, Object> map) {
        // The value from TimeUtils.getOffsetRelativeToUtc8() is subtracted from the raw "time"
        // entry. Timestamps built from a map therefore differ from the raw value by that offset,
        // while the copy constructor does no such shift.
        mlTimestamp = ClingUtils.getLong(map, "time") - TimeUtils.getOffsetRelativeToUtc8();
        mnLevel = ClingUtils.getInteger(map, "level");
        mnHealthIndex = ClingUtils.getInteger(map, "index");
    }

}
