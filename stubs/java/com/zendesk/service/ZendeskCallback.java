// Stand-in for the help-desk SDK's (Zendesk) callback: the result of a call to the help desk, on the main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T>
{
	public abstract void onSuccess(T result);

	public abstract void onError(ErrorResponse error);
}
