/*
 * Attaches the rooms screen to RoomsActivity. onCreate installs a per-instance notifier and
 * inflates activity_rooms. The resulting onViewChanged binds roomsListView, routes item taps to
 * showStatusDialog with the tapped position, then calls setupList. No intent extras are read here.
 * The options menu comes from the activity_rooms menu resource, and IntentBuilder_ starts this
 * class for a result through a fragment or the launching context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoomsActivity_ extends RoomsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    public static IntentBuilder_ intentBuilder(Context context)
    {
        return new IntentBuilder_(context);
    }

    private void init_(Bundle bundle)
    {
        // Only registers the listener, since this screen reads no extras; it must still run while
        // the instance notifier is installed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int i)
    {
        return findViewById(i);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // View-change notifications raised during initialization go to this activity's notifier
        OnViewChangedNotifier onviewchangednotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        // Triggers onViewChanged via the overridden setContentView, which is when roomList gets
        // its value.
        setContentView(R.layout.activity_rooms);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items from activity_rooms are added before the parent's onCreateOptionsMenu sees the
        // menu.
        getMenuInflater().inflate(R.menu.activity_rooms, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        roomList = (ListView)hasviews.internalFindViewById(R.id.roomsListView);
        if (roomList != null)
        {
            roomList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
            {

                @Override
                public void onItemClick(AdapterView adapterview, View view, int i, long l)
                {
                    // Passes the list position i; the row id l is not used.
                    RoomsActivity_.this.showStatusDialog(i);
                }

            });
        }
        // setupList runs after the click listener is attached, and again on each later content
        // change.
        setupList();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }


    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        /**
         * Dispatch order: support fragment, platform fragment, Activity context, plain context;
         * only the last path ignores the request code.
         */
        @Override
        public PostActivityStarter startForResult(int i)
        {
            if (supportFragment != null)
            {
                supportFragment.startActivityForResult(intent, i);
            } else
            if (fragment != null)
            {
                fragment.startActivityForResult(intent, i, lastOptions);
            } else
            if (context instanceof Activity)
            {
                ActivityCompat.startActivityForResult((Activity)context, intent, i, lastOptions);
            } else
            {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Context context)
        {
            super(context, RoomsActivity_.class);
        }
    }

}
