/*
 * Locates the app's private storage, secure and cache directories, clears the cache directory, and
 * classifies a byte buffer by its leading bytes. deleteTempFiles does its work on AsyncTask's
 * background executor, so it returns before any file is removed. detectFileType turns the first 12
 * bytes into spaced hex and matches fixed prefixes, returning "" when none match.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("unused")
public class TempFileManager {

    // delete the files in the temp (cache) directory
    public static void deleteTempFiles() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File directory = getTempDir(App.getAppContext());
                    // A missing cache directory is simply skipped.
                    if(!(directory.exists() && directory.isDirectory())) {
                        return;
                    }
                    // listFiles returns null on an I/O error; the loop then throws, and the catch
                    // below reports it.
                    File[] files = directory.listFiles();
                    for(File file: files) {
                        // Only direct entries are deleted; a non-empty subdirectory fails to
                        // delete and is just logged.
                        if(!file.delete()) {
                            Log.i("FileManager", "Unable to delete a temp file");
                        }
                    }
                } catch (Exception ex) {

                    App.reportError("FileManager", ex, "Error at deleteTempFiles");
                }
            }
        });
    }

    // read the first n bytes. tell us what it is
    @SuppressWarnings("StringConcatenationInLoop")
    public static String detectFileType(byte[] dataBytes) {

        try {

            int n = 12;
            InputStream inputStream = new ByteArrayInputStream(dataBytes);

            byte[] buffer = new byte[n];
            //noinspection unused
            int len = inputStream.read(buffer, 0, n);

            String hex = "";

            for (int i = 0; i < n; i++) {
                // %02X prints a negative byte as its unsigned value, e.g. (byte)0xFF gives "FF ",
                // so the prefixes compare against bytes as 00 to FF.
                hex += String.format("%02X ", buffer[i]);
            }

            hex = hex.toUpperCase();
            Log.i("FileManager", "Magic Number " + hex);

            // Checks run in order and the first match wins; e.g. FF D8 FF E0 … falls through the
            // first two checks and returns "pu_image".
            if (hex.startsWith("25 50 44 46")) {
                return "pu_pdf";
            }
            if (hex.startsWith("52 49 46 46")) {
                return "pu_audio";
            }
            if (hex.startsWith("89 50 4E 47 0D 0A 1A 0A") || hex.startsWith("FF D8 FF")) {

                return "pu_image";
            }
        } catch (IOException err) {
            Log.i("FileManager", "Exception reading data");
            err.printStackTrace();
        }
        return "";
    }

    public static File getStorageDir(Context context) {
        // Returns only a File under the app's files directory; the directory is not created here.
        return new File(context.getFilesDir(), "storage");
    }

    public static File getSecureDir(Context context) {
        return new File(context.getFilesDir(), "secure");
    }

    public static File getTempDir(Context context) {
        return context.getCacheDir();
    }
}
