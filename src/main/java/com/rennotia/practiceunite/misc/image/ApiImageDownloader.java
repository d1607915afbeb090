/*
 * Image downloader for Universal Image Loader. The base class opens each HTTP connection, then
 * ServerApi adds its headers before the connection is returned for the request.
 */
package com.rennotia.practiceunite.misc.image;

import android.content.Context;

import com.rennotia.practiceunite.misc.ServerApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class ApiImageDownloader extends BaseImageDownloader {
    public ApiImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(imageUri, extra);
        ServerApi.setHttpHeaders(connection);
        return connection;
    }
}
