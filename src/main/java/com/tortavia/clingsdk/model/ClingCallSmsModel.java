/*
 * Holds one call or SMS notification: the caller's name or number, the text and an int state type.
 * It also defines text labels for three phone states.
 */
package com.tortavia.clingsdk.model;

public class ClingCallSmsModel {
  private String tag = ClingCallSmsModel.class.getSimpleName();

  public String mstrNameOrPhoneNo;
  public String mstrText;
  public int mnType;    // phone state

  public static String STRING_PHONE_STATE_MISSED_CALL = "missed call";
  public static String STRING_PHONE_STATE_INCOMING_CALL = "incoming call";
  public static String STRING_PHONE_STATE_VOICE_CALL = "voice call";
}
