/*
 * Shows one news item chosen by the newsId extra, which is read before the superclass onCreate.
 * Setting the layout binds the WebView and calls loadNews. This class moves loadNews to a
 * background task and moves showNews to the main thread. So the loading work runs off the main
 * thread and the display step on it, wherever each is called from.
 */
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
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Reads newsId from the Intent, binds the WebView, and defers showNews and loadNews through UiThreadExecutor.runTask
 * and BackgroundExecutor.execute.
 */
public final class NewsDetailsActivity_
    extends NewsDetailsActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by replaceNotifier is restored after super.onCreate, so injectionHelper is
        // installed only while the superclass runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        // Runs while injectionHelper is installed, so the listener is registered there and newsId
        // is set before the superclass onCreate.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which fires onViewChanged and so starts loadNews.
        setContentView(R.layout.activity_news_details);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // newsId is only overwritten when the key is present; otherwise it keeps its current
        // value.
        if (extras != null
            && extras.containsKey("newsId")) {
            this.newsId = extras.getInt("newsId");
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Stores the new Intent first so readIntentExtras sees its newsId; the WebView is not
        // reloaded here.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    public static NewsDetailsIntentBuilder intentBuilder(Context context) {
        return new NewsDetailsIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the layout is in place; each overload does the same, so each layout
        // change rebinds the WebView and starts another load.
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        // Null if R.id.webView is absent; ClassCastException if that view is not a WebView.
        this.webView = ( WebView ) provider.internalFindViewById(R.id.webView);
        // loadNews returns at once since the work is queued, so onViewChanged does not wait for
        // the item.
        loadNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only android.R.id.home is handled here, by close; every other item goes to the
        // superclass.
        if (i == android.R.id.home) {
            close();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posting happens even when called on the main thread, so the item is shown after the current
     * message finishes, not before showNews returns.
     */
    @Override
    void showNews(final NewsItem news) {
        // The superclass showNews does not run inline. It is wrapped in a Runnable and handed to
        // UiThreadExecutor.runTask with a delay of 0L.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call reaches the superclass method from inside the anonymous
                // Runnable; an unqualified showNews would post this override again.
                NewsDetailsActivity_.super.showNews(news);
            }
        }
        , 0L);
    }

    @Override
    void loadNews() {
        // The superclass loadNews is wrapped in execute of a BackgroundExecutor.Task subclass and handed to BackgroundExecutor.execute
        // instead of running inline.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Same qualified super call as in showNews; calling loadNews here would queue
                    // another task instead of doing the work.
                    NewsDetailsActivity_.super.loadNews();
                }
                catch (Throwable exception) {
                    // Any Throwable is passed to the default uncaught handler for whichever thread
                    // runs execute.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    /**
     * Only a Context constructor exists, so both fragment fields stay null and startForResult
     * starts from the context.
     */
    public static class NewsDetailsIntentBuilder
        extends ActivityIntentBuilder<NewsDetailsIntentBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public NewsDetailsIntentBuilder(Context context) {
            super(context, NewsDetailsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.intent, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.intent, requestCode, this.lastOptions);
                    } else {
                        // requestCode is dropped here, since a non-Activity context cannot receive
                        // a result.
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(this.context);
        }

        /**
         * Writes the newsId key that readIntentExtras reads back into newsId.
         */
        public NewsDetailsIntentBuilder newsId(int newsId) {
            return super.extra("newsId", newsId);
        }
    }
}
