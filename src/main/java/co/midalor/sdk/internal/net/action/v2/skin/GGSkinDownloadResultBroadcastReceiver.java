/*
 * Hands finished skin downloads to RaveSkinUnzippingService. There are two sources: a custom
 * broadcast that carries the file path directly in its extras, and the system DownloadManager's
 * completion broadcast. For the system broadcast, the download id in the intent is used to ask
 * DownloadManager for the file's MIME type and URI. Only downloads tagged with the skin MIME type,
 * which the Honeycomb download strategy sets on its requests, are forwarded. Both routes end in
 * startFileUnpackingService.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.service.RaveSkinUnzippingService;

public class GGSkinDownloadResultBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = GGSkinDownloadResultBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE")) {
            // An empty or missing path is dropped silently, so no unpacking service is started.
            String filePath = intent.getExtras().getString("gg_skin_file_path_bundle_key");
            if (!TextUtils.isEmpty(filePath)) {
                startFileUnpackingService(context, filePath);
            }
		} else if (Build.VERSION.SDK_INT > 10 && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			String mimeType = getFileMimeType(context, getDownloadedFileId(intent));
            Uri filePath = getDownloadedFilePath(context, intent);
            // Both checks must pass. The URI is null when DownloadManager has no successfully
            // downloaded file for the id, and the MIME check skips downloads that were not queued
            // as skins.
            if(filePath != null && "gg/skin/mime/type".equals(mimeType)) {
                startFileUnpackingService(context, filePath.toString());
            }
		}
    }

    private void startFileUnpackingService(Context context, String filePath) {
        Intent unzippingServiceIntent = new Intent(context, RaveSkinUnzippingService.class);
        Bundle bundle = new Bundle();
        // The path goes under the same bundle key that onReceive reads from the custom broadcast,
        // so both routes deliver the path the same way.
        bundle.putString("gg_skin_file_path_bundle_key", filePath);
        unzippingServiceIntent.putExtras(bundle);
        context.startService(unzippingServiceIntent);
    }

    @TargetApi(11)
    public Uri getDownloadedFilePath(Context context, Intent intent) {
		Uri uriForDownloadedFile = null;
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// The download id defaults to 0 when the extra is absent, and it is looked up only for
			// the system completion action; any other action returns null.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			uriForDownloadedFile = downloadManager.getUriForDownloadedFile(downloadId);
		}
		return uriForDownloadedFile;
	}

    @TargetApi(11)
	public long getDownloadedFileId(Intent intent) {
		// Returns -1 when the intent carries no download id.
		return intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
	}

    @TargetApi(11)
	public String getFileMimeType(Context context, long id) {
        // Below API 11 this returns null, so the skin MIME check in onReceive fails and nothing is
        // unpacked.
        if(Build.VERSION.SDK_INT < 11) {
            return null;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		return downloadManager.getMimeTypeForDownloadedFile(id);
	}


}
