/*
 * Builds the display options and loader configurations for Universal Image Loader. Most option
 * sets are built on the first call and kept in static fields, so later calls return the same
 * object; loadingOptions and exactlyOptions build a new one each time. There are two
 * configurations. The plain one has an unlimited disk cache in app storage. The secure one adds a
 * disk cache and decoder that encrypt and decrypt image bytes, in release builds only. Both send
 * downloads through ApiImageDownloader, so requests carry the server headers.
 */
package com.rennotia.practiceunite.misc.image;

import android.content.Context;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.util.LinkActions;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;

public final class ImageOptions {
    private static DisplayImageOptions cacheOnlyDisplayOptions;

    public static DisplayImageOptions loadingOptions() {
        // Shows a loading image while loading and the attachment placeholder on failure; keeps
        // images in memory only and rotates them per EXIF data.
        DisplayImageOptions builder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_loading)
                .showImageOnFail(R.drawable.ic_attachment_placeholder)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();

        return builder;
    }

    /**
     * No placeholders; images are cached both in memory and on disk.
     */
    public static DisplayImageOptions cacheOnlyOptions() {
        if (ImageOptions.cacheOnlyDisplayOptions == null) {
            DisplayImageOptions builder = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageOptions.cacheOnlyDisplayOptions = builder;
        }
        return cacheOnlyDisplayOptions;
    }

    public static ImageLoaderConfiguration imageLoaderConfig(Context context, boolean debug) {
        // Sets the library-wide logging switch; the builder call below adds the configuration's
        // own debug logging.
        L.writeDebugLogs(debug);

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new ApiImageDownloader(context))
                .diskCache(new UnlimitedDiskCache(TempFileManager.getStorageDir(context), context.getCacheDir()));
        if (debug) {
            builder.writeDebugLogs();
        }

        ImageLoaderConfiguration configuration = builder.build();
        return configuration;
    }

    private static DisplayImageOptions groupOptions;

    public static DisplayImageOptions groupPlaceholderOptions() {
        if (groupOptions == null) {
            groupOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_group_placeholder_image)
                    .showImageOnFail(R.drawable.ic_group_placeholder_image)
                    .build();
        }

        return groupOptions;
    }

    public static DisplayImageOptions exactlyOptions() {
        // Scales to exactly the target size and caches in memory; a new instance is built on every
        // call.
        return new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true)
                .build();
    }

    public static DisplayImageOptions stethoscopePlaceholderOptions() {
        if (stethoscopeOptions == null) {
            stethoscopeOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_stethoscope_white_round)
                    .showImageOnFail(R.drawable.ic_stethoscope_white_round)
                    .build();
        }

        return stethoscopeOptions;
    }

    private static DisplayImageOptions stethoscopeOptions;


    public static ImageLoaderConfiguration secureImageLoaderConfig(Context context, boolean debug) {
        L.writeDebugLogs(debug);

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // Attachment placeholders become the default for any display call that passes no options
        // of its own.
        builder.defaultDisplayImageOptions(attachmentPlaceholderOptions())
                .imageDownloader(new ApiImageDownloader(context));

        // The decoder and cache must stay switched together. A SecureDiskCache without
        // EncryptedImageDecoder would hand ciphertext to the plain decoder. Non-release builds
        // keep the library's default decoder and disk cache.
        if (LinkActions.isReleaseBuild()) {
            builder.imageDecoder(new EncryptedImageDecoder(debug))
                    .diskCache(new SecureDiskCache(TempFileManager.getSecureDir(context), context.getCacheDir()));
        }

        return builder.build();
    }

    public static DisplayImageOptions attachmentPlaceholderOptions() {
        if (attachmentOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_attachment_placeholder)
                    .showImageOnFail(R.drawable.ic_attachment_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(LinkActions.isReleaseBuild());

            attachmentOptions = builder.build();
        }

        return attachmentOptions;
    }

    private static DisplayImageOptions attachmentOptions;

    /**
     * Unlike attachments, selfies cache on disk whatever the build type.
     */
    public static DisplayImageOptions selfiePlaceholderOptions() {
        if (selfieOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_selfie_placeholder)
                    .showImageOnFail(R.drawable.ic_selfie_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true);

            selfieOptions = builder.build();
        }

        return selfieOptions;
    }

    private static DisplayImageOptions selfieOptions;
}
