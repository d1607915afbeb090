/*
 * Shows one locally stored news item as HTML in a WebView and, the first time it is opened,
 * confirms the view to the server and stamps read_at in the database. loadNews looks up newsId and
 * passes the item to showNews, which renders it and calls markRead when read_at is null.
 * markRead's asynchronous callback re-reads the item and saves the read time. A missing item or a
 * load error closes the screen from the main thread. loadNews relies on webView and newsId already
 * being set.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.NewsItem;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.j256.ormlite.dao.Dao;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class NewsDetailsActivity extends PracticeUniteActivity {
    WebView webView;

    int newsId;

    void close() {
        finish();
    }

    void showNews(final NewsItem item) {
        setTitle(item.title);
        // A null base URL is used; the item's text is interpreted as UTF-8 HTML.
        webView.loadDataWithBaseURL(null, item.text, "text/html", "UTF-8", null);

        // The WebView's current default size is passed as the fallback, so the size stays
        // unchanged when no FONT_SIZE preference exists.
        webView.getSettings().setDefaultFontSize(App.getIntPref("FONT_SIZE", webView.getSettings().getDefaultFontSize(),
                this));

        // A null read_at means the view was never confirmed, so an already-read item sends no
        // request.
        if (item.read_at == null) {
            markRead();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.saveBreadcrumb(getResources().getString(R.string.news_read), this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);// show back button
        }
    }

    /**
     * A failed request is only printed, leaving read_at null so the next opening tries again. On a
     * response with a body, the body is parsed by constructing a ServerResponse whose result is
     * discarded; any exception there skips the local update.
     */
    public void markRead() {
        AnalyticsUtil.logEvent("news_read");

        Call<ResponseBody> call = RetrofitFactory
                .createApi(ApiClient.class)
                .confirmNewsViewed(newsId, ServerApi.addCommonParams(null));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String jsonStr = response.body().string();
                        new ServerResponse(jsonStr);

                        Dao<NewsItem, Integer> newsDao = App
                                .getDatabaseHelper()
                                .getNewsItemDao();
                        // Reloads the row by newsId instead of reusing the item being shown, then
                        // writes only read_at as the current time.
                        NewsItem newsItem = newsDao.queryForId(newsId);
                        if (newsItem != null) {
                            newsItem.read_at = new Date();
                            App.getDatabaseHelper()
                                    .getNewsItemDao()
                                    .update(newsItem);
                        }
                    } catch (Exception e) {
                        App.reportError("NewsDetailsActivity", e, "Error in news " +
                                "confirm-read api response");
                    }
                }
            }
        });
    }

    void loadNews() {
        try {
            Dao<NewsItem, Integer> newsDao = getDatabaseHelper().getNewsItemDao();
            NewsItem newsItem = newsDao.queryForId(newsId);
            if (newsItem != null) {
                showNews(newsItem);
            } else {
                // The toast and finish are posted to the main looper, so they run on the UI thread
                // whichever thread loadNews was called from.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        App.showErrorToast("Error", App.getAppContext());
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            App.reportError("NewsDetailsActivity", e, "Error displaying news detail");
            // After an error the screen closes without its own toast; the error is only reported.
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
