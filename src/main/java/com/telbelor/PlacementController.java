/*
 * Listens for placement-content notifications from the default NSNotificationCenter and relays
 * load and close events to an IPlacementActivity. The constructor registers this object under
 * three notification names, each mapped to a public handler method given by its string name, so
 * the handler names must match those strings. The load and close handlers read "contentName" from
 * the notification's Hashtable only for logging, set or clear the shared static
 * isPlacementContentOpened flag, then call the activity.
 */
package com.telbelor;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

import java.util.Hashtable;

public class PlacementController
{
	private static final String TAG = "PlacementController";
	/**
	 * Static and volatile, so one flag is shared by every instance and visible across threads; it
	 * is true between a loaded and a closed notification.
	 */
	public static volatile boolean isPlacementContentOpened = false;
	
	private IPlacementActivity placementActivity = null;
	private String sName = "";
	
	public PlacementController(IPlacementActivity pa, String name)
	{
		Log.d(TAG, "PlacementController name = "+name);
		this.placementActivity = pa;
		sName = name;
		
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_unlock_reward", "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_placement_content_loaded", "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_placement_content_closed", "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED", null);
	}
	
	/**
	   * Called when a placement content unlock reward notification is posted
	   */
	    public void notification_unlock_reward(NSNotification aNotification) 
	    {
	    	Log.i(TAG, "notification_unlock_reward");
	    }
	    
		/**
	   * Called when a placement content loaded notification is posted
	   */
	    public void notification_placement_content_loaded(NSNotification aNotification) 
	    {
	    	Log.i(TAG, "notification_placement_content_loaded");
	    	
	    	// The notification object is cast to a Hashtable; any other type throws
	    	// ClassCastException here.
	    	Hashtable userInfo = (Hashtable)aNotification.getObject();
			String name = (String)userInfo.get("contentName");	
			
			Log.d(TAG, "notification_placement_content_loaded name = "+name);
			
			isPlacementContentOpened = true;

			placementActivity.onPlacementContentLoaded();
	    }
	    
	  /**
	   * Called when a placement content closed notification is posted
	   */
	    public void notification_placement_content_closed(NSNotification aNotification) 
	    {
	    	Log.i(TAG, "notification_placement_content_closed");
	    	
	    	Hashtable userInfo = (Hashtable)aNotification.getObject();
			String name = (String)userInfo.get("contentName");	
			
			Log.d(TAG, "notification_placement_content_closed name = "+name);

			// Cleared before the callback so the activity already sees the content as closed.
			isPlacementContentOpened = false;

			placementActivity.onPlacementContentClosed();
	    }
}
