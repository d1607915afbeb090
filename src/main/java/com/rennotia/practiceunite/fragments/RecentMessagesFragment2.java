/*
 * Subclass of RecentMessagesFragment wired through the AndroidAnnotations view-notification API.
 * During onCreate, the builder's arguments are copied into ceoConnect, includeGroups and filterId.
 * onCreateView records the root view for internalFindViewById. onViewCreated triggers
 * onViewChanged, which binds the message list and hooks the load-history button to fetchPmHistory,
 * and onDestroyView drops the root view and list references.
 */
package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecentMessagesFragment2 extends RecentMessagesFragment implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> componentCache = new HashMap<>();
    private View rootView;

    /**
     * Returns a builder whose guestMode, patientMode and launchFlags calls store the arguments
     * that readArguments reads back.
     */
    public static RecentMessagesFragmentBuilder builder() {
        return new RecentMessagesFragmentBuilder();
    }

    private void inject(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each key is optional, and a missing key leaves the superclass's value for that
            // field. The key names differ from the fields: "isPatientFragment" sets includeGroups
            // and "forwardMessageId" sets filterId.
            if (arguments.containsKey("isCeoConnect")) {
                this.ceoConnect = arguments.getBoolean("isCeoConnect");
            }
            if (arguments.containsKey("isPatientFragment")) {
                this.includeGroups = arguments.getBoolean("isPatientFragment");
            }
            if (arguments.containsKey("forwardMessageId")) {
                this.filterId = arguments.getInt("forwardMessageId");
            }
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView or after onDestroyView, so lookups made then return no view.
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The arguments are read before super.onCreate, so the superclass already sees ceoConnect,
        // includeGroups and filterId. The value returned here is passed back to OnViewChangedNotifier.replaceNotifier once the
        // superclass is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        inject(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A non-null view from the superclass is used; the recent-messages layout is inflated only
        // when the superclass returns null.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        this.rootView = onCreateView;
        if (onCreateView != null) {
            return onCreateView;
        }
        View inflate = layoutInflater.inflate(R.layout.fragment_recent_messsages, viewGroup, false);
        this.rootView = inflate;
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // The list is the only widget kept in a field, so it is the only one cleared besides the
        // root view.
        this.recyclerView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super.onViewCreated, when rootView is already set, so the lookups in
        // onViewChanged can succeed.
        this.injector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.recyclerView = (RecyclerView) viewFinder.internalFindViewById(R.id.messages_list);
        View loadHistoryButton = viewFinder.internalFindViewById(R.id.loadHistoryButton);
        // The layout may lack the history button; in that case no click handler is attached.
        if (loadHistoryButton != null) {
            loadHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RecentMessagesFragment2.this.fetchPmHistory();
                }
            });
        }
    }

    public static class RecentMessagesFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<RecentMessagesFragmentBuilder, RecentMessagesFragment> {
        public RecentMessagesFragment build() {
            RecentMessagesFragment2 recentMessagesFragment2 = new RecentMessagesFragment2();
            recentMessagesFragment2.setArguments(this.args);
            return recentMessagesFragment2;
        }

        public RecentMessagesFragmentBuilder launchFlags(int forwardMessageId) {
            // Stored under "forwardMessageId", which readArguments copies into filterId.
            this.args.putInt("forwardMessageId", forwardMessageId);
            return this;
        }

        public RecentMessagesFragmentBuilder guestMode(boolean ceoConnect) {
            // Stored under "isCeoConnect", which readArguments copies into ceoConnect.
            this.args.putBoolean("isCeoConnect", ceoConnect);
            return this;
        }

        public RecentMessagesFragmentBuilder patientMode(boolean patientFragment) {
            // Stored under "isPatientFragment", which readArguments copies into includeGroups.
            this.args.putBoolean("isPatientFragment", patientFragment);
            return this;
        }
    }
}
