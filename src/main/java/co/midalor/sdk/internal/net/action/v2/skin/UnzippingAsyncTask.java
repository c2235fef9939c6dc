/*
 * Extracts each zip passed to execute into the target directory on a background thread, then hands
 * the files written to the listener, if one is set, on the main thread. A zip that fails midway
 * has its files deleted and adds nothing, while zips before and after it still count.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unzips a downloaded skin file into the skin directory off the main thread, then tells its listener which
 * files it wrote (none when the file could not be unzipped).
 */
public class UnzippingAsyncTask extends AsyncTask<File, Void, File[]> {

    private static final String TAG = UnzippingAsyncTask.class.getSimpleName();

    public interface OnUnzipFinishListener {
        void onUnzipFinish(File[] files);
    }

    private final File targetDirectory;
    private OnUnzipFinishListener listener;

    public UnzippingAsyncTask(Context context, File targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public void setOnUnzipFinishListener(OnUnzipFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected File[] doInBackground(File... zipFiles) {
        List<File> files = new ArrayList<File>();
        for (File zipFile : zipFiles) {
            List<File> written = new ArrayList<File>();
            try {
                unzip(zipFile, written);
                files.addAll(written);
            } catch (IOException e) {
                Log.e(TAG, "Could not unzip skin " + zipFile, e);
                for (File file : written) {
                    file.delete();
                }
            }
        }
        return files.toArray(new File[files.size()]);
    }

    private void unzip(File zipFile, List<File> files) throws IOException {
        // The trailing separator keeps a sibling such as /data/skin2 from passing as inside
        // /data/skin: entry "../skin2/a.png" resolves to /data/skin2/a.png, which does not start
        // with "/data/skin/", so the whole zip fails.
        String targetPath = targetDirectory.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(targetDirectory, entry.getName());
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("Skin entry outside the skin directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Added before copying so a file left half written by a failing copy is deleted
                // too; directories are not listed and stay behind.
                files.add(file);
                // copyToFile leaves the zip stream open, which the loop needs to read the next
                // entry.
                FileUtils.copyToFile(in, file);
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(File[] files) {
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onUnzipFinish(files);
        }
    }
}
