// Stand-in for the Upsight SDK's session callbacks (com.upsight.android.analytics.session.UpsightSessionCallbacks).
package com.upsight.android.analytics.session;

import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.provider.UpsightSessionContext;

public interface UpsightSessionCallbacks
{
	void onStart(UpsightSessionContext context, UpsightSessionInfo sessionInfo);

	void onStarted(UpsightContext context);

	void onResume(UpsightSessionContext context, UpsightSessionInfo sessionInfo);

	void onResumed(UpsightContext context);
}
