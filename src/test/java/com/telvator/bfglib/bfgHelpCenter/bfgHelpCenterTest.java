package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterHomeFragment;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestListFragment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.HelpDeskService;
import stubserver.StubServer;

/**
 * The help centre's rules, opened as bfgManager.showSupport opens it (bfgHelpCenter over the game's activity),
 * against the help-desk service of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterTest
{
	private static final String APP = "haunted-android";
	private static final String CLIENT = "mobile_sdk_client_haunted";
	private static final long NAME_FIELD = 47912927L;
	private static final long[] TICKET_FIELDS = {47912927L, 42265087L, 114097378474L, 114094160994L, 114094159133L, 114094159153L,
			48932648L, 114094161034L, 114094159393L, 114094159193L, 114094161074L, 114094161094L, 114094159213L};

	private Application application;
	private StubServer server;
	private Activity game;
	private ActivityController<bfgHelpCenterActivity> help;

	@Before
	public void setUp() throws Exception
	{
		application = RuntimeEnvironment.getApplication();
		bfgSettings.initializeWithContext(application);
		bfgReachability.startMonitoringConnectivity(application);
		server = StubServer.start();
		bfgSettings.set(bfgHelpCenterConst.BFG_SETTING_ZENDESK_URL, server.url());
		bfgSettings.set(bfgHelpCenterConst.BFG_SETTING_ZENDESK_APP_ID, APP);
		bfgSettings.set(bfgHelpCenterConst.BFG_SETTING_ZENDESK_CLIENT_ID, CLIENT);
		bfgZendeskManager.initialize(application); // the SDK keeps its set-up for the process: point it at this test's server
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void settingsAreFetchedWhenMissingAndKeptForTheNextVisit() throws Exception
	{
		registerApp("{\"attachments_enabled\":true,\"max_attachment_size\":1048576}");
		assertFalse(ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings());

		openHelpCenter();
		runUntil(() -> ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings());
		assertEquals(1048576L, ZendeskConfig.INSTANCE.getMobileSettings().getMaxAttachmentSize());

		help.get().findViewById(R.id.close_button).performClick();
		assertTrue(help.get().isFinishing());
		openHelpCenter();
		idle();
		assertEquals(1, server.received("/api/mobile/sdk/settings/").stream().filter(call -> call.method.equals("GET")).count());
	}

	@Test
	public void helpCenterShowsItsErrorAndClosesWhenTheHelpDeskIsNotSetUp() throws Exception
	{
		bfgSettings.set(bfgHelpCenterConst.BFG_SETTING_ZENDESK_APP_ID, null);
		bfgZendeskManager.initialize(application);

		openHelpCenter();
		help.get().findViewById(R.id.contact_us).performClick();
		idle();

		assertEquals(text(R.string.generic_error_dialogue), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertTrue(help.get().isFinishing());
		assertTrue(server.received().isEmpty());
	}

	@Test
	public void contactFormRefusesEmptyFieldsABadEmailAndPlayersUnder13() throws Exception
	{
		registerApp("{}");
		openContactUs();

		fillForm("Ann", "ann@example.com", "", "The game stops at level 3");
		send();
		assertEquals(text(R.string.empty_field_error_dialogue), dialogMessage());

		fillForm("Ann", "ann.example.com", "Stuck", "The game stops at level 3");
		send();
		assertEquals(text(R.string.invalid_email_warning), dialogMessage());

		// The birth year starts at this year: the player has to pick one.
		fillForm("Ann", "ann@example.com", "Stuck", "The game stops at level 3");
		send();
		assertEquals(text(R.string.coppa_failure_dialogue), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shownFragment() instanceof bfgHelpCenterHomeFragment);

		assertTrue(server.received("/api/mobile/requests.json").isEmpty());
	}

	@Test
	public void ticketCarriesItsCustomFieldsAndAttachmentAndThenShowsInMyTickets() throws Exception
	{
		registerApp("{\"attachments_enabled\":true,\"max_attachment_size\":1048576,\"contact_zendesk_tags\":[\"android\"],\"ticket_form_id\":360001}");
		addTicketFields(TICKET_FIELDS);
		openContactUs();
		fillForm("Ann", "Ann@Example.com", "Stuck", "The game stops at level 3");
		pickBirthYear(1990);

		File picture = new File(application.getFilesDir(), "screen.png");
		Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		help.get().findViewById(R.id.attachments_button).performClick();
		ShadowActivity.IntentForResult chooser = Shadows.shadowOf(help.get()).getNextStartedActivityForResult();
		Shadows.shadowOf(help.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		runUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		send();
		runUntil(() -> shownFragment() instanceof RequestListFragment);

		List<JsonObject> tickets = server.service(HelpDeskService.class).tickets();
		assertEquals(1, tickets.size());
		JsonObject ticket = tickets.get(0);
		assertEquals("Stuck", ticket.get("subject").getAsString());
		assertEquals("The game stops at level 3", ticket.get("description").getAsString());
		assertEquals("ann@example.com", ticket.getAsJsonObject("requester").get("email").getAsString());
		assertEquals(360001L, ticket.get("ticket_form_id").getAsLong());
		assertEquals("android", ticket.getAsJsonArray("tags").get(0).getAsString());
		assertEquals("screen.png", ticket.getAsJsonArray("attachments").get(0).getAsJsonObject().get("file_name").getAsString());
		assertEquals(7, ticket.getAsJsonArray("attachments").get(0).getAsJsonObject().get("size").getAsInt());
		assertTrue(ticket.getAsJsonObject("metadata").has("device_model"));
		Set<Long> ids = new HashSet<>();
		for (JsonElement field : ticket.getAsJsonArray("custom_fields"))
		{
			JsonObject custom = field.getAsJsonObject();
			ids.add(custom.get("id").getAsLong());
			if (custom.get("id").getAsLong() == NAME_FIELD)
			{
				assertEquals("Ann", custom.get("value").getAsString());
			}
			if (custom.get("id").getAsLong() == 114094161034L)
			{
				assertNotNull(bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.parse(custom.get("value").getAsString()));
			}
		}
		for (long id : new long[] {47912927L, 42265087L, 114097378474L, 114094160994L, 114094159133L, 114094159153L, 48932648L,
				114094161034L, 114094159193L, 114094161094L, 114094159213L})
		{
			assertTrue("custom field " + id, ids.contains(id));
		}
		assertEquals("ann@example.com", bfgSettings.getString("help_center_last_used_email", null));

		// My tickets lists it back from the help desk.
		runUntil(() -> myTickets().size() == 1 && myTickets().get(0).startsWith("Stuck"));
	}

	@Test
	public void aFailedTicketIsSentOnceMoreAndARefusedOneAgainWithOnlyTheNameField() throws Exception
	{
		registerApp("{}");
		addTicketFields(NAME_FIELD); // the help desk has none of the other fields: it refuses them (422)
		openContactUs();
		fillForm("Ann", "ann@example.com", "Stuck", "The game stops at level 3");
		pickBirthYear(1990);

		server.setDown(true);
		int before = server.received().size();
		send();
		runUntil(() -> text(R.string.generic_error_dialogue).equals(dialogMessage()));
		assertEquals(2, server.received().size() - before); // each try asked for a token and got no answer
		ShadowDialog.getLatestDialog().dismiss();

		server.setDown(false);
		send();
		runUntil(() -> shownFragment() instanceof RequestListFragment);
		List<StubServer.Call> sent = server.received("/api/mobile/requests.json");
		assertEquals(422, sent.get(0).status);
		assertEquals(201, sent.get(1).status);
		List<JsonObject> tickets = server.service(HelpDeskService.class).tickets();
		assertEquals(1, tickets.get(0).getAsJsonArray("custom_fields").size());
		assertEquals(NAME_FIELD, tickets.get(0).getAsJsonArray("custom_fields").get(0).getAsJsonObject().get("id").getAsLong());
	}

	@Test
	public void aFormLeftUnsentComesBackWithTheBirthYearItChecks() throws Exception
	{
		registerApp("{}");
		addTicketFields(TICKET_FIELDS);
		openContactUs();
		fillForm("Ann", "ann@example.com", "Stuck", "The game stops at level 3");
		pickBirthYear(1990);
		help.pause().stop().destroy(); // the player leaves the help centre

		openContactUs();
		assertEquals("1990", entry(R.id.birth_year_field).getText().toString());
		send();
		runUntil(() -> shownFragment() instanceof RequestListFragment);
		assertEquals(1, server.service(HelpDeskService.class).tickets().size());
	}

	// The help desk's admin side: the app with its client id and settings, and the ticket fields.
	private void registerApp(String settings) throws Exception
	{
		call("PUT", "/api/mobile/sdk/settings/" + APP + ".json", "{\"client_identifier\":\"" + CLIENT + "\",\"settings\":" + settings + "}");
	}

	private void addTicketFields(long... ids) throws Exception
	{
		for (long id : ids)
		{
			call("POST", "/api/mobile/ticket_fields.json", "{\"ticket_field\":{\"id\":" + id + "}}");
		}
	}

	private void call(String method, String path, String json) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
		connection.setRequestMethod(method);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(connection.getResponseCode() < 300);
		connection.disconnect();
	}

	private void openHelpCenter() throws Exception
	{
		bfgHelpCenter.getInstance().showHelpCenterLandingPage(game);
		Intent started = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(bfgHelpCenterActivity.class.getName(), started.getComponent().getClassName());
		help = Robolectric.buildActivity(bfgHelpCenterActivity.class, started).setup();
		idle();
	}

	private void openContactUs() throws Exception
	{
		openHelpCenter();
		runUntil(() -> ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings());
		help.get().findViewById(R.id.contact_us).performClick();
		idle();
	}

	private void fillForm(String name, String email, String subject, String description)
	{
		entry(R.id.name_field).setText(name);
		entry(R.id.email_field).setText(email);
		entry(R.id.subject_field).setText(subject);
		entry(R.id.description_field).setText(description);
	}

	private void pickBirthYear(int year) throws Exception
	{
		entry(R.id.birth_year_field).performClick();
		idle();
		ListView years = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		years.performItemClick(null, Calendar.getInstance().get(Calendar.YEAR) - year, 0);
		idle();
		assertEquals(String.valueOf(year), entry(R.id.birth_year_field).getText().toString());
	}

	private void send() throws Exception
	{
		help.get().findViewById(R.id.send_button).performClick();
		idle();
	}

	private EditText entry(int field)
	{
		return (EditText) help.get().findViewById(field).findViewById(R.id.field_entry);
	}

	private Fragment shownFragment()
	{
		return help.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private List<String> myTickets()
	{
		List<String> rows = new ArrayList<>();
		ListView list = findList(shownFragment().getView());
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	private static ListView findList(android.view.View view)
	{
		if (view instanceof ListView)
		{
			return (ListView) view;
		}
		if (view instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private String dialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private String text(int id)
	{
		return application.getString(id);
	}

	private void idle() throws InterruptedException
	{
		for (int i = 0; i < 5; i++)
		{
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	// The help desk answers in real time, on the SDK's network thread.
	private void runUntil(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			if (condition.getAsBoolean())
			{
				return;
			}
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		throw new AssertionError("The help centre did not get there: see its log");
	}
}
