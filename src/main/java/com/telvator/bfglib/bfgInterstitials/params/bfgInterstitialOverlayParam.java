/*
 * Describes one overlay read by Gson: its image assets, its clickable hotspots and its identifying
 * strings. Validation checks the overlay's own fields first and walks the hotspots only after
 * that, so the loop never sees a null or empty list.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class bfgInterstitialOverlayParam extends bfgParam {
    @Expose
    @SerializedName("assets")
    public bfgInterstitialAssetsParam assets;

    @Expose
    @SerializedName("hotspots")
    public List<bfgInterstitialHotspotParam> hotspots;

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("immutableId")
    public String immutableId;

    @Expose
    @SerializedName("metadata")
    public String metadata;

    @Expose
    @SerializedName("renderedOverlayURL")
    public String renderedOverlayURL;

    @Override
    public boolean conformsToRequirements() {
        boolean isValid = true;
        // An empty hotspot list fails the same way a missing one does; metadata and
        // renderedOverlayURL are never checked.
        if(hotspots==null || hotspots.size() < 1
                || assets==null
                || !assets.conformsToRequirements()
                || id==null || id.length()<1
                || immutableId==null || immutableId.length()<1) {
            isValid = false;
        }
        if(isValid) {
            // The loop stops at the first failing hotspot, so one bad entry rejects the whole
            // overlay.
            for(bfgInterstitialHotspotParam hotspot: hotspots) {
                if(!isValid) {
                    break;
                }
                isValid = isValid && hotspot.conformsToRequirements();
            }
        }
        return isValid;
    }
}
