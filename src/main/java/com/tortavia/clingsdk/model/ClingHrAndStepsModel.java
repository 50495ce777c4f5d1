/*
 * Pairs a minute value with the average heart rate and the total steps for it.
 */
package com.tortavia.clingsdk.model;

public class ClingHrAndStepsModel {
  public long mlMinutes = 0;
  public int miAvgHr = 0;
  public int miTotalSteps = 0;
}
