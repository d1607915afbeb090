/*
 * Concrete board-filter screen built on BoardsFilterActivity that wires up its layout, menu and
 * launch extras. onCreate reads the optional "filter" extra, runs the base onCreate with this
 * class's own notifier installed, and then inflates activity_feed_filter. Every setContentView
 * call fires onViewChanged, which binds the progress bar, token field and buttons and then calls
 * loadBoards. FeedFilterActivityBuilder launches the screen from a fragment and passes the current
 * selection as the "filter" extra.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.views.BoardsFilterTokenTextView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FeedFilterActivity_ extends BoardsFilterActivity
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> injectedObjects = new HashMap<Class<?>, Object>();

    /**
     * Copies the "filter" extra into initialFilter only when it is present, so a missing extra
     * keeps whatever value initialFilter already had.
     */
    private void readFilterExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("filter")) {
            initialFilter = extras.getString("filter");
        }
    }

    /**
     * The builder's context is the fragment's current activity.
     */
    public static FeedFilterActivityBuilder newFilterBuilder(androidx.fragment.app.Fragment mFragment) {
        return new FeedFilterActivityBuilder(mFragment);
    }

    private void injectFields(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has set to this activity's
        // own injector.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readFilterExtra();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's injector as the current notifier so that injectFields registers
        // with it, and restores the previous one afterwards. The filter extra is read before the
        // base onCreate, so initialFilter is already set while that runs.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        injectFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // Setting the layout last fires onViewChanged, which binds the views and loads the boards
        // after the base onCreate has finished.
        setContentView(R.layout.activity_feed_filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_feed_filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Apply commits the selection through applySelection, and the up button leaves through
        // returnFilter; any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_filter_apply:
                applySelection();
                return true;
            case android.R.id.home:
                returnFilter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Reads the filter extra again whenever the intent is replaced.
        readFilterExtra();
    }

    @Override
    public void onViewChanged(HasViews aViewFinder) {
        // A view missing from the layout comes back null. The click listeners are attached only
        // when their view exists, but loadBoards runs on every content-view change.
        progressBar = ((ProgressBar) aViewFinder.internalFindViewById(R.id.loading_indicator));
        boardsInput = ((BoardsFilterTokenTextView) aViewFinder.internalFindViewById(R.id.tokenTextView));
        imageButton = ((ImageButton) aViewFinder.internalFindViewById(R.id.select_boards_button));
        View view = aViewFinder.internalFindViewById(R.id.filter_clear_button);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedFilterActivity_.this.showBoardPicker();
                }
            });
        }
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedFilterActivity_.this.cancelSelection();
                }
            });
        }
        loadBoards();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    public static class FeedFilterActivityBuilder
        extends ActivityIntentBuilder<FeedFilterActivity_.FeedFilterActivityBuilder> {
        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public FeedFilterActivityBuilder(androidx.fragment.app.Fragment mFragment) {
            super(mFragment.getActivity(), FeedFilterActivity_.class);
            activity = mFragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent, lastOptions);
                }
            }

            return new PostActivityStarter(context);
        }

        /**
         * Stores the filter string under "filter", the key that readFilterExtra reads, and returns
         * the builder for chaining.
         */
        public FeedFilterActivity_.FeedFilterActivityBuilder selectedBoards(String filter) {
            return super.extra("filter", filter);
        }
    }

}
