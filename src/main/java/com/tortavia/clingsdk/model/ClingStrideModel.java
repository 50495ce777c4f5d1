/*
 * Pairs a step rate with a distance value, both zero by default.
 */
package com.tortavia.clingsdk.model;

public class ClingStrideModel {
  public int mnStepRate = 0;
  public float mfDistance = 0f;
}
