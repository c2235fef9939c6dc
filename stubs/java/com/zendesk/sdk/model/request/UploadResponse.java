// Stand-in for the help-desk SDK's (Zendesk) upload reply: the token a new ticket names its attachment by.
package com.zendesk.sdk.model.request;

public class UploadResponse
{
	private final String token;
	private final String fileName;

	public UploadResponse(String token, String fileName)
	{
		this.token = token;
		this.fileName = fileName;
	}

	public String getToken()
	{
		return token;
	}

	public String getFileName()
	{
		return fileName;
	}
}
