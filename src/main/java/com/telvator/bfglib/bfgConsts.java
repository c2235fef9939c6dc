/*
 * Holds the library's shared constants: server hosts, service path fragments, URL and query
 * templates, placeholder tokens, and key names for settings, push, purchase and reporting data.
 * The templates contain VAR_ tokens whose text equals the value of the placeholder constant of the
 * same name, so a caller can look up that constant and swap the token for a runtime value. Hosts
 * and path fragments are shaped so that joining them yields exactly one slash between parts.
 */
package com.telvator.bfglib;

public class bfgConsts {
	// endpoint constants
	public static final String BFGCONST_GDN_SERVER = "https://gdn.telvator.com/";
	/**
	 * Relative fragment with no leading slash, so appending it to the GDN server value, which ends
	 * in a slash, gives one separator.
	 */
	public static final String BFGCONST_GDN_STATIC_SERVER = "static/";
	/**
	 * No trailing slash here, because the path fragments below start with one; for example, this
	 * host plus the service check path gives the host followed by "/serviceCheck/v1/".
	 */
	public static final String BFGCONST_MOBILE_SERVER = "https://mobile.telvator.com";

	/**
	 * Template whose VAR_SERVER, VAR_LANGUAGE, VAR_BUNDLE_ID and VAR_APP_VERSION tokens must each
	 * be replaced before it is a usable URL.
	 */
	public static final String BFGCONST_STARTUP_SERVICE = "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION";
	/**
	 * Uses the same VAR_SERVER and VAR_BUNDLE_ID tokens as the startup template, so the same
	 * substitution step serves both.
	 */
	public static final String BFGCONST_DEVICE_SERVICE = "VAR_SERVER/device/android/v1/VAR_BUNDLE_ID";
	/**
	 * Kept as text rather than a number, so any numeric use has to parse it first.
	 */
	public static final String BFGCONST_GDN_TIMEOUT = "6000";
	/**
	 * Versioned fragments from here to the token path start and end with a slash, so a following
	 * segment can be appended without adding a separator.
	 */
	public static final String BFGCONST_SERVICE_BASE_PATH = "/serviceCheck/v1/";
	public static final String BFGCONST_INSTALL_PATH = "/install/v1/";
	public static final String BFGCONST_SESSION_START_PATH = "/sessionStart/v1/";
	public static final String BFGCONST_SESSION_END_PATH = "/sessionEnd/v1/";
	public static final String BFGCONST_CUSTOM_EVENT_PATH = "/custom/v1/";
	public static final String BFGCONST_BFGCUSTOM_EVENT_PATH = "/bfgCustom/v1/";
	public static final String BFGCONST_ERROR_PATH = "/error/v1/";
	/**
	 * Base paths with no trailing slash, meant to precede a fragment that starts with one; for
	 * example, "/reporting" plus "/install/v1/" gives "/reporting/install/v1/".
	 */
	public static final String BFGCONST_SESSION_NON_KPI_REPORTING_BASE_PATH = "/telemetry";
	public static final String BFGCONST_SESSION_REPORTING_BASE_PATH  = "/reporting";
	public static final String BFGCONST_GOOGLE_PURCHASE = "/google/v1/";
	/**
	 * Extends the Google purchase fragment above with a "getToken/" segment.
	 */
	public static final String BFGCONST_TOKEN_PATH = "/google/v1/getToken/";

	/**
	 * Combines with the Amazon fragment below, giving "/purchase/amazon/v1/".
	 */
	public static final String BFGCONST_PURCHASE_BASE_PATH  = "/purchase";
	public static final String BFGCONST_AMAZON_PURCHASE  = "/amazon/v1/";

	public static final String BFGCONST_HMID = "hmid";

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; the product fits in an int before being widened to
	 * long.
	 */
	public static final long BFGCONST_HTTP_RESPONSE_CACHE_SIZE = 10 * 1024 * 1024; // 10MB in bytes

	public static final int BFGCONST_MAX_SEND_EVENTS = 1000;

	public static final String BFGCONST_PLATFORM_ANDROID = "android";

