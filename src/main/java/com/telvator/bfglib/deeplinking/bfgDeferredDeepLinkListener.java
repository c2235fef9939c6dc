package com.telvator.bfglib.deeplinking;

/**
 * Receives a deferred deep link, or the error that ended its look-up, from bfgDeferredDeepLinkTracker.
 */
public interface bfgDeferredDeepLinkListener
{
	void didReceiveDeferredDeepLink(String deepLinkUrl, String error, int provider, long timeSinceLaunchInMillis);
}
