/*
 * Disk cache that stores the images it saves encrypted with AesCrypto, used by the secure loader
 * configuration. Bitmaps are compressed through an encrypting output stream. Downloaded streams
 * are encrypted as they are read and handed to the unchanged parent save. Both saves log errors
 * and return false instead of throwing.
 */
package com.rennotia.practiceunite.misc.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.rennotia.practiceunite.model.AesCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.utils.IoUtils;

public class SecureDiskCache extends UnlimitedDiskCache {
    public SecureDiskCache(File cacheDir, File reserveCacheDir) {
        super(cacheDir, reserveCacheDir);
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        try {
        File imageFile = getFile(imageUri);
        // Writing to a .tmp file and then renaming it keeps a half-written file from ever sitting
        // under the final name; any failure deletes the temp file.
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        CipherOutputStream os = new CipherOutputStream(new FileOutputStream(tmpFile), AesCrypto.newEncryptCipher());
        boolean savedSuccessfully;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
        } catch (Throwable t) {
            IoUtils.closeSilently(os);
            tmpFile.delete();
            throw t;
        }
        IoUtils.closeSilently(os);
        if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
            savedSuccessfully = false;
        }
        if (!savedSuccessfully) {
            tmpFile.delete();
        }
        // The bitmap is recycled after saving, so callers must not use it afterwards.
        bitmap.recycle();
        return savedSuccessfully;
        } catch (Exception ex) {
            Log.e("SecureDiskCache", String.valueOf(ex.getMessage()));
        }

        return false;
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        try {
            // Because encryption happens on the read side, the parent writes ciphertext to the
            // file without knowing about the cipher.
            CipherInputStream cis = new CipherInputStream(imageStream, AesCrypto.newEncryptCipher());
            return super.save(imageUri, cis, listener);
        } catch (Exception ex) {
            Log.e("SecureDiskCache", String.valueOf(ex.getMessage()));
        }

        return false;
    }
}
