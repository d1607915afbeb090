/*
 * Shows and edits the signed-in physician's settings, keeping that physician's local database
 * record in memory. onResume reloads the record by user id and finishes when none exists.
 * loadSettings binds the switches to the record and attaches listeners that set hasUnsavedChanges.
 * A back press with pending changes offers savePreferences, which posts the covering physician,
 * hidden-cell and cloak-call values; when the reply parses, it syncs the returned physician
 * locally and rebinds through loadSettings. Other handlers store local preferences, log out, open
 * related screens, or place a server-issued call that updates the cell number once CALL_PHONE is
 * granted.
 */
package com.rennotia.practiceunite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.outside.DashboardActivity_;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.util.AuthUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.ResponseBody;
import de.psdev.licensesdialog.LicensesDialog;

@SuppressLint("LongLogTag")
public class PhysicianSettingsActivity extends PracticeUniteActivity{

    Toolbar toolbar;
    /**
     * Holds one progress dialog at a time, reassigned by savePreferences and
     * placeCellNumberUpdateCall. Their callbacks and onPause cancel it. The savePreferences
     * callbacks cancel it directly because that method always assigns it before queuing its
     * request.
     */
    ProgressDialog waitDialog;
    TextView cloakCallHintText;
    /**
     * Set by the hide-cell and cloak-call switch listeners and by an unreadable save reply, and
     * cleared once savePreferences queues its request. onBackPressed reads it to decide whether to
     * prompt. The autocorrect switch never sets it because that switch saves at once.
     */
    boolean hasUnsavedChanges = false;

    TextView versionText, presenceText, notificationText, cellHiddenCallText, cloakCallLabel, unusedText, nameText;

    /**
     * coveringPhysician is looked up in loadSettings only when the record's covering_physician_id
     * is positive. While it is null, savePreferences sends 0 for that field.
     */
    Physician physician, coveringPhysician;

    Switch hideCellPhoneSwitch, allowCloakCallSwitch, autocorrectSwitch;

    ImageView profileImage, avatarImage;

    Button delayButton;

