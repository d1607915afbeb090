/*
 * Extends OnCallActivity2 for a single on-call category screen, adding intent parsing, a database
 * helper, view binding and thread dispatch for three of the parent's methods. Before the parent
 * onCreate runs, init_ reads the serialized category extra and opens the ORMLite helper to build
 * physicianDao. Views are bound and initView is called once activity_oncallcategory_details is
 * set. parseSchedule and saveCoveringPhysicians are moved onto a background thread and showList
 * onto the UI thread, so all three return to their callers at once. The helper obtained in init_
 * is released in onDestroy.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.app.ActivityCompat;

import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallCategoryDetailsActivity_
  extends OnCallActivity2
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?>, Object> beansByClass = new HashMap<>();
  /**
   * This field is held from init_ until onDestroy. OpenHelperManager counts uses, so the getHelper
   * in init_ is matched by the releaseHelper in onDestroy.
   */
  private DatabaseHelper databaseHelper;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Handed back to replaceNotifier right after super.onCreate; the two calls must stay paired.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_oncallcategory_details);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // This runs before super.onCreate, so category is already filled when the parent's onCreate
    // executes.
    loadCategoryFromIntent();
    DatabaseHelper helper = databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    try {
      physicianDao = helper.getDao(Physician.class);
    } catch (SQLException e) {
      Log.e("OnCallCategoryDetailsAc", "Could not create DAO physicianDao", e);
    }
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  // Binds the layout's views once the content view is set.
  @Override
  public void onViewChanged(HasViews hasViews) {
    progressBar = hasViews.internalFindViewById(R.id.loading_indicator);
    listView = hasViews.internalFindViewById(R.id.list);
    emptyView = hasViews.internalFindViewById(R.id.on_call_empty_view);
    toolbar = hasViews.internalFindViewById(R.id.toolbar);
    // The item click forwards only the row position to listView(int); the clicked view and row id
    // are dropped.
    if (listView!= null) {
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          OnCallCategoryDetailsActivity_.this.listView(position);
        }

      }
      );
    }
    // initView is called after the four fields above are assigned. A view missing from the layout
    // leaves its field null.
    initView();
  }

  private void loadCategoryFromIntent() {
    Bundle args_ = getIntent().getExtras();
    // Without extras or the category key, the field keeps whatever value it already had. A stored
    // value that is not an OnCallCategory makes the cast throw ClassCastException.
    if (args_!= null) {
      if (args_.containsKey("category")) {
        category = ((OnCallCategory) args_.getSerializable("category"));
      }
    }
  }

  public static OnCallCategoryDetailsActivity_ .CategoryDetailsIntentBuilder
      createIntentBuilder(Context context) {
    return new OnCallCategoryDetailsActivity_ .CategoryDetailsIntentBuilder(context);
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Reloading after super.setIntent keeps category in step with the new intent. Nothing else is
    // refreshed here.
    super.setIntent(newIntent);
    loadCategoryFromIntent();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // releaseHelper lowers OpenHelperManager's use count. Clearing the field leaves this activity
    // with no reference to the helper afterwards.
    OpenHelperManager.releaseHelper();
    databaseHelper = null;
  }

  // Runs on the UI thread.
  @Override
  void showList(final List<PhysicianPair> physicians) {
    // The task is queued on the main thread, so this returns before super.showList has run. The
    // list reference is captured, not copied.
    UiThreadExecutor.runTask(
        "",
        new Runnable() {


      @Override
      public void run() {
        OnCallCategoryDetailsActivity_.super.showList(physicians);
      }

    }
    , 0L);
  }

  // Runs in the background.
  @Override
  void parseSchedule(final JSONArray schedule) {
    // The parent's parsing runs on a background executor thread and this method returns at once.
    // Any Throwable is handed to the process-wide default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          OnCallCategoryDetailsActivity_.super.parseSchedule(schedule);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  // Runs in the background.
  @Override
  void saveCoveringPhysicians(final JSONArray physicians) {
    // This uses the same background dispatch as parseSchedule, so callers cannot assume the
    // physicians are saved when it returns.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


      @Override
      public void execute() {
        try {
          OnCallCategoryDetailsActivity_.super.saveCoveringPhysicians(physicians);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  public static class CategoryDetailsIntentBuilder
    extends ActivityIntentBuilder<com.rennotia.practiceunite.OnCallCategoryDetailsActivity_.CategoryDetailsIntentBuilder>
  {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public CategoryDetailsIntentBuilder(Context context) {
      super(context, OnCallCategoryDetailsActivity_.class);
    }

    /**
     * Tries the androidx fragment first, then the platform fragment, then an Activity context. A
     * non-Activity context cannot return a result, so there requestCode goes unused.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    /**
     * Stores the value under the "category" key that loadCategoryFromIntent reads back with
     * getSerializable, so the two key strings must match.
     */
    public CategoryDetailsIntentBuilder category(OnCallCategory category) {
      return super.extra("category", category);
    }

  }

}
