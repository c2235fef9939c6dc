// Stand-in for Belvedere (the help-desk SDK's file picker library): copies the files a picker returned into the
// app's cache, where the uploader reads them.
package com.zendesk.belvedere;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Belvedere
{
	private static final String TAG = "Belvedere";
	private final Context context;

	public Belvedere(Context context)
	{
		this.context = context.getApplicationContext();
	}

	/**
	 * Unlike Belvedere, which checks the request and result codes and copies in a background task,
	 * this stub ignores both codes and copies every file on the calling thread before calling
	 * success.
	 */
	public void getFilesFromActivityOnResult(int requestCode, int resultCode, Intent data, BelvedereCallback<List<BelvedereResult>> callback)
	{
		List<Uri> uris = new ArrayList<>();
		if (data != null)
		{
			ClipData clip = data.getClipData();
			if (clip != null)
			{
				for (int i = 0; i < clip.getItemCount(); i++)
				{
					uris.add(clip.getItemAt(i).getUri());
				}
			}
			else if (data.getData() != null)
			{
				uris.add(data.getData());
			}
		}
		File dir = new File(context.getCacheDir(), "belvedere-data");
		dir.mkdirs();
		List<BelvedereResult> results = new ArrayList<>();
		ContentResolver resolver = context.getContentResolver();
		for (Uri uri : uris)
		{
			File file = new File(dir, displayName(resolver, uri));
			try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
				}
				results.add(new BelvedereResult(file, uri));
			}
			catch (IOException | RuntimeException e)
			{
				Log.e(TAG, "Can't read " + uri, e);
			}
		}
		callback.success(results);
	}

	private static String displayName(ContentResolver resolver, Uri uri)
	{
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
			{
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				{
					return cursor.getString(0);
				}
			}
			catch (RuntimeException e)
			{
				Log.w(TAG, "No name for " + uri, e);
			}
		}
		String name = uri.getLastPathSegment();
		return name == null || name.isEmpty() ? "attachment" : name;
	}
}
