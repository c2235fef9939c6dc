package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters for the session end event. Times are formatted dates, timestamps are seconds since
 * 1970, playTime and sessionDuration are seconds.
 */
public class bfgSessionEndParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("playTime")
    public long playTime;

    @Expose
    @SerializedName("sessionEndedType")
    public String sessionEndedType;

    @Expose
    @SerializedName("sessionEndTime")
    public String sessionEndTime;

    @Expose
    @SerializedName("sessionEndTimestamp")
    public long sessionEndTimestamp;

    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;

    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;

    @Expose
    @SerializedName("sessionDuration")
    public long sessionDuration;
}
