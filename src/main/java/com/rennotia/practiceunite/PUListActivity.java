/*
 * Abstract base for list screens. It finds a ListView with id android.R.id.list and gets and sets
 * its adapter. Around that it adds screenshot blocking, login and password checks,
 * push-notification routing and a database helper opened on demand. The push receiver lives only
 * from onResume until the next onPause, onStop or onDestroy. Subclasses must set a layout that
 * contains android.R.id.list before calling getListView, getListAdapter or setListAdapter.
 */
package com.rennotia.practiceunite;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.IntentHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class PUListActivity extends AppCompatActivity {

  /**
   * Progress dialog slot that subclasses in this package can share; nothing here shows or
   * dismisses it.
   */
  Dialog progressDialog;
  /**
   * volatile so the reference written by getDatabaseHelper is seen across threads; it goes back to
   * null after onDestroy releases it.
   */
  private volatile DatabaseHelper databaseHelper = null;
  private ListView listView;
  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Any push broadcast received while resumed is turned into navigation through IntentHelper
      // from this screen.
      IntentHelper.launchIntent(PUListActivity.this, intent);
    }
  };

  public DatabaseHelper getDatabaseHelper() {
    if (databaseHelper == null) {
      databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
    return databaseHelper;
  }

  protected ListAdapter getListAdapter() {
    return getListView().getAdapter();
  }

  protected ListView getListView() {
    // Cached once the lookup succeeds; while the field is null, every call searches the layout
    // again.
    if (this.listView == null) {
      this.listView = (ListView)findViewById(android.R.id.list);
    }

    return this.listView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE stops screenshots of this window and hides its content from the recent-apps
    // view.
    if (App.isScreenshotSecurityEnabled()) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.v("PUListActivity", "" + getClass() + "onDestroy");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      // After release the field is cleared, so a call that comes later opens a fresh helper
      // instead of touching a released one.
      databaseHelper = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.v("PUListActivity", "" + getClass() + " onPause");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    // Stores the last-used date whenever a list screen leaves the foreground.
    App.updateLastUsedDate(this);
    // Reset here and set again in onResume, so App.isTestBuild is true only while such a screen is
    // resumed.
    App.isTestBuild = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Requests for several permissions at once return right away; only single-permission results
    // go on.
    if (grantResults.length > 1) {
      return;
    }
    if (grantResults.length > 0 && permissions.length > 0) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        // Once the user has picked don't ask again, the system shows no more dialogs, so the app's
        // own rationale is shown, labelled Phone or Camera, or with an empty label for any other
        // permission.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
          Log.i("Permission", "Prompt user to enable permission from settings.");
          String type = "";
          if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE)) {
            type = "Phone";
          } else if(permissions[0].equalsIgnoreCase(Manifest.permission.CAMERA)) {
            type = "Camera";
          }
          LinkActions.showPermissionRationale(this, type);
        }
      } else if (requestCode == App.pushRequestCode) {
        if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) && App.pendingCallUri != null) {
          CallHelper.dialUri(this, App.pendingCallUri);
        }
      }
    }
    // Logs each permission with its grant result, paired by index.
    for (int i = 0; i < grantResults.length; i++)
      Log.i("Permission", permissions[i] + " Granted? " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.v("PUListActivity", "" + getClass() + " onResume");

    // Finishing after the login redirect keeps this screen out of the back stack, and the receiver
    // stays unregistered.
    if (!AuthUtil.hasUserId(getDatabaseHelper())) {
      AuthUtil.redirectToLogin(this);
      finish();
      return;
    }

    LocalBroadcastManager.getInstance(this).registerReceiver(this.pushReceiver, new IntentFilter("pushNotificationReceived"));
    App.isTestBuild = true;
    App.updateBadgeCount(0);
  }

  @Override
  public void onStart() {
    super.onStart();

    // A password past its expiry leads to setting a new one; only when it is not expired does the
    // idle timeout lead to entering it, after marking App.lastUsedSuspended.
    if (App.isPasswordExpired(this)) {
      SetPasswordActivity_.intentBuilder(this).start();
    } else if (App.isPasswordTimeoutExceeded(this)) {
      App.lastUsedSuspended = true;
      EnterPasswordActivity_.intentBuilder(this).start();
    }

    // Starts the sync service when App judges the last use too old.
    if (App.isAppUsageStale(this)) {
      App.startSyncService(this);
    }

    App.showAlertPromptIfNeeded(this);
    App.updateBadgeCount(0);
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.v("PUListActivity", "" + getClass() + "onStop");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
  }

  protected void setListAdapter(ListAdapter paramListAdapter) {
    // Needs the list view from the current layout; with no such view, getListView returns null.
    getListView().setAdapter(paramListAdapter);
  }
}
