package com.rennotia.practiceunite.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;

import eu.davidea.fastscroller.FastScroller;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds views and reads arguments for PhysiciansListFragment2, which itself holds no view lookups
 * or argument parsing.
 */
public final class SecureTextFragment extends PhysiciansListFragment2 implements i.a.a.d.a_2, i.a.a.d.b_2
{
  private final i.a.a.d.c_2 onViewChangedNotifier_ = new i.a.a.d.c_2();

  private View contentView_;

  private final Map<Class<?>, Object> instancesByClass_ = new HashMap<>();

  @Override
  public <T extends View> T l(int id)
  {
    // Returns null before the view is created and after onDestroyView.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(onViewChangedNotifier_);
    // init_ runs before super.onCreate so the action type and flags are set before the parent uses
    // them. The previous notifier is restored afterwards.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    i.a.a.d.c_2.c(previousNotifier);
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static class Builder
  extends i.a.a.c.c_2<Builder, PhysiciansListFragment2>
  {

    @Override
    public PhysiciansListFragment2 b() {
      SecureTextFragment fragment_ = new SecureTextFragment();
      fragment_.setArguments(a);
      return fragment_;
    }

    public Builder setCeoConnect(boolean isCeoConnect) {
      a.putBoolean("isCeoConnect", isCeoConnect);
      return this;
    }

    public Builder setConsultDirectory(boolean isConsultDirectory) {
      a.putBoolean("isConsultDirectory", isConsultDirectory);
      return this;
    }

    public Builder setActionType(int actionType) {
      a.putInt("actionType", actionType);
      return this;
    }
  }

  private void init_(Bundle savedInstanceState) {
    i.a.a.d.c_2.b(this);
    readArguments();
  }

  private void readArguments() {
    Bundle args = getArguments();
    // Keys that are absent leave the field defaults of false and 0. Action type 0 matches none of
    // the parent's cases.
    if (args!= null) {
      if (args.containsKey("isCeoConnect")) {
        isCeoConnect = args.getBoolean("isCeoConnect");
      }
      if (args.containsKey("actionType")) {
        actionType = args.getInt("actionType");
      }
      if (args.containsKey("isConsultDirectory")) {
        isConsultDirectory = args.getBoolean("isConsultDirectory");
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A view from the superclass takes precedence. Only when it returns none is
    // fragment_secure_text inflated.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_secure_text, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    contentView_ = null;
    // The view references are cleared so the fragment keeps none of them once its view is
    // destroyed.
    this.recyclerView = null;
    this.fastScroller = null;
    this.filterIcon = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.a(this);
  }

  @Override
  public void z(i.a.a.d.a_2 hasViews) {
    recyclerView = ((RecyclerView) hasViews.l(R.id.feed_list));
    fastScroller = ((FastScroller) hasViews.l(R.id.fast_scroller));
    filterIcon = ((TextView) hasViews.l(R.id.filter_icon));
    {
      View view = hasViews.l(R.id.search_bar);
      // Listeners are attached only to views present in the layout.
      if (filterIcon!= null) {
        filterIcon.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            showFilterMenu();
          }
        }
        );
      }
      if (view!= null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            showFilterDialog();
          }
        }
        );
      }
    }
    // Runs last so recyclerView is already bound when the layout manager is set.
    setupRecyclerView();
  }

}
