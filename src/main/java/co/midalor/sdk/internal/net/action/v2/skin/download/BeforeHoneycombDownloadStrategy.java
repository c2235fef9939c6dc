/*
 * Downloads the skin archive over plain HTTP on a background thread into the app's internal files
 * folder, then broadcasts the saved file's absolute path, limited to the app's own package.
 * startDownloading runs the thread, and download does the GET and the copy. download reports
 * success as a boolean, so the thread either broadcasts the path or deletes the partly written
 * file.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the skin file in the app itself, where the platform DownloadManager can't be used, into internal
 * storage, then tells GGSkinDownloadResultBroadcastReceiver where the file is.
 */
public class BeforeHoneycombDownloadStrategy extends DownloadStrategy {

    private static final String TAG = BeforeHoneycombDownloadStrategy.class.getSimpleName();

    private Context context;
    private Uri uri;

    public BeforeHoneycombDownloadStrategy(Context context, Uri uri) {
        // The application context is kept so that the thread started later holds no activity.
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    public void startDownloading() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passing true selects getFilesDir(), so every download writes the same
                // gg_skin.zip in internal storage and replaces the previous one.
                File file = new File(getDestinationUri(context, true).getPath());
                if (download(file)) {
                    Intent intent = new Intent("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");
                    // setPackage limits delivery of the broadcast to receivers inside this app.
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("gg_skin_file_path_bundle_key", file.getAbsolutePath());
                    context.sendBroadcast(intent);
                } else {
                    // Removes whatever was written before the failure, so no broken archive is
                    // left at the path.
                    file.delete();
                }
            }
        }, TAG).start();
    }

    private boolean download(File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Any status other than 200 counts as a failure, and the response body is then not
            // read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Skin download of " + uri + " failed: HTTP " + connection.getResponseCode());
                return false;
            }
            FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Skin download of " + uri + " failed", e);
            return false;
        } finally {
            // This runs on every path (success, refusal or exception), so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
