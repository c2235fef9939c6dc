package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Class for handling background downloads
 * <p>
 */
public class bfgDownload
{
	public static final int DOWNLOAD_STATUS_UNLISTED = -1;					///< not in download list
	public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;				///< download is in progress
	public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;			///< download completed successfully
	public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;		///< download interrupted by an error
	public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;		///< download interrupted by the game stopping the download

	private static Runnable sDownloadStatusChangeRunnable = null;
	
	/**
	 * Get the filesystem path downloaded data will be saved to
	 * <p>
	 * @return filesystem path for downloaded data
	 */
	public static String getLocalStoragePath()
	{
		String sStoragePath = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();

		// external storage requires API level 8
		if (Build.VERSION.SDK_INT >= 8)
		{
			try
			{
				String sState = Environment.getExternalStorageState();

				if (Environment.MEDIA_MOUNTED.equals(sState))
				{
					// mounted -- use the external path
					sStoragePath = bfgManager.getParentViewController().getExternalFilesDir(null).getAbsolutePath();
				}
			}
			catch (Exception e)
			{
				// falls through to local storage
				bfgLog.v("bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest");
			}
		}

		return sStoragePath;
	}

	/**
	 * Get approximate local data space free (in megabytes)
	 * <p>
	 * @return size in megabytes
	 */
	public static int getLocalStorageFreeMegabytes()
	{
		String sData = getLocalStoragePath();

		StatFs stat = new StatFs(sData);
		return (int)((long)stat.getAvailableBlocks() * stat.getBlockSize() / 1048576L);
	}

	/**
	 * Set a callback function to be notified when download status changes
	 * <p>
	 * @param downloadStatusChangeRunnable the runnable that should be notified
	 */
	public static void setDownloadStatusChangeCallback(Runnable downloadStatusChangeRunnable)
	{
		sDownloadStatusChangeRunnable = downloadStatusChangeRunnable;
	}

	/**
	 * Start a file download in the background
	 * <p>
	 * @param sUrl url of file to download
	 * @param sFilename path and filename to save file to
	 * @param bResume true to resume a previous download, false to restart
	 * @return true if the download was started
	 */
	public static boolean beginDownload(String sUrl, String sFilename, boolean bResume)
	{
		boolean bSuccess = false;

		String sDataUrl = bfgSettings.getString("data_url", null);
		if (sDataUrl == null || sDataUrl.equals(""))
		{
			bfgLog.v("bfgDownload", "error, data_url not set in bfgconfig.json; download not started");
		}
		else
		{
			String sComponent = "game";

			if (!sDataUrl.endsWith("/"))
			{
				sDataUrl += "/";
			}

			// append the game package name to base url
			String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

			bfgLog.v("bfgDownload", "game requests download of " + sFullUrl);

			bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManager.sharedInstance();
			bSuccess = managerInternal.beginDownload(sFullUrl, sFilename, bResume, sComponent);
		}

		return bSuccess;
	}

	/**
	 * Stop a currently active download
	 * <p>
	 * @param sUrl url of background download to stop
	 */
	public static void stopDownload(String sUrl)
	{
		String sDataUrl = bfgSettings.getString("data_url", null);
		if (sDataUrl != null && !sDataUrl.equals(""))
		{
			bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManager.sharedInstance();
			bfgDownloadDb downloadDb = managerInternal.getDownloadDb();

			if (!sDataUrl.endsWith("/"))
			{
				sDataUrl += "/";
			}

			// append the game package name to base url
			String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

			if (downloadDb != null)
			{
				bfgLog.v("bfgDownload", "request stop of " + sFullUrl);
				downloadDb.setDownloadStopRequest(sFullUrl, 1);
			}
		}
	}

	/**
	 * Get the filename used to save a previously downloaded file
	 * <p>
	 * @param sUrl url of background download
	 * @return string filename of local file
	 */
	public static String getDownloadFilename(String sUrl)
	{
		String sFilename = "";

		bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb downloadDb = managerInternal.getDownloadDb();
		if (downloadDb != null)
		{
			String sDataUrl = bfgSettings.getString("data_url", null);
			if (sDataUrl != null && !sDataUrl.equals(""))
			{
				if (!sDataUrl.endsWith("/"))
				{
					sDataUrl += "/";
				}

				// append the game package name to base url
				String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

				sFilename = downloadDb.getDownloadFilename(sFullUrl);
			}
		}

		return sFilename;
	}

	/**
	 * Get status of requested download
	 * <p>
	 * Download status may be one of  ::DOWNLOAD_STATUS_UNLISTED if the download is not in the download list, or one of
	 * ::DOWNLOAD_STATUS_IN_PROGRESS, ::DOWNLOAD_STATUS_COMPLETED_SUCCESS, ::DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR, or
	 * ::DOWNLOAD_STATUS_INTERRUPTED_BY_USER if the download is listed.
	 * <p>
	 * @param sUrl url of background download
	 * @return an integer equal to one of the ::bfgDownloadStatus values
	 */
	public static int getDownloadStatus(String sUrl)
	{
		int nStatus = DOWNLOAD_STATUS_UNLISTED;

		bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb downloadDb = managerInternal.getDownloadDb();
		if (downloadDb != null)
		{
			String sDataUrl = bfgSettings.getString("data_url", null);

			if (sDataUrl != null && !sDataUrl.equals(""))
			{
				if (!sDataUrl.endsWith("/"))
				{
					sDataUrl += "/";
				}

				// append the game package name to base url
				String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

				nStatus = downloadDb.getDownloadStatus(sFullUrl);
			}
		}

		return nStatus;
	}

	/**
	 * Get currently downloaded size in bytes
	 * <p>
	 * If download is in progress, this can be polled to get the updated download status.
	 * <p>
	 * @param sUrl url of background download
	 * @return size in bytes of downloaded data
	 */
	public static int getDownloadSize(String sUrl)
	{
		int nDownloadSize = 0;

		bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManager.sharedInstance();
		bfgDownloadDb downloadDb = managerInternal.getDownloadDb();
		if (downloadDb != null)
		{
			String sDataUrl = bfgSettings.getString("data_url", null);

			if (sDataUrl != null && !sDataUrl.equals(""))
			{
				if (!sDataUrl.endsWith("/"))
				{
					sDataUrl += "/";
				}

				// append the game package name to base url
				String sFullUrl = sDataUrl + getGamePackageName() + "/" + sUrl;

				nDownloadSize = downloadDb.getDownloadSize(sFullUrl);
			}
		}

		return nDownloadSize;
	}

	/* package protection */ static void downloadStatusChanged()
	{
		if (sDownloadStatusChangeRunnable != null)
		{
			bfgManager.postRunnable(sDownloadStatusChangeRunnable);
		}
	}
	
	private static String getGamePackageName() {
		String sGamePackageName = bfgSettings.getString("data_url_package", null);
		if (sGamePackageName == null || sGamePackageName.equals("")) {
			sGamePackageName = bfgManager.getParentViewController().getPackageName();
		}
		return sGamePackageName;
	}
}
