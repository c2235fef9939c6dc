package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Parameters for a custom, bfgCustom or error event: its name and the caller's data.
 */
public class bfgCustomEventParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("eventName")
    public String eventName;

    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData;
}
