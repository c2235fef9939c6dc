/*
 * Persists one row per download URL in a SQLite table holding the target filename, component,
 * status, bytes downloaded so far and a stop-request flag. The download service inserts a row and
 * updates status and size as data arrives, while bfgDownload reads status, size and filename and
 * sets the stop flag, each keyed by the full URL. open() must run before the other methods: until
 * it succeeds mDb is null, so reads return their defaults and writes do nothing. Each database
 * access is serialized on this instance.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;

/**
 * Class for connecting to SQL database
 */
public class bfgDownloadDb
{
	private Context mContext = null;
	/**
	 * Creates the database and its table on first use through DatabaseHelper.onCreate.
	 */
	private DatabaseHelper mDbHelper = null;
	/**
	 * Null until open() succeeds, and again if opening throws; every method below checks it first.
	 */
	private SQLiteDatabase mDb = null;

	protected bfgDownloadDb(Context context)
	{
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
	}

	protected void open()
	{
		try
		{
			// Opening a writable database runs DatabaseHelper.onCreate when the database file
			// doesn't exist yet.
			mDb = mDbHelper.getWritableDatabase();
		}
		catch (Exception e)
		{
			bfgLog.v("bfgDownloadDb", "exception opening database: " + e.toString());
			mDb = null;
		}
	}

	protected void close()
	{
		mDbHelper.close();
	}

	/**
	 * New rows start with status, size and stop request all zero. Because url is the primary key,
	 * inserting a url that is already listed fails inside SQLiteDatabase.insert, which returns -1
	 * rather than throwing, so the existing row keeps its earlier filename and component.
	 */
	protected void insertDownload(String sUrl, String sFilename, String sComponent)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("url", sUrl);
		initialValues.put("filename", sFilename);
		initialValues.put("component", sComponent);
		// Numbers are passed as strings; the integer column affinity stores them as integers, so
		// getInt reads them back.
		initialValues.put("status", "0");
		initialValues.put("downloaded_size", "0");
		initialValues.put("stop_request", "0");

