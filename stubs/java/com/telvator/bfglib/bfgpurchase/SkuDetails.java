package com.telvator.bfglib.bfgpurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SkuDetails of Google's in-app billing helper: a store product as the store
 * describes it in JSON (productId, type, price, price_amount_micros, price_currency_code, title,
 * description).
 */
public class SkuDetails
{
	private final String mItemType;
	private final String mJson;
	private final String mSku;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	/**
	 * Unlike Google's helper, which returns the JSON's "type" field here, this stub returns the
	 * item type given to the constructor.
	 */
	public String getType() { return mItemType; }
	public String getPrice() { return mPrice; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString()
	{
		return "SkuDetails:" + mJson;
	}
}
