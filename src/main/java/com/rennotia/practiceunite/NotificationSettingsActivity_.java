package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the settings list and toolbar, adds the settings menu, and defers setupView and
 * loadSettings through b_2.d and a_2.e.
 */
public final class NotificationSettingsActivity_
    extends NotificationSettingsActivity
    implements i.a.a.d.a_2, i.a.a.d.b_2
{
    private final i.a.a.d.c_2 injectionHelper = new i.a.a.d.c_2();
    private final Map<Class<?>, Object> injectedComponents = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned by c is restored after super.onCreate, so injectionHelper is
        // installed only for the superclass create.
        i.a.a.d.c_2 previousNotifier = i.a.a.d.c_2.c(this.injectionHelper);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        i.a.a.d.c_2.c(previousNotifier);
        // The layout is set after onCreate, so loadSettings starts only once the views are bound.
        setContentView(R.layout.activity_notification_settings);
    }

    private void initialize(Bundle savedInstanceState) {
        i.a.a.d.c_2.b(this);
    }

    public static NotificationSettingsIntentBuilder intentBuilder(Context context) {
        return new NotificationSettingsIntentBuilder(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before super, so menu_default_sounds exists before the superclass
        // adds anything.
        getMenuInflater().inflate(R.menu.activity_notifications_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.injectionHelper.a(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.a(this);
    }

    @Override
    public <T extends View> T l(int id) {
        return findViewById(id);
    }

    @Override
    public void z(i.a.a.d.a_2 provider) {
        // Fields are null when an id is absent, and loadSettings still starts.
        this.listView = ( ListView ) provider.l(R.id.componentsList);
        this.toolbar = ( Toolbar ) provider.l(R.id.toolbar);
        loadSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Home calls exit and menu_default_sounds calls resetDefaults. Other items go to super.
        switch (i){
            case android.R.id.home:
                exit();
                return true;
            case R.id.menu_default_sounds:
                resetDefaults();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setupView() {
        // The superclass setupView does not run inline. It is wrapped in a Runnable and passed to
        // b_2.d with a delay of 0L.
        i.a.a.b_2.d("", new Runnable() {
            @Override
            public void run() {
                NotificationSettingsActivity_.super.setupView();
            }
        }
        , 0L);
    }

    @Override
    public void loadSettings() {
        // The superclass loadSettings runs in g of an a_2.b_2 subclass handed to a_2.e, not on the
        // calling path.
        i.a.a.a_2.e(new i.a.a.a_2.b_2("", 0L, "") {
            @Override
            public void g() {
                try {
                    NotificationSettingsActivity_.super.loadSettings();
                }
                catch (Throwable exception) {
                    // Any Throwable is forwarded to the default uncaught handler for the thread
                    // running g.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    public static class NotificationSettingsIntentBuilder
        extends i.a.a.c.a_2<NotificationSettingsIntentBuilder>
    {
        private Fragment fragment;
        private a.l.a.d_2 supportFragment;

        public NotificationSettingsIntentBuilder(Context context) {
            super(context, NotificationSettingsActivity_.class);
        }

        @Override
        public i.a.a.c.e_2 h(int requestCode) {
            // The support fragment is tried first, then fragment, then the context.
            if (this.supportFragment != null) {
                this.supportFragment.startActivityForResult(this.b, requestCode);
            } else {
                if (this.fragment != null) {
                    this.fragment.startActivityForResult(this.b, requestCode, this.c);
                } else {
                    Context context = this.a;
                    if (context instanceof Activity) {
                        // Activities start through the compat helper so the request code is delivered back
                        ActivityCompat.startActivityForResult(((Activity) context), this.b, requestCode, this.c);
                    } else {
                        // A plain Context cannot deliver a result, so requestCode is unused.
                        context.startActivity(this.b, this.c);
                    }
                }
            }

            return new i.a.a.c.e_2(this.a);
        }

    }
}
