package com.amazon.device.iap.model;

/** Stand-in for Amazon IAP's UserData: the user signed in to the Appstore and their marketplace. */
public final class UserData
{
	private final String mUserId;
	private final String mMarketplace;

	public UserData(String userId, String marketplace)
	{
		mUserId = userId;
		mMarketplace = marketplace;
	}

	public String getUserId() { return mUserId; }
	public String getMarketplace() { return mMarketplace; }

	@Override
	public String toString()
	{
		return "(userId: " + mUserId + ", marketplace: " + mMarketplace + ")";
	}
}
