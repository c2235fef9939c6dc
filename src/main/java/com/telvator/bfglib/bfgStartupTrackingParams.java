package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One element of the startup reply's "tracking" list: a tracking vendor and its settings. */
public class bfgStartupTrackingParams {

	@Expose
	@SerializedName("vendor")
	private String vendor;
	@Expose
	@SerializedName("setting")
	private bfgVendorSettings setting;

	public String getVendor() {
		return vendor;
	}

	public bfgVendorSettings getSetting() {
		return setting;
	}
}
