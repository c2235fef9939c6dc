/*
 * Gives game code one shared reporting object that turns gameplay and store events into analytics
 * calls. Most methods send a fixed placement name to bfgPlacements. Custom events go to
 * bfgKontagent first when it is enabled, and only if that succeeds are they reshaped into a table
 * and passed to bfgReporting. Rewarded-video views are built as a bfgCustom event and sent
 * straight to the telemetry endpoint. The purchase-screen methods also record where the player is
 * buying, a value bfgHasOffers reads when a verified purchase arrives, and the object holds player
 * spend and last level for other code to read.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class bfgGameReporting
{
    public static final String TAG = "bfgGameReporting";

    /**
     * Button codes accepted by logIAPButtonTapped, which maps 0 to buy, 1 to restore, 2 to later
     * and 3 to close; any other int maps to an empty string.
     */
    public static final int     BFG_PURCHASE_BUTTON_BUY     = 0;
    public static final int     BFG_PURCHASE_BUTTON_RESTORE = 1;
    public static final int     BFG_PURCHASE_BUTTON_LATER   = 2;
    public static final int     BFG_PURCHASE_BUTTON_CLOSE   = 3;
    /**
     * Substituted when a custom event arrives with null or empty details1. Because details1 is
     * also the first argument to bfgReporting.logCustomEvent, such an event is reported under
     * gameplay.
     */
    public static final String  BFG_DEFAULT_D1_STRING  = "gameplay";

    //-- Expects 'main' or 'paywall'
    public static final String BFG_PURCHASE_TYPE_MAIN      = "main";
    public static final String BFG_PURCHASE_TYPE_PAYWALL   = "paywall";
    /**
     * Value of mPurchaseLocation until a purchase screen is first shown; bfgHasOffers compares the
     * location to paywall ignoring case.
     */
    public static final String BFG_PURCHASE_TYPE_UNDEFINED = "undefined";

    //-- Private member variables
    private Float       mPlayerSpend;
    /**
     * This field and mPlayerSpend above stay null until their setters are called, and the getters
     * return them as they are.
     */
    private String      mLastLevelPlayed;
    /**
     * Written only by the two purchase-screen show methods and never reset by the close methods,
     * so it holds the location of the last purchase screen shown.
     */
    private String      mPurchaseLocation;

    //-- Singleton wrapper
    private static class bfgGameReporting_SingletonWrapper {
        /**
         * Created the first time sharedInstance touches this holder class; the JVM runs class
         * initialization once even with concurrent callers, so no locking is needed.
         */
        static final bfgGameReporting INSTANCE = new bfgGameReporting();
    }

    private bfgGameReporting()
    {
        mPlayerSpend = null;
        mLastLevelPlayed = null;
        mPurchaseLocation = BFG_PURCHASE_TYPE_UNDEFINED;
    }

    public static bfgGameReporting sharedInstance()
    {
        return bfgGameReporting_SingletonWrapper.INSTANCE;
    }

    public final String getPurchaseLocation()
    {
        return mPurchaseLocation;
    }

    //-- Analytics class into Placements
    public void logMainMenuShown()
    {
        // This method and the other screen and progress log methods each send one fixed placement
        // name through bfgPlacements.sharedInstance().
        bfgPlacements.sharedInstance().logPlacement("mainmenu_shown");
    }

    public void logOptionsShown()
    {
        bfgPlacements.sharedInstance().logPlacement("options_shown");
    }

    public void logLevelStart(String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("level_started");
    }

    public void logLevelFinished(String levelID)
    {
        bfgPlacements.sharedInstance().logPlacement("level_finished");
    }

    public void logMiniGameStart(String miniGameID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_started");
    }

    public void logMiniGameSkipped(String miniGameID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_skipped");
    }

    public void logMiniGameFinished(String miniGameID)
    {
        bfgPlacements.sharedInstance().logPlacement("minigame_finished");
    }

    public void logAchievementEarned(String achievementID)
    {
        bfgPlacements.sharedInstance().logPlacement("achievement_earned");
    }

    public void logIAPButtonTapped(int purchaseButton)
    {
        // Stays empty for a code outside 0–3, because the default case leaves it unchanged.
        String purchaseButtonString = "";

        switch (purchaseButton)
        {
            case BFG_PURCHASE_BUTTON_BUY:
                purchaseButtonString = "buy";
                break;

            case BFG_PURCHASE_BUTTON_CLOSE:
                purchaseButtonString = "close";
                break;

            case BFG_PURCHASE_BUTTON_LATER:
                purchaseButtonString = "later";
                break;

            case BFG_PURCHASE_BUTTON_RESTORE:
                purchaseButtonString = "restore";
                break;

            default:
                break;
        }

        Hashtable<String, Object> placement = new Hashtable<String, Object>();
        placement.put("button", purchaseButtonString);
    }

    public void logGameCompleted()
    {
        bfgPlacements.sharedInstance().logPlacement("game_completed");

    }

    public void logGameHintRequested()
    {
        bfgPlacements.sharedInstance().logPlacement("game_hint");
    }

    public void logPurchaseMainMenuShown()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_opened");
        // Set after the placement is logged; a purchase verified from now on counts as a main-menu
        // purchase, so bfgHasOffers adds no paywall event.
        mPurchaseLocation = BFG_PURCHASE_TYPE_MAIN;
    }

    public void logPurchaseMainMenuClosed()
    {
        bfgPlacements.sharedInstance().logPlacement("mainmenu_paywall_closed");
    }

    public void logPurchasePayWallShown(String paywallID)
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_opened");
        // Until the main-menu purchase screen is shown again, verified purchases count as paywall
        // purchases, and bfgHasOffers logs an extra purchased_pay_wall event for each.
        mPurchaseLocation = BFG_PURCHASE_TYPE_PAYWALL;

    }

    public void logPurchasePayWallClosed(String paywallID)
    {
        bfgPlacements.sharedInstance().logPlacement("end_paywall_closed");
    }

    //-- Log to Kontagent if enabled, and if that succeeds send to MTS
    public boolean logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
    {
        // Starts true so that, when bfgKontagent is disabled, the event still goes to the MTS path
        // and the method reports success.
        boolean isEventLogged = true;
        if (bfgKontagent.sharedInstance().isEnabled())
        {
            // When bfgKontagent is enabled, its result alone decides whether the MTS send happens
            // and what is returned; false skips the send.
            isEventLogged = bfgKontagent.logCustomEvent(name, value, level, details1, details2, details3, data);
        }

        if (isEventLogged)
        {
            // The numeric user ID from bfgManager is sent as decimal text under key s.
            String userIDString = Long.toString(bfgManager.sharedInstance().userID());
            logCustomEventToMTS(name, userIDString, value, level, details1, details2, details3, data);
        }

        return isEventLogged;
    }

    //-- Analytics class into MTS :: Translate logCustomEvent to GameTelemetry
    private void logCustomEventToMTS(String eventName, String eventUserId, Integer eventValue, Integer eventLevel, String eventDetails1, String eventDetails2, String eventDetails3, Hashtable<String, Object> data)
    {
        // Copies the caller's table so the keys added below leave it unchanged. Hashtable.putAll
        // needs data to be non-null, and any caller keys named value, level, s, name or details1–3
        // are overwritten here.
        Hashtable<String, Object> eventData = new Hashtable<>();
        eventData.putAll(data);
        // Hashtable rejects null values, so a null eventValue or eventLevel is left out. The name
        // and details are checked before they are put.
        if (eventValue != null)
            eventData.put("value", eventValue);
        if (eventLevel != null)
            eventData.put("level", eventLevel);
        eventData.put("s", eventUserId);

        if (!TextUtils.isEmpty(eventName))
            eventData.put("name", eventName);

        //-- Fail safe
        if (TextUtils.isEmpty(eventDetails1))
            eventDetails1 = BFG_DEFAULT_D1_STRING;

        eventData.put("details1", eventDetails1);

        //-- Add optional details2 and details3
        if (!TextUtils.isEmpty(eventDetails2))
            eventData.put("details2", eventDetails2);

        if (!TextUtils.isEmpty(eventDetails3))
            eventData.put("details3", eventDetails3);

        // details1, defaulted if empty, is both the first argument and the details1 entry. For
        // example, an event with null details1 is sent as gameplay with details1=gameplay in its
        // table.
        bfgReporting.sharedInstance().logCustomEvent(eventDetails1, eventData);
    }

    public void logCustomPlacement(String placementName)
    {
        bfgPlacements.sharedInstance().logPlacement(placementName);
    }

    /*
    * logRewardedVideoSeenWithProvider:
    *
    * We expect the provider string to be in all lowercase.
    */
    public void logRewardedVideoSeenWithProvider(String videoProvider, String videoLocation)
    {
        // Nothing is sent when the provider is null or empty; only an error is logged.
        if(TextUtils.isEmpty(videoProvider))
        {
            bfgLog.e(TAG, "logRewardedVideoEvent failed because videoProvider string was null or empty");
        }
        else
        {
            bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
            // Defaults are filled in first, so the eventType and data set afterwards take
            // precedence over them.
            mtsWrapperParams.populateWithDefaultValues();

            mtsWrapperParams.eventType = "bfgCustom";
            bfgCustomEventParams eventParams = new bfgCustomEventParams();

            Hashtable<String, Object> params = new Hashtable<String, Object>();
            params.put("watchedVideo", 1);
            // Provider and location are lowercased with the default locale; the videoLocation key
            // is left out when the location is null or empty.
            params.put("provider", videoProvider.toLowerCase());

            if(!TextUtils.isEmpty(videoLocation))
                params.put("videoLocation", videoLocation.toLowerCase());

            eventParams.eventData = params;
            eventParams.eventName = "rewardedVideo";

            mtsWrapperParams.data = eventParams;
            String url = bfgReporting.urlForEndpoint("/telemetry", "/bfgCustom/v1/");
            // Sent at once to the telemetry bfgCustom v1 URL, not through
            // bfgReporting.logCustomEvent.
            bfgReporting.sharedInstance().sendEventImmediately(mtsWrapperParams, url, true);
        }
    }

    public void logRewardedVideoSeenWithProvider(String videoProvider)
    {
        // Sends the same event with no videoLocation entry.
        logRewardedVideoSeenWithProvider(videoProvider, null);
    }

    /**
     * Returns null until setPlayerSpend is called; the setter takes a primitive float, so null can
     * never be stored back.
     */
    public Float getPlayerSpend() {
        return mPlayerSpend;
    }

    public void setPlayerSpend(float playerSpend) {
        mPlayerSpend = playerSpend;
    }

    public String getLastLevelPlayed() {
        return mLastLevelPlayed;
    }

    public void setLastLevelPlayed(String lastLevelPlayed) {
        mLastLevelPlayed = lastLevelPlayed;
    }

}
