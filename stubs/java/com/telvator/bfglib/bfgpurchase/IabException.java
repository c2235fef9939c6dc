package com.telvator.bfglib.bfgpurchase;

/**
 * Stand-in for the IabException of Google's in-app billing helper: a billing call that failed, with
 * its result.
 */
public class IabException extends Exception
{
	private final IabResult mResult;

	public IabException(int response, String message)
	{
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() { return mResult; }
}
