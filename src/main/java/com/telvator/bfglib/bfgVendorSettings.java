/*
 * Gson fills the five string fields from the JSON keys named in @SerializedName, and the class
 * offers only getters, so the values stay as the reply sent them. A key the reply lacks leaves its
 * field null, and the start and end date times stay unparsed text.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** A tracking vendor's settings in the startup reply: its active window, app version and keys. */
public class bfgVendorSettings {

	@Expose
	@SerializedName("startDatetime")
	private String startDatetime;
	@Expose
	@SerializedName("endDatetime")
	private String endDatetime;
	@Expose
	@SerializedName("appVersion")
	private String appVersion;
	@Expose
	@SerializedName("apiKey1")
	private String apiKey1;
	@Expose
	@SerializedName("apiKey2")
	private String apiKey2;

	public String getStartDatetime() {
		return startDatetime;
	}

	public String getEndDatetime() {
		return endDatetime;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getApiKey1() {
		return apiKey1;
	}

	public String getApiKey2() {
		return apiKey2;
	}
}
