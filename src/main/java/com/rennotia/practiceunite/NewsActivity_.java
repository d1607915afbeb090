/*
 * Shows a list of news items, with the layout set after the superclass onCreate. onViewChanged
 * then binds the progress bar and empty view, wires item clicks on the platform list to
 * onItemClick2 with the row position, and calls reloadNews. The toolbar home item closes the
 * screen. NewsIntentBuilder carries no extras, and this screen reads none from its Intent.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewsActivity_
    extends NewsListActivity
    implements HasViews, OnViewChangedListener
{
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by replaceNotifier is put back after super.onCreate, so injectionHelper is
        // installed only for the superclass create.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        // Registers the view listener while injectionHelper is installed; no extras are read.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which ends in reloadNews, so loading starts as
        // the screen is created.
        setContentView(R.layout.activity_news);
    }

    private void initialize(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public static NewsIntentBuilder intentBuilder(Context context) {
        return new NewsIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the layout is installed; each overload does the same, so any later layout
        // change rebinds the views and reloads the news.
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
        // Returns null for an id not in the layout, so the list wiring below is guarded.
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews provider) {
        this.progressBar = ( ProgressBar ) provider.internalFindViewById(R.id.progress);
        // emptyView is kept as a plain View, so any view type works under R.id.empty.
        this.emptyView = provider.internalFindViewById(R.id.empty);
        // The list is found under android.R.id.list and held as a raw AdapterView, so any
        // AdapterView subclass fits.
        final AdapterView list = (AdapterView) provider.internalFindViewById(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                    // Only the position is passed on; the row id and the clicked view are dropped.
                    onItemClick2(position);
                }
            });
        }
        // Runs after both fields and the click listener are set, so reloadNews sees the bound
        // views.
        reloadNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only android.R.id.home is handled, by closeScreen; every other item goes to the
        // superclass.
        switch (i){
            case android.R.id.home:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a Context constructor exists, so fragment and supportFragment stay null and
     * startForResult always starts from the context.
     */
    public static class NewsIntentBuilder
        extends ActivityIntentBuilder<NewsIntentBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public NewsIntentBuilder(Context context) {
            super(context, NewsActivity_.class);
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
                        // A non-Activity context cannot get a result, so requestCode is dropped on
                        // this path.
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }

            return new PostActivityStarter(this.context);
        }


    }
}
