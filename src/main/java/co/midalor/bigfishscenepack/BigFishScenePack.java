package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.util.logger.RaveLog;

import java.io.InputStream;

/** The sign-in scene pack's start, and its cross-app login (CAL), whose steps go to the CAL event listener. */
public class BigFishScenePack {

	private static final String TAG = "BigFishScenePack";

	private static BFCALEventListener calEventListener;

	/** Told of each step of a cross-app login. */
	public interface BFCALEventListener {
		void onEvent(String status);
	}

	/** Starts the sign-in SDK with the game's JSON configuration (settings by name). */
	public static void initializeScenePackWithConfig(Context context, InputStream configuration, RaveCompletionListener listener) {
		MidaLor.initialize(context, configuration, listener);
	}

	public static void initializeScenePack(Context context, RaveCompletionListener listener) {
		initializeScenePackWithConfig(context, null, listener);
	}

	public static void registerCALEventListener(BFCALEventListener listener) {
		calEventListener = listener;
	}

	/** Signs in as the user signed in on this device in another game of the family, unless a user is signed in already. */
	public static void checkCrossAppLogin(final RaveCompletionListener listener) {
		if (MidaLor.isAuthenticated()) {
			calEvent("CAL skipped: a user is signed in");
			complete(listener, null);
			return;
		}
		calEvent("CAL started");
		((RaveCoreAuthentication) MidaLor.authenticationManager).loginWithCrossApp(new RaveCompletionListener() {
			@Override
			public void onComplete(RaveException exception) {
				if (exception != null) {
					calEvent("CAL failed: " + exception.getMessage());
				} else {
					calEvent(MidaLor.isAuthenticated() ? "CAL signed in " + MidaLor.getCurrentUser().getRaveId() : "CAL found no user");
				}
				complete(listener, exception);
			}
		});
	}

	private static void calEvent(String status) {
		if (calEventListener != null) {
			calEventListener.onEvent(status);
		}
	}

	private static void complete(RaveCompletionListener listener, RaveException exception) {
		if (listener != null) {
			try {
				listener.onComplete(exception);
			} catch (Throwable t) {
				RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
			}
		}
	}
}
