/*
 * Shows and hides loading indicators for an activity: a general progress, either an in-activity
 * bar or a dialog chosen by iProgressType, and a separate spinner dialog for expansion file
 * loading. Every visible change is posted to the UI thread with runOnUiThread, and volatile flags
 * record what is showing so repeated show or hide calls do nothing. While an indicator is shown
 * the window keeps the screen on. showLoadingAsync delays the general progress by two seconds on a
 * worker thread, and hideLoading cancels a pending delayed show by clearing bProgressVisibling.
 */
package com.telbelor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class Progressor 
{
	/**
	 * Values for iProgressType; any value other than PROGRESS_BAR yields the dialog.
	 */
	public static final int PROGRESS_DIALOG = 0;
	public static final int PROGRESS_BAR = 1;

	private final String TAG = "Progressor";
	private Activity sActivity = null;
	private Window currentWindow = null;
	private IProgress progress = null;
	private Toast toast = null;
	private String sName = "";
	/**
	 * True from a show until hideLoading runs; read and written on both caller and UI threads.
	 */
	private volatile boolean bProgressVisible = false;
	/**
	 * True while a delayed show is pending; hideLoading clears it so the delayed runnable skips
	 * the show.
	 */
	private volatile boolean bProgressVisibling = false;
	/**
	 * Worker for the delayed show, kept so a second call does not start another while the first is
	 * pending.
	 */
	private Thread showLoadingThread = null;
	private ProgressDialog obbProgress = null;
	private volatile boolean bObbProgressVisible = false;
	/**
	 * Base message for the expansion dialog; empty until setObbProgressTitle finds the string
	 * resource.
	 */
	private String sObbFileLoadingText = "";
	
	//string resource name
    private static final String APP_LOADING_OBB = "app_loadingobb";
	
	public Progressor(Activity act, String name, int iProgressType)
	{
		Log.d(TAG, "Progressor name = "+name);
		this.sActivity = act;
		this.sName = name;
		
		// Window is cached once here and used to set and clear the keep-screen-on flag.
		this.currentWindow = this.sActivity.getWindow();
		
        if( iProgressType == Progressor.PROGRESS_BAR )
        {
            this.progress = new CustomProgressInActivity(sActivity, this.sName);
        }
        else
        {
            this.progress = new CustomProgressDialog(sActivity, this.sName, sActivity);
        }
        Log.d(TAG, "Progressor end");
	}
	
	public boolean isDialogShow()
	{
		Log.d(TAG, "isDialogShow name = "+sName+"; bProgressVisible = "+bProgressVisible+"; bObbProgressVisible = "+bObbProgressVisible);
		return (bProgressVisible || bObbProgressVisible);		
	}

	public void showLoading()
	{
		Log.d(TAG, "showLoading name = "+sName);
		
		sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	Log.d(TAG, "showLoading progress runOnUiThread bProgressVisible = "+bProgressVisible);
	        	
	        	// The check makes repeated calls idempotent: the screen flag and show() run once
	        	// per visible period.
	        	if( bProgressVisible == false )
	        	{
	        		if( progress != null )
	        		{
	        			bProgressVisible = true;
						
						currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    			    
	        			Log.d(TAG, "showLoading progress show");
	        			
	        			progress.show();
	        		}
	        		
	        		if( toast != null )
	        		{
	        			Log.d(TAG, "showLoading toast show");
	        			
	        			toast.show();
	        		}
	        		
	        		// Set again here so the flag is true even when progress is null.
	        		bProgressVisible = true;
	        	}
	        	
	        	Log.d(TAG, "showLoading end");
	        }
	    });
	}

	// Shows the progress after a 2 second delay unless it was hidden meanwhile
	public void showLoadingAsync()
	{
		Log.d(TAG, "showLoadingAsync name = "+sName+"; showLoadingThread = "+showLoadingThread);

		// Only one delayed-show thread exists at a time; calls while it exists go to the else
		// branch.
		if( showLoadingThread == null )
		{
			showLoadingThread = new Thread(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						Log.d(TAG, "showLoadingThread starting...");
						
						bProgressVisibling = true;
						// Example: showLoadingAsync at 0 s and hideLoading at 1 s clears
						// bProgressVisibling, so at 2 s the posted runnable finds it false and
						// shows nothing.
						Thread.sleep(2000, 0);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}

					sActivity.runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
				        	Log.d(TAG, "showLoadingAsync progress runOnUiThread bProgressVisibling = "+bProgressVisibling);
				        	
				        	if( bProgressVisibling )
				        	{
					        	// Skips show() if showLoading already made the progress visible
					        	// during the wait.
					        	if( bProgressVisible == false  )
					        	{
					        			Log.d(TAG, "showLoadingAsync progress show");
					        			
					        			bProgressVisible = true;
							    		currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							        	progress.show();
					        	}
					        	
					        	bProgressVisibling = false;
					        	Log.d(TAG, "showLoadingAsync end");
				        	}
				        }
				    });
				}	
			});
			
			showLoadingThread.start();
		}
		else
		{
			boolean bAlive = showLoadingThread.isAlive();
			Log.d(TAG, "showLoadingAsync bAlive = "+bAlive+"; bProgressVisibling = "+bProgressVisibling);
			
			// A finished thread with no pending show is dropped and the method recurses once to
			// start a fresh one; while the old thread is still sleeping the call is ignored.
			if( bAlive  == false && bProgressVisibling == false )
			{
				showLoadingThread = null;
				showLoadingAsync();
			}
				
		}
	}
	
	public void hideLoading()
	{
		Log.d(TAG, "hideLoading name = "+sName);
				
		sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	Log.d(TAG, "hideLoading name:"+sName+" runOnUiThread bProgressVisible = "+bProgressVisible+"; bProgressVisibling = "+bProgressVisibling+" hash:"+progress.hashCode());
	        	
	        	// Cleared before the visibility check so a pending delayed show is cancelled even
	        	// when nothing is visible yet.
	        	bProgressVisibling = false;
	        	
	        	if( bProgressVisible == true )
	        	{
	        		
	        		if( progress != null )
	        		{
        			    Log.d(TAG, "hideLoading progress hide name:"+sName);
        			    
	        			currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        			progress.hide();
	        		}
	        		
	        		if( toast != null )
	        		{
	        		    Log.d(TAG, "hideLoading toast cancel");
	        		    
	        			toast.cancel();
	        		}
	        		
	        		bProgressVisible = false;
	        	}
	        	
	        	Log.d(TAG, "hideLoading end");
	        }
	    });
	}
	
    public void obbProgressShow()
    {
    	sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	Log.d(TAG, "obbProgressShow runOnUiThread bObbProgressVisible = "+bObbProgressVisible);
	        	
	        	// Repeated calls while the dialog is up do nothing; only obbProgressHide resets
	        	// the flag.
	        	if( bObbProgressVisible == false )
	        	{
	        			bObbProgressVisible = true;
	        			
					    currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    			    
	    				// The dialog is created once and reused; later shows only reset its
	    				// message and set progress back to 0.
	    				if( obbProgress == null )
	    				{
	    					obbProgress = new ProgressDialog(sActivity);
	    					obbProgress.setMax(100);
	    					obbProgress.setCancelable(false);
	    					obbProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    					obbProgress.setIndeterminate(false);						
	    				}
	    				
	    				// Uses whatever text setObbProgressTitle stored, so calling it first gives
	    				// the dialog its message.
	    				obbProgress.setMessage(sObbFileLoadingText);
	    				obbProgress.setProgress(0);
	    				
	    				obbProgress.show();
						
						Log.d(TAG, "obbProgressShow progress show");
	        	}
	        }
	    });
    }
    
    public void obbProgressHide()
    {
    	Log.d(TAG, "obbProgressHide");
    	
    	sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	Log.d(TAG, "obbProgressHide runOnUiThread bObbProgressVisible = "+bObbProgressVisible);
	        	
	        	if( bObbProgressVisible == true )
	        	{
	        		// Flag is cleared first so a later obbProgressShow can show the same dialog
	        		// again.
	        		bObbProgressVisible = false;
	        		
	        		if( obbProgress != null )
	        		{
        			    Log.d(TAG, "obbProgressHide progress hide");
        			    
	        			currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						obbProgress.dismiss();
	        		}
	        	}
	        }
	    });
    }
    
	/**
	 * Expects a percentage up to the dialog's max of 100; for example 42 with base text "Loading"
	 * shows "Loading: 42 %".
	 */
	public void setObbProgress(final int val)
	{
		Log.d(TAG, "setObbProgress val = "+val);
		
		sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	// Ignored until obbProgressShow has created the dialog.
	        	if( obbProgress != null )
	        	{
					obbProgress.setProgress(val);	
	    			obbProgress.setMessage(sObbFileLoadingText+": "+val+" %");
	        	}
	        }
	    });
	}
	
	/**
	 * Changes only the message suffix; the progress value stays as last set.
	 */
	public void setObbProgress(final String val)
	{
		Log.d(TAG, "setObbProgress val = "+val);
		
		sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	if( obbProgress != null )
	        	{
	    			obbProgress.setMessage(sObbFileLoadingText+": "+val);
	        	}
	        }
	    });
	}

	public void setObbProgressTitle()
	{
		Log.d(TAG, "setObbProgressTitle");
		
		// The resource is looked up by name; a non-positive id keeps the previous text, so the
		// message stays empty if the resource is missing.
		int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", APP_LOADING_OBB );
		Log.d(TAG, "setObbProgressTitle stringID = "+stringID);
        if( stringID > 0 )
        {        	
			sObbFileLoadingText = bfgManager.getBaseContext().getResources().getString(stringID);
			Log.d(TAG, "setObbProgressTitle sObbFileLoadingText = "+sObbFileLoadingText);
        }
        
        // Posted after the text is stored so an already open dialog picks up the new message.
        sActivity.runOnUiThread(new Runnable() 
		{
	        public void run() 
	        {
	        	if( obbProgress != null )
	        	{
	    			obbProgress.setMessage(sObbFileLoadingText);
	        	}
	        }
	    });
	}
}
