package com.telvator.bfglib.bfgpurchase;

import java.util.Hashtable;

/**
 * What a store knows of its products and of the user's purchases, by SKU; the read-only view
 * bfgPurchase.getVolatileInventory hands out. The stores' own inventories fill it.
 */
public class PublicInventory
{
	protected final Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
	protected final Hashtable<String, Purchase> mPurchaseMap = new Hashtable<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasDetails(String sku)
	{
		return mSkuMap.containsKey(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	void erasePurchase(String sku)
	{
		mPurchaseMap.remove(sku);
	}
}
