package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon IAP's PurchasingService, the app's link to the Amazon Appstore. Here the
 * Appstore is this class: the device's owner is signed in to it (sUser) and it lists the products a
 * run offers (the others are unavailable), but sells nothing. Each request gets a new RequestId, and its response goes to the
 * registered listener on the main thread, as the Appstore's answers do. A purchase is never completed
 * (it fails), so the Appstore holds no receipts and nothing is ever bought through it.
 */
public final class PurchasingService
{
	/** Every answer here is a test one: no real Appstore is reached. */
	public static final boolean IS_SANDBOX_MODE = true;

	/** The Appstore's owner, signed in to it as on every Amazon device: one id for the phone, and its marketplace. */
	private static final UserData sUser = new UserData("amzn1.account.owner", "US");

	private static PurchasingListener sListener;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** The products the app's publisher lists in the Appstore, as a run gives them (offer). */
	private static final Map<String, Product> sCatalogue = new ConcurrentHashMap<String, Product>();

	private PurchasingService() { }

	public static void offer(Product product)
	{
		sCatalogue.put(product.getSku(), product);
	}

	public static void registerListener(Context context, PurchasingListener listener)
	{
		sListener = listener;
	}

	public static RequestId getUserData()
	{
		RequestId requestId = new RequestId();
		final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, sUser);
		answer(new Runnable() { public void run() { sListener.onUserDataResponse(response); } });
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		RequestId requestId = new RequestId();
		Map<String, Product> products = new LinkedHashMap<String, Product>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (sCatalogue.containsKey(sku))
			{
				products.put(sku, sCatalogue.get(sku));
			}
			else
			{
				unavailable.add(sku);
			}
		}
		final ProductDataResponse response = new ProductDataResponse(unavailable,
				ProductDataResponse.RequestStatus.SUCCESSFUL, products);
		answer(new Runnable() { public void run() { sListener.onProductDataResponse(response); } });
		return requestId;
	}

	public static RequestId purchase(String sku)
	{
		RequestId requestId = new RequestId();
		final PurchaseResponse response = new PurchaseResponse(requestId, sUser, null, PurchaseResponse.RequestStatus.FAILED);
		answer(new Runnable() { public void run() { sListener.onPurchaseResponse(response); } });
		return requestId;
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		RequestId requestId = new RequestId();
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
				PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUser, new ArrayList<Receipt>(), false);
		answer(new Runnable() { public void run() { sListener.onPurchaseUpdatesResponse(response); } });
		return requestId;
	}

	/** The Appstore holds no receipts here (nothing is ever bought), so there is nothing to mark fulfilled. */
	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult)
	{
	}

	private static void answer(Runnable runnable)
	{
		if (sListener != null)
		{
			sMainHandler.post(runnable);
		}
	}
}
