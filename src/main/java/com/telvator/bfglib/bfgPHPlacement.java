/*
 * Connects the placement system to the Upsight SDK through one eagerly created singleton, which
 * initialize sets up once and registers as the provider. onResume and onPause track the current
 * activity and the push billboard; logPlacement builds a placement billboard for a scope and
 * records a milestone event to trigger it. When either handler class sees content attach,
 * beginPlacementPresentation sets mPresentingPlacement, suppresses further placements and pauses
 * the app; detach, or the next onResume, runs endPlacementPresentation to undo all three.
 * Purchases and rewards from either billboard are reposted as notifications using the
 * bfgPlacements key constants.
 */
package com.telvator.bfglib;

import android.app.Activity;

import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.upsight.android.Upsight;
import com.upsight.android.UpsightContext;
import com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent;
import com.upsight.android.googlepushservices.UpsightPushBillboard;
import com.upsight.android.marketing.UpsightBillboard;
import com.upsight.android.marketing.UpsightBillboardHandlers;
import com.upsight.android.marketing.UpsightPurchase;
import com.upsight.android.marketing.UpsightReward;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

public class bfgPHPlacement implements bfgPlacementsInternal.PlacementProvider
{
	public static final String TAG = "bfgPHPlacement";

	/**
	 * Built at class load, so sSharedInstance is never null; initialize only fills in its context
	 * and marks it ready.
	 */
	private static bfgPHPlacement sSharedInstance = new bfgPHPlacement();

	/**
	 * Holds the scope being shown; non-null exactly while a presentation is open, which is what
	 * isPresenting reports.
	 */
	private String mPresentingPlacement;
	private boolean mInitialized;
	private Activity mCurrentActivity;
	private UpsightContext mUpsight;
	private UpsightBillboard mPushBillboard;
	private UpsightBillboard mPlacementBillboard;

	/**
	 * Synchronized and guarded by mInitialized so the context is created and the provider
	 * registered only once; bfgManager's base context must be available by the first call.
	 */
	public static synchronized bfgPHPlacement initialize()
	{
		if(!sSharedInstance.mInitialized)
		{
			sSharedInstance.mInitialized = true;
			sSharedInstance.mUpsight = Upsight.createContext(bfgManager.getBaseContext());
			bfgPlacementsInternal.registerProvider(sSharedInstance);
		}
		
		return sSharedInstance;
	}
	
	private bfgPHPlacement()
	{ }
	
