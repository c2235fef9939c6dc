// Stand-in for the help-desk SDK's (Zendesk) SafeZendeskCallback: hands a result on to the callback it wraps.
package com.zendesk.service;

public class SafeZendeskCallback<T> extends ZendeskCallback<T>
{
	private final ZendeskCallback<T> callback;

	public SafeZendeskCallback(ZendeskCallback<T> callback)
	{
		this.callback = callback;
	}

	@Override
	public void onSuccess(T result)
	{
		if (callback != null)
		{
			callback.onSuccess(result);
		}
	}

	@Override
	public void onError(ErrorResponse error)
	{
		if (callback != null)
		{
			callback.onError(error);
		}
	}
}
