/*
 * Adds public fields for a lost-device search record to ClingAddressModel: name, id, MAC, lost id
 * and time, found state and user id.
 */
package com.tortavia.clingsdk.model;

public class SearchingLostedDeviceBaseModel extends ClingAddressModel {

	public String mstrDeviceName = null;
	public String mstrClingId = null;
    public String mstrDeviceMac;
	public long mlLostId = 0;
	public long mlLostTime = 0;

	public int mnFoundState = 0;
	public int mnUserId = 0;
}
