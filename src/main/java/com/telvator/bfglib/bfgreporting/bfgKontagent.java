/*
 * Builds analytics custom events as URLs and queues them for a background sender, one URL per
 * configured API key. The constructor subscribes to settings, BFGUDID and reachability
 * notifications; the first two run setup, which caches the BFGUDID and advertising ID and may post
 * READY_FOR_UPSIGHT_NOTIFICATION. A call to logCustomEvent checks the settings, merges the
 * caller's data with standard parameters into Base64-encoded JSON, validates the strings and fills
 * the KT_CUSTOM template. Each finished URL is written to the database off the main thread before
 * the queue service is started. At Upsight session start the BFGUDID and Rave ID are attached as
 * user attributes, and the static logCustomEvent returns false until initialize or sharedInstance
 * has created the instance.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPHPlacement;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.provider.UpsightSessionContext;
import com.upsight.android.analytics.provider.UpsightUserAttributes;
import com.upsight.android.analytics.session.UpsightSessionCallbacks;
import com.upsight.android.analytics.session.UpsightSessionInfo;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Of the Upsight session callbacks, only onStart does any work; the other three are empty.
 */
public class bfgKontagent
    implements UpsightSessionCallbacks
{
    private static final String TAG = "bfgKontagent";
    private static final String KT_SERVER = "https://api.geo.kontagent.net";
    private static final String DEBUG_KT_SERVER = "http://test-server.kontagent.com";
    /**
     * Placeholder tokens filled by replaceKTKeywords and _logDetailedEvent through String.replace,
     * which changes every occurrence of a token in the template.
     */
    private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
    private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
    private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
    private static final String VAR_KT_NAME = "VAR_KT_NAME";
    private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
    private static final String VAR_KT_ST1 = "VAR_KT_ST1";
    private static final String VAR_KT_ST2 = "VAR_KT_ST2";
    private static final String VAR_KT_ST3 = "VAR_KT_ST3";
    private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
    private static final String VAR_KT_DATA = "VAR_KT_DATA";

    /**
     * Template for one custom event; VAR_KT_API_KEY is left in place by replaceKTKeywords and
     * filled once per configured key in _logDetailedEvent, so one template can produce two URLs.
     */
    private static final String KT_CUSTOM = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";

    /**
     * Name and the three details strings are cut to this many characters in replaceKTKeywords,
     * after character validation has already passed.
     */
    private static final int KT_MAX_STRING = 32;
    /**
     * Inclusive level range; an Integer or Double level outside it is replaced by 0 before it goes
     * into the URL.
     */
    private static final int KT_MIN_LEVEL_VALUE = 0;
    private static final int KT_MAX_LEVEL_VALUE = 255;
    /**
     * A URL longer than this after the API key is substituted is logged and not queued.
     */
    private static final int KT_MAX_URL = 2000;

    /**
     * Keys looked up inside the "kontagent" settings table; each non-empty API key yields its own
     * URL, and appVersion and build override the values read from the manifest.
     */
    public static final String KT_SETTING_API_KEY1 = "api_key1";
    public static final String KT_SETTING_API_KEY2 = "api_key2";
    public static final String KT_SETTING_APP_BUILD_VERSION = "build";
    public static final String KT_SETTING_APP_VERSION = "appVersion";



    /**
     * User attribute names written in onStart.
     */
    private static final String UPSIGHT_RAVE = "RaveID";
    private static final String UPSIGHT_BFGUDID = "bfgUDID";



    /**
     * Posted by setup once a usable BFGUDID is known and the Play Services check passes.
     */
    public static final String READY_FOR_UPSIGHT_NOTIFICATION = "KT_READY_FOR_UPSIGHT_NOTIFICATION";

    /**
     * Created lazily by sharedInstance and cleared by destroy.
     */
    private static bfgKontagent sInstance = null;
    /**
     * These two are static, so values cached by setup outlive destroy and are reused by a later
     * instance.
     */
    private static String mCurrBFGUDID = null;
    private static String mAdvertisingId = null;
    /**
     * Only ever set to true, by setup, once a non-empty, non-all-zero BFGUDID is found.
     */
    private boolean mReadyForUpsight = false;
    /**
     * Selects the GAID or AAID key in addStandardParamsToTable; only set when the Google
     * advertising ID was the one chosen.
     */
    private boolean mIsGoogle = false;

    /**
     * The handler names passed as strings must stay identical to the public notification_ methods
     * below, or those notifications stop reaching this object.
     */
    private bfgKontagent()
    {

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_startup_settings_updated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_reachability_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);

        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");


    }

    /**
     * Synchronized so two threads cannot both construct and register duplicate observers.
     */
    public static synchronized bfgKontagent sharedInstance () {
        if (sInstance == null) {
            sInstance = new bfgKontagent();
        }
        return sInstance;
    }

    /**
     * Creating the instance is what subscribes to notifications and lets logCustomEvent do
     * anything.
     */
    public static void initialize() {
        bfgKontagent.sharedInstance();
    }

    /**
     * Observers are removed before the reference is dropped so the old instance stops receiving
     * notifications; the static ID caches are kept.
     */
    public static synchronized void destroy () {
        if (sInstance != null){
            NSNotificationCenter.defaultCenter().removeObserver(sInstance);
            sInstance = null;
        }
    }

    /**
     * Returns false with nothing sent when no instance exists; otherwise returns the outcome of
     * _logDetailedEvent.
     */
    public static boolean logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        boolean success = false;
        if (sInstance != null) {
            success = sInstance._logCustomEvent(name, value, level, details1, details2, details3, data);
        }
        return success;
    }

    /**
     * Reads one entry of the "kontagent" settings table, falling back to defaultValue when the
     * table or the key is absent; callers cast the result, so a stored value of another type
     * raises ClassCastException there.
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        Hashtable<String, Object> ktSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent");
        Object retValue = defaultValue;
        if (ktSettings != null && ktSettings.get(key) != null) {
            retValue = ktSettings.get(key);
        }
        return retValue;

    }




    /**
     * Does nothing unless the placement helper is enabled. The Google advertising ID wins over the
     * Amazon one when both are set. The ready flag depends only on the BFGUDID, while the
     * notification also needs the Play Services check to pass.
     */
    private void setup() {

        bfgPHPlacement placementHelper = bfgPHPlacement.initialize();
        if (placementHelper.isEnabled()) {
            if (bfgUtils.bfgUDID() != null) {
                mCurrBFGUDID = bfgUtils.bfgUDID();
            }
            if (bfgSettings.getString("GoogleAdvertisingID", null) != null) {
                mAdvertisingId = bfgSettings.getString("GoogleAdvertisingID", null);
                mIsGoogle= true;
            } else if (bfgSettings.getString("AmazonAdvertisingID", null) != null) {
                mAdvertisingId = bfgSettings.getString("AmazonAdvertisingID", null);
            }

            if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {
                mReadyForUpsight = true;
                if(bfgUtils.checkPlayServices(bfgManager.getParentViewController())) {
                    NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(READY_FOR_UPSIGHT_NOTIFICATION, null), 0L);
                }

            }
        }
    }

    /**
     * Needs the date window to be open and at least one API key to be non-null. An empty key still
     * counts here but is skipped when sending, so with api_key1 = "" and api_key2 absent this
     * returns true, yet _logDetailedEvent queues nothing and returns false.
     */
    public boolean isEnabled() {
        String beginDateString = (String) getKTSetting("start_datetime", null);
        String endDateString = (String) getKTSetting("end_datetime", null);

        String apiKey1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);

        bfgLog.debug(TAG, "KT is enabled/disabled = " + bfgUtils.isDateEnabled(beginDateString, endDateString) + "KT apiKey1 = " + apiKey1 + "KT apiKey2 = " + apiKey2);
        return (bfgUtils.isDateEnabled(beginDateString, endDateString) && (apiKey1 != null || apiKey2 != null));
    }

    public boolean isReadyForUpsight() {
        return mReadyForUpsight;
    }

    /**
     * Writes the standard fields into the given table in place, replacing any caller entries with
     * the same keys; a null table is ignored. When the versionCode or versionName is null, the
     * field is set to "" even if a settings override exists, since the override is only read in
     * the non-null branch. An empty Rave ID is sent as the all-zero placeholder so the field is
     * never blank.
     */
    protected void addStandardParamsToTable (Hashtable<String, Object> baseParams) {
        if (baseParams != null) {
            String sessionId = (String) bfgSettings.get("session_id", "");
            baseParams.put("sessionId", sessionId);
            baseParams.put("platform", "android");
            if (mCurrBFGUDID == null) {
                mCurrBFGUDID = bfgUtils.bfgUDID();
            }
            baseParams.put("bfgudid", mCurrBFGUDID);
            if (bfgUtils.getAppVersionCode() != null) {
                String appVersion = (String) getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionCode());
                baseParams.put("appVersion", appVersion);
            } else {
                bfgLog.e(TAG, "App Version is returning null, is the versionCode set properly in the AndroidManifest.xml?");
                baseParams.put("appVersion", "");
            }
            if (bfgUtils.getAppVersionName() != null) {
                String appBuildVersion = (String) getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionName());
                baseParams.put("build", appBuildVersion);
            } else {
                bfgLog.e(TAG, "App Build Version is returning null, is the versionName set properly in the AndroidManifest.xml?");
                baseParams.put("build", "");
            }
            if (!TextUtils.isEmpty(mAdvertisingId)) {
                if (mIsGoogle) {
                    baseParams.put("GAID", mAdvertisingId);
                } else {
                    baseParams.put("AAID", mAdvertisingId);
                }
            }

            String raveId = bfgRaveInternal.sharedInstance().raveId();
            if (TextUtils.isEmpty(raveId)) {
                raveId = "00000000000000000000000000000000";
            }
            baseParams.put("raveID", raveId);

        }
    }

    /**
     * Works on a shallow clone so the caller's table is not changed by the standard fields.
     * Standard fields overwrite caller keys with the same name, and a null table yields only the
     * standard fields.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> data){
        Hashtable<String, Object> combinedData;
        if (data == null) {
            combinedData = new Hashtable<String, Object>();
        } else {
            combinedData = (Hashtable<String, Object>) data.clone();
        }
        addStandardParamsToTable(combinedData);
        return bfgSettings.writeToJSON(combinedData);
    }





    private boolean _logCustomEvent (String name, Integer value, Integer level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        return _logDetailedEvent(KT_CUSTOM, name, value, level, details1, details2, details3, data);
    }

    /**
     * Runs only when isEnabled passes. Because generateStandardParamsJSON runs before
     * verifyEventParams, it also fills mCurrBFGUDID when it is still null. The JSON is Base64
     * web-safe encoded, from the platform default charset, so it can sit in the query string. In
     * the loop, success ends as the result of the last key that has a value: with key1 queued and
     * key2 giving a URL over KT_MAX_URL, the method returns false although one event was queued.
     */
    private boolean _logDetailedEvent(String url, String name, Object value, Object level, String details1, String details2, String details3, Hashtable<String, Object> data) {
        boolean success = false;
        if (isEnabled()) {
            String dataJson = generateStandardParamsJSON(data);
            dataJson = Base64.encodeWebSafe(dataJson.getBytes(), true);
            if (verifyEventParams(name, value, level, details1, details2, details3, dataJson)){
                String finalURL = replaceKTKeywords(url, name, value, level, details1, details2, details3, dataJson);
                Hashtable<String, Object> ktSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent", new Hashtable<String,Object>());
                String[] apiKeys = new String[] {(String) ktSettings.get(KT_SETTING_API_KEY1), (String) ktSettings.get(KT_SETTING_API_KEY2)};
                int skipCount = 0;
                for (String key : apiKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        String finalURLForKey = finalURL.replace(VAR_KT_API_KEY, key);
                        if (finalURLForKey.length() > KT_MAX_URL) {
                            bfgLog.e(TAG, String.format(Locale.US, "Event URL is too long. %s URL length = %d KT_MAX_URL = %d", finalURLForKey, finalURLForKey.length(), KT_MAX_URL));
                            success = false;
                        } else {
                            bfgLog.debug(TAG, "Adding event " + finalURL + " to queue for api key " + key);
                            sendEvent(finalURLForKey);
                            success = true;
                        }
                    } else {
                        skipCount++;
                        bfgLog.debug(TAG, "No value for KT key: " + key);
                    }
                }
                if (success && skipCount < apiKeys.length) {
                    success = true;
                } else {
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Checks only that a BFGUDID is cached and that the strings are valid; value, level and the
     * encoded data are not inspected here.
     */
    private boolean verifyEventParams (String name, Object value, Object level, String details1, String details2, String details3, String dataJson) {
        boolean result = false;
        if (mCurrBFGUDID == null) {
            bfgLog.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
        } else {
            if (verifyStrings(name, details1, details2, details3)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Details must be filled in order: ("lvl", null, "a", null) fails because details2 is given
     * without details1. Null strings pass the character check.
     */
    private boolean verifyStrings (String name, String details1, String details2, String details3) {
        boolean result = false;
        if (containsOnlyValidCharacters(name)
                && containsOnlyValidCharacters(details1)
                && containsOnlyValidCharacters(details2)
                && containsOnlyValidCharacters(details3)) {
            if (details3 != null && details2 == null) {
                bfgLog.e(TAG, "details 3 requires use of details 2.");
            } else if (details2 != null && details1 == null) {
                bfgLog.e(TAG, "details 2 requires use of details 1.");
            } else {
                result = true;
            }

        }
        return result;
    }

    /**
     * Allows only ASCII letters, digits, underscore and hyphen; null passes, and "" matches
     * because of the star. Example: "boss-1" passes, while "boss 1" fails on the space.
     */
    private boolean containsOnlyValidCharacters(final String stringToValidate){
        boolean result = true;
        if (stringToValidate != null) {
            final String regex = "([a-z\\d_\\-A-Z]*)";
            final Pattern validCharactersPattern = Pattern.compile(regex);
            final Matcher matcher = validCharactersPattern.matcher(stringToValidate);
            if (!matcher.matches()){
                bfgLog.e(TAG, String.format("String contains invalid characters: %s", stringToValidate));
                result = false;
            } else {
                result = matcher.matches();
            }

        }
        return result;
    }



    /**
     * Fills every placeholder except the API key. Times are milliseconds divided by 1000, so
     * 12345678 ms becomes "12345". A value or level that is neither Integer nor Double, including
     * null, becomes an empty field; a level of 300 is logged and sent as "0". Truncation to
     * KT_MAX_STRING happens here, after validation, and null or empty strings become "".
     */
    private String replaceKTKeywords(String url, String name, Object value, Object level,  String details1, String details2, String details3, String extraData) {
        String finalURL = bfgUtils.replaceURLKeywords(null, null, url, null);

        finalURL = finalURL.replace(VAR_KT_SERVER, bfgSettings.getString("kt_serverdomain", KT_SERVER));

        Date sessionStart = new Date();
        sessionStart.setTime(bfgSettings.getLong("session_starttime", sessionStart.getTime()));

        String formattedStart = Long.toString(sessionStart.getTime() / 1000);
        finalURL = finalURL.replace(VAR_KT_START_TIME_EPOCH, formattedStart);

        String formattedNow = Long.toString(new Date().getTime() / 1000);
        finalURL = finalURL.replace(VAR_KT_TIME_EPOCH, formattedNow);
        if (value instanceof Integer) {
            finalURL = finalURL.replace(VAR_KT_VALUE, Integer.toString((Integer) value));
        } else if (value instanceof Double) {
            finalURL = finalURL.replace(VAR_KT_VALUE, Double.toString((Double) value));
        } else {
            finalURL = finalURL.replace(VAR_KT_VALUE, "");
        }

        if (level != null && (((level instanceof Integer) && ((Integer) level < KT_MIN_LEVEL_VALUE || (Integer) level > KT_MAX_LEVEL_VALUE)) || (level instanceof Double) && ((Double) level < KT_MIN_LEVEL_VALUE || (Double) level > KT_MAX_LEVEL_VALUE))) {
            bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
            level = KT_MIN_LEVEL_VALUE;
        }
        if (level instanceof Integer) {
            finalURL = finalURL.replace(VAR_KT_LEVEL, Integer.toString((Integer) level));
        } else if (level instanceof Double) {
            finalURL = finalURL.replace(VAR_KT_LEVEL, Double.toString((Double) level));
        } else {
            finalURL = finalURL.replace(VAR_KT_LEVEL, "");
        }

        if (details1 != null && details1.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details1 length > KT_MAX_STRING. Details string will be truncated.");
            details1 = details1.substring(0, KT_MAX_STRING);
        }
        if (details2 != null && details2.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details2 length > KT_MAX_STRING. Details string will be truncated.");
            details2 = details2.substring(0, KT_MAX_STRING);
        }
        if (details3 != null && details3.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details3 length > KT_MAX_STRING. Details string will be truncated.");
            details3 = details3.substring(0, KT_MAX_STRING);
        }
        if (name != null && name.length() > KT_MAX_STRING) {
            name = name.substring(0, KT_MAX_STRING);
            bfgLog.e(TAG, "Kontagent custom event: name is longer than 31 characters, truncating name value to: " + name);
        }

        finalURL = finalURL.replace(VAR_KT_NAME, name == null ? "" : name);
        finalURL = finalURL.replace(VAR_KT_ST1, TextUtils.isEmpty(details1) ? "" : details1);
        finalURL = finalURL.replace(VAR_KT_ST2, TextUtils.isEmpty(details2) ? "" : details2);
        finalURL = finalURL.replace(VAR_KT_ST3, TextUtils.isEmpty(details3) ? "" : details3);
        finalURL = finalURL.replace(VAR_KT_DATA, TextUtils.isEmpty(extraData) ? "" : extraData);
        finalURL = finalURL.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        bfgLog.debug(TAG, "Final URL : " + finalURL);
        return finalURL;
    }


    /**
     * The database write runs in the background, and the queue service is started from
     * onPostExecute, so it only starts after the row has been written.
     */
    protected void sendEvent(final String eventString) {
        AsyncTask<Void, Void, Void> writeToDatabase = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                bfgKTCustomEventManager.writeKontagentEventToDatabase(eventString);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Intent sendQueueIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
                bfgManager.getBaseContext().startService(sendQueueIntent);

            }
        };
        writeToDatabase.execute();
    }

    /**
     * Runs setup only once the BFGUDID differs from the all-zero value.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void notification_startup_settings_updated(NSNotification notification) {
        if (!bfgUtils.bfgUDID().equalsIgnoreCase("0000000000000000000000000000000000000000")) {
            setup();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void notification_bfgudid_updated(NSNotification notification) {
        setup();
    }

    /**
     * Starts the same queue service as sendEvent, without writing a new row.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void notification_reachability_changed(NSNotification notification) {
        Intent sendQueueIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(sendQueueIntent);
    }

    /**
     * Uses the cached BFGUDID, which stays null until setup or addStandardParamsToTable has filled
     * it; the Rave ID is always set, falling back to the all-zero placeholder when empty.
     */
    @Override
    public void onStart (UpsightSessionContext upsightContext, UpsightSessionInfo sessionInfo) {
        if (!TextUtils.isEmpty(mCurrBFGUDID) && !mCurrBFGUDID.equals("0000000000000000000000000000000000000000")) {
            UpsightUserAttributes.put(upsightContext, UPSIGHT_BFGUDID, mCurrBFGUDID);
        }

        String raveId = bfgRaveInternal.sharedInstance().raveId();
        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }
        UpsightUserAttributes.put(upsightContext, UPSIGHT_RAVE, raveId);

    }

    @Override
    public void onStarted (UpsightContext upsightContext) {

    }

    @Override
    public void onResume(UpsightSessionContext upsightContext, UpsightSessionInfo sessionInfo) {
    }

    @Override
    public void onResumed (UpsightContext upsightContext) {

    }




}
