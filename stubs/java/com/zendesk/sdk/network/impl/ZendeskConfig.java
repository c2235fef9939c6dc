// Stand-in for the help-desk SDK's (Zendesk) configuration: the help desk's address and this app's ids there, the
// identity, and the storage and providers built on them.
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.storage.StorageStore;
import com.zendesk.util.StringUtils;

import java.util.List;

public enum ZendeskConfig
{
	INSTANCE;

	private String zendeskUrl;
	private String applicationId;
	private String oauthClientId;
	private boolean initialized;
	private StorageStore storage;
	private ProviderStore provider;

	/** Needs the help desk's address, the app's id and its client id there; without any of them it stays uninitialized. */
	public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId)
	{
		Context app = context.getApplicationContext();
		this.zendeskUrl = zendeskUrl;
		this.applicationId = applicationId;
		this.oauthClientId = oauthClientId;
		storage = new StorageStore(app);
		provider = new ProviderStore(new ZendeskRestClient(this));
		initialized = StringUtils.hasLength(zendeskUrl) && StringUtils.hasLength(applicationId) && StringUtils.hasLength(oauthClientId);
		if (!initialized)
		{
			Log.e("ZendeskConfig", "Not initialized: the help desk url, application id and client id are all needed");
		}
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public StorageStore storage()
	{
		return storage;
	}

	public ProviderStore provider()
	{
		return provider;
	}

	public SafeMobileSettings getMobileSettings()
	{
		return storage.sdkSettingsStorage().getStoredSettings();
	}

	/** The ticket form the help desk's settings name for this app's tickets, if any. */
	public Long getTicketFormId()
	{
		return getMobileSettings().getTicketFormId();
	}

	public void setIdentity(Identity identity)
	{
		storage.identityStorage().storeIdentity(identity);
	}

	/** Custom fields for a new ticket that sets none of its own: every ticket the app sends sets its own, so they go nowhere. */
	public void setCustomFields(List<CustomField> customFields)
	{
	}

	String getZendeskUrl()
	{
		return zendeskUrl;
	}

	public String getApplicationId()
	{
		return applicationId;
	}

	String getOauthClientId()
	{
		return oauthClientId;
	}
}
