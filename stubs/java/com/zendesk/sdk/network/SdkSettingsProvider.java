// Stand-in for the help-desk SDK's (Zendesk) settings provider: fetches what the help desk allows this app and keeps
// it in the settings storage.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.network.impl.ZendeskRestClient;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONObject;

public class SdkSettingsProvider
{
	private final ZendeskRestClient client;

	public SdkSettingsProvider(ZendeskRestClient client)
	{
		this.client = client;
	}

	public void getSettings(final ZendeskCallback<SafeMobileSettings> callback)
	{
		client.send("GET", "sdk/settings/" + ZendeskConfig.INSTANCE.getApplicationId() + ".json", false, null, null, new Relay<SafeMobileSettings>(callback)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				JSONObject settings = result.optJSONObject("settings");
				if (settings == null)
				{
					callback.onError(ZendeskRestClient.error("The help desk sent no settings"));
					return;
				}
				ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().setStoredSettings(settings);
				callback.onSuccess(new SafeMobileSettings(settings));
			}
		});
	}
}
