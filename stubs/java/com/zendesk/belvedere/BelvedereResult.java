// Stand-in for Belvedere (the help-desk SDK's file picker library): one picked file, copied into the app's cache.
package com.zendesk.belvedere;

import android.net.Uri;

import java.io.File;

public class BelvedereResult
{
	private final File file;
	private final Uri uri;

	public BelvedereResult(File file, Uri uri)
	{
		this.file = file;
		this.uri = uri;
	}

	public File getFile()
	{
		return file;
	}

	public Uri getUri()
	{
		return uri;
	}
}
