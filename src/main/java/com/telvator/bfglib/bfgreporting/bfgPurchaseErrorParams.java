package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameters for a purchase error event (bfgReporting.logPurchaseError): the store's error code,
 * the kind of failure, the purchase stage it happened in, and the product ids involved.
 */
public class bfgPurchaseErrorParams extends bfgStandardParams implements Serializable {
    @Expose
    @SerializedName("storekitErrorCode")
    public int storekitErrorCode;

    @Expose
    @SerializedName("failureType")
    public int failureType;

    @Expose
    @SerializedName("stage")
    public int stage;

    @Expose
    @SerializedName("transientProductId")
    public String transientProductId;

    @Expose
    @SerializedName("purchaseRequestProductId")
    public String purchaseRequestProductId;

    public bfgPurchaseErrorParams(int storekitErrorCode, int failureType, int stage, String transientProductId, String purchaseRequestProductId) {
        this.storekitErrorCode = storekitErrorCode;
        this.failureType = failureType;
        this.stage = stage;
        this.transientProductId = transientProductId;
        this.purchaseRequestProductId = purchaseRequestProductId;
    }
}
