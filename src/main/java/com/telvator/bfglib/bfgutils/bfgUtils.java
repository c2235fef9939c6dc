package com.telvator.bfglib.bfgutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgUDIDManager;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.io.IOUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONObject;

/**
 * A general utilities class that contains various methods used by bfglib.
 */
public class bfgUtils {
    /** Date to use as the distant future when a date is not available.**/
    public static final Date DISTANT_FUTURE = new Date(Long.MAX_VALUE);
    /** Indicate any supported screen resolution type. **/
    public static final int SCREEN_RESOLUTION_480 = 0;
    public static final int SCREEN_RESOLUTION_600 = 1;
    public static final int SCREEN_RESOLUTION_720 = 2;
    public static final int SCREEN_RESOLUTION_800 = 3;

    public static final String PB_VERSION_KEY = "PB_VERSION_KEY"; // bfgPasteboard version key constant.
    public static final String PB_BASE_VERSION_KEY = "PB_BASE_VERSION_KEY"; // bfgPasteboard copyBasePasteboard version key constant

    public static final int DEFAULT_DATA_LOAD_BUFFER_SIZE = 32 * 1024;
    public static final String BUNDLED_RESOURCE_BASE_PATH = "bfgLib";
    private static final String STANDARDIZED_TIME_FORMAT = "%tY-%<tm-%<td %<tH:%<tM:%<tS GMT %<tz";
    private static final String TAG = "bfgUtils";
    private static final int MAX_APP_NAME_LENGTH = 50;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Password based encryption parameters for pasteboard items.
    private static final int PBE_COUNT = 10;
    private static final byte[] PBE_SALT = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final char[] PBE_PASSWORD = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    private static String sAppName;

    private DateFormat mCurrentTimeZoneFormatter;
    private DateFormat mPstFormatter;
    private int            mDeviceResolution = SCREEN_RESOLUTION_480;
    private int mScreenPixelWidth;
    private int mScreenPixelHeight;

    /**
     * Reference to the single shared instance of the bfgUtils object.
     **/
    private static volatile bfgUtils sSharedInstance = null;

    private Hashtable<String, String> mLanguageMapping;

    //
    // Private constructor; use initialize() or sharedInstance().
    //
    private bfgUtils()
    {
        Context ctx = bfgManager.getBaseContext();
        if (ctx != null) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int orientation = ctx.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mScreenPixelWidth = display.getHeight();
                mScreenPixelHeight = display.getWidth();
            } else {
                mScreenPixelWidth = display.getWidth();
                mScreenPixelHeight = display.getHeight();
            }

