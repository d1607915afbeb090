/*
 * Turns camera output into JPEG files in the app's temp directory, sized by integer resources.
 * Bitmap inputs are scaled to an exact width and height and then written. JPEG byte inputs are
 * decoded within maximum dimensions and written, and the method returns null when decoding yields
 * nothing. Full-size images use quality 100 and thumbnails use quality 60; each file gets a fresh
 * name from File.createTempFile, with the current date text as suffix.
 */
package com.rennotia.practiceunite.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.otaliastudios.cameraview.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Utility methods for selfie image manipulation and file creation
 */

public class ImageFileUtils {
    /**
     * createScaledBitmap stretches the image to exactly the configured width and height, so a
     * source with a different aspect ratio is distorted.
     */
    public static File createCaptureFile(Bitmap bitmap) throws Exception {
        Resources res = App.getAppContext().getResources();

        // Scale the bitmap to the maximum size
        bitmap = Bitmap.createScaledBitmap(
                bitmap,
                res.getInteger(R.integer.camera_capture_max_width),
                res.getInteger(R.integer.camera_capture_max_height),
                true);

        // Save the image to a local file
        File out = File.createTempFile("selfie-image", new Date().toString(),
                TempFileManager.getTempDir(App.getAppContext()));

        FileOutputStream fos = new FileOutputStream(out);
        // Quality 100 keeps the full capture as close to the scaled bitmap as JPEG allows.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        return out;
    }

    // Image capture thumb file creation
    public static File createThumbFile(byte[] jpeg) throws Exception {
        Resources res = App.getAppContext().getResources();

        // Save small preview thumb file
        Bitmap previewBitmap =
                CameraUtils.decodeBitmap(
                        jpeg,
                        res.getInteger(R.integer.thumb_image_max_width),
                        res.getInteger(R.integer.thumb_image_max_height));

        // A null decode means the bytes could not be turned into a bitmap. No file is created, and
        // callers must handle the null result.
        if (previewBitmap == null) {
            return null;
        }

        File previewFile = File.createTempFile("thumb-image", new Date().toString(),
                TempFileManager.getTempDir(App.getAppContext()));

        FileOutputStream fpos = new FileOutputStream(previewFile);
        // Quality 60 gives a smaller preview file at the cost of fidelity.
        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fpos);
        fpos.close();

        return previewFile;
    }

    /**
     * Same steps as createCaptureFile, but with the selfie dimension resources and quality 60.
     */
    public static File createSelfieThumbFile(Bitmap bitmap) throws Exception {
        Resources res = App.getAppContext().getResources();

        // Scale the bitmap to the maximum size
        bitmap = Bitmap.createScaledBitmap(
                bitmap,
                res.getInteger(R.integer.selfie_max_width),
                res.getInteger(R.integer.selfie_max_height),
                true);

        // Save the image to a local file
        File out = File.createTempFile("selfie-thumb", new Date().toString(),
                TempFileManager.getTempDir(App.getAppContext()));

        FileOutputStream fos = new FileOutputStream(out);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
        fos.close();

        return out;
    }


    public static File createFullImageFile(byte[] jpeg) throws Exception {
        Resources res = App.getAppContext().getResources();

        // Decode the image at the maximum capture size
        Bitmap previewBitmap =
                CameraUtils.decodeBitmap(
                        jpeg,
                        res.getInteger(R.integer.camera_capture_max_width),
                        res.getInteger(R.integer.camera_capture_max_height));

        // As in createThumbFile, a failed decode returns null before any temp file exists.
        if (previewBitmap == null) {
            return null;
        }

        File fullFile = File.createTempFile("full-image", new Date().toString(),
                TempFileManager.getTempDir(App.getAppContext()));

        FileOutputStream fpos = new FileOutputStream(fullFile);
        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fpos);
        fpos.close();

        return fullFile;
    }
}
