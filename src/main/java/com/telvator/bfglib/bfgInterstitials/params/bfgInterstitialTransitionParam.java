/*
 * Describes one transition of a scenario, read by Gson, identified by id and immutableId and
 * classified by a type string that must match one of the ten constants. Validation accepts any
 * listed type when both ids are non-empty. After that, isTracked and triggersPayload classify the
 * type; triggersPayload leaves out the closing and starting types.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgInterstitialTransitionParam extends bfgParam {
    /**
     * These are the accepted values of the type field; the switch statements below compare against
     * them with case-sensitive string equality.
     */
    public static final String TRANSITION_TYPE_HARD_CLOSE = "HARD_CLOSE";
    public static final String TRANSITION_TYPE_OPEN_APPSTORE = "OPEN_APPSTORE";
    public static final String TRANSITION_TYPE_OPEN_DEEPLINK = "OPEN_DEEPLINK";
    public static final String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_INTERNAL_URL = "OPEN_INTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
    public static final String TRANSITION_TYPE_OPEN_SURVEY = "OPEN_SURVEY";
    public static final String TRANSITION_TYPE_SCENARIO_START = "SCENARIO_START";
    public static final String TRANSITION_TYPE_TRIGGER_OVERLAY = "TRIGGER_OVERLAY";
    public static final String TRANSITION_TYPE_TRIGGER_PURCHASE = "TRIGGER_PURCHASE";

    /**
     * fromOverlayId and toOverlayId are never checked by conformsToRequirements, so either may be
     * null on a valid transition.
     */
    @Expose
    @SerializedName("fromOverlayId")
    public String fromOverlayId;

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("immutableId")
    public String immutableId;

    @Expose
    @SerializedName("type")
    public String type;

    /**
     * triggerURL and sku reuse the per-store holder, giving one string per store; validation
     * ignores both of them.
     */
    @Expose
    @SerializedName("triggerURL")
    public bfgInterstitialStoreParam triggerURL;

    @Expose
    @SerializedName("sku")
    public bfgInterstitialStoreParam sku;

    @Expose
    @SerializedName("toOverlayId")
    public String toOverlayId;

    @Override
    public boolean conformsToRequirements() {
        boolean isValid;
        // A null type is turned into the empty string so the switch cannot throw; that value
        // reaches default and fails. A type of "hard_close" also fails, because matching is
        // case-sensitive.
        switch (type == null ? "" : type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
                isValid = true;
                break;
            default:
                isValid = false;
        }
        // Even a listed type fails here when id or immutableId is null or empty.
        if(!isValid || id==null || id.length()<1 || immutableId==null || immutableId.length()<1) {
            isValid = false;
        }
        return isValid;
    }

    public boolean isTracked() {
        boolean isTracked;
        // Unlike the validation switch, this one throws on a null type, so call it only on
        // validated transitions. Every listed type returns true and any other string returns
        // false.
        switch (type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START:
                isTracked = true;
                break;
            default:
                isTracked = false;
        }
        return isTracked;
    }

    public boolean triggersPayload() {
        boolean triggersPayload;
        // The same null rule applies as in isTracked. HARD_CLOSE and SCENARIO_START return false,
        // and the other eight listed types return true.
        switch (type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
                triggersPayload = true;
                break;
            default:
                triggersPayload = false;
        }
        return triggersPayload;
    }
}
