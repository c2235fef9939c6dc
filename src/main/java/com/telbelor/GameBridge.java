/*
 * Static facade that forwards game calls to the bfg library's manager, rating, splash and utility
 * classes and to the PurchaseController singleton, so callers reach them without holding any
 * instance. Calls that show UI pass the current parent activity from
 * bfgManager.getParentViewController(), and resource lookups use bfgManager.getBaseContext().
 * Purchase and inventory calls each go through PurchaseController.getInstance(), and purchase
 * outcomes are handed on to Callback.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgSplash;

public class GameBridge 
{
	public static int getResourceId(String type, String name)
	{
		// Looks up a resource id by type and name against the library's base context rather than a
		// caller-supplied one.
		return com.telvator.bfglib.bfgutils.bfgUtils.getResourceId(bfgManager.getBaseContext(), type, name);
	}

	public static void showRatings()
	{
		// Ratings are requested by reporting a significant user event to the shared bfgRating
		// instance, together with the parent activity.
		bfgRating.sharedInstance().userDidSignificantEvent(bfgManager.getParentViewController());
	}

	public static void showMoreGames()
	{
		bfgManager.sharedInstance().showMoreGames();
	}

	public static void showSupport()
	{
		bfgManager.sharedInstance().showSupport();
	}

	public static void displayNewsletter()
	{
		// Passes the parent activity and the fixed "mainmenu" label.
		bfgSplash.displayNewsletter(bfgManager.getParentViewController(), "mainmenu");
	}

	public static void setNewsletterSent(boolean sent)
	{
		bfgSplash.setNewsletterSent(sent);
	}

	public static void displayAlertWithTitle(String title, String message)
	{
		com.telvator.bfglib.bfgutils.bfgUtils.displayAlertWithTitle(bfgManager.getParentViewController(), title, message);
	}

	public static Activity getParentViewController()
	{
		return bfgManager.getParentViewController();
	}

	public static Context getBaseContext()
	{
		return bfgManager.getBaseContext();
	}
	public static String getBuyWallSku()
	{
		return PurchaseController.getInstance().getBuyWallSku();
	}

	public static int getPurchasedCount(String commerceItemId)
	{
		return PurchaseController.getInstance().getPurchasedCount(commerceItemId);
	}

	public static void buy(String commerceItemId)
	{
		PurchaseController.getInstance().buy(commerceItemId);
	}

	public static void purchaseResult(Boolean success, String commerceItemId)
	{
		// Callback receives only the success flag.
		Callback.purchaseResult(success);
	}

	public static void productInformationAvailable()
	{
	}

	public static void persistentInventoryUpdated()
	{
	}

	public static String getSkuPrefix()
	{
		// Reads the static _sku_prefix field directly rather than going through the singleton
		// instance.
		return PurchaseController._sku_prefix;
	}
	
	public static String getStoreName()
	{
		return PurchaseController.getStoreName();
	}
	public static void decrementInventoryCount(String commerceItemId)
	{
		PurchaseController.getInstance().decrementInventoryCount(commerceItemId);		
	}

	public static void incrementInventoryCount(String commerceItemId)
	{
		PurchaseController.getInstance().incrementInventoryCount(commerceItemId);		
	}
}