	// constant url programs
	public static final String BFGCONST_PRIVACY_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html";
	/**
	 * Like the privacy template, the country code token sits inside the host name, so it must be
	 * replaced before the URL can resolve.
	 */
	public static final String BFGCONST_TERMS_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/terms.html";
	/**
	 * Also carries VAR_SUPPORT_ID in its query, so two tokens need replacing.
	 */
	public static final String BFGCONST_SUPPORT_URL = "http://www.telvator.VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
	public static final String GOOGLE = "google";
	public static final String AMAZON = "amazon";

	/**
	 * Refers to the GOOGLE constant, so the default store name changes along with it.
	 */
	public static final String DEFAULT_APPSTORE = GOOGLE;

	// dynamic constants
	public static final String BFGCONST_DEFAULT_POST_BODY = "apiKey=VAR_API_KEY&payload=VAR_PAYLOAD";
	/**
	 * Query string assembled from literals at compile time; platform is fixed to "android" while
	 * every other value is a VAR_ token replaced at runtime.
	 */
	public static final String BFGCONST_STANDARD_PARAMS = "bfgudid=VAR_UDID&bfglib=VAR_BFG_VER&bundleID=VAR_BUNDLE_ID&datetime=VAR_TIMESTAMP_PST" +
			"&language=VAR_LANGUAGE&resolution=VAR_RESOLUTION&platform=android&appStore=VAR_APP_STORE&userID=VAR_USERID" +
			"&appVersion=VAR_APP_VERSION&countryCode=VAR_COUNTRY_CODE&deviceCarrier=VAR_DEVICE_CARRIER&osVersion=VAR_OS_VER" +
			"&apiLevel=VAR_API_LEVEL&deviceBrand=VAR_DEVICE_BRAND&deviceModel=VAR_DEVICE_MODEL&deviceIdiom=VAR_DEVICE_IDIOM";
	public static final byte[] CONST_BYTE_KEY = new String("{}").getBytes();

	// other constants
	public static final String INVALID_BFGUDID = "0000000000000000000000000000000000000000";

	/**
	 * Package-private separators for joining a path to a query string and path segments to each
	 * other.
	 */
	static final String kQueryStringSeparator = "?";
	static final String kPathSeparator = "/";

	// Google Play - StoreURIScheme
	public static final String BFGCONST_GOOGLE_PLAY_MARKET_URI_SCHEME="market";

	// Google Play - URI
	static final String kGooglePlayProductDetailsURL = "http://play.google.com/store/apps/details";

	// Google Play - Path component of the URL
	public static final String BFGCONST_GOOGLE_PLAY_MARKET_DETAILS ="details";

	// Google Play - Apps
	static final String kGooglePlaySearchAppsURL = "http://play.google.com/store/search";
	// Google Play - Collection URL
	static final String kGooglePlayCollection = "http://play.google.com/store/apps/collection";

	

	// Google Play - Kiosk - Games
	public static final String BFGCONST_GOOGLE_PLAY_MARKET_COLLECTION ="collection";

	// Amazon Retail Web Site - URI
	static final String kAmazonRetailWebsiteURL = "http://www.amazon.com/gp/mas/dl/android";

	// Amazon StoreURIScheme
	public static final String BFGCONST_AMAZON_STORE_URI_SCHEME="amzn";

	/**
	 * Uses the market scheme and details path named by the Google Play constants above.
	 */
	public static final String GAMEFINDER_GOOGLE_STORE_URI="market://details?id=com.telvator.gamesappAndroidGoogleFree";

	/**
	 * Uses the amzn scheme named by the Amazon store constant above.
	 */
	public static final String GAMEFINDER_AMAZON_STORE_URI="amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree";

	// GameFinder Videos URIs
	public final static String kGameFinderURIGoogle = "com.telvator.gamesappandroidgooglefree://";
	/**
	 * Both app URI prefixes end in "://", so appending a path or query gives a complete URI.
	 */
	public final static String kGameFinderURIAmazon = "com.telvator.gamesappandroidamazonfree://";

