package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's UserDataResponse: the answer to PurchasingService.getUserData. */
public final class UserDataResponse
{
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus mRequestStatus;
	private final UserData mUserData;

	/**
	 * Unlike Amazon's UserDataResponse, this stub holds no RequestId and has no getRequestId.
	 */
	public UserDataResponse(RequestStatus requestStatus, UserData userData)
	{
		mRequestStatus = requestStatus;
		mUserData = userData;
	}

	public RequestStatus getRequestStatus() { return mRequestStatus; }
	public UserData getUserData() { return mUserData; }
}
