/*
 * Mutable holder for three strings; toString prints them as "[deviceID: x, version: y, token: z]",
 * with an unset field shown as null.
 */
package com.tortavia.clingsdk.devicemodel;

public final class PERIPHERAL_ACCOUNT_BINDING_DATA {
	public String deviceID;
	public String version;
	public String token;
	
	public String toString(){
		StringBuilder sb = new StringBuilder();		
		sb.append(String.format("[deviceID: %s, ", deviceID));
		sb.append(String.format("version: %s, ", version));
		sb.append(String.format("token: %s]", token));
		
		return sb.toString();
	}
}