	public static final String BFGCONST_GOOG_KEY = "google_rsa_key_";


	
	// reset of the client playsession SESSION_RESET_SECONDS
	public static final long BFGCONST_RESET_PLAY_SESSION_DELTA = 30L;
	/**
	 * Converts second-based values such as the 30-second play session delta: 30 * 1000 = 30,000
	 * ms, computed in long arithmetic because both constants are long.
	 */
	public static final long MILLISECONDS_PER_SECOND =1000;
	
	// flag to check if first launch on local device
	public static final String BFGCONST_FIRST_LAUNCH_KEY = "first_launch";
	
	// http post body - URL format placeholders
	public static final String VAR_SERVER = "VAR_SERVER";
	/**
	 * Each placeholder's value is identical to its own name, which is what lets it match the
	 * tokens written into the templates above.
	 */
	public static final String VAR_UDID = "VAR_UDID";
	public static final String VAR_PAYLOAD = "VAR_PAYLOAD";
	public static final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
	public static final String VAR_APP_VERSION = "VAR_APP_VERSION";
	public static final String VAR_LANGUAGE = "VAR_LANGUAGE";
	public static final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";
	public static final String VAR_APP_STORE = "VAR_APP_STORE";
	public static final String VAR_USERID = "VAR_USERID";
	public static final String VAR_COUNTRY_CODE = "VAR_COUNTRY_CODE";
	public static final String VAR_DEVICE_CARRIER = "VAR_DEVICE_CARRIER";
	public static final String VAR_OS_VER = "VAR_OS_VER";
	public static final String VAR_API_KEY = "VAR_API_KEY";
	public static final String VAR_SUPPORT_ID = "VAR_SUPPORT_ID";
	public static final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
	public static final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
	public static final String VAR_API_LEVEL = "VAR_API_LEVEL";
	public static final String VAR_RESOLUTION = "VAR_RESOLUTION";
	public static final String VAR_BFG_VER = "VAR_BFG_VER";
	/**
	 * Format pattern, not a token: it renders an integer as eight zero-padded lowercase hex
	 * digits, so 0x1A2B becomes "00001a2b".
	 */
	public static final String VAR_BFG_VER_FMT = "%08x";
	public static final String VAR_DEVICE_BRAND = "VAR_DEVICE_BRAND";
	public static final String VAR_DEVICE_MODEL = "VAR_DEVICE_MODEL";
	public static final String VAR_DEVICE_IDIOM = "VAR_DEVICE_IDIOM";

	public static final String BFG_FIRST_LAUNCH_SETTINGS = "bfg_first_launch_settings";

	/**
	 * These equal the custom event paths with their slashes and version removed, for example
	 * "custom" against "/custom/v1/".
	 */
	public static final String BFGCONST_REPORTING_CUSTOM_EVENT = "custom";
	public static final String BFGCONST_REPORTING_BFG_CUSTOM_EVENT = "bfgCustom";

	public static final String  BFGCONST_REWARDED_VIDEO = "rewardedVideo";

	 public static final String  BFGCONST_WATCHED_VIDEO = "watchedVideo";
	 public static final String  BFGCONST_VIDEO_LOCATION = "videoLocation";
	 public static final String  BFGCONST_VIDEO_PROVIDER = "provider";
	 public static final String  BFGCONST_RAVE_ID = "raveID";
	 public static final String  BFGCONST_VOLATILE_RAVE_ID = "volatileRaveId";
	 public static final String  BFGCONST_TOKEN = "token";
	 public static final String  BFGCONST_DEVICE_INFO  = "deviceInfo";

	/**
	 * Host fragments without a scheme or path, so they suit substring or host comparisons against
	 * a link.
	 */
	public static final String BFG_HAS_OFFERS_LINK = "hastrk3.com";
	public static final String BFG_MEASUREMENT_API_LINK = "measurementapi.com";
	public static final String BFG_TUNE_LINK = "tlnk.io";
	public static final String BFG_U1LINK_SOURCE_TYPE = "BFGLIBSOURCETYPE";
	public static final String BFG_U1LINK_BUNDLEIDSUFFIX = "BFGLIBBUNDLEIDSUFFIX";
	public static final String BFG_U1LINK_UDID = "BFGLIBUDID";
	public static final String BFG_REDIRECT_URL = "BFG_REDIRECT_URL";
	public static final String BFG_URL_NAVIGATION_TAG = "bfg_nav_tag";

