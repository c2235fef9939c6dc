/*
 * Ties a set of frames to a transition id; it is valid only when the id is non-empty and the
 * frames pass their HDL-or-HDP check.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialHotspotParam extends bfgParam {
    @Expose
    @SerializedName("frames")
    public bfgInterstitialFramesParam frames;

    @Expose
    @SerializedName("transitionId")
    public String transitionId;

    @Override
    public boolean conformsToRequirements() {
        return transitionId!=null && transitionId.length()>0 && frames!=null && frames.conformsToRequirements();
    }
}
