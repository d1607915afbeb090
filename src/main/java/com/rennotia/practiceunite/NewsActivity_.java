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

/**
 * Binds NewsListActivity's progress and empty views, handles list clicks, and loads the news once
 * the views exist.
 */
public final class NewsActivity_
    extends NewsListActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injectionHelper = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by c is put back after super.onCreate, so injectionHelper is
        // installed only for the superclass create.
        i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(this.injectionHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousNotifier);
        // The layout is set after onCreate, so view binding and reloadNews run after the
        // superclass setup.
        setContentView(R.layout.activity_news);
    }

    private void initialize(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
    }

    public static NewsIntentBuilder intentBuilder(Context context) {
        return new NewsIntentBuilder(context);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super on each overload, so it follows every content change.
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
        this.progressBar = ( ProgressBar ) provider.l(R.id.progress);
        this.emptyView = provider.l(R.id.empty);
        // The list must use android.R.id.list. If it is missing, no click listener is attached,
        // but reloadNews still runs.
        final AdapterView list = (AdapterView) provider.l(android.R.id.list);
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                    // Only the position is passed on. The view and rowId are dropped.
                    onItemClick2(position);
                }
            });
        }
        // Runs after the views are bound, and again on each later setContentView.
        reloadNews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Only home is handled here, by closeScreen. Other items go to super.
        switch (i){
            case android.R.id.home:
                closeScreen();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NewsIntentBuilder
        extends i.a.a.c.a_2<NewsIntentBuilder>
    {
        private Fragment fragment;
        private a.l.a.d_2 supportFragment;

        public NewsIntentBuilder(Context context) {
            super(context, NewsActivity_.class);
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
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
                        // A plain Context cannot deliver a result, so requestCode is unused on
                        // this path.
                        context.startActivity(this.b, this.c);
                    }
                }
            }

            return new i.a.a.c.e_2(this.a);
        }


    }
}
