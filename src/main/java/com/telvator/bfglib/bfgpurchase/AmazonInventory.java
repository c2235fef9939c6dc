package com.telvator.bfglib.bfgpurchase;

import com.amazon.device.iap.model.ProductType;

/**
 * The Amazon store's inventory: the products it described (as SkuDetails) and the purchases it
 * reported for the current user.
 */
public class AmazonInventory extends PublicInventory
{
	public void addPurchase(AmazonPurchase purchase)
	{
		if (purchase != null)
		{
			mPurchaseMap.put(purchase.getSku(), purchase);
		}
	}

	/** Forgets every purchase (another user signed in); product details stay. */
	public void eraseAllPurchases()
	{
		mPurchaseMap.clear();
	}

	/**
	 * Removes the purchase of a consumable product.
	 * @return true if the user owned the product and it is consumable
	 */
	public boolean eraseConsumablePurchase(String sku)
	{
		Purchase purchase = mPurchaseMap.get(sku);
		if (purchase == null || !ProductType.CONSUMABLE.toString().equals(purchase.getItemType()))
		{
			return false;
		}
		mPurchaseMap.remove(sku);
		return true;
	}
}
