// Stand-in for the help-desk SDK's (Zendesk) help article, as the help desk's help centre lists it.
package com.zendesk.sdk.model.helpcenter;

import org.json.JSONObject;

public class Article
{
	private final String title;
	private final String body;
	private final String section;

	public Article(JSONObject json)
	{
		title = json.optString("title");
		body = json.optString("body");
		section = json.optString("section");
	}

	public String getTitle()
	{
		return title;
	}

	public String getBody()
	{
		return body;
	}

	public String getSection()
	{
		return section;
	}
}
