/*
 * Runs a modal confirmation scene for signing out. A sign-out tap logs out through the SDK behind
 * a progress dialog and closes the scene, showing a toast if logout failed. The other tap reports
 * the choice, steps back to the prior scene and finishes. setSceneCompleteListener wraps the
 * caller's listener so that the base scene's completion is translated into a callback result and
 * delivered at most once per instance.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.util.logger.RaveLog;

public class RaveSignOutScene extends ModalWindowScene {
	  private static final String TAG = "RaveSignOutScene";
	    private static final String ACTION_HANDLE_SIGN_OUT = "handleSignOut";
	    private static final String ACTION_HANDLE_DONT_SIGN_OUT = "handleDontSignOut";
	    private static final String CSS_RESOURCE_NAME = "SignOutScene.css";
	    private static final String XML_RESOURCE_NAME = "SignOutScene.xml";
	    /**
	     * Set after the first delivery, so a repeated completion from the base scene does not call
	     * the listener again.
	     */
	    private boolean mCallbackDone = false;
	    private BigFishSceneCompleteListener mSignUpListener;

	    public RaveSignOutScene(Activity activity) {
	        super(activity);
	        addOnTapListeners();
	    }

	    @Override
	    protected String getXmlResourceFileName() {
	        return XML_RESOURCE_NAME;
	    }

	    @Override
	    protected String getCSSResourceFileName() {
	        return CSS_RESOURCE_NAME;
	    }

	    @Override
	    public void onSceneViewCreated(ViewGroup rootView) {
	        addAutomationSupport();
	    }

	    private void addOnTapListeners() {
	        addOnTapListener(ACTION_HANDLE_SIGN_OUT, new View.OnClickListener() {
	            @Override
	            public void onClick(final View view) {
	            	getAuthFlowReporting().logUserTap("sign out", "sign out");

	                // When no user is logged in, the tap is only reported, and the scene stays
	                // open.
	                if (MidaLor.isLoggedIn()) {
	                    showRaveProgressDialog("Disconnecting...", null);
	                    MidaLor.logOut(new RaveCompletionListener() {
	                        @Override
	                        public void onComplete(final RaveException ex) {
	                            // The dialog is dismissed and the scene finished whether logout
	                            // failed or not; the toast takes its context from the tapped view.
	                            dismissRaveProgressDialog();

	                            if (ex != null) {
	                                Toast.makeText(view.getContext(), getLocalizedString("Error logging out"), Toast.LENGTH_SHORT).show();
	                            }
	                            finish();
	                        }
	                    }); // end MidaLor.logOut()
	                }
	            }
	        }); 

	        addOnTapListener(ACTION_HANDLE_DONT_SIGN_OUT, new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Reports the choice, moves the flow reporting back to the prior scene and
	            	// clears error flags before closing.
	            	getAuthFlowReporting().logUserTap("sign out", "don't sign out");
	    			getAuthFlowReporting().selectPriorScene();
	    			resetErrorFlags();
	                finishScene(true);
	            }
	        });
	    }

	    @Override
	    public void setSceneCompleteListener(BigFishSceneCompleteListener listener) {
	        mSignUpListener = listener;
	        this.setListener(new RaveSceneListener() {
	            @Override
	            public void onSceneComplete(boolean canceled, RaveException exception) {
	                if (!mCallbackDone && mSignUpListener != null) {
	                    try {
	                        // determine the RaveCallbackResult
	                        RaveCallbackResult result = RaveCallbackResult.RESULT_ERROR;
	                        if (canceled) {
	                            result = RaveCallbackResult.RESULT_CANCELED;
	                        } else if (exception == null) {
	                            result = RaveCallbackResult.RESULT_SUCCESSFUL;
	                        }
	                        mSignUpListener.onSceneComplete(result, null, exception);
	                    } catch (Throwable error) {
	                        RaveLog.e(TAG, "There was an error in the callback", error);
	                    }
	                    mCallbackDone = true;
	                }
	            }
	        });
	    }

	    private void addAutomationSupport() {
	    }
}
