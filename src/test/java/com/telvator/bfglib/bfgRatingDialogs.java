package com.telvator.bfglib;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/** Finds the rating dialogs a screen shows, and their views, as a player sees them. */
public class bfgRatingDialogs
{
	/** The dialog of this type showing over the screen, or null. */
	public static <T extends DialogFragment> T shown(Activity screen, Class<T> type)
	{
		if (screen instanceof FragmentActivity)
		{
			for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
			{
				Dialog dialog = type.isInstance(fragment) ? ((DialogFragment) fragment).getDialog() : null;
				if (dialog != null && dialog.isShowing())
				{
					return type.cast(fragment);
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <V extends View> V view(DialogFragment dialog, int id)
	{
		return (V) dialog.getDialog().findViewById(id);
	}
}
