package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/** Stand-in for Amazon IAP's ProductDataResponse: the products found for the SKUs asked, and those not found. */
public final class ProductDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final Set<String> mUnavailableSkus;
	private final RequestStatus mRequestStatus;
	private final Map<String, Product> mProductData;

	public ProductDataResponse(Set<String> unavailableSkus, RequestStatus requestStatus, Map<String, Product> productData)
	{
		mUnavailableSkus = unavailableSkus;
		mRequestStatus = requestStatus;
		mProductData = productData;
	}

	public Set<String> getUnavailableSkus() { return mUnavailableSkus; }
	public RequestStatus getRequestStatus() { return mRequestStatus; }
	public Map<String, Product> getProductData() { return mProductData; }
}
