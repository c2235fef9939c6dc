/*
 * Shows a dialog fragment with a title, a message and one OK button, and tells an optional
 * listener when the user presses OK or cancels it. The constructors take the title and message.
 * onSaveInstanceState writes them to the bundle, and onCreateDialog reads them back when Android
 * rebuilds the fragment through the blank constructor. The listener is set separately and is not
 * saved, so after a rebuild it stays null until setDismissListener is called again.
 */
package co.midalor.sdk.ui.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Implementation of {@link DialogFragment} to show plain text dialog with
 * ok button.
 *
 */
public class MessageDialog extends DialogFragment {

    /**
     * Bundle keys for the message and title; onSaveInstanceState and onCreateDialog must use the
     * same pair.
     */
    private static final String KEY_ERROR_MESSAGE_DIALOG = "KEY_ERROR_MESSAGE_DIALOG";
    private static final String KEY_ERROR_TITLE_DIALOG = "KEY_ERROR_TITLE_DIALOG";

    /**
     * Listener for tracking that dialog was dismissed.
     */
    public interface OnMessageDialogDissmissListener {
        void onDissmiss();
    }

    private String              mMessage;
    private String              mTitle;
    private OnMessageDialogDissmissListener     mDismissListener;

    /**
     * Blank constructor
     */
    public MessageDialog() {}

    @SuppressLint("ValidFragment")
    public MessageDialog(Context context, int title, int message) {
        // Both resource ids become strings here, so saved state holds text and not ids.
        this(context.getString(title), context.getString(message));
    }

    /**
     * Ctor for dialog.
     *
     * @param title
     *            title of the dialog.
     * @param message
     *            message of the dialog.
     */
    @SuppressLint("ValidFragment")
    public MessageDialog(String title, String message) {
        mMessage = message;
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The bundle is non-null only on a rebuild, when the fields are still null after the blank
        // constructor.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE_DIALOG);
            mTitle = savedInstanceState.getString(KEY_ERROR_TITLE_DIALOG);
        }
        Dialog dialog = new AlertDialog.Builder(getActivity()).setMessage(mMessage)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               if (mDismissListener != null) {
                                   mDismissListener.onDissmiss();
                               }
                           }
                       }).setTitle(mTitle)
                       .create();
        // Touches outside no longer close the dialog, so it closes through OK or a cancel such as
        // the back key, and both notify the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The OK button dismisses without cancelling, so this is the only path that reports a
        // cancel.
        super.onCancel(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDissmiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore at the top of onCreateDialog.
        outState.putString(KEY_ERROR_MESSAGE_DIALOG, mMessage);
        outState.putString(KEY_ERROR_TITLE_DIALOG, mTitle);
    }

    /**
     * Set dissmiss listener for {@link MessageDialog}.
     * 
     * @param listener
     *            Listener to be informed by {@link MessageDialog.OnMessageDialogDissmissListener#onDissmiss()}
     */
    public void setDismissListener(OnMessageDialogDissmissListener listener) {
        mDismissListener = listener;
    }
}
