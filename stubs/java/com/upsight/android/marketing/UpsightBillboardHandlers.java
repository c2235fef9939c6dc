// Stand-in for the Upsight SDK's ready-made billboard handlers (com.upsight.android.marketing.UpsightBillboardHandlers).
package com.upsight.android.marketing;

import android.app.Activity;

public final class UpsightBillboardHandlers
{
	private UpsightBillboardHandlers()
	{
	}

	/** Attaches content over the given activity while it is there; the app handles purchases and rewards. */
	public static abstract class DefaultHandler implements UpsightBillboard.Handler
	{
		private final Activity mActivity;

		public DefaultHandler(Activity activity)
		{
			mActivity = activity;
		}

		@Override
		public UpsightBillboard.AttachParameters onAttach(String scope)
		{
			if (mActivity == null || mActivity.isFinishing())
			{
				return null;
			}
			return new UpsightBillboard.AttachParameters(mActivity);
		}

		@Override
		public void onDetach()
		{
			// The stand-in put nothing over the activity, so there is nothing to take down.
		}
	}
}
