package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's Product: a product the Appstore sells, with its price as display text. */
public final class Product
{
	private final String mSku;
	private final ProductType mProductType;
	private final String mDescription;
	private final String mPrice;
	private final String mTitle;

	public Product(String sku, ProductType productType, String description, String price, String title)
	{
		mSku = sku;
		mProductType = productType;
		mDescription = description;
		mPrice = price;
		mTitle = title;
	}

	public String getSku() { return mSku; }
	public ProductType getProductType() { return mProductType; }
	public String getDescription() { return mDescription; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
}
