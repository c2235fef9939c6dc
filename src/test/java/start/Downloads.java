package start;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.LongStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's download service as an app reaches it through DownloadManager (Robolectric's own shadow keeps requests but
 * fetches nothing, and has no media type to answer). An enqueued request is fetched to its destination on a thread of
 * its own, then ACTION_DOWNLOAD_COMPLETE goes to the app; query answers each download's id, status, media type and
 * Uris, and the downloads provider gives the app the file (_data) of its finished download at the Uri
 * getUriForDownloadedFile answers. A test whose app downloads this way names it: @Config(shadows = Downloads.class).
 */
@Implements(DownloadManager.class)
public class Downloads
{
	private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_MEDIA_TYPE,
			DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI};
	private static final List<Object[]> downloads = new CopyOnWriteArrayList<>();

	@Implementation
	protected long enqueue(DownloadManager.Request request)
	{
		Context context = RuntimeEnvironment.getApplication();
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		long id = downloads.size() + 1;
		Object[] download = {id, DownloadManager.STATUS_RUNNING, ReflectionHelpers.getField(request, "mMimeType"), uri.toString(), destination.toString()};
		downloads.add(download);
		ShadowContentResolver.registerProviderInternal("downloads", PROVIDER);
		new Thread(() -> {
			try (InputStream in = new URL(uri.toString()).openStream())
			{
				Files.copy(in, Paths.get(destination.getPath()), StandardCopyOption.REPLACE_EXISTING);
				download[1] = DownloadManager.STATUS_SUCCESSFUL;
			}
			catch (IOException e)
			{
				download[1] = DownloadManager.STATUS_FAILED;
			}
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.getPackageName())
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}, "DownloadManager").start();
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query)
	{
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] download : downloads)
		{
			if (ids == null || LongStream.of(ids).anyMatch(id -> id == (long) download[0]))
			{
				cursor.addRow(download);
			}
		}
		return cursor;
	}

	// The downloads provider, as far as an app reads its own downloads: a download's file (_data).
	private static final ContentProvider PROVIDER = new ContentProvider()
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			for (Object[] download : downloads)
			{
				if ((long) download[0] == ContentUris.parseId(uri))
				{
					cursor.addRow(new Object[] {Uri.parse((String) download[4]).getPath()});
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	};
}
