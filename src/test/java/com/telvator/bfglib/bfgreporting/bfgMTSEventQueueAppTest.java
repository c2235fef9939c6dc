package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.App;
import stubserver.ReportingService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class bfgMTSEventQueueAppTest
{
	public static class Observer
	{
		public final List<bfgReportableEvent> failed = new CopyOnWriteArrayList<>();

		public void failed(NSNotification notification)
		{
			failed.add((bfgReportableEvent) notification.getObject());
		}

		bfgReportableEvent failedPurchase(String sku)
		{
			for (bfgReportableEvent event : failed)
			{
				bfgStandardParams data = event.getParams().data;
				if (data instanceof bfgPurchaseErrorParams && sku.equals(((bfgPurchaseErrorParams) data).transientProductId))
				{
					return event;
				}
			}
			return null;
		}
	}

	@Test
	public void savedEventsAreSentWithTheirTypesAfterARestartAndAnUnreadableOneIsDropped() throws Exception
	{
		App app = App.launch();
		ReportingService reporting = app.server.service(ReportingService.class);
		Observer observer = new Observer();
		NSNotificationCenter.defaultCenter().addObserver(observer, "failed", bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, null);

		// The server can't be reached: the event stays in the saved queue.
		app.server.setDown(true);
		bfgReporting.sharedInstance().logPurchaseError(7, 2, 3, "sku.saved", "sku.requested");
		app.runUntil(() -> observer.failedPurchase("sku.saved") != null && queue().contains("sku.saved"));
		String saved = queue();

		// A restart: what was in memory is gone, what was saved is read back and sent.
		bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(observer.failedPurchase("sku.saved"));
		app.runUntil(() -> !queue().contains("sku.saved"));
		bfgSettings.set("eventQueue", saved);
		app.server.setDown(false);
		bfgMTSEventQueueManager.sharedInstance().loadSavedEvents();
		app.runUntil(() -> purchaseError(reporting, "sku.saved") != null);
		JsonObject data = purchaseError(reporting, "sku.saved");
		assertEquals(7, data.get("storekitErrorCode").getAsInt());
		assertEquals("sku.requested", data.get("purchaseRequestProductId").getAsString());
		assertFalse(data.has("type"));
		app.runUntil(() -> !queue().contains("sku.saved"));

		// An event the server can't read is answered 400 and dropped: the next event sent does not bring it back.
		bfgMTSWrapperParams unreadable = bfgReporting.sharedInstance().buildCustomWrapperParams("unreadable_event", null, false);
		unreadable.eventType = null;
		bfgReporting.sharedInstance().sendEventImmediately(unreadable, bfgReporting.urlForEndpoint("/telemetry", "/custom/v1/"), true);
		app.runUntil(() -> calls(app, "unreadable_event") == 1 && !queue().contains("unreadable_event"));
		assertEquals(400, app.server.received("/telemetry/").stream().filter(call -> call.bodyText().contains("unreadable_event")).findFirst().get().status);
		bfgReporting.sharedInstance().logCustomEvent("after_unreadable", null);
		app.runUntil(() -> calls(app, "after_unreadable") == 1);
		app.idle();
		assertEquals(1, calls(app, "unreadable_event"));
		assertTrue(reporting.events().stream().noneMatch(event -> event.json.toString().contains("unreadable_event")));
		app.stop();
	}

	private static String queue()
	{
		return bfgSettings.getString("eventQueue", "");
	}

	private static JsonObject purchaseError(ReportingService reporting, String sku)
	{
		for (ReportingService.Event event : reporting.events("error"))
		{
			if (event.data().has("transientProductId") && sku.equals(event.data().get("transientProductId").getAsString()))
			{
				return event.data();
			}
		}
		return null;
	}

	private static long calls(App app, String text)
	{
		return app.server.received("/telemetry/").stream().map(StubServer.Call::bodyText).filter(body -> body.contains(text)).count();
	}
}
