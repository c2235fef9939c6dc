package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class bfgTimeManager {

	public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	public static final String HISTORY_KEY = "hist";
	public static final String HISTORY_EPOCH_KEY = "st";

	public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
	public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";
	public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";

	private final static String TAG = bfgTimeManager.class.getSimpleName();
	private static final long MS_PER_DAY = 86400000L; // (1 day in hours) * (60 min) * (60 sec) * (1000 ms/sec)
	private final static String TIME_STAMP_SERVER_URL = "http://time-cdn.example/";
	private final static String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";

	private static bfgTimeManager sSharedInstance = new bfgTimeManager();

	/**< Difference between device time and server time; persisted so it can be used while the network is down. */
	private volatile long mDeltaInMilliSeconds;
	/**< Deltas whose magnitude does not exceed this many milliseconds are not applied. */
	private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;

	/**< Set to true if a server response has been received during this instance of the app.*/
	private volatile boolean mDidUpdateThisSession;

	/**< Time of first launch in milliseconds, adjusted for clock skew; persisted in settings. */
	private long mFirstLaunchDtmMs = Long.MIN_VALUE;
	/**< Device time at which the last server time request started. */
	private Date mServerTimeRequestStartDate;

	private bfgTimeManager() {
		super();
		bfgLog.debug(TAG,"* * * * * * * * * * * * * * * * *");
		mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);

		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if (notificationCenter != null) {
			notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
			notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
		}
		mDidUpdateThisSession = false;
	}

	/**
	 * Gets the shared instance.
	 *
	 * @return bfgTimeManager
	 */
	public static bfgTimeManager sharedInstance() {
		return sSharedInstance;
	}

	/**
	 * Initializes the shared instance.
	 */
	public static void initialize() {
		sharedInstance();
	}

	public final void startService() {
		if (!mDidUpdateThisSession) {
			fetchServerCurrentTime();
		}
	}

	public final long getForgivingDeltaInMilliseconds() {

		// do not forgive small delta
		return (Math.abs(mDeltaInMilliSeconds)) > DELTA_SENSITIVITY_IN_MILLISECONDS ? mDeltaInMilliSeconds : 0;
	}

	public final boolean getDidUpdateThisSession() {
		return mDidUpdateThisSession;
	}

	private void setCurrentEpochTime(long currentEpochTimeInMilliSeconds) {
		long delta = getDeviceDtmMs() - currentEpochTimeInMilliSeconds;
		mDeltaInMilliSeconds = delta;

		bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", delta));

		bfgSettings.set("time_manager_delta", delta);

		mDidUpdateThisSession = true;

		Hashtable<String,Object> notificationArgument = new Hashtable<>();
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, delta);
		notificationArgument.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());
		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, notificationArgument);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
	}

	private void fetchServerCurrentTime() {
		mServerTimeRequestStartDate = getDeviceDate();

		if (!(bfgManager.sharedInstance().checkForInternetConnection(false))) {
			bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		}
		else {
			int method = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?   // API 21
								Request.Method.HEAD : Request.Method.GET;
			StringRequest stringRequest = new StringRequest(method, bfgSettings.getString("time_serverdomain", TIME_STAMP_SERVER_URL),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// event handled in parseNetworkResponse
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Easy to Fail if there is no network.
							bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
						}
					}) {
				@Override
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					String stringDate = response.headers.get("Date");
					bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", stringDate));

					// Parse the date
					Date serverResponseDate = null;
					if (stringDate == null) {
						bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
					}
					else {
						// Parse the HTTP date header
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
						try {
							serverResponseDate = sdf.parse(stringDate);
						} catch (ParseException ex) {
							// no handle
						}

						if (serverResponseDate == null) {
							bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
						}
						else {
							// Fetch the date in terms of milliseconds since epoch.
							long serverDtmMs = serverResponseDate.getTime();
							if (serverDtmMs == 0) {
								// A zero epoch is treated as invalid
								bfgLog.e(TAG, "Time server returned invalid time.");
							}
							else {
								long deviceDtmMs = getDeviceDtmMs();

								// generously assume that roughly half of the bfgTimeManager session elapsed of outbound travel.
								long serverRequestStartTimeInMS = mServerTimeRequestStartDate.getTime();
								long estimationInMs = (deviceDtmMs - serverRequestStartTimeInMS) / 2L;
								setCurrentEpochTime(serverDtmMs + estimationInMs); // also emits NOTIFICATION_TIME_MANAGER_DID_UPDATE
							}
						}
					}
					return super.parseNetworkResponse(response);
				}
			};

			bfgVolley.getInstance(bfgManager.getWorkingContext()).addToRequestQueue(stringRequest);
		}
	}

	/**
	 * adjustedDate - Returns the current device date corrected by the server time delta.
	 */
	public final Date adjustedDate() {
		long deviceDtmMs = getDeviceDtmMs();
		long deltaMs = getForgivingDeltaInMilliseconds();
		long correctedDtmMs = deviceDtmMs - deltaMs;

		return new Date(correctedDtmMs);
	}

	/**
	 * static adjustedNowMs - The adjusted time since epoch as given locally.
	 */
	public static final long adjustedNowMs() {
		long deviceDtmMs = getDeviceDtmMs();
		long deltaMs = sharedInstance().getForgivingDeltaInMilliseconds();
		long correctedDtmMs = deviceDtmMs - deltaMs;

		bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", correctedDtmMs, new Date(correctedDtmMs)));

		return correctedDtmMs;
	}

	public final Date adjustedDate(long dtmMs) {
		Date adjustedDate = new Date(dtmMs - getForgivingDeltaInMilliseconds());
		bfgLog.debug(TAG, String.format(Locale.US, "AdjustedDate is %tc", adjustedDate));
		return adjustedDate;
	}

	// adjustedDateTimeWithFormat - formats the adjusted date using the given pattern.
	public final String adjustedDateTimeWithFormat(Long dateInMS, String dateTimeFormat) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
		simpleDateFormat.applyLocalizedPattern(dateTimeFormat);
		Date dateWithAdjustedTime = adjustedDate(dateInMS);
		return simpleDateFormat.format(dateWithAdjustedTime);
	}

	public synchronized long getFirstLaunchDateTime() {
		if (mFirstLaunchDtmMs == Long.MIN_VALUE) {
			Hashtable<String, Long> history = (Hashtable<String, Long>) bfgSettings.get(HISTORY_KEY);
			bfgLog.debug(TAG, String.format(Locale.US,"Using FirstLaunchDateTime from stored settings: %b", history != null));
			if (history == null) {
				Hashtable<String, Long> newHistory = new Hashtable<String, Long>();

				mFirstLaunchDtmMs = adjustedNowMs();

				// Check to see if the adjustedNowMs is more than a day in the past compared to the time now.
				long timeADayAgoMs = getDeviceDtmMs() - MS_PER_DAY;
				if (mFirstLaunchDtmMs < timeADayAgoMs) {
					bfgLog.debug(TAG, String.format(Locale.US,"Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
				}

				newHistory.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
				// Store the date
				bfgSettings.set(HISTORY_KEY, newHistory);
			}
			else {
				mFirstLaunchDtmMs = history.get(HISTORY_EPOCH_KEY);
			}
			bfgLog.debug(TAG, String.format(Locale.US,"mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
		}

		return mFirstLaunchDtmMs;
	}

	public int getDaysSinceFirstLaunch(long todayInMilliseconds) {
		return (int)((todayInMilliseconds - getFirstLaunchDateTime()) / MS_PER_DAY);
	}

	private static Date getDeviceDate() {
		return new Date(); // gets device's GMT time
	}

	private static long getDeviceDtmMs() {
		long nowMs = getDeviceDate().getTime();
		bfgLog.debug(TAG, String.format(Locale.US, "Current DeviceDtmMs: %d", nowMs));
		return nowMs;
	}

	public void notification_app_paused(NSNotification notification) {
		// stop listening for reachability changes
		try {
			NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		} catch (Exception e) {
		}

		mDidUpdateThisSession = false;
	}

	public void notification_app_resumed(NSNotification notification) {
		fetchServerCurrentTime();
	}

	public void notification_network_status_updated(NSNotification notification) {
		NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		fetchServerCurrentTime();
	}
} // bfgTimeManager
