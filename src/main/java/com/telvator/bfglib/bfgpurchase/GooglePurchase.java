package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase made in the Google store: the purchase data the store returned (its JSON), and the
 * store's signature of it. The JSON is also the purchase's receipt.
 */
public class GooglePurchase extends Purchase
{
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	/**
	 * @param itemType the store's item type ("inapp" or "subs")
	 * @param jsonPurchaseInfo the purchase data as the store returned it
	 * @param signature the store's signature of jsonPurchaseInfo
	 * @throws JSONException when the purchase data is not a JSON object
	 */
	public GooglePurchase( String itemType, String jsonPurchaseInfo, String signature ) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
		mReceipt = jsonPurchaseInfo;
	}

	public String getDeveloperPayload() { return mDeveloperPayload; }

	public String getToken() { return mToken; }

	public String getOriginalJson() { return mOriginalJson; }

	public String getSignature() { return mSignature; }

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
