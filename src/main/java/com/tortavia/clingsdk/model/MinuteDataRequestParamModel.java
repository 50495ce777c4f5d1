/*
 * Carries a week index and a user id as public fields for a minute-data request.
 */
package com.tortavia.clingsdk.model;

public class MinuteDataRequestParamModel {
    public int mnWeekIndex;
    public int mnUserId;
}
