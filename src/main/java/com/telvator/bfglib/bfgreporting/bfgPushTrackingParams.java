/*
 * Event data registered as a bfgStandardParams subtype in the queue's Gson, carrying channel
 * source fields, a game external id, and integer clicked, shown and online values.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class bfgPushTrackingParams extends bfgStandardParams implements Serializable {
 	@SerializedName("channelSource") @Expose public String channelSource;
 	@SerializedName("channelSourceId") @Expose public String channelSourceId;
    @SerializedName("gameExternalId") @Expose public String gameExternalId;
    @SerializedName("clicked") @Expose public int clicked;
    @SerializedName("shown") @Expose public int shown;
    @SerializedName("online") @Expose public int online;
 }
