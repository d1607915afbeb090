package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import a.l.a.d_2;

public final class FeedbackActivity_ extends FeedbackActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2 {

    private final i.a.a.d.c_2 injector = new i.a.a.d.c_2();

    private final Map<Class<?>, Object> injectedObjects = new HashMap<Class<?>, Object>();

    private void injectFields(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
    }

    public static FeedbackActivityBuilder builder(Context context) {
        return new FeedbackActivityBuilder(context);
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
        setContentView(R.layout.activity_feedback);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.a(this);
    }

    @Override
    public void z(i.a.a.d.a_2 aViewFinder) {
        recyclerView = ((RecyclerView) aViewFinder.l(R.id.feedback_views));
        emptyView = ((ViewGroup) aViewFinder.l(R.id.empty));
        setupRecyclerView();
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

    public static class FeedbackActivityBuilder
        extends i.a.a.c.a_2<FeedbackActivity_.FeedbackActivityBuilder> {
        private d_2 activity;
        private Fragment fragment;

        public FeedbackActivityBuilder(Context context) {
            super(context, FeedbackActivity_.class);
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
    }

}
