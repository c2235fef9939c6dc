// Stand-in for the Upsight ad and analytics SDK (com.upsight.android), which can't be had: an ad service that
// shows nothing of its own; its billboards are handed to the project's handlers and handed back at once.
package com.upsight.android;

import android.content.Context;

public final class Upsight
{
	private Upsight()
	{
	}

	/** The context every Upsight call of the app goes through, over the application's context. */
	public static UpsightContext createContext(Context context)
	{
		return new UpsightContext(context.getApplicationContext());
	}
}
