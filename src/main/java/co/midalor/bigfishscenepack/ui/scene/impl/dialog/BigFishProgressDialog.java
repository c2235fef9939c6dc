/*
 * Shows a modal progress scene with a status message and an optional cancel button, and reports
 * cancellation through a CancelHandler. The constructor binds the "cancel" and "dismiss" tap ids
 * to handlers that notify the handler, reset the cancel visibility to GONE and close the scene.
 * createDefaultRootView loads the modal window markup and passes the "content-view" group to
 * onSceneViewCreated. That call marks the dialog active and applies the stored message and cancel
 * visibility, so values set earlier show once the view exists.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class BigFishProgressDialog extends BigFishDialogScene implements RaveProgressDisplay {

    public static final String SCENE_NAME = "Progress";
    public static final String FRAGMENT_TAG = BigFishProgressDialog.class.getName();

    private static final String TAG = BigFishProgressDialog.class.getSimpleName();

    public static final String PROGRESS_WIDGET_XML_FILE_NAME = "ProgressWidget.xml";
    public static final String PROGRESS_WIDGET_CSS_FILE_NAME = "ProgressWidget.css";

    public static class Builder extends AbsPWidgetBuilder {
        public static final String PEGASUS_XML_TAG_NAME = "progress-widget";
    }

    /**
     * Kept so that text set before the view exists can be applied later by onSceneViewCreated.
     */
    private CharSequence mMessage;
    /**
     * Becomes true in onSceneViewCreated; until then setMessage only stores the text, because the
     * label cannot be found yet.
     */
    private boolean mIsActive;
    private RaveProgressDisplay.CancelHandler mCallback;

    // Tap listeners; each dialog instance binds their targets to itself.
    private OnClickListenerWrapper sOnCancelTapListener = new OnClickListenerWrapper();
    private OnClickListenerWrapper sOnDismissTapListener = new OnClickListenerWrapper();
    /**
     * Static, so the value is shared by every instance and carries over to later dialogs until a
     * cancel path resets it to GONE.
     */
    private static int sCancelButtonVisibility = View.GONE;
    private static ViewGroup sRootView;

    public BigFishProgressDialog(Activity activity) {
        super(activity);

        // The wrappers are registered before their targets are set, so a tap arriving in between
        // does nothing.
        addOnTapListener("cancel", sOnCancelTapListener);
        addOnTapListener("dismiss", sOnDismissTapListener);

        // A cancel tap notifies the handler, hides the cancel button for later dialogs and calls
        // finish(true); the dismiss handler below differs only in calling dismiss().
        sOnCancelTapListener.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mCallback) {
                    mCallback.onCancel();
                }

                sCancelButtonVisibility = View.GONE;

                finish(true);
            }
        });

        sOnDismissTapListener.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != mCallback) {
                    mCallback.onCancel();
                }

                sCancelButtonVisibility = View.GONE;

                dismiss();
            }
        });
    }

    public static void initializeProgressDialog(Context context) {
    }

    @Override
    public ViewGroup createDefaultRootView() {
        final ViewGroup root = super.createDefaultRootView();

        // This test is also false when the superclass returns null, so a null root is returned
        // untouched.
        if (root instanceof ViewGroup) {
            loadSceneXML("ModalWindowWidget.xml", root);
            applyCSS("ModalWindowWidget.css", root);
            // Only a root holding exactly one child has that child's background cleared; other
            // layouts keep theirs.
            if (root.getChildCount() == 1) {
                final View view = root.getChildAt(0);
                if (null != view) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // Setup, id hashing and onSceneViewCreated run only when this view is found and is a
            // ViewGroup; otherwise the message and cancel state are never applied.
            final View contentView = findViewByXMLId("content-view");
            if (contentView instanceof ViewGroup) {
                final ViewGroup contentGroup = (ViewGroup) contentView;
                onSetupContentView(contentGroup);
                hashTaggedIds(root);
                onSceneViewCreated(contentGroup);
            }

        }
        return root;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;

        if (mIsActive) {
            updateMessage();
        }
    }

    public void setCallback(RaveProgressDisplay.CancelHandler callback) {
        mCallback = callback;
    }

    /** The progress shows over the scene that waits, which stays in front. */
    @Override
    public boolean isDialog() {
        return true;
    }

    @Override
    protected String getXmlResourceFileName() {
        return PROGRESS_WIDGET_XML_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return PROGRESS_WIDGET_CSS_FILE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup rootView) {
        mIsActive = true;

        // Applies any message stored earlier, then re-applies the shared cancel visibility so a
        // new instance matches the last value set.
        updateMessage();
        setCancelButtonVisibility(sCancelButtonVisibility);
    }

    private void updateMessage() {
        final View view = findViewByXMLId("status-label");
        if (view instanceof TextView) {
            final TextView tv = (TextView) view;
            tv.setText(mMessage);

        } else {
            RaveLog.e(TAG, "Error finding status label");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled only while the cancel button is shown; otherwise this method does
        // nothing and the dialog stays open.
        if (sCancelButtonVisibility == View.VISIBLE) {
            if (null != mCallback) {
                mCallback.onCancel();
            }

            sCancelButtonVisibility = View.GONE;
            dismiss();
        }
    }

    public void setCancelButtonVisibility(int visibility) {

        // Only GONE and VISIBLE are accepted; INVISIBLE or any other value is ignored and the
        // stored state is left as it was.
        if (visibility == View.GONE || visibility == View.VISIBLE) {
            sCancelButtonVisibility = visibility;
            final View cancelButton = findViewByXMLId("cancel-button");
            // Before the view exists the button is not found, so the value is only stored and is
            // applied later in onSceneViewCreated.
            if (null != cancelButton) {
                cancelButton.setVisibility(visibility);
            }
        }
    }

    /**
     * Gives a fixed listener object to register at construction and forwards to an inner listener
     * set afterwards; while the inner listener is null, taps are ignored.
     */
    private static final class OnClickListenerWrapper implements View.OnClickListener {
        private View.OnClickListener mListener;

        @Override
        public final void onClick(View v) {
            if (null != mListener) {
                mListener.onClick(v);
            }
        }

        private void setListener(View.OnClickListener listener) {
            mListener = listener;
        }
    }
}
