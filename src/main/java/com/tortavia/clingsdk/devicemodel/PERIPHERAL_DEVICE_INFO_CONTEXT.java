/*
 * Mutable snapshot of a peripheral's identity, firmware versions and status counters. setDevInfo
 * overwrites this object from another instance field by field, and toString renders most fields as
 * one bracketed line.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_DEVICE_INFO_CONTEXT {
    public String touchVersion;
    public String softwareVersion;
    public String radioVersion;
    public String clingId;
    public String modelNumber;
    /**
     * Numeric fields start at zero, so an object built with the no-argument constructor reports
     * zero until it is filled.
     */
    public int batteryLevel = 0;
    public int memoryAvailable = 0;
    public int fileAvailable = 0;
    public int bondUserID =0;
    public int bondEpoch = 0;
    public int resetCount = 0;
    /**
     * valid_mac and mac are not copied by setDevInfo, so after a copy they keep whatever this
     * object already held.
     */
    public int valid_mac;
    public byte[] mac;
    public int clkfaceIndex0 = 0;
    public int clkfaceIndex1 = 0;
    /**
     * Unlike the other counters, gpsBlockCnt defaults to 1 rather than 0; setDevInfo copies it, so
     * a copy carries the source's count.
     */
    public int gpsBlockCnt = 1;

    public PERIPHERAL_DEVICE_INFO_CONTEXT(){}

    //set values
    public void setDevInfo(PERIPHERAL_DEVICE_INFO_CONTEXT otherInfo){
    	// Each string goes through new String, which throws NullPointerException for a null
    	// argument, so all five strings in otherInfo must be set before copying. A throw here
    	// leaves the earlier fields already overwritten.
    	this.touchVersion = new String(otherInfo.touchVersion);
        this.softwareVersion = new String(otherInfo.softwareVersion);
        this.radioVersion = new String(otherInfo.radioVersion);
        this.clingId = new String(otherInfo.clingId);
        this.modelNumber = new String(otherInfo.modelNumber);
        this.batteryLevel = otherInfo.batteryLevel;
        this.memoryAvailable = otherInfo.memoryAvailable;
        this.fileAvailable = otherInfo.fileAvailable;
        this.bondUserID = otherInfo.bondUserID;
        this.bondEpoch = otherInfo.bondEpoch;
        this.resetCount = otherInfo.resetCount;
        this.clkfaceIndex0 = otherInfo.clkfaceIndex0;
        this.clkfaceIndex1 = otherInfo.clkfaceIndex1;
        this.gpsBlockCnt = otherInfo.gpsBlockCnt;        
    }

    /**
     * Builds the text by concatenation, so a batteryLevel of 80 yields ", batteryLevel: 80". mac,
     * valid_mac and gpsBlockCnt are not printed, and null strings appear as null.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append(String.format(
                "touchVersion: " + this.touchVersion));

        sb.append(String.format(
                ", softwareVersion: " + this.softwareVersion));

        sb.append(String.format(
                ", radioVersion: " + this.radioVersion));

        sb.append(String.format(
                ", clingId: " + this.clingId));

        sb.append(String.format(
                ", modelNumber: " + this.modelNumber));

        sb.append(String.format(
                ", batteryLevel: " + this.batteryLevel));

        sb.append(String.format(
                ", memoryAvailable: " + this.memoryAvailable));

        sb.append(String.format(
                ", fileAvailable: " + this.fileAvailable));

        sb.append(String.format(
                ", bondUserID: " + this.bondUserID));

        sb.append(String.format(
                ", bondEpoch: " + this.bondEpoch));

        sb.append(String.format(
                ", resetCount: " + this.resetCount));
        
        sb.append(String.format(
                ", clkfaceIndex0: " + this.clkfaceIndex0));
        
        sb.append(String.format(
                ", clkfaceIndex1: " + this.clkfaceIndex1));        

        sb.append("]");
        return sb.toString();
    }
}
