/*
 * Holds two hitbox entries read by Gson under the keys HDL and HDP; validation passes when either
 * one is non-null and passes its own check.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialFramesParam extends bfgParam {
    @Expose
    @SerializedName("HDL")
    public bfgInterstitialHitboxParam HDL;

    @Expose
    @SerializedName("HDP")
    public bfgInterstitialHitboxParam HDP;

    @Override
    public boolean conformsToRequirements() {
        return (HDL != null && HDL.conformsToRequirements()) || (HDP != null && HDP.conformsToRequirements());
    }
}
