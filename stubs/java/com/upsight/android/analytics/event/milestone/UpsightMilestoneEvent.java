// Stand-in for the Upsight SDK's milestone event (com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent):
// recording a milestone for a scope makes that scope's content available, which the billboard for the scope takes.
package com.upsight.android.analytics.event.milestone;

import com.upsight.android.UpsightContext;
import com.upsight.android.marketing.UpsightBillboard;

public class UpsightMilestoneEvent
{
	private final String mScope;

	private UpsightMilestoneEvent(String scope)
	{
		mScope = scope;
	}

	public static Builder createBuilder(String scope)
	{
		return new Builder(scope);
	}

	public static class Builder
	{
		private final String mScope;

		Builder(String scope)
		{
			mScope = scope;
		}

		public UpsightMilestoneEvent record(UpsightContext context)
		{
			UpsightBillboard.contentAvailable(context, mScope);
			return new UpsightMilestoneEvent(mScope);
		}
	}
}
