/*
 * Holds one optional float, gutterPercent, read by Gson; it keeps the base validation, which
 * always passes.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialClientPropertiesParam extends bfgParam {
    @Expose
    @SerializedName("gutterPercent")
    public Float gutterPercent;
}
