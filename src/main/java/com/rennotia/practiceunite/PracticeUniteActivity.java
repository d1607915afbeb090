/*
 * Abstract base for ordinary screens, giving each subclass the same lifecycle hooks. It blocks
 * screenshots when App asks for that, sends to login when no user id is stored, and runs password
 * expiry and timeout checks on start. It routes pushNotificationReceived broadcasts only while
 * resumed, tints menu icons, and handles single-permission results. It opens a database helper on
 * demand and releases it in onDestroy. setTitle writes to a toolbar TextView when the layout has
 * one.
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
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AuthUtil;
import com.rennotia.practiceunite.util.IntentHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.MenuIconTinter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class PracticeUniteActivity extends AppCompatActivity {
  /**
   * Progress dialog slot shared with subclasses and package helpers; this class never shows or
   * cancels it.
   */
  Dialog progressDialog;
  /**
   * volatile so the helper stored by getDatabaseHelper is visible to other threads; cleared after
   * release.
   */
  private volatile DatabaseHelper databaseHelper = null;
  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

    @Override
      public void onReceive(Context context, Intent intent) {
        // Each received push intent is handed to IntentHelper to open from this activity.
        IntentHelper.launchIntent(PracticeUniteActivity.this, intent);
      }
    };

  public DatabaseHelper getDatabaseHelper() {
    if (databaseHelper == null) {
      databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
    return databaseHelper;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When App asks for it, the window is made secure, so screenshots and recent-apps previews
    // show nothing.
    if (App.isScreenshotSecurityEnabled()) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.v("PracticeUniteActivity", "" + getClass() + "onDestroy");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    if (databaseHelper != null) {
      // Matches the single getHelper call; setting the field to null lets a later
      // getDatabaseHelper open a new one.
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.v("PracticeUniteActivity", "" + getClass() + " onPause");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    // Every pause records a last-used date for the app.
    App.updateLastUsedDate(this);
    // Turned off here and on again in onResume, so it is true only while such a screen is resumed.
    App.isTestBuild = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu) {
    if (paramMenu != null) {
      // Menu icons are tinted on every prepare; returning true keeps the menu shown.
      MenuIconTinter.tintMenu(this, paramMenu);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // A result covering two or more permissions returns without handling or logging.
    if (grantResults.length > 1) {
      return;
    }
    if (grantResults.length > 0 && permissions.length > 0) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        // A denial with no further rationale means don't ask again was chosen, so the app shows
        // its own rationale, labelled Phone, Camera or empty for other permissions.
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
    for (int i = 0; i < grantResults.length; i++)
      Log.i("Permission", permissions[i] + " Granted? " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));
  }

  @Override
  protected void onResume() {
    super.onResume();

    Log.v("PracticeUniteActivity", "" + getClass() + " onResume");

    // With no user id the screen sends the user to login and finishes, so the receiver is not
    // registered and the badge is not cleared.
    if (!AuthUtil.hasUserId(getDatabaseHelper())) {
      AuthUtil.redirectToLogin(this);
      finish();
      return;
    }

    // Registered here and removed in onPause, so only the screen in front reacts to pushes.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.pushReceiver, new IntentFilter("pushNotificationReceived"));
    App.isTestBuild = true;
    App.updateBadgeCount(0);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Expiry wins over the idle timeout; for a timeout, App.lastUsedSuspended is set before the
    // password screen opens.
    if (App.isPasswordExpired(this)) {
      SetPasswordActivity_.intentBuilder(this).start();
    } else if (App.isPasswordTimeoutExceeded(this)) {
      App.lastUsedSuspended = true;
      EnterPasswordActivity_.intentBuilder(this).start();
    }

    // Starts the background sync when App reports the last use as stale.
    if (App.isAppUsageStale(this)) {
      App.startSyncService(this);
    }

    App.showAlertPromptIfNeeded(this);
    App.updateBadgeCount(0);
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.v("PracticeUniteActivity", "" + getClass() + "onStop");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
  }

  @Override
  public void setTitle(CharSequence title) {
    // Layouts with a toolbar_title TextView show the title there; other layouts fall back to the
    // normal activity title.
    TextView titleView = (TextView)findViewById(R.id.toolbar_title);
    if (titleView != null)
      titleView.setText(title);
    else
      super.setTitle(title);
  }
}
