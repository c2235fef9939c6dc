// Stand-in for Google Play services' PlusShare (the Google+ API, not served any more).
// A share is an ACTION_SEND intent for the Google+ app carrying the post; a post's call to action comes back
// to the app installed from it as a deep link whose "deep_link_id" is the one the post was made with.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";
	public static final String EXTRA_CONTENT_DEEP_LINK_ID = "com.google.android.apps.plus.CONTENT_DEEP_LINK_ID";
	public static final String EXTRA_CALL_TO_ACTION = "com.google.android.apps.plus.CALL_TO_ACTION";
	public static final String EXTRA_SENDER_ID = "com.google.android.apps.plus.SENDER_ID";
	public static final String EXTRA_RECIPIENT_IDS = "com.google.android.apps.plus.RECIPIENT_IDS";

	private PlusShare()
	{
	}

	public static String getDeepLinkId(Intent intent)
	{
		Uri data = intent == null ? null : intent.getData();
		return data == null || data.isOpaque() ? null : data.getQueryParameter("deep_link_id");
	}

	public static class Builder
	{
		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity activity)
		{
		}

		public Builder setText(CharSequence text)
		{
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String mimeType)
		{
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setStream(Uri stream)
		{
			mIntent.putExtra(Intent.EXTRA_STREAM, stream);
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId)
		{
			Bundle action = new Bundle();
			action.putString("label", label);
			action.putParcelable("url", uri);
			action.putString("deepLinkId", deepLinkId);
			mIntent.putExtra(EXTRA_CALL_TO_ACTION, action);
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			mIntent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId)
		{
			mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder setRecipients(Person user, List<Person> recipients)
		{
			ArrayList<String> ids = new ArrayList<String>();
			for (Person recipient : recipients)
			{
				ids.add(recipient.getId());
			}
			mIntent.putExtra(EXTRA_SENDER_ID, user == null ? null : user.getId());
			mIntent.putStringArrayListExtra(EXTRA_RECIPIENT_IDS, ids);
			return this;
		}

		public Intent getIntent()
		{
			return new Intent(mIntent);
		}
	}
}
