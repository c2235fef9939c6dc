package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's in-app billing helper (IabHelper), which talks to the Play store's billing
 * service. Here the Play store is this class: its product list (sStoreProducts, SKU to the store's
 * JSON) and the purchases the store holds for the user (sStorePurchases, SKU to purchase data and
 * signature) start empty. The purchase screen it opens is closed without paying, so a purchase ends
 * cancelled; nothing is ever bought through it. Like the real helper it allows one call at a time,
 * answers on the main thread, and trusts a purchase only when its signature verifies against the
 * store key it was given (Base64 X.509 RSA key): with no key, no purchase verifies.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";

	/** The store's products for this app, SKU to the store's JSON description. */
	static final Map<String, String> sStoreProducts = new LinkedHashMap<String, String>();
	/** The purchases the store holds for the user, SKU to {purchase data, signature}. */
	static final Map<String, String[]> sStorePurchases = new LinkedHashMap<String, String[]>();

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, GooglePurchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(GooglePurchase purchase, IabResult result); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<GooglePurchase> purchases, List<IabResult> results); }

	protected boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private boolean mSetupDone = false;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mSetupDone = true;
		answer(new Runnable() { public void run() { listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")); } });
	}

	public void dispose()
	{
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		int response = !sStoreProducts.containsKey(sku) ? BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
				: sStorePurchases.containsKey(sku) ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_OK;
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			flagEndAsync();
			final IabResult result = new IabResult(response, "Unable to buy item " + sku);
			answer(new Runnable() { public void run() { listener.onIabPurchaseFinished(result, null); } });
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The store's purchase screen: there is no store app to show it, so it closes without a sale.
		final int code = requestCode;
		answer(new Runnable() { public void run() { handleActivityResult(code, Activity.RESULT_CANCELED, null); } });
	}

	/**
	 * Takes the result of the purchase screen; returns false when it is not the purchase in progress.
	 * The screen here always closes without a sale, so the purchase in progress ends cancelled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		Inventory found = null;
		try
		{
			found = queryInventory(querySkuDetails, moreSkus);
		}
		catch (IabException e)
		{
			result = e.getResult();
		}
		flagEndAsync();
		final IabResult answer = result;
		final Inventory inv = found;
		answer(new Runnable() { public void run() { listener.onQueryInventoryFinished(answer, inv); } });
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		Inventory inv = new Inventory();
		try
		{
			boolean verificationFailed = false;
			for (String[] held : sStorePurchases.values())
			{
				if (verifyPurchase(held[0], held[1]))
				{
					inv.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, held[0], held[1]));
				}
				else
				{
					verificationFailed = true;
				}
			}
			if (verificationFailed)
			{
				throw new IabException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (querying owned items).");
			}
			if (querySkuDetails && moreSkus != null)
			{
				for (String sku : moreSkus)
				{
					if (sStoreProducts.containsKey(sku))
					{
						inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, sStoreProducts.get(sku)));
					}
				}
			}
		}
		catch (JSONException e)
		{
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return inv;
	}

	public void consumeAsync(GooglePurchase purchase, OnConsumeFinishedListener listener)
	{
		List<GooglePurchase> purchases = new ArrayList<GooglePurchase>();
		purchases.add(purchase);
		consumeAsyncInternal(purchases, listener, null);
	}

	void consumeAsyncInternal(final List<GooglePurchase> purchases, final OnConsumeFinishedListener singleListener, final OnConsumeMultiFinishedListener multiListener)
	{
		checkSetupDone("consume");
		flagStartAsync("consume");
		final List<IabResult> results = new ArrayList<IabResult>();
		for (GooglePurchase purchase : purchases)
		{
			if (sStorePurchases.remove(purchase.getSku()) != null)
			{
				results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
			else
			{
				results.add(new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
			}
		}
		flagEndAsync();
		answer(new Runnable() {
			public void run() {
				if (singleListener != null)
				{
					singleListener.onConsumeFinished(purchases.get(0), results.get(0));
				}
				if (multiListener != null)
				{
					multiListener.onConsumeMultiFinished(purchases, results);
				}
			}
		});
	}

	void flagEndAsync()
	{
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation)
	{
		if (mAsyncInProgress)
		{
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void checkSetupDone(String operation)
	{
		if (!mSetupDone)
		{
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void answer(Runnable runnable)
	{
		mMainHandler.post(runnable);
	}

	/** True when the signature is the store's signature of the data, checked with the store key. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature))
		{
			return false;
		}
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			return false;
		}
	}
}
