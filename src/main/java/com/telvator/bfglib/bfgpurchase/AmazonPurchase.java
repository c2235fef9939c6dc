package com.telvator.bfglib.bfgpurchase;

public class AmazonPurchase extends Purchase
{
	private static final String TAG = "AmazonPurchase";

	private String mUserId;
	private boolean mTestTransaction;
	private String mItemString;
	private String mReceiptId;
	
	/**
	 * Constructor for an AmazonPurchase object.
	 * 
	 * @param itemType  Amazon-defined item type for a SKU
	 * @param itemString  The actual purchased item
	 * @param sku  ID of the item
	 * @param receiptId  Amazon unique receipt ID
	 * @param userId  Amazon unique user ID
	 * @param isSandboxPurchase Whether the receipt created via in-app-purchase sandbox testing
	 * @param currencyCode  Currency code of the price
	 */
	public AmazonPurchase( String itemType, String itemString, String sku, String receiptId, String userId, boolean isSandboxPurchase, String currencyCode )
	{		
		mItemType = itemType;
		mItemString = itemString;
		mSku = sku;
		mReceiptId = receiptId;
		mTestTransaction = isSandboxPurchase;
		mUserId = userId;
        mCurrencyCode = currencyCode;
	}

	/**
	 * Whether this object was created for testing
	 */
	public boolean getTestTransaction()
	{
		return mTestTransaction;
	}
	
	/**
	 * Returns the Amazon user ID
	 */
	public String getUserId()
	{
		return mUserId;
	}
	
	/**
	 * Returns the item string of this Purchase
	 * @return item string
	 */
	public String getItemString()
	{
		return mItemString;
	}
	
	/**
	 * Returns the Amazon receipt ID
	 */
	public String getReceiptId()
	{
		return mReceiptId;
	}
	
	/**
	 * Returns the item string, combined with the receipt if one has been set
	 */
	@Override
	public String toString()
	{
		return (mReceipt == null) ? mItemString : "[" + mItemString + " ." + mReceipt + "]";
	}	
}
