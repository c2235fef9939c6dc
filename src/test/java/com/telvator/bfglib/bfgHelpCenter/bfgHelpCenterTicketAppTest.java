/*
 * Sends one support ticket with an attached picture through the help centre and checks what the
 * stub help desk stores. The app is registered with settings that enable attachments and set tags
 * and a form id. The contact form is filled, and a picture is picked through the chooser the
 * attachments button starts, then uploaded. The first send is made while the server is down, to
 * see the retry and the error dialog. The second is made once the server is up, after which the
 * stored ticket's fields, attachment and custom fields are checked and My tickets must list it.
 */
package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgSettings;
import com.zendesk.sdk.requests.RequestListFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.HelpDeskService;

@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterTicketAppTest
{
	@Test
	public void aTicketWithAnAttachmentReachesTheHelpDeskWithItsCustomFieldsAndShowsInMyTickets() throws Exception
	{
		HelpCenterRun run = new HelpCenterRun();
		run.registerApp("{\"attachments_enabled\":true,\"max_attachment_size\":1048576,\"contact_zendesk_tags\":[\"android\"],\"ticket_form_id\":360001}");
		run.addTicketFields(HelpCenterRun.TICKET_FIELDS);
		run.showSupport();
		run.click(R.id.contact_us);
		run.fillForm("Ann", "Ann@Example.com", "Stuck", "The game stops at level 3");
		run.pickBirthYear(1990);

		// The player picks a picture in the chooser the attachments button opens.
		File picture = new File(run.help().getFilesDir(), "screen.png");
		// The file needs only a name and a known length; the stored attachment's size is checked
		// against it below.
		Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		run.click(R.id.attachments_button);
		ShadowActivity.IntentForResult chooser = Shadows.shadowOf(run.help()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// Answers the chooser as the system would, with the file's Uri, so the form's result
		// handling starts the upload.
		Shadows.shadowOf(run.help()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Waits for the upload call and for the latest dialog to close, so the send below does not
		// start while the upload is still open.
		run.app.runUntil(() -> !run.app.server.received("/api/mobile/uploads.json").isEmpty() && !ShadowDialog.getLatestDialog().isShowing());

		// The help desk can't be reached: the ticket is tried once more, then the player is told.
		int before = run.app.server.received("/api/mobile/").size();
		run.app.server.setDown(true);
		run.click(R.id.send_button);
		run.app.runUntil(() -> run.text(R.string.generic_error_dialogue).equals(HelpCenterRun.dialogMessage()));
		assertEquals(2, run.app.server.received("/api/mobile/").size() - before); // each try first asks for the player's token
		ShadowDialog.getLatestDialog().dismiss();

		run.app.server.setDown(false);
		run.click(R.id.send_button);
		run.app.runUntil(() -> run.shownFragment() instanceof RequestListFragment);
		List<JsonObject> tickets = run.app.server.service(HelpDeskService.class).tickets();
		assertEquals(1, tickets.size());
		JsonObject ticket = tickets.get(0);
		assertEquals("Stuck", ticket.get("subject").getAsString());
		assertEquals("The game stops at level 3", ticket.get("description").getAsString());
		assertEquals("ann@example.com", ticket.getAsJsonObject("requester").get("email").getAsString());
		assertEquals(360001L, ticket.get("ticket_form_id").getAsLong());
		assertEquals("android", ticket.getAsJsonArray("tags").get(0).getAsString());
		JsonObject attachment = ticket.getAsJsonArray("attachments").get(0).getAsJsonObject();
		assertEquals("screen.png", attachment.get("file_name").getAsString());
		assertEquals(7, attachment.get("size").getAsInt());
		Map<Long, String> fields = new HashMap<>();
		for (JsonElement field : ticket.getAsJsonArray("custom_fields"))
		{
			fields.put(field.getAsJsonObject().get("id").getAsLong(), field.getAsJsonObject().get("value").getAsString());
		}
		assertEquals("Ann", fields.get(HelpCenterRun.NAME_FIELD));
		// Custom field ids are matched to the values the app fills in: the session id from
		// settings, the device model, and below an install time that must parse.
		assertEquals(bfgSettings.getString("session_id", ""), fields.get(114097378474L));
		assertEquals(android.os.Build.MODEL, fields.get(114094159133L));
		// parse throws if the value is not in the install-time format, which fails the test.
		bfgHelpCenterConst.BFG_INSTALL_TIME_FORMAT.parse(fields.get(114094161034L));
		// These fields' values depend on the device and the run, so only their presence is
		// checked.
		for (long id : new long[] {42265087L, 114094160994L, 114094159153L, 48932648L, 114094159193L, 114094161094L, 114094159213L})
		{
			assertTrue("custom field " + id, fields.containsKey(id));
		}

		// My tickets lists it back from the help desk.
		run.app.runUntil(() -> HelpCenterRun.rows(run.shownFragment().getView()).size() == 1);
		assertTrue(HelpCenterRun.rows(run.shownFragment().getView()).get(0).startsWith("Stuck"));
		run.app.screenshot("target/help-centre-my-tickets.png");
		run.app.stop();
	}
}
