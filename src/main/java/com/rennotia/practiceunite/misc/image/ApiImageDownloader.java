package com.rennotia.practiceunite.misc.image;

import android.content.Context;

import com.rennotia.practiceunite.misc.ServerApi;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Opens connections as the base class does, then adds the headers from ServerApi.setHttpHeaders.
 */
public class ApiImageDownloader extends b.e.a.b.m.a_2 {
    public ApiImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection b(String imageUri, Object extra) throws IOException {
        HttpURLConnection connection = super.b(imageUri, extra);
        ServerApi.setHttpHeaders(connection);
        return connection;
    }
}
