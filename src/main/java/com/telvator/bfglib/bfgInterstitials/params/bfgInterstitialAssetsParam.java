/*
 * Holds two image entries read by Gson under the keys HDL and HDP; validation passes when at least
 * one of them is non-null and passes its own check.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialAssetsParam extends bfgParam {
    @Expose
    @SerializedName("HDL")
    public bfgInterstitialImageParam HDL;

    @Expose
    @SerializedName("HDP")
    public bfgInterstitialImageParam HDP;

    @Override
    public boolean conformsToRequirements() {
        return (HDL != null && HDL.conformsToRequirements()) || (HDP != null && HDP.conformsToRequirements());
    }
}
