package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * This class facilitates automatic reporting for both internal BFG reporting
 * and custom events.
 * 
 * @see bfgManager
 */
public abstract class bfgReporting
{
	/**
	 * The response type ID used to send a notification when reporting event postback 
	 * succeeds.
	 */
	public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION = "reporting_event_succeeded";
	/**
	 * The response type ID used to send a notification when reporting event postback 
	 * fails.
	 */
	public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION = "reporting_event_failed";
	
	/**
	 * The session started type for a user beginning a session via a remote 
	 * notification.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_PUSH = "push_notification";
	
	/**
	 * The session started type for a user beginning a session via a local notification.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
	
	/**
	 * The session started type for this being the first launch of a session.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_LAUNCH = "launch";
	
	/**
	 * The session started type for a user continuing a prior session.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_RESUME = "resume";
	
	/**
	 * The session started type for a user beginning a session from a 
	 * deep link.
	 */
	public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK = "deep_link";
	
	/**
	 * The session ended event type for a notification.
	 */
	public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";
	
	/**
	 * The session ended event type for a Feature Acquisition Spot.
	 */
	public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
	
	/**
	 * The session ended event type for a Rate request.
	 */
	public static final String BFG_SESSION_END_EVENT_RATE = "rate";
	
	/**
	 * The session ended event type for the GameFinder.
	 */
	public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";
	
	private static final String BFG_MTS_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
	
	/**
	 * The MTS environment key for the production environment.
	 */
	private static final String BFG_MTS_ENVIRONMENT_PROD = "prod";
	
	/**
	 * The MTS environment key for the Test environment.
	 */
	private static final String BFG_MTS_ENVIRONMENT_TEST = "test";
	
	public static final int BFG_REPORTING_TRACKER_ID_TUNE			= 1;
	public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH		= 2;
	public static final int BFG_REPORTING_TRACKER_ID_ALL            = 3;
	
    private static final String TAG = "bfgReporting";
	
	private Date mSessionStartDate;
	private String mMtsEnvironment;
	
	// Tracking
	protected static boolean sStaticGDNInProgress;
	protected static boolean sDynamicGDNInProgress;
	
	protected static int sGdnTabTapCount;
	protected static int sGdnIconTapCount;
	protected static int sGdnFeatureTapCount;
	protected static Vector<String> sGdnStaticResponseCode;
	protected static Vector<String> sGdnDynamicResponseCode; 
	protected static boolean sGdnNoInternet;
	protected static boolean sGdnStaticShown;
	protected static boolean sGdnDynamicShown;
	protected static boolean sGdnNotShownWhenNeeded;
			
    private static volatile bfgReporting sSharedInstance = null;
 
    protected bfgReporting() {}

