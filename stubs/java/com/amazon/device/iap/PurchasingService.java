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

/**
 * Stand-in for Amazon IAP's PurchasingService, the app's link to the Amazon Appstore. Here the
 * Appstore is this class: the user signed in to it (sUser, none at first) and the products it sells
 * for this app (sProducts, none at first). Each request gets a new RequestId, and its response goes
 * to the registered listener on the main thread, as the Appstore's answers do. A purchase is never
 * completed (it fails), so the Appstore holds no receipts and nothing is ever bought through it.
 */
public final class PurchasingService
{
	/** Every answer here is a test one: no real Appstore is reached. */
	public static final boolean IS_SANDBOX_MODE = true;

	static UserData sUser = null;
	static final Map<String, Product> sProducts = new LinkedHashMap<String, Product>();

	private static PurchasingListener sListener;
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private PurchasingService() { }

	public static void registerListener(Context context, PurchasingListener listener)
	{
		sListener = listener;
	}

	public static RequestId getUserData()
	{
		RequestId requestId = new RequestId();
		final UserDataResponse response = new UserDataResponse(
				sUser == null ? UserDataResponse.RequestStatus.FAILED : UserDataResponse.RequestStatus.SUCCESSFUL, sUser);
		answer(new Runnable() { public void run() { sListener.onUserDataResponse(response); } });
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus)
	{
		RequestId requestId = new RequestId();
		Map<String, Product> found = new LinkedHashMap<String, Product>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (sProducts.containsKey(sku))
			{
				found.put(sku, sProducts.get(sku));
			}
			else
			{
				unavailable.add(sku);
			}
		}
		final ProductDataResponse response = new ProductDataResponse(unavailable, ProductDataResponse.RequestStatus.SUCCESSFUL, found);
		answer(new Runnable() { public void run() { sListener.onProductDataResponse(response); } });
		return requestId;
	}

	public static RequestId purchase(String sku)
	{
		RequestId requestId = new RequestId();
		PurchaseResponse.RequestStatus status = sUser != null && !sProducts.containsKey(sku)
				? PurchaseResponse.RequestStatus.INVALID_SKU : PurchaseResponse.RequestStatus.FAILED;
		final PurchaseResponse response = new PurchaseResponse(requestId, sUser, null, status);
		answer(new Runnable() { public void run() { sListener.onPurchaseResponse(response); } });
		return requestId;
	}

	public static RequestId getPurchaseUpdates(boolean reset)
	{
		RequestId requestId = new RequestId();
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId,
				sUser == null ? PurchaseUpdatesResponse.RequestStatus.FAILED : PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				sUser, new ArrayList<Receipt>(), false);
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
