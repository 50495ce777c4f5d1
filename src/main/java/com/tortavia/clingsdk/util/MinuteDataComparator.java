/*
 * Sorts minute records oldest first by minuteTimeStamp; Long.compare avoids the overflow an
 * int-cast subtraction could give.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.MinuteData;

import java.util.Comparator;

/** Orders minute records by ascending minuteTimeStamp. */
public class MinuteDataComparator implements Comparator<MinuteData> {
    @Override
    public int compare(MinuteData lhs, MinuteData rhs) {
        return Long.compare(lhs.minuteTimeStamp, rhs.minuteTimeStamp);
    }
}
