package co.midalor.sdk;

import static co.midalor.sdk.internal.core.RaveCoreSupport.callSafely;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.sdk.core.RaveAppDataKeysManager;
import co.midalor.sdk.core.RaveContactsManager;
import co.midalor.sdk.core.RaveLocale;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveConfigManager;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreContacts;
import co.midalor.sdk.internal.core.RaveCoreUsers;
import co.midalor.sdk.internal.plugin.RaveFacebookConnectPlugin;
import co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin;
import co.midalor.sdk.login.RaveAuthenticationManager;
import co.midalor.sdk.login.RaveLoginStatusListener;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;

import java.io.InputStream;
import java.util.Locale;

/**
 * The sign-in SDK: started once with the game's settings, it keeps a session with its server for the current user
 * (a guest until the user signs in with a connect plugin) and tells the login status listener of every change.
 */
public class MidaLor {

	private static final String TAG = "MidaLor";

	public static RaveAuthenticationManager authenticationManager;
	public static RaveUsersManager usersManager;
	public static RaveContactsManager contactsManager;
	public static RaveAppDataKeysManager appDataKeysManager;

	private static RaveLoginStatusListener loginListener;
	private static RaveProgressDisplay progress;
	private static RaveMergePolicy mergePolicy;

	/**
	 * Starts the SDK: settings (manifest, then the JSON configuration), its system and managers, the connect plugins
	 * ("BigFish", "Facebook", "Google+"), then the session: the last run's if it is still there, else a new guest's (with AutoGuestLogin).
	 * The listener is told once the SDK can be used; a failed guest login leaves it usable without a user.
	 */
	public static void initialize(Context context, InputStream configuration, final RaveCompletionListener listener) {
		Context application = context.getApplicationContext();
		try {
			RaveSystemManager.getInstance().init(application, configuration);
		} catch (Exception e) {
			RaveLog.e(TAG, "The SDK could not start", e);
			callSafely(TAG, listener, e instanceof RaveException ? (RaveException) e : new RaveException(e));
			return;
		}
		RaveCoreAuthentication authentication = new RaveCoreAuthentication(application);
		authenticationManager = authentication;
		usersManager = new RaveCoreUsers(application);
		contactsManager = new RaveCoreContacts(application);
		authentication.registerConnectPlugin(new BFIDConnectPlugin());
		authentication.registerConnectPlugin(new RaveFacebookConnectPlugin());
		authentication.registerConnectPlugin(new RaveGplusConnectPlugin());
		appDataKeysManager = new RaveAppDataKeysManagerImpl(application);
		RaveSystemManager.setIsInitializedInternal(true);

		if (authentication.restoreSession() || !RaveSettings.getAsBoolean(RaveSettings.General.AutoGuestLogin)) {
			callSafely(TAG, listener, null);
		} else {
			authentication.loginAsGuest(new RaveCompletionListener() {
				@Override
				public void onComplete(RaveException exception) {
					callSafely(TAG, listener, null);
				}
			});
		}
	}

	public static RaveSystemManager getManager() {
		return RaveSystemManager.getInstance();
	}

	public static RaveUser getCurrentUser() {
		return usersManager == null ? null : usersManager.getCurrent();
	}

	public static RaveLocale getLocale() {
		return new RaveLocale(Locale.getDefault());
	}

	/**
	 * The current user's Rave id, or before there is one, the id this device proposes for its guest.
	 * @throws IllegalStateException before the SDK is started
	 */
	public static String getVolatileRaveId() {
		RaveUser user = getCurrentUser();
		if (user != null) {
			return user.getRaveId();
		}
		RaveConfigManager config = getManager().getConfigManager();
		if (config == null) {
			throw new IllegalStateException("The sign-in SDK is not started");
		}
		return config.getGuestId();
	}

	/** The progress display a scene shows now, for its message to be changed. */
	public static RaveProgressDisplay getProgress() {
		return progress;
	}

	public static void setProgress(RaveProgressDisplay display) {
		progress = display;
	}

	/** Asked when an account being connected belongs to another user; none: the connect is refused. */
	public static RaveMergePolicy getMergePolicy() {
		return mergePolicy;
	}

	public static void setMergePolicy(RaveMergePolicy policy) {
		mergePolicy = policy;
	}

	public static boolean isInitialized() {
		return RaveSystemManager.isInitializedInternal();
	}

	public static boolean isLoggedIn() {
		return getCurrentUser() != null;
	}

	public static boolean isLoggedInAsGuest() {
		RaveUser user = getCurrentUser();
		return user != null && user.isGuest();
	}

	/** Signed in with an account (not a guest). */
	public static boolean isAuthenticated() {
		RaveUser user = getCurrentUser();
		return user != null && !user.isGuest();
	}

	/** A guest who made the profile their own: a display name or a picture. */
	public static boolean isPersonalized() {
		RaveUser user = getCurrentUser();
		return user != null && user.isGuest() && (user.getDisplayName() != null || user.getPictureURL() != null);
	}

	/** Started, but without a network: the SDK answers from what it keeps on the device. */
	public static boolean isOfflineMode() {
		return isInitialized() && !isNetworkAvailable(null);
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			context = getManager().getMediator() == null ? null : getManager().getApplicationContext();
		}
		ConnectivityManager connectivity = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void logOut() {
		logOut(null);
	}

	public static void logOut(RaveCompletionListener listener) {
		((RaveCoreAuthentication) authenticationManager).logOut(listener);
	}

	public static void loginWith(String pluginKeyName, RaveCompletionListener listener) {
		try {
			authenticationManager.loginWith(pluginKeyName, listener);
		} catch (RaveAlreadyAuthenticatedException e) {
			callSafely(TAG, listener, e);
		}
	}

	public static void connectTo(String pluginKeyName, RaveCompletionListener listener) {
		authenticationManager.connectTo(pluginKeyName, listener);
	}

	/** Told of every change of the login state. */
	public static RaveLoginStatusListener getLoginListener() {
		return loginListener;
	}

	public static void setLoginListener(RaveLoginStatusListener listener) {
		loginListener = listener;
	}

	public static void onStart(Activity activity) {
		getManager().onStart(activity);
	}

	public static void onStop(Activity activity) {
		getManager().onStop(activity);
	}
}