	public static final String BFG_CONST_BF_PUSH_CHANNEL_SOURCE = "BFpush";
	public static final String BFG_CONST_DAY_ONE_RETENTION = "D1";
	public static final String BFG_CONST_DAY_THREE_RETENTION = "D3";

	public static final String BFGCONST_ANDROID_ID_QUERY_PARAMETER = "android_id";
	public static final String BFGCONST_GOOGLE_AID_QUERY_PARAMETER = "google_aid";

	public static final String BFGADS_BEGIN_DATE = "start_datetime";
	public static final String BFGADS_END_DATE = "end_datetime";

	public static final String BFG_CONST_PUSH_PAYLOAD_KEY = "payload";
	public static final String BFG_CONST_PUSH_TRACKING_KEY = "tracking";
	public static final String BFG_CONST_PUSH_TRACKING_ID_KEY = "id";
	public static final String BFG_CONST_PUSH_COLLAPSE_KEY = "collapse_key";
	public static final String BFG_CONST_PUSH_DO_NOT_COLLAPSE = "do_not_collapse";
	public static final String BFG_CONST_PUSH_TITLE_KEY = "title";
	public static final String BFG_CONST_PUSH_MESSAGE_KEY = "message";
	public static final String BFG_CONST_PUSH_UPSIGHT_MESSAGE_ID = "message_id";
	public static final String BFG_CONST_PUSH_CHANNEL_NAME  = "channel_name";
	public static final String BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY = "opened_from_push";
	public static final String BFG_CONST_PUSH_REPORTING_BASE_PATH = "/mkt/v1/";
	public static final String BFG_CONST_PUSH_REPORTING_ENDPOINT = "/msgtracking";

	public static final String BFG_DEFAULT_SETTINGS = "bfg_default_settings";

	public static final String BFG_OVERRIDE_SETTINGS = "bfg_override_settings";

	public static final String BFG_UPGRADE_SETTINGS = "bfg_upgrade_settings";

	public static final String BFG_CONSTS_RESULT = "result";

	public static final String BFG_ANONYMOUS_ARRAY_KEYNAME = "unnamed-array";

	public static final String BFG_CONSTS_PURCHASE = "purchase";

	/**
	 * Character class matching any single character that is not an ASCII letter or digit;
	 * replacing all matches with "" turns "com.ab-c" into "comabc".
	 */
	public static final String BFG_CONST_NON_ALPHANUMERIC_CHARS_REGEX = "[^A-Za-z0-9]";

	/**
	 * Status words, lower case.
	 */
	public static final String BFG_CONST_OK = "ok";

	public static final String BFG_CONST_FAILED = "failed";

	/**
	 * Login plugin names; the google value matches GOOGLE above by content but is a separate
	 * constant.
	 */
	public static final String BFG_CONST_RAVE_UNKNOWN_PLUGIN = "unknown_auth";
	public static final String BFG_CONST_RAVE_NOT_AUTHENTICATED = "none";
	public static final String BFG_CONST_RAVE_FACEBOOK_PLUGIN = "facebook";
	public static final String BFG_CONST_RAVE_GOOGLE_PLUGIN = "google";
	public static final String BFG_CONST_RAVE_BIG_FISH_PLUGIN = "big_fish";

	// MESSAGE ENVIRONMENT Name constants
	public static final String MESSAGE_ENV_PROD="prod";
	/**
	 * Environment names are short lower-case words, with prod as the first of the three.
	 */
	public static final String MESSAGE_ENV_INT="int";
	public static final String MESSAGE_ENV_STAGE="stage";

	/**
	 * A boolean flag, so it is set here at compile time rather than read from settings.
	 */
	public static final boolean DEFAULT_DEBUG_APP_STORE = false;

}
