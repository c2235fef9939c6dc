/*
 * Holds the eventData object that bfgSDKReportingParams sends, as public fields set directly by
 * the code that fills it. Gson writes each @Expose field under the key in its @SerializedName.
 * Every field is a boxed or reference type, so a value never set stays null rather than 0.
 */
package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The data of the sdkSessionEnd event: the survey answers, the rating prompt shown and the GDN
 * counters of the session. Only what was set during the session is sent.
 */
public class bfgPremiumEventData implements Serializable {
    /**
     * Boxed, so an unanswered question stays null and can be told apart from an answer of 0.
     */
    @Expose
    @SerializedName("sdkSurveyQuestion1")
    public Integer sdkSurveyQuestion1;

    @Expose
    @SerializedName("sdkSurveyQuestion2")
    public Integer sdkSurveyQuestion2;

    @Expose
    @SerializedName("sdkSurveyQuestion3")
    public Integer sdkSurveyQuestion3;

    @Expose
    @SerializedName("sdkSurveyText")
    public String sdkSurveyText;

    @Expose
    @SerializedName("ratePromptType")
    public String ratePromptType;

    @Expose
    @SerializedName("gdnDynamicResponseCode")
    public String gdnDynamicResponseCode;

    @Expose
    @SerializedName("gdnStaticResponseCode")
    public String gdnStaticResponseCode;

    /**
     * A counter never set is null, which Gson by default leaves out, while a count set to 0 is
     * written.
     */
    @Expose
    @SerializedName("gdnTabTapCount")
    public Integer gdnTabTapCount;

    @Expose
    @SerializedName("gdnIconTapCount")
    public Integer gdnIconTapCount;

    @Expose
    @SerializedName("gdnFeatureTapCount")
    public Integer gdnFeatureTapCount;

    @Expose
    @SerializedName("gdnStaticShown")
    public Integer gdnStaticShown;

    @Expose
    @SerializedName("gdnDynamicShown")
    public Integer gdnDynamicShown;

    @Expose
    @SerializedName("gdnNotShown")
    public Integer gdnNotShown;

    @Expose
    @SerializedName("gdnNoInternet")
    public Integer gdnNoInternet;
}
