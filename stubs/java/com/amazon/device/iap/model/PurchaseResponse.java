/*
 * Holds a purchase's request id, user, receipt and status, fixed at construction.
 */
package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's PurchaseResponse: the outcome of PurchasingService.purchase. */
public final class PurchaseResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final UserData mUserData;
	private final Receipt mReceipt;
	private final RequestStatus mRequestStatus;

	public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus requestStatus)
	{
		mRequestId = requestId;
		mUserData = userData;
		mReceipt = receipt;
		mRequestStatus = requestStatus;
	}

	public RequestId getRequestId() { return mRequestId; }
	public UserData getUserData() { return mUserData; }
	public Receipt getReceipt() { return mReceipt; }
	public RequestStatus getRequestStatus() { return mRequestStatus; }
}
