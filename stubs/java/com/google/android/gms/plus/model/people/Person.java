// Stand-in for Google Play services' Person (the Google+ API, not served any more): a Google+ profile,
// read from its person resource (id, displayName, image.url).
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public class Person
{
	public static class Image
	{
		private final String mUrl;

		Image(String url)
		{
			mUrl = url;
		}

		public String getUrl()
		{
			return mUrl;
		}
	}

	private final JSONObject mResource;

	public Person(JSONObject resource)
	{
		mResource = resource;
	}

	public String getId()
	{
		return mResource.optString("id", null);
	}

	public String getDisplayName()
	{
		return mResource.optString("displayName", null);
	}

	public Image getImage()
	{
		JSONObject image = mResource.optJSONObject("image");
		return image == null ? null : new Image(image.optString("url", null));
	}
}
