// Stand-in for Firebase Cloud Messaging's RemoteMessage (see FirebaseMessagingService): one delivered message, read
// from the extras of the Intent that brought it. The push service's own keys ("from", "collapse_key", "google.*",
// "gcm.*") are not part of the message's data, as in the library.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
	private final Bundle bundle;
	private Map<String, String> data;

	public RemoteMessage(Bundle bundle)
	{
		this.bundle = bundle;
	}

	public Map<String, String> getData()
	{
		if (data == null)
		{
			data = new HashMap<String, String>();
			for (String key : bundle.keySet())
			{
				Object value = bundle.get(key);
				if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
						&& !key.equals("from") && !key.equals("collapse_key"))
				{
					data.put(key, (String) value);
				}
			}
		}
		return data;
	}

	public String getCollapseKey()
	{
		return bundle.getString("collapse_key");
	}
}
