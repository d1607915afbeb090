/*
 * Shows news items that NewsLoader loads through the LoaderManager under id 0. The first result
 * creates the NewsAdapter. Later results replace its items, rebuild its sections and refresh the
 * list. onResume reloads unless a load is already running, and reloadNews always reloads. Tapping
 * an item opens its details by id.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rennotia.practiceunite.loader.NewsLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.NewsItem;

import java.util.List;

public class NewsListActivity extends PUListActivity
        implements LoaderManager.LoaderCallbacks<List<NewsItem>> {

    ProgressBar progressBar;

    View emptyView;

    NewsAdapter adapter;

    @Override
    public void onLoaderReset(Loader<List<NewsItem>> loader) {
        // Drops the adapter's items when the loader resets so it keeps no old list.
        if (adapter != null) adapter.items = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        App.saveBreadcrumb(getResources().getString(R.string.news), this);
    }

    @Override
    public Loader<List<NewsItem>> onCreateLoader(int id, Bundle args) {
        return new NewsLoader(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips a restart while a load is running, so resuming does not start a second load.
        if (!getSupportLoaderManager().hasRunningLoaders())
            getSupportLoaderManager().restartLoader(0, null, this);
    }

    void closeScreen() {
        finish();
    }

    public void onItemClick2(int position) {
        final NewsItem item = (NewsItem) getListAdapter().getItem(position);

        NewsDetailsActivity_.intentBuilder(this).newsId(item.id).start();
    }

    public void reloadNews() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<NewsItem>> loader, List<NewsItem> items) {
        if (adapter == null)
            setListAdapter(adapter = new NewsAdapter(this, R.layout.recent_contacts_list_item, items));
        else {
            adapter.items = items;
            adapter.buildSections(items);
            adapter.notifyDataSetChanged();
        }

        // Set only after a load finishes, so the empty view does not appear while the progress bar
        // is still showing.
        getListView().setEmptyView(emptyView);
        getListView().setFastScrollEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
