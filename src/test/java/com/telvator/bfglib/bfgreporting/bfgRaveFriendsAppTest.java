package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.widget.Switch;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.SdkRun;
import co.midalor.sdk.connect.RaveConnectPluginProxyActivity;
import co.midalor.sdk.core.RaveAppDataKeyUserPair;
import co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import start.App;
import start.Scenes;
import stubserver.RaveService;
import stubserver.StubServer;

/**
 * A player signed in on an earlier run comes back and finds friends on Google+, whose account
 * another player (the player's own, made on another device) has: the two are merged once the player says so.
 * The server reads the friends of the account: those who play become the player's contacts; then on Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgRaveFriendsAppTest
{
	private static final String GOOGLE_TOKEN = "google-token";

	@Test
	public void aReturningPlayerFindsFriendsOnGoogleByMergingTheOtherPlayerOfTheAccount() throws Exception
	{
		App app = App.launch(true, new Hashtable<>(), bfgRaveFriendsAppTest::earlierRuns);
		Scenes scenes = new Scenes(app);
		bfgRave rave = bfgRave.sharedInstance();
		RaveService server = app.server.service(RaveService.class);
		String user = rave.currentRaveId();
		assertTrue(rave.isCurrentAuthenticated());
		// friends who play, Ned on Google and Bea on Facebook; the Google account's other friend doesn't play
		String ned = player(app.server, "gplus", "{\"token\":\"ned-token\"}", "Ned");
		String bea = player(app.server, "facebook", "{\"uid\":\"fb-bea\"}", "Bea");
		server.friends("gplus", GOOGLE_TOKEN, "nobody-token", "ned-token");
		server.friends("facebook", "fb-ann", "fb-bea");

		new FindFriendsScene(app.top()).show();
		app.idle();
		assertFalse(googleOn(scenes));

		// Google+: the account is another player's; not merged, it stays off
		scenes.tap("toggleGPlus");
		pickGoogleAccount(app);
		app.runUntil(() -> scenes.shown("other-user-displayname"));
		assertEquals("Ann on the tablet", ((TextView) scenes.view("other-user-displayname")).getText().toString());
		assertEquals("ann", ((TextView) scenes.view("current-user-displayname")).getText().toString());
		scenes.tap("handleCancel");
		app.runUntil(() -> scenes.shown("gplus-connect-widget"));
		assertFalse(googleOn(scenes));
		assertTrue(server.user(user).get("gp_uid").isJsonNull());

		// merged: the player takes the account, and its friends are found
		scenes.tap("toggleGPlus");
		pickGoogleAccount(app);
		app.runUntil(() -> scenes.shown("other-user-displayname"));
		scenes.tap("handleMerge");
		app.runUntil(() -> googleOn(scenes));
		assertEquals(GOOGLE_TOKEN, server.user(user).get("gp_uid").getAsString());
		assertEquals(GOOGLE_TOKEN, MidaLor.getCurrentUser().getGooglePlusId());
		assertEquals(user, rave.currentRaveId());
		assertEquals(1, app.server.received("/me/contacts/").size());
		app.runUntil(() -> !contacts().isEmpty());
		assertEquals(List.of(ned + " Ned"), contacts());
		List<RaveAppDataKeyUserPair> keys = new CopyOnWriteArrayList<>();
		MidaLor.appDataKeysManager.fetchUserKeySetForContacts((pairs, exception) -> keys.addAll(pairs));
		app.runUntil(() -> !keys.isEmpty());
		assertEquals(List.of(ned + " Ned-key"), keys.stream().map(pair -> pair.raveId + " " + pair.appDataKey).collect(Collectors.toList()));

		// and off again
		scenes.tap("toggleGPlus");
		assertFalse(googleOn(scenes));

		// Facebook: the Facebook app's login answers, and the sync finds its friend who plays
		scenes.tap("toggleFacebook");
		app.runUntil(() -> app.top() instanceof RaveConnectPluginProxyActivity);
		ShadowActivity.IntentForResult login = Shadows.shadowOf(app.top()).getNextStartedActivityForResult();
		Shadows.shadowOf(app.top()).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "fb-ann").putExtra("expires_in", "3600"));
		app.runUntil(() -> contacts().contains(bea + " Bea"));
		assertEquals(List.of(bea + " Bea"), contacts());
		app.stop();
	}

	/** The player's contacts, each as its user id and name. */
	private static List<String> contacts()
	{
		return MidaLor.contactsManager.getAll().stream().map(contact -> contact.getUser().getRaveId() + " " + contact.getUser().getDisplayName())
				.collect(Collectors.toList());
	}

	/** A player who signed in on their own device with an account of a source, named themself and saved a game (key "<name>-key"). */
	private static String player(StubServer server, String source, String account, String name)
	{
		String token = call(server, "POST", "/auth/" + source, account, null).get("access_token").getAsString();
		call(server, "POST", "/me/application/save_keys", "{\"uuid\":\"" + name + "-key\"}", token);
		call(server, "PUT", "/me/application/save_keys/" + name + "-key", "{}", token);
		return call(server, "PUT", "/me", "{\"display_name\":\"" + name + "\"}", token).getAsJsonObject("user").get("uuid").getAsString();
	}

	/** Whether the Google+ row's switch shows finding friends there on. */
	private static boolean googleOn(Scenes scenes)
	{
		return ((Switch) scenes.find(view -> view instanceof Switch && view.getParent() == scenes.view("gplus-connect-widget"))).isChecked();
	}

	/** The player picks the Google account in the account picker the Google+ plugin opens. */
	private static void pickGoogleAccount(App app) throws InterruptedException
	{
		app.runUntil(() -> app.top() instanceof RaveConnectPluginProxyActivity);
		ShadowActivity.IntentForResult picker = Shadows.shadowOf(app.top()).getNextStartedActivityForResult();
		Shadows.shadowOf(app.top()).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
	}

	/**
	 * What earlier runs left: on another device the player signed in with Google (a player of its own, named
	 * "Ann on the tablet"); on this phone, with the game's sign-in as "ann", and the phone has the Google account.
	 */
	private static void earlierRuns(StubServer server)
	{
		JsonObject tablet = call(server, "POST", "/auth/gplus", "{\"token\":\"" + GOOGLE_TOKEN + "\",\"device_id\":\"tablet\"}", null);
		call(server, "PUT", "/me", "{\"display_name\":\"Ann on the tablet\"}", tablet.get("access_token").getAsString());

		Context context = RuntimeEnvironment.getApplication();
		SdkRun.signedInEarlier(server);

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		Shadows.shadowOf(context.getPackageManager()).installPackage(playServices);
		Account google = new Account("ann@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(context);
		accounts.addAccountExplicitly(google, null, null);
		accounts.setAuthToken(google, "oauth2:" + TextUtils.join(" ", new RaveGplusConnectPlugin().getScopes()), GOOGLE_TOKEN);
		accounts.setUserData(google, "person", "{\"id\":\"g-1\",\"displayName\":\"Ann\"}");
		accounts.setUserData(google, "people", "[{\"id\":\"g-2\",\"displayName\":\"Ned\"}]");
	}

	private static JsonObject call(StubServer server, String method, String path, String body, String token)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
			connection.setRequestMethod(method);
			connection.setDoOutput(true);
			if (token != null)
			{
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
