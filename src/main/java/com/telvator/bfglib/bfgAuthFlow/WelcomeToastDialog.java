/*
 * Builds and shows a short-lived welcome banner on the parent activity. showToast first checks
 * that a parent activity exists and that a user who is logged in or personalized has a display
 * name. It then inflates the toast layout and fills the welcome label from the asset string, the
 * name label from the current user and the avatar through the profile picture loader. Last, it
 * posts the dialog work to bfgManager: the posted runnable wraps the view in an untitled,
 * non-focusable dialog at the screen bottom, shows it, and posts a second runnable that dismisses
 * it after the display time.
 */
package com.telvator.bfglib.bfgAuthFlow;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

public class WelcomeToastDialog {
	public static final String TAG = "WelcomeToastDialog";
	
	/**
	 * Milliseconds between show() and the posted dismiss, so the toast stays up for about 2.2
	 * seconds.
	 */
	private static final int WELCOME_TOAST_DISPLAY_TIME_IN_MS = 2200;
	private static final String WELCOME_FONT_FILE_PATH = "resources/default/Fonts/MontserratAlternates-Medium.ttf";
	private static final int AVATAR_IMAGE_SIZE_DP = 42;
	private static final String BFWELCOME = "BFWelcome";
	
	/**
	 * This will show a simple welcome toast which includes the user's avatar, 
	 * a welcome phrase and the user's display name. The welcome phrase is taken from the
	 * "BFWelcome" Rave asset string.
	 */
	public static void showToast() {
		// Every later step reads resources, assets and the dialog context from the parent
		// activity, so without one nothing can be built.
		if (bfgManager.getParentViewController() == null) {
			bfgLog.e(TAG, "Cannot show welcome toast, parent view controller is null.");
			return;
		}
		
		if (!(MidaLor.isLoggedIn() || MidaLor.isPersonalized())) {
			bfgLog.e(TAG, "Cannot show welcome toast, user is not logged in or personalized.");
			return;
		}
		
		// getCurrentUser is called again below for the name and the picture URL, so a missing user
		// is rejected here before any view work.
		if (MidaLor.getCurrentUser() == null || MidaLor.getCurrentUser().getDisplayName() == null) {
			bfgLog.e(TAG, "Cannot show welcome toast, user's display name is null.");
			return;
		}
		
		// The view is inflated with no parent, so it is not attached anywhere yet; setView on the
		// dialog attaches it later.
		LayoutInflater inflater = (LayoutInflater) bfgManager.getParentViewController().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);		
		final View welcomeView = inflater.inflate(R.layout.authflow_toast, null);
		Typeface typeface = Typeface.createFromAsset(bfgManager.getParentViewController().getAssets(), WELCOME_FONT_FILE_PATH);
		
		// Set welcome TextView - "Welcome: ".
		//
		TextView welcomeTextView = (TextView) welcomeView.findViewById(R.id.af_welcome_welcome_label);
		// Each view lookup is null-checked, so a layout without that id only skips that field
		// instead of failing.
		if (welcomeTextView != null) {
			welcomeTextView.setTypeface(typeface);
			
			// When the asset string is empty, the label keeps whatever text the layout gives it.
			String welcomeText = RaveAssetsContext.getInstance().getString(
					bfgManager.getParentViewController(), BFWELCOME).toString();
			if (!TextUtils.isEmpty(welcomeText)) {
				welcomeTextView.setText(welcomeText);
			}
		}
		
		// Set Display Name TextView.
		//
		TextView displayNameTextView = (TextView) welcomeView.findViewById(R.id.af_welcome_user_name);
		if (displayNameTextView != null) {
			displayNameTextView.setTypeface(typeface); 
			
			String displayName = MidaLor.getCurrentUser().getDisplayName();
			if (displayName == null) {
				displayName = "";
			}
			displayNameTextView.setText(displayName);
		}
		
		// Set avatar image view.
		//
		ImageView avatarView = (ImageView) welcomeView.findViewById(R.id.af_welcome_avatar);
		// bringToFront keeps the avatar drawn above any sibling views it overlaps in the layout.
		if (avatarView != null) {
			avatarView.bringToFront();
			
			String avatarUrl = MidaLor.getCurrentUser().getPictureURL();
			
			// A RaveException from the loader only prints a stack trace, so the toast still
			// appears with whatever image the layout gives the avatar.
			try {
				BigFishProfilePictureLoader profilePictureLoader = new BigFishProfilePictureLoader(
						bfgManager.getParentViewController(), avatarView);
				profilePictureLoader.setImageSize(AVATAR_IMAGE_SIZE_DP);
		    	profilePictureLoader.loadProfilePicture(avatarUrl);
			} catch (RaveException e) {
				e.printStackTrace();
			}
		}
		
		// showToast is reached from WelcomeToast's Timer task, so the dialog work is handed to
		// bfgManager.postRunnable instead of running inline on that timer thread.
		bfgManager.postRunnable(new Runnable() {
            public void run() {				
            	AlertDialog.Builder builder = new AlertDialog.Builder(bfgManager.getParentViewController(),
            			R.style.TranslucentDialog);
            	// The translucent style, together with the window changes below, makes the dialog
            	// look like a toast instead of a framed alert.
            	final AlertDialog welcomeToast = builder.create();
            	
            	// Gets rid of padding.
            	//
            	welcomeToast.setView(welcomeView, 0, 0, 0, 0);
            	
            	// Set up the window properties so the toast shows correctly.
            	//
            	final Window welcomeToastWindow = welcomeToast.getWindow();
            	if (welcomeToastWindow != null) {
        	    	// requestFeature has to run before the dialog's content is installed, which is
        	    	// why it comes before show(). FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL let
        	    	// key input and touches outside the toast reach the activity underneath.
        	    	welcomeToastWindow.requestFeature(Window.FEATURE_NO_TITLE);
        	    	welcomeToastWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        	    			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        			// This places the view at the bottom of the screen.
        			//
        			final WindowManager.LayoutParams wlp = welcomeToastWindow.getAttributes();
        			wlp.gravity = Gravity.BOTTOM;
        			welcomeToastWindow.setAttributes(wlp);
        			
        			// Don't dim what is behind the window.
        			welcomeToastWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        			
        			// Make the window background transparent.
        			welcomeToastWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));

        	    	// Display the window.
        			welcomeToast.show();
    	    		// Dismissal is scheduled only after show(). If the window is no longer
    	    		// attached by then, dismiss throws IllegalArgumentException, which is caught
    	    		// and ignored.
    	    		bfgManager.postDelayed(new Runnable() {
	                    public void run() {
	                    	try {
	                    		welcomeToast.dismiss();
	                    	} catch(IllegalArgumentException e) {
	                    		
	                    	}
	                    }
	    	        }, WELCOME_TOAST_DISPLAY_TIME_IN_MS);
            	} else {
            		// With no window the dialog is neither shown nor dismissed, and this log entry
            		// is the only trace.
            		bfgLog.e(TAG, "Could not display welcome toast due to null window.");
	    		}
            }
        });		
	}
}
