/*
 * Wraps one background image URL read by Gson; it is valid when that URL is non-null and
 * non-empty.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialImageParam extends bfgParam {
    @Expose
    @SerializedName("backgroundImageURL")
    public String backgroundImageURL;

    @Override
    public boolean conformsToRequirements() {
        return backgroundImageURL!=null && backgroundImageURL.length()>0;
    }
}
