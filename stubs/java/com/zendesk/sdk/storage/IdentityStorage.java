// Stand-in for the help-desk SDK's (Zendesk) identity storage: this device's user guid, its identity and the access
// token the help desk gave that identity (a new identity needs a new token).
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;

import java.util.UUID;

public class IdentityStorage
{
	private final SharedPreferences prefs;

	IdentityStorage(Context context)
	{
		prefs = context.getSharedPreferences("zendesk-identity", Context.MODE_PRIVATE);
	}

	public Identity getIdentity()
	{
		if (!prefs.getBoolean("set", false))
		{
			return null;
		}
		return new AnonymousIdentity.Builder().withNameIdentifier(prefs.getString("name", null))
				.withEmailIdentifier(prefs.getString("email", null)).build();
	}

	public void storeIdentity(Identity identity)
	{
		prefs.edit().putBoolean("set", identity != null)
				.putString("name", identity == null ? null : identity.getName())
				.putString("email", identity == null ? null : identity.getEmail())
				.remove("token").apply();
	}

	public synchronized String getSdkGuid()
	{
		String guid = prefs.getString("guid", null);
		if (guid == null)
		{
			guid = UUID.randomUUID().toString();
			prefs.edit().putString("guid", guid).apply();
		}
		return guid;
	}

	public String getAccessToken()
	{
		return prefs.getString("token", null);
	}

	public void storeAccessToken(String token)
	{
		prefs.edit().putString("token", token).apply();
	}
}
