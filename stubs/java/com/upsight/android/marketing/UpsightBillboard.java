// Stand-in for the Upsight SDK's billboard (com.upsight.android.marketing.UpsightBillboard): one billboard a scope.
// When content for its scope is available, the billboard asks its handler to attach (on the main thread); the
// stand-in shows nothing of its own, so content the handler takes is handed back at once through onDetach.
package com.upsight.android.marketing;

import android.app.Activity;
import android.os.Looper;

import com.upsight.android.UpsightContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpsightBillboard
{
	private static final Map<String, UpsightBillboard> sBillboards = new ConcurrentHashMap<String, UpsightBillboard>();

	private final String mScope;
	private final UpsightBillboard.Handler mHandler;

	UpsightBillboard(String scope, UpsightBillboard.Handler handler)
	{
		mScope = scope;
		mHandler = handler;
	}

	public static UpsightBillboard create(UpsightContext context, String scope, UpsightBillboard.Handler handler)
	{
		UpsightBillboard billboard = new UpsightBillboard(scope, handler);
		sBillboards.put(scope, billboard);
		return billboard;
	}

	public void destroy()
	{
		sBillboards.remove(mScope, this);
	}

	/** Content for the scope arrived: the scope's billboard, if any, offers it to its handler. */
	public static void contentAvailable(UpsightContext context, final String scope)
	{
		new android.os.Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				UpsightBillboard billboard = sBillboards.get(scope);
				if (billboard != null && billboard.mHandler.onAttach(scope) != null)
				{
					billboard.mHandler.onDetach();
				}
			}
		});
	}

	/** What a handler attaches content to; the stand-in shows nothing, so it keeps nothing of it. */
	public static class AttachParameters
	{
		public AttachParameters(Activity activity)
		{
		}
	}

	public interface Handler
	{
		AttachParameters onAttach(String scope);

		void onDetach();

		void onPurchases(List<UpsightPurchase> purchases);

		void onRewards(List<UpsightReward> rewards);
	}
}
