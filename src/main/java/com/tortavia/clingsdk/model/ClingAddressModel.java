/*
 * Holds one location sample: timestamp, coordinates, distance, address, a connection flag, pace
 * and speed deltas, heart rate, and upload and tracking flags. Every field is public and mutable
 * and starts at zero, false or null, except mPace. AscendComparator orders samples by timestamp so
 * that lists of them can be sorted.
 */
package com.tortavia.clingsdk.model;

import java.util.Comparator;

public class ClingAddressModel {
  public long mlTimeStamp = 0;
  public double mdLng = 0;
  public double mdLat = 0;
  public float mfDis = 0;
  public String mstrAddress = null;
  public boolean mbConnected = false;   // true for connected, false for disconnected
  public long mlDuration = 0;
  public long mlDurationServer = 0;
  public long mPace  = 2400;
  public long mDeltaPace = 0;
  public double mDeltaSpeed = 0;
  public boolean mbUploaded = false;
  public boolean mbIsTracking = false;
  public int mnGpsType = 0;
  public float mfDisFromStart = 0;
  public int mnMilestoneNum = 0;
  public int mnHeartRate = 0;
  public int mnSecondIndex = 0;

  /**
   * Prints every field, including nulls, for logging.
   */
  @Override
  public String toString() {
    return "ClingAddressModel{" +
        "mlTimeStamp=" + mlTimeStamp +
        ", mdLng=" + mdLng +
        ", mdLat=" + mdLat +
        ", mfDis=" + mfDis +
        ", mstrAddress='" + mstrAddress + '\'' +
        ", mbConnected=" + mbConnected +
        ", mlDuration=" + mlDuration +
        ", mlDurationServer=" + mlDurationServer +
        ", mPace=" + mPace +
        ", mDeltaPace=" + mDeltaPace +
        ", mDeltaSpeed=" + mDeltaSpeed +
        ", mbUploaded=" + mbUploaded +
        ", mbIsTracking=" + mbIsTracking +
        ", mnGpsType=" + mnGpsType +
        ", mfDisFromStart=" + mfDisFromStart +
        ", mnMilestoneNum=" + mnMilestoneNum +
        ", mnHeartRate=" + mnHeartRate +
        ", mnSecondIndex=" + mnSecondIndex +
        '}';
  }

  /**
   * Sorts the oldest first. Long.compare avoids the overflow that subtracting two timestamps could
   * cause, and equal timestamps compare as 0.
   */
  public static class AscendComparator implements Comparator<ClingAddressModel> {

    @Override
    public int compare(ClingAddressModel src, ClingAddressModel target) {
      return Long.compare(src.mlTimeStamp, target.mlTimeStamp);
    }
  }
}
