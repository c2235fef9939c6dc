/*
 * Launches the app and drives its help centre as a player would, while also playing the help
 * desk's admin side against the stub server. registerApp and addTicketFields PUT and POST JSON to
 * the stub's admin paths. showSupport presses support, then waits until the help-centre activity
 * is on top and its settings have been fetched or were already stored. The remaining helpers find
 * form fields, dialogs, the shown fragment and list rows on that top activity.
 */
package com.telvator.bfglib.bfgHelpCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenterViews.bfgHelpCenterActivity;
import com.telvator.bfglib.bfgSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import start.App;

/**
 * The help centre as the player reaches it in a run of the app (start.App): the game asks for support, the player
 * taps the screens; and the help desk's admin side, which registers the app the settings name and its ticket fields.
 */
class HelpCenterRun
{
	/** The ticket fields the contact form fills in. */
	static final long NAME_FIELD = 47912927L;
	/**
	 * The ids passed to addTicketFields so the contact form has a matching field for each one;
	 * NAME_FIELD comes first.
	 */
	static final long[] TICKET_FIELDS = {NAME_FIELD, 42265087L, 114097378474L, 114094160994L, 114094159133L, 114094159153L,
			48932648L, 114094161034L, 114094159393L, 114094159193L, 114094161074L, 114094161094L, 114094159213L};

	/**
	 * One app per instance, launched in the constructor.
	 */
	final App app;

	HelpCenterRun() throws Exception
	{
		app = App.launch();
	}

	/** The help desk's admin side registers the app its settings name, with these mobile settings. */
	void registerApp(String settings) throws Exception
	{
		// The path takes the app id from bfgSettings and the body takes the client id, so the stub
		// registers the app the SDK asks about; an unset setting is concatenated as the text
		// "null".
		call("PUT", "/api/mobile/sdk/settings/" + bfgSettings.getString(bfgHelpCenterConst.BFG_SETTING_ZENDESK_APP_ID, null) + ".json",
				"{\"client_identifier\":\"" + bfgSettings.getString(bfgHelpCenterConst.BFG_SETTING_ZENDESK_CLIENT_ID, null) + "\",\"settings\":" + settings + "}");
	}

	void addTicketFields(long... ids) throws Exception
	{
		// One POST per id; an empty argument list posts nothing.
		for (long id : ids)
		{
			call("POST", "/api/mobile/ticket_fields.json", "{\"ticket_field\":{\"id\":" + id + "}}");
		}
	}

	void call(String method, String path, String json) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(app.server.url() + path).openConnection();
		connection.setRequestMethod(method);
		// setDoOutput must be set before getOutputStream so a request body can be sent, for PUT as
		// for POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Any status below 300 passes, so both 200 and 201 count; getResponseCode also completes
		// the request.
		assertTrue(connection.getResponseCode() < 300);
		connection.disconnect();
	}

	/** The game asks for support (ExternalTools.showSupport) and the help centre's landing page comes up. */
	bfgHelpCenterActivity showSupport() throws Exception
	{
		// The count taken before the press means the wait below needs a settings request that this
		// press caused.
		int before = app.server.received("/api/mobile/sdk/settings/").size();
		app.tools().showSupport();
		// Waits until the help activity is on top and is not already closing.
		app.runUntil(() -> app.top() instanceof bfgHelpCenterActivity && !app.top().isFinishing());
		// If settings are already stored, no new request may come, so without settingsKept that
		// wait could never end.
		app.runUntil(() -> app.server.received("/api/mobile/sdk/settings/").size() > before || settingsKept());
		app.idle();
		return help();
	}

	bfgHelpCenterActivity help()
	{
		// Throws ClassCastException if another activity is on top.
		return (bfgHelpCenterActivity) app.top();
	}

	boolean settingsKept()
	{
		// True when the help desk library holds stored SDK settings.
		return com.zendesk.sdk.network.impl.ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().hasStoredSdkSettings();
	}

	void click(int id) throws Exception
	{
		// Looked up on the current top activity, so a view id that is not on screen throws
		// NullPointerException.
		help().findViewById(id).performClick();
		app.idle();
	}

	void fillForm(String name, String email, String subject, String description)
	{
		entry(R.id.name_field).setText(name);
		entry(R.id.email_field).setText(email);
		entry(R.id.subject_field).setText(subject);
		entry(R.id.description_field).setText(description);
	}

	void pickBirthYear(int year) throws Exception
	{
		entry(R.id.birth_year_field).performClick();
		app.idle();
		ListView years = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Row 0 is the current year, so the row is the current year minus the wanted one; a year
		// five before the current one is row 5.
		years.performItemClick(null, Calendar.getInstance().get(Calendar.YEAR) - year, 0);
		app.idle();
		assertEquals(String.valueOf(year), entry(R.id.birth_year_field).getText().toString());
	}

	EditText entry(int field)
	{
		// Each form field is a container, and its text box sits inside it under field_entry.
		return (EditText) help().findViewById(field).findViewById(R.id.field_entry);
	}

	Fragment shownFragment()
	{
		// The fragment in fragment_container, or null if none is shown.
		return help().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The message of the dialog on screen, or null. */
	static String dialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, when the latest dialog is hidden, or when it has no
		// android.R.id.message view.
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	String text(int id)
	{
		// String resources are resolved through the game activity.
		return app.game().getString(id);
	}

	/** The rows a list on the screen shows. */
	static List<String> rows(View view)
	{
		List<String> rows = new ArrayList<>();
		ListView list = list(view);
		// No list or no adapter gives an empty result; each row is String.valueOf of its item, so
		// a null item reads "null".
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
		{
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	static ListView list(View view)
	{
		// Depth-first search: the view itself, then each child in order, and the first ListView
		// found wins.
		if (view instanceof ListView)
		{
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			ListView found = list(((ViewGroup) view).getChildAt(i));
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
