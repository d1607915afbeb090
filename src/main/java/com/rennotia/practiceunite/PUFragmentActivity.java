/*
 * Base fragment-hosting activity that adds app-wide behaviour. It blocks screenshots when App asks
 * for that, checks login and registers a push-notification receiver while resumed, and runs
 * password and sync checks on each start. It also opens an ORMLite helper on demand and releases
 * it on destroy. The receiver is registered only in onResume and unregistered in onPause, onStop
 * and onDestroy, so pushNotificationReceived broadcasts reach it only while the screen is in
 * front.
 */
package com.rennotia.practiceunite;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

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

public class PUFragmentActivity extends AppCompatActivity {

  /**
   * ORMLite counts helper users, so the getHelper in getDatabaseHelper is paired with the
   * releaseHelper in onDestroy.
   */
  public DatabaseHelper databaseHelper = null;
  private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

    @Override
      public void onReceive(Context context, Intent intent) {
        // Hands the broadcast intent to IntentHelper, with this activity as the context to launch
        // from.
        IntentHelper.launchIntent(PUFragmentActivity.this, intent);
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
    if (App.isScreenshotSecurityEnabled()) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
              WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.v("PUFragmentActivity", "" + getClass() + "onDestroy");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    // Setting the field to null makes a later getDatabaseHelper get a new helper instead of
    // reusing the released one.
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.v("PUFragmentActivity", "" + getClass() + " onPause");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
    // Runs on every pause, so the stored last-used date follows the most recent time a screen of
    // this kind left the foreground.
    App.updateLastUsedDate(this);
    // Set back to true in onResume, so the flag tracks whether such a screen is in front.
    App.isTestBuild = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu) {
    if (paramMenu != null) {
      // Icons are tinted each time the menu is prepared; returning true keeps the menu visible.
      MenuIconTinter.tintMenu(this, paramMenu);
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only results for a single permission are handled; results for two or more permissions return
    // before any logging.
    if (grantResults.length > 1) {
      return;
    }
    if (grantResults.length > 0 && permissions.length > 0) {
      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        // A false result after a denial means the system will not ask again, so the rationale
        // sends the user to settings. type is Phone, Camera or empty for any other permission.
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

    Log.v("PUFragmentActivity", "" + getClass() + " onResume");

    // Without a stored user id the user goes to login, and this screen finishes so it can't be
    // returned to; the receiver is then never registered.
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
    Log.v("PUFragmentActivity", "" + getClass() + " onStart");

    // An expired password comes first; the inactivity timeout is checked only otherwise, and it
    // sets App.lastUsedSuspended before asking for the password.
    if (App.isPasswordExpired(this)) {
      SetPasswordActivity_.intentBuilder(this).start();
    } else if (App.isPasswordTimeoutExceeded(this)) {
      App.lastUsedSuspended = true;
      EnterPasswordActivity_.intentBuilder(this).start();
    }

    if (App.isAppUsageStale(this)) {
      App.startSyncService(this);
    }

    App.showAlertPromptIfNeeded(this);
    App.updateBadgeCount(0);
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.v("PUFragmentActivity", "" + getClass() + "onStop");
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.pushReceiver);
  }
}
