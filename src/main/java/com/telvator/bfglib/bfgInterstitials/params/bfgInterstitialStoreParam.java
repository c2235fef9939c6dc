/*
 * Holds one string per store, read by Gson under the keys amazon, itunes and play; it keeps the
 * base validation, which always passes.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialStoreParam extends bfgParam {
    @Expose
    @SerializedName("amazon")
    public String amazon;

    @Expose
    @SerializedName("itunes")
    public String itunes;

    @Expose
    @SerializedName("play")
    public String play;
}
