/*
 * Mutable record of one day's activity and sleep figures held as public int fields, each zero
 * until assigned; toString turns it into readable text.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT {
	public int sleepLightSeconds;
	public int sleepSoundSeconds;
	public int sleepRemSeconds;
	public int wakeUpTimes;
	public int heartRate;
	public int skinTempeature;
	public int steps;
	public int distance;
	public int caloriesActive;
	public int caloriesIdle;
	public int acttype;
	public int uv;
	public int bplp;
	public int bphp;
	
	/**
	 * Prints each value with %d as a plain decimal in declaration order, with no unit conversion,
	 * so steps of 8042 appear as "steps: 8042, "; acttype and uv are not included in the text.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();		
		sb.append(String.format("[sleepLightSeconds: %d, ", sleepLightSeconds));
		sb.append(String.format("sleepSoundSeconds: %d, ", sleepSoundSeconds));
		sb.append(String.format("sleepRemSeconds: %d, ", sleepRemSeconds));
		sb.append(String.format("wakeUpTimes: %d, ", wakeUpTimes));
		sb.append(String.format("heartRate: %d, ", heartRate));
		sb.append(String.format("skinTempeature: %d, ", skinTempeature));
		sb.append(String.format("steps: %d, ", steps));
		sb.append(String.format("distance: %d, ", distance));
		sb.append(String.format("caloriesActive: %d, ", caloriesActive));
		sb.append(String.format("caloriesIdle: %d", caloriesIdle));
		sb.append(String.format("bplp: %d" , bplp));
		sb.append(String.format("bphp: %d]", bphp));
		
		return sb.toString();
	}

}
