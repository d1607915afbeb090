package com.rennotia.practiceunite.misc.image;

import java.io.ByteArrayInputStream;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.L;

public class SecureImageLoader extends ImageLoader { // wrapper.
    private static volatile SecureImageLoader instance;
    protected SecureImageLoader() { }
    /**
     * Lazily created singleton with double-checked locking. The volatile field keeps other threads
     * from seeing a half-built instance.
     */
    public static SecureImageLoader sharedInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new SecureImageLoader();
                }
            }
        }

        return instance;
    }

    /**
     * Stores the bytes in the secure disk cache under the given uri.
     * @param uri the key of the cached image
     * @param bytes the image data
     * @return true if it was cached successfully and false if otherwise.
     */
    public boolean cacheBytes(String uri, byte[] bytes) {
        // Writes only when the active disk cache is a SecureDiskCache, so the bytes are stored
        // encrypted. Otherwise, or on any exception, it returns false.
        if (getDiskCache() != null && getDiskCache() instanceof SecureDiskCache) {
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                return ((SecureDiskCache) getDiskCache()).save(uri, bis, null);
            } catch (Exception ex) {
                L.e(ex);
                return false;
            }
        }

        return false;
    }
}
