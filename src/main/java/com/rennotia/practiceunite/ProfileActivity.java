/*
 * Shows a physician's profile from the local database and, when the profile is the signed-in
 * user's own, lets them replace their photo or email support. populateView reads the physician by
 * physicianId, fills in name, presence, mood and status, and loads a server profile page into the
 * web view. A photo change runs from showPhotoChooser to the camera or gallery, then through an
 * editable preview to uploadSelfie, which posts both image files and starts a sync. The sync's
 * "syncCompleted" broadcast is received only between onResume and onPause; it re-reads the
 * physician, redraws the photo and closes the shared progressDialog.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends PracticeUniteActivity {
    ImageView photoView;
    /**
     * Row id read by populateView; zero or a negative value makes the screen close at once.
     */
    int physicianId;
    private Uri pendingPhotoUri = null;
    /**
     * Database row for the shown physician, replaced on each sync broadcast; loadPhoto does
     * nothing while it is null.
     */
    private Physician physician;

    ImageView avatarView;

    TextView nameView;
    TextView moodView;
    TextView statusView;

    Toolbar toolbar;

    ViewGroup actionsGroup;

    ImageView selfieImage;
    WebView webView;

    TextView moreInfoButton;

    /**
     * Dismisses whatever dialog is held in progressDialog, including the upload wait dialog and
     * the photo chooser, then queries the physician again so a changed image URL is picked up.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                // If this query throws, the earlier physician object stays in place and its photo
                // is drawn again.
                physician = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
            } catch (SQLException e) {

            }
            loadPhoto();
        }
    };

    /**
     * Builds a mailto chooser whose recipient comes from the supportEmail preference, falling back
     * to the bundled string, and whose subject carries the hospital id and user id. The body
     * embeds physician.toString(), so physician must already be set by populateView; any exception
     * is reported and shown as a toast instead of being thrown.
     */
    private void sendSupportEmail() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto:"));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{App.getStringPref("supportEmail", getString(R.string.supportEmail), this)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_update_email_subject, CallHelper.getHospitalId(App.getAppContext()), App.getUserId(this)));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.profile_update_email_template, physician.toString()));

            // resolveActivity gives null when no app can handle the intent, which is shown as an
            // unconfigured email client rather than letting startActivity throw.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, "It may take up to two business days to process this request. Some changes require additional approval."));
            } else {
                Toast.makeText(this, "Your email client is not configured.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            App.reportError("EditProfileActivity", e, "Problem sending email to support");
            App.showErrorToast("Problem sending email to support", this);
        }
    }


    /**
     * Requests the full image through the shared secure loader with the selfie placeholder; it
     * runs on first populate and after every sync, so an uploaded photo replaces the old one.
     */
    private void loadPhoto() {
        if (physician == null) {
            return;
        }

        String imageUrl = physician.getFullImageUrl();
        SecureImageLoader.sharedInstance().displayImage(imageUrl, photoView, ImageOptions.selfiePlaceholderOptions());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("syncCompleted"));
    }

    void closeScreen() {
        finish();
    }

    /**
     * Camera is offered only when the device reports at least one camera, so the list is either
     * [Camera, Gallery] or just [Gallery]. The click handler matches on the label, not the index,
     * because Gallery's index shifts between 0 and 1. The shown dialog goes into progressDialog,
     * so a sync broadcast also dismisses it.
     */
    void showPhotoChooser() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final List<String> options = new ArrayList<>();
        if (Camera.getNumberOfCameras() > 0) {
            options.add("Camera");
        }
        options.add("Gallery");

        ArrayAdapter<String> adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, options);
        dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (options.get(which).equalsIgnoreCase("Camera")) {
                    openCamera();
                } else if (options.get(which).equalsIgnoreCase("Gallery")) {
                    openGallery();
                }
            }
        });
        progressDialog = dialogBuilder.show();
    }

    /**
     * Needs the views bound and physicianId set before it runs. It closes the screen when the id
     * is not positive or no row is found, so the later steps can use physician without null
     * checks.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void populateView() {
        if (physicianId <= 0) {
            finish();
            return;
        }

        try {
            physician = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (physician == null) {
            App.showErrorToast("Error displaying information", this);
            finish();
            return;
        }

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loadPhoto();

        nameView.setText(physician.toString());
        avatarView.setImageBitmap(physician.getPresence().bitmap);

        // Set text and visibility for mood, dnd, and unavailable
        Physician.Presence presence = physician.getPresence();
        // A null or empty mood always hides the view; a mood is shown only while the
        // showMoodMessage preference is on (default true), and otherwise visibility stays as the
        // layout left it.
        if (physician.mood == null || physician.mood.length() <= 0) {
            moodView.setVisibility(View.GONE);
        } else if (App.getBooleanPref("showMoodMessage", true, this)) {
            moodView.setVisibility(View.VISIBLE);
            moodView.setText(physician.mood);
        }

        // Status priority is covering physician first, then do-not-disturb, then unavailable. For
        // example, covering_physician_id 12 shows the covered message even when presence is DND.
        // The covering name falls back to an empty string when that physician is not loaded.
        if (physician.covering_physician_id > 0) {
            statusView.setVisibility(View.VISIBLE);
            String coveringPhysician = physician.getCoveringPhysician() != null ? physician.getCoveringPhysician().toString() : "";
            statusView.setText(getString(R.string.covered_alert_message, coveringPhysician));
        } else if (presence.status.equals(getResources().getString(R.string.presence_dnd)) || physician.getPresenceOrDefault().status.equals(App.presenceDnd)) {
            statusView.setVisibility(View.VISIBLE);
            if (physician.getDndIntervalStart() != null && physician.getDndIntervalEnd() != null) {
                statusView.setText(String.format(getString(R.string.dnd_text), physician.getDndIntervalStart(), physician.getDndIntervalEnd()));
            }
        } else if (physician.getPresence().status.equals(App.presenceUnavailable)) {
            statusView.setText(getString(R.string.unavailable_text));
        } else {
            statusView.setVisibility(View.GONE);
        }


        int meId = App.getUserId(this);
        // Viewing someone else hides the selfie, the edit actions and the more-info button; the
        // web page still loads in both cases.
        if (meId != physicianId) { // hide edit options if not this physician profile
            setTitle("More Information");
            selfieImage.setVisibility(View.GONE);
            actionsGroup.setVisibility(View.GONE);
            moreInfoButton.setVisibility(View.GONE);
        } else {
            setTitle("Update Profile");
        }

        // The page URL is built from the hospital id, the viewer's id and the profile's id, and is
        // requested with the common server headers.
        String url = ServerApi.buildUrl(getString(R.string.physician_profile_url, physician.hospital_id, meId, physicianId));
        webView.loadUrl(url, ServerApi.getCommonHeaders());
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser app.
        webView.setWebViewClient(new WebViewClient(){

        });
        webView.setWebChromeClient(new WebChromeClient() {

        });
    }

    /**
     * A successful result carrying a URI opens an editable preview with request code 6; a
     * cancelled result or a missing URI does nothing.
     */
    public void onPreviewResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.getData() != null) {
            ImagePreviewActivity_.newImagePreviewBuilder(this).setImagePath(data.getData().toString()).setEditable(true).startForResult(6);
        }
    }

    /**
     * Only a successful result carrying the image_result extra reaches uploadSelfie.
     */
    public void onImagePickResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.hasExtra("image_result")) {
            uploadSelfie(data);
        }
    }

    /**
     * Expects image_result to hold a StoragePaths. Its backup path is sent as the "thumb" part and
     * its primary path as the "image" part, both typed multipart/form-data; a missing extra shows
     * the camera-failure toast instead.
     */
    public void uploadSelfie(Intent data) {
        if (data != null && data.hasExtra("image_result")) {
            StoragePaths paths = (StoragePaths) data.getExtras().getSerializable("image_result");
            File thumbImage = paths.getBackupPath();
            File image = paths.getPrimaryPath();

            final RequestBody photoBody = RequestBody.create(MediaType.parse("multipart/form-data"), thumbImage);
            MultipartBody.Part thumbBody = MultipartBody.Part.createFormData("thumb", "image_thumb", photoBody);

            final RequestBody largeThumb = RequestBody.create(MediaType.parse("multipart/form-data"), image);
            MultipartBody.Part imageBody = MultipartBody.Part.createFormData("image", "image_file", largeThumb);

            // The callbacks dismiss this dialog on failure; on success the sync started below
            // closes it through syncReceiver.
            progressDialog = ProgressDialog.show(this, "", "Please wait");
            ApiClient api = RetrofitFactory.createApi(ApiClient.class);
            Call<ResponseBody> call = api.setSelfie(thumbBody, imageBody, ServerApi.addCommonParams(null));

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    App.showErrorToast("Error uploading images", ProfileActivity.this);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A body means the server took the images: the dialog stays open until the
                    // sync this starts sends its broadcast. A null body closes the dialog without
                    // a toast.
                    if (response.body() != null) {
                        App.startSyncService(ProfileActivity.this);
                    } else if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

            });
            // Logged as soon as the request is queued, before the server answers.
            AnalyticsUtil.logEvent("set_profile_image");
        } else {
            Toast.makeText(this, R.string.error_camera_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 3 marks the camera result.
     */
    void openCamera() {
        CameraActivity_.builder(this).setEditable(true).startForResult(3);
    }

    void openGallery() {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            // Request code 5 marks the gallery result; the catch covers devices with no picker,
            // where startActivityForResult throws.
            startActivityForResult(photoPickerIntent, 5);
        } catch (Exception e) {
            App.showErrorToast("Unable to open gallery", this);
            e.printStackTrace();
        }
    }

    void emailSupport() {
        sendSupportEmail();
    }
}
