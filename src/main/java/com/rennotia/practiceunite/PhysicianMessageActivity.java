/*
 * Composes and sends a secure text to one or more physicians, with an optional image and a receipt
 * confirmation setting. Recipients are entered as tokens in the physician field. Typing feeds a
 * debounced remote search, which switches to a local cursor loader after the first remote failure;
 * recipients can also come from a search dialog. selectedPhysicians is kept in step with the
 * tokens. Sending checks that there are recipients and content, then posts one multipart request
 * for a single recipient, or for several creates a group first (unless groupId is set) and posts
 * to it. Returned messages are synced into the local database before the activity finishes or
 * shows the server's message.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rennotia.practiceunite.adapter.PhysicianAutoCompleteAdapter;
import com.rennotia.practiceunite.adapter.PhysicianListAdapter2;
import com.rennotia.practiceunite.loader.PhysicianCursorLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.PhysicianTokenTextView;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.util.PlanFilter;
import com.rennotia.practiceunite.views.ImagePickerBottomSheet;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.tokenautocomplete.TokenCompleteTextView;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the TextWatcher that drives recipient search, as the loader callbacks that supply local
 * results, and as the listener for the bottom sheet's attachment and receipt options.
 */
public class PhysicianMessageActivity extends PracticeUniteActivity
        implements TextWatcher, LoaderManager.LoaderCallbacks<Cursor>,ImagePickerBottomSheet.OnPickerOptionListener{

    /**
     * Recipients actually sent to; its size chooses between the single and group send paths. The
     * token listener, the pick callbacks and LoadPhysicianTask all add to or remove from it.
     */
    List<Physician> selectedPhysicians = new ArrayList<Physician>();
    PhysicianTokenTextView physicianField;

    /**
     * Visible while a remote search is in flight; hidden on response, failure, a finished local
     * load, or an empty keyword.
     */
    ProgressBar searchProgress;

    /**
     * Disabled together with the physician field in CEO connect mode.
     */
    ImageButton addButton;

    /**
     * Its background colour shows whether an image is attached: selection colour when one is set,
     * camera colour after it is removed.
     */
    CardView photoCard;

    /**
     * Hidden, along with receiptCard, whenever more than one recipient token is present.
     */
    CardView deliveryCard;

    CardView receiptCard;



    public TextView titleView;
    public EditText messageInput;  //Message text to be sent.
    /**
     * Static, so one dialog reference is shared by every instance of this activity; onPause
     * cancels it if it is showing.
     */
    private static ProgressDialog loadingDialog;
    /**
     * Replaced with a new sheet each time photo, delivery or receipt options are opened.
     */
    private ImagePickerBottomSheet attachmentDialog;

    FrameLayout imageContainer;
    ImageView imagePreview;
    ImageButton sendButton;

    /**
     * When above 0, setupViews preselects this physician as the first recipient.
     */
    int initialPhysicianId;
    /**
     * Nonzero means group sends go straight to this existing group instead of creating a new one.
     */
    int groupId;
    /**
     * Sent as is_ceo_connect "1" or "0"; it also locks recipient editing and is passed to the
     * local results adapter and the search dialog.
     */
    boolean ceoConnect;
    /**
     * Shown in the preview when imagePath is set.
     */
    String thumbUrl;
    /**
     * Id of an image already known to the server; sent as image_id only when above 0, and 0 means
     * none.
     */
    int imageId;
    /**
     * Takes priority over imagePath in buildAttachments: its backup path is sent as the thumb part
     * and its primary path as the image part.
     */
    StoragePaths imageAttachment; //Attachment selected from the album.
    /**
     * When above 0, setupViews fills the message box from this stored message and may reuse its
     * image.
     */
    int forwardMessageId;
    /**
     * When set, setupViews turns it into imageFile and shows the preview that buildAttachments
     * later reads as a thumbnail.
     */
    String imagePath;
    Physician currentPhysician;
    /**
     * Created on the first local load; later loads only swap its cursor.
     */
    PhysicianListAdapter2 cursorAdapter;
    File imageFile;
    /**
     * Holds remote search results; created once and refreshed in place.
     */
    PhysicianAutoCompleteAdapter physicianAdapter;

    int originalPmId = 0; // Id of a forwarded message whose image is reused.
    /**
     * Receipt confirmation type from 0 to 4, sent as receipt_confirmation_type; it is forced back
     * to 0 whenever there is more than one recipient.
     */
    int receiptType = 0;

    /**
     * Error and info dialogs are collected here so onPause can cancel every one still showing.
     */
    List<Dialog> dialogs = new ArrayList<Dialog>();

    /**
     * Created on the activity's thread; used to debounce searchRunnable.
     */
    Handler handler = new Handler();

    /**
     * Maps bottom sheet codes to actions. 1001 opens the album. 1002 opens the camera. 1003 to
     * 1005 set receiptType 1 to 3 and highlight the receipt card. 1006 sets 4 and highlights the
     * delivery card. 1007 removes any attachment. Any other code means no receipt.
     */
    @Override
    public void onOptionSelected(int type) {
        if (type == 1001) {
            openAlbum();
        } else if (type == 1002) {
            // Nothing happens when the device reports no camera.
            if(Camera.getNumberOfCameras()>0) openCamera();
        }
        // 1003-1006 select the receipt confirmation type.
        else if(type == 1003){
            receiptType = 1;
            highlightReceiptOption(1);
        }
        else if(type == 1004){
            receiptType = 2;
            highlightReceiptOption(1);
        }
        else if(type == 1005){
            receiptType = 3;
            highlightReceiptOption(1);
        }
        else if(type == 1006){
            receiptType = 4;
            highlightReceiptOption(2);
        }
        else if(type == 1007){
            photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_camera_icon));
            // All three attachment sources are cleared so buildMessageParams and buildAttachments
            // send no image.
            imageId = 0;
            imageAttachment=null;
            originalPmId=0;
            clearImageCache();
            // Recomputed from the current text; for example, an empty text box now disables
            // sending, because imageId is 0 and imageAttachment is null.
            updateSendButton(messageInput.getText().length());
        }
        else{  //Default none(No Receipt).
            receiptType = 0;
            highlightReceiptOption(0);
        }

    }

    /**
     * Fetches one physician by id in the background, then looks the first id up in the local
     * database and adds it as a recipient. A failure is returned as the result so it is handled on
     * the UI thread.
     */
    private class LoadPhysicianTask extends AsyncTask<JSONArray, Void, Object>{

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(PhysicianMessageActivity.this, "", "Please wait");
        }

        @Override
        protected Object doInBackground(JSONArray... params) {
            try{
                LinkActions.fetchUsers(params[0]);
                return params[0];
            }catch (Exception e){
                // The exception is the return value, so onPostExecute can tell failure from
                // success with instanceof.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object s) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.cancel();
            }

            if(s instanceof Exception){
                ((Exception) s).printStackTrace();
            }else{
                try{
                    // The array holds the single initialPhysicianId that setupViews put in it, so
                    // element 0 is that id.
                    Physician physician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId((Integer)((JSONArray)s).get(0));
                    if(physician != null){
                        // A physician whose covering physician is the current user is not added; a
                        // toast explains why.
                        if(physician.covering_physician_id==App.getUserId(PhysicianMessageActivity.this)){
                            App.showErrorToast("You are covering for "+physician.toString(), PhysicianMessageActivity.this);
                            return;
                        }
                        physicianField.removeObject(physician);
                        selectedPhysicians.add(physician);
                        physicianField.addObject(physician);
                    }else{
                        // A missing record is turned into an exception so it reaches the same
                        // error toast as a failed query.
                        throw new Exception();
                    }
                }catch (Exception e){
                    App.showErrorToast("Error occurred", PhysicianMessageActivity.this);
                }
            }
        }
    }

    // Loads the local physician results for the current keyword.
    private void restartLoader() {
        // Loader id 0 is re-created, so onCreateLoader reads the current keyword and
        // onLoadFinished shows the new cursor.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Runnable that searches physicians on the backend for the current keyword.
     */
    boolean remoteSearchFailed = false;
    /**
     * Posted by afterTextChanged 500 ms after the last edit. Once remoteSearchFailed is true it
     * stays true, and later edits go straight to the local loader.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // An empty keyword sends no request.
            if (getSearchKeyword().isEmpty() || getSearchKeyword().length() == 0) {
                Log.e("MDContact", "Keyword Empty");
                return;
            }
            // Hides stale suggestions while the request is pending.
            physicianField.dismissDropDown();
            final Map<String, String> params = new HashMap<>();
            params.put("keyword", getSearchKeyword());
            params.put("search_mode", "secure_text");
            searchProgress.setVisibility(View.VISIBLE);
            ApiClient client = RetrofitFactory.createApi(ApiClient.class);
            client.searchPhysician(ServerApi.addCommonParams(params)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    searchProgress.setVisibility(View.GONE);
                    // A failed remote search falls back to local results each time.
                    restartLoader();
                    // The fallback toast appears only for the first failure.
                    if (remoteSearchFailed) {
                        return;
                    }
                    remoteSearchFailed = true;
                    App.showErrorToast("Remote search error. Showing local results", App.getAppContext());
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    searchProgress.setVisibility(View.GONE);
                    if (response.body() == null) {
                        return;
                    }
                    try {
                        ServerResponse insertResponse = new ServerResponse(response.body().string());
                        JSONObject insertResult = (JSONObject) insertResponse.response;
                        String keyWord = getSearchKeyword();
                        // Discards stale responses by comparing the current keyword with the
                        // echoed one, ignoring case. For example, a reply for "smi" is ignored
                        // once the field reads "smith", and any reply is ignored once the field is
                        // empty.
                        if (keyWord.length() == 0 || !keyWord.toLowerCase().equals(insertResult.optString("keyword").toLowerCase())) {
                            return;
                        }
                        // No UI work once the activity is closing.
                        if (isFinishing()) {
                            return;
                        }
                        JSONArray physicianList = insertResult.getJSONArray("Physicians");
                        // An empty result list shows a toast and leaves the current adapter as it
                        // is.
                        if (physicianList.length() == 0) {
                            App.showErrorToast("No results", PhysicianMessageActivity.this);
                        } else {
                            if (physicianAdapter == null) {
                                physicianAdapter = new PhysicianAutoCompleteAdapter(PhysicianMessageActivity.this, physicianList, null);
                            } else {
                                physicianAdapter.setPhysicianData(physicianList);
                                physicianAdapter.notifyDataSetChanged();
                            }
                            // Replaces the cursor adapter if local results were showing;
                            // onItemClick checks the adapter's type to know how to read the
                            // clicked row.
                            physicianField.setAdapter(physicianAdapter);
                            physicianField.showDropDown();
                        }
                        // Clears the composing-text state in the field.
                        physicianField.clearComposingText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Sends the message to group id with the same fields as a single send plus group_id. If the
     * loading dialog is still showing, its text is updated instead of opening a second one.
     */
    private void sendGroupMessage(int id) {
        HashMap<String, RequestBody> data = new HashMap<>();
        List<MultipartBody.Part> fileParts = new ArrayList<>();

        // If building fails, the exception is only printed and the request still goes out with
        // whatever maps were assigned before the throw.
        try {
            data = buildMessageParams();
            data.put("group_id", RetrofitFactory.createMultipartBody(String.valueOf(id)));
            fileParts = buildAttachments();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setMessage("Sending message");
        } else {
            // The dialog is indeterminate and cannot be cancelled by the user.
            loadingDialog = ProgressDialog.show(PhysicianMessageActivity.this, "", "Sending message", true, false);
        }

        ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
        apiClient.sendGroupPm(data, fileParts, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                App.showErrorToast(RetrofitFactory.getErrorMessage(t), getApplicationContext());
                t.printStackTrace();
                // Orientation is unlocked only on this failure path.
                App.unlockOrientation(PhysicianMessageActivity.this);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (response != null) {
                    try {
                        ServerResponse insertResponse = new ServerResponse(response.body().string());
                        JSONObject insertResult = (JSONObject) insertResponse.response;
                        // Each returned message is stored locally, together with the current
                        // user's record.
                        JSONArray privateMessages = insertResult.getJSONArray("data");
                        AnalyticsUtil.logEvent("sent_group_secure_text");
                        for (int i = 0; i < privateMessages.length(); i++) {
                            ModelSync.syncPrivateMessage(privateMessages.getJSONObject(i), getDatabaseHelper(), currentPhysician);
                        }
                        // A server "message" is shown first and the activity finishes only after
                        // OK; otherwise it finishes at once.
                        if (insertResult.has("message")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(PhysicianMessageActivity.this);
                            builder.setMessage(insertResult.getString("message"));
                            builder.setTitle("Info");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                        App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * 0 shows neither card highlighted, 1 highlights the receipt card and 2 highlights the
     * delivery card. Any other value leaves the colours unchanged.
     */
    private void highlightReceiptOption(int selection){
        if(selection == 0){
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_delivery_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_receipt_icon_color));
        }else if(selection == 1){
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_delivery_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
        }else if(selection == 2){
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_receipt_icon_color));
        }

    }

    /**
     * Sending is disabled only when length is 0 and neither imageId nor imageAttachment is set.
     * Callers pass 0 after attaching an image, because the image alone is enough; for example,
     * length 0 with imageId 42 enables the button.
     */
    private void updateSendButton(final int length){
        if(length==0 && imageId==0 && imageAttachment==null ){
            imageContainer.setBackgroundResource(R.drawable.circle_tintable_gray);
            sendButton.setEnabled(false);
            sendButton.setClickable(false);
        }else{
            imageContainer.setBackgroundResource(R.drawable.circle_tintable);
            sendButton.setEnabled(true);
            sendButton.setClickable(true);
        }
    }

    /**
     * With no groupId, creates a group from the selected ids, stores it locally and sends to the
     * id the server returns. Otherwise sends directly to groupId.
     */
    private void createGroupAndSend() {

        if (groupId == 0) {
            HashMap<String, String> data = new HashMap<>();
            JSONArray ids = new JSONArray();
            for (Physician physician : selectedPhysicians) {
                ids.put(physician.id);
            }
            // Ids go as one JSON string, for example "[12,34]" for two recipients.
            data.put("ids", ids.toString());

            // This dialog cannot be cancelled; it is closed in both callbacks before any group
            // send starts.
            loadingDialog = ProgressDialog.show(this, "", "Please wait", true, false);
            ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
            apiClient.createGroup(data, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    App.showErrorDialog(PhysicianMessageActivity.this, t.getMessage());
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    // A null body, as Retrofit gives for a non-success status, only closes the
                    // dialog; no message is shown.
                    if (response.body() != null) {
                        try {
                            ServerResponse serverResponse = new ServerResponse(response.body().string());
                            JSONObject innerResponse = (JSONObject) serverResponse.response;
                            // The group is stored locally before the message is sent to its id.
                            ModelSync.syncPhysicianGroup(innerResponse, getDatabaseHelper());
                            sendGroupMessage(innerResponse.getInt("id"));
                        } catch (Exception e) {
                            App.showErrorDialog(PhysicianMessageActivity.this, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            sendGroupMessage(groupId);
        }
    }

    //build attachments
    private List<MultipartBody.Part> buildAttachments() throws Exception {

        // An album attachment wins over imagePath. With neither, the list is empty and the message
        // is sent without files.
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        if (imageAttachment != null) {
            MultipartBody.Part thumbPart = MultipartBody.Part.createFormData(
                    "thumb", "image_thumb",
                    RequestBody.create(MediaType.parse("multipart/form-data"), imageAttachment.getBackupPath())
            );

            MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                    "image", "image_file",
                    RequestBody.create(MediaType.parse("multipart/form-data"), imageAttachment.getPrimaryPath())
            );
            fileParts.add(thumbPart);
            fileParts.add(imagePart);
        } else if (imagePath != null && imageFile != null) {
            // Reads the preview bitmap, which depends on setupViews having enabled its drawing
            // cache. The bitmap is re-encoded as PNG and sent as the thumb part, while imageFile
            // is sent as the image part.
            Bitmap bm = imagePreview.getDrawingCache();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageBytes = stream.toByteArray();
            MultipartBody.Part thumbPart = MultipartBody.Part.createFormData("thumb", "image_thumb",
                    RequestBody.create(MediaType.parse("multipart/form-data"), imageBytes));
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", "image_file",
                    RequestBody.create(MediaType.parse("multipart/form-data"), imageFile));
            fileParts.add(thumbPart);
            fileParts.add(imagePart);
        }
        return fileParts;
    }

    private HashMap<String, RequestBody> buildMessageParams() throws Exception {
        // The text is trimmed, so leading and trailing whitespace is never sent.
        HashMap<String, RequestBody> data = new HashMap<>();
        data.put("text", RetrofitFactory.createMultipartBody(messageInput.getText().toString().trim()));
        data.put("receipt_confirmation_type", RetrofitFactory.createMultipartBody(String.valueOf(receiptType)));
        data.put("is_ceo_connect", RetrofitFactory.createMultipartBody(ceoConnect ? "1" : "0"));
        // The device's time zone id, for example "Europe/London".
        data.put("timezone", RetrofitFactory.createMultipartBody(TimeZone.getDefault().getID()));
        if (imageId > 0) {
            data.put("image_id", RetrofitFactory.createMultipartBody(String.valueOf(imageId)));

        }
        // Present only when forwarding a message that carried an image.
        if (originalPmId != 0) {
            data.put("original_pm_id", RetrofitFactory.createMultipartBody(String.valueOf(originalPmId)));
        }

        return data;
    }

    /**
     * Only result code 1 is accepted, and it reads image_id from the extras; any other code is
     * ignored.
     */
    void onImageIdResult(int resultCode, Intent data) {

        if (resultCode == 1) {

            imageId = data.getExtras().getInt("image_id");

            photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            // 0 is passed because the image alone is enough to enable sending.
            updateSendButton(0);
        }

    }

    void onAlbumResult(int resultCode, Intent data) {
        // An album result replaces any server image id and forwarded image reference. Cancellation
        // or a missing extra shows the failure toast.
        if (resultCode == Activity.RESULT_OK && data.hasExtra("image_result")) {

            imageId = 0;
            originalPmId=0;

            imageAttachment = (StoragePaths) data.getExtras().getSerializable("image_result");
            photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            updateSendButton(0);
        } else {
            Toast.makeText(PhysicianMessageActivity.this, R.string.error_camera_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    //Sets up the toolbar, inputs and listeners.
    void setupViews() {

        // Sets up the toolbar and the message and recipient inputs, then applies any initial
        // recipient, forwarded message or image passed in fields. The text watcher that triggers
        // searches is added last.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // ORs in the no-suggestions flag so the other input type bits are kept.
        if (!App.isAutocorrectEnabled()) {
            messageInput.setInputType((messageInput.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        }

        // Starts disabled unless an image is restored further down.
        updateSendButton(0);

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                updateSendButton(length);

                // A lone space is cleared.
                if (messageInput.getText().toString().equals(" ")) {
                    // Setting the text fires this listener again; the second pass stops, because
                    // "" no longer equals " ".
                    messageInput.setText("");
                   updateSendButton(0);
                }
            }
        });
        physicianField.performBestGuess(false);

        // A comma is the only token separator, matching the ",," stripping in getSearchKeyword.
        char[] splitTokens = new char[1];
        splitTokens[0] = ',';
        physicianField.setSplitChar(splitTokens);
        physicianField.allowCollapse(false);
        physicianField.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);

        // After every add or remove, more than one token hides the delivery and receipt cards and
        // resets receiptType to 0, while zero or one token shows them.
        physicianField.setTokenListener(new TokenCompleteTextView.TokenListener<Object>() {
            @Override
            public void onTokenRemoved(Object token) {
                if (token instanceof Physician) {
                    // Removing a Physician token also removes it from the recipients.
                    selectedPhysicians.remove(token);
                }
                if (physicianField.getObjects().size() > 1) {
                    deliveryCard.setVisibility(View.GONE);
                    receiptCard.setVisibility(View.GONE);
                    receiptType = 0;
                    highlightReceiptOption(0);
                } else {
                    deliveryCard.setVisibility(View.VISIBLE);
                    receiptCard.setVisibility(View.VISIBLE);
                }
                physicianField.clearComposingText();
            }

            @Override
            public void onTokenAdded(Object token) {
                // A Cursor token from a local result row is dropped; onItemClick adds the matching
                // Physician once it is picked.
                if (token instanceof Cursor) {
                    physicianField.removeObject(token);
                }
                if (physicianField.getObjects().size() > 1) {
                    deliveryCard.setVisibility(View.GONE);
                    receiptCard.setVisibility(View.GONE);
                    receiptType = 0;
                    highlightReceiptOption(0);
                } else {
                    deliveryCard.setVisibility(View.VISIBLE);
                    receiptCard.setVisibility(View.VISIBLE);
                }
                physicianField.clearComposingText();
            }
        });

        physicianField.setThreshold(1);//will start working from first character
        // Resolves the clicked row to a Physician from whichever adapter is set, then lets
        // pickPhysician decide whether it is added.
        physicianField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (physicianField.getAdapter() == null) {
                    return;

                }

                Physician p = null;
                if (physicianField.getAdapter() instanceof PhysicianAutoCompleteAdapter) {
                    p = ((PhysicianAutoCompleteAdapter) physicianField.getAdapter()).getItem(i);
                } else if (physicianField.getAdapter() instanceof CursorAdapter) {
                    try {
                        // The row position indexes the cursor adapter's current cursor, and its
                        // _id is loaded from the local database.
                        Cursor currentCursor = cursorAdapter.getCursor();
                        if (currentCursor.moveToPosition(i)) {
                            p = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(currentCursor.getInt(currentCursor.getColumnIndex("_id")));
                        }
                    } catch (SQLException e) {
                        App.showErrorToast("Error", PhysicianMessageActivity.this);
                    }
                }
                if (p == null) {
                    return;
                }
                // A pick adds the token and adds the physician to the recipients only if not
                // already there; a decline removes both.
                p.pickPhysician(PhysicianMessageActivity.this, new Physician.Listener() {
                    @Override
                    public void onPhysicianPicked(Physician p) {
                        physicianField.addObject(p);
                        if (!selectedPhysicians.contains(p)) {
                            selectedPhysicians.add(p);
                        }
                        physicianField.clearComposingText();
                    }

                    @Override
                    public void onDeclined(Physician p) {
                        physicianField.removeObject(p);
                        selectedPhysicians.remove(p);
                        physicianField.clearComposingText();
                    }
                });
            }
        });

        // The initial recipient is looked up locally. If it is missing, a placeholder holding only
        // the id is added while LoadPhysicianTask fetches the full record.
        if (this.initialPhysicianId > 0) {
            //Check if we have this physician locally
            try {
                Physician initPhysician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(initialPhysicianId);
                if(initPhysician == null){
                    //Do remote lookup...
                    JSONArray jArray = new JSONArray();
                    jArray.put(initialPhysicianId);
                    new LoadPhysicianTask().execute(jArray);

                    initPhysician = new Physician();
                    initPhysician.id = initialPhysicianId;
                }else{
                    if(initPhysician.covering_physician_id==App.getUserId(PhysicianMessageActivity.this)){
                        App.showErrorToast("You are covering for "+initPhysician.toString(), PhysicianMessageActivity.this);
                        // Covering for this physician closes the screen, and the return skips the
                        // rest of setup.
                        finish();
                        return;
                    }
                }
                selectedPhysicians.add(initPhysician);
                physicianField.addObject(initPhysician);
            } catch (SQLException e) {
                Log.i("MDContact", "Unable to get physician by id");
            }
        }

        // A forwarded message's decrypted text fills the box. If it has an image, originalPmId
        // points at it and the photo card is marked.
        if (forwardMessageId > 0) {
            //Load the message being forwarded
            try {
                PrivateMessage forwardMessage = (PrivateMessage) getDatabaseHelper().getPrivateMessageDao().queryForId(forwardMessageId);
                if (forwardMessage != null) {
                    messageInput.setText(AesCrypto.decryptBase64(forwardMessage.text));
                    if(forwardMessage.image_id!=0) { //Reuse the forwarded message's image.
                        originalPmId = forwardMessage.id;

                        photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
                        updateSendButton(0);
                    }
                } else {
                    App.showErrorToast("Unable to forward secure text.", this);
                }
            } catch (SQLException e) {
                App.showErrorToast("Unable to forward secure text.", this);
                App.reportError("MDContact", e, "Error when trying to forward secure text");
            }
        }

        if (imagePath != null) {
            // The drawing cache must be on so buildAttachments can read the preview bitmap.
            imagePreview.setDrawingCacheEnabled(true);
            imageFile = new File(imagePath);
            SecureImageLoader.sharedInstance().displayImage(thumbUrl, imagePreview, ImageOptions.attachmentPlaceholderOptions());
            imagePreview.setVisibility(View.VISIBLE);
            updateSendButton(0);

        }
        // Marks the photo card for an image id or album attachment set before setup.
        if (imageId != 0 || imageAttachment != null) {
            photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            updateSendButton(0);
        }
        // In CEO connect mode recipients cannot be edited or added.
        if (ceoConnect) {
            physicianField.setEnabled(false);
            addButton.setEnabled(false);
        }

        // Added after the tokens above, so adding them does not start a search through this
        // watcher.
        physicianField.addTextChangedListener(this);
        physicianField.allowDuplicates(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor held by the adapter.
        if (cursorAdapter != null) {
            cursorAdapter.swapCursor(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        try {
            if (cursorAdapter == null) {
                // changeCursor is overridden to swapCursor, which does not close the old cursor
                // and so leaves closing to the loader.
                cursorAdapter = new PhysicianListAdapter2(PhysicianMessageActivity.this, data, ceoConnect) {
                    @Override
                    public void changeCursor(Cursor cursor) {
                        super.swapCursor(cursor);
                    }
                };
            } else {
                cursorAdapter.swapCursor(data);
            }

            // Replaces the remote adapter if it was showing. Any exception here is swallowed.
            physicianField.setAdapter(cursorAdapter);
            searchProgress.setVisibility(View.GONE);
            physicianField.showDropDown();
        } catch (Exception e) {
        }


    }

    /**
     * Checks for recipients and content. More than one recipient goes through the group path; one
     * recipient gets a direct send to selectedPhysicians.get(0).
     */
    void sendSecureText() {

        if (selectedPhysicians.size() == 0) {
            App.showErrorToast("Please select a physician", getApplicationContext());
            return;
        }

        // Whitespace-only text with no image is rejected, because the text is trimmed before the
        // check.
        if (imageId == 0 && imageAttachment == null && messageInput.getText().toString().trim().length() == 0) {
            App.showErrorToast("Please, enter your message!", getApplicationContext());
            return;
        }

        if (selectedPhysicians.size() > 1) {
            createGroupAndSend();

            return;
        }

        HashMap<String, RequestBody> data = new HashMap<>();
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        try {
            // A build failure is only printed; the request still goes out with what was built.
            data = buildMessageParams();
            fileParts = buildAttachments();

        } catch (Exception e) {
            e.printStackTrace();
        }

        loadingDialog = ProgressDialog.show(PhysicianMessageActivity.this, "Please wait", "Sending");

        ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);

        apiClient.sendPm(selectedPhysicians.get(0).id, data, fileParts, ServerApi.addCommonParams(null)).enqueue(new
                                                                                                                         Callback<ResponseBody>() {
                                                                                                                             @Override
                                                                                                                             public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                                                                                                 if (loadingDialog != null && loadingDialog.isShowing()) {
                                                                                                                                     loadingDialog.cancel();
                                                                                                                                 }
                                                                                                                                 if (response.body() != null) {
                                                                                                                                     try {
                                                                                                                                         ServerResponse insertResponse = new ServerResponse(response.body().string());
                                                                                                                                         JSONObject insertResult = (JSONObject) insertResponse.response;
                                                                                                                                         // A missing result or null "data" shows an error and
                                                                                                                                         // keeps the activity open.
                                                                                                                                         if (insertResult == null || insertResult.isNull("data")) {
                                                                                                                                             dialogs.add(App.showErrorDialog(PhysicianMessageActivity.this, "Something went wrong, please try again"));
                                                                                                                                             return;
                                                                                                                                         }
                                                                                                                                         JSONArray pmArray = insertResult.getJSONArray("data");
                                                                                                                                         for (int i = 0; i < pmArray.length(); i++) {
                                                                                                                                             ModelSync.syncPrivateMessage(pmArray.getJSONObject(i), getDatabaseHelper(), currentPhysician);
                                                                                                                                         }
                                                                                                                                         AnalyticsUtil.logEvent("sent_secure_text");
                                                                                                                                         // Unlike the group path, a server "message" here
                                                                                                                                         // leaves the activity open after the alert is
                                                                                                                                         // dismissed.
                                                                                                                                         if (insertResult.has("message")) {
                                                                                                                                             AlertDialog.Builder builder = new AlertDialog.Builder(PhysicianMessageActivity.this);
                                                                                                                                             builder.setMessage(insertResult.getString("message"));
                                                                                                                                             builder.setTitle("Alert");
                                                                                                                                             builder.setNegativeButton("OK", null);
                                                                                                                                             AlertDialog dialog = builder.create();
                                                                                                                                             dialog.show();
                                                                                                                                             dialogs.add(dialog);
                                                                                                                                         } else {
                                                                                                                                             finish();
                                                                                                                                         }
                                                                                                                                     } catch (Exception e) {
                                                                                                                                         dialogs.add(App.showErrorDialog(PhysicianMessageActivity.this, "Something went wrong, please try again. \n " + e.getMessage()));
                                                                                                                                         String errorStr = "Error sending secure text: " + e.getMessage();
                                                                                                                                         App.reportError("MDContact", e, errorStr);
                                                                                                                                         App.logBreadcrumb(errorStr, PhysicianMessageActivity.this);
                                                                                                                                     }
                                                                                                                                 } else {
                                                                                                                                     // A null body, such as for a non-success status,
                                                                                                                                     // shows the generic error.
                                                                                                                                     dialogs.add(App.showErrorDialog(PhysicianMessageActivity.this, "Something went wrong, please try again"));
                                                                                                                                 }

                                                                                                                             }

                                                                                                                             @Override
                                                                                                                             public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                                                                                                 Log.d("MDContact", "onFailure NOT transmitted to server.");
                                                                                                                                 if (loadingDialog != null && loadingDialog.isShowing()) {
                                                                                                                                     loadingDialog.cancel();
                                                                                                                                 }
                                                                                                                                 // A network failure shows a toast and keeps
                                                                                                                                 // everything typed, so the send can be retried.
                                                                                                                                 App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                                                                                                                                 t.printStackTrace();
                                                                                                                             }
                                                                                                                         });
    }


    public void openAlbum() {
        Log.v("MDContact", "Will show album");
        // Started with request code 3.
        SecurePhotoAlbumActivity_.builder(this).startForResult(3);
    }

    public void openCamera() {
        // Started with request code 2.
        CameraActivity_.builder(this).startForResult(2);
    }

    /**
     * Passes the ids of the current recipients, skipping null entries. The same list is given to
     * the listener, so toggles in the dialog update it.
     */
    void showPhysicianPicker() {
        List<Integer> selectedIds = new ArrayList<>();
        for (Physician physician : selectedPhysicians) {
            if (physician != null) {
                selectedIds.add(physician.id);
            }
        }
        PhysicianSearchDialog dialog = new PhysicianSearchDialog.Builder(this).setGroupIds(selectedIds).setSelectable(ceoConnect).build();
        dialog.setPhysicianListener(new PhysicianSelectionListener(this, selectedIds, dialog));
        dialog.show();
        dialog.onPositionChanged(R.drawable.ic_done_black_24dp);
    }

    void showPhotoOptions() {
        attachmentDialog = ImagePickerBottomSheet.newInstance();
        attachmentDialog.setListener(this);
        // The sheet gets a true selection flag with receiptType only when an image is attached.
        if(imageId!=0 || imageAttachment!=null) {
            attachmentDialog.setSelection(true,receiptType);
        }
        attachmentDialog.show(getSupportFragmentManager(), "add_photo");
    }

    /**
     * Same sheet as the photo options, with a false selection flag and the current receiptType.
     */
    void showDeliveryOptions(){
        attachmentDialog = ImagePickerBottomSheet.newInstance();
        attachmentDialog.setListener(this);
        attachmentDialog.setSelection(false,receiptType);
        attachmentDialog.show(getSupportFragmentManager(), "add_delivery");
    }

    /**
     * Identical to showDeliveryOptions except for the fragment tag.
     */
    void showReceiptOptions(){
        attachmentDialog = ImagePickerBottomSheet.newInstance();
        attachmentDialog.setListener(this);
        attachmentDialog.setSelection(false,receiptType);
        attachmentDialog.show(getSupportFragmentManager(), "add_receipt");
    }

    void closeActivity() {
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Each edit cancels the pending search and reposts it 500 ms later, so typing "smi"
        // quickly sends one request, for "smi". After a remote failure, every edit reloads local
        // results instead.
        String currentKeyword = getSearchKeyword();
        handler.removeCallbacks(searchRunnable);


        if (currentKeyword != null && currentKeyword.length() > 0) {
            if (remoteSearchFailed) {
                restartLoader();
                return;
            }
            handler.postDelayed(searchRunnable, 500);
            physicianField.dismissDropDown();

        } else {
            searchProgress.setVisibility(View.GONE);
            physicianField.dismissDropDown();
        }
    }


    /**
     * Never returns null. Every ",," pair is removed and the result is trimmed; for example,
     * "Smith,, jo " becomes "Smith jo".
     */
    private String getSearchKeyword() {

        String keyWord = null;
        if (physicianField != null && physicianField.getText().length() > 0) {
            //Always remove ,, double comma.
            keyWord = physicianField.getText().toString().replaceAll(",,", "").trim();
        } else {
            keyWord = "";
        }

        return keyWord;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The current user's record is passed to every message sync; a failed lookup leaves it
        // null.
        try {
            currentPhysician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
        } catch (SQLException e) {
            Log.e("MDContact", "Error fetching User info");
            e.printStackTrace();
        }
        if (ceoConnect) {
            setTitle("CEO Connect");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * With a non-empty keyword the filter gets that query; otherwise an unfiltered PlanFilter is
     * used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        PlanFilter planFilter = new PlanFilter();
        if (getSearchKeyword() != null && getSearchKeyword().length() > 0) {
            planFilter.setQuery(getSearchKeyword());
        }

        return new PhysicianCursorLoader(this, planFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes temporary image files when the activity is destroyed.
        clearImageCache();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it, then reruns setupViews.
        setIntent(intent);
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels all open dialogs; the list is cleared even if a cancel throws.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        try {
            for(Dialog dialog : dialogs){
                if(dialog != null && dialog.isShowing()){
                    dialog.cancel();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            dialogs.clear();
        }

        // Stops local loading; the next afterTextChanged restarts it.
        getSupportLoaderManager().destroyLoader(0);
        clearImageCache();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only imageId is restored; it is present only when it was above 0.
        if(savedInstanceState.containsKey("imageId")) {
            imageId = savedInstanceState.getInt("imageId");
            photoCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            updateSendButton(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a server image id is saved; other attachment fields are not.
        if(imageId>0) {
            outState.putInt("imageId", imageId);
        }
    }

    /**
     * Deletes temporary files through TempFileManager; called when the attachment is removed, on
     * pause and on destroy.
     */
    public void clearImageCache() {
        TempFileManager.deleteTempFiles();
    }
}
