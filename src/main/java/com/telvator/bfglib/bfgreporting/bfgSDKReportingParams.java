package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters for the SDK's own custom event (sdkSessionEnd), built up over a session by
 * bfgReportingInternal.
 */
public class bfgSDKReportingParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("eventName")
    public String eventName;

    @Expose
    @SerializedName("eventData")
    public bfgPremiumEventData eventData;
}
