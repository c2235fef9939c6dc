// Stand-in for the help-desk SDK's (Zendesk) request storage: how many comments of each ticket were seen here, so a
// ticket the help desk answered since shows as updated.
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class RequestStorage
{
	private final SharedPreferences prefs;

	RequestStorage(Context context)
	{
		prefs = context.getSharedPreferences("zendesk-requests", Context.MODE_PRIVATE);
	}

	public void setCommentCount(String requestId, int commentCount)
	{
		prefs.edit().putInt(requestId, commentCount).apply();
	}

	public int getCommentCount(String requestId)
	{
		return prefs.getInt(requestId, 0);
	}
}
