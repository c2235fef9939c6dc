/*
 * Holds the startup response settings that Gson fills from JSON, mapping each field to the key
 * named in its annotation, while plain getters and setters read and replace the values, including
 * the lists of tracking and notification entries.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class bfgStartupResponseParams {

	@Expose
	@SerializedName("appStore")
	private String appStore;
	@Expose
	@SerializedName("appStoreId")
	private String appStoreId;
	@Expose
	private Integer gdnEnabled;

	@SerializedName("gdnEnabled")
	public String getAppStoreId() {
		return appStoreId;
	}

	public void setAppStoreId(String appStoreId) {
		this.appStoreId = appStoreId;
	}

	/**
	 * Numeric settings are boxed Integers, so a key missing from the JSON leaves them null and
	 * callers must check before unboxing.
	 */
	@Expose
	@SerializedName("reportingPercentage")
	private Integer reportingPercentage;
	
	public Integer getReportingPercentage() {
		return reportingPercentage;
	}

	public void setReportingPercentage(Integer reportingPercentage) {
		this.reportingPercentage = reportingPercentage;
	}

	/**
	 * The JSON key here is snake case, unlike the camel-case keys around it.
	 */
	@Expose
	@SerializedName("rating_url")
	private String ratingUrl;
	
	public String getRatingUrl() {
		return ratingUrl;
	}

	public void setRatingUrl(String ratingUrl) {
		this.ratingUrl = ratingUrl;
	}
	
	@Expose
	@SerializedName("reviewUrl")
	private String reviewUrl;
	
	public String getReviewUrl() {
		return reviewUrl;
	}

	public void setReviewUrl(String reviewUrl) {
		this.reviewUrl = reviewUrl;
	}
	
	@Expose
	@SerializedName("crashAnalytics")
	private Integer crashAnalytics;
	
	public Integer getCrashAnalytics() {
		return crashAnalytics;
	}

	public void setCrashAnalytics(Integer crashAnalytics) {
		this.crashAnalytics = crashAnalytics;
	}
	
	@Expose
	@SerializedName("ratingsPrompt")
	private Integer ratingsPrompt;

	public Integer getRatingsPrompt() {
		return ratingsPrompt;
	}
	
	public void setRatingsPrompt(Integer ratingsPrompt) {
		this.ratingsPrompt = ratingsPrompt;
	}
	
	@Expose
	@SerializedName("vModeOverride")
	private String vModeOverride;

	public String getVModeOverride() {
		return vModeOverride;
	}
	
	public void setVModeOverride(String vModeOverride) {
		this.vModeOverride = vModeOverride;
	}
	
	/**
	 * The empty list from the initializer stays when the JSON has no tracking key, since Gson
	 * builds the object with the default constructor and only overwrites fields whose keys appear;
	 * an explicit null or setVendors(null) still leaves null.
	 */
	@Expose
	@SerializedName("tracking")
	private List<bfgStartupTrackingParams> vendors = new ArrayList<bfgStartupTrackingParams>();

	public List<bfgStartupTrackingParams> getVendors() {
		return vendors;
	}

	public void setVendors(List<bfgStartupTrackingParams> vendors) {
		this.vendors = vendors;
	}
	
	/**
	 * Same default as vendors: the list stays empty when the notification key is absent.
	 */
	@Expose
	@SerializedName("notification")
	private List<bfgStartupNotificationParams> notifications = new ArrayList<bfgStartupNotificationParams>();

	public List<bfgStartupNotificationParams> getNotifications() {
		return notifications;
	}

	public void setNotifications(List<bfgStartupNotificationParams> notifications) {
		this.notifications = notifications;
	}

	public Integer getGdnEnabled() {
		return gdnEnabled;
	}

	public void setGdnEnabled(Integer gdnEnabled) {
		this.gdnEnabled = gdnEnabled;
	}
}
