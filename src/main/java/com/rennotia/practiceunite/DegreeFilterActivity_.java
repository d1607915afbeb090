/*
 * Extends DegreeFilterActivity to inject its state and views. onCreate makes this instance's
 * notifier current, registers the listener and reads the serialized "filter" extra into the
 * parent's filter before the parent's onCreate runs. setContentView then triggers onViewChanged,
 * which hooks item clicks on the standard list to onDegreeClicked and calls setupList. The clear
 * menu item resets the filter through clearFilter.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rennotia.practiceunite.model.PhysicianOptions;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Map;

public final class DegreeFilterActivity_ extends DegreeFilterActivity implements HasViews,OnViewChangedListener {

    private final OnViewChangedNotifier viewHelper = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> injectedObjects = new HashMap<>();

    private void injectFromBundle(Bundle state) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readExtras();
    }

    /**
     * Leaves filter unchanged when there are no extras or no "filter" key.
     */
    private void readExtras(){
       Bundle extras = getIntent().getExtras();
       if (extras != null){
            if (extras.containsKey("filter")){
                // The cast expects a PhysicianOptions under this key; any other serializable type
                // stored there throws ClassCastException.
                filter = (PhysicianOptions) extras.getSerializable("filter");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras must be read before super.onCreate so the parent starts with the incoming filter.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewHelper);
        injectFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        setContentView(R.layout.simple_list);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only menu_clear is handled here; every other item, including home, goes to super.
        if(id == R.id.menu_clear){
            clearFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        viewHelper.notifyViewChanged(this);
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading after the intent is replaced keeps filter in step with the newest intent.
        super.setIntent(newIntent);
        readExtras();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        AdapterView<?> view;
        // Uses the platform list id, so the simple_list layout must contain a view with
        // android.R.id.list for clicks to be wired.
        view = viewFinder.internalFindViewById(android.R.id.list);
        if (view != null) {
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Passes only the adapter position; the row view and row id are ignored.
                    DegreeFilterActivity_.this.onDegreeClicked(i);
                }
            });
        }
        // Runs even when no list view was found, after the click listener is in place.
        setupList();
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
