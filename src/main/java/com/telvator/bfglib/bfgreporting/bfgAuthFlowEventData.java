/*
 * Holds one auth-flow UI event for Gson, mapping each exposed field to a short JSON key such as
 * "ts"; shown, clicked, hotSpot and origin start null so each event sets only those that apply.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgAuthFlowEventData {

    @Expose
    @SerializedName("ts")
    public Long timeStampMs;

    @Expose
    @SerializedName("uiName")
    public String uiName;

    @Expose
    @SerializedName("shown")
    public Integer shown = null;

    @Expose
    @SerializedName("clicked")
    public Integer clicked = null;

    @Expose
    @SerializedName("hotSpot")
    public String hotSpot = null;

    @Expose
    @SerializedName("origin")
    public String origin = null;
}
