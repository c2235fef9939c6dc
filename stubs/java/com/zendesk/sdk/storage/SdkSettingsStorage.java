// Stand-in for the help-desk SDK's (Zendesk) settings storage: the mobile settings last fetched from the help desk.
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendesk.sdk.model.settings.SafeMobileSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkSettingsStorage
{
	private static final String KEY = "settings";
	private final SharedPreferences prefs;

	SdkSettingsStorage(Context context)
	{
		prefs = context.getSharedPreferences("zendesk-sdk-settings", Context.MODE_PRIVATE);
	}

	public boolean hasStoredSdkSettings()
	{
		return prefs.contains(KEY);
	}

	public void setStoredSettings(JSONObject settings)
	{
		prefs.edit().putString(KEY, settings.toString()).apply();
	}

	public SafeMobileSettings getStoredSettings()
	{
		String stored = prefs.getString(KEY, null);
		try
		{
			return new SafeMobileSettings(stored == null ? null : new JSONObject(stored));
		}
		catch (JSONException e)
		{
			return new SafeMobileSettings(null);
		}
	}
}
