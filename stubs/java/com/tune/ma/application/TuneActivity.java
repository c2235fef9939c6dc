// Stand-in for the Tune SDK's activity tracking (com.tune.ma.application.TuneActivity), which is
// not served: it keeps each lifecycle step it is told of, as "onStart ActivityName".
package com.tune.ma.application;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TuneActivity
{
	public static final List<String> steps = new CopyOnWriteArrayList<>();

	public static void onStart(Activity activity)
	{
		steps.add("onStart " + activity.getClass().getSimpleName());
	}

	public static void onResume(Activity activity)
	{
		steps.add("onResume " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity)
	{
		steps.add("onStop " + activity.getClass().getSimpleName());
	}
}
