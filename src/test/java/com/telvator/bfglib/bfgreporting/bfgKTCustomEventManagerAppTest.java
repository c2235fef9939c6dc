package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import start.App;
import stubserver.KontagentService;

@RunWith(RobolectricTestRunner.class)
public class bfgKTCustomEventManagerAppTest
{
	@Test
	public void eachKeysUrlIsSentAndDeletedAndASendCutShortByTheNetworkDoesNotStallTheQueue() throws Exception
	{
		Hashtable<String, Object> kontagent = new Hashtable<>();
		kontagent.put("start_datetime", "2000-01-01");
		kontagent.put("end_datetime", "2999-01-01");
		kontagent.put("api_key1", "key-one");
		kontagent.put("api_key2", "key-two");
		Hashtable<String, Object> settings = new Hashtable<>();
		settings.put("kontagent", kontagent);
		App app = App.launch(true, settings);
		Application context = RuntimeEnvironment.getApplication();
		KontagentService service = app.server.service(KontagentService.class);

		// Offline, the event's URL for each key waits in the queue.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		app.idle();
		assertTrue(bfgKontagent.logCustomEvent("level_won", 3, 12, "castle", null, null, null));
		app.runUntil(() -> queued(context) == 2);
		runStartedQueueServices(context);
		// The network drops between the service's check and its send: it sends nothing.
		bfgKTCustomEventManager.sendKontagentRequest();
		assertEquals(2, queued(context));
		assertEquals(0, service.events().size());

		// Back online, the service sends the URLs one by one and deletes each one sent.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.runUntil(() -> {
			runStartedQueueServices(context);
			return queued(context) == 0;
		});
		Set<String> keys = new TreeSet<>();
		for (KontagentService.Event event : service.events())
		{
			keys.add(event.apiKey);
			assertEquals("level_won", event.query.get("n"));
			assertEquals("3", event.query.get("v"));
			assertEquals("12", event.query.get("l"));
			assertEquals("castle", event.query.get("st1"));
		}
		assertEquals(2, service.events().size());
		assertEquals(new TreeSet<>(java.util.Arrays.asList("key-one", "key-two")), keys);
		app.stop();
	}

	private static long queued(Application context)
	{
		return DatabaseUtils.queryNumEntries(bfgKontagentDatabaseHelper.getInstance(context).getReadableDatabase(), "bfgKontagent");
	}

	// The host's part: Android runs the queue service each time the app starts it.
	private static void runStartedQueueServices(Application context)
	{
		Intent intent;
		while ((intent = Shadows.shadowOf(context).getNextStartedService()) != null)
		{
			if (new ComponentName(context, bfgKTCustomEventManager.class).equals(intent.getComponent()))
			{
				Robolectric.buildIntentService(bfgKTCustomEventManager.class, intent).create().handleIntent().destroy();
			}
		}
	}
}
