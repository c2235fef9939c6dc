/*
 * Gets a connect plugin the result of an activity or intent sender it starts, by way of a second,
 * real instance of this class. The instance a plugin makes wraps the current activity. It records
 * the plugin, the intent or sender and the request code in static fields, then starts this class
 * with a plain intent. The instance Android creates reads those fields in onCreate and launches
 * the request. Its onActivityResult passes the result to the recorded plugin and finishes. Because
 * the fields are static, one request waits at a time, and a later open replaces an earlier one.
 */
package co.midalor.sdk.connect;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import co.midalor.util.logger.RaveLog;

/**
 * Lets a connect plugin start an activity (or an intent sender) for a result and get that result: made with the
 * plugin and the current activity, it stands for that activity; asked to start something for a result, it opens
 * itself as a real, invisible activity that starts it and hands the result to the plugin's onActivityResult.
 */
public class RaveConnectPluginProxyActivity extends Activity {

	private static final String TAG = "RaveConnectPluginProxyActivity";

	/**
	 * Written and cleared under the class lock; open sets them and deliver clears the plugin,
	 * intent and sender.
	 */
	private static RaveConnectPlugin pendingPlugin;
	private static Intent pendingIntent;
	private static IntentSender pendingSender;
	private static int pendingRequestCode;
	private static Intent pendingFillIn;
	private static int pendingFlagsMask;
	private static int pendingFlagsValues;
	private static int pendingExtraFlags;

	private final RaveConnectPlugin plugin;
	private final Activity activity;

	/** The instance Android creates. */
	public RaveConnectPluginProxyActivity() {
		plugin = null;
		activity = null;
	}

	public RaveConnectPluginProxyActivity(RaveConnectPlugin plugin, Activity activity) {
		this.plugin = plugin;
		this.activity = activity;
		// Gives the wrapper the activity's context, since Android never created this instance.
		attachBaseContext(activity);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A null activity marks Android's own instance, which really launches the request; the
		// wrapper hands it to open instead.
		if (activity == null) {
			super.startActivityForResult(intent, requestCode);
		} else {
			open(intent, null, requestCode);
		}
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
		if (activity == null) {
			super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
		} else {
			// The sender's extra arguments are kept here, since open takes only the intent or
			// sender and the request code.
			synchronized (RaveConnectPluginProxyActivity.class) {
				pendingFillIn = fillInIntent;
				pendingFlagsMask = flagsMask;
				pendingFlagsValues = flagsValues;
				pendingExtraFlags = extraFlags;
			}
			open(null, intent, requestCode);
		}
	}

	private void open(Intent intent, IntentSender sender, int requestCode) {
		synchronized (RaveConnectPluginProxyActivity.class) {
			pendingPlugin = plugin;
			pendingIntent = intent;
			pendingSender = sender;
			pendingRequestCode = requestCode;
		}
		activity.startActivity(new Intent(activity, RaveConnectPluginProxyActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An instance restored from saved state does not launch again, so the request is not
		// started twice.
		if (savedInstanceState != null) {
			return;
		}
		try {
			if (pendingIntent != null) {
				// In this instance activity is null, so these calls reach the platform's own
				// methods.
				startActivityForResult(pendingIntent, pendingRequestCode);
			} else if (pendingSender != null) {
				startIntentSenderForResult(pendingSender, pendingRequestCode, pendingFillIn, pendingFlagsMask,
						pendingFlagsValues, pendingExtraFlags);
			} else {
				finish();
			}
		} catch (Exception e) {
			RaveLog.e(TAG, "Could not start the plugin's activity", e);
			// A launch that throws reaches the plugin as a canceled result with no data.
			deliver(pendingRequestCode, RESULT_CANCELED, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		deliver(requestCode, resultCode, data);
	}

	/**
	 * The pending fields are taken and cleared before the plugin is called, so a request the
	 * plugin opens from its onActivityResult is not wiped.
	 */
	private void deliver(int requestCode, int resultCode, Intent data) {
		RaveConnectPlugin target;
		synchronized (RaveConnectPluginProxyActivity.class) {
			target = pendingPlugin;
			pendingPlugin = null;
			pendingIntent = null;
			pendingSender = null;
		}
		if (target != null) {
			target.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}
}
