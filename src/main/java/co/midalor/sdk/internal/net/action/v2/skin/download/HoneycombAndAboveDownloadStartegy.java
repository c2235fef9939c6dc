/*
 * Queues one skin download with the system DownloadManager each time startDownloading is called.
 * The constructor stores the context, URI and title, and startDownloading builds a request from
 * them and enqueues it. Roaming and network rules come from the "skin_preferences" shared
 * preferences. The request is tagged with the skin MIME type, which the download-result receiver
 * checks before unpacking. It is hidden from the Downloads UI but shows a notification while
 * running.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class HoneycombAndAboveDownloadStartegy extends DownloadStrategy {
    
    private Context context;
    private Uri uri;
    private String title;

    public HoneycombAndAboveDownloadStartegy(Context context, Uri uri, String title) {
        this.context = context;
        this.uri = uri;
        this.title = title;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void startDownloading() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(createDownloadRequest(context, uri, title));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private Request createDownloadRequest(Context context, Uri uri, String title) {
        Request request = new Request(uri);
        // Roaming is refused unless the preference has been set to true; an unset key reads as
        // false.
        request.setAllowedOverRoaming(context.getSharedPreferences("skin_preferences", Context.MODE_PRIVATE).getBoolean("download_skin_over_roaming_preferences_key", false));
        // Both the roaming and network settings are read from the same private preferences file.
        request.setAllowedNetworkTypes(getAllowedNetworkTypes(context.getSharedPreferences("skin_preferences", Context.MODE_PRIVATE)));
        request.setVisibleInDownloadsUi(false);
        // VISIBILITY_VISIBLE shows the notification only while the download is in progress.
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
        request.setDestinationUri(getDestinationUri(context, false));
        // This string must match the MIME type the result receiver compares against. If the two
        // differ, completed downloads are never unpacked.
        request.setMimeType("gg/skin/mime/type");
        // Without a title, a URI ending in "/skins/blue.zip" gets the title "blue.zip".
        if (!TextUtils.isEmpty(title)) {
            request.setTitle(title);
        } else {
            request.setTitle(uri.getLastPathSegment());
        }
        return request;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private int getAllowedNetworkTypes(SharedPreferences prefs) {
        // Builds a bitmask from two flags. Wi-Fi defaults to allowed and mobile defaults to
        // refused, so with no stored preferences the mask is NETWORK_WIFI alone. With both flags
        // true, it is NETWORK_WIFI | NETWORK_MOBILE.
        int allowedNetworkTypes = 0;
        allowedNetworkTypes |= prefs.getBoolean("download_skin_over_wifi_preferences_key", true) ? Request.NETWORK_WIFI : 0;
        allowedNetworkTypes |= prefs.getBoolean("download_skin_over_mobile_preferences_key", false) ? Request.NETWORK_MOBILE : 0;
        return allowedNetworkTypes;
    }
    
}
