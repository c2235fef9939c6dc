package com.amazon.device.iap.model;

import java.util.UUID;

/** Stand-in for Amazon IAP's RequestId: the unique id of one PurchasingService request. */
public final class RequestId
{
	private final String mId = UUID.randomUUID().toString();

	@Override
	public String toString()
	{
		return mId;
	}
}
