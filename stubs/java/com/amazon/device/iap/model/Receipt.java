package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's Receipt: one purchase the Appstore recorded. */
public final class Receipt
{
	private final String mReceiptId;
	private final String mSku;
	private final ProductType mProductType;
	/**
	 * Canceled is a flag given to the constructor here, whereas Amazon's Receipt derives it from
	 * its cancel date.
	 */
	private final boolean mCanceled;

	public Receipt(String receiptId, String sku, ProductType productType, boolean canceled)
	{
		mReceiptId = receiptId;
		mSku = sku;
		mProductType = productType;
		mCanceled = canceled;
	}

	public String getReceiptId() { return mReceiptId; }
	public String getSku() { return mSku; }
	public ProductType getProductType() { return mProductType; }
	public boolean isCanceled() { return mCanceled; }

	@Override
	public String toString()
	{
		return "(receiptId: " + mReceiptId + ", sku: " + mSku + ", type: " + mProductType + ", canceled: " + mCanceled + ")";
	}
}
