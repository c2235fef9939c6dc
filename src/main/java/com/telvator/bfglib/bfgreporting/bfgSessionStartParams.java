package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters for the session start event
 */
public class bfgSessionStartParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;

    @Expose
    @SerializedName("retentionDay")
    public int retentionDay;

    @Expose
    @SerializedName("online")
    public int online;

    @Expose
    @SerializedName("wifiConnection")
    public int wifiConnection;

    @Expose
    @SerializedName("sessionStartedType")
    public String sessionStartedType;

    @Expose
    @SerializedName("channelSource")
    public String channelSource;

    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;

    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;

    /**
     * @return sessionStartTime
     */
    public String getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * @param sessionStartTime the sessionStartTime to set
     */
    public void setSessionStartTime(String sessionStartTime) {
        this.sessionStartTime = sessionStartTime;
    }

    /**
     * @return retentionDay
     */
    public int getRetentionDay() {
        return retentionDay;
    }

    /**
     * @param retentionDay the retentionDay to set
     */
    public void setRetentionDay(int retentionDay) {
        this.retentionDay = retentionDay;
    }

    /**
     * @return online
     */
    public int getOnline() {
        return online;
    }

    /**
     * @param online the online to set
     */
    public void setOnline(int online) {
        this.online = online;
    }

    /**
     * @return wifiConnection
     */
    public int getWifiConnection() {
        return wifiConnection;
    }

    /**
     * @param wifiConnection the wifiConnection to set
     */
    public void setWifiConnection(int wifiConnection) {
        this.wifiConnection = wifiConnection;
    }

    /**
     * @return sessionStartedType
     */
    public String getSessionStartedType() {
        return sessionStartedType;
    }

    /**
     * @param sessionStartedType the sessionStartedType to set
     */
    public void setSessionStartedType(String sessionStartedType) {
        this.sessionStartedType = sessionStartedType;
    }


    /**
     * @return sessionStartTimestamp in seconds since 1970
     */
    public long getSessionStartTimestamp() {
        return sessionStartTimestamp;
    }

    /**
     * @param sessionStartTimestamp in seconds since 1970
     */
    public void setSessionStartTimestamp(long sessionStartTimestamp) {
        this.sessionStartTimestamp = sessionStartTimestamp;
    }
}
