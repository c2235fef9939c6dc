/*
 * Shows a two-button alert dialog about one placement. newInstance stores the placement name in
 * the fragment's argument bundle, and onCreate reads it back into mPlacementName. onCreateDialog
 * then builds the dialog, whose buttons call handlePositiveButton and handleNegativeButton. Both
 * only log here and are protected, so a subclass can override them.
 */
package com.telvator.bfglib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgPlacementsDebugDialogFragment extends DialogFragment {

    public static final String TAG = "bfgPlacementsDebug";

    protected static final String FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME = "FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME";

    protected String mPlacementName;

    /**
     * The name goes through setArguments rather than a field, so the fragment system restores it
     * when the fragment is recreated.
     */
    public static bfgPlacementsDebugDialogFragment newInstance(String placementName)
    {
        Bundle args = new Bundle();
        args.putString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME, placementName);
        bfgPlacementsDebugDialogFragment fragment = new bfgPlacementsDebugDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected void handlePositiveButton()
    {
        bfgLog.i(TAG, "Positive button tapped.");
    }

    protected void handleNegativeButton()
    {
        bfgLog.i(TAG, "Negative button tapped.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragments must come from newInstance: otherwise getArguments() returns null and this
        // call throws.
        mPlacementName = getArguments().getString(FRAGMENT_BUNDLE_KEY_PLACEMENT_NAME);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // AlertDialog dismisses itself after either button's listener returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Choose action for placement " + mPlacementName);
        builder.setPositiveButton("In App Purchase", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                handlePositiveButton();
            }
        });
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                handleNegativeButton();
            }
        });
        return builder.create();
    }
}
