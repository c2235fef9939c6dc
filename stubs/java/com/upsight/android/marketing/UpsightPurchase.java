// Stand-in for the Upsight SDK's in-app purchase offer (com.upsight.android.marketing.UpsightPurchase).
package com.upsight.android.marketing;

public interface UpsightPurchase
{
	String getProduct();

	int getQuantity();
}