		if (mDb != null)
		{
			// Serializes with the other methods of this instance, because the service thread
			// writes while other callers may read.
			synchronized (this)
			{
				mDb.insert("downloads", null, initialValues);
			}
		}
	}

	protected void removeDownload(String sUrl)
	{
		if (mDb != null)
		{
			synchronized (this)
			{
				mDb.delete("downloads", "url=?", new String[] { String.valueOf(sUrl) });
			}
		}
	}

	/**
	 * Returns every listed url, or an empty list when the table is empty, the database isn't open
	 * or the query throws.
	 */
	protected ArrayList<String> getDownloads()
	{
		ArrayList<String> asUrls = new ArrayList<String>();

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					cursor = mDb.rawQuery("select url from downloads", null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}
				
				if (cursor != null)
				{
					for (boolean bHasNext = cursor.moveToFirst(); bHasNext; bHasNext = cursor.moveToNext())
					{
						asUrls.add(cursor.getString(0));
					}
					cursor.close();
				}
			}
		}

		return asUrls;
	}

	protected String getDownloadComponent(String sUrl)
	{
		String sComponent = "";

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					// A distinct query on the primary key yields at most one row, so only the
					// first row is read.
					cursor = mDb.query(true, "downloads", new String[] { "component" }, "url=?", new String[] { sUrl }, null, null, null, null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (cursor != null)
				{
					// keep the default when the url is not listed
					if (cursor.moveToFirst())
					{
						sComponent = cursor.getString(0);
					}
					cursor.close();
				}
			}
		}

		return sComponent;
	}

	protected String getDownloadFilename(String sUrl)
	{
		String sFilename = "";

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					cursor = mDb.query(true, "downloads", new String[] { "filename" }, "url=?", new String[] { sUrl }, null, null, null, null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (cursor != null)
				{
					// keep the default when the url is not listed
					if (cursor.moveToFirst())
					{
						sFilename = cursor.getString(0);
					}
					cursor.close();
				}
			}
		}

		return sFilename;
	}

	/**
	 * The stored value is one of the bfgDownload status constants; DOWNLOAD_STATUS_UNLISTED is
	 * returned when the url has no row or no database is open.
	 */
	protected int getDownloadStatus(String sUrl)
	{
		int nStatus = bfgDownload.DOWNLOAD_STATUS_UNLISTED;

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					cursor = mDb.query(true, "downloads", new String[] { "status" }, "url=?", new String[] { sUrl }, null, null, null, null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (cursor != null)
				{
					// keep the default when the url is not listed
					if (cursor.moveToFirst())
					{
						nStatus = cursor.getInt(0);
					}
					cursor.close();
				}
			}
		}

		return nStatus;
	}

	/**
	 * When the url has no row the update matches nothing and nothing changes; update errors are
	 * logged and dropped.
	 */
	protected void setDownloadStatus(String sUrl, int nNewStatus)
	{
		ContentValues args = new ContentValues();
		args.put("status", Integer.valueOf(nNewStatus).toString());

		try
		{
			if (mDb != null)
			{
				synchronized (this)
				{
					mDb.update("downloads", args, "url=?", new String[] { sUrl });
				}
			}
		}
		catch (Exception e)
		{
			bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	/**
	 * Returns the file length last stored by the service, or 0 when the url isn't listed.
	 */
	protected int getDownloadSize(String sUrl)
	{
		int nSize = 0;

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					cursor = mDb.query(true, "downloads", new String[] { "downloaded_size" }, "url=?", new String[] { sUrl }, null, null, null, null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (cursor != null)
				{
					// keep the default when the url is not listed
					if (cursor.moveToFirst())
					{
						nSize = cursor.getInt(0);
					}
					cursor.close();
				}
			}
		}

		return nSize;
	}

	protected void setDownloadSize(String sUrl, int nNewSize)
	{
		ContentValues args = new ContentValues();
		args.put("downloaded_size", Integer.valueOf(nNewSize).toString());

		try
		{
			if (mDb != null)
			{
				synchronized (this)
				{
					mDb.update("downloads", args, "url=?", new String[] { sUrl });
				}
			}
		}
		catch (Exception e)
		{
			bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	/**
	 * Returns 0 when no stop is pending and 1 after bfgDownload.stopDownload; an unlisted url or
	 * closed database gives -1, and because the service's copy loop stops on any nonzero value, -1
	 * also ends a download.
	 */
	protected int getDownloadStopRequest(String sUrl)
	{
		int nStopRequest = -1;

		if (mDb != null)
		{
			synchronized (this)
			{
				Cursor cursor = null;
				try
				{
					cursor = mDb.query(true, "downloads", new String[] { "stop_request" }, "url=?", new String[] { sUrl }, null, null, null, null);
				}
				catch (Exception e)
				{
					bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
				}

				if (cursor != null)
				{
					// keep the default when the url is not listed
					if (cursor.moveToFirst())
					{
						nStopRequest = cursor.getInt(0);
					}
					cursor.close();
				}
			}
		}

		return nStopRequest;
	}

	/**
	 * The service resets this to 0 once it has honored a stop, so a later download of the same url
	 * isn't stopped at once.
	 */
	protected void setDownloadStopRequest(String sUrl, int nStopRequest)
	{
		ContentValues args = new ContentValues();
		args.put("stop_request", Integer.valueOf(nStopRequest).toString());

		try
		{
			if (mDb != null)
			{
				synchronized (this)
				{
					mDb.update("downloads", args, "url=?", new String[] { sUrl });
				}
			}
		}
		catch (Exception e)
		{
			bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
		}
	}

	/**
	 * Database downloads_db at schema version 1; onCreate runs only when that database file
	 * doesn't exist yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, "downloads_db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// A failure here is only logged and leaves no table; later queries and updates then
			// throw, are caught and logged, and reads fall back to their defaults.
			try
			{
				db.execSQL("create table downloads (url text not null primary key, filename text not null, component text not null, status integer, downloaded_size integer, stop_request integer)");
				bfgLog.debug("bfgDownloadDb", "table created");
			}
			catch (Exception e)
			{
				bfgLog.v("bfgDownloadDb", "exception creating database: " + e.toString());
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
