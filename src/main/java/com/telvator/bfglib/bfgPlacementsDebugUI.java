package com.telvator.bfglib;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.telvator.bfglib.bfgutils.bfgLog;

/*  Placement debug mode: instead of logging a placement, the placement providers ask the tester
 *  what to do with it through bfgPlacementsDebugDialogFragment, over the top-most activity.
 */
public class bfgPlacementsDebugUI
{
	private static final String TAG = "bfgPlacementsDebugUI";

	public static void requestPlacementHandlingUserInput(final String placement)
	{
		final Activity activity = bfgManager.sharedInstance().getTopMostViewController();
		if (!(activity instanceof FragmentActivity))
		{
			bfgLog.e(TAG, "Not asking about placement " + placement + ": the top-most activity can't hold a dialog fragment.");
			return;
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				bfgPlacementsDebugDialogFragment.newInstance(placement)
						.show(((FragmentActivity) activity).getSupportFragmentManager(), bfgPlacementsDebugDialogFragment.TAG);
			}
		});
	}
}
