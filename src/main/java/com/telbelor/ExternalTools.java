/*
 * Connects the game to a shared reporting, rating, purchase and web-link library and to Android
 * services, with most public methods forwarding one user action or game event to a shared library
 * instance. Reporting calls can be deferred: a PlacementEvent records a method name and its
 * arguments in a queue, and onPlacementContentClosed takes the oldest entry and replays it on the
 * UI thread by mapping the name through RequestType. bPlacementStarting is set by logEvents after
 * a recognised event and cleared when placement content closes. Purchase, rating and file-saving
 * methods use the NeActivity passed to the constructor for UI-thread posts, Intents and
 * broadcasts.
 */
package com.telbelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseAmazon;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ExternalTools
{
	/**
	 * Holds one deferred call. funcName must match a RequestType value, and args keeps the
	 * arguments in the order the replayed method reads them. The constructor overload used fixes
	 * how many indexes get can read: for example, new PlacementEvent("achievReg", "id") makes
	 * get(0) return "id".
	 */
	private class PlacementEvent {
		private ArrayList<Object> args = new ArrayList<Object>();
		private String funcName;
		public PlacementEvent(String name) {
			funcName = name;
		}
		public PlacementEvent(String name, Object arg1) {
			funcName = name;
			args.add(arg1);
		}
		public PlacementEvent(String name, Object arg1, Object arg2) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
			args.add(arg6);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
			args.add(arg6);
			args.add(arg7);
		}
		/**
		 * Throws IndexOutOfBoundsException when index is not below the number of arguments the
		 * constructor received.
		 */
		public Object get(int index) {
			return args.get(index);
		}
	};

    /**
     * logEvents sets this after one of its listed cases runs, and onPlacementContentClosed resets
     * it. The other methods only write it to the log.
     */
    private boolean bPlacementStarting = false;
    /**
     * First-in, first-out queue of deferred calls. Each onPlacementContentClosed call takes at
     * most one entry from the front. Vector's individual methods are synchronized.
     */
    private Vector<PlacementEvent> placementEvents = new Vector<PlacementEvent>();

	private final String TAG = "ExternalTools";
	/**
	 * Set once in the constructor. Used for UI-thread posts, starting activities, media-scan
	 * broadcasts and the package manager.
	 */
	private NeActivity sNeActivity;

    public ExternalTools(NeActivity mainActivity) {
        sNeActivity = mainActivity;
    }

	/**
	 * Only the oldest queued event is replayed per call, so two queued entries need two closes.
	 * The entry is removed before the Runnable is posted, so a slow UI post cannot make it replay
	 * twice.
	 */
	public void onPlacementContentClosed() {
		Log.i(TAG, "onPlacementContentClosed");

		bPlacementStarting = false;

		if (!placementEvents.isEmpty()) {
			final PlacementEvent plEv = placementEvents.elementAt(0);
			placementEvents.remove(0);

			if (plEv != null) {
				Log.i(TAG, "onPlacementContentClosed plEv.funcName = " + plEv.funcName);

				sNeActivity.runOnUiThread(new Runnable() {
					public void run() {
						Log.i(TAG, "onPlacementContentClosed::runOnUiThread plEv.funcName = " + plEv.funcName);
						// getType throws RuntimeException for a funcName outside RequestType, and
						// this happens inside the UI-thread Runnable. The casts below must match
						// the types used when the event was queued. For example, logEvents needs
						// an Integer at index 0, and a null there fails when it is unboxed to int.
						RequestType request = RequestType.getType(plEv.funcName);
						switch (request) {
							case logCustomEvent: {
								// Reads seven arguments in this order: name, value, level,
								// details1, details2, details3, data.
								logCustomEvent((String)plEv.get(0), (Integer)plEv.get(1), (Integer)plEv.get(2),
										(String)plEv.get(3), (String)plEv.get(4), (String)plEv.get(5), (String)plEv.get(6));
								break;
                            }
                            case achievReg: {
                                achievReg((String)plEv.get(0));
                                break;
                            }
		                    case registerGamePlay: {
			                    registerGamePlay();
			                    break;
		                    }
                            case logEvents: {
                                logEvents((Integer)plEv.get(0));
                                break;
                            }
                            case logMinigame: {
                                logMinigame((Integer)plEv.get(0), (String)plEv.get(1));
                                break;
                            }
                            case logHo: {
                                logHo((Integer)plEv.get(0), (String)plEv.get(1));
                                break;
                            }
						}
					}
				});
			}
		}
	}
	
	// link
	public void openURL(String sURL) {
		// The URL goes unchanged to the library's in-app browser. Nothing is checked here.
		Log.d(TAG, "sURL = " + sURL);

		bfgManager.sharedInstance().showWebBrowser(sURL);
	}

	public void showPrivacy() {
		Log.d(TAG, "showPrivacy");

		bfgManager.sharedInstance().showPrivacy();
	}

	public void showTerms() {
		Log.d(TAG, "showTerms");

		bfgManager.sharedInstance().showTerms();
	}

	public void showSupport() {
		Log.d(TAG, "showSupport");

		bfgManager.sharedInstance().showSupport();
	}
	
	// reporting
	public void logCustomEvent(final String name, final Integer value, final Integer level, final String details1, final String details2, final String details3, final String data)
	{
		// Reports one custom event. details2 must not be null, because equals is called on it
		// below.
		Log.d(TAG, "logCustomEvent name = " + name + "; value = " + value + "; level = " + level);
		Log.d(TAG, "logCustomEvent details1 = " + details1 + "; details2 = " + details2 + "; data = " + data);

        Log.d(TAG, "logCustomEvent PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		
		// details3 is sent only when it differs from details2. Example: details2 "a" and details3
		// "a" send null as the third detail, while "a" and "b" send "b".
		String detailstemp = null;
		if(!details2.equals(details3))
		{
			detailstemp = details3;
		}
		
		// The data string is parsed as JSON into a map by the settings library. The report
		// receives that map, not the raw string.
		Hashtable<String, Object> map = bfgSettings.readFromJSON(data, null);

		Log.d(TAG, "name - " + name);
		Log.d(TAG, "value - " + value);
		Log.d(TAG, "level - " + level);
		Log.d(TAG, "details1 - " + details1);
		Log.d(TAG, "details2 - " + details2);
		Log.d(TAG, "detailstemp - " + detailstemp);
		Log.d(TAG, "data - " + data);
		Log.d(TAG, "map - " + map);
		
		bfgGameReporting.sharedInstance().logCustomEvent(name, value, level, details1, details2, detailstemp, map);
	}
	
	/**
	 * Reports the achievement id straight away. Nothing is queued here, even though the placement
	 * state is logged.
	 */
	public void achievReg(String sId) 
	{
		Log.d(TAG, "achievReg sId = " + sId + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		
		bfgGameReporting.sharedInstance().logAchievementEarned(sId);
	}
	
	/**
	 * The newsletter prompt must be shown on the UI thread, so it is posted there with the fixed
	 * placement name "mainmenu".
	 */
	public void iSplashPress() {
        Log.d(TAG, "iSplashPress PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		
		sNeActivity.runOnUiThread(new Runnable() {
				public void run() {
					bfgSplash.displayNewsletter(sNeActivity, "mainmenu");
				}
			});
	}
	
	public boolean isiSplashSubscr() {
		return bfgSplash.getNewsletterSent();
	}
	
	public boolean canShowTellAFriend() {
		return true;
	}
	
	public void tellFriendPress() {
	}
	
	/**
	 * The more-games screen opens only when the library's connectivity check passes. Otherwise the
	 * call does nothing further.
	 */
	public void moreGamesPress() {
		Log.d(TAG, "moreGamesPress");
		if(bfgManager.sharedInstance().checkForInternetConnection(true))
		{	
			bfgManager.sharedInstance().showMoreGames();
		}
	}
	
	public void ratePress() {
		Log.d(TAG, "ratePress");
		
		bfgRating.sharedInstance().mainMenuRateApp();
	}
	
	/**
	 * Has the same two guards as rateMe. With no network, or with the stored rating_happened flag
	 * set, the method returns. Otherwise RateActivity starts with the action
	 * "mainMenuGiveFeedback", which is how it is told apart from rateMe's
	 * "userDidSignificantEvent".
	 */
	public void feedbackPress() {
		Log.d(TAG, "feedbackPress");

        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            Log.d(TAG, "Not launching ratings: No internet.");
            return;
        }
        // The default of false means a missing key counts as not yet rated.
        if (bfgSettings.getBoolean("rating_happened", false)) {
            Log.d(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
            return;
        }

        // create the intent
        Intent intent = new Intent(sNeActivity, RateActivity.class);
        // set the action type on the intent
        String message = "mainMenuGiveFeedback";
        intent.putExtra(EXTRA_MESSAGE, message);
        // start the new activity
        sNeActivity.startActivity(intent);
	}
	
	/**
	 * Returns true when the library says the main-menu rate button cannot be shown.
	 */
	public boolean isRatedFunc() {
		Boolean b = bfgRating.sharedInstance().canShowMainMenuRateButton();
		return !b;
	}
    /**
     * The key under which feedbackPress and rateMe put the action string on the RateActivity
     * intent.
     */
    public static String EXTRA_MESSAGE = "rating";
	
	public void rateMe() {
		Log.d(TAG, "rateMe");
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            Log.d(TAG, "Not launching ratings: No internet.");
            return;
        }
        if (bfgSettings.getBoolean("rating_happened", false)) {
            Log.d(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
            return;
        }

        // create the intent
        Intent intent = new Intent(sNeActivity, RateActivity.class);
        // set the action type on the intent
        String message = "userDidSignificantEvent";
        intent.putExtra(EXTRA_MESSAGE, message);
        // start the new activity
        sNeActivity.startActivity(intent);
	}
	
	/**
	 * The full game counts as bought when either the store purchase of the buy-wall item or the
	 * debug purchase is recorded.
	 */
	public boolean isFullBought() {
		return PurchaseController.getInstance().isBuyWallPurchased() || isTestBought();
	}
	
	public boolean isTestBought() {
		return DebugPurchase.getInstance().isBought();
	}

	/**
	 * When a debug purchase exists, the store is not asked for an update. Instead the debug
	 * purchase is restored for the buy-wall SKU.
	 */
	public void requestPurchaseStateUpdate() {
		if (!isTestBought()) {
			PurchaseController.getInstance().requestPurchaseStateUpdate();
		}
        else {
            DebugPurchase.getInstance().restore(PurchaseController.getInstance().getBuyWallSku());
        }
	}

	public void buyPress() {
		Log.d(TAG, "buyPress");

		// All of this runs on the library's parent view controller's UI thread, because every
		// branch may show a dialog.
		bfgManager.getParentViewController().runOnUiThread(new Runnable(){
			public void run(){
				// With no connection, the method shows a failure dialog built from string
				// resources and hides the wait indicator.
				if (!bfgManager.sharedInstance().checkForInternetConnection(false)){
					Log.d(TAG, "buyPress no internet");

					AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_no_internet_connection"), Callback.getStringById("common_cancel"));

					Callback.fullHideWait();
				}
				else {
					String sId = PurchaseController.getInstance().getBuyWallSku();
					Log.d(TAG, "buyPress sId = " + sId);
					Log.d(TAG, "getAppstoreName:" + bfgPurchase.sharedInstance().getAppstoreName()); 
					Log.e(TAG, "Purchase is Amazon:" + (bfgPurchase.sharedInstance() instanceof bfgPurchaseAmazon) + " or Google:" + (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle));
					// On success, buying continues through PurchaseController and the wait
					// indicator is left alone here. Every failure path below ends at fullHideWait.
					if (bfgPurchase.sharedInstance().canStartPurchase(sId))
					{
						PurchaseController.getInstance().buy(sId);
					}
					else
					{
						Log.e(TAG, "canStartPurchase is failed");
						// An Amazon failure is sorted in order. An empty current user gives the
						// not-logged-in dialog. An active purchase of the SKU gives the processing
						// dialog. Otherwise missing product information gives the generic error,
						// and present information gives purchaseFailedDialog.
						if (bfgPurchase.sharedInstance() instanceof bfgPurchaseAmazon){	
						  Log.e(TAG, "canStartPurchase is failed for amazon");
						  bfgPurchaseAmazon amazonPurchase = (bfgPurchaseAmazon)bfgPurchase.sharedInstance();
						  
						  String sUser = amazonPurchase.getCurrentUser();
						  Log.e(TAG, "canStartPurchase is failed for amazon sUser = " + sUser);
						  // getCurrentUser must return a non-null string here, because isEmpty is
						  // called on it.
						  if (sUser.isEmpty())
							{
							AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_no_logged_in_amazon"), Callback.getStringById("common_cancel"));
							}
						  else if (amazonPurchase.isPurchaseActive(sId))
						  {
							  AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_purchase_is_processing"), Callback.getStringById("common_cancel"));
						  }
						  else
						  {
							  Hashtable<String, Object> h = amazonPurchase.productInformation(sId);
							  
							  if(h == null)
							  {
									AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_purchase_error"), Callback.getStringById("common_cancel"));
							  }
							  else
							  {
							     PurchaseController.getInstance().purchaseFailedDialog();
							  }
						  }
						}
						else if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle){
						  Log.e(TAG, "canStartPurchase is failed for google");
						  bfgPurchaseGoogle googlePurchase = (bfgPurchaseGoogle)bfgPurchase.sharedInstance();
                          Hashtable<String, Object> h = googlePurchase.productInformation(sId);

						  if(h == null)
						  {
								AlertDialogBuilder.operationFailedDialog(sNeActivity, Callback.getStringById("str_inapp_purchase"), Callback.getStringById("str_purchase_error"), Callback.getStringById("common_cancel"));
						  }
						  else
						  {
						     PurchaseController.getInstance().purchaseFailedDialog();
						  }
						}
						else
						{
							// Any other store implementation goes straight to
							// purchaseFailedDialog.
							PurchaseController.getInstance().purchaseFailedDialog();
						}
						Callback.fullHideWait();
					}
				}
			}
		});
	}
	
	public void testBuyPress() {
		// Records a debug purchase of the same buy-wall SKU that buyPress uses. isFullBought then
		// reports true through isTestBought.
		DebugPurchase.getInstance().buy(sNeActivity, PurchaseController.getInstance().getBuyWallSku());
	}

	public void restorePurchase() {
		Log.d(TAG, "restorePurchase" );
		// When offline, the wait indicator is hidden here, because no restore was started.
		if (!bfgManager.sharedInstance().checkForInternetConnection(true))
		{
			Log.e(TAG, "no internet");
			Callback.fullHideWait();
		}
		else {
			PurchaseController.getInstance().restorePurchase();
		}
	}
	
	public void registerGamePlay() {
		Log.d(TAG, "registerGamePlay PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Reports a completed game.
		bfgGameReporting.sharedInstance().logGameCompleted();
	}
	
	public void firstLaunch() {
	}
	
	/**
	 * Maps numeric codes to reporting calls. For example, 2 logs the main menu as shown and 11
	 * logs the paywall as closed. Codes 0 and 206 report nothing, but they still reach the flag
	 * assignment at the end. Any unlisted code, such as 5, returns early and leaves
	 * bPlacementStarting unchanged.
	 */
	public void logEvents(int iEvent)
	{
		Log.d(TAG, "logEvents iEvent = " + iEvent + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting );
		
		switch(iEvent)
		{
	       case 0:
	       case 206:
	       	break;
	       case 1: 
	    	    bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
	       	break;
	       case 2: 
	    	    bfgGameReporting.sharedInstance().logMainMenuShown();
	       	break;
	       case 3: 
	    	    bfgGameReporting.sharedInstance().logOptionsShown();
	       	break;
	       case 4: 
	    	    bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
		       	break;
	       case 9:
	    	    bfgGameReporting.sharedInstance().logGameHintRequested();
	       	break;
	       case 10: 
	    	    bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
		       	break;
	       case 11: 
	    	    bfgGameReporting.sharedInstance().logPurchasePayWallClosed("paywall");
		       	break;
	       default:
	    	   return;
		}

        // Reached only through a listed case, including the silent codes 0 and 206.
        bPlacementStarting = true;
	}

	/**
	 * Code 5 reports a minigame start, 6 a finish and 7 a skip, each for sID. Other codes report
	 * nothing. Unlike logEvents, this method never changes bPlacementStarting.
	 */
	public void logMinigame(int iEvent, String sID)
	{
        Log.d(TAG, "logMinigame iEvent = " + iEvent + "; sID = " + sID + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);

		switch(iEvent)
		{
		   case 5: 
			   bfgGameReporting.sharedInstance().logMiniGameStart(sID);
		   	break;
		   case 6: 
			   bfgGameReporting.sharedInstance().logMiniGameFinished(sID);
		   	break;
		   case 7: 
			   bfgGameReporting.sharedInstance().logMiniGameSkipped(sID);
			break;
		   default:
		}
	}
	
	/**
	 * Code 12 reports a level start and 13 a level finish, each for sID. Other codes are ignored
	 * and the placement flag is not touched.
	 */
	public void logHo(int iEvent, String sID)
	{
        Log.d(TAG, "logHo iEvent = " + iEvent + "; sID = " + sID + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		
		switch(iEvent)
		{
		   case 12: 
			   bfgGameReporting.sharedInstance().logLevelStart(sID);
		   	break;
		   case 13: 
			   bfgGameReporting.sharedInstance().logLevelFinished(sID);
		   	break;
		   default:
		}
	}

    public void enableMultitouch(boolean bVal) {
    }
	
	public boolean isGameFinderInstalled() {
		return false;
	}
	
	public void installGameFinder() {
			// The app_store setting chooses the store link and defaults to "google" when unset.
			// The comparison ignores case, so "Amazon" also selects the amzn link.
			String appStore = bfgSettings.getString("app_store", "google");

			Intent installGameFinder = new Intent();
			installGameFinder.setAction(Intent.ACTION_VIEW);
			
			if(appStore.equalsIgnoreCase("amazon"))
			{
				installGameFinder.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
			}
			else
			{
				installGameFinder.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
			}
			
			// resolveActivity returns null when no installed app handles the link. In that case
			// nothing starts, which avoids ActivityNotFoundException.
			if (installGameFinder.resolveActivity(sNeActivity.getPackageManager()) != null)
			{
				sNeActivity.startActivity(installGameFinder);
			}
	}
	
	/**
	 * Returns the default locale's language code, for example "de" on a device set to German. The
	 * value is "en" only when the list of available locales is empty.
	 */
	public String getLang()
	{
		String locale = "en";
		Locale[] locals = Locale.getAvailableLocales();
		
		if( locals.length > 0) {
			locale = Locale.getDefault().getLanguage();
		}

		return locale;
	}

    public boolean internetConnection() {
        // A connectivity check with the same false argument that buyPress uses.
        return bfgManager.sharedInstance().checkForInternetConnection(false);
    }
		
	public boolean isGameAppInstalled() {
		
		return false;
	}
	
	public void installGameApp() {
		
		if(!bfgManager.sharedInstance().checkForInternetConnection(true))
		{
			return;
		}
	}
	
	
	public void launchGameApp() {
		getLang();
        return;
	}


	public void launchGameAppMoreGames()
	{
		if(!bfgManager.sharedInstance().checkForInternetConnection(true)){
			return;
		}
	}
	
	// Method to save a byte array to the local filesystem
	public void AndroidSaveToPhotos(String sID, byte[] data) throws java.io.IOException {

		// data must be image bytes that BitmapFactory can decode, because the saved file is
		// re-encoded as a JPEG at quality 85.
		Log.d(TAG, "androidSaveToPhotos sID = " + sID);
		
		// Keeps only the part after the last '/'. For example, "img/shot1" becomes "shot1". When
		// sID has no '/', lastIndexOf returns -1 and the whole sID is used.
		int num = sID.lastIndexOf('/');
		String fileName = sID.substring(num + 1); // filename
		
		String folderToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath().toString();
		NeActivity.getInstance();
		// The app_name string resource is looked up by name through the library helper against the
		// library's base context.
		int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", "app_name");
		String appName = bfgManager.getBaseContext().getResources().getString(stringID);

		// The file becomes the app name, an underscore and the base name, plus ".jpg". For
		// example, app "Game" and "img/shot1" give Game_shot1.jpg in the public Pictures
		// directory. FileOutputStream replaces any existing file with that name.
		fileName = appName + "_" + fileName;
		File file = new File(folderToSave, fileName + ".jpg");
		
		OutputStream fOut = null;
		try {
		   fOut = new FileOutputStream(file);
		
		   BitmapFactory.Options options = new BitmapFactory.Options();
		
		   ByteArrayInputStream is = new ByteArrayInputStream(data, 0, data.length);
		
		   // decodeStream returns null for bytes it cannot decode. compress then throws
		   // NullPointerException, which the catch below turns into an IOException.
		   Bitmap b = BitmapFactory.decodeStream(is,null,options);
		
		   b.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
		
		   fOut.flush();
		   // The stream is closed here before the broadcast. The close in finally then acts on an
		   // already-closed FileOutputStream, which has no effect.
		   fOut.close();
		
		   // The media-scanner broadcast indexes the new file so gallery apps can list it.
		   Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		   Uri contentUri = Uri.fromFile(file);
		   mediaScanIntent.setData(contentUri);
		   sNeActivity.sendBroadcast(mediaScanIntent);
		
		} catch(Exception e) {

		   // Any failure is logged with its full stack trace and rethrown as an IOException that
		   // keeps the original exception as its cause. If there is no message, the fallback text
		   // is used.
		   String s = e.getMessage() != null ? e.getMessage() : "AndroidSaveToPhotos failed!";
		   Log.d(TAG, "AndroidSaveToPhotos error = " + s);
		   
		   String sErr = e.getMessage() != null ? e.getMessage() : "onCreate failed!";
		   Log.e("NE", TAG + " - onCreate:" + sErr);
		   StringWriter sw = new StringWriter();
		   PrintWriter pw = new PrintWriter(sw);
		   e.printStackTrace(pw);
		   String sStackTrace = sw.toString(); // stack trace as a string
		   Log.e("NE:", sStackTrace);
		   throw new java.io.IOException(s, e);
		} finally {
		   if (fOut != null) {
		      try { fOut.close(); } catch (java.io.IOException ignored) {}
		   }
		}

	}
	
	// Method to save a byte array to the local filesystem
	public void AndroidSaveToMusics(String sID, byte[] data) throws java.io.IOException {

		// Writes the bytes unchanged, with no decoding, to appName_base.mp3 in the public Music
		// directory. The name is built the same way as in AndroidSaveToPhotos.
		Log.d(TAG, "AndroidSaveToMusics sID = " + sID);
		
		int num = sID.lastIndexOf('/');
		String fileName = sID.substring(num + 1); // filename
		
		String folderToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath().toString();
		NeActivity.getInstance();
		int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", "app_name");
		String appName = bfgManager.getBaseContext().getResources().getString(stringID);

		fileName = appName + "_" + fileName;
		File file = new File(folderToSave, fileName + ".mp3");
		
		OutputStream fOut = null;
		try {
		   fOut = new FileOutputStream(file);

		   Log.d(TAG, "AndroidSaveToMusics data.length = " + data.length);

		   fOut.write(data);
		   fOut.flush();
		   fOut.close();
		
		   Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		   Uri contentUri = Uri.fromFile(file);
		   mediaScanIntent.setData(contentUri);
		   sNeActivity.sendBroadcast(mediaScanIntent);
		
		} catch(Exception e) {
		   // On failure the stream is closed and set to null so that finally skips it. The file is
		   // deleted so no partial file remains, then an IOException wrapping the cause is thrown.
		   String s = e.getMessage() != null ? e.getMessage() : "AndroidSaveToMusics failed!";
		   Log.d(TAG, "AndroidSaveToMusics error = " + s);
		   if (fOut != null) {
		      try { fOut.close(); } catch (java.io.IOException ignored) {}
		      fOut = null;
		   }
		   file.delete();
		   throw new java.io.IOException(s, e);
		} finally {
		   if (fOut != null) {
		      try { fOut.close(); } catch (java.io.IOException ignored) {}
		   }
		}
	}






	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;
	/**
	 * The last flag applied. Comparing against it lets a repeated request skip posting to the UI
	 * thread.
	 */
	public int flagNoSleepAndroid = 0;


	/**
	 * A flag of 1 adds keep-screen-on, and any other value that differs from the stored one clears
	 * it. Example from 0: calls 1, 1, 0 add once, skip, then clear. From 0, a call of 2 clears and
	 * stores 2. The stored value changes at once on the calling thread, while the window change
	 * runs later on the UI thread.
	 */
	public void AndroidNoSleep(int flag) {

		Log.d(TAG, "AndroidNoSleep flag = " + flag);

		if (flag == 1 && flag!=flagNoSleepAndroid){
			sNeActivity.runOnUiThread(new Runnable() {
				public void run() {
					sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
			flagNoSleepAndroid=flag;
		}
		else if (flag!=flagNoSleepAndroid){
			sNeActivity.runOnUiThread(new Runnable() {
					public void run() {
						sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
			});
			flagNoSleepAndroid=flag;
		}
	}

    /**
     * Turns queued funcName strings back into the method to replay. Each constant's typeValue
     * equals its own name.
     */
    public enum RequestType {
        logCustomEvent("logCustomEvent"),
        achievReg("achievReg"),
        registerGamePlay("registerGamePlay"),
        logEvents("logEvents"),
        logMinigame("logMinigame"),
        logHo("logHo")
        ;

        private String typeValue;

        private RequestType(final String type) {
            this.typeValue = type;
        }

        /**
         * Scans the constants in order. An unknown pType, or null, matches none and throws
         * RuntimeException.
         */
        static public RequestType getType(final String pType) {
            for (final RequestType type : RequestType.values()) {
                if (type.getTypeValue().equals(pType)) {
                    return type;
                }
            }
            throw new RuntimeException("unknown type");
        }

        public String getTypeValue() {
            return typeValue;
        }

    }
}
