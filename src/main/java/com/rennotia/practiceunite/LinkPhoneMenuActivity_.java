/*
 * Lists links for one hospital component and opens the one a user taps. The component id travels
 * as the "componentId" int extra: LinkPhoneMenuBuilder writes it, and loadComponentId reads it
 * during onCreate before the superclass is created and again on setIntent. Setting the layout
 * fires this activity's notifier. onViewChanged then wires the list's item clicks to openLink and
 * calls loadLinks. Callers get a builder from intent(context), chain componentId and launch from
 * it.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LinkPhoneMenuActivity_ extends LinkPhoneMenuActivity implements HasViews, OnViewChangedListener
{
    private final Map<Class<?>, Object> injectedObjects;
    private final OnViewChangedNotifier injector;


    public LinkPhoneMenuActivity_()
    {
        super();
        injector = new OnViewChangedNotifier();
        injectedObjects = new HashMap<Class<?>, Object>();
    }


    private void initInjection(final Bundle savedInstanceState)
    {
        // Register this activity for view-change callbacks.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so the superclass already sees the component id.
        loadComponentId();
    }


    /**
     * Without extras or the key, hospitalComponentId keeps its prior value; getInt reads the int
     * that the builder's componentId setter stored.
     */
    private void loadComponentId()
    {
        final Bundle extras = this.getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("componentId"))
            {
                this.hospitalComponentId = extras.getInt("componentId");
            }
        }
    }


    /**
     * For example, intent(ctx).componentId(7) stores 7 under "componentId", and the new screen's
     * loadComponentId copies it into hospitalComponentId.
     */
    public static LinkPhoneMenuActivity_.LinkPhoneMenuBuilder intent(final Context context)
    {
        return new LinkPhoneMenuActivity_.LinkPhoneMenuBuilder(context);
    }


    @Override public <T extends View> T internalFindViewById(final int id)
    {
        return (T) this.findViewById(id);
    }


    @Override public void onCreate(final Bundle savedInstanceState)
    {
        // Use this activity's notifier while the superclass is created, then restore the previous one.
        final OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
        // This call comes after the notifier is restored, yet the setContentView override fires
        // this.injector itself, so the list is still wired.
        this.setContentView(R.layout.activity_link_phone_menu);
    }


    @Override public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setIntent(final Intent newIntent)
    {
        super.setIntent(newIntent);
        // Only the id is refreshed; loadLinks does not run again from here.
        this.loadComponentId();
    }


    @Override public void onViewChanged(final HasViews hasViews)
    {
        // The list must use android.R.id.list. If the layout has none, no click handler is set,
        // but loadLinks still runs.
        final AdapterView listView = (AdapterView) hasViews.internalFindViewById(android.R.id.list);

        if (listView != null)
        {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // position is the zero-based row index in the adapter, so tapping the third
                    // row passes 2.
                    LinkPhoneMenuActivity_.this.openLink(position);
                }
            });
        }

        this.loadLinks();
    }


    @Override public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setContentView(final View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }


    public static class LinkPhoneMenuBuilder extends ActivityIntentBuilder<LinkPhoneMenuBuilder>
    {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;


        public LinkPhoneMenuBuilder(final Context context)
        {
            super(context, LinkPhoneMenuActivity_.class);
        }


        public LinkPhoneMenuActivity_.LinkPhoneMenuBuilder componentId(final int componentId)
        {
            // The key must match the one loadComponentId reads, character for character, or the id
            // never reaches the screen.
            return (LinkPhoneMenuBuilder) super.extra("componentId", componentId);
        }


        // Starts from the fragment if one was given, else from the context.
        @Override public PostActivityStarter startForResult(final int requestCode)
        {
            if (this.supportFragment != null)
            {
                this.supportFragment.startActivityForResult(intent, requestCode);
            }
            else if (this.fragment != null)
            {
                this.fragment.startActivityForResult(intent, requestCode, lastOptions);
            }
            else if (context instanceof Activity)
            {
                // ActivityCompat sends the result back to that Activity's onActivityResult, tagged
                // with requestCode.
                ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
            }
            else
            {
                // A plain startActivity returns no result, so requestCode has no effect on this
                // path.
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }
    }
}
