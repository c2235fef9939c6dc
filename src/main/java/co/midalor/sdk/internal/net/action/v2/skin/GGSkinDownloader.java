/*
 * Picks a download strategy for a skin archive URI and starts it at once. The
 * DownloadManager-based strategy is used when the API level, the URI scheme and the external
 * storage state all allow it. Otherwise the fallback strategy is used, which receives no title.
 * The storage check compares the current external storage state against a fixed list of acceptable
 * states.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import co.midalor.sdk.internal.net.action.v2.skin.download.BeforeHoneycombDownloadStrategy;
import co.midalor.sdk.internal.net.action.v2.skin.download.DownloadStrategy;
import co.midalor.sdk.internal.net.action.v2.skin.download.HoneycombAndAboveDownloadStartegy;

public class GGSkinDownloader {
    
    /**
     * MEDIA_CHECKING is listed, so storage that is still being checked counts as available, not
     * only fully mounted storage.
     */
    private static String[] goodExternalStorageStates;

    static {
        goodExternalStorageStates = new String[] {
                Environment.MEDIA_CHECKING,
                Environment.MEDIA_MOUNTED
        };
    }


    public void downloadSkin(Context context, Uri uri) {
        // With a null title, the Honeycomb strategy falls back to the URI's last path segment as
        // the title.
        downloadSkin(context, uri, null);
    }

    public void downloadSkin(Context context, Uri uri, String title) {
        DownloadStrategy downloadStrategy;
        // Worked cases: API 12 with an https URI uses the fallback. API 14 with https and mounted
        // storage uses DownloadManager. API 12 with an http URI and mounted storage uses
        // DownloadManager. Any API below 11, or storage in neither listed state, uses the
        // fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                && (!"https".equals(uri.getScheme())
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && isExternalStorageAvaliable()) {
            downloadStrategy = new HoneycombAndAboveDownloadStartegy(context, uri, title);
        } else {
            downloadStrategy = new BeforeHoneycombDownloadStrategy(context, uri);
        }
        downloadStrategy.startDownloading();
    }
    
    private boolean isExternalStorageAvaliable() {
        boolean isAvaliable = false;
        String externalStorageState = Environment.getExternalStorageState();
        // Returns true as soon as the current state equals any listed state.
        for (String storageState : goodExternalStorageStates) {
            if (storageState.equals(externalStorageState)) {
                isAvaliable = true;
                break;
            }
        }
        return isAvaliable;
    }
}
