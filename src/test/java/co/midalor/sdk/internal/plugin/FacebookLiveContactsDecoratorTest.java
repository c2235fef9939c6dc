/*
 * Tests that the decorator asks for a sync only when the friend ids differ from the last list it
 * accepted, and that an error or a missing list asks for none and leaves that list in place. Each
 * handler call adds its verdict to answers through the callback, so the asserted list is the
 * verdicts in call order.
 */
package co.midalor.sdk.internal.plugin;

import static org.junit.Assert.assertEquals;

import co.midalor.sdk.internal.core.RaveLiveContactsDecorator;

import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Whether the live Facebook friends differ from those last synced: a changed friend list needs a sync, once. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLiveContactsDecoratorTest {

	private final FacebookLiveContactsDecorator decorator = new FacebookLiveContactsDecorator(RuntimeEnvironment.getApplication());
	private final List<Boolean> answers = new ArrayList<Boolean>();
	/**
	 * The method reference appends every verdict, so one true or false per handler call.
	 */
	private final RaveLiveContactsDecorator.NeedsSyncCallback callback = answers::add;

	/**
	 * Builds an array of objects that carry only an "id" field, one per argument, in argument
	 * order.
	 */
	private static JSONArray friends(String... ids) throws JSONException {
		JSONArray friends = new JSONArray();
		for (String id : ids) {
			friends.put(new org.json.JSONObject().put("id", id));
		}
		return friends;
	}

	@Test
	public void aChangedFriendListNeedsASyncOnce() throws Exception {
		decorator.handleNewMyFriendsRequestOnCompleted(friends("1", "2"), null, callback);
		decorator.handleNewMyFriendsRequestOnCompleted(friends("2", "1"), null, callback);
		decorator.handleNewMyFriendsRequestOnCompleted(friends("1", "3"), null, callback);
		decorator.handleNewMyFriendsRequestOnCompleted(friends("1"), null, callback);

		// Traced: [1,2] is new, so true; [2,1] holds the same ids in another order, so false;
		// [1,3] differs, so true; [1] differs again, so true.
		assertEquals(List.of(true, false, true, true), answers);
	}

	@Test
	public void anErrorOrNoListNeedsNoSyncAndKeepsTheCache() throws Exception {
		// The Facebook SDK as the Facebook plugin starts it.
		FacebookSdk.setApplicationId("123");
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		decorator.handleNewMyFriendsRequestOnCompleted(friends("1"), null, callback);
		decorator.handleNewMyFriendsRequestOnCompleted(friends("2"), new FacebookRequestError(500, "OAuthException", "down"), callback);
		decorator.handleNewMyFriendsRequestOnCompleted(null, null, callback);
		decorator.handleNewMyFriendsRequestOnCompleted(friends("1"), null, callback);

		// Traced: [1] is new, so true. [2] arrives with an error, so false. A null list gives
		// false. [1] then gives false, which shows the remembered list was still [1], not [2] and
		// not empty.
		assertEquals(List.of(true, false, false, false), answers);
	}
}
