package co.midalor.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;

/**
 * While the game is in front (started at onStart, stopped at onStop): when the network comes back and there is no
 * session yet (the guest login at start found no network), the guest login is tried again (with AutoGuestLogin).
 */
public class RaveSceneClient {

	private final Context context;
	private boolean started;

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MidaLor.isNetworkAvailable(context) && !MidaLor.isLoggedIn()
					&& RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
				((RaveCoreAuthentication) MidaLor.authenticationManager).loginAsGuest(null);
			}
		}
	};

	public RaveSceneClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		if (!started) {
			context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			started = true;
		}
	}

	public void stop() {
		if (started) {
			context.unregisterReceiver(connectivityReceiver);
			started = false;
		}
	}
}
