package com.telvator.bfglib.bfgpurchase;

/**
 * Stand-in for the IabResult of Google's in-app billing helper: the outcome of a billing call, a
 * response code (0 is success; the helper's own errors are negative) and a message.
 */
public class IabResult
{
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString()
	{
		return "IabResult: " + mMessage;
	}
}
