// Stand-in for the help-desk SDK's (Zendesk) provider store: the calls to the help desk, grouped by what they serve.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.HelpCenterProvider;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.SdkSettingsProvider;
import com.zendesk.sdk.network.UploadProvider;

public class ProviderStore
{
	private final RequestProvider requestProvider;
	private final UploadProvider uploadProvider;
	private final SdkSettingsProvider sdkSettingsProvider;
	private final HelpCenterProvider helpCenterProvider;

	ProviderStore(ZendeskRestClient client)
	{
		requestProvider = new RequestProvider(client);
		uploadProvider = new UploadProvider(client);
		sdkSettingsProvider = new SdkSettingsProvider(client);
		helpCenterProvider = new HelpCenterProvider(client);
	}

	public RequestProvider requestProvider()
	{
		return requestProvider;
	}

	public UploadProvider uploadProvider()
	{
		return uploadProvider;
	}

	public SdkSettingsProvider sdkSettingsProvider()
	{
		return sdkSettingsProvider;
	}

	public HelpCenterProvider helpCenterProvider()
	{
		return helpCenterProvider;
	}
}