            mDeviceResolution = getScreenResolutionType(mScreenPixelWidth, mScreenPixelHeight);
        }

        // Maps a "language-country" identifier from the Locale class to the language identifier to report.
        mLanguageMapping = new Hashtable<String, String>();
        mLanguageMapping.put("zh-CN", "zh-Hans"); // Chinese string under CN locale maps to zh-Hans
        mLanguageMapping.put("zh-TW", "zh-Hans"); // Chinese string under TW locale also maps to zh-Hans
    }

    /**
     * Creates the shared bfgUtils instance if it does not exist yet.
     **/
    public static void initialize()
    {
        sharedInstance();
    }

    /**
     * Returns a reference to the singleton bfgUtils object.
     *
     * This method should return a non-null value even if bfgUtils was not initialized with
     * it's static interface.
     **/
    public static bfgUtils sharedInstance()
    {
        bfgUtils singleton = sSharedInstance;
        if( singleton == null )
        {
            synchronized ( bfgUtils.class )
            {
                singleton = sSharedInstance;
                if( singleton == null )
                {
                    singleton = new bfgUtils();
                    sSharedInstance = singleton;
                }
            }
        }
        return( singleton );
    }

    /**
     * Static helper method to release this singleton object.
     *
     * This method sets the sSharedInstance to null; a later call to sharedInstance()
     * creates a new instance.
     **/
    public static void destroy()
    {
        synchronized ( bfgUtils.class )
        {
            sSharedInstance = null;
        }
    }

    /**
     * Returns a hexadecimal formatted SHA1 hash of the given string.
     */
    public static String sha1StringAsHex(String inputString) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(inputString.getBytes());

        byte[] data = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    @SuppressLint("NewApi")
    private static int getHeightFull(int original_height){
        int result_height = original_height;

        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14+ the permanent menu key check replaces the back key check.
            hasBackKey = ViewConfiguration.get(bfgManager.getBaseContext()).hasPermanentMenuKey();
        }
        String config_string = bfgManager.getBaseContext().getResources().getConfiguration().toString();
        // Add the navigation bar height when the device may show a navigation bar ("hasNavBar=1" means it is displayed).
        if (!hasBackKey || !hasHomeKey || config_string.contains("hasNavBar=1")) {
            int resourceId = bfgManager.getBaseContext().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result_height += bfgManager.getBaseContext().getResources().getDimensionPixelSize(resourceId);
            }
        }

        return result_height;
    }

    /**
     * Returns current device orientation
     */
    public static int getDeviceOrientation() {
        int      orientation = 0;
        Context  ctx         = bfgManager.getBaseContext();
        if ( ctx != null ) {
            orientation = ctx.getResources().getConfiguration().orientation;
        }

        return( orientation );
    }

    /**
     * Replaces every instance of phrase_to_replace with replacement.
     *
     * @param original original string to search for replacements.
     * @param phrase_to_replace phrase to find in original.
     * @param replacement string to place instead of phrase_to_replace within original.
     * @return updated original string with phrase_to_replace replaced by replacement.
     */
    public static String replaceString(String original, String phrase_to_replace, String replacement)
    {
        if( ( original != null ) && original.contains( phrase_to_replace ) )
        {
            original = original.replace(phrase_to_replace, replacement);
        }
        return original;
    }

    public static String standardizeGetURL(String debugServerSetting, String defaultServer, String service)
    {
        return( bfgUtils.replaceURLKeywords( debugServerSetting, defaultServer, service, null) );
    }

    public static String standardizePostURL(String debugServerSetting, String defaultServer, String service)
    {
        return bfgUtils.replaceURLKeywords(debugServerSetting, defaultServer, service, null);
    }

    public static String standardizePostBody( String api_key, boolean includeStandardParams, Hashtable<String, Object> additionalPayload )
    {
        String  res;
        String  prePayload;

        res = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";
        res = bfgUtils.replaceString(res, "VAR_API_KEY", api_key);

        prePayload = bfgUtils.standardizePostPayload( includeStandardParams, additionalPayload );
        res = bfgUtils.replaceString(res, "VAR_PAYLOAD", prePayload);

        return( res );
    }

    public static String standardizePostPayload( boolean includeStandardParams, Hashtable<String, Object> additionalPayload )
    {
        String                  prePayload = null;
        Uri                     uriStandard;
        Hashtable<String, Object> payloadHashtable;

        //
        // We need to build the pre payload by gluing together the optional standard payload and the optional additional payload.
        // In order to do that, we have to start with the standard payload. We'll make a standard payload where all of URL
        // params are placed in a hashtable so it can be JSON-ified appropriately.
        //

        //
        // Build the standard payload string if necessary.
        //
        if( includeStandardParams )
        {
            prePayload = "bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID&appVersion=VAR_APP_VERSION";
            prePayload += "&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM";
            prePayload = bfgUtils.replaceURLKeywords(null, null, null, prePayload);
        }

        //
        // Build our base hashtable from the standard payload if we could create one.
        //
        if( prePayload != null )
        {
            //
            // Put strings from the standard payload into the base hashtable that represents the post payload.
            //
            payloadHashtable = new Hashtable<String, Object>();
            uriStandard = Uri.parse("http://www.example.com/?" + prePayload);
            Set<String> paramNames = getQueryParameterNames(uriStandard);

            for (String param : paramNames) {
                String value = uriStandard.getQueryParameter( param );
                payloadHashtable.put( param, value );
            }
        }
        else
        {
            //
            // We didn't have a valid standard payload. Make an empty base hashtable.
            //
            payloadHashtable = new Hashtable<String, Object>();
        }

        //
        // Do we need to encapsulate the deviceinfo object?
        //
        if ( includeStandardParams && ( bfgUDIDManager.sharedInstance().getDeviceServiceData() != null )) {
            Hashtable<String, Object> deviceinfo = bfgUDIDManager.sharedInstance().getDeviceServiceData();

            // Add the volatile raveId if Rave is initialized and a volatile raveId is stored
            if (bfgRaveInternal.sharedInstance().isRaveInitialized() && bfgRaveInternal.sharedInstance().getVolatileRaveId() != null) {
                deviceinfo.put("volatileRaveId", bfgRaveInternal.sharedInstance().getVolatileRaveId());
                bfgRaveInternal.sharedInstance().clearVolatileId();
            }

            payloadHashtable.put( "deviceInfo", deviceinfo);
        }

        // Do we need to add our rave_id?
        if( includeStandardParams ) {
            String raveId = bfgRaveInternal.sharedInstance().raveId();
            if (TextUtils.isEmpty( raveId ) ) {
                raveId = "00000000000000000000000000000000";
            }
            payloadHashtable.put( "raveID", raveId);
        }

        //
        // Merge our base hashtable with the additionalPayload hashtable object we received as a parameter to this method.
        // If we have something in the additionalPayload hashtable object, its keys/values should take precedence in the
        // event they match standard payload keys/values.
        //
        if( additionalPayload != null )
        {
            payloadHashtable.putAll( additionalPayload );
        }

        return( bfgSettings.writeToJSON( payloadHashtable ) );
    }

    public static Hashtable<String, Object> uriToQueryHashtable( Uri uri )
    {
        Hashtable<String, Object>    payloadHashtable;
        String                      value;

        //
        // Put strings from the Uri query string into the base hashtable that represents the post payload.
        //
        payloadHashtable = new Hashtable<String, Object>();
        Set<String> paramNames = getQueryParameterNames(uri);

        for (String param : paramNames)
        {
            value = uri.getQueryParameter(param);
            payloadHashtable.put(param, value);
        }

        return payloadHashtable;
    }

    public static String replaceURLKeywords(String debugServerSetting, String defaultServer, String service, String additionalParams) {
        return( sharedInstance()._replaceURLKeywords( debugServerSetting, defaultServer, service, additionalParams) );
    }

    public static String replace_U1LINK_Keywords(String url, String source) {
        String newURL;

        bfgLog.debug(TAG, "replace_U1LINK_Keywords original = " + url);
        newURL = bfgUtils.replaceString(url, "&amp" , "&");
        newURL = bfgUtils.replaceString(newURL, "BFGLIBSOURCETYPE", source);
        newURL = bfgUtils.replaceString(newURL, "BFGLIBBUNDLEIDSUFFIX", bfgUtils.lastPartOfBundleIdentifier());
        newURL = bfgUtils.replaceString(newURL, "BFGLIBUDID", bfgUtils.bfgUDID());
        bfgLog.debug(TAG, "replace_U1LINK_Keywords updated = " + newURL);

        return(newURL);
    }

    /**
     * Gets the display resolution as "WIDTHxHEIGHT"; the height includes the navigation bar on non-Amazon devices.
     * @param gdnResolution true to order the dimensions for GDN (landscape on tablets, portrait otherwise).
     * @return resolution string, or an empty string on failure.
     */
    public static String getResolution(boolean gdnResolution) {

        WindowManager wm = (WindowManager) bfgManager.getBaseContext().getSystemService(Context.WINDOW_SERVICE);

        String resolution = "";

        try {
            int displayWidth = wm.getDefaultDisplay().getWidth();
            int displayHeight = wm.getDefaultDisplay().getHeight();

            if (!Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
                displayHeight = getHeightFull(displayHeight);
            }

            if (gdnResolution) {
                if (isTablet()) {
                    // Tablets report the larger dimension first.
                    if (displayHeight > displayWidth) {
                        resolution = String.format(Locale.US, "%dx%d", displayHeight, displayWidth);
                    }
                    else {
                        resolution = String.format(Locale.US, "%dx%d", displayWidth, displayHeight);
                    }
                } else {
                    // Other devices report the smaller dimension first.
                    if (displayWidth > displayHeight) {
                        resolution = String.format(Locale.US, "%dx%d", displayHeight, displayWidth);
                    } else {
                        resolution = String.format(Locale.US, "%dx%d", displayWidth, displayHeight);
                    }
                }
            } else {
                resolution = String.format(Locale.US, "%dx%d", displayWidth, displayHeight);
            }
        }
        catch (NullPointerException e) {
            /* shouldn't happen */
        }

        return resolution;
    }

    public static String standardizedServerAdjustedTime() {
        return String.format( Locale.US,
                STANDARDIZED_TIME_FORMAT,
                bfgTimeManager.sharedInstance().adjustedDate() );
    }

    public static String standardizedTime(Date date) {
        return String.format(Locale.US, STANDARDIZED_TIME_FORMAT, date);
    }

    public static String standardizedLocalTime() {

        return standardizedLocalTime( TimeZone.getDefault() );
    }
    public static String standardizedLocalTime( TimeZone tz ) {

        return String.format(STANDARDIZED_TIME_FORMAT, Calendar.getInstance( tz ));
    }

    public static boolean isDateEnabled( String beginDateString, String endDateString ) {
        if( beginDateString != null ) {
            Date today     = new Date();
            Date beginDate = bfgUtils.standardizedDateFromTimestamp( beginDateString );
            Date endDate   = DISTANT_FUTURE;

            if( endDateString != null ) {
                endDate = bfgUtils.standardizedDateFromTimestamp( endDateString );
            }

            if( ( beginDate == null ) || ( endDate == null ) ) {
                return( false );
            }

            if( today.after( beginDate ) && today.before( endDate ) ) {
                return( true );
            }
        }

        return( false );
    }

    public static Date standardizedDateFromTimestamp( String dateString ) {
        Date date = null;

        String localTime = "yyyy-MM-dd";
        String localTZ = "yyyy-MM-dd' 'z";
        String localTimeTZ = "yyyy-MM-dd' 'HH:mm:ss' 'z";
        String standardFormat = "yyyy-MM-dd HH:mm:ss z";
        String standardFormatNoTimezone = "yyyy-MM-dd' 'HH:mm:ss";
        String javaScriptFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

        // Longest first: parse() reads only the start of the text, so a shorter format would drop the rest.
        String[] allowedFormats = new String[] {javaScriptFormat, localTimeTZ, standardFormat, standardFormatNoTimezone, localTZ, localTime};

        for ( String dateFormat : allowedFormats ) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( dateFormat, Locale.US );
            try {
                date = simpleDateFormat.parse( dateString );
            }
            catch( ParseException e ) {
                bfgLog.e( TAG, "Couldn't Parse dateString: " + dateString );
            }

            if ( date != null ) {
                return date;
            }
        }

        return date;
    }

    public static int getCurrentGMTOffset()
    {
        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        int gmtOffset = timeZone.getRawOffset();
        int hours = ( gmtOffset / 3600000 ) * 100;
        double minutesAsPercent = ( ( gmtOffset / 36000 ) - hours ) / 100.0;
        int minutes = (int)( 60 * minutesAsPercent );
        return hours + minutes;
    }

    public static long getMsSinceEpoch() {
        Date now = new Date();

        return now.getTime();
    }

    /**
     * Hashes a string by MD5.
     * @param md5 String to hash.
     * @return MD5 hex string if hashing succeeded or null otherwise.
     */
    public static String MD5(String md5) {
        if (md5 != null) {
            try {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
                byte[] array = md.digest(md5.getBytes());
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < array.length; ++i) {
                    sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
                }
                return sb.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                bfgLog.e("bfgUtils", "Failed to MD5 encode string ");
            }
        }
        return null;
    }

    /**
     * Returns the last part of the bundle identifier.
     * @return last part of bundle identifier or empty string if unknown.
     */
    public static String lastPartOfBundleIdentifier()
    {
        int index;
        String lastpart = bfgUtils.getAppIdentifier();

        if (lastpart == null) {
            lastpart = "";
        }
        else {
            index = lastpart.lastIndexOf('.');
            lastpart = lastpart.substring(index + 1);
        }

        return lastpart;
    }

    /**
     * Returns the bfgUDID
     * @return bfgUDID or default bfgUDID
     */
    public static String bfgUDID()
    {
        return bfgSettings.getString("BFGUDID", "0000000000000000000000000000000000000000");
    }

    /**
     * Returns the Google Android Advertising ID (AID)
     * @return Google AID or null if not present
     */

    public static String googleAid()
    {
        return bfgSettings.getString("GoogleAdvertisingID", null);
    }

    public static int googleLimitAdTracking()
    {
        return (bfgSettings.get("googleAdvertisingEnabled", null) != null) ? (Integer) bfgSettings.get("googleAdvertisingEnabled", null) : 0;
    }

    /**
     * Returns the Amazon Android Advertising ID (AID)
     * @return Amazon AID or null if not present
     */
    public static String amazonAid()
    {
        return bfgSettings.getString("AmazonAdvertisingID", null);
    }

    /**
     * Returns the stored "amazonAdvertisingEnabled" value, or 0 if it is not set.
     */
    public static int amazonLimitAdTracking()
    {
        return (bfgSettings.get("amazonAdvertisingEnabled", null) != null) ? (Integer) bfgSettings.get("amazonAdvertisingEnabled", null) : 0;
    }


    /**
     * Returns the uid
     * @return UID or default UID
     */

    public static Long uid() {
        return bfgSettings.getLong("UID", 0L);
    }

    /**
     * Returns the network operator name of the device.
     * @return operator name with '&' replaced by '+', or "unkown" without a base context.
     */
    public static String getDeviceCarrier()
    {
        String operatorName = "unkown";
        Context ctx = bfgManager.getBaseContext();
        if( ctx != null )
        {
            TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getNetworkOperatorName();
        }
        return operatorName.replace( '&', '+' );
    }

    /**
     * Returns the current device idiom, either 'phone' or 'tablet'
     * @return The current device idiom
     */
    public static String getDeviceIdiom()
    {
        return isTablet() ? "tablet" : "phone";
    }

    /**
     * Returns the Android ID of the device.
     * @return The Android ID
     */
    public static String getUniqueIdentifier()
    {
        return Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Scans the given screen width and height and returns a resolution type for that screen.
     *
     * Determines which screen resolution type best describes the given screen dimensions.
     * Currently four screen resolution types exist as defined in the bfgUtils class.
     * The given height and width is evaluated to see which type matches best.
     *
     * @param screenWidth device screen width.
     * @param screenHeight device screen height.
     * @return resolution type for the given screen resolution.
     */
    public static int getScreenResolutionType(int screenWidth, int screenHeight)
    {
        int landscapeWidth;
        int landscapeHeight;

        //
        // Since we don't know if screenWidth and screenHeight correspond to landscape or portrait,
        // determine landscape mode from the constraints of which value would be larger.
        //
        if( screenWidth > screenHeight )
        {
            landscapeWidth  = screenWidth;
            landscapeHeight = screenHeight;
        }
        else
        {
            landscapeWidth  = screenHeight;
            landscapeHeight = screenWidth;
        }

        //
        // Android devices can come in any resolution, so we go by height.
        //
        if( landscapeHeight >= 800 )
        {
            return( SCREEN_RESOLUTION_800 ); // 1280x800 or higher.
        }
        else if( landscapeHeight == 720 )
        {
            return( SCREEN_RESOLUTION_720 ); // 1280x720
        }
        else if( landscapeHeight == 600 )
        {
            return( SCREEN_RESOLUTION_600 ); // 1024x600
        }
        else if( landscapeHeight == 480 )
        {
            return( SCREEN_RESOLUTION_480 ); // 800x480
        }
        else if( landscapeWidth == 1280 )
        {
            if( landscapeHeight > 720 )
            {
                return( SCREEN_RESOLUTION_800 ); // Nonstandard 1280x800 screen resolution.
            }
            else
            {
                //
                // The only supported resolution with a 1280 width is 1280x720.
                //

                if( landscapeHeight != 720 )
                {
                    bfgLog.debug("bfgUtils", "Exact screen height not available; guessing 1280 x 720");
                }

                return( SCREEN_RESOLUTION_720 ); // 1280x720
            }
        }
        else if( landscapeWidth == 1024 )
        {
            //
            // The only supported resolution with a 1024 width is 1024x600.
            //
            return( SCREEN_RESOLUTION_600 ); // 1024x600
        }
        else if( ( landscapeWidth == 800 ) || ( landscapeWidth == 854 ) )
        {
            //
            // The supported widths for 480 height are 800 and 854.
            //
            return( SCREEN_RESOLUTION_480 ); // 800x480 || 854x480
        }
        else
        {
            bfgLog.debug("bfgUtils", "Exact screen dimensions not available; guessing 800/854 x 480");
        }

        //
        // The default return is SCREEN_RESOLUTION_480. Any situation that goes here we've already specified
        // a debug message to describe why.
        //
        return( SCREEN_RESOLUTION_480 );
    }

    /**
     * Returns the user preferred language mapped to one the server supports
     */
    public static String userPreferredLanguage() {
        String language;

        language = lookupMappedLanguage();

        return( language );
    }

    /**
     * Returns the user preferred language as a language code
     */
    public static String lookupMappedLanguage() {
        Context context = null;
        Resources res = null;
        Configuration config = null;
        String language = "en"; // Default langauge to use if can't be determined.
        String mappedLanguage;
        String mappedIdentifer;

        context = bfgManager.getBaseContext();

        if (context != null) {
            res = context.getResources();
            config = res.getConfiguration();
            language = config.locale.getLanguage ();

            if (null != sSharedInstance) {
                mappedIdentifer = language + "-" + config.locale.getCountry (); // Add the country code to the language in order to accurately follow the mapping.
                mappedLanguage = sSharedInstance.mLanguageMapping.get( mappedIdentifer );

                // If a mapping exists, then set the language string to that value
                if(mappedLanguage != null) {
                    language = mappedLanguage;
                }
            }
        }

        return language;
    }

    public static String fullPathFromBundle( String itemPathInBundle ) {
        String result;

        if( BUNDLED_RESOURCE_BASE_PATH.length() > 0 ) {
            result = BUNDLED_RESOURCE_BASE_PATH + "/" + itemPathInBundle;
        } else {
            result = itemPathInBundle;
        }

        return( result );
    }

    public static Hashtable<String, Object> getPasteboardItem( String name ) {
        byte[]  data;
        String  strData;
        Number  nPrivateVersion;
        Number  nPublicVersion;
        Number  nBaseVersion;
        Object  oVersion;

        Hashtable<String, Object> result = new Hashtable<String, Object>();
        String state = Environment.getExternalStorageState();

        Hashtable<String, Object> privatePB = bfgUtils.readFromDisk( bfgManager.getBaseContext(), name, null );

        try {
            if ( Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
            {
                File fileDir = null;
                File filePBItem = null;

                fileDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                // It's possible no storage is currently available.
                if( fileDir != null ) {
                    filePBItem = new File( fileDir, name );
                    if ( filePBItem != null )
                    {
                        fileDir.mkdirs ();
                        FileInputStream is = new FileInputStream( filePBItem );
                        try {
                            data = bfgUtils.dataFromInputStream( is );

                            data = bfgUtils.useCipherOnData( data, 0, data.length, false );
                            strData = new String( data, "UTF-8" );

                            bfgSettings.readFromJSON( strData, result );
                        } finally {
                            is.close ();
                        }
                    }
                }
            }
            else {
                bfgLog.debug("bfgUtils", "External storage unavailable when retrieving pasteboard item: " + name);
            }
        } catch (FileNotFoundException e) {
            bfgLog.debug("bfgUtils", "Unable to open pasteboard item '" + name + "' for reading; file not found.");
        } catch (Exception e) {
            bfgLog.debug("bfgUtils", "Exception occurred retrieving pasteboard item: " + name, e);
        }

        if( result.isEmpty() )
        {
            if( privatePB != null )
            {
                result = privatePB;
            }
        }
        else // Public pasteboard item read succeeded. Determine which pasteboard is more recent.
        {
            do
            {
                if( privatePB != null )
                {
                    oVersion = privatePB.get( bfgUtils.PB_VERSION_KEY );

                    if( ( oVersion == null ) || !( oVersion instanceof Number ) )
                    {
                        break;
                    } else {
                        nPrivateVersion = (Number) oVersion;
                    }

                    oVersion = result.get( bfgUtils.PB_VERSION_KEY );

                    if( ( oVersion == null ) || !( oVersion instanceof Number ) )
                    {
                        break;
                    }
                    else
                    {
                        nPublicVersion = (Number) oVersion;

                        if( nPublicVersion.intValue() > nPrivateVersion.intValue() )
                        {
                            break;
                        }
                    }

                    oVersion = privatePB.get( bfgUtils.PB_BASE_VERSION_KEY );

                    if( ( oVersion == null ) || !( oVersion instanceof Number ) )
                    {
                        break;
                    }
                    else
                    {
                        nBaseVersion = (Number) oVersion;
                    }

                    //
                    // The private version of the pasteboard is used if its base version is the same
                    // as the public version. Otherwise the public version is kept.
                    //
                    if( nBaseVersion.intValue() == nPublicVersion.intValue() )
                    {
                        result = privatePB;
                    }
                    else
                        if( nBaseVersion.intValue() >= nPublicVersion.intValue() )
                        {
                            if( nBaseVersion.intValue() > nPublicVersion.intValue() )
                            {
                                // The public pasteboard is kept as the result.
                            }
                        }

                }
            } while (false);
        }

        return( result );
    }

    public static void setPasteboardItem(String name, Hashtable<String, Object> dictionary)
    {
        String      strData;
        Number      nVersion;
        Number      nBaseVersion;
        Object      oVersion;
        byte[]      data;
        boolean     writeSucceeded = false;
        String      state = Environment.getExternalStorageState();

        oVersion = dictionary.get( bfgUtils.PB_VERSION_KEY );
        if( ( oVersion == null ) || !( oVersion instanceof Number ) )
        {
            nVersion = 1;
            nBaseVersion = nVersion;
        }
        else
        {
            nVersion = (Number) oVersion;
            nBaseVersion = nVersion;
            nVersion = nBaseVersion.intValue() + 1;
        }

        dictionary.put( bfgUtils.PB_VERSION_KEY, nVersion );

        strData = bfgSettings.writeToJSON( dictionary );

        try {
            if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                File fileDir = null;
                File filePBItem = null;

                fileDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                // It's possible no storage is currently available.
                if( fileDir != null ) {
                    filePBItem = new File( fileDir, name );
                    if ( filePBItem != null ) {
                        fileDir.mkdirs ();
                        FileOutputStream os = new FileOutputStream( filePBItem );
                        try {
                            data = strData.getBytes( "UTF-8" );

                            data = bfgUtils.useCipherOnData( data, 0, data.length, true );
                            os.write( data );

                            os.flush();
                        } finally {
                            os.close();
                        }

                        writeSucceeded = true;
                    }
                }
            }
            else {
                bfgLog.debug("bfgUtils", "External storage unavailable when setting item in: " + name);
            }
        } catch(Exception e) {
            bfgLog.debug("bfgUtils", "setPasteboardItem: Exception encountered writing pasteboard item " + name);
        }

        //
        // If the public pasteboard could not be written, remember the version it was based on.
        // The data is always written to the private pasteboard.
        //
        if( !writeSucceeded )
        {
            dictionary.put( bfgUtils.PB_BASE_VERSION_KEY, nBaseVersion );
        }

        strData = bfgSettings.writeToJSON( dictionary );
        writeSucceeded = bfgUtils.writeToFile( bfgManager.getBaseContext(), name, dictionary );
    }

    public static void deletePasteboard( String name ) {
        boolean     bResult;
        String      state = Environment.getExternalStorageState();

        try {
            if ( Environment.MEDIA_MOUNTED.equals(state) ) {
                File fileDir = null;
                File filePBItem = null;

                fileDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );

                // It's possible no storage is currently available.
                if( fileDir != null ) {
                    filePBItem = new File( fileDir, name );
                    if( filePBItem != null ) {
                        bResult = filePBItem.delete();
                        if (!bResult) {
                            bfgLog.debug("bfgUtils", "deletePasteboard: Failed to delete pasteboard item: " + name);
                        }
                    }
                }
            }
            else {
                bfgLog.debug("bfgUtils", "External storage unavailable when deleting pasteboard: " + name);
            }
        } catch(Exception e) {
            bfgLog.debug("bfgUtils", "deletePasteboard: Exception encountered deleting pasteboard item " + name);
        }
    }

    private static byte[] useCipherOnData( byte[] data, int offset, int length, boolean bEncrypt ) {
        int     iCipherMode;
        byte[]  result = null;

        if( bEncrypt ) {
            iCipherMode = Cipher.ENCRYPT_MODE;
        } else {
            iCipherMode = Cipher.DECRYPT_MODE;
        }

        try {
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec( PBE_SALT, PBE_COUNT );
            PBEKeySpec pbeKeySpec = new PBEKeySpec( PBE_PASSWORD );
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );

            SecretKey pbeKey = keyFac.generateSecret( pbeKeySpec );

            Cipher pbeCipher = Cipher.getInstance( "PBEWithMD5AndDES" );
            pbeCipher.init( iCipherMode, pbeKey, pbeParamSpec );

            result = pbeCipher.doFinal( data, offset, length );
        } catch( Exception e ) {
            bfgLog.debug("bfgUtils", "useCipherOnData: Exception encountered ");
        }

        return( result );
    }

    public static String getAppIdentifier()
    {
        String  result = "";
        Context context = null;

        context = bfgManager.getBaseContext();
        if( context != null )
        {
            result = context.getPackageName();
        }
        else
        {
            bfgLog.e("bfgUtils", "getAppIdentifier() returning empty string because there is a null base context on bfgManager");
        }

        return result;
    }

    public static String getAppVersionCode()
    {
        String      result = null;
        Context 	context = bfgManager.getBaseContext();

        if( context != null )
        {
            PackageManager pm  = context.getPackageManager();
            String strPackageName = context.getPackageName();

            try
            {
                PackageInfo pi = pm.getPackageInfo(strPackageName, 0);
                result = Integer.toString( pi.versionCode );
            }
            catch (Exception e)
            {
                bfgLog.e("bfgManager", "Exception occurred attempting to retrieve package version info");
            }
        }

        return( result );
    }

    public static String getAppVersionName()
    {
        String      result = null;
        Context 	context = bfgManager.getBaseContext();

        if( context != null )
        {
            PackageManager pm  = context.getPackageManager();
            String strPackageName = context.getPackageName();

            try
            {
                PackageInfo pi = pm.getPackageInfo(strPackageName, 0);
                result = pi.versionName;
            }
            catch (Exception e)
            {
                bfgLog.debug("bfgManager", "Exception occurred attempting to retrieve package version info for versionName");
            }
        }

        return( result );
    }

    public static String getAppDisplayName()
    {
        String      result = null;
        Context 	context = bfgManager.getBaseContext();

        if( context != null )
        {
            PackageManager pm  = context.getPackageManager();
            String strPackageName = context.getPackageName();

            try
            {
                ApplicationInfo appInfo;
                CharSequence   charsLabel;

                appInfo = pm.getApplicationInfo(strPackageName, 0);
                charsLabel = pm.getApplicationLabel(appInfo);

                if( charsLabel != null )
                {
                    result = charsLabel.toString();
                }
            }
            catch (Exception e)
            {
                bfgLog.e("bfgManager", "Exception occurred attempting to retrieve application display name");
            }
        }

        return( result );
    }

    public static String getApplicationName() {
        String result = null;
        Context  context = bfgManager.getBaseContext();
        if ( context != null ) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            result = applicationInfo.name;

            // If result is still null go with the application identifier.
            if ( result == null ) {
                result = bfgUtils.getAppIdentifier();
            }
        }

        return( result );
    }

    public static Hashtable<String, Object> loadJsonFile( String filename )
    {
        byte[]                      data;
        String                      jsonText;
        Hashtable<String, Object>   hashtable = null;

        String stringFilePath = bfgUtils.fullPathFromBundle( filename );
        if ( stringFilePath != null )
        {
            data = bfgUtils.dataWithContentsOfFile( stringFilePath );
            if ( data != null )
            {
                jsonText = null;
                try
                {
                    jsonText = new String( data, "UTF-8" );
                }
                catch ( UnsupportedEncodingException e )
                {
                    bfgLog.debug("bfgUtils", "Unable to read contents of file '" + filename + "' as UTF-8");
                }
                hashtable = bfgSettings.readFromJSON(jsonText, null);
            }
        }
        return( hashtable );
    }

    public static int getValueForKeyAsInt( Hashtable<?, ?> table, Object key )
    {
        int     result = 0;
        Object  obj = table.get( key );

        if ( obj instanceof String ) {
            result = Integer.parseInt( (String) obj );
        } else if ( obj instanceof Integer ) {
            result = (Integer) obj;
        }

        return( result );
    }

    public static byte[] dataWithContentsOfFile( String filepath ) {
        byte[]  retVal = null;
        Context context = bfgManager.getBaseContext();
        if ( context != null ) {
            try {
                InputStream is;
                AssetManager assets = context.getAssets();

                is = assets.open( filepath );
                retVal = bfgUtils.dataFromInputStream( is );
                is.close();
            } catch (Exception e) {
                bfgLog.debug("bfgUtils", "Exception encountered loading data for file in assets path: " + filepath, e);
            }
        }

        return( retVal );
    }

    /**
     * Reads the file data at the given path and returns it as a byte array.
     *
     * @param filepath path to file to load into a byte array.
     * @return byte array of file data on disk at the given path.
     */
    public static byte[] dataWithContentsOfExternalFile( String filepath ) {
        byte[]      retVal = null;
        InputStream is;

        try {
            is = new FileInputStream( filepath );
            retVal = bfgUtils.dataFromInputStream( is );
            is.close();
        } catch ( Exception e ) {
            bfgLog.debug("bfgUtils", "Exception encountered loading data for file in external storage: " + filepath, e);
        }

        return( retVal );
    }

    /**
     * Writes the provided byte array to the given path - destroying anything that existed at the path previously.
     *
     * @param data byte array data to be written to disk.
     * @param filepath file location of output file
     * @return true if the data was written.
     */
    public static boolean writeDataToExternalFile( byte[] data, String filepath ) {
        String state;
        FileOutputStream os;
        boolean result = false;

        state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
            try {
                os = new FileOutputStream( filepath );
                os.write( data );
                os.flush();
                os.close();
                result = true;
            } catch ( Exception e ) {
                bfgLog.debug("bfgUtils", "Exception encountered writing data to file: " + filepath, e);
            }
        } else {
            bfgLog.debug("bfgUtils", "External storage not available for writing: " + filepath);

        }

        return result;
    }


    public static byte[] dataFromInputStream( InputStream is ) {
        return( bfgUtils.dataFromInputStream( is, DEFAULT_DATA_LOAD_BUFFER_SIZE ) );
    }

    public static byte[] dataFromInputStream( InputStream is, int iBufferSize ) {
        byte[]  data;
        int     iBytesRead = 0;
        int     iWritePos = 0;

        try {
            data = new byte[iBufferSize];

            while ( iBytesRead >= 0 ) {
                iWritePos += iBytesRead;

                if ( iWritePos == data.length ) {
                    byte[] newData = new byte[data.length + iBufferSize];
                    System.arraycopy( data, 0, newData, 0, data.length );

                    data = newData;
                }

                iBytesRead = is.read( data, iWritePos, data.length - iWritePos );
            }
            //now, copy valid data
            if ( iWritePos > 0 ) {
                byte[] compactedData = new byte[iWritePos];
                System.arraycopy( data, 0, compactedData, 0, iWritePos );
                data = compactedData;
            } else {
                data = null;
                bfgLog.debug( "bfgUtils", "dataFromInputStream: No bytes available to be read from stream" );
            }
        } catch ( Exception e ) {
            bfgLog.debug("bfgUtils", "dataFromInputStream: Exception encountered loading data from stream", e);
            data = null;
        }

        return( data );
    }

    public static String readStringFromDictionary( Hashtable<String, Object> dictionary, String keyname, String defaultValue )
    {
        String  result = defaultValue;
        Object  objValue = dictionary.get( keyname );

        if ( objValue instanceof String )
        {
            result = (String) objValue;
        }
        else
            if ( objValue != null )
            {
                result = objValue.toString();
            }

        return( result );
    }

    public static Number readNumberFromDictionary( Hashtable<String, Object> dictionary, String keyname )
    {
        Number  result = null;
        Object  objValue = dictionary.get( keyname );

        if ( objValue instanceof Number )
        {
            result = (Number) objValue;
        }
        else
            if ( objValue != null )
            {
                try
                {
                    result = Double.valueOf( objValue.toString() );
                }
                catch( Exception e )
                {
                    // Only Numbers are acceptable.
                }
            }

        return( result );
    }

    public static double readDoubleFromDictionary( Hashtable<String, Object> dictionary, String keyname, double defaultValue )
    {
        double  result = defaultValue;
        Object  objValue = dictionary.get( keyname );

        if ( objValue instanceof Number )
        {
            result = ( (Number) objValue ).doubleValue();
        }
        else
            if ( objValue != null )
            {
                result = Double.parseDouble( objValue.toString() );
            }

        return( result );
    }

    public static double readFloatFromDictionary( Hashtable<String, Object> dictionary, String keyname, float defaultValue )
    {
        return( (float) bfgUtils.readDoubleFromDictionary( dictionary, keyname, defaultValue ) );
    }

    public static int readIntFromDictionary( Hashtable<String, Object> dictionary, String keyname, int defaultValue )
    {
        return( (int) bfgUtils.readDoubleFromDictionary( dictionary, keyname, defaultValue ) );
    }

    public static boolean readBooleanFromDictionary( Hashtable<String, Object> dictionary, String keyname, boolean defaultValue )
    {
        boolean result;
        String  strValue;
        Object  objValue = dictionary.get( keyname );

        result = defaultValue;

        do
        {
            if ( objValue == null )
            {
                break;
            }

            strValue = objValue.toString();
            result = bfgUtils.stringToBoolean( strValue, defaultValue );

        } while ( false );

        return( result );
    }

    public static boolean stringToBoolean( String strValue, boolean defaultVal )
    {
        do
        {
            if ( strValue.equalsIgnoreCase("yes") || strValue.equalsIgnoreCase("true") || strValue.equals("1") )
            {
                defaultVal = true;
                break;
            }

            if ( strValue.equalsIgnoreCase("no") || strValue.equalsIgnoreCase("false") || strValue.equals("0") )
            {
                defaultVal = false;
                break;
            }
        } while ( false );
        return defaultVal;
    }

    public static String lastPathComponent( String path ) {
        int     last;
        int     first;
        int     prev;
        String  result = null;

        do {
            if ( path == null ) {
                break;            // Safety valve.
            }

            first = path.indexOf( '/' );
            last = path.lastIndexOf( '/' );

            if ( last == -1 ) {
                result = path;
            } else {
                if ( last != ( path.length() - 1 ) ) {
                    result = path.substring( last + 1 );
                } else {
                    if ( last == 0 ) {
                        result = path;
                    } else {
                        if ( first == last ) {
                            result = path.substring( 0, last );
                        } else {
                            prev = path.lastIndexOf( '/', last - 1 );
                            result = path.substring( prev + 1, last );
                        }
                    }
                }
            }
        } while ( false );

        return( result );
    }

    public static String stringByDeletingLastPathComponent( String path )
    {
        String  result;
        int     index;

        index = path.lastIndexOf( '/' );

        if ( index == -1 )
        {
            result = path;
        }
        else
        {
            result = path.substring( 0, index );
        }

        return( result );
    }

    public static boolean deleteDirectory( File pathToDelete ) {
        boolean bResult = true;
        boolean bAllDeleted = true;

        if( pathToDelete.isDirectory() ) {
            File[] files = pathToDelete.listFiles();
            File file;

            for( int i = 0; i < files.length; ++i ) {
                bResult = true;
                file = files[i];

                if( file.isFile() ) {
                    bResult = file.delete();
                } else
                    if( file.isDirectory() ) {
                        bResult = deleteDirectory( file );
                    }

                if( !bResult ) {
                    bAllDeleted = false;
                    bfgLog.debug("bfgUtils", "Failed to remove item from file system: " + file.toString());
                }
            }

            bResult = pathToDelete.delete() && bAllDeleted;
        }

        return( bResult );
    }

    public static boolean deleteFile( String fileToDelete ) {
        boolean result = false;
        File pathToFile = new File( fileToDelete );

        if( pathToFile.exists() && !pathToFile.isDirectory() ) {
            result = pathToFile.delete();
        }

        return( result );
    }

    public static String changeExtension( String filename, String newExtension ) {
        String  result;
        int     index;

        index = filename.lastIndexOf( '.' );

        if ( index != -1 ) {
            result = filename.substring( 0, index + 1 ) + newExtension;
        } else {
            result = filename + "." + newExtension;
        }

        return( result );
    }

    public static String getExternalCachePath() {
        String result = null;
        File   directory;
        Context context;

        context = bfgManager.getBaseContext();
        if ( context == null ) {
            result = null;
        } else {
            directory = context.getExternalCacheDir();

            if ( directory != null ) {
                result = directory.toString();
            }

        }

        return( result );
    }

    public static boolean writeToFile( Context context, String prefsName, Hashtable<String, Object> dictionary )
    {
        boolean res = false;
        File directory;
        String strJson = null;
        byte[] outBytes;

        if ( context != null )
        {
            do
            {
                if ( dictionary != null )
                {
                    strJson = bfgSettings.writeToJSON( dictionary );
                }

                try
                {
                    directory = context.getDir( "", Context.MODE_PRIVATE );

                    File outFile = new File( directory, prefsName );
                    FileOutputStream os = new FileOutputStream( outFile );
                    try {
                        outBytes = strJson.getBytes( "UTF-8" );
                        os.write( outBytes );

                        os.flush();
                    } finally {
                        os.close();
                    }
                    res = true;
                }
                catch (Exception e)
                {
                    bfgLog.debug("bfgUtils", "Exception occurred writing settings file: " + prefsName);
                }
            } while( false );
        }

        return( res );
    }

    public static Hashtable<String, Object> readFromDisk( Context context, String prefsName, Hashtable<String, Object> defaultValue )
    {
        byte[]      inBytes;
        String      strJson = null;
        Hashtable<String, Object> result = defaultValue;

        try {
            if ( context != null ) {
                File directory = context.getDir("", Context.MODE_PRIVATE);
                File inFile = new File( directory, prefsName );
                FileInputStream is = new FileInputStream( inFile );

                try {
                    inBytes = bfgUtils.dataFromInputStream( is );
                    if ( inBytes != null ) {
                        strJson = new String( inBytes, "UTF-8" );
                    }
                } finally {
                    is.close();
                }
            }
            else
            {
                bfgLog.debug("bfgUtils", "readFromDisk(): Null context supplied");
            }
        } catch (FileNotFoundException e) {
            // It is possible reading from disk occurred before anything got written to disk.
            bfgLog.debug("bfgUtils", "Unable to open '" + prefsName + "' for reading; file not found.");
        } catch (Exception e) {
            bfgLog.debug("bfgUtils", "Exception occurred reading preferences: " + prefsName, e);
        }

        if (strJson != null) {
            result = bfgSettings.readFromJSON( strJson, defaultValue );
        }

        return( result );
    }

    public static void displayAlertWithTitle( Activity activity, String title, String message )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        String              strAccept = bfgUtils.getStringFromRes("ok");

        builder.setCancelable( false );

        if (!TextUtils.isEmpty( title )) {
            builder.setTitle( title );
        }

        builder.setMessage( message );

        builder.setPositiveButton( strAccept, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int id )
            {
                dialog.dismiss();
            }
        });

        AlertDialog alertView = builder.create();
        alertView.setOwnerActivity( activity );
        alertView.show();
    }

    public static void saveRootViewToJpeg( View rootView, String fileName ) {
        String path = Environment.getExternalStorageDirectory().toString() + "/" + fileName + ".jpg";

        rootView.setDrawingCacheEnabled( true );
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled( false );

        File imageFile = new File( path );
		
		try
		{
			OutputStream fout = new FileOutputStream( imageFile );
			try {
				bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fout );
				fout.flush();
			} finally {
				fout.close();
			}
		}
		catch ( FileNotFoundException e) { /* ignore error */ }
		catch ( IOException e ) { bfgLog.debug("bfgUtils", "Exception encountered writing image file: " + path, e); }
		catch ( Throwable t ) { throw t; }

		bitmap.recycle();

    }

    @SuppressLint("NewApi")
    public static Set<String> getQueryParameterNames( Uri uri )
    {
        Set<String> queryParameterNames = null;

        if( Build.VERSION.SDK_INT >= 11 )
        {
            //
            // API 11 and higher supports the getQueryParameterNames API. For older devices,
            // we have to provide an implementation.
            //
            queryParameterNames = uri.getQueryParameterNames();
        }
        else
        {
            if( uri.isOpaque() )
                throw new UnsupportedOperationException("This isn't a hierarchical URI.");

            String query = uri.getEncodedQuery();
            if( query == null )
                queryParameterNames = Collections.emptySet();
            else
            {
                Set<String> names = new LinkedHashSet<String>();
                int start = 0;
                do
                {
                    int next = query.indexOf('&', start);
                    if( next == -1 )
                        next = query.length();

                    int separator = query.indexOf('=', start);
                    if( separator > next || separator == -1 )
                        separator = next;

                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));
                    start = next + 1;
                }
                while( start < query.length() );

                queryParameterNames = Collections.unmodifiableSet(names);
            }
        }

        return( queryParameterNames );
    }

    public static int getResourceId(Context context, String type, String name) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        Resources r = context.getResources();
        return r.getIdentifier(name,  type, context.getPackageName());
    }

    public static String getStringFromRes(String name) {
        int stringID = getResourceId(bfgManager.getBaseContext(), "string", name);
        return bfgManager.getBaseContext().getResources().getString(stringID);
    }

    public static String getLocalizedStringFromRes(String name, String locale) {
        String result;

        try
        {
            Configuration conf = new Configuration( bfgManager.getBaseContext().getResources().getConfiguration() );
            conf.locale = new Locale( locale );
            Resources res = bfgManager.getBaseContext().createConfigurationContext( conf ).getResources();
            result = res.getString(bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", name));
        }
        catch( Exception e )
        {
            // Any failure falls back to the string from the default resources.
            result = bfgUtils.getStringFromRes(name);
        }

        return( result );
    }

    public static Hashtable<String, Object> getJSONObjectFromRes(String name) {
        Hashtable<String, Object> hashtable = null;
        int jsonID = getResourceId(bfgManager.getBaseContext(), "raw", name);
        if (jsonID != 0) {
            InputStream is = bfgManager.getBaseContext().getResources().openRawResource(jsonID);
            StringWriter writer = new StringWriter();
            try {
                IOUtils.copy(is, writer);
            } catch (IOException e) {
                bfgLog.e("bfgUtils", "IOException when trying to read file " + name);
                return hashtable;
            } finally {
                IOUtils.closeQuietly(is);
            }
            hashtable = bfgSettings.readFromJSON(writer.toString(), null);
        }
        return hashtable;
    }

    public static void loadImageFromRes(String name, ImageView iv)
    {
        iv.setImageResource(getResourceId(bfgManager.getBaseContext(), "drawable",  name));
    }

    public static Bitmap getBitmapFromRes(String name) {
        return BitmapFactory.decodeResource(bfgManager.getBaseContext().getResources(), getResourceId(bfgManager.getBaseContext(), "drawable", name));
    }

    public static Drawable getDrawableFromRes(String name) {
        return bfgManager.getBaseContext().getResources().getDrawable(getResourceId(bfgManager.getBaseContext(), "drawable", name));
    }

    public static int getColorFromRes(String name) {
        int colorID = getResourceId(bfgManager.getBaseContext(), "color", name);
        return bfgManager.getBaseContext().getResources().getColor(colorID);
    }

    /**
     * Returns true if the intent was launched from a deep link.  False if not.
     * It determines this by checking if it's URI is not null and if the scheme of it's URI is either "http" or "https"
     * @param intent The intent to determine if it was launched from a deep link or not.
     * @return true if the intent was launched from a deep link.  False if not.
     */
    public static boolean isIntentFromDeepLink(Intent intent) {
        if (intent != null) {
            Uri uriData = intent.getData();
            if (uriData != null) {
                String scheme = uriData.getScheme();
                if ( scheme != null && ( scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean checkPlayServices( Activity activity ) {
        boolean playServicesAvailable = false;

        if( !bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase( "amazon" ) ) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

            int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
            if (resultCode == ConnectionResult.SUCCESS) {
                playServicesAvailable = true;
            } else {
                bfgLog.e( "bfgUtils", "This device cannot use Google Play Services." );
            }
        }

        return playServicesAvailable;
    }

    /**
     * Checks the 'bfg_override_app_name' setting to override the app name. If it's not set then defaults
     * to the normal game 'app_name' value in the strings.xml file.
     * @return A valid app name or throws an exception.
     */
    public static String getAppName() {
        // Use a Cached value so we don't have to go through the process every time.
        if( sAppName == null )
        {
            Context context = bfgManager.getBaseContext();

            if( context != null ) {

                // Force To Use The American English Language String Of App_Name From The Strings.XML File
                Configuration config = new Configuration();
                config.setToDefaults();
                config.locale = Locale.US; // Default is English Language US
                Resources enResources = new Resources(context.getAssets(), null, config);
                String appName = bfgUtils.removeNonAlphaNumerics(enResources.getString(bfgUtils.getResourceId(context, "string", "app_name")));
                String overrideAppName = bfgUtils.removeNonAlphaNumerics(bfgSettings.getString("bfg_override_app_name", null));

                // If the string exists, scan it against the criteria rules and use it, otherwise keep the normal "app_name"
                // from the strings.xml file
                if (!TextUtils.isEmpty(overrideAppName)) {
                    if (isValidAppName(overrideAppName)) {
                        appName = overrideAppName;
                    }
                    else {
                        String errorMsg = String.format("%s: 'bfg_override_app_name' : '%s' is invalid in bfg_first_launch_settings.json", bfgUtils.TAG, overrideAppName);
                        bfgLog.e(TAG, errorMsg);
                        throw new InvalidParameterException(errorMsg);
                    }
                }

                // Doublecheck the default string or whatever was chosen
                if (!isValidAppName(appName)) {
                    if (!TextUtils.isEmpty(appName)) {
                        String errorMsg = String.format("%s: app_name (normal or overridden) '%s' is invalid", bfgUtils.TAG, appName);
                        bfgLog.e(TAG, errorMsg);
                        throw new InvalidParameterException(errorMsg);
                    }
                    else {
                        String errorMsg = String.format("%s: No app_name was provided - Required string", bfgUtils.TAG);
                        bfgLog.e(TAG, errorMsg);
                        throw new InvalidParameterException(errorMsg);
                    }
                }

                // The app name is good!  Set it to instance var
                sAppName = appName;
            }
            else {
                throw new NullPointerException(String.format("%s: Base Context is null", bfgUtils.TAG));
            }
        }

        return sAppName;
    }

    private static String removeNonAlphaNumerics(String inputValue) {
        return( (inputValue != null) ? inputValue.replaceAll("[^A-Za-z0-9]", "") : null);
    }

    /**
     * Validates the appName passed to it.
     * Right now the criteria is that it:
     * 1.)  Is not empty, null and is alphanumeric.
     * 2.)  Is not longer than 50 characters.
     * @param appName The app name to check.
     * @return true if the app name is not null or empty, if it's alphanumeric and if it's not longer than 50 characters.  False otherwise.
     */
    private static boolean isValidAppName(String appName) {
        boolean result = false;

        // Conditions or rules for checks for multiple app name checks will be done here
        if (TextUtils.isEmpty(bfgUtils.removeNonAlphaNumerics(appName))) {
            bfgLog.e( TAG, String.format("App name value of '%s' is invalid, app_name can only contain alphanumeric string.", appName));
        }
        else if (appName.length() > MAX_APP_NAME_LENGTH) {
            bfgLog.e(TAG, String.format("App name value of '%s' is invalid because it is longer than %d characters.", appName, MAX_APP_NAME_LENGTH));
        }
        else {
            result = true;
        }

        return result;
    }

    public static boolean isTablet() {
        Context context = bfgManager.getBaseContext();
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void getAndroidStoreKey() {
        String urlForGoogleKey = bfgReporting.urlForEndpoint("/purchase", "/google/v1/getToken/");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlForGoogleKey, null, new Response.Listener<JSONObject>() {

            NSNotification result = NSNotification.notificationWithName( "NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null );

            @Override
            public void onResponse(JSONObject response) {
                // decrypt the token
                JNCryptor cryptor = new AES256JNCryptor();
                cryptor.setPBKDFIterations(1);

                try {
                    byte[] decryptedToken = Base64.decode(response.getString("token"), Base64.DEFAULT);
                    String dataToDecrypt = bfgUtils.sha1StringAsHex("google_rsa_key_" + bfgUtils.getAppIdentifier().toLowerCase());
                    byte[] decryptedData = cryptor.decryptData(decryptedToken, dataToDecrypt.toCharArray());

                    String key = new String(decryptedData);
                    if (!key.isEmpty()) {
                        bfgSettings.set("android_store_key", key);
                        result = NSNotification.notificationWithName( "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED", key );
                    }
                }
                catch (Exception e) {
                    bfgLog.e(TAG, "Error decrypting/setting google key.");
                    e.printStackTrace();
                }

                if( NSNotificationCenter.defaultCenter() != null ) {
                    NSNotificationCenter.defaultCenter().postNotification( result, 0L );
                }

                if (bfgSettings.get("android_store_key", null) == null) {
                    bfgLog.e(TAG, "No token detected, contact your producer for token.");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                bfgLog.e(TAG, "tokenRequestError: " + error.toString());

                if (NSNotificationCenter.defaultCenter() != null && bfgSettings.get("android_store_key", null) == null) {
                    NSNotificationCenter.defaultCenter().postNotification( NSNotification.notificationWithName( "NOTIFICATION_IAB_KEY_DECRYPT_FAILED", null ), 0L );
                }

            }
        });

        // Access the RequestQueue through bfgVolley singleton class.
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Returns the screen pixel width and height and the resolution type of the current device,
     * as determined during the object's initialization.
     */
    public int getScreenPixelWidth() { return(mScreenPixelWidth); }
    public int getScreenPixelHeight() { return(mScreenPixelHeight); }
    public int getScreenResolutionType() { return( mDeviceResolution ); }

    /**
     * Reports whether the game is currently running in landscape mode.
     *
     * Checks the configuration orientation of the parent activity.
     *
     * @return true if the app is in landscape mode, false otherwise or if there is no parent activity.
     */
    public boolean isLandscape() {
        boolean  bLandscape = false;
        Activity activity = bfgManager.getParentViewController();
        if( activity != null ) {
            if( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                bLandscape = true;
            } else {
                bLandscape = false;
            }
        }

        return( bLandscape );
    }

    public String _replaceURLKeywords(String debugServerSetting, String defaultServer, String service, String additionalParams)
    {
        String      serverDomain = debugServerSetting == null ? defaultServer : bfgSettings.getString(debugServerSetting, defaultServer);
        String      finalURL;
        Date        date = bfgTimeManager.sharedInstance().adjustedDate();
        String      resolution = bfgUtils.getResolution(false);

        finalURL = new String();
        if (service != null) {
            finalURL += service;
        }

        if (additionalParams != null) {
            finalURL += additionalParams;
        }

        finalURL = bfgUtils.replaceString(finalURL, "VAR_SERVER", serverDomain);
        finalURL = bfgUtils.replaceString(finalURL, "VAR_UDID", bfgUDID());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_BFG_VER", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT ));
        finalURL = bfgUtils.replaceString(finalURL, "VAR_TIMESTAMP_PST", bfgUtils.sharedInstance().getDateFormatterPST().format(date));
        finalURL = bfgUtils.replaceString(finalURL, "VAR_TIMESTAMP_CUR", bfgUtils.sharedInstance().getDateFormatterCurrentZone().format(date));
        finalURL = bfgUtils.replaceString(finalURL, "VAR_LANGUAGE", bfgUtils.userPreferredLanguage());
        // The suffix keyword contains the bundle ID keyword, so it is replaced first.
        finalURL = bfgUtils.replaceString(finalURL, "VAR_BUNDLE_ID_SUFFIX", bfgUtils.lastPartOfBundleIdentifier());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_BUNDLE_ID", bfgUtils.getAppIdentifier());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_RESOLUTION", resolution);
        finalURL = bfgUtils.replaceString(finalURL, "VAR_OS_VER", String.valueOf(Build.VERSION.RELEASE));
        finalURL = bfgUtils.replaceString(finalURL, "VAR_API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
        finalURL = bfgUtils.replaceString(finalURL, "VAR_APP_STORE", bfgPurchase.sharedInstance().getAppstoreName());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_APP_VERSION", bfgUtils.getAppVersionCode());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

        try {
            finalURL = bfgUtils.replaceString(finalURL, "VAR_DEVICE_CARRIER", URLEncoder.encode(bfgUtils.getDeviceCarrier(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            finalURL = bfgUtils.replaceString(finalURL, "VAR_DEVICE_BRAND", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            finalURL = bfgUtils.replaceString(finalURL, "VAR_DEVICE_MODEL", URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        finalURL = bfgUtils.replaceString(finalURL, "VAR_DEVICE_IDIOM", bfgUtils.getDeviceIdiom());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_COUNTRY_CODE", Locale.getDefault().getCountry());
        finalURL = bfgUtils.replaceString(finalURL, "VAR_LANGUAGE", Locale.getDefault().getLanguage());
        bfgLog.debug("bfgUtils", "getFinalURL finalURL = " + finalURL);

        if( serverDomain != null )
        {
        	try {
        	    URI uri = new URI( null, finalURL, null );
        	    finalURL = uri.toString();
        	} catch (Exception e ) {
        	    // An exception here means the URL contained a character the URI constructor rejected.
            bfgLog.debug("bfgUtils", "replaceURLKeywords: Exception encountered replacing keywords in URL");
        	}
        }

        return( finalURL );
    }

    /**
     * Returns the DateFormatter instance to convert timestamps from current time zone
     */
    public DateFormat getDateFormatterCurrentZone() {
        if( mCurrentTimeZoneFormatter == null ) {
            mCurrentTimeZoneFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US );
        }

        return( mCurrentTimeZoneFormatter );
    }

    /**
     * Returns the DateFormatter instance to convert timestamps from PST
     */
    public DateFormat getDateFormatterPST() {
        if( mPstFormatter == null ) {
            mPstFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US );
            mPstFormatter.setTimeZone(TimeZone.getTimeZone("PST"));
        }

        return( mPstFormatter );
    }

}