    ViewGroup cellUpdateContainer, cloakCallContainer, unusedContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // The positive choice runs savePreferences and stays on this screen, which loadSettings
        // rebinds after a successful reply. The neutral choice finishes without saving. Without
        // pending changes the normal back behaviour runs.
        if (hasUnsavedChanges) {
            App.showNeutralDialog(this, "Alert", "Want to update your changes?", "Update", "", "Cancel", new App.PositiveClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    savePreferences();
                }
            }, new App.NeutralClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here keeps a request's progress dialog from staying up once the screen is
        // paused; the request's callbacks still run later.
        if (waitDialog != null && waitDialog.isShowing())
            waitDialog.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is delivered when the permission request is interrupted, so
        // nothing is done. The only request made here is for CALL_PHONE, so index 0 is that
        // permission and the request code is not checked.
        if (grantResults.length == 0) {
            return;
        }
        // On a grant the cell-number flow starts again from the beginning and now passes its
        // permission check.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            placeCellNumberUpdateCall();
        }
        else {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            // After a denial, false here means the system will not explain the permission itself,
            // so the app shows its own Phone explanation. When it is true nothing more happens
            // until the user retries.
            if (!shouldShowRequestPermissionRationale) {
                LinkActions.showPermissionRationale(this, "Phone");
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-read on every resume so the name, presence image and photo reflect the current
            // stored record. If the query throws, the value from the previous load is kept, so the
            // check below finishes only when the query returned null or nothing was ever loaded.
            physician = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (physician == null) {
            finish();
            return;
        }
        nameText.setText(physician.toString());
        avatarImage.setImageBitmap(physician.getPresence().bitmap);
        ImageLoader.getInstance().displayImage(physician.getFullImageUrl(), profileImage, ImageOptions.selfiePlaceholderOptions());

        // The button shows App's current call mode; refreshDelayLabel advances that mode.
        delayButton.setText(App.getCallMode());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void applyCellPhoneHidden() {
        // Only this method copies the switch into the in-memory record. savePreferences sends
        // physician.cell_phone_hidden, so this must run before saving or the previously loaded
        // value is sent. The cloak-call value, by contrast, is read straight from its switch.
        physician.cell_phone_hidden = hideCellPhoneSwitch.isChecked();

    }

    public void presenceButtonClicked(View view) {
        PresenceActivity_.intent(this).start();
    }

    void confirmLogout() {
        App.showConfirmDialog(this, "Are you sure?", "Are you sure you want to logout? You will not receive any" +
                " messages/notifications.", "OK", "CANCEL", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    AuthUtil.logout(getDatabaseHelper());
                    // Both targets start with NEW_TASK and CLEAR_TASK so the signed-in screens are
                    // removed from the back stack. Any exception from logout or navigation is
                    // reported and shown as a toast, and this screen stays open.
                    if (App.isPublicFacingDashboard()) {
                        DashboardActivity_.intentBuilder(PhysicianSettingsActivity.this).flags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
                    }
                    else {
                        Intent intent = new Intent(PhysicianSettingsActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    finish();
                } catch (Exception e) {
                    App.reportError("SettingsActivity.TESTPOINT", e, "Exception trying to" +
                            " logout user.");
                    App.showToast("Error occurred when trying to " +
                            "logout.");
                }
            }
        }, null);
    }


    void goBack() {
        onBackPressed();
    }

    // Sends the preferences to the server and syncs the returned physician locally.
    void savePreferences() {
        waitDialog = ProgressDialog.show(this, "Please wait", "Updating your settings");

        Map<String, String> params = new HashMap<String, String>();

        // Example: covering physician 42, cell hidden and cloak call off give
        // covering_physician_id=42, cell_phone_hidden=1, allow_cloak_call=0. With no covering
        // physician the id is sent as 0.
        if (coveringPhysician != null) {
            params.put("covering_physician_id", String.valueOf(coveringPhysician.id));
        }
        else {
            params.put("covering_physician_id", String.valueOf(0));
        }
        params.put("cell_phone_hidden", String.valueOf(physician.cell_phone_hidden ? 1 : 0));
        params.put("allow_cloak_call", String.valueOf(allowCloakCallSwitch.isChecked() ? 1 : 0));

        retrofit2.Call<ResponseBody> call = RetrofitFactory.createIfV2Api(ApiClient.class).callPostLink("/if-v2/physicians/save_preferences", params, ServerApi.addCommonParams(null));

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Once the activity is finishing the reply is dropped, so no dialog or view of a
                // closing screen is touched.
                if (isFinishing())
                    return;
                if (response != null) {
                    try {
                        // A null body (for example on a non-2xx reply) throws here and lands in
                        // the catch, which reports the error and keeps the changes pending.
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        // The parsed response must be a JSONObject; any other type throws a
                        // ClassCastException and takes the error path. The sync writes the
                        // physician to the local database, which loadSettings then reads.
                        ModelSync.syncPhysician((JSONObject) serverResponse.response, getDatabaseHelper());

                    } catch (Exception e) {
                        e.printStackTrace();
                        waitDialog.cancel();
                        hasUnsavedChanges = true;
                        App.showPositiveDialog(PhysicianSettingsActivity.this, "Error", new SpannableString("Error updating settings"), "", "Dismiss", null);
                        return;
                    }
                    waitDialog.cancel();
                    // Rebinds the switches from the record just synced, so they show what the
                    // server stored.
                    loadSettings();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                waitDialog.cancel();
                App.showPositiveDialog(PhysicianSettingsActivity.this, "Error", new SpannableString("Error updating settings"), "", "Dismiss", null);
            }
        });
        // The flag is cleared as soon as the request is queued, before any reply. It is set again
        // if the reply cannot be read.
        hasUnsavedChanges = false;
    }

    void loadSettings() {
        // Runs again after each successful save, so toolbar setup and listener wiring are repeated
        // each time.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getTitle());

        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0)
                    .versionName;
            versionText.setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            App.reportError("SettingsActivity.TESTPOINT", e, "Exception setting version name");
            e.printStackTrace();
        }

        try {
            physician = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
            // With no stored record the switches stay unbound and get no listeners, so none of
            // them can mark changes.
            if (physician == null) return;

            if (physician.covering_physician_id > 0) {
                // A lookup that finds nothing leaves coveringPhysician null, so savePreferences
                // sends 0.
                coveringPhysician = getDatabaseHelper().getPhysicianDao().queryForId(physician.covering_physician_id);
            }
            // On the first call the value is set before any listener is attached, so the initial
            // binding does not mark changes.
            hideCellPhoneSwitch.setChecked(physician.cell_phone_hidden);
            // The cell-number update row appears only when CallHelper reports Jabber enabled.
            cellUpdateContainer.setVisibility(CallHelper.isJabberEnabled() ? View.VISIBLE : View.GONE);
            hideCellPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Cloak calling is offered only while the cell phone is hidden, so the cloak
                    // switch and its hint follow this switch. The explanation text shows only when
                    // the cell is not hidden. This listener does not change
                    // physician.cell_phone_hidden; applyCellPhoneHidden does that.
                    allowCloakCallSwitch.setEnabled(isChecked);
                    cloakCallHintText.setEnabled(isChecked);
                    cellHiddenCallText.setEnabled(isChecked);
                    if (isChecked) {
                        cellHiddenCallText.setVisibility(View.GONE);
                    }
                    else {
                        cellHiddenCallText.setVisibility(View.VISIBLE);
                        cellHiddenCallText.setText(R.string.cloak_call_enable_cell_hidden_text);
                    }
                    hasUnsavedChanges = true;
                }
            });

            allowCloakCallSwitch.setChecked((null != physician && physician.allow_cloak_call));
            allowCloakCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    hasUnsavedChanges = true;
                }
            });
            // Matches the stored hidden-cell value. updateCloakCallViews repeats this and also
            // hides the whole cloak-call block when cloak calling is not allowed.
            allowCloakCallSwitch.setEnabled(physician.cell_phone_hidden);
            updateCloakCallViews();

            autocorrectSwitch.setChecked(App.isAutocorrectEnabled());
            autocorrectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saved immediately to a local preference, outside the server save and the
                    // unsaved-changes prompt.
                    App.setBooleanPref("pu_autocorrect_configuration", isChecked, App.getAppContext());
                }
            });
        } catch (SQLException e) {
            App.reportError("SettingsActivity.TESTPOINT", e, "Exception fetching physician.");

            e.printStackTrace();
        }
    }

    public void callDelayButtonClicked(View view) {
        String delayString = App.getStringPref("delayString", ",,,,", this);
        // Each delay step is two commas; the first item stands for two commas.
        int checkedItem = (delayString.length() / 2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Example: the default ",,,," has length 4, giving 2, so item 1 is checked. ",,,,,," gives
        // 3 and item 2. An empty string gives 0 and falls back to item 0.
        builder.setSingleChoiceItems(R.array.call_delay_items, checkedItem > 0 ? checkedItem - 1 : 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface no, int arg1) {
                String delay = ",,,,";

                // Items 0 to 2 map to two, four and six commas; any other index keeps the
                // four-comma default. The choice is stored at once and the dialog closes, but the
                // delay button's text is not changed here.
                switch (arg1) {
                    case 0:
                        delay = ",,";
                        break;
                    case 1:
                        delay = ",,,,";
                        break;
                    case 2:
                        delay = ",,,,,,";
                        break;
                }
                App.setStringPref("delayString", delay, PhysicianSettingsActivity.this);
                no.dismiss();
            }
        });
        builder.setTitle("Call Extension Delay");
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void refreshDelayLabel() {
        // Advances App's call mode, shows it on the button and stores it; onResume puts the same
        // value on the button.
        String delay = App.nextCallMode();
        delayButton.setText(delay);
        App.setCallMode(delay);
    }

    public void textSizeButtonClicked(View view) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_font_selector, (ViewGroup) findViewById(R.id.mainContainer));
        final SeekBar fontSizeSeekBar = (SeekBar) layout.findViewById(R.id.fontSizeSelector);
        final TextView sampleText = (TextView) layout.findViewById(R.id.sampleText);
        // The three CallLengthLimit values serve as the default, upper and lower font sizes.
        final int defaultSize = CallHelper.CallLengthLimit.Default.getValue();
        final int maxSize = CallHelper.CallLengthLimit.Max.getValue();
        final int minSize = CallHelper.CallLengthLimit.Min.getValue();


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Font size");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does not undo a dragged change, because onStopTrackingTouch has already
                // stored it.
                App.setIntPref("FONT_SIZE", fontSizeSeekBar.getProgress() + minSize, PhysicianSettingsActivity.this);
            }
        });
        View title = inflater.inflate(R.layout.dialog_title_button, (ViewGroup) findViewById(R.id.mainContainer));
        TextView defaultSizeButton = (TextView) title.findViewById(R.id.defaultSizeButton);
        builder.setCustomTitle(title);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        defaultSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the default size directly, without moving the seek bar, and closes the
                // dialog.
                App.setIntPref("FONT_SIZE", defaultSize, PhysicianSettingsActivity.this);
                dialog.cancel();
            }
        });
        // The bar runs from 0 to max minus min, and its progress is offset by the minimum.
        // Example: with a minimum of 10 and a maximum of 30 the bar spans 0 to 20, and a stored
        // size of 16 sets progress 6.
        fontSizeSeekBar.setMax(maxSize - minSize);
        int currentSize = App.getIntPref("FONT_SIZE", defaultSize, this);
        fontSizeSeekBar.setProgress(currentSize - minSize);
        sampleText.setTextSize(currentSize);


        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only previews the size; storing happens when a drag ends or Set is pressed.
                int sizeValue = minSize + (progress);

                sampleText.setTextSize(sizeValue);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                App.setIntPref("FONT_SIZE", fontSizeSeekBar.getProgress() + minSize, PhysicianSettingsActivity.this);
            }
        });
    }

    void showNotices() {
        new LicensesDialog.Builder(this).setNotices(R.raw.notices).build().show();
    }

    void openEditProfile() {
        // Does nothing until a physician record has been loaded.
        if (physician != null)
            EditProfileActivity_.intent(this).userId(physician.id).start();
    }

    void openNotificationSettings() {
        NotificationSettingsActivity_.intent(this).start();
    }

    public void confirmCellNumberChange() {
        // Confirming only enters placeCellNumberUpdateCall, which may still stop to ask for the
        // phone permission.
        App.showConfirmDialog(this, "Change Cell Number?","This action will make a call to our server and change you cell number to the one you are making the call from.","OK","Cancel", new App.PositiveClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    placeCellNumberUpdateCall();
                }
            }
        , null);
    }

    private void placeCellNumberUpdateCall() {
        // Without CALL_PHONE the permission is requested and this method returns;
        // onRequestPermissionsResult calls it again after a grant.
        if (!LinkActions.hasPermission(this, Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},123);
            return;
        }
        waitDialog = ProgressDialog.show(this, "", "Please wait");
        Map<String, String> params = new HashMap<String, String>();
        params.put("physician_id", String.valueOf(App.getUserId(this)));
        // hospital_id falls back to 0 when no hospital is stored.
        params.put("hospital_id", String.valueOf(App.getIntPref("hospital_id", 0, App.getAppContext())));
        params.put("app_id", App.getAppContext().getPackageName());
        // The base URL and path come from stored preferences, with string resources as defaults,
        // and are joined with no separator added.
        String baseUrl = App.getStringPref("call_api_base_url", getResources().getString(R.string.call_api_base_url), this);
        String changeCellNumberUrlpath = App.getStringPref("call_api_update_cell", getResources().getString(R.string.call_api_update_cell), this);
        String changeCellNumberUrl = baseUrl + changeCellNumberUrlpath;
        retrofit2.Call<ResponseBody> call = RetrofitFactory.createApi(ApiClient.class).callPostLink(changeCellNumberUrl, params, ServerApi.addCommonParams(null));
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (waitDialog != null)
                    waitDialog.cancel();
                // A reply without a body is ignored once the dialog closes. A body with an "error"
                // key is shown as a toast. Otherwise its "response" value becomes the URI of a
                // call placed from this device, which the confirmation text says sets the new cell
                // number.
                if (response.body() != null) {
                    try {
                        JSONObject responseObject = new JSONObject(response.body().string());
                        if (responseObject.has("error")) {
                            App.showToast("Error occurred: " + responseObject.getString("error"));
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(responseObject.getString("response")));
                        startActivity(intent);

                    }
                    catch (JSONException | IOException e) {
                        App.showToast("Error occurred");
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if (waitDialog != null)
                    waitDialog.cancel();
                App.showToast("Error occurred: " + t.getLocalizedMessage());
            }
        });
    }

    public void openPasswordSettings() {
        // With a local password set, the local-password screen asks for it first. Otherwise the
        // password-setting screen opens.
        if (App.isLocalPasswordSet())
            SetLocalPasswordActivity_.intent(this).withOldPin(true).fromSettings(true).start();
        else
            SetPasswordActivity_.intentBuilder(this).fromSettings(true).start();
    }

    /**
     * Uses the stored physician.cell_phone_hidden rather than the switch, so it reflects the
     * loaded record, and applies the same rules as the hide-cell switch listener.
     */
    private void updateCloakCallViews() {

        if (!CallHelper.isCloakCallAllowed(this)) {
            cloakCallContainer.setVisibility(View.GONE);
            return;
        }
        cloakCallContainer.setVisibility(View.VISIBLE);

        allowCloakCallSwitch.setEnabled(physician.cell_phone_hidden);
        cloakCallHintText.setEnabled(physician.cell_phone_hidden);
        cellHiddenCallText.setEnabled(physician.cell_phone_hidden);
        if (physician.cell_phone_hidden) {
            cellHiddenCallText.setVisibility(View.GONE);
        }
        else {
            cellHiddenCallText.setVisibility(View.VISIBLE);
            cellHiddenCallText.setText(R.string.cloak_call_enable_cell_hidden_text);
        }
    }
}
