// Stand-in for the help-desk SDK's (Zendesk) help centre provider: lists the help centre's articles.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.helpcenter.Article;
import com.zendesk.sdk.network.impl.ZendeskRestClient;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HelpCenterProvider
{
	private final ZendeskRestClient client;

	public HelpCenterProvider(ZendeskRestClient client)
	{
		this.client = client;
	}

	public void getArticles(final ZendeskCallback<List<Article>> callback)
	{
		client.send("GET", "help_center/articles.json", false, null, null, new Relay<List<Article>>(callback)
		{
			@Override
			public void onSuccess(JSONObject result)
			{
				List<Article> articles = new ArrayList<>();
				JSONArray list = result.optJSONArray("articles");
				for (int i = 0; list != null && i < list.length(); i++)
				{
					articles.add(new Article(list.optJSONObject(i)));
				}
				callback.onSuccess(articles);
			}
		});
	}
}