    public static bfgReporting sharedInstance()
    {
        bfgReporting singleton = sSharedInstance;
        if (singleton == null)
        {
            synchronized (bfgReporting.class)
            {
                singleton = sSharedInstance;
                if (singleton == null)
                {
                    sSharedInstance = new bfgReportingInternal();
                    singleton = sSharedInstance;
                    
                    bfgEventReporter.initialize();
                    
                    singleton.initLogSession();
                    
                    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                    
                    Context context = bfgManager.getBaseContext();
                    
                    //default to PROD
                	singleton.mMtsEnvironment = BFG_MTS_ENVIRONMENT_PROD;

                    if(context != null)
                    {
                    	//only checks if there is an environment meta-data value to turn on the TEST environment
                        try
                        {
                        	ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        			PackageManager.GET_META_DATA);                           
	                        Bundle aBundle = ai.metaData;
	                        if (aBundle.containsKey(BFG_MTS_ENVIRONMENT_METADATA_KEY) && aBundle.getString(BFG_MTS_ENVIRONMENT_METADATA_KEY, BFG_MTS_ENVIRONMENT_PROD).equals(BFG_MTS_ENVIRONMENT_TEST))
	                        {
	                        	singleton.mMtsEnvironment = BFG_MTS_ENVIRONMENT_TEST;                        	
	                        }
	                        
                        } catch (PackageManager.NameNotFoundException e)
	                    {
	                        //application info does not exist
	                    } catch (NullPointerException e)
	                    {
	                        // meta data not specified 
	                    }
                    }
                    
                }
            }
        }
        return singleton;
    }

    public static void initialize() {
        sharedInstance();
    }

    public static synchronized void destroy()
    {
    	sSharedInstance = null;
    }
    
    public static String urlForEndpoint(String endpoint, String basePath)
    {
		String serverPath = bfgSettings.getString(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, "https://mobile.telvator.com"), reportingUrl = endpoint;
    	reportingUrl = String.format("%s%s%s%s", serverPath, reportingUrl, basePath, bfgUtils.getAppIdentifier());        
        return reportingUrl;
    }
    
    // GDN Tracking
    public static void resetGDNCounters() {
    	sGdnTabTapCount = 0;
		sGdnIconTapCount = 0;
		sGdnFeatureTapCount = 0;
		sGdnStaticResponseCode = new Vector<>();
		sGdnDynamicResponseCode = new Vector<>();
		sGdnNoInternet = false;
		sGdnStaticShown = false;
		sGdnDynamicShown = false;
		sGdnNotShownWhenNeeded = false;
		sDynamicGDNInProgress = false;
		sStaticGDNInProgress = false;
    }

    protected String getMTSEnvironment()
    {
    	return mMtsEnvironment;
    }

    /**
     * Generate and post an (anonymous) Event Data Object
     */
    public void logEvent(String eventName)
    {
    	logCustomEvent(eventName, null);
    }
    
    /**
     * Log a custom event with the given name.
     */
    public void logCustomEvent(String eventName, Hashtable<String, Object> eventParams) {
        logCustomEvent(eventName, eventParams, "/custom/v1/");
    }

    /**
     * Log a customEvent with the given name to the BFG-specific bfgCustomEvent endpoint.
     *
     * NOTE: You probably want to use logCustomEvent instead!
     */
    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventParams) {
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventParams, true);

        String reportingUrl = urlForEndpoint("/telemetry", "/bfgCustom/v1/");

        sendEventImmediately(params, reportingUrl, false);
    }

    private void logCustomEvent(String eventName, Hashtable<String, Object> eventParams, String endpoint) {
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventParams, false);

        String reportingUrl = urlForEndpoint("/telemetry", endpoint);

        sendEventImmediately(params, reportingUrl, false);
    }

	public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> eventParams, boolean isBfgCustomEvent) {
		bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
		wrapperParams.populateWithDefaultValues();
		if (isBfgCustomEvent)
		{
			wrapperParams.eventType = "bfgCustom";
		}
		else {
			wrapperParams.eventType = "custom";
		}

		bfgCustomEventParams customParams = new bfgCustomEventParams();
		customParams.eventData = eventParams;
		customParams.eventName = eventName;
		wrapperParams.data = customParams;

		return wrapperParams;
	}

	/**
	 * Get an approximation of the byte size for a custom event.
	 */
	public int getCustomEventSize(String eventName, Hashtable<String, Object> eventParams)
	{
		final bfgMTSWrapperParams wrapperParams = buildCustomWrapperParams(eventName, eventParams, false);

		bfgReportableEvent reportableEvent = new bfgReportableEvent(wrapperParams, null, false);

		return reportableEvent.toJsonString().length();
	}

    public void logGenericError(String eventName, Hashtable<String, Object> eventParams)
    {
    	bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
    	wrapperParams.populateWithDefaultValues();
    	wrapperParams.eventType = "error";    	
    	bfgCustomEventParams customParams = new bfgCustomEventParams();
		customParams.eventData = eventParams;
		customParams.eventName = eventName;    	
    	wrapperParams.data = customParams;
    	
    	// Perform post
    	String reportingUrl = urlForEndpoint("/telemetry", "/error/v1/");
		
		sendEventImmediately(wrapperParams, reportingUrl, false);
    }

    public void logTracking(bfgStandardParams params)
    {
    	bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
    	wrapperParams.populateWithDefaultValues();
    	wrapperParams.eventType = "mktTracking";
    	wrapperParams.data = params;
    	
    	// Perform post
    	String reportingUrl = urlForEndpoint("/msgtracking", "/mkt/v1/");
		
		sendEventImmediately(wrapperParams, reportingUrl, false);
    }

	public void logPurchaseError(int storekitErrorCode, int failureType, int stage, String transientProductId, String purchaseRequestProductId) {
		bfgMTSWrapperParams params = new bfgMTSWrapperParams();
		params.populateWithDefaultValues();
		params.eventType = "error";
		params.data = new bfgPurchaseErrorParams(storekitErrorCode, failureType, stage, transientProductId, purchaseRequestProductId);

		String reportingUrl = urlForEndpoint("/telemetry", "/error/v1/");

		sendEventImmediately(params, reportingUrl, false);
	}

	public void logInstallEvent() {
		bfgMTSWrapperParams params = new bfgMTSWrapperParams();
		params.populateWithDefaultValues();
		params.eventType = "install";
		params.data = new bfgInstallParams();

		String reportingUrl = urlForEndpoint("/reporting", "/install/v1/");

		sendEventImmediately(params, reportingUrl, true);
	}

	/**
     * This method should be called by the bfgManager at the start of a new
     * play session, before any other session logging is performed.
     */
    public void sendSessionStartEvent()
    {
    	bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
    	wrapperParams.populateWithDefaultValues();
    	wrapperParams.eventType = "sessionStart";
    	
    	bfgSessionStartParams specificParams = new bfgSessionStartParams();
    	mSessionStartDate = new Date();
    	
    	String sessionStartTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
    	Long sessionStartTimestamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();
        
		bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
		long currentAdjustedTime = timeManager.adjustedDate(mSessionStartDate.getTime()).getTime();
		int retentionDay = timeManager.getDaysSinceFirstLaunch(currentAdjustedTime);
    	
        bfgManagerInternal manager = (bfgManagerInternal) bfgManagerInternal.sharedInstance();

        // Create specificParams
        specificParams.retentionDay = retentionDay;
        specificParams.sessionStartedType = manager.sessionStartType;
        specificParams.sessionStartTime = sessionStartTime;
        specificParams.sessionStartTimestamp = (sessionStartTimestamp.longValue() / 1000);
        if (specificParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_PUSH) && bfgManagerInternal.isFromBFPush()) {
            specificParams.channelSource = "BFpush";
            specificParams.channelSourceId = manager.getPushId();
            bfgManagerInternal.setFromBFPush(false);
        }

        // 0: no connection
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            specificParams.online = 0;
        }
        else {
            specificParams.online = 1;
        }
        
        // 1: wifi connection
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_REACHABLE_VIA_WIFI)
        {
        	// The device has a connection, and it's wireless.
        	specificParams.wifiConnection = 1;
        }
        else {
        	// The device has no connection, or it's not wifi.
        	specificParams.wifiConnection = 0;
        }
    	
    	// Set data
    	wrapperParams.data = specificParams;

        // Perform post
        String reportingUrl = urlForEndpoint("/reporting", "/sessionStart/v1/");

        sendEventImmediately(wrapperParams, reportingUrl, true);
    }
    
    /**
     * This method should be called by the bfgManager at the end of a
     * play session.
     */
    public void sendSessionEnd()
    {
    	bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
    	wrapperParams.populateWithDefaultValues();
    	wrapperParams.eventType = "sessionEnd";
    	
    	bfgSessionEndParams specificParams = new bfgSessionEndParams();
		
    	Date sessionEndDate = new Date();

        // Session duration in whole seconds
        long sessionTimeInSeconds = Math.round(Math.max(0.0, (sessionEndDate.getTime() - mSessionStartDate.getTime()) / 1000));

        bfgLog.d(TAG, String.format("BFG SDK - Session ended with length of %d seconds", sessionTimeInSeconds));
        
        // bfgManagerInternal.sessionEnd has already added this session to game_playtime.
        long gamePlaytime = bfgSettings.getLong("game_playtime", 0);
		
		String sessionEndTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(sessionEndDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
		String sessionStartTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
    	
    	Long sessionTimeEndTimeStamp = bfgTimeManager.sharedInstance().adjustedDate(sessionEndDate.getTime()).getTime();
    	Long sessionTimeStartTimeStamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();

        // Create specificParams
        specificParams.playTime = gamePlaytime;
        specificParams.sessionEndedType = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).sessionEndEvent;
        specificParams.sessionEndTime = sessionEndTime;
        specificParams.sessionEndTimestamp = (sessionTimeEndTimeStamp.longValue() / 1000);
        specificParams.sessionStartTime = sessionStartTime;
        specificParams.sessionStartTimestamp = (sessionTimeStartTimeStamp.longValue() / 1000);
        specificParams.sessionDuration = sessionTimeInSeconds;

    	// Set data
    	wrapperParams.data = specificParams;

        // Send the volatile rave ID if we have one and it's not the same as the permanent one.
        if ((bfgRaveInternal.sharedInstance().isRaveInitialized())
                && (bfgRaveInternal.sharedInstance().getVolatileRaveId() != null)
                && (!bfgRaveInternal.sharedInstance().getVolatileRaveId().equalsIgnoreCase(bfgRaveInternal.sharedInstance().currentRaveId()))) {
            wrapperParams.data.deviceInfo.volatileRaveId = bfgRaveInternal.sharedInstance().getVolatileRaveId();

            // Clear our copy so it is not sent again.
            bfgRaveInternal.sharedInstance().clearVolatileId();
        }


        // Perform post
        String reportingUrl = urlForEndpoint("/reporting", "/sessionEnd/v1/");

        sendEventImmediately(wrapperParams, reportingUrl, true);
        
    }

	public void sendEventImmediately(bfgMTSWrapperParams eventParams, String endpoint, boolean isKPI) {
		if(eventShouldBeThrottled(isKPI, eventParams)) {
			bfgLog.e(TAG, String.format("Non-KPI %s will not be sent due to throttling.", eventParams.eventType));
		}
		else {
			bfgReportableEvent reportableEvent = new bfgReportableEvent(eventParams, endpoint, isKPI);
			bfgEventReporter.sharedInstance().reportEvent(reportableEvent);
		}
	}

	/**
	 * Returns true if it should be throttled.
	 */
	protected boolean eventShouldBeThrottled(boolean isKPI, bfgMTSWrapperParams eventParams)
	{
		// KPI data always goes through
		if (isKPI) {
			return false;
		}
		else {
			// check if it's an auth flow reporting event
			boolean isAuthFlowReportingEvent = false;
			String eventType = eventParams.eventType;
			if (eventType != null && eventType.equalsIgnoreCase("bfgCustom") && eventParams.data instanceof bfgCustomEventParams) {
				bfgCustomEventParams customEventParams = (bfgCustomEventParams) eventParams.data;
				isAuthFlowReportingEvent = customEventParams.eventName.equals("raveAuthFlow");
			}

			if (isAuthFlowReportingEvent) {
				// for the auth flow reporting events, specific percentage amount is retrieved from settings
				double percentageToShow = bfgSettings.getDouble("authFlowReportingSamplePercentage", 10.0);
				if (percentageToShow < 0) {
					percentageToShow = 0.0;
				} else if (percentageToShow > 100) {
					percentageToShow = 100.0;
				}

				double randomLevel = new Random().nextDouble() * 100;

				if(percentageToShow == 0.0) {
					return true;
				}
				else if (percentageToShow == 100.0) {
					return false;
				}
				else {
					return randomLevel > percentageToShow;
				}
			}
			else {
				if (eventType == null || !eventType.equalsIgnoreCase("custom")) {
					return false;
				}

				int reportingPercentage = bfgSettings.getInteger("reportingPercentage", 100);

				return new Random().nextDouble() * 100 >= reportingPercentage;
			}
		}
	}
    
    /**
	 * This method should be called by the bfgManager before any other
	 * session-logging is performed.
	 */
	private void initLogSession()
	{
		resetGDNCounters();
	}

	/**
	 * Records the answers of a survey sent by the user.
	 */
	public void sendSurveyData(boolean confusedAnswer, boolean noRewardAnswer, boolean techIssueAnswer, String comments)
    {
    	bfgReportingInternal.updateRatingData((confusedAnswer) ? 1 : 0, (noRewardAnswer) ? 1 : 0, (techIssueAnswer) ? 1 : 0, comments);
    }
    
    //
    // GDN Tracking
    //
    public void incrementGDNTabTapCount() {
    	sGdnTabTapCount += 1;
    }
    
    public void incrementGDNIconTapCount() {
    	sGdnIconTapCount += 1;
    }
    
    public void incrementGDNFeatureTapCount() {
    	 sGdnFeatureTapCount += 1;
    }
    
    public void setGDNStaticResponseCode(int responseCode) {
    	sStaticGDNInProgress = false;
    	sGdnStaticResponseCode.add(Integer.toString(responseCode));
    }
    
    public void setGDNDynamicResponseCode(int responseCode) {
    	sDynamicGDNInProgress = false;
    	sGdnDynamicResponseCode.add(Integer.toString(responseCode));
    }
    
    public void setDynamicInProgress() {
    	sDynamicGDNInProgress = true;
    }
    
    public void setStaticInProgress() {
    	sStaticGDNInProgress = true;
    }
    
    public void recordGDNNoInternet() {
    	sGdnNoInternet = true;
    }
    
    public void recordGDNStaticShown() {
    	sGdnStaticShown = true;
    }
    
    public void recordGDNDynamicShown() {
    	sGdnDynamicShown = true;
    }
    
    public void recordGDNNotShown() {
    	sGdnNotShownWhenNeeded = true;
    }
}
