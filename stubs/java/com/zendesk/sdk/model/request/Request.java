// Stand-in for the help-desk SDK's (Zendesk) ticket as the help desk lists it back (My tickets).
package com.zendesk.sdk.model.request;

import org.json.JSONObject;

public class Request
{
	private final String id;
	private final String subject;
	private final String status;
	private final int commentCount;

	public Request(JSONObject json)
	{
		id = json.optString("id");
		subject = json.optString("subject");
		status = json.optString("status");
		commentCount = json.optInt("comment_count");
	}

	public String getId()
	{
		return id;
	}

	public String getSubject()
	{
		return subject;
	}

	public String getStatus()
	{
		return status;
	}

	public int getCommentCount()
	{
		return commentCount;
	}
}
