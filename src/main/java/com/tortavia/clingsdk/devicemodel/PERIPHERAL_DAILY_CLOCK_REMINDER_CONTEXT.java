/*
 * Holds an hour range and two flags, with no check tying hourStart to hourEnd; toString gives
 * unbracketed text such as "hourStart:8, hourEnd:20, bClockEnable:true, isOclockAlarm:false".
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DAILY_CLOCK_REMINDER_CONTEXT {
	public int hourStart;
	public int hourEnd;
	public boolean bClockEnable;
	public boolean isOclockAlarm;
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("hourStart:%d, ", hourStart));
		sb.append(String.format("hourEnd:%d, ", hourEnd));
		sb.append(String.format("bClockEnable:%b, ", bClockEnable));
		sb.append(String.format("isOclockAlarm:%b", isOclockAlarm));
		
		return sb.toString();
	}
}
