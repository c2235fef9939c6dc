package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;

/**
 * This class facilitates automatic reporting for internal BFG
 * reporting only, not for custom events logged into app dashboards.
 */
public class bfgReportingInternal extends bfgReporting
{
    private static bfgSDKReportingParams sReportingParams; // building object for the sdkSessionEnd event

    // this is set to true to know if we need to send an event or not
    private static boolean sShouldSendEvent = false;

    /**
     * starts the logging session, thereby initializing the object that will be used to send events
     */
    public static void beginLogSession()
    {
        sReportingParams = new bfgSDKReportingParams();
        sReportingParams.eventData = new bfgPremiumEventData();
    }

    /**
     * Post Rating Data via an SDK Event
     */
    public static void updateRatingData(int confusedAnswer, int noRewardAnswer, int techIssueAnswer, String comments)
    {
        sReportingParams.eventData.sdkSurveyQuestion1 = confusedAnswer;
        sReportingParams.eventData.sdkSurveyQuestion2 = noRewardAnswer;
        sReportingParams.eventData.sdkSurveyQuestion3 = techIssueAnswer;
        sReportingParams.eventData.sdkSurveyText = comments;

        sShouldSendEvent = true;
    }

    /**
     * Post Rating Type
     */
    public static void updateRatingType(String ratingDescriptor)
    {
        sReportingParams.eventData.ratePromptType = ratingDescriptor;

        sShouldSendEvent = true;
    }

    public static void updateGDNStats()
    {
        // Give tracked vars their zeros and send the event
        if (sDynamicGDNInProgress) {
            sGdnDynamicResponseCode.add("0");
            sDynamicGDNInProgress = false;
        }
        if (sStaticGDNInProgress) {
            sGdnStaticResponseCode.add("0");
            sStaticGDNInProgress = false;
        }


        // send collected GDN stats
        if (bfgSettings.getInteger("dashboard_active", 0) == 1)
        {
            sReportingParams.eventData.gdnDynamicResponseCode = sGdnDynamicResponseCode.toString();
            sReportingParams.eventData.gdnStaticResponseCode = sGdnStaticResponseCode.toString();
            sReportingParams.eventData.gdnTabTapCount = sGdnTabTapCount;
            sReportingParams.eventData.gdnIconTapCount = sGdnIconTapCount;
            sReportingParams.eventData.gdnFeatureTapCount = sGdnFeatureTapCount;
            sReportingParams.eventData.gdnStaticShown = (sGdnStaticShown) ? 1 : 0;
            sReportingParams.eventData.gdnDynamicShown = (sGdnDynamicShown) ? 1 : 0;
            sReportingParams.eventData.gdnNotShown = (sGdnNotShownWhenNeeded) ? 1 : 0;
            sReportingParams.eventData.gdnNoInternet = (sGdnNoInternet) ? 1 : 0;

            sShouldSendEvent = true;
        }

        // Clear GDN stats
        resetGDNCounters();
    }

    /**
     * Post SDK metrics via an SDK Event. It's assumed other methods have updated sReportingParams before calling this method
     */
    public static void sendSDKStats() {

        if (sShouldSendEvent) {
            bfgMTSWrapperParams params = new bfgMTSWrapperParams();
            params.populateWithDefaultValues();
            params.eventType = "custom";

            params.data = sReportingParams;

            sReportingParams.eventName = "sdkSessionEnd";
            String reportingUrl = urlForEndpoint("/telemetry", "/custom/v1/");
            bfgReporting.sharedInstance().sendEventImmediately(params, reportingUrl, false);

            sShouldSendEvent = false;
        }
    }
}
