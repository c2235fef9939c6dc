// Stand-in for the help-desk SDK's (Zendesk) upload reply: the token a new ticket names its attachment by.
package com.zendesk.sdk.model.request;

public class UploadResponse
{
	private final String token;

	public UploadResponse(String token)
	{
		this.token = token;
	}

	public String getToken()
	{
		return token;
	}
}
