// Stand-in for the help-desk SDK's (Zendesk) storage: what the SDK keeps on the device between runs.
package com.zendesk.sdk.storage;

import android.content.Context;

public class StorageStore
{
	private final SdkSettingsStorage sdkSettingsStorage;
	private final IdentityStorage identityStorage;
	private final RequestStorage requestStorage;

	public StorageStore(Context context)
	{
		sdkSettingsStorage = new SdkSettingsStorage(context);
		identityStorage = new IdentityStorage(context);
		requestStorage = new RequestStorage(context);
	}

	public SdkSettingsStorage sdkSettingsStorage()
	{
		return sdkSettingsStorage;
	}

	public IdentityStorage identityStorage()
	{
		return identityStorage;
	}

	public RequestStorage requestStorage()
	{
		return requestStorage;
	}
}
