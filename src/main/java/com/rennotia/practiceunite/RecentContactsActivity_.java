/*
 * Binds the recent-contacts screen to RecentContactsActivity. It reads the isCeoConnect flag from
 * the launching intent into isClinicianView and inflates activity_secure_text. It then looks up
 * the tab container and BottomBar, wires loadHistoryButton to loadHistory and calls
 * setupBottomTabs. The notifier swap in onCreate makes every setContentView call rebind views
 * through onViewChanged. IntentBuilder_ builds the launching intent and picks which component
 * starts it for a result.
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

import com.roughike.bottombar.BottomBar;

import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecentContactsActivity_ extends RecentContactsActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectableMap_ = new HashMap<>();

    /**
     * Builds an intent that targets this class rather than the parent, so the extras loading and
     * view binding here take effect.
     */
    public static IntentBuilder_ intent(Context context)
    {
        return new IntentBuilder_(context);
    }

    private void init_(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadExtras();
    }

    /**
     * Only a present isCeoConnect key overwrites isClinicianView; otherwise the field keeps its
     * value.
     */
    private void loadExtras()
    {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("isCeoConnect"))
        {
            isClinicianView = bundle.getBoolean("isCeoConnect");
        }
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
        // init_ precedes super.onCreate, so isClinicianView is already read when the parent's
        // onCreate runs, while view fields are bound only by the setContentView call below.
        init_(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(onviewchangednotifier);
        setContentView(R.layout.activity_secure_text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // The compose item calls openMdContacts and consumes the event; every other item falls
        // through to the parent.
        if (menuitem.getItemId() == R.id.menu_compose)
        {
            openMdContacts();
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    @Override
    public void setContentView(int i)
    {
        super.setContentView(i);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent intent)
    {
        super.setIntent(intent);
        loadExtras();
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        tabContainer = (ViewGroup)hasviews.internalFindViewById(R.id.fragment_container);
        bottomBar = (BottomBar)hasviews.internalFindViewById(R.id.bottomBar);
        // Kept local: this view is used only to attach loadHistory to its clicks.
        View view1 = hasviews.internalFindViewById(R.id.loadHistoryButton);
        if (view1 != null)
        {
            view1.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    RecentContactsActivity_.this.loadHistory();
                }
            });
        }
        // Called last so bottomBar and tabContainer are already bound; each new content view
        // re-runs tab setup.
        setupBottomTabs();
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
         * Picks the starter in order: support fragment, platform fragment, Activity context, then
         * plain context. On the plain-context path startActivity is used, so the request code i is
         * dropped and no result comes back.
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
            // Wraps the same launching context for follow-up calls after the start.
            return new PostActivityStarter(context);
        }

        public IntentBuilder_(Context context)
        {
            super(context, RecentContactsActivity_.class);
        }
    }

}
