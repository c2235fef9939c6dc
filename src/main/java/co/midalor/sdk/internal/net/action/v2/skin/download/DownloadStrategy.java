package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * One way of downloading a skin file; GGSkinDownloader picks the strategy that suits the device.
 */
public abstract class DownloadStrategy {

    public abstract void startDownloading();

    /**
     * Where the skin file is saved: the app's external files folder (which the platform DownloadManager can write),
     * or its internal files folder when the download runs in the app itself.
     */
    protected Uri getDestinationUri(Context context, boolean internalStorage) {
        File directory = internalStorage ? context.getFilesDir() : context.getExternalFilesDir(null);
        return Uri.fromFile(new File(directory, "gg_skin.zip"));
    }
}
