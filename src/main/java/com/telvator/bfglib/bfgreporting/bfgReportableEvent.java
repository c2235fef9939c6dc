package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

/**
 * Encapsulation of an event to be sent to MTS as part of internal BFG
 * reporting.
 */
public class bfgReportableEvent implements Serializable {
    private bfgMTSWrapperParams mParams;

    private String mEndpoint;

    private boolean mIsKPI;

    public transient boolean inFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint, boolean isKPI) {
        mParams = params;
        mEndpoint = endpoint;
        mIsKPI = isKPI;
    }

    /**
     * Returns true if this event represents a KPI event.
     * KPI events are never throttled.
     */
    public boolean isKPI() {
        return mIsKPI;
    }

    public void setIsKPI(boolean isKPI) {
        mIsKPI = isKPI;
    }

    public bfgMTSWrapperParams getParams() {
        return mParams;
    }

    public void setParams(bfgMTSWrapperParams params) {
        mParams = params;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    public boolean isInFlight() {
        return inFlight;
    }

    public void setInFlight(boolean inFlight) {
        this.inFlight = inFlight;
    }

    /**
     * Constructs a JSON string representation of the bfgReportableEvent by using an exclusion strategy, via GSON.
     */
    public String toJsonString() {
        GsonBuilder gBuilder = new GsonBuilder().setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new bfgStandardParamsExclusionStrategy());
        Gson gson = gBuilder.create();
        return gson.toJson(mParams);
    }

}
