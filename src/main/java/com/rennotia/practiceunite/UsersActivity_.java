/*
 * Shows User records read through an ORMLite DAO, with the list, empty, loading and login views
 * bound once the layout exists. onCreate builds the DAO from the shared DatabaseHelper before
 * super.onCreate and then sets the layout. That fires onViewChanged, which binds the views, hooks
 * the login link and calls reload. loadUsers runs the superclass loading on a background thread,
 * and showUsers posts the superclass display back to the UI thread. onDestroy releases the helper
 * taken in initDao.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UsersActivity_ extends BaseListActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();
    private DatabaseHelper databaseHelper;

    private void initDao(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // OpenHelperManager hands out a shared, reference-counted helper. This getHelper is
        // balanced by the releaseHelper in onDestroy, after which the field is cleared.
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            userDao = this.databaseHelper.getDao(User.class);
        } catch (SQLException e) {
            // If the DAO cannot be created, only a log entry is written and userDao keeps its
            // previous value.
            Log.e("UsersActivity_", "Could not create DAO userDao", e);
        }
    }

    public static class UsersIntentBuilder extends ActivityIntentBuilder<UsersIntentBuilder> {

        private androidx.fragment.app.Fragment supportFragment;
        private android.app.Fragment fragment;

        public UsersIntentBuilder(Context context) {
            super(context, UsersActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The launcher is chosen in order: support fragment, platform fragment, activity, then
            // plain context. A plain context only starts the screen and gets no result.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(intent, requestCode);
            } else if (this.fragment != null) {
                this.fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
            return new PostActivityStarter(context);
        }

    }

    public static UsersIntentBuilder newBuilder(Context context) {
        return new UsersIntentBuilder(context);
    }

    // Runs the base implementation on the UI thread
    @Override
    protected void showUsers(final List <User>  users) {
        // Posting with zero delay lets the background loader call showUsers while the superclass
        // display still runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                UsersActivity_.super.showUsers(users);
            }

        }, 0);
    }

    // Runs the base implementation on a background thread
    @Override
    protected void loadUsers() {
        // The superclass load runs on BackgroundExecutor's pool instead of the caller's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    UsersActivity_.super.loadUsers();
                } catch (Throwable e) {
                    // Any Throwable from the load goes to the default uncaught-exception handler,
                    // so the executor does not swallow it.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        // initDao runs while injector is current, so this activity registers as its listener, and
        // before super.onCreate, so userDao is ready during the superclass's creation.
        initDao(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // Setting the layout fires onViewChanged, which ends in reload, so loading starts only
        // after the views are bound.
        setContentView(R.layout.activity_users);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_users, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpenHelperManager.releaseHelper();
        databaseHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        // Home calls goBack and the reset item calls showResetDialog; both are consumed here, and
        // any other item falls through to the superclass.
        if (itemId_ == android.R.id.home) {
            goBack();
            return (true);
        } else {
            if (itemId_ == R.id.menu_reset) {
                showResetDialog();
                return (true);
            }
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        injector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup returns null when the layout lacks that id, and the null is stored as is.
        this.userList = ((RecyclerView) finder.internalFindViewById(R.id.list));
        this.emptyView = ((ViewGroup) finder.internalFindViewById(R.id.empty));
        this.loadingBar = ((ProgressBar) finder.internalFindViewById(R.id.user_list_loading_indicator));
        this.linkView = ((TextView) finder.internalFindViewById(R.id.login_text));
        // The login text may be missing from the layout, so its click listener, which calls
        // goToLogin, is attached only when the view is found.
        if (this.linkView != null) {
            this.linkView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    goToLogin();
                }

            });
        }
        // reload is called last, so all four view fields are assigned before loading begins.
        reload();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

}
