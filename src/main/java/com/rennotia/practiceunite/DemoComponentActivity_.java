/*
 * Extends SignatureFieldsActivity to bind its list view at runtime. onCreate makes this instance's
 * notifier current and registers the listener before the parent's onCreate runs; no intent extras
 * are read. Setting the content view triggers onViewChanged, which stores the list, routes item
 * clicks to onSelectionChanged and calls populateList. The nested builder starts this activity
 * from a Context.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class DemoComponentActivity_ extends SignatureFieldsActivity implements HasViews,OnViewChangedListener {

    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    /**
     * Only registers the listener with the current notifier; this screen takes nothing from the
     * intent or the saved state.
     */
    private void injectFromBundle(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }


    /**
     * Offers only a Context constructor; with an Activity context, startForResult delivers the
     * result to that activity.
     */
    public static class DemoComponentBuilder extends ActivityIntentBuilder<DemoComponentBuilder> {

        private Fragment fragment;

        public DemoComponentBuilder(Context context) {
            super(context, DemoComponentActivity_.class);
        }

        private androidx.fragment.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode){
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity)context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

    /**
    * Get the ActivityBuilder for creating Intents
    */
    public static DemoComponentBuilder createBuilder(Context context) {
        return new DemoComponentBuilder(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored right after the parent's onCreate, so only
        // registrations made in this window go to viewHelper.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Firing viewHelper here means list is bound and populated once the layout is in place.
        setContentView(R.layout.activity_demo_component);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        ListView view;
        view = viewFinder.internalFindViewById(R.id.mainList);
        // The field is set before the null check, so list is null if the layout lacks mainList.
        list = view;
        if (view != null) {
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Forwards only the clicked position to the parent.
                    DemoComponentActivity_.this.onSelectionChanged(i);
                }
            });
        }
        // Called even when the list was not found, so populateList must cope with a null list.
        DemoComponentActivity_.this.populateList();
    }



    @Override
    public void setContentView(View v) {
        super.setContentView(v);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View v, ViewGroup.LayoutParams lp) {
        super.setContentView(v,lp);
        viewHelper.notifyViewChanged(this);
    }
}
