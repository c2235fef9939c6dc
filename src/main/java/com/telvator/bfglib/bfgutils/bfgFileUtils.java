/*
 * Static helpers that read a file or stream into a string and copy one file to another. Failures
 * come back as a null string or a false result rather than an exception, except from
 * readStreamToString, which passes IOException to its caller.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class bfgFileUtils {

    public static String readFileToString(String filePath) {
        // Null when the file is missing, unreadable, or fails while being read.
        String fileContents = null;
        try {
            File file = new File(filePath);

            // Checking first avoids the common FileNotFoundException for absent files.
            if (file.exists() && file.canRead()) {
                // Open a stream to read the file and convert the results into
                // a string
                FileInputStream fin = new FileInputStream(file);

                try {
                    fileContents = readStreamToString(fin);
                } finally {
                    fin.close();
                }
            }
        } catch (IOException ex) {
            // No op. Common exception here is FileNotFoundException and just
            // means the file doesn't exist.
        }

        return fileContents;
    }

    /**
     * Decodes with the platform default charset and ends every line with "\n", including the last.
     * For example, "a\r\nb" becomes "a\nb\n" and an empty stream gives "". Closing the reader also
     * closes the stream that was passed in.
     */
    public static String readStreamToString(InputStream stream) throws IOException {
        String line = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder total = new StringBuilder();

        while ((line = reader.readLine()) != null) {
            total.append(line).append("\n");
        }

        reader.close();

        return total.toString();
    }

    public static boolean copyFile(String sourcePath, String destPath) {
        boolean success = false;

        try {
            File sourceFile = new File(sourcePath);

            // A missing or unreadable source returns false without touching the destination.
            if (sourceFile.exists() && sourceFile.canRead()) {
                File destFile = new File(destPath);

                // It's possible the destination folder hasn't been created
                // yet, so go ahead and do that
                File destFolder = destFile.getParentFile();
                if (destFolder != null && !destFolder.exists()) {
                    // Creates any missing parent directories before the output stream opens the
                    // file.
                    destFolder.mkdirs();
                }

                InputStream in = new FileInputStream(sourceFile);
                try {
                    OutputStream out = new FileOutputStream(destFile);
                    try {
                        int bytesReadCnt;
                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        byte[] buffer = new byte[4096];
                        while ((bytesReadCnt = in.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesReadCnt);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }

                // Reached only after every byte is written and both streams are closed.
                success = true;
            }
        } catch (FileNotFoundException fnfe1) {
            bfgLog.e("MidaLor", "File not found", fnfe1);
        } catch (Exception ex) {
            Log.e("MidaLor", "Unexpected error while copying file", ex);
        }

        return success;
    }
}
