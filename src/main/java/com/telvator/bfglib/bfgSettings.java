/*
 * Keeps the library's key/value settings in one shared instance with two tables: persisted values,
 * and overrides that only a bundled resource supplies and that win on every read. initialize
 * builds the instance, fills the persisted table from preferences storage, and subscribes to the
 * app pause and stop notifications so that table is written back. loadSettingsFromFile then merges
 * bundled default values and replaces the overrides. Typed getters read through get and coerce
 * strings or numbers, while set changes only the persisted table and broadcasts a change
 * notification. readFromJSON and writeToJSON convert between JSON text and nested Hashtable/Vector
 * trees.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings {
    /**
     * Posted by set after every change, with a dictionary holding "key" and, unless the key was
     * removed, "value".
     */
    public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";
    public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
    public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM = "dashboard_last_shown_dtm";
    public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";
    public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
    public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";

    public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";

    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
    public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";

    public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
    public static final String BFG_SETTING_RATING_USED = "rating_happened";
    public static final String BFG_SETTING_REVIEW_URL = "review_url";
    public static final String BFG_SETTING_RATING_URL = "rating_url";

    public static final String BFG_SETTING_SESSION_ID = "session_id";
    public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
    public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
    public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
    public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
    public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";

    public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
    public static final String BFG_SETTING_AAID = "AmazonAdvertisingID";
    public static final String BFG_SETTING_GAID = "GoogleAdvertisingID";
    public static final String BFG_SETTING_AAID_ENABLED = "amazonAdvertisingEnabled";
    public static final String BFG_SETTING_GAID_ENABLED = "googleAdvertisingEnabled";
    public static final String BFG_SETTING_UID = "UID";
    public static final String BFG_SETTING_BFGUDID = "BFGUDID";
    public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
    public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";
    public static final String BFG_SETTING_STORE_KEY = "android_store_key";
    public static final String BFG_SETTING_APP_ID = "app_store_id";
    public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER = "game_service_identifier";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN = "game_service_token";
    public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT = "game_service_token_environment";
    public static final String BFG_SETTING_APP_STORE = "app_store";
    public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
    public static final String BFG_SETTING_REPORTING_PERCENTAGE = "reportingPercentage";
    public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";
    public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";
    public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
    public static final String BFG_SETTING_CRASH_ANALYTICS = "crashanalytics";
    public static final String BFG_SETTING_RAVE = "rave";
    public static final String BFG_SETTING_HASOFFERS = "hasoffers";
    public static final String BFG_SETTING_KONTAGENT= "kontagent";
    public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
    public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "notification";
    public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mts_serverdomain";
    public static final String BFG_UA_TEST_DATABASE_PATH = "ua_test_database_path";
    public static final String BFG_UA_TEST_SCRIPT_PATH = "ua_test_script_path";
	public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";
	public static final String BFG_SETTING_VMODE = "vmode";
    public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";
    public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";
    public static final String BFG_TOAST_ENABLED = "bfg_toast_enabled";

    private static final String TAG = "bfgSettings";
    /**
     * Created once by initialize and never cleared; destroy only unsubscribes it.
     */
    private static bfgSettings sSharedInstance;
    /**
     * Name of the preferences store that loadFromDisk reads and saveToFile writes.
     */
    private static final String BFGLIB_PREFERENCES = "bfglib_settings";
    private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
    /**
     * Values set at runtime, loaded from disk or merged from defaults; this is the only table that
     * saveToFile persists.
     */
    private Hashtable<String, Object> mSettings;
    /**
     * Values from the bundled override resource; a non-null entry here hides the same key in
     * mSettings for every getter, and set cannot change it.
     */
    private Hashtable<String, Object> mOverrideSettings;
    /**
     * Context given to initializeWithContext; when null, loadFromDisk falls back to the manager's
     * working context and stores it here.
     */
    private static Context mContext;

    public static void initialize()
    {
        // The instance is built only once; mSettings must exist before loadFromDisk because it is
        // passed to readFromDisk and then replaced by its result.
        if (sSharedInstance == null) {
            sSharedInstance = new bfgSettings();
            sSharedInstance.mSettings = new Hashtable<String, Object>();
            sSharedInstance.mOverrideSettings = new Hashtable<String, Object>();
            sSharedInstance.loadFromDisk();
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        }

        // Pause and stop both route to notificationResignation, which saves the settings; this
        // registration runs on every call to initialize, not only the first.
        if( sSharedInstance != null ) {
            NSNotificationCenter notificationcenter = NSNotificationCenter.defaultCenter();
            if (notificationcenter != null) {
                notificationcenter.addObserver(sSharedInstance, "notificationResignation", "bfg_app_pause", null);
                notificationcenter.addObserver(sSharedInstance, "notificationResignation", "bfg_app_stop", null);
            }
        }
    }

    public static void destroy()
    {
        // Only unsubscribes from pause and stop; the instance and both tables stay in memory, so
        // get and set still work but changes are no longer saved on those notifications.
        if( sSharedInstance != null ) {
            NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
        }
    }

    /**
     * Call before anything else so loadFromDisk reads with this context; if the instance already
     * exists, only the stored context changes and nothing is reloaded.
     */
    public static void initializeWithContext(Context context)
    {
        mContext = context;
        initialize();
    }

    /**
     * Lazily initializes on first use, so every public accessor works without an explicit
     * initialize call, in which case disk loading uses the manager's context.
     */
    private synchronized static bfgSettings getSharedInstance()
    {
        if ( null == sSharedInstance ) {
            initialize();
        }
        return sSharedInstance;
    }

    /**
     * Run after initialize: persisted values are already in mSettings, so defaults only fill
     * missing keys, and the override table is then replaced from its own resource whatever
     * fileName is.
     */
    public static void loadSettingsFromFile(String fileName)
    {
        bfgSettings settings = getSharedInstance();

        if ( settings != null ) {
            settings.loadDefaults(fileName);
            settings.loadOverrideSettings();
            bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        } else {
            bfgLog.debug(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\nbfgSettings shared instance is currently null, unable to load default file.");
        }
    }

    public static void write()
    {
        // Persists only mSettings; the override table is never written.
        bfgSettings settings = getSharedInstance();
        if( settings != null ) {
            settings.saveToFile();
        }
    }

    /**
     * The key must be non-null because Hashtable rejects null keys; a null obj removes the key
     * instead of storing it. The change stays in memory until write() or a pause or stop
     * notification saves it, and an override for the same key still masks it in get.
     */
    public static void set(String key, Object obj)
    {
        bfgSettings settings = getSharedInstance();
        if (settings != null) {
            if (obj != null) {
                settings.mSettings.put(key, obj);
            } else {
                settings.mSettings.remove(key);
            }

            // The notification is posted even when the key was removed or the value did not
            // change; listeners tell a removal by the missing "value" entry.
            Hashtable<String, Object> dictionary = new Hashtable<String, Object>();
            dictionary.put("key", key);
            if (obj != null)
                dictionary.put("value", obj);
            NSNotification msg = NSNotification.notificationWithName(bfgSettings.NOTIFICATION_BFGSETTING_CHANGED, dictionary);

            NSNotificationCenter pStackCenter = NSNotificationCenter.defaultCenter();
            if (pStackCenter != null) {
                pStackCenter.postNotification(msg, 0L);
            }
        }
    }

    /**
     * Hashtable holds no null values, so a null from the override table means the key is absent
     * there. Example: override {"a":1} and settings {"a":0} give 1; with no override they give 0.
     */
    public static Object get(String key)
    {
        bfgSettings settings = getSharedInstance();
        if (settings != null) {
            if (settings.mOverrideSettings.get(key) == null) {
                return settings.mSettings.get(key);
            } else {
                return settings.mOverrideSettings.get(key);
            }
        }
        return null;
    }

    /**
     * Same lookup as get(key), returning def instead of null when neither table has the key.
     */
    public static Object get(String key, Object def)
    {
        bfgSettings settings = getSharedInstance();
        if (settings != null) {
            Object obj;
            if (settings.mOverrideSettings.get(key) != null) {
                obj = settings.mOverrideSettings.get(key);
            } else {
                obj = settings.mSettings.get(key);
            }

            if (obj != null) {
                return obj;
            } else {
                return def;
            }
        }
        return def;
    }

    /**
     * Accepts a numeric string or any Number; other types and a missing key give def. A string
     * Integer.valueOf cannot parse throws NumberFormatException to the caller, and a Number goes
     * through intValue, so a stored 3.9 gives 3.
     */
    public static int getInteger(String key, int def)
    {
        int iResult = def;
        Object pResult = get(key);
        if (pResult instanceof String)
        {
            iResult = Integer.valueOf((String) pResult);
        }
        else if (pResult instanceof Number)
        {
            iResult = ((Number) pResult).intValue();
        }

        return iResult;
    }

    /**
     * Same rules as getInteger with Long parsing and longValue; a stored Double 2.5 gives 2.
     */
    public static long getLong(String key, long def)
    {
        long lResult = def;
        Object pResult = get(key);
        if (pResult instanceof String)
        {
            lResult = Long.valueOf((String) pResult);
        }
        else if (pResult instanceof Number)
        {
            lResult = ((Number) pResult).longValue();
        }

        return lResult;
    }

    /**
     * Any stored type becomes text through toString, so a Number 5 gives "5" and a Vector gives
     * its bracketed list form such as "[a, b]".
     */
    public static String getString(String key, String def)
    {
        String strResult = def;
        Object pResult = get(key);
        if (pResult != null)
        {
            strResult = pResult.toString();
        }

        return strResult;
    }

    /**
     * Reads the raw tables instead of calling get but keeps the rule that a non-null override
     * wins; how strings or numbers map to true or false is left to
     * bfgUtils.readBooleanFromDictionary.
     */
    public static boolean getBoolean(String key, boolean def)
    {
        boolean result = def;
        if( getSharedInstance() != null ) {
            if (sSharedInstance.mOverrideSettings.get(key) != null) {
                result = bfgUtils.readBooleanFromDictionary(sSharedInstance.mOverrideSettings, key, def);
            } else {
                result = bfgUtils.readBooleanFromDictionary(sSharedInstance.mSettings, key, def);
            }
        }

        return result;
    }

    /**
     * Same coercion as getInteger with Double parsing; a malformed string throws
     * NumberFormatException.
     */
    public static double getDouble(String key, double def)
    {
        double dResult = def;
        Object pResult = get(key);
        if (pResult instanceof String)
        {
            dResult = Double.valueOf((String) pResult);
        }
        else if (pResult instanceof Number)
        {
            dResult = ((Number) pResult).doubleValue();
        }

        return dResult;
    }

    /**
     * Only the container type is checked, so any Vector is returned as is whatever its elements
     * are.
     */
    public static Vector<String> getStringVector(String key, Vector<String> def)
    {
        Vector<String> result = def;
        Object obj = get( key);
        if( obj instanceof Vector ) {
            result = (Vector<String>)obj;
        }
        return result;
    }

    /**
     * Returns the stored Vector only when it is non-empty and its first element is a Hashtable; an
     * empty Vector or a Vector of strings gives def, and later elements are not checked.
     */
    @SuppressWarnings("unchecked")
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> def)
    {

        Vector<Hashtable<String, Object>> result = def;
        Object obj = get( key);
        if( obj instanceof Vector ) {
            Vector<Object> vctObjects = (Vector<Object>)obj;
            if( vctObjects.size() > 0 ) {
                Object objTable = vctObjects.elementAt(0);
                if (objTable instanceof Hashtable) {
                    result = (Vector<Hashtable<String, Object>>) obj;
                }
            }
        }
        return result;
    }

    /**
     * Copies every key of jsonRoot into inTable, or into a new table when inTable is null, and
     * returns that table; a passed-in table is changed in place.
     */
    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> parseJSONObject(
            JSONObject jsonRoot, Hashtable<String, Object> inTable) {
        Hashtable<String, Object> retVal = inTable;
        if (null == retVal) {
            retVal = new Hashtable<String, Object>();
        }

        try {
            Iterator iterator = jsonRoot.keys();
            while (iterator.hasNext()) {
                Object objValue = iterator.next();
                if (objValue instanceof String) {
                    String strKey = (String) objValue;
                    objValue = jsonRoot.get(strKey);
                    // The first element decides how the whole array is converted: strings give a
                    // Vector of strings with every element put through toString, objects give a
                    // Vector of tables, and anything else, including an empty array, gives an
                    // empty Vector. Example: ["a", 2] becomes ["a", "2"], while [1, 2] becomes an
                    // empty Vector.
                    if (objValue instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) objValue;
                        int iCount = jsonArray.length();
                        Vector<Object> arrayObjects = new Vector<Object>();

                        if (iCount > 0) {
                            Object objUnknown = jsonArray.get(0);
                            if (objUnknown instanceof String) {
                                for (int i = 0; i < iCount; ++i) {
                                    arrayObjects.add(jsonArray.get(i).toString());
                                }
                            } else if (objUnknown instanceof JSONObject) {
                                for (int i = 0; i < iCount; ++i) {
                                    // If a later element is not a JSONObject the cast throws, and
                                    // the outer catch ends the whole copy, keeping only keys
                                    // already stored.
                                    objValue = jsonArray.get(i);
                                    Hashtable<String, Object> objValue2 = parseJSONObject(
                                            (JSONObject) objValue, null);
                                    arrayObjects.add(objValue2);
                                }
                            }
                        }
                        retVal.put(strKey, arrayObjects);
                    } else if (objValue instanceof JSONObject) {
                        objValue = parseJSONObject((JSONObject) objValue, null);
                        if ((objValue != null) && (objValue instanceof Hashtable)) {
                            retVal.put(strKey, objValue);
                        }
                    }
                    else {
                        // Strings, numbers, booleans and JSONObject.NULL are stored unchanged.
                        retVal.put(strKey, objValue);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged; the partly filled table is still returned.
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }

        return retVal;
    }

    /**
     * Null input returns inTable untouched. The text is first read as a JSON object; if that
     * constructor throws, it is read as an array and wrapped under the key "unnamed-array", so
     * ["x","y"] yields {"unnamed-array": ["x","y"]}. If both fail, inTable is returned as given.
     */
    public static Hashtable<String, Object> readFromJSON(String strJson,
                                                         Hashtable<String, Object> inTable) {
        Hashtable<String, Object> retVal = inTable;
        JSONObject jsonRoot = null;

        if (null != strJson) {
            try {
                jsonRoot = new JSONObject(strJson);

                retVal = parseJSONObject(jsonRoot, retVal);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            // jsonRoot stays null only when the object constructor threw, because parseJSONObject
            // catches its own errors.
            if (null == jsonRoot) {
                try {
                    JSONArray jsonArray = new JSONArray(strJson);

                    jsonRoot = new JSONObject();
                    jsonRoot.put("unnamed-array", jsonArray);

                    retVal = parseJSONObject(jsonRoot, retVal);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Failed to read JSON string as array", e);
                }
            }
        }

        return retVal;
    }

    /**
     * Reverses parseJSONObject: tables become objects, Vectors become arrays chosen by the type of
     * their first element, and other values are put as they are.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject writeJSONObject(Hashtable<String, Object> table) {
        JSONObject jsonRoot = new JSONObject();

        try {
            Iterator<String> iterator = table.keySet().iterator();
            while (iterator.hasNext()) {
                String strKey = iterator.next();
                Object objValue = table.get(strKey);

                if (objValue instanceof Hashtable) {
                    JSONObject objValue2 = writeJSONObject((Hashtable<String, Object>) objValue);
                    jsonRoot.put(strKey, objValue2);
                } else if (objValue instanceof Vector) {
                    Vector<Object> arrayUnknown = (Vector<Object>) objValue;
                    // A non-empty Vector whose first element is neither a String nor a Hashtable
                    // is left out entirely, so a Vector of numbers loses its key.
                    if (arrayUnknown.size() > 0) {
                        Object objUnknown = arrayUnknown.elementAt(0);
                        if (objUnknown instanceof String) {
                            Vector<String> arrayStrings = (Vector<String>) objValue;
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < arrayStrings.size(); ++i) {
                                objValue = arrayStrings.elementAt(i);
                                jsonArray.put(objValue);
                            }

                            jsonRoot.put(strKey, jsonArray);
                        } else if (objUnknown instanceof Hashtable) {
                            Vector<Hashtable<String, Object>> arrayTables =
                                    (Vector<Hashtable<String, Object>>) objValue;
                            JSONArray jsonArray = new JSONArray();
                            for (int i = 0; i < arrayTables.size(); ++i) {
                                objValue = arrayTables.elementAt(i);
                                JSONObject objValue2 =
                                        writeJSONObject((Hashtable<String, Object>) objValue);
                                jsonArray.put(objValue2);
                            }

                            jsonRoot.put(strKey, jsonArray);
                        }
                    } else {
                        // An empty Vector is written as [], matching how parseJSONObject reads an
                        // empty array back.
                        JSONArray jsonArray = new JSONArray();
                        jsonRoot.put(strKey, jsonArray);
                    }
                } else {
                    jsonRoot.put(strKey, objValue);
                }
            }
        } catch (Exception e) {
            // A failure stops the loop and returns the object with the keys written so far.
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
        }

        return jsonRoot;
    }

    /**
     * Returns compact JSON text; a failed conversion still yields an object, possibly {}.
     */
    public static String writeToJSON(Hashtable<String, Object> table) {
        JSONObject jsonRoot = writeJSONObject(table);
        return jsonRoot.toString();
    }

    /**
     * Observer target registered in initialize for app pause and stop; its name must match the
     * string passed there.
     */
    public void notificationResignation(NSNotification notification)
    {
        write();
    }

    /**
     * Loads a bundled JSON resource, falling back to bfg_default_settings when the named one is
     * missing. Keys are merged into mSettings only where it has no value, except that a resource
     * named bfg_upgrade_settings, compared ignoring case, overwrites. Example: saved {a:1},
     * defaults {a:2, b:3} give {a:1, b:3}; the upgrade resource gives {a:2, b:3}.
     */
    public void loadDefaults(String resourceName)
    {
        Hashtable<String, Object> settingsDictionary = bfgUtils.getJSONObjectFromRes(resourceName);

        if (null == settingsDictionary) {
            settingsDictionary = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
            if (null != settingsDictionary)
            {
                bfgLog.e(TAG, String.format("WARNING: Using deprecated %s file.", "bfg_default_settings"));
            }
            else {
                bfgLog.e(TAG, "WARNING: No first launch settings!");
            }
        }
        else {
            bfgLog.debug(TAG, String.format("Creating first launch values in settings with: %s", settingsDictionary));
        }

        if( settingsDictionary != null ) {
            // When mSettings is null the loaded table is adopted as is, with no merge.
            if( mSettings == null ) {
                mSettings = settingsDictionary;
            }
            else {
                Set<String> keys = settingsDictionary.keySet();
                Iterator<String> iterator = keys.iterator();
                while( iterator.hasNext() ) {
                    String key = iterator.next();
                    Object obj = settingsDictionary.get(key);

                    if( mSettings.get(key) == null || resourceName.equalsIgnoreCase("bfg_upgrade_settings") ) {
                        mSettings.put(key, obj);
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole override table from the bfg_override_settings resource; without that
     * resource the table is emptied, so earlier overrides never survive a reload.
     */
    private void loadOverrideSettings()
    {
        String szFilename = "bfg_override_settings";

        Hashtable<String, Object> settingsDictionary = bfgUtils.getJSONObjectFromRes(szFilename);
        if( settingsDictionary != null ) {
            mOverrideSettings = settingsDictionary;
        } else {
            mOverrideSettings.clear();
        }
    }

    /** Load the settings from disk **/
    private void loadFromDisk( ) {
        // A context from initializeWithContext takes priority; otherwise the manager's working
        // context is used and kept for later calls.
        if( mContext == null) {
            mContext = bfgManager.getWorkingContext();
        }
        mSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, mSettings);
    }

    /** Write the current settings values out to disk */
    public void saveToFile( ) {
        // Uses the manager's working context here, not mContext.
        Context pContext = bfgManager.getWorkingContext();
        bfgUtils.writeToFile(pContext, BFGLIB_PREFERENCES, mSettings);
    }
}
