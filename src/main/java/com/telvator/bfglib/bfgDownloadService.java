/*
 * Android service that runs each start request on a single background HandlerThread, so downloads
 * run one at a time in arrival order. Each intent's extras choose the URL, target file, component
 * and whether to resume; downloadFile records the download in bfgDownloadDb, streams the HTTP body
 * to the file in 128 KB chunks, stores the new file length and broadcasts a NOTIFY intent after
 * each chunk. Between chunks it reads the stop flag that bfgDownload sets, ending the copy when it
 * is nonzero. The final status is written before the last broadcast, and each handled request
 * releases its start id.
 */
package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class bfgDownloadService extends Service
{
	/**
	 * Bound to the HandlerThread's looper, so handleMessage and every download run off the main
	 * thread.
	 */
	private DownloadHandler	mDownloadHandler = null;
	/**
	 * Open for the service's lifetime; closed in onDestroy.
	 */
	private bfgDownloadDb mDownloadDb = null;

	@Override
	public void onCreate()
	{
		bfgLog.v("bfgDownloadService", "service created");

		mDownloadDb = new bfgDownloadDb(this);
		mDownloadDb.open();

		HandlerThread thread = new HandlerThread("bfgDownloadService");
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();

		mDownloadHandler = new DownloadHandler(thread.getLooper());
	}

	@Override
	public void onDestroy()
	{
		// Quitting the looper drops start requests still queued; a message already being handled
		// isn't interrupted.
		mDownloadHandler.getLooper().quit();

		mDownloadDb.close();
		mDownloadDb = null;

		bfgLog.v("bfgDownloadService", "service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_STICKY Android may restart the service with a null intent after killing it;
		// such a start is not queued.
		if (intent != null)
		{
			Message msg = mDownloadHandler.obtainMessage();
			// The start id travels with the message so stopSelf(startId) stops the service only
			// after the most recent start request has been handled.
			msg.arg1 = startId;
			msg.obj = intent;
			mDownloadHandler.sendMessage(msg);
		}
		return START_STICKY;
	}

	// Handler that receives messages from the thread
	private final class DownloadHandler extends Handler
	{
		public DownloadHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			Intent intent = (Intent)msg.obj;

			// get params from intent
			boolean bResume = false;
			String sURL = null;
			String sFilePath = null;
			String sComponent = null;

			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				sURL = extras.getString("url");
				sFilePath = extras.getString("filename");
				sComponent = extras.getString("component");

				String sResume = extras.getString("resume");
				if (sResume != null && sResume.equals("yes"))
				{
					bResume = true;
				}

				// All three extras are required; if one is missing nothing is recorded or
				// downloaded, but the start id is still released below.
				if (sURL != null && sFilePath != null && sComponent != null)
				{
					// good to go
					downloadFile(sURL, sFilePath, bResume, sComponent);
				}
			}

			// stop service for this group of start commands
			stopSelf(msg.arg1);
		}

		public void downloadFile(String sURL, String sFilePath, boolean bResume, String sComponent)
		{
			long nCurSize = 0;
			int nStopRequested = 0;
			boolean bSuccess = false;

			// Because insertDownload keeps an existing row for the url, the status is reset to in
			// progress explicitly.
			mDownloadDb.insertDownload(sURL, sFilePath, sComponent);
			mDownloadDb.setDownloadStatus(sURL, bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);

			FileOutputStream fileOut = null;
			BufferedInputStream bufferedIn = null;
			HttpGet httpGet = null;

			try
			{
				File file = new File(sFilePath);
				byte abCopyBuffer[] = new byte[128 * 1024];

				bfgLog.v("bfgDownloadService", "begin downloading " + sURL + " to " + sFilePath + ", resume: " + bResume);

				// set timeouts
				HttpClient defaultClient = null;
				HttpParams httpParams = new BasicHttpParams();
				// Connecting may take 3 s and each read may stall 5 s; exceeding either throws
				// into the catch below, ending as INTERRUPTED_WITH_ERROR.
				HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				defaultClient = new DefaultHttpClient(httpParams);

				httpGet = new HttpGet(new URI(sURL));

				if (!bResume)
				{
					// A fresh download discards any earlier file so the body is written from byte
					// 0.
					file.delete();
				}
				else if (file.exists())
				{
					// file exists, so get its current length
					nCurSize = file.length();

					// add the range header
					httpGet.addHeader("Range", "bytes=" + nCurSize + "-");
					bfgLog.v("bfgDownloadService", "resume downloading " + sURL + " at position " + nCurSize);

					// With an existing 300000-byte file the header reads bytes=300000-, and that
					// size is stored before the first new chunk arrives.
					mDownloadDb.setDownloadSize(sURL, (int)file.length());
				}

				HttpResponse response = defaultClient.execute(httpGet);
				StatusLine status = response.getStatusLine();
				int nStatus = status.getStatusCode();
				InputStream httpIn = response.getEntity().getContent();
				int nHttpBytes = 0;

				bufferedIn = new BufferedInputStream(httpIn);
				// Appends unless the status is 200: a 206 partial response continues the existing
				// file, while a 200 carries the whole body and so overwrites it.
				fileOut = new FileOutputStream(file, nStatus != HttpStatus.SC_OK);

				do
				{
					nHttpBytes = bufferedIn.read(abCopyBuffer);

					// Only 2xx bodies are written and only they poll the stop flag; other bodies
					// are read to the end and discarded.
					if (nHttpBytes > 0 && nStatus >= HttpStatus.SC_OK && nStatus <= 299)
					{
						fileOut.write(abCopyBuffer, 0, nHttpBytes);

						// The stored size is the whole file length, so after a resume it includes
						// the bytes kept from before.
						nStopRequested = mDownloadDb.getDownloadStopRequest(sURL);
						mDownloadDb.setDownloadSize(sURL, (int)file.length());

						sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));

						if (nStopRequested != 0)
						{
							bfgLog.v("bfgDownloadService", "stop requested for " + sURL);
						}
					}

				} while (nHttpBytes > 0 && nStopRequested == 0);

				// Without a stop request the response code decides: any 2xx counts as complete,
				// and so does 416, which a resume returns when the file already covers the whole
				// resource.
				if (nStopRequested == 0 || nHttpBytes == 0)
				{
					// if stop was requested, treat EOF as a normal exit
					// check status code

					if ((nStatus >= HttpStatus.SC_OK && nStatus <= 299) || nStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE)
					{
						// 200-299 class is success
						// 416 is REQUESTED_RANGE_NOT_SATISFIABLE, which means our file is longer than the requested resource. assume we're done.
						bSuccess = true;
						bfgLog.v("bfgDownloadService", "successfully downloaded " + sURL);
					}
					else if (nStopRequested == 0)
					{
						// bad unintentional status code
						bfgLog.v("bfgDownloadService", "error downloading " + sURL + ", status code: " + nStatus);
					}
					else
					{
						// Aborting releases the connection instead of reading the rest of the
						// response.
						httpGet.abort();
					}
				}
				else
				{
					httpGet.abort();
				}

				// Closed here so a close failure reaches the catch; the finally block closes again
				// and ignores errors.
				fileOut.close();
				bufferedIn.close();
			}
			catch (Exception e)
			{
				// An exception after a stop request is logged as a stop and still ends as
				// INTERRUPTED_BY_USER; otherwise the download ends as INTERRUPTED_WITH_ERROR.
				if (httpGet != null)
					httpGet.abort();
				if (nStopRequested != 0)
				{
					bfgLog.v("bfgDownloadService", "download stopped for " + sURL);
				}
				else
				{
					bfgLog.v("bfgDownloadService", "error dowloading " + sURL + ": " + e.toString());
				}
			}
			finally
			{
				try { if (fileOut != null) fileOut.close(); } catch (Exception ex) {}
				try { if (bufferedIn != null) bufferedIn.close(); } catch (Exception ex) {}
			}

			if (nStopRequested != 0)
			{
				// The stop flag is cleared before the status is written so a later download of the
				// same url starts unstopped.
				mDownloadDb.setDownloadStopRequest(sURL, 0);
				mDownloadDb.setDownloadStatus(sURL, bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER);
			}
			else
			{
				mDownloadDb.setDownloadStatus(sURL, (bSuccess ? bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS : bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR));
			}

			// Sent after the final status is stored, so listeners that query on this broadcast see
			// the finished state.
			sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
		}
	}
}
