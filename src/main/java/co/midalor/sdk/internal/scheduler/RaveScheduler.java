package co.midalor.sdk.internal.scheduler;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.connect.RaveConnectPluginBase;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.util.logger.RaveLog;

/**
 * The SDK's periodic tasks: each connect plugin with friends whose account is the user's resyncs them once its
 * ContactsUpdateInterval (seconds) has passed since the last sync. Checked when the game comes to the front, and again
 * when the next is due.
 */
public class RaveScheduler {

	private static final String TAG = "RaveScheduler";
	private static final int CHECK_ACTION = -100;

	/** The plugins with friends, and the settings of their sync intervals. */
	private static final String[][] FRIENDS_SYNCS = { { "Facebook", RaveSettings.Facebook.ContactsUpdateInterval },
			{ "Google+", RaveSettings.GooglePlus.ContactsUpdateInterval } };

	public void checkTasksAndExecute() {
		if (!MidaLor.isLoggedIn() || MidaLor.isOfflineMode()) {
			return;
		}
		long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		for (String[] sync : FRIENDS_SYNCS) {
			final RaveConnectPlugin plugin = MidaLor.authenticationManager.getConnectPlugin(sync[0]);
			long interval = seconds(RaveSettings.get(sync[1])) * 1000L;
			if (!(plugin instanceof RaveConnectPluginBase) || !plugin.supportsExternalContacts() || plugin.getCurrentToken() == null || interval <= 0
					|| plugin.getConnectedId(MidaLor.getCurrentUser()) == null) {
				continue;
			}
			long due = ((RaveConnectPluginBase) plugin).getLastFriendsSyncDate() + interval;
			if (due <= now) {
				plugin.syncFriends(new RaveCompletionListener() {
					@Override
					public void onComplete(RaveException exception) {
						if (exception != null) {
							RaveLog.w(TAG, plugin.getKeyName() + " friends sync failed: " + exception.getMessage());
						}
					}
				});
				due = now + interval;
			}
			next = Math.min(next, due);
		}
		if (next != Long.MAX_VALUE) {
			GGServiceManager.getInstance().scheduleAction(CHECK_ACTION, next - now, new Runnable() {
				@Override
				public void run() {
					checkTasksAndExecute();
				}
			});
		}
	}

	private static long seconds(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
