/*
 * Describes a rectangle read by Gson from two x and two y coordinates, boxed so that missing
 * values stay null.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialHitboxParam extends bfgParam {
    @Expose
    @SerializedName("x1")
    public Float x1;

    @Expose
    @SerializedName("x2")
    public Float x2;

    @Expose
    @SerializedName("y1")
    public Float y1;

    @Expose
    @SerializedName("y2")
    public Float y2;

    @Override
    public boolean conformsToRequirements() {
        // All four values are required, and width and height must be strictly positive: x1=0.2
        // with x2=0.2 fails because the width is zero.
        return x1 != null && x2 != null && y1 != null && y2 != null
                && x2-x1>0 && y2-y1>0;
    }
}
