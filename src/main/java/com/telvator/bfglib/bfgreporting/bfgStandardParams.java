package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The base of every data object sent to MTS as the "data" of a bfgMTSWrapperParams. Subclasses
 * mark what they send with @Expose. Every event carries a device info block, which holds the
 * volatile rave ID on the event that hands it on (see bfgReporting.sendSessionEnd).
 */
public class bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("deviceInfo")
    public bfgDeviceInfo deviceInfo = new bfgDeviceInfo();

    public static class bfgDeviceInfo implements Serializable {
        @Expose
        @SerializedName("volatileRaveId")
        public String volatileRaveId;
    }
}
