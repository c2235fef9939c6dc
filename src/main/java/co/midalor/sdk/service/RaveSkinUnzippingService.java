/*
 * Turns a skin file path passed in a start request into a filesystem file and unpacks it into the
 * default skin directory. A content URI is resolved through the MediaStore DATA column; any other
 * URI is used as a plain file path. If the file exists, the directory is emptied and an
 * UnzippingAsyncTask is started on it. Each request is stopped with its own startId: at once when
 * no usable file is found, or from the listener once unzipping finishes.
 */
package co.midalor.sdk.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.internal.Constants;
import co.midalor.sdk.internal.net.action.v2.skin.UnzippingAsyncTask;

import java.io.File;

/**
 * Service that handles unzipping and installation of downloaded skin file.
 */
public class RaveSkinUnzippingService extends Service {
    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each skin install request; this service might be started several times
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so every lookup here
        // tolerates null and stops the request.
        Bundle extras = intent != null ? intent.getExtras() : null;
        String skinFileExtra = extras != null ? extras.getString("gg_skin_file_path_bundle_key") : null;
        if (skinFileExtra == null) {
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }
        Uri skinFilePath = Uri.parse(skinFileExtra);
        // Stays empty if the content query yields no cursor, no row or no DATA column, which makes
        // the check below stop the request.
        String filePath = "";
        if (ContentResolver.SCHEME_CONTENT.equals(skinFilePath.getScheme())) {
            // Skin file path Uri contains content:/...
            String filePathColumn[] = {MediaStore.Images.Media.DATA};
            Cursor cursor = getBaseContext().getContentResolver().query(skinFilePath, filePathColumn, null, null
                    , null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (columnIndex >= 0) {
                            filePath = cursor.getString(columnIndex);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even if reading the column throws.
                    cursor.close();
                }
            }
        } else {
            // Skin file path Uri contains file:/...
            filePath = new File(skinFilePath.getPath()).getAbsolutePath();
        }
        // stopSelf(startId) only stops the service when startId is the most recent request, so a
        // request failing here does not cut short a later one still unzipping.
        if (!TextUtils.isEmpty(filePath)) {
            File skinFile = new File(filePath);
            if (skinFile.exists()) {
                unzipFile(skinFile, startId);
            } else {
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void unzipFile(final File downloadedSkin, int startId) {
        final File defaultTargetDirectory = getDefaultTargetDirectory();
        // Old skin contents are removed before the new archive is unpacked into the same
        // directory; listFiles returns null for a missing directory, which deleteFiles ignores.
        deleteFiles(defaultTargetDirectory.listFiles());
        final UnzippingAsyncTask task = new UnzippingAsyncTask(this, defaultTargetDirectory);
        // The startId travels with the listener so this request is stopped when unzipping finishes
        // rather than now.
        UnzippingAsyncTask.OnUnzipFinishListener listener = new MyOnUnzipListener(this, startId);
        task.setOnUnzipFinishListener(listener);
        task.execute(downloadedSkin);
    }

    private File getDefaultTargetDirectory() {
        File targetDirectory = new File(Constants.getSkinDefaultDirectoryPath(this));
        // mkdirs also creates any missing parent directories; the results of both calls are
        // ignored.
        targetDirectory.mkdirs();
        targetDirectory.mkdir();
        return targetDirectory;
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, because
     * File.delete fails on a non-empty directory. Failed deletes are ignored.
     */
    private static void deleteFiles(final File[] files) {
        if (files != null) {
            for (final File f : files) {
                if (f.isDirectory()) {
                    deleteFiles(f.listFiles());
                }
                f.delete();
            }
        }
    }

    private class MyOnUnzipListener implements UnzippingAsyncTask.OnUnzipFinishListener {

        private RaveSkinUnzippingService service;
        private int startId;

        public MyOnUnzipListener(RaveSkinUnzippingService service, int startId) {
            this.service = service;
            this.startId = startId;
        }

        @Override
        public void onUnzipFinish(File[] files) {
            if (service != null) {
                service.stopSelf(startId);
            }
            // tell the resources that they need to recheck on their paths they'll need to draw
            RaveAssetsContext.getInstance().resetCachedResources();
        }
    }
}
