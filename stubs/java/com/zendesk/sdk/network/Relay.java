// Not a Zendesk class: what the providers' stand-ins share. The callback of one call to the help desk made for a
// caller's callback: each provider turns the reply into the caller's result; a failure goes to the caller as it is.
package com.zendesk.sdk.network;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONObject;

abstract class Relay<T> extends ZendeskCallback<JSONObject>
{
	final ZendeskCallback<T> callback;

	Relay(ZendeskCallback<T> callback)
	{
		this.callback = callback;
	}

	@Override
	public void onError(ErrorResponse error)
	{
		callback.onError(error);
	}
}
