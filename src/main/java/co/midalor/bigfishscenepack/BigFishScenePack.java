package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.bigfishscenepack.ui.scene.impl.BigFishMergeDecisionScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.ui.RaveSceneListener;

import java.io.InputStream;

/**
 * The sign-in scene pack's start (its merge decision scene becomes the merge policy), and its cross-app login (CAL),
 * whose steps go to the CAL event listener.
 */
public class BigFishScenePack {

	private static final String TAG = "BigFishScenePack";

	private static BFCALEventListener calEventListener;

	/** Told of each step of a cross-app login. */
	public interface BFCALEventListener {
		void onEvent(String status);
	}

	/** Starts the sign-in SDK with the game's JSON configuration (settings by name). */
	public static void initializeScenePackWithConfig(Context context, InputStream configuration, RaveCompletionListener listener) {
		MidaLor.setMergePolicy(new RaveMergePolicy() {
			@Override
			public void makeUserMergeDecision(RaveUser otherUser, final RaveMergeDecisionListener listener) {
				BigFishMergeDecisionScene scene = new BigFishMergeDecisionScene(MidaLor.getManager().getCurrentActivity());
				scene.setCurrentUser(MidaLor.getCurrentUser());
				scene.setOtherUser(otherUser);
				scene.setMergeDecisionListener(listener);
				// closed without an answer (back key, close button): no merge
				scene.setListener(new RaveSceneListener() {
					@Override
					public void onSceneComplete(boolean canceled, RaveException exception) {
						if (canceled) {
							listener.mergeDecision(false);
						}
					}
				});
				scene.show();
			}
		});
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
			RaveCoreSupport.callSafely(TAG, listener, null);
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
				RaveCoreSupport.callSafely(TAG, listener, exception);
			}
		});
	}

	private static void calEvent(String status) {
		if (calEventListener != null) {
			calEventListener.onEvent(status);
		}
	}
}
