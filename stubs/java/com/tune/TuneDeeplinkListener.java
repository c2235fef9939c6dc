// Stand-in for the Tune SDK's deferred deep link listener (com.tune.TuneDeeplinkListener), which is
// not served. The Tune stand-in keeps the registered listener; the link (or the failure) is handed
// to it by whoever plays Tune's server.
package com.tune;

public interface TuneDeeplinkListener
{
	void didReceiveDeeplink(String deeplink);

	void didFailDeeplink(String error);
}
