/*
 * Holds the fields of one interstitial tracking call, which Gson serializes through the @Expose
 * and @SerializedName annotations on top of bfgStandardParams. The channel source ID must be given
 * at construction, and the channel source, game ID and click and show counters get defaults.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An object to be sent with interstitial tracking calls.
 */
public class bfgInterstitialTrackingParams extends bfgStandardParams
{
    @Expose
    @SerializedName("channelSource")
    public String channelSource = "BFinterstitial";

    @Expose
    @SerializedName("hotspotTransitionId")
    public String hotspotTransitionId;

    @Expose
    @SerializedName("gameExternalId")
    public String gameExternalId = bfgGameTokenManager.getGameServiceId();

    @Expose
    @SerializedName("overlayId")
    public String overlayId;

    @Expose
    @SerializedName("clicked")
    public int clicked = 0;

    @Expose
    @SerializedName("shown")
    public int shown = 0;

    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;

    private bfgInterstitialTrackingParams()
    {
    }

    public bfgInterstitialTrackingParams(String channelSourceId)
    {
        this();
        this.channelSourceId = channelSourceId;
    }
}
