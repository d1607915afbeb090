package com.rennotia.practiceunite.misc.image;

import android.content.Context;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.util.LinkActions;

/**
 * Builds the option sets and configurations for the image loader. The placeholder option sets are
 * built on first use and then shared by every caller.
 */
public final class ImageOptions {
    private static b.e.a.b.c_2 cacheOnlyDisplayOptions;

    /**
     * Builds a fresh instance on every call, unlike the placeholder getters below.
     */
    public static b.e.a.b.c_2 loadingOptions() {
        b.e.a.b.c_2 builder = new b.e.a.b.c_2.b_2()
                .A(R.drawable.image_loading)
                .z(R.drawable.ic_attachment_placeholder)
                .u(true)
                .v(false)
                .x(true)
                .t();

        return builder;
    }

    public static b.e.a.b.c_2 cacheOnlyOptions() {
        // Built once and reused, so later calls get the same instance.
        if (ImageOptions.cacheOnlyDisplayOptions == null) {
            b.e.a.b.c_2 builder = new b.e.a.b.c_2.b_2()
                    .u(true)
                    .v(true)
                    .t();
            ImageOptions.cacheOnlyDisplayOptions = builder;
        }
        return cacheOnlyDisplayOptions;
    }

    public static b.e.a.b.e_2 imageLoaderConfig(Context context, boolean debug) {
        b.e.a.c.c_2.h(debug);

        // Every download goes through ApiImageDownloader, so requests carry the API headers. The
        // disk cache uses the storage dir, with the app cache dir as the reserve.
        b.e.a.b.e_2.b_2 builder = new b.e.a.b.e_2.b_2(context)
                .x(new ApiImageDownloader(context))
                .v(new b.e.a.a.a.b.b_2(TempFileManager.getStorageDir(context), context.getCacheDir()))
                .z();

        b.e.a.b.e_2 configuration = builder.t();
        return configuration;
    }

    private static b.e.a.b.c_2 groupOptions;

    public static b.e.a.b.c_2 groupPlaceholderOptions() {
        if (groupOptions == null) {
            groupOptions = new b.e.a.b.c_2.b_2()
                    .A(R.drawable.ic_group_placeholder_image)
                    .z(R.drawable.ic_group_placeholder_image)
                    .t();
        }

        return groupOptions;
    }

    public static b.e.a.b.c_2 exactlyOptions() {
        return new b.e.a.b.c_2.b_2()
                .y(b.e.a.b.j.d_2.EXACTLY)
                .u(true)
                .t();
    }

    public static b.e.a.b.c_2 stethoscopePlaceholderOptions() {
        if (stethoscopeOptions == null) {
            stethoscopeOptions = new b.e.a.b.c_2.b_2()
                    .A(R.drawable.ic_stethoscope_white_round)
                    .z(R.drawable.ic_stethoscope_white_round)
                    .t();
        }

        return stethoscopeOptions;
    }

    private static b.e.a.b.c_2 stethoscopeOptions;


    public static b.e.a.b.e_2 secureImageLoaderConfig(Context context, boolean debug) {
        b.e.a.c.c_2.h(debug);

        b.e.a.b.e_2.b_2 builder = new b.e.a.b.e_2.b_2(context);
        builder.u(attachmentPlaceholderOptions())
                .x(new ApiImageDownloader(context));

        // Only release builds decode through EncryptedImageDecoder and store into SecureDiskCache.
        // Other builds keep the loader's default decoder and cache.
        if (LinkActions.isReleaseBuild()) {
            builder.w(new EncryptedImageDecoder(debug))
                    .v(new SecureDiskCache(TempFileManager.getSecureDir(context), context.getCacheDir()));
        }

        return builder.t();
    }

    public static b.e.a.b.c_2 attachmentPlaceholderOptions() {
        if (attachmentOptions == null) {
            // The release-build check is read only on the first call and kept in the shared
            // instance.
            b.e.a.b.c_2.b_2 builder = new b.e.a.b.c_2.b_2()
                    .A(R.drawable.ic_attachment_placeholder)
                    .z(R.drawable.ic_attachment_placeholder)
                    .u(true)
                    .v(LinkActions.isReleaseBuild());

            attachmentOptions = builder.t();
        }

        return attachmentOptions;
    }

    private static b.e.a.b.c_2 attachmentOptions;

    public static b.e.a.b.c_2 selfiePlaceholderOptions() {
        if (selfieOptions == null) {
            b.e.a.b.c_2.b_2 builder = new b.e.a.b.c_2.b_2()
                    .A(R.drawable.ic_selfie_placeholder)
                    .z(R.drawable.ic_selfie_placeholder)
                    .u(true)
                    .v(true);

            selfieOptions = builder.t();
        }

        return selfieOptions;
    }

    private static b.e.a.b.c_2 selfieOptions;
}
