/*
 * Pairs a reminder id with a timestamp. toString shows the raw timestamp followed by its TimeUtils
 * date-time form.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.TimeUtils;

public class PERIPHERAL_STREAMING_PILL_ENTRY_DATA {

    public int reminderId;

    public long timestamp;

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("reminderId="+reminderId);
        sb.append(", timestamp="+timestamp+","+ TimeUtils.formatDateTime(timestamp));

        return sb.toString();
    }
}
