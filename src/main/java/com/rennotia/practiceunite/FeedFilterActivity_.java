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

import a.l.a.d_2;

public final class FeedFilterActivity_ extends BoardsFilterActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

    private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();

    private final Map<Class<?>, Object> injectedObjects = new HashMap<Class<?>, Object>();

    private void readFilterExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("filter")) {
            filter = extras.getString("filter");
        }
    }

    public static FeedFilterActivityBuilder builder(d_2 mFragment) {
        return new FeedFilterActivityBuilder(mFragment);
    }

    private void injectFields(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
        readFilterExtra();
    }

    @Override
    public <T extends View> T l(int id) {
        return findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        i.a.a.d.c_2 previousInjector = i.a.a.d.c_2.c(injector);
        injectFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousInjector);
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
        injector.a(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        readFilterExtra();
    }

    @Override
    public void z(i.a.a.d.a_2 aViewFinder) {
        progressBar = ((ProgressBar) aViewFinder.l(R.id.loading_indicator));
        inputTextView = ((BoardsFilterTokenTextView) aViewFinder.l(R.id.tokenTextView));
        imageButton = ((ImageButton) aViewFinder.l(R.id.select_boards_button));
        View view = aViewFinder.l(R.id.filter_clear_button);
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
        injector.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.a(this);
    }

    public static class FeedFilterActivityBuilder
        extends i.a.a.c.a_2<FeedFilterActivity_.FeedFilterActivityBuilder> {
        private d_2 activity;
        private Fragment fragment;

        public FeedFilterActivityBuilder(d_2 mFragment) {
            super(mFragment.getLifecycleActivity(), FeedFilterActivity_.class);
            activity = mFragment;
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
            if (activity != null) {
                activity.startActivityForResult(b, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(b, requestCode, c);
            } else {
                if (a instanceof Activity) {
                    ActivityCompat.startActivityForResult((Activity) a, b, requestCode, c);
                } else {
                    a.startActivity(b, c);
                }
            }

            return new i.a.a.c.e_2(a);
        }

        public FeedFilterActivity_.FeedFilterActivityBuilder withFilter(String filter) {
            return super.c("filter", filter);
        }
    }

}