	/**
	 * Posts CONTENT_LOADED with the scope under the contentName key, then blocks further
	 * placements and pauses the app until endPlacementPresentation.
	 */
	private static void beginPlacementPresentation(String scope)
	{
		sSharedInstance.mPresentingPlacement = scope;
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null)
		{
			Hashtable<String, Object> notificationDictionary = 
					new Hashtable<String, Object>();
			notificationDictionary.put(bfgPlacements.BFG_PLACEMENT_CONTENT_NAME_KEY, scope);
			NSNotification notification = 
					NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED, notificationDictionary);
			nc.postNotification(notification, 0);
		}
		
		// suppress placements
		bfgPlacements.sharedInstance().setSuppressPlacement(true);
		
		// pause the application
		bfgManager.pauseApp();
	}
	
	/**
	 * Destroys only the placement billboard; the push billboard belongs to onResume and onPause.
	 * Each begin needs this call so pause and resume stay balanced.
	 */
	private static void endPlacementPresentation()
	{
		if(sSharedInstance.mPlacementBillboard != null)
		{
			sSharedInstance.mPlacementBillboard.destroy();
			sSharedInstance.mPlacementBillboard = null;
		}
		
		sSharedInstance.mPresentingPlacement = null;
		
		// allow placements
		bfgPlacements.sharedInstance().setSuppressPlacement(false);
		
		Hashtable<String, Object> notificationDictionary = 
				new Hashtable<String, Object>();
		NSNotification notification = 
				NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED, notificationDictionary);
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
		// resume the application
		bfgManager.resumeApp();
	}
	
	@Override
	public boolean isPresenting()
	{
		return mPresentingPlacement != null;
	}
	
	@Override
	public void onResume(Activity current)
	{
		mCurrentActivity = current;
		
		// A presentation still marked when an activity resumes is ended first, releasing the
		// suppression and the pause taken in beginPlacementPresentation.
		if(isPresenting())
		{
			endPlacementPresentation();
		}

		if(isEnabled() && bfgKontagent.sharedInstance().isReadyForUpsight())
		{
			// The push billboard is created only when the provider is enabled and the reporting
			// side reports ready for Upsight.
			mPushBillboard = UpsightPushBillboard.create(mUpsight, new PushHandler(mCurrentActivity));
		}
	}
	
	@Override
	public void onPause()
	{
		// With no activity, logPlacement refuses to build billboards until the next onResume.
		mCurrentActivity = null;
		
		if(mPushBillboard != null)
		{
			mPushBillboard.destroy();
		}
	}
	
	@Override
	public boolean isEnabled()
	{
		String begin_date = (String)getPHSetting("start_datetime", null);
		String end_date = (String)getPHSetting("end_datetime", null);

		// A missing start setting leaves the provider enabled; with a start present, the result
		// comes from bfgUtils.isDateEnabled, which also receives the end setting, possibly null.
		if(begin_date != null && !bfgUtils.isDateEnabled(begin_date, end_date))
		{
			bfgLog.debug(TAG, "Playhaven is disabled " + begin_date + end_date);
			return false;
		}
		
		bfgLog.debug(TAG, "Playhaven is enabled");
		return true;
	}
	
	@Override
	public void logPlacement(String scope)
	{
		if(!mInitialized)
		{
			bfgLog.e(TAG, "Attempted to log " + scope + " before Upsight singleton mInitialized.");
			return;
		}
		
		// don't log placement if debug mode is set - show the placement debug UI instead
		if(bfgPlacementsInternal.getDebugMode())
		{
			bfgPlacementsDebugUI.requestPlacementHandlingUserInput(scope);
			return;
		}
		
		// don't log the placement if rave modal is currently displaying
		if(bfgRaveInternal.sharedInstance().showingRaveModal())
		{
			bfgLog.e(TAG, "Not logging placement: Rave modal is currently displaying.");
			return;
		}

		// if placement is already presenting, defer this placement until later
		if(isPresenting())
		{
			bfgLog.i(TAG, "Deferring placement: placement already presenting.");
			// A placement arriving during another is handed back for a later retry rather than
			// dropped.
			bfgPlacementsInternal.deferPlacement(scope, sSharedInstance);
			return;
		}

		// if the current activity is null - return
		if(mCurrentActivity == null)
		{
			bfgLog.e(TAG, "Not logging placement: current activity is null.");
			return;
		}
		
		bfgLog.d(TAG, "BFG SDK - logPlacement " + scope);

		// create a billboard for the given placement
		if(mPlacementBillboard != null) mPlacementBillboard.destroy();
		// Any earlier placement billboard is destroyed first, so at most one is held.
		mPlacementBillboard = UpsightBillboard.create(mUpsight, scope, new PlacementHandler(mCurrentActivity));

		// fire off milestone event to trigger the billboard creation
		UpsightMilestoneEvent.createBuilder(scope).record(mUpsight);
	}
	
	/**
	 * One notification per purchase; the product id key is left out when the product is null, and
	 * the quantity is sent as a decimal string.
	 */
	private static void handlePurchases(List<UpsightPurchase> purchases)
	{
		for(UpsightPurchase p : purchases) 
		{
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			if (nc != null)
			{
				String product_id 		= p.getProduct();
				String product_quantity = Integer.toString(p.getQuantity());
				Hashtable<String, Object> purchaseDictionary = 
						new Hashtable<String, Object>();
				if (product_id != null)
				{
					purchaseDictionary.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY, product_id);
				}
				if (product_quantity != null)
				{
					purchaseDictionary.put(bfgPlacements.BFG_PLACEMENT_PURCHASE_QUANTITY_KEY, product_quantity);
				}				
				NSNotification notification = 
						NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE, purchaseDictionary);
				nc.postNotification(notification, 0);
			}
		}
	}
	
	/**
	 * One notification per reward, with the quantity boxed as an Integer rather than the string
	 * used for purchases, and the signature passed as the JSON object itself.
	 */
	private static void handleRewards(List<UpsightReward> rewards)
	{
		for(UpsightReward reward : rewards) 
		{
			int quantity = reward.getQuantity();
			String product = reward.getProduct();
			JSONObject signature = reward.getSignatureData();

			Hashtable<String, Object> rewardDictionary = new Hashtable<String, Object>();
			rewardDictionary.put(bfgPlacements.BFG_PLACEMENT_REWARD_NAME_KEY, product);
			rewardDictionary.put(bfgPlacements.BFG_PLACEMENT_REWARD_QUANTITY_KEY, quantity);
			rewardDictionary.put(bfgPlacements.BFG_PLACEMENT_REWARD_RECEIPT_KEY, signature);
			
			NSNotification n = NSNotification.notificationWithName(bfgPlacements.BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD, rewardDictionary);
			NSNotificationCenter.defaultCenter().postNotification(n, 0);
		}
	}
	
	/**
	 * Returns defaultValue when the provider's settings table is missing or has no value for the
	 * key.
	 */
	private static Object getPHSetting(String key, Object defaultValue)
	{
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> theSettings = 
				(Hashtable<String, Object>)bfgSettings.get("playhaven");
		
		Object retValue = defaultValue;
		if(theSettings != null && theSettings.get(key) != null)
		{
			retValue = theSettings.get(key);
		}
		
		return retValue;
	}
	
	/**
	 * Begins a presentation on every attach, without the suppression check that PlacementHandler
	 * makes.
	 */
	private static class PushHandler extends UpsightBillboardHandlers.DefaultHandler
	{
		PushHandler(Activity activity)
		{ super(activity);	}
		
		@Override
		public void onDetach()
		{
			// The base handler detaches first; only then are suppression, the presenting flag and
			// the pause released.
			super.onDetach();
			endPlacementPresentation();
		}

		@Override
		public UpsightBillboard.AttachParameters onAttach(String scope)
		{
			beginPlacementPresentation(scope);
			return super.onAttach(scope);
		}
		
		@Override
		public void onPurchases(List<UpsightPurchase> result)
		{
			handlePurchases(result);
		}
		
		@Override
		public void onRewards(List<UpsightReward> result)
		{
			handleRewards(result);
		}
	}
	
	private static class PlacementHandler extends UpsightBillboardHandlers.DefaultHandler
	{
		PlacementHandler(Activity activity)
		{ super(activity);	}
		
		@Override
		public void onDetach()
		{
			super.onDetach();
			endPlacementPresentation();
		}
		
		@Override
		public UpsightBillboard.AttachParameters onAttach(String scope)
		{
			UpsightBillboard.AttachParameters parameters = null;
			
			// are placements currently suppressed?
			if(bfgPlacementsInternal.getSuppressPlacement())
			{
				bfgLog.i(TAG, "Deferring placement: placements suppressed.");
				bfgPlacementsInternal.deferPlacement(scope, sSharedInstance);
			}
			else
			{
				beginPlacementPresentation(scope);
				parameters = super.onAttach(scope);
			}
			
			return parameters;
		}
		
		@Override
		public void onPurchases(List<UpsightPurchase> purchases)
		{
			handlePurchases(purchases);
		}
		
		@Override
		public void onRewards(List<UpsightReward> rewards)
		{
			handleRewards(rewards);
		}
	}	
}
