// Stand-in for the help-desk SDK's (Zendesk) holder of the app's one Belvedere file picker.
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.Belvedere;

public enum ZendeskBelvedereProvider
{
	INSTANCE;

	private Belvedere belvedere;

	public synchronized Belvedere getBelvedere(Context context)
	{
		if (belvedere == null)
		{
			belvedere = new Belvedere(context);
		}
		return belvedere;
	}
}
