/*
 * Modal scene that shows two accounts side by side and asks whether to merge them. Callers set the
 * current user, the other user and a decision listener. onSceneViewCreated then copies picture,
 * display name and email into the matching XML elements. Tapping merge or cancel finishes the
 * scene and reports true or false to the listener.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.core.RaveMergePolicy;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.ui.xmlscene.builder.widget.UserProfilePictureWidget;

public class BigFishMergeDecisionScene extends ModalWindowScene {

    /**
     * Never read in this class.
     */
    private static final String TAG = BigFishMergeDecisionScene.class.getSimpleName();
    public static final String SCENE_NAME = "MergeDecision";

    private UserProfilePictureWidget mCurrentProfilePictureWidget = null;
    private RaveUser mCurrentUser = null;

    private UserProfilePictureWidget mOtherProfilePictureWidget = null;
    private RaveUser mOtherUser = null;

    /**
     * Preview of the merged account. It is only filled from mOtherUser.
     */
    private UserProfilePictureWidget mMergeProfilePictureWidget = null;

    /**
     * Must be set before either button is tapped, because both handlers call it without a null
     * check.
     */
    private RaveMergePolicy.RaveMergeDecisionListener mMergeDecisionListener;

    public BigFishMergeDecisionScene(Activity activity) {
        super(activity);
        // Tap actions are registered by name at construction, before the view exists.
        addOnTapListeners();
    }

    /**
     * The users are read only in onSceneViewCreated, so they must be set before the view is
     * created. Setting them later does not refresh what is shown.
     */
    public void setCurrentUser(RaveUser user) {
        mCurrentUser = user;
    }

    public void setOtherUser(RaveUser user) {
        mOtherUser = user;
    }

    public void setMergeDecisionListener(RaveMergePolicy.RaveMergeDecisionListener listener) {
        mMergeDecisionListener = listener;
    }

    private void addOnTapListeners() {
        addOnTapListener("handleMerge", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scene finishes before the listener hears the decision. Merge sends true and
                // cancel sends false.
                finish();
                mMergeDecisionListener.mergeDecision(true);
            }
        });

        addOnTapListener("handleCancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                mMergeDecisionListener.mergeDecision(false);
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return "MergeDecisionScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "MergeDecisionScene.css";
    }

    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {

        // Fill in the details of both accounts
        if (mCurrentUser != null) {
            mCurrentProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("current-user-profile", UserProfilePictureWidget.class);
            if (mCurrentProfilePictureWidget != null) {
                mCurrentProfilePictureWidget.setUser(mCurrentUser);
            }

            TextView displayNameView = (TextView) findViewByXMLId("current-user-displayname");
            if (displayNameView != null) {
                displayNameView.setText(mCurrentUser.getDisplayName());
            }

            TextView emailView = (TextView) findViewByXMLId("current-user-email");
            if (emailView != null) {
                emailView.setText(mCurrentUser.getEmail());
            }
        }

        if (mOtherUser != null) {
            mOtherProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("other-user-profile", UserProfilePictureWidget.class);
            if (mOtherProfilePictureWidget != null) {
                mOtherProfilePictureWidget.setUser(mOtherUser);
            }

            TextView displayNameView = (TextView) findViewByXMLId("other-user-displayname");
            if (displayNameView != null) {
                displayNameView.setText(mOtherUser.getDisplayName());
            }

            TextView emailView = (TextView) findViewByXMLId("other-user-email");
            if (emailView != null) {
                emailView.setText(mOtherUser.getEmail());
            }

            // The merge preview uses mOtherUser, so it is left unset when only the current user is
            // given.
            mMergeProfilePictureWidget = (UserProfilePictureWidget) findWidgetById("merge-user-profile", UserProfilePictureWidget.class);
            if (mMergeProfilePictureWidget != null) {
                mMergeProfilePictureWidget.setUser(mOtherUser);
            }
        }
    }
}
