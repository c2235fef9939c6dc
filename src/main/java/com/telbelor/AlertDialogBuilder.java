/*
 * Static helpers that build and show one-button alert dialogs for failures and successes. The
 * show* variants post the build onto the UI thread through bfgManager.getParentViewController(),
 * so they can be called from any thread. The dialog itself is still built on the activity passed
 * in. The operation* variants must already run on the UI thread. Each button only dismisses its
 * dialog, unless an IClickHandler is supplied.
 */
package com.telbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgManager;

public class AlertDialogBuilder {
    private static final String TAG = "AlertDialogBuilder";

    /**
     * Callback run after a failure dialog's button dismisses it; which always receives 0 here, not
     * the button id.
     */
    public interface IClickHandler {
        void execute(int which);
    }

    /**
     * Builds and shows at once, so it must be called on the UI thread. The single button is set as
     * the negative button.
     */
    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as the failure dialog, except the single button is the positive button, which may sit
     * in a different spot depending on the platform theme.
     */
    public static void operationSuccessDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setPositiveButton(sButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts through the parent view controller rather than through the activity argument; the
     * activity only supplies the dialog context.
     */
    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(AlertDialogBuilder.TAG, "showFailedDialog::runOnUiThread");
                AlertDialogBuilder.operationFailedDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    public static void showSuccessDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle) {
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(AlertDialogBuilder.TAG, "showSuccessDialog::runOnUiThread");
                AlertDialogBuilder.operationSuccessDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    /**
     * clickHandler must be non-null, because the click listener calls it with no check.
     */
    public static void operationFailedDialog(Activity activity, String sTitle, String sMsg, String sButtonTitle, final IClickHandler clickHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(sMsg);
        builder.setTitle(sTitle);
        builder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Dismissing first means the handler runs with the dialog already closing, so it
                // may show another dialog without stacking them.
                dialog.dismiss();
                clickHandler.execute(0);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle, final IClickHandler clickHandler) {
        // Logged on the caller's thread before posting, so it appears even if the posted runnable
        // never runs.
        Log.d(TAG, "showFailedDialog::sTitle = '" + sTitle + "'; sMsg = '" + sMsg + "'");
        bfgManager.getParentViewController().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(AlertDialogBuilder.TAG, "showFailedDialog::runOnUiThread");
                AlertDialogBuilder.operationFailedDialog(activity, sTitle, sMsg, sButtonTitle, clickHandler);
            }
        });
    }
}
