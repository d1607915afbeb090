package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.NewsItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads newsId from the Intent, binds the WebView, and defers showNews and loadNews through b_2.d
 * and a_2.e.
 */
public final class NewsDetailsActivity_
    extends NewsDetailsActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injectionHelper = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by c is restored after super.onCreate, so injectionHelper is
        // installed only while the superclass runs.
        i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(this.injectionHelper);
        // newsId is read before super.onCreate, so the superclass sees it.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousNotifier);
        setContentView(R.layout.activity_news_details);
    }

    private void initialize(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
        readIntentExtras();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Without extras or the "newsId" key, newsId keeps its current value.
        if (extras != null
            && extras.containsKey("newsId")) {
            this.newsId = extras.getInt("newsId");
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The new Intent is re-read. A missing "newsId" keeps the old id.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static NewsDetailsIntentBuilder intentBuilder(Context context) {
        return new NewsDetailsIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        return findViewById(id);
    }

    @Override
    public void z(i.a.a.d.a_2 provider) {
        // loadNews starts only after webView is assigned, though it may still be null if the id is
        // missing.
        this.webView = ( WebView ) provider.l(R.id.webView);
        loadNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            close();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    void showNews(final NewsItem news) {
        // The superclass showNews does not run inline. It is wrapped in a Runnable and handed to
        // b_2.d with a delay of 0L.
        i.a.a.b_2.d("", new Runnable() {
            @Override
            public void run() {
                NewsDetailsActivity_.super.showNews(news);
            }
        }
        , 0L);
    }

    @Override
    void loadNews() {
        // The superclass loadNews is wrapped in g of an a_2.b_2 subclass and handed to a_2.e
        // instead of running inline.
        i.a.a.a_2.e(new i.a.a.a_2.b_2("", 0L, "") {
            @Override
            public void g() {
                try {
                    NewsDetailsActivity_.super.loadNews();
                }
                catch (Throwable exception) {
                    // Any Throwable is passed to the default uncaught handler for whichever thread
                    // runs g.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    public static class NewsDetailsIntentBuilder
        extends i.a.a.c.a_2<NewsDetailsIntentBuilder>
    {
        private Fragment fragment;
        private a.l.a.d_2 supportFragment;

        public NewsDetailsIntentBuilder(Context context) {
            super(context, NewsDetailsActivity_.class);
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
            // The support fragment wins over fragment, which wins over the context.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.b, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.b, requestCode, this.c);
                } else {
                    Context context = this.a;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.b, requestCode, this.c);
                    } else {
                        // A plain Context cannot return a result, so requestCode has no effect.
                        context.startActivity(this.b, this.c);
                    }
                }
            }

            return new i.a.a.c.e_2(this.a);
        }

        public NewsDetailsIntentBuilder newsId(int newsId) {
            return super.a("newsId", newsId);
        }
    }
}
