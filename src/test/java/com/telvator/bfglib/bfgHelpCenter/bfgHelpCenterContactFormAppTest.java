package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonArray;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterHomeFragment;
import com.zendesk.sdk.requests.RequestListFragment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.HelpDeskService;

@RunWith(RobolectricTestRunner.class)
public class bfgHelpCenterContactFormAppTest
{
	@Test
	public void theFormRefusesAnEmptyFieldABadEmailAndAPlayerUnder13AndChecksTheYearAFormComesBackWith() throws Exception
	{
		HelpCenterRun run = new HelpCenterRun();
		run.registerApp("{}");
		run.addTicketFields(HelpCenterRun.NAME_FIELD); // the help desk has none of the form's other fields
		run.showSupport();
		run.click(R.id.contact_us);

		run.fillForm("Ann", "ann@example.com", "", "The game stops at level 3");
		run.click(R.id.send_button);
		assertEquals(run.text(R.string.empty_field_error_dialogue), HelpCenterRun.dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();

		run.fillForm("Ann", "ann.example.com", "Stuck", "The game stops at level 3");
		run.click(R.id.send_button);
		assertEquals(run.text(R.string.invalid_email_warning), HelpCenterRun.dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();

		// The birth year starts at this year: a player who picks none is under 13, and is sent back.
		run.fillForm("Ann", "ann@example.com", "Stuck", "The game stops at level 3");
		run.click(R.id.send_button);
		assertEquals(run.text(R.string.coppa_failure_dialogue), HelpCenterRun.dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.app.idle();
		assertTrue(run.shownFragment() instanceof bfgHelpCenterHomeFragment);
		assertTrue(run.app.server.received("/api/mobile/requests.json").isEmpty());

		// A form the system took away while the player was gone comes back, and its birth year is the one checked.
		run.click(R.id.contact_us);
		run.fillForm("Ann", "ann@example.com", "Stuck", "The game stops at level 3");
		run.pickBirthYear(1990);
		run.app.leaveAndReturnRecreated();
		assertEquals("1990", run.entry(R.id.birth_year_field).getText().toString());
		run.click(R.id.send_button);
		run.app.runUntil(() -> run.shownFragment() instanceof RequestListFragment);

		// Refused for the fields the help desk lacks (422), it went once more with only the name.
		List<Integer> replies = run.app.server.received("/api/mobile/requests.json").stream().filter(call -> call.method.equals("POST"))
				.map(call -> call.status).collect(Collectors.toList());
		assertEquals(List.of(422, 201), replies);
		JsonArray fields = run.app.server.service(HelpDeskService.class).tickets().get(0).getAsJsonArray("custom_fields");
		assertEquals(1, fields.size());
		assertEquals(HelpCenterRun.NAME_FIELD, fields.get(0).getAsJsonObject().get("id").getAsLong());
		assertEquals("Ann", fields.get(0).getAsJsonObject().get("value").getAsString());
		run.app.stop();
	}
}
