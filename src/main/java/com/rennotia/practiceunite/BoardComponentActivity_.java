/*
 * Hosts a board component inside ContainerActivity. Extras for title, board id and whether new
 * posts are allowed are loaded into inherited fields before the base onCreate; then the board
 * layout is set, and the resulting view-change notification calls showContentFragment. The Up
 * button closes the screen through closeScreen. setIntent reloads the same extras, and the nested
 * builder writes them under the keys that loadExtras reads.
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

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class BoardComponentActivity_ extends ContainerActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier viewDelegate = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * Extras are read before registration here. Both steps finish before the base onCreate, so in
     * either order it sees the loaded title, contentId and addToStack.
     */
    private void injectAndLoadExtras(Bundle savedInstanceState) {
        loadExtras();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Keys map onto differently named fields: "boardId" fills contentId and "newPostsAllowed"
     * fills addToStack. A missing key leaves its field as it was.
     */
    private void loadExtras() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey("title")) {
                title = extras_.getString("title");
            }
            if (extras_.containsKey("boardId")) {
                contentId = extras_.getInt("boardId");
            }
            if (extras_.containsKey("newPostsAllowed")) {
                addToStack = extras_.getBoolean("newPostsAllowed");
            }
        }
    }

    public static BoardComponentIntentBuilder builder(Context context) {
        return new BoardComponentIntentBuilder(context);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in viewDelegate for the span of injection routes the static registration to
        // this instance. The previous notifier is restored before the layout is set.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(viewDelegate);
        injectAndLoadExtras(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        setContentView(R.layout.fragment_board_component);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow in the app bar. Returning true consumes the event so
        // the superclass does not handle it as well.
        if (item.getItemId() == android.R.id.home) {
            closeScreen();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        loadExtras();
    }

    /**
     * This runs after each setContentView overload, so showContentFragment is called again
     * whenever the content view is replaced.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        showContentFragment();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewDelegate.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewDelegate.notifyViewChanged(this);
    }

    public static class BoardComponentIntentBuilder extends ActivityIntentBuilder<BoardComponentIntentBuilder> {

        private androidx.fragment.app.Fragment activity;
        private Fragment fragment;

        public BoardComponentIntentBuilder(Context context) {
            super(context, BoardComponentActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (activity!= null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Written as an int, matching the getInt read of "boardId" in loadExtras.
         */
        public BoardComponentIntentBuilder withBoardId(int value) {
            return super.extra("boardId", value);
        }

        public BoardComponentIntentBuilder withNewPostsAllowed(boolean value) {
            return super.extra("newPostsAllowed", value);
        }

        public BoardComponentIntentBuilder withTitle(String value) {
            return super.extra("title", value);
        }
    }
}
