/*
 * Public face of placements: setSuppressPlacement and logPlacement are abstract, sharedInstance
 * returns the instance held by bfgPlacementsInternal, and the rest are string constants. Placement
 * names are the scopes passed to logPlacement, which bfgPHPlacement uses as billboard scopes and
 * milestone event names. The notification names are posted by bfgPHPlacement, and the key
 * constants name the entries in the dictionaries sent with them.
 */
package com.telvator.bfglib;

public abstract class bfgPlacements
{
	private static final String TAG = "bfgPlacements";
	
	public abstract void setSuppressPlacement(boolean suppress);
	public abstract void logPlacement(String placement);
	
	/**
	 * bfgPHPlacement calls setSuppressPlacement on this result, so bfgPlacementsInternal must hold
	 * an instance before any placement attaches.
	 */
	public static bfgPlacements sharedInstance()
	{ return bfgPlacementsInternal.sSharedInstance; }
	
	// placements
	public static final String BFG_PLACEMENT_MOREGAMES_OPENED		= "moregames_opened";
	public static final String BFG_PLACEMENT_MOREGAMES_CLOSED		= "moregames_closed";
	public static final String BFG_PLACEMENT_OPTIONS_SHOWN			= "options_shown";
	public static final String BFG_PLACEMENT_MAINMENU_SHOWN			= "mainmenu_shown";
	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_OPENED= "mainmenu_paywall_opened";
	public static final String BFG_PLACEMENT_MAINMENU_PAYWALL_CLOSED= "mainmenu_paywall_closed";
	public static final String BFG_PLACEMENT_END_PAYWALL_OPENED		= "end_paywall_opened";
	public static final String BFG_PLACEMENT_END_PAYWALL_CLOSED		= "end_paywall_closed";
	public static final String BFG_PLACEMENT_LEVEL_STARTED			= "level_started";
	public static final String BFG_PLACEMENT_LEVEL_FINISHED			= "level_finished";
	public static final String BFG_PLACEMENT_ACHEIVEMENT_EARNED		= "achievement_earned";
	public static final String BFG_PLACEMENT_GAME_HINT				= "game_hint";
	public static final String BFG_PLACEMENT_GAME_LAUNCHED			= "game_launched";
	public static final String BFG_PLACEMENT_GAME_RESUMED			= "game_resumed";
	public static final String BFG_PLACEMENT_MINIGAME_STARTED		= "minigame_started";
	public static final String BFG_PLACEMENT_MINIGAME_FINISHED		= "minigame_finished";
	public static final String BFG_PLACEMENT_MINIGAME_SKIPPED		= "minigame_skipped";
	public static final String BFG_PLACEMENT_RATE_GAME				= "rate_game";
	public static final String BFG_PLACEMENT_GAME_COMPLETED			= "game_completed";
	
	// Notifications
	@Deprecated
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED 			
		= "BFG_NOTIFICATION_PLACEMENT_CONTENT_LOADED";
	/**
	 * LOADED is posted with the scope under BFG_PLACEMENT_CONTENT_NAME_KEY when content attaches;
	 * CLOSED is posted with an empty dictionary when it ends.
	 */
	@Deprecated
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED 			
		= "BFG_NOTIFICATION_PLACEMENT_CONTENT_CLOSED";
	/**
	 * START_PURCHASE carries the product id and quantity keys; UNLOCK_REWARD carries the reward
	 * name, quantity and receipt keys.
	 */
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE	
		= "BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE";
	public static final String BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD	
		= "BFG_NOTIFICATION_PLACEMENT_CONTENT_UNLOCK_REWARD";
	public static final String BFG_NOTIFICATION_PLACEMENT_PAYLOAD					
		= "BFG_NOTIFICATION_PLACEMENT_PAYLOAD";
	
	// Other
	public static final String BFG_PLACEMENT_PURCHASE_PRODUCTID_KEY	
		= "purchaseProductID";
	public static final String BFG_PLACEMENT_PURCHASE_ITEM_KEY		
		= "purchaseItem";
	public static final String BFG_PLACEMENT_PURCHASE_QUANTITY_KEY	
		= "purchaseQuantity";
	public static final String BFG_PLACEMENT_REWARD_NAME_KEY		
		= "rewardName";
	public static final String BFG_PLACEMENT_REWARD_QUANTITY_KEY	
		= "rewardQuantity";
	/**
	 * Holds the reward's signature data as a JSON object, not a string.
	 */
	public static final String BFG_PLACEMENT_REWARD_RECEIPT_KEY		
		= "rewardReceipts";
	public static final String BFG_PLACEMENT_CONTENT_NAME_KEY
		= "contentName";
}
