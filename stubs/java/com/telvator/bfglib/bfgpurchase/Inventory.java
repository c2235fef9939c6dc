package com.telvator.bfglib.bfgpurchase;

/**
 * Stand-in for the Inventory of Google's in-app billing helper: the products and owned purchases an
 * inventory query returned, by SKU.
 */
public class Inventory extends PublicInventory
{
	void addPurchase(GooglePurchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
