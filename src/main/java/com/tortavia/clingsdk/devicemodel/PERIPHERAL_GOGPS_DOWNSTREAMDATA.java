/*
 * Plain data holder with no methods: rest and peak heart rate, min/max bounds for five zones,
 * recovery seconds, stamina level and a sized checksum.
 */
package com.tortavia.clingsdk.devicemodel;

public class PERIPHERAL_GOGPS_DOWNSTREAMDATA {
	public short hrrest;
	public short hrmax;
	public short hrzone0_min;
	public short hrzone0_max;
	public short hrzone1_min;
	public short hrzone1_max;
	public short hrzone2_min;
	public short hrzone2_max;
	public short hrzone3_min;
	public short hrzone3_max;
	public short hrzone4_min;
	public short hrzone4_max;
	public int recoverysec;
	public byte staminalevel;
	public byte checksumsize;
	public String checksum;
}
