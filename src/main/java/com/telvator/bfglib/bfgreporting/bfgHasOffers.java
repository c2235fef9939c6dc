/*
 * Connects the SDK to the Tune attribution library. It creates and configures the tracker, reports
 * verified purchases and custom events, forwards app lifecycle to Tune activity tracking, and
 * hands deferred deep links to bfgDeferredDeepLinkTracker. The first sharedInstance call creates
 * the singleton, runs setup and subscribes it to UDID, purchase verification, resume and pause
 * notifications. Setup runs only while the hasoffers config window is open; it builds the tracker
 * at once but finishes configuring it on a background thread, and event logging waits for
 * mTuneSetupIsComplete. Purchase reporting reads bfgGameReporting's purchase location to decide
 * whether to add a paywall event.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.TuneListener;
import com.tune.ma.application.TuneActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class bfgHasOffers implements TuneListener
{
    private static final String TAG = "bfgHasOffers";

    public static final String ADVERTISER_ID   = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY  = "YOUR_CONVERSION_KEY";

    /**
     * Name of the extra event logged for a purchase made while bfgGameReporting's purchase
     * location is paywall.
     */
    private static final String HO_PAY_WALL_PURCHASE_EVENT_NAME = "purchased_pay_wall";

    /**
     * Created lazily by sharedInstance and cleared by destroy; both methods are static
     * synchronized, so they lock on the class.
     */
    private static bfgHasOffers     sInstance           = null;
    /**
     * Non-null only after setup ran while isEnabled was true; destroy sets it back to null.
     */
    private Tune                    mMobileAppTracker   = null;
    /**
     * Set true by the setup thread only after the user ID, ad ID, listener and deep link listener
     * are in place. Logging checks it so nothing is measured on a partly configured tracker.
     */
    private volatile boolean        mTuneSetupIsComplete = false;
    /**
     * Captured on the setup thread right after init and passed to every deep link holder as the
     * launch time.
     */
    private long                    mTuneLaunchTimeInMillis;

    private bfgHasOffers()
    {
    }

    public static synchronized bfgHasOffers sharedInstance()
    {
        if (sInstance == null)
        {
            sInstance = new bfgHasOffers();
            // Setup runs before the observers are registered. Its background thread calls
            // sharedInstance, which is synchronized, so that call waits until this one returns and
            // then gets this same instance.
            sInstance.setup();

            // Register for notifications.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_bfgudid_updated",
                    "BFUDID_NOTIFICATION_UPDATED", null);

            // Each second argument matches the name of a public handler method below; keep the two
            // in step when renaming.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_verification_succeeded",
                    "NOTIFICATION_VERIFICATION_SUCCEEDED", null);

            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_resume",
                    "bfg_app_resume", null);

            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_on_pause",
                    "bfg_app_pause", null);

            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        return sInstance;
    }

    public static void initialize()
    {
        // Only forces creation; later calls do nothing more.
        sharedInstance();
    }

    public static synchronized void destroy()
    {
        if (sInstance != null)
        {
            // After this, the next sharedInstance call builds a new instance, runs setup again and
            // registers the observers again.
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance.mMobileAppTracker = null;
            sInstance = null;
        }
    }

    private void setup()
    {
        // Does nothing when config disables the tracker or it already exists, so repeated calls
        // initialize only if the tracker is still missing and the window is open.
        if (isEnabled() && (mMobileAppTracker == null))
        {
            // The tracker is created synchronously here, while the rest of configuration runs on a
            // new thread, so tuneIsAvailable stays false until that thread finishes.
            final Tune tracker = Tune.init(bfgManager.getBaseContext(), ADVERTISER_ID, CONVERSION_KEY);
            mMobileAppTracker = tracker;
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set user id.
                    tracker.setUserId(getTuneUserId());

                    // HasOffers attribution grabbed right after init
                    mTuneLaunchTimeInMillis = Calendar.getInstance().getTimeInMillis();

                    // Set Google Play Services Ad ID.
                    if (bfgUtils.googleAid() != null)
                    {
                        // The Google ad ID is preferred when present; limit ad tracking is passed
                        // as true for any nonzero value from bfgUtils.googleLimitAdTracking().
                        tracker.setGoogleAdvertisingId(bfgUtils.googleAid(), bfgUtils.googleLimitAdTracking() != 0);
                    }
                    else
                    {
                        // If Google Play Services is not available, use Android ID
                        tracker.setAndroidId(Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID));
                    }

                    // Activity Tracking
                    if (Tune.getInstance() != null && bfgManager.getParentViewController() != null)
                    {
                        // Reports start and resume for the current parent activity, but only when
                        // both Tune and a parent activity exist.
                        TuneActivity.onStart(bfgManager.getParentViewController());
                        TuneActivity.onResume(bfgManager.getParentViewController());
                    }

                    // Registers the singleton as TuneListener; its callbacks at the bottom only
                    // write debug logs.
                    tracker.setListener(bfgHasOffers.this);

                    tracker.registerDeeplinkListener(new TuneDeeplinkListener()
                    {
                        @Override
                        public void didReceiveDeeplink(String s)
                        {
                            // On success the link goes in the first argument; on failure the
                            // message goes in the second. Both pass the same provider id and the captured
                            // launch time.
                            bfgDeferredDeepLinkHolder tracker = new bfgDeferredDeepLinkHolder(s, null, bfgReporting.BFG_REPORTING_TRACKER_ID_TUNE, mTuneLaunchTimeInMillis);
                            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(tracker);
                        }

                        @Override
                        public void didFailDeeplink(String s)
                        {
                            bfgDeferredDeepLinkHolder tracker = new bfgDeferredDeepLinkHolder(null, s, bfgReporting.BFG_REPORTING_TRACKER_ID_TUNE, mTuneLaunchTimeInMillis);
                            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(tracker);
                        }
                    });

                    mTuneSetupIsComplete = true;
                }
            });
            t.start();
        }
    }

    // Returns true if HasOffers is enabled via config
    public boolean isEnabled()
    {
        // Stays false when no hasoffers settings table exists.
        boolean enabled = false;
        Hashtable<String,Object> hoSettings = (Hashtable<String, Object>)bfgSettings.get("hasoffers");
        if (hoSettings != null)
        {
            DateFormat formatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();

            String beginDateString;
            if (hoSettings.containsKey("start_datetime"))
            {
                beginDateString = (String) hoSettings.get("start_datetime");
            }
            else
            {
                // A missing start defaults to the current time one year earlier, and a missing end
                // to one year later, both formatted with the current-zone formatter.
                Calendar begin = Calendar.getInstance();
                begin.set(Calendar.YEAR, begin.get(Calendar.YEAR) - 1);
                beginDateString = formatter.format(new Date(begin.getTimeInMillis()));
            }

            String endDateString;
            if (hoSettings.containsKey("end_datetime"))
            {
                endDateString = (String) hoSettings.get("end_datetime");
            }
            else
            {
                Calendar end = Calendar.getInstance();
                end.set(Calendar.YEAR, end.get(Calendar.YEAR) + 1);
                endDateString = formatter.format(new Date(end.getTimeInMillis()));
            }

            bfgLog.debug(TAG, "HasOffers info: " + beginDateString + " " + endDateString);
            // Re-evaluated on every call through bfgUtils.isDateEnabled, so the answer follows
            // changes in config and in the clock.
            enabled = bfgUtils.isDateEnabled(beginDateString, endDateString);
        }

        return enabled;
    }

    public boolean tuneIsAvailable()
    {
        // Needs all three: the tracker exists, the config window is open, and the setup thread has
        // finished.
        return ((mMobileAppTracker != null) && isEnabled() && mTuneSetupIsComplete );
    }

    private void trackSimplePurchase(double price, String currency)
    {
        // Missing IDs fall back to fixed default strings so the event attributes are never empty.
        String currBFGUDID = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
        String raveID = bfgRaveInternal.sharedInstance().raveId();

        //-- Ensure raveID has a valid string value
        if( TextUtils.isEmpty(raveID))
            raveID = "00000000000000000000000000000000";

        if (tuneIsAvailable())
        {
            //--Log a purchase event
            TuneEvent event = new TuneEvent("purchase")
                    .withRevenue(price)
                    .withCurrencyCode(currency)
                    .withAdvertiserRefId(currBFGUDID)
                    .withAttribute1(currBFGUDID);

            //-- Log as attribute2 if the value is set
            if(!TextUtils.isEmpty(raveID))
            {
                event = event.withAttribute2(raveID);
            }

            mMobileAppTracker.measureEvent(event);

            //-- Log paywall purchase event
            if(bfgGameReporting.sharedInstance().getPurchaseLocation().equalsIgnoreCase(bfgGameReporting.BFG_PURCHASE_TYPE_PAYWALL))
            {
                event = new TuneEvent(HO_PAY_WALL_PURCHASE_EVENT_NAME)
                        .withRevenue(price)
                        .withCurrencyCode(currency)
                        .withAdvertiserRefId(currBFGUDID)
                        .withAttribute1(currBFGUDID)
                        .withAttribute2(raveID)
                        .withAttribute2(raveID);

                mMobileAppTracker.measureEvent(event);
            }
        }
        else
        {
            bfgLog.e(TAG,"Unable to log purchase because Tune is not available.");
        }
    }

    /* This is triggered when the Big Fish User ID is set up.  Send off whatever
     * initializations needed for Tune.  These will be sent with the tracked events. */
    public void notification_bfgudid_updated(NSNotification notification)
    {
        bfgLog.debug(TAG, "bfgUDID was updated.");
        // Retries setup, which creates the tracker only if none exists yet and config enables it.
        setup();
    }

    /* Tied to the purchase verification - if successful, use this to update and/or report anything to HasOffers. */
    public void notification_verification_succeeded(NSNotification notification)
    {
        // The notification's object is the product ID used to look up price data.
        String productid = (String) notification.getObject();
        Hashtable<String,Object> pInfo = bfgPurchase.sharedInstance().productInformation(productid);

        // Each value is cast to String. Without product info the prices are null and the currency
        // is empty.
        String amazonPrice = pInfo != null ? (String) pInfo.get("priceDouble") : null;
        String priceMicros = pInfo != null ? (String) pInfo.get("priceMicros") : null;
        String currency = pInfo != null ? (String) pInfo.get("currency") : "";

        String settingsPriceOverride = bfgSettings.getString("reporting_price_override", null);
        // Order of precedence is reporting_price_override, then priceMicros divided by one
        // million, then priceDouble; for example, priceMicros "990000" gives 0.99. If none is
        // present, nothing is tracked, and a non-numeric string makes Double.parseDouble throw.
        if (settingsPriceOverride != null) {
            trackSimplePurchase(Double.parseDouble(settingsPriceOverride), currency);
        } else if (priceMicros != null) {
            trackSimplePurchase(Double.parseDouble(priceMicros)/1000000.0f, currency);
        } else if (amazonPrice != null) {
            trackSimplePurchase(Double.parseDouble(amazonPrice), currency);
        }
    }


    public void notification_on_resume(NSNotification notification)
    {
        if (mMobileAppTracker != null) {
            // Refreshes the user ID on every resume because it joins the current raveId and
            // BFGUDID, either of which may have changed since setup.
            mMobileAppTracker.setUserId(getTuneUserId());
            mMobileAppTracker.setListener(sharedInstance());
        }

        Activity parentVC = bfgManager.getParentViewController();

        if(Tune.getInstance() != null && parentVC != null)
        {
            bfgLog.debug(TAG, "Processing Tune onStart + onResume");

            TuneActivity.onStart(parentVC);
            TuneActivity.onResume(parentVC);
        }
    }

    public void notification_on_pause(NSNotification notification)
    {
        // At activity onPause, log activity tracking
        if(Tune.getInstance() != null && bfgManager.getParentViewController() != null)
        {
            // Only onStop is reported on pause; onStart and onResume are sent again on the next
            // resume.
            TuneActivity.onStop(bfgManager.getParentViewController());
        }
    }

    private String getTuneUserId()
    {
        String raveID = bfgRaveInternal.sharedInstance().raveId();
        if(TextUtils.isEmpty(raveID))
            raveID = "00000000000000000000000000000000";

        // Result is the raveId, or the fixed default when it is empty, then an underscore, then
        // bfgUtils.bfgUDID().
        return raveID + "_" + bfgUtils.bfgUDID();
    }

    public void logMobileAppTrackingCustomEvent(String eventName)
    {
        // Logs the named event with no event items.
        logMobileAppTrackingCustomEvent(eventName, null);
    }

    /**
     * @param eventNameAndParams an array containing an event name followed by pairs of
     *                           event item name and attribute1 value
     *
     */
    public void logMobileAppTrackingCustomEvent(String[] eventNameAndParams)
    {
        // Needs a name plus at least one complete pair, so the length must be odd and at least 3;
        // lengths 1, 2 and 4 all throw.
        if (eventNameAndParams == null || eventNameAndParams.length < 3 || eventNameAndParams.length % 2 != 1)
        {
            throw new IllegalArgumentException("Invalid number of parameters provided");
        }

        String eventName = eventNameAndParams[0];
        ArrayList<TuneEventItem> tuneEventItems = new ArrayList<>();

        // Pairs start at index 1. For example, {"evt","a","x","b","y"} gives item a with
        // attribute1 x and item b with attribute1 y.
        for (int i = 1; i < eventNameAndParams.length; i += 2)
        {
            TuneEventItem eventItem = new TuneEventItem(eventNameAndParams[i]).withAttribute1(eventNameAndParams[i + 1]);
            tuneEventItems.add(eventItem);
        }

        logMobileAppTrackingCustomEvent(eventName, tuneEventItems);
    }

    private void logMobileAppTrackingCustomEvent(String name, List<TuneEventItem> matItems)
    {
        // Needs the config window open, setup finished and a non-null name; otherwise only an
        // error is logged.
        if(isEnabled() && mTuneSetupIsComplete && name != null)
        {
            if (mMobileAppTracker != null)
            {
                String currBFGUDID = bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
                String raveID = bfgRaveInternal.sharedInstance().raveId();

                //-- Ensure raveID has a valid string value
                if( TextUtils.isEmpty(raveID))
                    raveID = "00000000000000000000000000000000";

                //--Log as Tune event
                TuneEvent matEvent = new TuneEvent(name)
                        .withAdvertiserRefId(currBFGUDID)
                        .withAttribute1(currBFGUDID)
                        .withAttribute2(raveID)
                        .withAttribute3(name)
                        .withDate1(bfgTimeManager.sharedInstance().adjustedDate());

                // Items are attached only when given, as they are by the array overload.
                if (matItems != null)
                {
                    matEvent.withEventItems(matItems);
                }

                // The user ID is set again before each measurement so it carries the current
                // raveId.
                mMobileAppTracker.setUserId(getTuneUserId());
                mMobileAppTracker.measureEvent(matEvent);
            }
        }
        else
        {
            bfgLog.e(TAG,String.format(Locale.US, "Unabled to log Tune event '%s' because Tune is not yet enabled", name));
        }
    }


    @Override
    public void enqueuedActionWithRefId(String s)
    {
        // This and the other TuneListener callbacks only write debug logs and change no state.
        bfgLog.debug(TAG, "enqueuedActionWithRefId() called with: " + "s = [" + s + "]");
    }

    @Override
    public void enqueuedRequest(String s, JSONObject jsonObject)
    {
        bfgLog.debug(TAG, "enqueuedRequest() called with: " + "s = [" + s + "], jsonObject = [" + jsonObject + "]");
    }

    @Override
    public void didSucceedWithData(JSONObject jsonObject)
    {
        bfgLog.debug(TAG, "didSucceedWithData() called with: " + "jsonObject = [" + jsonObject + "]");
    }

    @Override
    public void didFailWithError(JSONObject jsonObject)
    {
        bfgLog.debug(TAG, "didFailWithError() called with: " + "jsonObject = [" + jsonObject + "]");
    }
}
