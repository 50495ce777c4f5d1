/*
 * Mutable sample of one GPS tracking reading with position, speed, heart rate, stamina, calories
 * and cadence; toString renders it for logging.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.TimeUtils;

public class PERIPHERAL_GOGPS_UPSTREAMDATA {
	public long timestamp;
	public int secondindex;
	public float speed;
	public double longitude;
	public double latitude;
	public double altitude;
	public int distance_km;
	public int distance_km_max;
	public short heartrate;
	public short stamina;
	public short stamina_aerobic;
	public short stamina_anerobic;
	public int kcal;
	public int kcal_max;
	public short cadance;
	public float deltadis;
	
	
	public String toString(){
		StringBuilder sb = new StringBuilder();    
		// The timestamp is printed twice: raw with %d, and again as the text
		// TimeUtils.formatDateTimeWithSeconds returns for the same value.
		sb.append(String.format("timestamp:%d(%s), ", timestamp, TimeUtils.formatDateTimeWithSeconds(timestamp)));
		sb.append(String.format(", secondindex:%d, ", secondindex));
		// %.1f keeps one decimal, so a speed of 12.34 prints as 12.3. The three coordinates below
		// use %f and show six decimals, so 121.5 prints as 121.500000.
		sb.append(String.format("speed:%.1f, ", speed));
		sb.append(String.format("longitude:%f, ", longitude));
		sb.append(String.format("latitude:%f, ", latitude));
		sb.append(String.format("altitude:%f, ", altitude));
		sb.append(String.format(", distance_km:%d, ", distance_km));
		sb.append(String.format(", distance_km_max:%d, ", distance_km_max));
		sb.append(String.format(", heartrate:%d, ", heartrate));
		sb.append(String.format(", stamina:%d, ", stamina));
		sb.append(String.format(", stamina_aerobic:%d, ", stamina_aerobic));
		sb.append(String.format(", stamina_anerobic:%d, ", stamina_anerobic));
		sb.append(String.format(", kcal:%d, ", kcal));
		sb.append(String.format(", kcal_max:%d, ", kcal_max));
		// deltadis is the only field left out of the text.
		sb.append(String.format(", cadance:%d ", cadance));
		 
		return sb.toString();
	}
}
