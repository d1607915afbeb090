/*
 * Runs one conversation screen whose kind is picked by three ids: patientId, groupId and
 * physicianId. The loader, setupView and loadRecipientInfo check patientId before groupId, while
 * sendMessage, toggleMute, addParticipants and AddParticipantsTask check groupId first. setupView
 * fills the list, input bar and toolbar from local database rows and starts loadRecipientInfo,
 * whose async reply may resync the patient or group and flip canPost, chatDisabled and the input
 * panels. ConversationLoader delivers messages; it is restarted on resume, on syncCompleted
 * broadcasts while resumed, and after sends, recalls, deletions and participant changes. Sending
 * turns the input, receiptType, imageId, forwardMessageId and pendingImage into multipart params,
 * and handleSendResponse syncs the returned messages and resets the composer. Long-press options
 * store the chosen message in selectedMessage, which forwarding, recall, deletion and attachment
 * opening then read.
 */
package com.rennotia.practiceunite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.MessageAdapter;
import com.rennotia.practiceunite.adapter.PrivateMessageAdapter;
import com.rennotia.practiceunite.loader.ConversationLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ImageWindow;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.misc.image.SecureImageLoader;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.ConversationMessageModel;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.ModelSync;
import com.rennotia.practiceunite.views.ImagePickerBottomSheet;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.j256.ormlite.stmt.StatementBuilder;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.CipherInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Conversation screen for a physician, group or patient chat.
 */
@SuppressLint("LongLogTag")
public class GroupEditActivity extends PracticeUniteActivity implements
        LoaderManager.LoaderCallbacks<List<MessageAdapter.MessageItem>>,
        TextWatcher,
        MessageAdapter.MessageListener,
        FlexibleAdapter.OnItemLongClickListener,
        PhysicianSearchDialog.PhysicianListener,
        ImagePickerBottomSheet.OnPickerOptionListener {
    /**
     * Other member of a one-to-one chat. It only decides the chat kind when patientId and groupId
     * are both 0. AddParticipantsTask sets it back to 0 once a new group has been created from
     * this chat.
     */
    int physicianId;
    /**
     * Id of the group chat. A value above 0 selects group behaviour in the loader, the menu,
     * sending and muting. AddParticipantsTask can set it from a group the server creates.
     */
    int groupId = 0;
    /**
     * When above 0, setupView prefills the input with that message's decrypted text and image, and
     * buildMessageParams sends it as original_pm_id. clearAttachment resets it to 0.
     */
    int forwardMessageId = 0;
    /**
     * Id of a patient-centric chat. A value above 0 makes setupView, onCreateLoader and
     * loadRecipientInfo treat the screen as a patient chat, even if groupId is also set.
     */
    int patientId = 0;
    boolean flag;
    EditText messageInput;
    LinearLayout inputBar;
    ImageButton attachButton;
    FrameLayout attachButtonFrame;
    CardView cameraCard;
    CardView deliveryCard;
    CardView receiptCard;
    LinearLayout actionBar;
    ViewGroup notMemberPanel;
    TextView noticeText;
    ImageView attachmentPreview;
    ImageWindow imageWindow;
    ViewGroup previewContainer;
    Toolbar toolbar;
    TextView titleText;
    ImageView avatarView;
    RecyclerView messageList;
    TextView participantCountText;
    /**
     * The one-to-one recipient. sendDirectMessage reads recipient.id for the request. When the
     * physician is not in the local database, setupView stores a new empty Physician here and sets
     * isNewRecipient.
     */
    public Physician recipient;
    /**
     * One field holds the progress dialog for sends, mute changes, attachment downloads and
     * recalls. Each operation overwrites it, so a callback closes whichever dialog is current when
     * it runs.
     */
    ProgressDialog loadingDialog;
    Physician currentUser;
    PrivateMessage selectedMessage;
    List<PrivateMessage> messages;
    AudioPlayerDialog audioDialog;
    SmoothScrollLinearLayoutManager layoutManager;
    boolean sendingInProgress = false;
    /**
     * Sent as "1" or "0" in is_ceo_connect and passed to the loader. When true, no options menu is
     * built, and the participant picker is built with setSelectable(true).
     */
    boolean isCeoConnect = false;
    /**
     * Read once when the activity object is constructed. It falls back to the value of
     * CallHelper.CallLengthLimit.Default when the FONT_SIZE pref is missing. setupView applies it
     * to the input.
     */
    private final int fontSize = App.getIntPref("FONT_SIZE", CallHelper.CallLengthLimit.Default.getValue(), App.getAppContext());
    /**
     * Dialogs raised by send results. onPause cancels the ones still showing and empties the list,
     * but only when the activity is finishing.
     */
    List<Dialog> openDialogs = new ArrayList<Dialog>();
    /**
     * Server-side id of an image chosen from the album, or of a forwarded message's image. It is
     * added to the request as image_id only when above 0, and it is kept across instance-state
     * save and restore.
     */
    int imageId = 0;
    /**
     * Formats the sent time shown in the title of the message Details dialog. It uses US locale so
     * the AM/PM marker stays in English.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("M/d h:mma", Locale.US);
    // No permission to send
    boolean canPost = true;
    // Chat is disabled for patient-centric chats
    boolean chatDisabled = false;
    // has the initial load been done yet?  Then scroll to bottom, otherwise don't scroll
    boolean initialLoadDone = false;
    // New Conversation or existing, used to prevent adding group compose menu option
    boolean isNewRecipient = false;
    /**
     * Set in onCreate from App.getUserId. Seen-marking and the first-unread search compare sender
     * ids against it so that the user's own messages are skipped.
     */
    private int currentUserId;
    // filepath of image for sending
    private StoragePaths pendingImage;
    /**
     * Created on the first non-null list in onLoadFinished. Later loads pass their list to
     * updateDataSet on the same adapter. Until then, markVisibleMessagesSeen returns early because
     * this is null.
     */
    private MessageAdapter adapter;
    // Type of receipt confirmation required
    int receiptType = 0;
    /**
     * A new sheet is created each time one of the three pickers opens. The field always points at
     * the last one shown.
     */
    private ImagePickerBottomSheet photoSheet;
    // The list decoration and listeners are added once, even when setupView runs again
    private boolean listListenersAdded = false;
    /**
     * Kept apart from listListenersAdded because the layout listener is added only after the
     * current-user check. setupView can return before reaching it.
     */
    private boolean layoutListenerAdded = false;
    /**
     * Registered in onResume for "syncCompleted" and unregistered in onPause. Each broadcast
     * reloads the conversation and, if the participant picker is open, refreshes its list as well.
     */
    private BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload the list
            getSupportLoaderManager().restartLoader(0, null, GroupEditActivity.this);

            if (participantsDialog != null && participantsDialog.isShowing()) {
                participantsDialog.reloadLoader();
            }
        }
    };
    /**
     * Ids of the participants shown in the participant picker
     */
    List<Integer> participantIds = new ArrayList<>();
    /**
     * Only contains new participants added from this activity
     */
    List<Integer> addedIds = new ArrayList<>();
    /**
     * Built fresh in addParticipants each time the option is chosen. It is dismissed by onPause,
     * by the Done button when nothing was added, and by AddParticipantsTask when it finishes.
     */
    PhysicianSearchDialog participantsDialog;

    /**
     * Delete a message
     *
     * @param pm
     */
    private void deleteMessage(PrivateMessage pm) {
        // A null message, for example when selectedMessage was never loaded, does nothing.
        if (pm == null) {
            return;
        }

        try {
            // The row stays in the local database with hidden set, and no server call is made. The
            // loader restart then rebuilds the list from the database.
            pm.hidden = true;
            getDatabaseHelper().getPrivateMessageDao().update(pm);
            // refresh the message log
            getSupportLoaderManager().restartLoader(0, null, this);
        } catch (SQLException e) {
            App.showErrorToast("Error deleting the message", GroupEditActivity.this);
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error when deleting pm");
        }
    }

    /**
     * Returns an empty list when no camera image is pending. Otherwise it returns two form parts:
     * "thumb", built from getBackupPath, and "image", built from getPrimaryPath, in that order.
     */
    private List<MultipartBody.Part> buildAttachmentParts() throws Exception {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (pendingImage != null) {
            MultipartBody.Part imageThumb = MultipartBody.Part.createFormData("thumb", "image_thumb", RequestBody.create(MediaType.parse("multipart/form-data"), pendingImage.getBackupPath()));
            MultipartBody.Part image = MultipartBody.Part.createFormData("image", "image_file", RequestBody.create(MediaType.parse("multipart/form-data"), pendingImage.getPrimaryPath()));
            parts.add(imageThumb);
            parts.add(image);
        }
        return parts;
    }

    /**
     * Builds the text fields shared by the group, patient and direct sends. The chat-specific id
     * is added afterwards by each send method. Example: text "  hi ", receiptType 2, not CEO
     * connect, imageId 0, forwardMessageId 15 gives text "hi", receipt_confirmation_type "2",
     * is_ceo_connect "0", the device timezone id, and original_pm_id "15", with no image_id.
     */
    private HashMap<String, RequestBody> buildMessageParams() throws Exception {
        HashMap<String, RequestBody> params = new HashMap<>();
        RequestBody body = RetrofitFactory.createMultipartBody(messageInput.getText().toString().trim());
        RequestBody receiptConfirmationType = RetrofitFactory.createMultipartBody(String.valueOf(receiptType));
        RequestBody ceoConnect = RetrofitFactory.createMultipartBody(isCeoConnect ? "1" : "0");
        RequestBody timezone = RetrofitFactory.createMultipartBody(TimeZone.getDefault().getID());
        RequestBody forward = RetrofitFactory.createMultipartBody(String.valueOf(forwardMessageId));
        // This body is built every time but is put into the map only when imageId is above 0.
        RequestBody image = RetrofitFactory.createMultipartBody(String.valueOf(imageId));
        params.put("text", body);
        params.put("receipt_confirmation_type", receiptConfirmationType);
        params.put("is_ceo_connect", ceoConnect);
        params.put("timezone", timezone);
        if (imageId > 0) {
            params.put("image_id", image);
        }
        if (forwardMessageId > 0) {
            params.put("original_pm_id", forward);
        }

        return params;
    }

    /**
     * Resets both ids, drops the camera image's cached files, hides the preview and restores the
     * camera card colour. clearCache runs before pendingImage is set to null so that the files can
     * still be reached. It does not touch the text or receiptType.
     */
    void clearAttachment() {
        forwardMessageId = 0;
        imageId = 0;
        if (pendingImage != null) {
            pendingImage.clearCache();
        }
        previewContainer.setVisibility(View.GONE);
        cameraCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_camera_icon));
        pendingImage = null;
        TempFileManager.deleteTempFiles();
    }

    /**
     * Walks the visible rows from newest to oldest and sends markSeen for the first incoming
     * unread message it finds, then stops, so each call makes at most one request. Example: rows
     * 10 to 14 are visible, 14 is the user's own and 13 is unread from someone else; only 13 is
     * marked. The scroll listener calls it again on each idle state.
     */
    private synchronized void markVisibleMessagesSeen() {
        if (layoutManager == null || adapter == null) {
            return;
        }

        // get the last visible position
        int newest = layoutManager.findLastVisibleItemPosition();
        // get the first visible position
        int oldest = layoutManager.findFirstVisibleItemPosition();
        // retrieve the message items list for the message data
        List<MessageAdapter.MessageItem> messages = adapter.getCurrentItems();

        // start from the newest item to the oldest item
        for (int i = newest; i >= oldest; i--) {
            // The first or last visible position can be RecyclerView.NO_POSITION (-1) or fall
            // outside the current items, for example while the list is being updated. Such indexes
            // are skipped.
            if (i < 0 || i >= messages.size()) {
                continue;
            }

            ConversationMessageModel data = messages.get(i).getMessage();
            // verify the message data object is not null
            // verify this user did not send the message
            // verify message not already read
            if (data == null || data.getSenderId() == currentUserId || data.isMessageRead()) {
                continue;
            }

            // mark this message seen
            RetrofitFactory.createIfV2Api(ApiClient.class).markSeen(data.getPmId()).enqueue(new Callback<ResponseBody>() {
                // The reply can carry several messages, so it is parsed as a JSONArray and each
                // entry is synced into the database with the current user's Physician row as
                // owner. Any exception, including a missing body, is only printed.
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        // get the response string
                        String responseString = response.body().string();
                        // the server can send back a list of messages, so we need to get a JSONArray
                        JSONArray jsonMessages = (JSONArray) new ServerResponse(responseString).response;
                        // update the messages from the response
                        if (jsonMessages.length() > 0) {
                            Physician owner = getDatabaseHelper().getPhysicianDao().queryForId(currentUserId);
                            // loop through the messages and update with the server data
                            for (int j = 0; j < jsonMessages.length(); j++) {
                                ModelSync.syncPrivateMessage(jsonMessages.getJSONObject(j), getDatabaseHelper(), owner);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });

            // Stops after the first request. Further unread rows wait for the next idle scroll or
            // the next delayed call.
            break;
        }
    }

    /**
     * Loads the full PrivateMessage behind the tapped row into selectedMessage and builds an
     * options list from it. Example: the user's own message with an image gives Forward, View
     * Attachment, Recall Message, Details, Delete; someone else's plain message gives Forward,
     * Delete. It always returns false.
     */
    @Override
    public boolean onMessageLongClick(int pos) {
        MessageAdapter.MessageItem data = adapter.getItem(pos);
        if (data == null || data.getMessage() == null) {
            return false;
        }

        // get the pm id
        int pmId = data.getMessage().getPmId();

        try {
            // selectedMessage stays set after the dialog closes. Forward, recall, delete and the
            // attachment viewer all read it later, not a copy.
            selectedMessage = getDatabaseHelper().getPrivateMessageDao().queryForId(pmId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (selectedMessage == null) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(GroupEditActivity.this);
        builder.setNegativeButton("Cancel", null);
        final ArrayList<String> options = new ArrayList<>();
        String message = AesCrypto.decryptBase64(selectedMessage.text);
        options.add("Forward");
        // View Attachment is offered only when the message has an image id above 0.
        if (selectedMessage.image_id > 0) {
            options.add("View Attachment");
        }
        // Recall and Details are offered only for messages whose sender is the current user. This
        // needs currentUser, which setupView loads.
        if (selectedMessage.sender != null && selectedMessage.sender.id == currentUser.id) {
            options.add("Recall Message");
        }
        if (selectedMessage.sender != null && selectedMessage.sender.id == currentUser.id) {
            options.add("Details");
        }
        options.add("Delete");
        // The click handler switches on the option label rather than its index, because the list's
        // length and order change with the message.
        builder.setItems(options.toArray(new String[options.size()]), new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (options.get(which)) {
                    case "Forward":
                        forwardMessage();
                        break;
                    case "Call":
                        CallHelper.dialNumber(GroupEditActivity.this, extractPhone(message), "Secure Text");
                        break;
                    case "Recall Message":
                        recallMessage2();
                        break;
                    case "View Attachment":
                        // open the attachment
                        openAttachment();
                        break;
                    // delete the message
                    case "Delete":
                        // The confirmation callback reads selectedMessage when Delete is pressed.
                        // It does not use the value held when the dialog opened.
                        App.showPositiveDialog(GroupEditActivity.this, "Are you sure?", "This message would be deleted permanently from this device", "Delete", "Cancel", new App.PositiveClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteMessage(selectedMessage);

                            }
                        });

                        break;
                    case "Details":
                        List<PrivateMessage> recipients;
                        try {
                            // A message sent to several people is stored as one row per receiver
                            // sharing pm_group_id. Loading all rows with that id lists every
                            // receiver. A pm_group_id of 0 or less shows only this row.
                            StatementBuilder qb = getDatabaseHelper().getPrivateMessageDao().queryBuilder();
                            if (selectedMessage.pm_group_id > 0) {
                                recipients = qb.where().eq("pm_group_id", selectedMessage.pm_group_id).query();
                            } else {
                                recipients = new ArrayList<>();
                                recipients.add(selectedMessage);
                            }
                        } catch (SQLException e) {
                            App.reportError("MessageLogActivity.TESTPOINT", e, "Error displaying pm details");
                            return;
                        }

                        PrivateMessageAdapter adapter = new PrivateMessageAdapter(GroupEditActivity.this, R.layout.recipients_row, recipients);
                        // Each row of the Details dialog is one receiver. Tapping a row opens that
                        // receiver's profile and closes the dialog.
                        new AlertDialog.Builder(GroupEditActivity.this).setTitle("Sent: " + timeFormat.format(selectedMessage.created_at)).setAdapter(adapter, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which1) {
                                // Get the receiver of the selected row
                                Physician p = recipients.get(which1).receiver;
                                // prevent crash if not in local db
                                if (p == null) {
                                    return;
                                }
                                // Open their profile
                                p.openProfile(GroupEditActivity.this, isCeoConnect);
                                dialog.dismiss();
                            }

                        }).show();
                        break;
                    default:
                        break;
                }
            }
        });
        // Create the alert dialog
        AlertDialog alertDialog = builder.create();
        // Show the alert message
        alertDialog.show();

        return false;
    }


    /**
     * A tap on a message opens the same options as a long press.
     */
    @Override
    public boolean onItemClick(View view, int pos) {
        // Reuses the long-press handler, so the return value is always false.
        return onMessageLongClick(pos);
    }

    /**
     * Opens the profile of the message's sender by sender id. It works the same for the user's own
     * messages.
     */
    @Override
    public void onSelfieClick(View view, int pos) {

        final MessageAdapter.MessageItem data = adapter.getItem(pos);
        if (data == null || data.getMessage() == null) {
            return;
        }
        PhysicianProfile_.newProfileBuilder(this).physicianId(data.getMessage().getSenderId()).start();
    }

    /**
     * A tap on a message's profile area opens its attachment when there is one. The message is
     * reloaded into selectedMessage first, because openAttachment reads that field.
     */
    @Override
    public void onProfileClick(View view, int pos) {
        final MessageAdapter.MessageItem data = adapter.getItem(pos);
        if (data == null || data.getMessage() == null) {
            return;
        }

        // get the pm for the clicked message
        try {
            selectedMessage = getDatabaseHelper().getPrivateMessageDao().queryForId(data.getMessage().getPmId());
        } catch (SQLException e) {
            // ignore
        }

        // Together the two checks only pass when image_id is above 0.
        if (selectedMessage != null && selectedMessage.image_id != 0 && selectedMessage.image_id >= 0) {
            // open the attachment
            openAttachment();
        }
    }

    /**
     * Returns the first phone number Patterns.PHONE finds, or "" when there is none. An extension
     * written right after it is appended with no space. Example with the shape from the comment
     * below: the number match, then " x1234" matched at the start of the remaining text, trimmed
     * to "x1234", giving the number followed directly by "x1234".
     */
    String extractPhone(String text) {
        Matcher finder = Patterns.PHONE.matcher(text);
        if (!finder.find()) {
            return "";
        }
        // allow numbers with an extension, e.g. "xx-xxx-xxxx x1234"
        String phpart, extpart = "";
        // Only the text after the phone match is searched, and the pattern is anchored with ^, so
        // an extension further along the text is ignored.
        String secondpart = text.substring(finder.end());
        String extensionformat = "^\\s*[x|X]([0-9]+)";
        Pattern extensionPattern = Pattern.compile(extensionformat);
        Matcher extensionMatcher = extensionPattern.matcher(secondpart);
        boolean hwrdMatch = extensionMatcher.find();
        if (hwrdMatch) {
            extpart = extensionMatcher.group();
        }
        extpart = extpart.trim();
        phpart = finder.group();
        return phpart + extpart;
    }

    /**
     * Seeds participantIds with the people already in the chat, so the picker can show them as
     * selected. It then opens the picker in ADD_PARTICIPANTS mode. Any failure, such as a group or
     * patient row missing from the database, only shows an "Error" toast.
     */
    void addParticipants() {
        participantIds.clear();
        try {
            if (groupId > 0) {
                PhysicianGroup group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                participantIds.addAll(group.getPhysicianIds(getDatabaseHelper()));
            } else if (patientId > 0) {
                Patient pt = getDatabaseHelper().getPatientDao().queryForId(patientId);
                participantIds.addAll(pt.getPhysicianIds(getDatabaseHelper()));
            } else {
                // In a one-to-one chat the only existing participant is the other physician. With
                // the additions, that list is what AddParticipantsTask posts to create a new
                // group.
                participantIds = new ArrayList<>();
                participantIds.add(physicianId);
            }
            // The picker is given the list object itself. onPhysicianSelected changes that list
            // and then passes it back through updateSelectedIds.
            participantsDialog = new PhysicianSearchDialog.Builder(GroupEditActivity.this).setSelectable(isCeoConnect).setGroupIds(participantIds).build();
            participantsDialog.setSearchMode(PhysicianSearchDialog.SearchMode.ADD_PARTICIPANTS);
            participantsDialog.setPhysicianListener(this);
            participantsDialog.setDoneListener(new PhysicianSearchDialog.DoneListener() {
                @Override
                public void onDoneClick() {
                    // Done with no additions only closes the picker. Otherwise AddParticipantsTask
                    // posts the whole participantIds list, existing members included.
                    if (addedIds.size() == 0) {
                        if (participantsDialog != null && participantsDialog.isShowing()) {
                            participantsDialog.dismiss();
                        }
                    } else {
                        new AddParticipantsTask().execute();
                    }
                }
            });
            participantsDialog.show();
            participantsDialog.onPositionChanged(R.drawable.ic_done_black_24dp);
        } catch (Exception e) {
            App.showErrorToast("Error", GroupEditActivity.this);
        }
    }

    /**
     * A null list is ignored and leaves initialLoadDone unchanged. The first non-null list, even
     * an empty one, sets initialLoadDone, so scrolling to a position and the delayed seen-marking
     * only run while it is still false.
     */
    @Override
    public void onLoadFinished(Loader<List<MessageAdapter.MessageItem>> loader, List<MessageAdapter.MessageItem> data) {
        if (data == null) {
            return;
        }

        // position of the first unread message, if any
        int unreadPosition = -1;
        // Searches from the oldest item upward, so unreadPosition is the earliest incoming unread
        // message, or -1 when there is none.
        for (int i = 0; i < data.size(); i++) {
            // get the message model object
            ConversationMessageModel model = data.get(i).getMessage();
            // check the model is not null, the sender is not the current user, and the message has not been read
            if (model != null && model.getSenderId() != currentUserId && !model.isMessageRead()) {
                // this should be an unread message
                unreadPosition = i;
                // exit the loop
                break;
            }
        }

        // check if the adapter is null
        if (adapter == null) {
            // instantiate the adapter
            adapter = new MessageAdapter(GroupEditActivity.this, data, this);
            // set the adapter to the recycler view
            messageList.setAdapter(adapter);

            // The list opens at the first unread message when there is one, or else at the newest
            // message. Example: 40 items with the first unread at 31 scrolls to 31; no unread
            // scrolls to 39.
            if (adapter.getItemCount() > 0 && !initialLoadDone) {
                if (unreadPosition >= 0) {
                    // scroll to the position of the first unread message
                    messageList.scrollToPosition(unreadPosition);
                } else {
                    // scroll to the latest message
                    messageList.scrollToPosition(adapter.getItemCount() - 1);
                }

                // mark the messages as seen after 500 ms
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    // The 500 ms delay lets the list lay out after scrollToPosition, so the
                    // visible positions that markVisibleMessagesSeen reads match the new scroll
                    // position.
                    @Override
                    public void run() {
                        markVisibleMessagesSeen();
                    }
                }, 500);
            }
        } else {
            // set the original count of messages
            int currentCount = adapter.getItemCount();
            // update the adapter with the data
            adapter.updateDataSet(data);
            // check if the counts are different, item count shouldn't be 0, and if the initial list is completed
            if (currentCount != adapter.getItemCount() && adapter.getItemCount() > 0 && !initialLoadDone) {
                // Uses the same positioning rule as the first-load branch. In this branch it also
                // needs the item count to have changed.
                if (unreadPosition >= 0) {
                    // scroll to the position of the first unread message
                    messageList.scrollToPosition(unreadPosition);
                } else {
                    // scroll to the latest message
                    messageList.scrollToPosition(adapter.getItemCount() - 1);
                }

                // mark the messages as seen after 500 ms
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markVisibleMessagesSeen();
                    }
                }, 500);
            }
        }

        // Set after either branch, so later reloads from sync broadcasts or sends keep the user's
        // scroll position.
        initialLoadDone = true;
    }

    @Override
    public void onLoaderReset(Loader<List<MessageAdapter.MessageItem>> loader) {
    }

    /**
     * Option codes come from ImagePickerBottomSheet. 1001 opens the album; 1002 opens the camera,
     * only if the device reports a camera; 1003 to 1005 set receiptType 1 to 3 and highlight the
     * receipt card; 1006 sets type 4 and highlights the delivery card; 1007 removes the
     * attachment; any other code clears the type. Example: 1004 gives receiptType 2 and
     * setOptionColors(1).
     */
    @Override
    public void onOptionSelected(int option) {

        if (option == 1001) {
            openPhotoAlbum();
        } else if (option == 1002) {
            if (Camera.getNumberOfCameras() > 0) {
                openCamera();
            }
        } else if (option == 1003) {
            receiptType = 1;
            setOptionColors(1);
        } else if (option == 1004) {
            receiptType = 2;
            setOptionColors(1);
        } else if (option == 1005) {
            receiptType = 3;
            setOptionColors(1);
        } else if (option == 1006) {
            receiptType = 4;
            setOptionColors(2);
        } else if (option == 1007) {
            clearAttachment();
        } else {
            receiptType = 0;
            setOptionColors(0);
        }

    }

    /**
     * Only prepares state here. Views, listeners and chat data are applied in setupView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create a new list of messages
        messages = new ArrayList<>();
        // get the current user ID
        currentUserId = App.getUserId(this);

    }

    /**
     * The id and args passed in are ignored. Every caller restarts loader 0 with null args, and
     * the chat is picked from the fields, with only one of patient_id, physician_group_id or
     * physician_id put in the bundle.
     */
    @Override
    public Loader<List<MessageAdapter.MessageItem>> onCreateLoader(int id, Bundle args) {
        // instantiate the bundle object
        Bundle loaderArgs = new Bundle();
        // First, try to load a patient chat
        if (patientId > 0) {
            // we have a patient id, so load the messages for the patient
            loaderArgs.putInt("patient_id", patientId);
        } else if (groupId > 0) {
            // we already have a group chat id, so load the messages for the group chat
            loaderArgs.putInt("physician_group_id", groupId);
        } else if (physicianId > 0) {
            // we already have a private chat id, so load private chat messages
            loaderArgs.putInt("physician_id", physicianId);
        }

        // check if this is a ceo connect chat
        loaderArgs.putBoolean("is_ceo_connect", isCeoConnect);
        return new ConversationLoader(this, loaderArgs);

    }

    /**
     * No menu items are added for a new recipient, when posting is not allowed, for CEO connect,
     * or when chat is disabled. One-to-one chats get menu_messages. Group and patient chats share
     * menu_group_message, with items shown or hidden per chat type.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ceo connect and disabled chats get no menu
        if (!isNewRecipient && canPost && !isCeoConnect && !chatDisabled) {
            // groupId and patientId both 0 or less means a one-to-one chat, whatever physicianId
            // holds.
            if (groupId <= 0 && patientId <= 0) {
                getMenuInflater().inflate(R.menu.menu_messages, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_group_message, menu);
                if (groupId > 0) {
                    try {
                        PhysicianGroup group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                        if (group != null) {
                            menu.findItem(R.id.menu_mute).setTitle(group.muted ? "Unmute" : "Mute");
                            // Adding participants depends on hasPrivilege(2), and saving the group
                            // on hasPrivilege(8). Saving is never shown for patient chats, while
                            // patient details is shown only for them.
                            menu.findItem(R.id.menu_group_add_participants).setVisible(group.hasPrivilege(2));
                            menu.findItem(R.id.menu_group_save).setVisible(group.hasPrivilege(8));
                            menu.findItem(R.id.menu_patient_details).setVisible(false);
                        }
                    } catch (Exception e) {
                        // Returning false from onCreateOptionsMenu keeps Android from showing the
                        // menu, so a database error leaves no menu.
                        return false;
                    }
                } else if (patientId > 0) {
                    try {
                        Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
                        if (patient != null) {
                            menu.findItem(R.id.menu_mute).setTitle(patient.muted ? "Unmute" : "Mute");
                            menu.findItem(R.id.menu_group_add_participants).setVisible(patient.hasPrivilege(2));
                            menu.findItem(R.id.menu_group_save).setVisible(false);
                            menu.findItem(R.id.menu_patient_details).setVisible(true);
                        }
                    } catch (SQLException e) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a progress dialog still open when the activity is destroyed, so its window is
        // not left attached to a dead activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /**
     * Keeps the new intent as the current one and runs setupView again with the current field
     * values. The listener flags stop list decorations and listeners from being added twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        setupView();
    }

    /**
     * Unknown items fall through to default and are still reported as handled, because the method
     * always returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // switch to see which menu item was selected
        switch (item.getItemId()) {
            case R.id.menu_group_save:
                saveGroup();
                break;
            case R.id.menu_show_profile:
                openPhysicianProfile();
                break;
            case R.id.menu_group_add_participants:
                addParticipants();
                break;
            case R.id.menu_group_participants:
                openParticipants();
                break;
            case R.id.menu_mute:
                toggleMute();
                break;
            case R.id.menu_patient_details:
                openPatientDetails();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        // return true to indicate it was handled
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Debug logging is on only while this screen is resumed; onResume turns it back on.
        App.isDebugLogging = false;

        // check if the activity is being finished
        if (this.isFinishing()) {
            // check if the loading dialog is showing, and close if so
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.cancel();
            }

            // close all open dialogs
            try {
                // Dialogs from send results are closed only when the activity is finishing. A
                // plain pause, such as moving to another app, leaves them up.
                for (Dialog dialog : openDialogs) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // remove all open dialogs
                openDialogs.clear();
            }
        }

        // check if the audio dialog is showing, and close if so
        if (audioDialog != null && audioDialog.isShowing()) {
            // Playback is stopped before cancelling, so the player is released even though the
            // dialog's cancel listener would call stopPlayback too.
            audioDialog.stopPlayback();
            audioDialog.cancel();
        }

        // The picker is dismissed on every pause. The addedIds chosen so far remain until the next
        // addParticipants run or AddParticipantsTask clears them.
        if (participantsDialog != null && participantsDialog.isShowing()) {
            participantsDialog.dismiss();
        }

        // unregister the local broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingReceiver);
    }

    /**
     * Only the album or forwarded image id is restored, from the key onSaveInstanceState writes
     * when imageId is above 0. The thumbnail is loaded again from the server by id.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restore the imageId for if this activity was sent to the background while uploading a photo
        if (savedInstanceState.containsKey("imageId")) {
            // set the imageId to the value stored
            imageId = savedInstanceState.getInt("imageId");
            // show the image thumb to the user on the attachmentPreview
            showImageThumb(imageId);
            cameraCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pairs with onPause, which turns debug logging off.
        App.isDebugLogging = true;

        // Notifications are cleared each time the screen comes back, and the receiver and loader
        // restart below bring the list up to date.
        App.clearNotifications();

        // Listen to new incoming messages
        LocalBroadcastManager.getInstance(this).registerReceiver(incomingReceiver, new IntentFilter("syncCompleted"));

        // load new messages
        getSupportLoaderManager().restartLoader(0, null, this);

    }

    /**
     * The key is written only when imageId is above 0, so onRestoreInstanceState can use
     * containsKey to tell whether an image was attached.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // store the imageId in case this activity is sent to the background while uploading a photo
        if (imageId > 0) {
            outState.putInt("imageId", imageId);
        }
    }

    /**
     * Whatever title is passed in, the action bar title is always set to empty. The conversation
     * name is shown in titleText instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle("");
    }

    /**
     * Long presses from the adapter lead to the same options dialog as taps.
     */
    @Override
    public void onItemLongClick(int pos) {
        onMessageLongClick(pos);
    }

    /**
     * Runs after every edit. The send button is enabled by text length or by a visible attachment
     * preview.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSendButton(s.length());
        // remove empty spaces from message

        if (messageInput.getText().toString().equals(" ")) {
            // A field whose whole content is one space is emptied. The setText call runs this
            // watcher again with length 0. Longer text that starts with a space is kept.
            messageInput.setText("");
            updateSendButton(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Toggles a physician in the picker. Members who were already in the chat before this picker
     * opened are not in addedIds, so tapping them does nothing. Only people added in this session
     * can be removed again.
     */
    @Override
    public void onPhysicianSelected(final Physician physician) {
        if (participantIds.contains(physician.id)) {
            // remove is called with an Integer so that the value is removed, not the item at that
            // index.
            if (addedIds.contains(physician.id)) {
                addedIds.remove((Integer) physician.id);
                participantIds.remove((Integer) physician.id);
                participantsDialog.updateSelectedIds(participantIds);
            }
        } else {
            // The physician is added only when pickPhysician reports them picked; a decline leaves
            // both lists unchanged.
            physician.pickPhysician(GroupEditActivity.this, new Physician.Listener() {
                @Override
                public void onPhysicianPicked(Physician physician) {
                    participantIds.add(physician.id);
                    addedIds.add(physician.id);
                    participantsDialog.updateSelectedIds(participantIds);
                }

                @Override
                public void onDeclined(Physician physician) {

                }
            });
        }
    }

    /**
     * Sends what is in the composer to the endpoint for this chat kind. Nothing is sent when the
     * trimmed text is empty and no attachment preview is visible.
     */
    public void sendMessage() {
        // Make sure the message input box has a message, don't send if nothing to send
        if (messageInput.getText().toString().trim().length() == 0 && previewContainer.getVisibility() != View.VISIBLE) {
            App.showErrorToast("Please, enter your message!", getApplicationContext());
            return;
        }

        if (patientId > 0) {
            try {
                Patient pt = getDatabaseHelper().getPatientDao().queryForId(patientId);
                // A patient chat whose patient has care_physician of 0 or less first asks for
                // confirmation. It sends only when the positive button is pressed and returns here
                // either way. A database error skips this check and sends normally.
                if (pt != null && pt.care_physician <= 0) {
                    App.showPositiveDialog(this, "Alert", "You will be added to this patient’s Care Team.", "OK, Send Message", "Cancel", new App.PositiveClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The params are built when the button is pressed, so edits made
                                // while the dialog was open are included.
                                sendPatientMessage(buildMessageParams());

                            } catch (Exception e) {
                                App.showErrorToast(e.getLocalizedMessage(), App.getAppContext());
                                App.reportError("MessageLogActivity.TESTPOINT", e, "Error sending message");
                            }
                        }
                    });
                    return;
                }
            } catch (SQLException e) {
                // ignore exception
            }
        }

        try {

            // A failure while building the params, such as an I/O error creating a body, shows its
            // message in a toast and sends nothing.
            HashMap<String, RequestBody> params = buildMessageParams();
            // groupId is checked before patientId, so a chat with both ids set is sent as a group
            // message.
            if (groupId > 0) {
                sendGroupMessage(params);
            } else if (patientId > 0) {
                sendPatientMessage(params);
            } else {
                sendDirectMessage(params);
            }

        } catch (Exception e) {
            App.showErrorToast(e.getLocalizedMessage(), this);
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error sending message");
        }

    }

    public void sendGroupMessage(HashMap<String, RequestBody> params) {
        List<MultipartBody.Part> attachments = new ArrayList<>();
        try {
            // get the attachment parts
            attachments = buildAttachmentParts();

        } catch (Exception e) {
            // If building the attachment parts fails, the message is still sent with an empty
            // attachment list.
            e.printStackTrace();
        }
        // Orientation is toggled while the request runs. The failure path and handleSendResponse
        // call unlockOrientation afterwards.
        App.toggleOrientation(this);
        // The group id goes into the same map that buildMessageParams returned.
        params.put("group_id", (RetrofitFactory.createMultipartBody(String.valueOf(groupId))));
        // present loading dialog to the user
        loadingDialog = ProgressDialog.show(this, "Please wait", "Sending");
        // Send the message
        RetrofitFactory.createApi(ApiClient.class).sendGroupPm(params, attachments, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // close the loading dialog
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // check if the response is ok
                if (response != null && response.body() != null) {
                    try {
                        // Retrofit gives a null body for non-2xx responses, so only successful
                        // replies reach handleSendResponse, which unlocks orientation itself.
                        handleSendResponse(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty or unsuccessful response gives no message to the user. It only
                    // releases the orientation and leaves the text and attachment as they were.
                    App.unlockOrientation(GroupEditActivity.this);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // close the loading dialog
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Network failures show RetrofitFactory's message and keep the composer contents,
                // so the user can send again.
                App.showErrorToast(RetrofitFactory.getErrorMessage(t), getApplicationContext());
                t.printStackTrace();
                App.unlockOrientation(GroupEditActivity.this);
            }
        });
    }

    /**
     * A null map sends nothing. Unlike the group and patient senders, the recipient id goes to
     * sendPm as its own argument instead of into the params map.
     */
    public void sendDirectMessage(HashMap<String, RequestBody> params) {
        if (params != null) {
            List<MultipartBody.Part> attachments = new ArrayList<>();
            try {
                // get the attachment parts
                attachments = buildAttachmentParts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Orientation handling and the loading dialog follow the same order as in
            // sendGroupMessage. handleSendResponse or the failure callback unlocks afterwards.
            App.toggleOrientation(this);
            // present loading dialog to the user
            loadingDialog = ProgressDialog.show(this, "Please wait", "Sending");
            // Send the message
            RetrofitFactory.createApi(ApiClient.class).sendPm(recipient.id, params, attachments, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // close the loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // check if the response is ok
                    if (response != null && response.body() != null) {
                        try {
                            handleSendResponse(response.body().string());
                        } catch (IOException e) {
                            App.reportError("MessageLogActivity.TESTPOINT", e, "Error processing response");
                        }
                    } else {
                        App.unlockOrientation(GroupEditActivity.this);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // close the loading dialog
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    App.showErrorToast(RetrofitFactory.getErrorMessage(t), getApplicationContext());
                    App.unlockOrientation(GroupEditActivity.this);
                    // Log
                    App.reportError("MessageLogActivity.TESTPOINT", new Exception(t), "Error sending pm");
                }
            });
        }
    }

    /**
     * Sends to the patient chat. It follows the same flow as sendGroupMessage, with patient_id
     * added to the params.
     */
    public void sendPatientMessage(HashMap<String, RequestBody> params) {
        List<MultipartBody.Part> attachments = new ArrayList<>();
        try {
            // get the attachment parts
            attachments = buildAttachmentParts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        App.toggleOrientation(this);
        params.put("patient_id", RetrofitFactory.createMultipartBody(String.valueOf(patientId)));
        // present loading dialog to the user
        loadingDialog = ProgressDialog.show(this, "Please wait", "Sending");
        // Send the message
        RetrofitFactory.createApi(ApiClient.class).sendPatientPm(params, attachments, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // close the loading dialog
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // check if the response is ok
                if (response != null && response.body() != null) {
                    try {
                        handleSendResponse(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    App.unlockOrientation(GroupEditActivity.this);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // close the loading dialog
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                App.showErrorToast(RetrofitFactory.getErrorMessage(t), getApplicationContext());
                t.printStackTrace();
                App.unlockOrientation(GroupEditActivity.this);
            }
        });
    }

    /**
     * A length of 0 still enables the button while an attachment preview is visible. That is why
     * the preview methods call this with 0 after showing the image.
     */
    private void updateSendButton(int length) {
        if (length != 0 || previewContainer.getVisibility() == View.VISIBLE) {
            attachButtonFrame.setBackgroundResource(R.drawable.circle_tintable);
            attachButton.setEnabled(true);
            attachButton.setClickable(true);
        } else {
            attachButtonFrame.setBackgroundResource(R.drawable.circle_tintable_gray);
            attachButton.setEnabled(false);
            attachButton.setClickable(false);
        }
    }

    void showPhotoPicker() {
        photoSheet = ImagePickerBottomSheet.newInstance();
        photoSheet.setListener(this);
        // When an image is already attached, by album id or by camera file, the sheet is opened in
        // its selected state with the current receiptType.
        if (imageId != 0 || pendingImage != null) {
            photoSheet.setSelection(true, receiptType);
        }

        photoSheet.show(getSupportFragmentManager(), "add_photo");
    }

    /**
     * The receipt and delivery sheets differ only in their fragment tag. Both open unselected with
     * the current receiptType, and their choices return through onOptionSelected.
     */
    void showReceiptPicker() {
        photoSheet = ImagePickerBottomSheet.newInstance();
        photoSheet.setListener(this);
        photoSheet.setSelection(false, receiptType);
        photoSheet.show(getSupportFragmentManager(), "add_receipt");

    }

    void showDeliveryPicker() {
        photoSheet = ImagePickerBottomSheet.newInstance();
        photoSheet.setListener(this);
        photoSheet.setSelection(false, receiptType);
        photoSheet.show(getSupportFragmentManager(), "add_delivery");
    }

    /**
     * Request code 2 marks the album result. The camera below uses request code 1.
     */
    public void openPhotoAlbum() {
        SecurePhotoAlbumActivity_.builder(this).startForResult(2);
    }

    public void openCamera() {
        CameraActivity_.builder(this).startForResult(1);
    }

    /**
     * Let current user select contacts to forward to
     */
    public void forwardMessage() {
        // The order of the options matters. The click handler maps index 0 to 3 to Recents,
        // Contacts, Groups and Patients, so the patient option has to stay last.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final List<String> options = new ArrayList<>();
        options.add("Recents");
        options.add("Contacts");
        options.add("Group Chats");
        // Add patient chats if available and enabled
        try {
            // The patient option appears only if a hospital component of type "Patients" is stored
            // and the allow_patient_centric_chat pref is on. Any query error hides it.
            if (getDatabaseHelper().getHospitalComponentDao().queryBuilder().where().eq("type", "Patients").query().size() > 0
                    && App.getBooleanPref("allow_patient_centric_chat", false, this)) {
                options.add("Patient Centric Chat");
            }
        } catch (Exception e) {
            // ignore
        }

        builder.setTitle("Forward To ...");
        builder.setItems(options.toArray(new String[options.size()]), new AlertDialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichOption) {
                // Open the forward picker with the selected list
                ContactPickerActivity.ListType listType = null;
                switch (whichOption) {
                    case 0: listType = ContactPickerActivity.ListType.RECENTS;
                    break;
                    case 1: listType = ContactPickerActivity.ListType.CONTACTS;
                    break;
                    case 2: listType = ContactPickerActivity.ListType.GROUPS;
                    break;
                    case 3: listType = ContactPickerActivity.ListType.PATIENTS;
                    break;
                }
                // Nothing opens if selectedMessage was cleared or never loaded. The forward picker
                // receives the local message id.
                if (listType != null && selectedMessage != null) {
                    ForwardPickerActivity_.newForwardPickerBuilder(GroupEditActivity.this).messageId(selectedMessage.id).listType(listType).start();
                }
            }
        });

        // Show the alert message
        builder.show();
    }

    /**
     * Sends the opposite of the stored muted flag to group/mute or patient/mute. Example: a group
     * stored as muted sends mute "0". One-to-one chats, and chats whose row is not stored locally,
     * return before any request.
     */
    void toggleMute() {
        try {
            HashMap<String, String> params = new HashMap<>();
            String path;
            if (groupId > 0) {
                path = "group/mute";
                params.put("group_id", String.valueOf(groupId));
                PhysicianGroup group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);
                if (group == null) {
                    return;
                }
                params.put("mute", String.valueOf(group.muted ? 0 : 1));
            } else if (patientId > 0) {
                path = "patient/mute";
                params.put("patient_id", String.valueOf(patientId));
                Patient pt = getDatabaseHelper().getPatientDao().queryForId(patientId);
                if (pt == null) {
                    return;
                }
                params.put("mute", String.valueOf(pt.muted ? 0 : 1));
            } else {
                return;
            }

            // The dialog is created only after every early return above, so those returns never
            // leave it open.
            loadingDialog = ProgressDialog.show(this, "", "Please wait");
            RetrofitFactory.createApi(ApiClient.class).callPostLink("/api.php/" + path, params, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    if (response.body() != null && !isFinishing()) {
                        try {
                            JSONObject json = (JSONObject) new ServerResponse(response.body().string()).response;
                            if (groupId > 0) {
                                // The server's updated record is written into the database. The
                                // menu rebuild below then reads the new muted flag and shows Mute
                                // or Unmute.
                                ModelSync.syncPhysicianGroup(json, getDatabaseHelper());
                            } else if (patientId > 0) {
                                ModelSync.syncPatient(json, getDatabaseHelper());
                            }
                            invalidateOptionsMenu();
                        } catch (Exception e) {
                            e.printStackTrace();
                            App.showErrorToast(e.getLocalizedMessage(), GroupEditActivity.this);
                        }
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (!isFinishing()) {
                        App.showErrorToast(t.getLocalizedMessage(), GroupEditActivity.this);
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.cancel();
                        }
                    }
                }
            });
        } catch (Exception e) {
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error changing muc mute status");
        }
    }

    void openPatientDetails() {
        if (patientId > 0) {
            try {
                Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
                if (patient != null) {
                    PatientDetailsActivity_.createIntentBuilder(GroupEditActivity.this).patientId(patient.id).start();
                }
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    void openPhysicianProfile() {
        if (physicianId > 0) {
            PhysicianProfile_.newProfileBuilder(this).physicianId(physicianId).start();
        }
    }

    /**
     * Opens a dialog to name and save the group, prefilled with the current title. The Save button
     * is handled by GroupNameClickListener.
     */
    void saveGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_group_save, null);
        TextView participantsText = (TextView) view.findViewById(R.id.participants_text);
        participantsText.setText("");
        final EditText inputText = (EditText) view.findViewById(R.id.group_name_text);
        inputText.setText(titleText.getText());
        // Places the cursor at the end of the prefilled name.
        inputText.setSelection(titleText.getText().length());
        builder.setTitle("Enter Group Name");
        builder.setView(view);
        builder.setPositiveButton("Save", new GroupNameClickListener(GroupEditActivity.this, inputText));
        builder.setNegativeButton("Cancel", null);

        // The dialog is stored in progressDialog, the same field that AddParticipantsTask opens
        // and cancels.
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Only a result code of 1 with extras is taken. The image id is read from "image_id", and a
     * thumbnail is shown only when that id is above 0.
     */
    void onImageIdResult(int resultCode, Intent data) {
        // Get the extras bundle
        if (resultCode == 1 && data.getExtras() != null) {
            // set the image id returned by the photo album
            imageId = data.getExtras().getInt("image_id");

            // check if the imageID is > 0
            if (imageId > 0) {
                // get the image thumb and display it to the user
                showImageThumb(imageId);
            }
            // The camera card is highlighted whenever such a result arrives, even if the returned
            // id was 0.
            cameraCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
        }
    }

    private void showImageThumb(int imageId) {

        // The thumbnail is fetched from the server by id through SecureImageLoader. Example: image
        // 42 loads from the URL that ServerApi.buildApiUrl builds for "secure-file/42/thumb".
        String url = ServerApi.buildApiUrl("secure-file/" + imageId + "/thumb");
        // load the image
        SecureImageLoader.sharedInstance().displayImage(url, attachmentPreview);
        // show the preview to the user
        previewContainer.setVisibility(View.VISIBLE);
        imageWindow.setVisibility(View.VISIBLE);
        // Calling with 0 still enables the button, because the preview was made visible just
        // above.
        updateSendButton(0);
    }

    /**
     * Takes the camera's StoragePaths from the "image_result" extra. It needs RESULT_OK and that
     * extra; any other result, including a cancelled camera, shows the failure toast.
     */
    void onCameraResult(int resultCode, Intent data) {
        // check the intent and resultCode
        if (resultCode == RESULT_OK && data.getExtras() != null && data.hasExtra("image_result")) {
            pendingImage = (StoragePaths) data.getExtras().getSerializable("image_result");

            // The preview shows the file from getBackupPath, the same file that
            // buildAttachmentParts sends as the thumbnail.
            showImageUri(Uri.fromFile(pendingImage.getBackupPath()));

            cameraCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));

        } else {
            // show error message if not
            Toast.makeText(this, R.string.error_camera_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null Uri leaves the preview unchanged.
     */
    private void showImageUri(Uri data) {
        if (data == null) {
            return;
        }
        // set the image to the imageView
        attachmentPreview.setImageURI(data);
        // show the images
        previewContainer.setVisibility(View.VISIBLE);
        imageWindow.setVisibility(View.VISIBLE);
        updateSendButton(0);
    }

    /**
     * Can run more than once, from onNewIntent or after AddParticipantsTask creates a group. A new
     * layout manager is set each time, while decorations and listeners are added once. It returns
     * early and finishes the activity when no chat id is set or the current user is not in the
     * database.
     */
    void setupView() {
        layoutManager = new SmoothScrollLinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);
        if (!listListenersAdded) {
            listListenersAdded = true;
            messageList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // physicianId is read at layout time, not when the decoration is added. After
                    // a group is created from a one-to-one chat, physicianId is 0 and the top
                    // padding on the first row disappears.
                    if (physicianId > 0
                            && parent.getChildAdapterPosition(view) == 0) {
                        outRect.top = getResources().getDimensionPixelOffset(R.dimen.message_list_top_padding);
                    }
                }
            });
            // Each time scrolling stops, another unread incoming message can be marked seen.
            messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    synchronized (this) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // mark the visible unread message seen
                            markVisibleMessagesSeen();
                        }
                    }
                }
            });
        }

        // make sure we have either a group ID, patient ID or physician ID, or exit this activity
        if (physicianId <= 0 && groupId <= 0 && patientId <= 0) {
            finish();
            return;
        }

        messageInput.setTextSize(fontSize);
        // Removed before adding, so that running setupView again leaves one watcher, not two.
        messageInput.removeTextChangedListener(this);
        messageInput.addTextChangedListener(this);
        updateSendButton(0);

        // remove the auto correct feature if user does not want it set
        if (!App.isAutocorrectEnabled()) {

            // update input type to disable auto correct
            messageInput.setInputType(messageInput.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // Add the toolbar to this activity
        setSupportActionBar(toolbar);
        // Remove the default activity title
        setTitle("");
        // add the ability to go backwards from the screen
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        try {
            // currentUser is needed later to show Recall and Details and to own messages synced
            // after a send.
            currentUser = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
        } catch (SQLException e) {
            App.reportError("MessageLogActivity.TESTPOINT", e, "Current User is not found");
        }

        // exit if the current user no longer exists
        if (currentUser == null) {
            // exit this activity
            finish();
            // do not load the below
            return;
        }

        // The list shrinks when something such as the keyboard takes space. Only a smaller bottom
        // edge triggers this, and it scrolls to the newest message after 100 ms.
        if (!layoutListenerAdded) {
            layoutListenerAdded = true;
            messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Growing or unchanged layouts are ignored, so the list does not jump when the
                    // keyboard closes.
                    if (bottom < oldBottom) {
                        messageList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null && adapter.getItemCount() > 0)
                                    messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
                            }
                        }, 100);
                    }
                }
            });
        }

        // Started before the local checks below but finishes later. Its callback redoes the same
        // checks with freshly synced data and can undo what this method decides.
        loadRecipientInfo();
        // if this was created as a patient chat, load the patient from the database using the patient id
        if (patientId > 0) {
            try {
                Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);
                // Patient chats show no participant count and no avatar; the title carries a
                // "[PT]" tag.
                participantCountText.setVisibility(View.GONE);

                if (patient != null) {
                    avatarView.setVisibility(View.GONE);

                    // Set the text of the toolbar to the patient
                    SpannableStringBuilder group = new SpannableStringBuilder("[PT]");
                    // The span covers index 0 to 4, exactly the four characters of "[PT]", so only
                    // the tag is coloured orange.
                    group.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pat_orange)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    group.append(" ");
                    group.append(patient.toString());
                    // set title
                    titleText.setText(group);
                } else {
                    // load the patient from the server
                    fetchPatient(patientId);

                    // Until fetchPatient finds the patient, input and actions are hidden and the
                    // notice says the information is being fetched. fetchPatient turns them back
                    // on once the patient is loaded and the other checks pass.
                    chatDisabled = true;
                    invalidateOptionsMenu();
                    inputBar.setVisibility(View.GONE);
                    actionBar.setVisibility(View.GONE);
                    notMemberPanel.setVisibility(View.VISIBLE);
                    noticeText.setText(R.string.patient_fetching_information);
                }

                // check if patient chat is disabled through settings
                if (!App.getBooleanPref("allow_patient_centric_chat", false, this)) {
                    // disable patient chat
                    chatDisabled = true;
                    invalidateOptionsMenu();
                    inputBar.setVisibility(View.GONE);
                    actionBar.setVisibility(View.GONE);
                    notMemberPanel.setVisibility(View.VISIBLE);
                    noticeText.setText(R.string.error_patient_chat_disabled);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // if this was created as a group chat, load the physician group
        else if (groupId > 0) {
            PhysicianGroup group = null;

            try {
                group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);

                // check if the user was removed from group
                if (getDatabaseHelper().getPhysicianPhysicianGroupDao().queryBuilder().where().eq("physician_id", App.getUserId(this)).and().eq("physicianGroup_id", groupId).query().size() == 0) {
                    // Not part this group anymore.
                    canPost = false;
                    // A user missing from the group's membership table can still read the chat.
                    // Posting is blocked and the menu is rebuilt so that it is left empty.
                    invalidateOptionsMenu();
                    inputBar.setVisibility(View.GONE);
                    actionBar.setVisibility(View.GONE);
                    notMemberPanel.setVisibility(View.VISIBLE);
                    noticeText.setText(R.string.error_not_group_member);

                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (group != null) {
                avatarView.setVisibility(View.GONE);
                // Receipt and delivery options are offered only in one-to-one chats. The
                // one-to-one branch below shows these cards again.
                deliveryCard.setVisibility(View.GONE);
                receiptCard.setVisibility(View.GONE);

                try {
                    // The count comes from the group's locally stored members. Example: 3 ids
                    // gives "3 participants".
                    int countParticipants = group.getPhysicianIds(getDatabaseHelper()).size();
                    String participants = countParticipants + " participants";
                    participantCountText.setText(participants.trim());
                    participantCountText.setVisibility(View.VISIBLE);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // set title
                titleText.setText(group.name);
            } else {
                // load the group from the server
                fetchGroup(groupId);
            }
        }

        // else  we are in a private message
        else {
            // Repeats the id check from above for the one-to-one branch.
            if (physicianId <= 0) {
                finish();
                return;
            }
            // the recipient is the physician found by the physician id
            try {
                recipient = getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
            } catch (SQLException e) {
                App.showErrorToast("Error", GroupEditActivity.this);
                Log.w("MessageLogActivity.TESTPOINT", "Unable to get physician from id");
            }

            // verify we found the local physician
            if (recipient != null) {
                avatarView.setVisibility(View.VISIBLE);
                receiptCard.setVisibility(View.VISIBLE);
                deliveryCard.setVisibility(View.VISIBLE);
                participantCountText.setVisibility(View.GONE);

                // set the avatar bitmap
                avatarView.setImageBitmap(recipient.getPresence().bitmap);

                // set title
                titleText.setText(recipient.toString());

                // A recipient with a covering physician cannot be messaged here. The input is
                // greyed out, and tapping it or the send button starts a chat through
                // recipient.startPm instead.
                if (recipient.covering_physician_id != 0) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            recipient.startPm(GroupEditActivity.this, isCeoConnect);
                        }
                    };

                    messageInput.setFocusable(false);
                    messageInput.setOnClickListener(listener);
                    attachButton.setOnClickListener(listener);
                    inputBar.setAlpha(0.6f);
                    // Returning here skips the forward prefill and the attachment close listener
                    // below.
                    return;
                }

            }

            // if not a valid recipient, we must be composing a new message
            else {
                // create a new physician as the recipient
                recipient = new Physician();
                // set the new recipient to true
                isNewRecipient = true;
                // An unknown recipient hides the input and actions and, with isNewRecipient set,
                // gets no menu items.
                inputBar.setVisibility(View.GONE);
                actionBar.setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        }

        // check if forward message, and add the message to the editText
        if (forwardMessageId > 0) {
            try {
                // Forwarding fills the composer but does not send. A missing source message shows
                // a toast and returns, which skips the close listener below.
                PrivateMessage pm = getDatabaseHelper().getPrivateMessageDao().queryForId(forwardMessageId);
                // The message could not be forwarded
                if (pm == null) {
                    App.showErrorToast("Unable to forward message", this);
                    return;
                }
                // Stored text is Base64 encrypted and is decrypted for editing; buildMessageParams
                // sends the edited plain text.
                messageInput.setText(AesCrypto.decryptBase64(pm.text));

                if (pm.image_id > 0) {
                    // get the image id to be forwarded
                    imageId = pm.image_id;
                    // display the image to the user
                    showImageThumb(imageId);
                }

                // Runs after showImageThumb, which made imageWindow visible, and hides it again,
                // even when there is no image.
                imageWindow.setVisibility(View.GONE);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        // Removing the image asks for confirmation first, and then clearAttachment clears both the
        // image id and any camera file.
        imageWindow.setOnCloseListener(new ImageWindow.OnCloseListener() {
            @Override
            public void onCloseClick(View view) {
                App.showPositiveDialog(GroupEditActivity.this, "Alert", "Remove image?", "Remove", "Cancel", new App.PositiveClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAttachment();
                    }
                });
            }
        });

    }

    /**
     * Both ids are passed as they are, so the info screen receives 0 for whichever kind this chat
     * is not.
     */
    void openParticipants() {
        MucGroupInfoActivity_.intentBuilder(this).groupId(groupId).patientId(patientId).start();
    }

    public void openAttachment() {
        // In release builds with a secure disk cache, an attachment already cached on disk is
        // decrypted and opened without a download. Otherwise it is downloaded from the message's
        // image URL.
        if (LinkActions.isReleaseBuild() && SecureImageLoader.sharedInstance().getDiskCache() != null) {
            // try to load the file from the secure cache
            File secureFile = SecureImageLoader.sharedInstance().getDiskCache().get(selectedMessage.getImageUrl());
            // check the file exists
            if (secureFile != null && secureFile.exists()) {
                // file is encrypted, so decrypt
                decryptAndOpen(secureFile);
                // no need to proceed further
                return;
            }
        }
        // show a loading dialog to the user
        loadingDialog = ProgressDialog.show(this, "Please Wait...", null);
        // create api request to download the file
        RetrofitFactory.createApi(ApiClient.class).downloadFileWithDynamicUrlSync(selectedMessage.getImageUrl(), ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody responseBody = response.body();
                // verify the response body is not null
                if (responseBody != null) {
                    // check if this activity is being killed
                    if (isFinishing()) {
                        // Nothing is opened when the activity is finishing.
                        return;
                    }
                    // check if the progress dialog exists
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        // close the dialog
                        loadingDialog.cancel();
                    }
                    // Starts empty so that a failed read falls into the length check below and
                    // shows "Unable to open file".
                    byte[] bytes = new byte[0];
                    try {
                        // get the input stream in bytes
                        bytes = ServerApi.readAllBytes(responseBody.byteStream());
                    } catch (IOException e) {
                        // log the error
                        e.printStackTrace();
                    }

                    if (bytes == null || bytes.length == 0) {
                        // let the user know the file is not available at this time
                        App.showErrorToast("Unable to open file", App.getAppContext());
                        // exit the method before showing the file
                        return;
                    }

                    try {
                        // check if secure cache is in use
                        if (LinkActions.isReleaseBuild() && SecureImageLoader.sharedInstance().getDiskCache() != null) {
                            // After download, the bytes are written to the encrypted cache and
                            // read back through decryptAndOpen, so later opens use the cache. If
                            // caching fails or the file is missing, execution falls through to
                            // open the downloaded bytes directly.
                            SecureImageLoader sharedInstance = SecureImageLoader.sharedInstance();
                            // try to cache the file
                            if (sharedInstance.cacheBytes(selectedMessage.getImageUrl(), bytes)) {
                                // successfully added encrypted file to the cache
                                File secureFile = sharedInstance.getDiskCache().get(selectedMessage.getImageUrl());
                                // check the file exists
                                if (secureFile != null && secureFile.exists()) {
                                    // file is encrypted, so decrypt
                                    decryptAndOpen(secureFile);
                                    // no need to proceed further
                                    return;
                                }
                            } else {
                                // log error for this file
                                App.reportError("MessageLogActivity.TESTPOINT", new Exception("Unable to cache secure file"), "Unable to cache secure file");
                            }
                        }
                    } catch (Exception e) {
                        // A caching error is only reported; the downloaded bytes are still opened
                        // after this block.
                        App.reportError("MessageLogActivity.TESTPOINT", e, "Error caching secure file");
                    }
                    // open the downloaded bytes directly
                    openAttachmentBytes(bytes);
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.cancel();
                    }
                    App.showErrorToast("Error opening attachment", GroupEditActivity.this);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // check if the progress dialog is showing
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // stop the dialog from showing
                    loadingDialog.cancel();
                }

                // show a message to the user that the file could not be opened
                App.showErrorToast("Error opening attachment", GroupEditActivity.this);

            }
        });
    }

    /**
     * Reads the cached file through a decrypting CipherInputStream into memory, 32 KiB (1024 * 32
     * bytes) at a time, and passes the decrypted bytes to openAttachmentBytes. Any failure reports
     * the error and shows an "Error" toast.
     */
    void decryptAndOpen(File secureFile) {
        // Open the encrypted file as a decrypting input stream
        try (FileInputStream in = new FileInputStream(secureFile);
             CipherInputStream inputStream = new CipherInputStream(in, AesCrypto.newDecryptCipher())) {

            // hold the data in memory
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024 * 32];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            byte[] encryptedData = outputStream.toByteArray();

            // close the streams
            outputStream.close();
            inputStream.close();

            // Despite its name, encryptedData holds the cipher stream's decrypted output.
            openAttachmentBytes(encryptedData);
        } catch (Exception e) {
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error getting byte[] from encrypted file");
            App.showErrorToast("Error", App.getAppContext());
        }
    }

    void openAttachmentBytes(byte[] bytes) {
        try {
            // Dispatches on the type TempFileManager detects from the bytes. Any exception,
            // including an unknown type string, is only printed.
            String type = TempFileManager.detectFileType(bytes);
            switch (type) {
                case "pu_image":
                    // Images are opened by URL, not from these bytes; the preview screen loads the
                    // image itself.
                    ImagePreviewActivity_.newImagePreviewBuilder(this).imageUrl(selectedMessage.getImageUrl()).start();
                    break;
                case "pu_audio":
                    // Audio and PDF need a file, so the bytes are first written to a temp file.
                    playAudio(writeTempFile(bytes));
                    break;
                case "pu_pdf":
                    PdfViewerActivity_.intentBuilder(this).withPmId(selectedMessage.id).withTempPdfFile(writeTempFile(bytes)).start();
                    break;
                default:
                    App.showErrorToast("Unknown attachment", App.getAppContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bytes to a new file in TempFileManager's temp directory, named "temp_" plus the
     * current time in milliseconds, and returns it.
     */
    private File writeTempFile(byte[] data) throws IOException {
        // Get the output directory
        File outputDirectory = TempFileManager.getTempDir(this);
        // create a temp file
        File tempFile = new File(outputDirectory, "temp_" + System.currentTimeMillis());

        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        fileOutputStream.write(data);
        fileOutputStream.close();

        return tempFile;
    }

    /**
     * Each call makes a new dialog and MediaPlayer and prepares it synchronously before the dialog
     * is shown. The dialog's onCreate needs a prepared player, because it reads the duration.
     */
    private void playAudio(File file) {
        audioDialog = new AudioPlayerDialog(this);
        audioDialog.player = new MediaPlayer();

        try {
            FileInputStream audioStream = new FileInputStream(file);
            try {
                // The stream is closed in the finally block whether or not setDataSource succeeds;
                // prepare runs after that.
                audioDialog.player.setDataSource(audioStream.getFD());
            } finally {
                audioStream.close();
            }
            // On any failure the dialog is never shown. audioDialog still refers to it, but
            // onPause's isShowing check skips it.
            audioDialog.player.prepare();
        } catch (Exception e) {
            App.showErrorDialog(GroupEditActivity.this, "Error playing audio file");
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error playing audio file");
            return;
        }

        // show() runs the dialog's onCreate, which sets up the controls from the prepared player.
        // Playback starts only after that.
        audioDialog.show();
        audioDialog.player.start();
    }

    /**
     * 0 resets both cards, 1 highlights the receipt card and 2 highlights the delivery card. Other
     * values change nothing. onOptionSelected uses 1 for receipt types 1 to 3 and 2 for type 4.
     */
    private void setOptionColors(int option) {
        if (option == 0) {
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_delivery_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_receipt_icon_color));
        } else if (option == 1) {
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_delivery_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
        } else if (option == 2) {
            deliveryCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_selection_icon_color));
            receiptCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_receipt_icon_color));
        }

    }

    // Get a patient from the server, and apply the information for the patient to the activity
    private void fetchPatient(final int patientId) {
        // create json array and add patient id to array
        JSONArray patientIds = new JSONArray();
        // The server expects the ids as a JSON array string. Example: patient 17 is sent as
        // patient_ids "[17]".
        patientIds.put(patientId);

        // create params for request
        HashMap<String, String> params = new HashMap<>();
        // Each returned patient is synced into the database before the screen is updated, because
        // the update below reads the patient back from the database.
        params.put("patient_ids", patientIds.toString());
        // create server request to get patient from server
        RetrofitFactory.createApi(ApiClient.class).getPatients(params, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // check if the response is not null from the server
                if (response.body() != null) {
                    try {
                        // create a server response object for the data response
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        // the response is the array of patients in json format
                        JSONArray arr = (JSONArray) serverResponse.response;
                        // check the array length is greater than zero
                        if (arr.length() > 0) {
                            // loop through the patients in the json array
                            for (int i = 0; i < arr.length(); i++) {
                                // add the patient to the database
                                ModelSync.syncPatient(arr.getJSONObject(i), App.getDatabaseHelper());
                            }
                        }
                        // check if they left the activity before process could complete
                        if (!isFinishing()) {
                            // try to find the patient in the database
                            Patient patient = getDatabaseHelper().getPatientDao().queryForId(GroupEditActivity.this.patientId);
                            // check if patient was found in the database
                            if (patient != null) {
                                // If the patient is still not stored after the sync, the screen
                                // keeps what setupView set, including the fetching notice.
                                avatarView.setVisibility(View.GONE);

                                // Set the text of the toolbar to the patient
                                SpannableStringBuilder group = new SpannableStringBuilder("[PT]");
                                group.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pat_orange)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                group.append(" ");
                                group.append(patient.toString());
                                // set title
                                titleText.setText(group);

                                // Check if the user is part of the patient's team
                                if (getDatabaseHelper().getPatientPhysicianDao().queryBuilder().where().eq("patient_id", patientId).and().eq("physician_id", App.getUserId(App.getAppContext())).query().size() == 0) {
                                    // Not part of this team anymore.
                                    canPost = false;
                                    // A user not on the patient's team can read but not post. This
                                    // check runs before the settings check, so the membership
                                    // notice takes priority.
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.error_not_group_member);
                                }

                                // check if chat is disabled in settings
                                else if (!App.getBooleanPref("allow_patient_centric_chat", false, App.getAppContext())) {
                                    // disable patient chat
                                    chatDisabled = true;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.error_patient_chat_disabled);
                                } else {
                                    // enable patient chat
                                    chatDisabled = false;
                                    // Only when the patient is found, the user is on the team and
                                    // the pref allows it are input and actions shown again and the
                                    // menu rebuilt.
                                    canPost = true;
                                    // update the view to reflect options
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.VISIBLE);
                                    actionBar.setVisibility(View.VISIBLE);
                                    notMemberPanel.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Exception e) {

                        // Log exception
                        Log.i(getClass().getName(), e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // show error
                App.showErrorToast("Unable to get patient", GroupEditActivity.this);
            }
        });
    }

    // Get a group from the server, and apply the information for the group to the activity
    private void fetchGroup(final int groupId) {
        // create json array and add group id to array
        JSONArray groupIds = new JSONArray();
        // Sent as a one-element JSON array string in group_ids, like fetchPatient does for
        // patients.
        groupIds.put(groupId);

        // create params for request
        HashMap<String, String> params = new HashMap<>();
        params.put("group_ids", groupIds.toString());
        // create server request to get the group from server
        RetrofitFactory.createApi(ApiClient.class).getGroupPhysician(params, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // check if the response is not null from the server
                if (response.body() != null) {
                    // check if the activity was ended before return
                    if (isFinishing()) {
                        // Returns before parsing if the activity is finishing, then checks again
                        // after the database sync.
                        return;
                    }
                    try {
                        // create a server response object for the data response
                        ServerResponse serverResponse = new ServerResponse(response.body().string());
                        // the response is the array of groups in json format
                        JSONArray arr = (JSONArray) serverResponse.response;
                        // check the array length is greater than zero
                        if (arr.length() > 0) {
                            // loop through the groups in the json array
                            for (int i = 0; i < arr.length(); i++) {
                                // add the group to the database
                                ModelSync.syncPhysicianGroup(arr.getJSONObject(i), App.getDatabaseHelper());
                            }
                        }
                        // check if they left the activity before process could complete
                        if (!isFinishing()) {
                            // Read back from the database after the sync, so the title and
                            // membership reflect the server's data.
                            PhysicianGroup group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);

                            if (group != null) {
                                avatarView.setVisibility(View.GONE);

                                titleText.setText(group.name);

                                // check if the user is part of the group
                                if (getDatabaseHelper().getPhysicianPhysicianGroupDao().queryBuilder().where().eq("physician_id", App.getUserId(App.getAppContext())).and().eq("physicianGroup_id", GroupEditActivity.this.groupId).query().size() == 0) {
                                    // Not part this group anymore.
                                    canPost = false;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.error_not_group_member);
                                    // A non-member sees no participant count, and the input and
                                    // actions stay hidden.
                                    participantCountText.setVisibility(View.GONE);
                                } else {
                                    // allow user to continue interacting
                                    canPost = true;
                                    inputBar.setVisibility(View.VISIBLE);
                                    actionBar.setVisibility(View.VISIBLE);
                                    notMemberPanel.setVisibility(View.GONE);
                                    invalidateOptionsMenu();

                                    try {
                                        // A member gets posting back and sees the participant
                                        // count. If counting fails, the count is hidden instead.
                                        int countParticipants = group.getPhysicianIds(getDatabaseHelper()).size();
                                        String participants = countParticipants + " participants";
                                        participantCountText.setText(participants.trim());
                                        participantCountText.setVisibility(View.VISIBLE);
                                    } catch (SQLException e) {
                                        participantCountText.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // show error
                App.showErrorToast("Unable to get group", GroupEditActivity.this);
            }
        });
    }

    /**
     * Refreshes the patient or group record from the server on each setupView. One-to-one chats
     * make no request. A failed request is ignored and leaves the screen as setupView set it.
     */
    private void loadRecipientInfo() {
        Map<String, String> params = new HashMap<>();
        String endpoint;
        if (patientId > 0) {
            JSONArray patientIds = new JSONArray();
            patientIds.put(patientId);
            params.put("patient_ids", patientIds.toString());
            endpoint = "user/getPatients";
        } else if (groupId > 0) {
            params.put("group_id", String.valueOf(groupId));
            endpoint = "group/participants";
        } else {
            // Params are merged by ServerApi.addCommonParams and sent to callDynamicLink under
            // "/api.php/" plus the chosen endpoint.
            return;
        }
        // request the patient or group participants from the api
        RetrofitFactory.createApi(ApiClient.class).callDynamicLink("/api.php/" + endpoint, ServerApi.addCommonParams(params)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {

                    try {

                        // json response from the server
                        String responseJson = response.body().string();
                        // create object for the server
                        ServerResponse serverResponse = new ServerResponse(responseJson);
                        // The two endpoints return different shapes: user/getPatients returns an
                        // array of patients, while group/participants returns a single group
                        // object.
                        if (patientId > 0) {
                            // the response is the array of patients in json format
                            JSONArray arr = (JSONArray) serverResponse.response;
                            if (arr.length() > 0) {
                                // loop through the patients in the json array
                                for (int i = 0; i < arr.length(); i++) {
                                    // add the patient to the database
                                    ModelSync.syncPatient(arr.getJSONObject(i), App.getDatabaseHelper());
                                }
                            }
                        } else {
                            // group to add to db
                            JSONObject obj = (JSONObject) serverResponse.response;
                            ModelSync.syncPhysicianGroup(obj, App.getDatabaseHelper());
                        }
                        // After the sync, the same UI rules as setupView are applied again. A
                        // record that is still missing falls back to fetchPatient or fetchGroup,
                        // so one screen can make a second request.
                        if (patientId > 0) {
                            try {
                                Patient patient = getDatabaseHelper().getPatientDao().queryForId(patientId);

                                if (patient != null) {
                                    avatarView.setVisibility(View.GONE);

                                    // Set the text of the toolbar to the patient
                                    SpannableStringBuilder group = new SpannableStringBuilder("[PT]");
                                    group.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.pat_orange)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    group.append(" ");
                                    group.append(patient.toString());
                                    // set title
                                    titleText.setText(group);
                                } else {
                                    // load the patient from the server
                                    fetchPatient(patientId);

                                    chatDisabled = true;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.patient_fetching_information);
                                }
                                // check if patient chat is disabled through settings
                                if (!App.getBooleanPref("allow_patient_centric_chat", false, App.getAppContext())) {
                                    // disable patient chat
                                    chatDisabled = true;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.error_patient_chat_disabled);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else if (groupId > 0) {
                            PhysicianGroup group = null;
                            try {
                                group = getDatabaseHelper().getPhysicianGroupDao().queryForId(groupId);

                                // Unlike setupView's check, a confirmed membership here sets
                                // canPost to true and shows the input again, so a newly synced
                                // membership re-enables posting.
                                if (getDatabaseHelper().getPhysicianPhysicianGroupDao().queryBuilder().where().eq("physician_id", App.getUserId(App.getAppContext())).and().eq("physicianGroup_id", groupId).query().size() == 0) {
                                    // Not part this group anymore.
                                    canPost = false;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.GONE);
                                    actionBar.setVisibility(View.GONE);
                                    notMemberPanel.setVisibility(View.VISIBLE);
                                    noticeText.setText(R.string.error_not_group_member);
                                } else {
                                    canPost = true;
                                    invalidateOptionsMenu();
                                    inputBar.setVisibility(View.VISIBLE);
                                    actionBar.setVisibility(View.VISIBLE);
                                    notMemberPanel.setVisibility(View.GONE);
                                    noticeText.setText(R.string.error_not_group_member);
                                }
                            } catch (SQLException e) {
                                App.reportError("MessageLogActivity.TESTPOINT", e, "");
                            }

                            // fetchGroup runs only when the group is still missing after this
                            // sync.
                            if (group != null) {
                                avatarView.setVisibility(View.GONE);
                                titleText.setText(group.name);
                            } else {
                                // load the group from the server
                                fetchGroup(groupId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Asks for confirmation, then asks the server to recall selectedMessage by its local id. On
     * success the message is also hidden locally and the list reloads.
     */
    private void recallMessage2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This message would be removed from the receiver device");
        builder.setTitle("Are you sure?");
        builder.setNegativeButton("Cancel", null);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The dialog is built and shown here, not through ProgressDialog.show, and is
                    // stored in the shared loadingDialog field.
                    loadingDialog = new ProgressDialog(GroupEditActivity.this);
                    loadingDialog.setMessage("please wait..");
                    loadingDialog.show();
                    App.toggleOrientation(GroupEditActivity.this);
                    RetrofitFactory.createApi(ApiClient.class).recallMessage(selectedMessage.id, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // check if the response is not null
                            if (response.body() != null) {
                                // try to parse the body to a JSON object
                                try {
                                    // This reply is parsed as plain JSON, not through
                                    // ServerResponse. An "error" key shows the server's text and
                                    // leaves the message visible.
                                    JSONObject jsonResults = new JSONObject(response.body().string());
                                    // check if the api has returned an error
                                    if (jsonResults.has("error")) {
                                        // display the error message to the user
                                        Toast.makeText(GroupEditActivity.this, jsonResults.getString("error"), Toast.LENGTH_SHORT).show();
                                        App.unlockOrientation(GroupEditActivity.this);
                                        return;
                                    }
                                    // the recall succeeded
                                    else {
                                        // mark the message hidden
                                        selectedMessage.hidden = true;
                                        // Only a reply without "error" hides the message in the
                                        // local database, the same way deleteMessage does.
                                        getDatabaseHelper().getPrivateMessageDao().update(selectedMessage);
                                        // let the user know the message was recalled
                                        Toast.makeText(GroupEditActivity.this, "Recall  success", Toast.LENGTH_SHORT).show();
                                        // refresh the data
                                        getSupportLoaderManager().restartLoader(0, null, GroupEditActivity.this);
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(GroupEditActivity.this, "Unable to recall message", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            }
                            // Reached after success, after a parse error, and after an empty body.
                            // Only the "error" branch unlocks and returns earlier.
                            App.unlockOrientation(GroupEditActivity.this);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            // let the user know the request failed
                            Toast.makeText(GroupEditActivity.this, "Recall Failed. " + RetrofitFactory.getErrorMessage(t), Toast.LENGTH_SHORT).show();
                            // A network failure keeps the message unchanged and shows the failure
                            // reason in a toast.
                            App.unlockOrientation(GroupEditActivity.this);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();

    }

    // Read the send response and update the conversation
    private void handleSendResponse(String responseString) {
        // Turns a send reply into database rows and resets the composer. Each failure path shows a
        // dialog tracked in openDialogs, unlocks orientation and leaves the text and attachment in
        // place so that the user can retry.
        try {
            // create a server response object from the string response
            ServerResponse serverResponse = new ServerResponse(responseString);
            // create a object for the server response
            JSONObject object = (JSONObject) serverResponse.response;

            // json object should be valid
            if (object == null || object.isNull("data")) {
                // A null object or a null "data" means nothing was sent.
                openDialogs.add(App.showErrorDialog(GroupEditActivity.this, "Something went wrong, please try again"));
                App.unlockOrientation(GroupEditActivity.this);
                return;
            }

            // response format: {"data" : [{ListOfNewPrivateMessages}], "message" : "..."}
            // if "message" node is present, it should be displayed
            JSONArray jsonArray = object.getJSONArray("data");

            // An empty "data" array gets its own message saying the message was not sent.
            if (jsonArray.length() == 0) {
                openDialogs.add(App.showErrorDialog(GroupEditActivity.this, "Something went wrong. Message not sent. Please try again."));
                App.unlockOrientation(GroupEditActivity.this);
                return;
            }

            List<Integer> list = new ArrayList<>();
            // loop through the results
            for (int i = 0; i < jsonArray.length(); i++) {
                // sync the local databases with the response
                JSONObject pmObject = jsonArray.getJSONObject(i);
                // getInt throws if an entry has no "id". The catch below then shows the error
                // dialog, even though earlier entries were already synced.
                list.add(pmObject.getInt("id"));
                ModelSync.syncPrivateMessage(pmObject, getDatabaseHelper(), currentUser);
            }

            // log the analytics event
            Bundle bundle = new Bundle();
            // The analytics event names the group or patient chat. One-to-one sends log an empty
            // bundle.
            if (groupId > 0) {
                bundle.putInt("group_chat_id", groupId);
            } else if (patientId > 0) {
                bundle.putInt("patient_id", patientId);
            }
            AnalyticsUtil.logEventWithParams("sent_secure_text", bundle);

            // check if the message contains the "message" node to inform user
            if (object.has("message")) {
                // show a message to the user about api response
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(GroupEditActivity.this);
                // set the alert message
                alertDialog.setMessage(object.getString("message"));
                // set the title of the alert
                alertDialog.setTitle("Alert");
                // add a negative button to dismiss alert
                alertDialog.setNegativeButton("OK", null);
                // Show the alert dialog
                AlertDialog dialog = alertDialog.create();
                // The server's "message" text is shown in a dialog, which is tracked so that
                // onPause can close it when finishing.
                dialog.show();
                // make sure the dialog is closed if the user is still on the activity
                openDialogs.add(dialog);
            }

            // reload the messages
            getSupportLoaderManager().restartLoader(0, null, GroupEditActivity.this);

            // vibrate the phone to indicate to the user that it sent
            Vibrator v;
            // Vibrates for 300 ms, if the device has a vibrator service, to confirm the send.
            v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(300);
            }
            // Cleared before clearAttachment. The text watcher then sees the preview still visible
            // and leaves the send button enabled.
            messageInput.setText("");
            // hide image
            clearAttachment();

            App.unlockOrientation(GroupEditActivity.this);
            // Called again after clearAttachment has hidden the preview, which disables the send
            // button.
            updateSendButton(0);
            cameraCard.setCardBackgroundColor(getResources().getColor(R.color.uniphy_camera_icon));
            receiptType = 0;
            setOptionColors(0);
            App.hideKeyboard(GroupEditActivity.this);
            // Scrolls to the last item the adapter holds now; the loader restart above refreshes
            // the list on its own.
            if(adapter != null) {
                messageList.scrollToPosition(adapter.getItemCount() - 1);
            }
        } catch (Exception e) {
            // show a message to the user
            openDialogs.add(App.showErrorDialog(GroupEditActivity.this, "Something went wrong, please try again. \n" + e.getMessage()));
            App.unlockOrientation(GroupEditActivity.this);
            // report error to the server
            App.reportError("MessageLogActivity.TESTPOINT", e, "Error sending secure text: " + e.getMessage());
        }
    }

    /**
     * Posts the chosen participants in the background and then refreshes the screen on the main
     * thread. In a one-to-one chat it creates a new group and switches this activity to it.
     */
    private class AddParticipantsTask extends AsyncTask<Void, Void, Exception> {
        /**
         * Set only on the create-group path. It tells onPostExecute to run setupView again as a
         * group chat.
         */
        boolean groupCreated = false;

        @Override
        protected void onPostExecute(Exception e) {
            // progressDialog is shared with saveGroup's dialog, so this closes whichever of them
            // is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if (participantsDialog != null && participantsDialog.isShowing()) {
                participantsDialog.dismiss();
            }

            // Both lists are emptied whether the request succeeded or failed; addParticipants
            // refills participantIds the next time it opens.
            participantIds.clear();
            addedIds.clear();

            if (e != null) {
                App.showErrorToast("Error", GroupEditActivity.this);
            }

            if (groupCreated) {
                // setupView runs again with groupId set and physicianId 0, so the screen switches
                // to the group and the menu is rebuilt for it.
                setupView();
                invalidateOptionsMenu();
            }

            getSupportLoaderManager().restartLoader(0, null, GroupEditActivity.this);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GroupEditActivity.this, "", "Please wait");
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The whole participantIds list is sent, not only addedIds. Example: a one-to-one
                // chat with physician 5 where 9 and 12 were added posts ids "[5,9,12]".
                List<NameValuePair> post = new ArrayList<>();

                // pass the list of participant IDs
                post.add(new BasicNameValuePair("ids", new JSONArray(participantIds).toString()));

                JSONObject json;
                if (groupId > 0) {
                    post.add(new BasicNameValuePair("group_id", String.valueOf(groupId)));
                    // For an existing group or patient, the reply is synced and a sync service run
                    // is started so that other data catches up.
                    json = (JSONObject) (new ServerResponse(ServerApi.postParamsForText("group/addMembers", post)).response);
                    ModelSync.syncPhysicianGroup(json, getDatabaseHelper());
                    App.startSyncService(App.getAppContext());
                } else if (patientId > 0) {
                    post.add(new BasicNameValuePair("patient_id", String.valueOf(patientId)));
                    json = (JSONObject) (new ServerResponse(ServerApi.postParamsForText("patient/addMembers", post)).response);
                    ModelSync.syncPatient(json, getDatabaseHelper());
                    App.startSyncService(App.getAppContext());
                } else {
                    // With no group or patient id this is a one-to-one chat, so the ids create a
                    // new group instead.
                    json = (JSONObject) (new ServerResponse(ServerApi.postParamsForText("group/createGroup", post)).response);

                    ModelSync.syncPhysicianGroup(json, getDatabaseHelper());
                    // The group is looked up by the "id" in the reply. optInt gives 0 when it is
                    // absent.
                    PhysicianGroup group = getDatabaseHelper().getPhysicianGroupDao().queryForId(json.optInt("id"));
                    // These fields are written here on the background thread and used by setupView
                    // and the loader in onPostExecute.
                    groupId = group.id;
                    physicianId = 0;
                    groupCreated = true;
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }
    }

    /**
     * Plays one audio attachment. Cancelling or closing stops and releases the player.
     */
    private class AudioPlayerDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        /**
         * Assigned and prepared by playAudio before show(), because onCreate sets its listeners
         * and reads its duration. stopPlayback sets it to null, and every handler checks for that.
         */
        MediaPlayer player;
        SeekBar progressBar;
        TextView elapsedText;
        Button playPauseButton;

        /**
         * Created with no Looper argument, so it uses the thread that builds the dialog, which is
         * the main thread in playAudio.
         */
        Handler handler = new Handler();
        Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        AudioPlayerDialog(Context context) {
            super(context);
        }

        void stopPlayback() {
            // Pending progress updates are removed first, so no queued run touches the player
            // after it is released.
            handler.removeCallbacks(progressUpdater);
            if (player == null) {
                return;
            }
            // stop, reset and release happen in that order, and the field is then set to null so
            // that later clicks and updates return early.
            player.stop();
            player.reset();
            player.release();
            player = null;
        }

        /**
         * Moves the bar to the current position and shows the time left. It reschedules itself
         * every 100 ms until position equals duration, so it keeps polling while paused.
         */
        void updateProgress() {
            if (player == null) {
                return;
            }

            // timeRemaining first holds the current position and is turned into the time left
            // below. Example: duration 125000 ms at position 20000 leaves 105000 ms, shown as "1
            // min, 45 sec".
            double timeRemaining = player.getCurrentPosition();
            progressBar.setProgress((int) timeRemaining);

            // time left until the end of the track
            timeRemaining = player.getDuration() - timeRemaining;

            //show the time remaining
            elapsedText.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining), TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));
            // Stops rescheduling only when position and duration are exactly equal.
            if (player.getDuration() != player.getCurrentPosition()) {
                handler.postDelayed(progressUpdater, 100);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            stopPlayback();
        }

        /**
         * The play/pause button toggles playback and its icon. Any other view, which here is the
         * close button, stops playback and dismisses the dialog.
         */
        @Override
        public void onClick(View v) {
            // playPauseButton
            if (v.getId() == R.id.playPauseButton) {
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                        playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
                    } else {
                        player.start();
                        playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
                    }
                }
            } else {
                // Stops playback before dismissing; dismiss does not trigger the cancel listener.
                stopPlayback();
                dismiss();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // At the end of the track only the icon changes. The player stays prepared, so play
            // starts it again.
            playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Views are looked up after setContentView; the fields stay null until this runs.
            setContentView(R.layout.dialog_audio_player);
            progressBar = (SeekBar) findViewById(R.id.progressView);
            elapsedText = (TextView) findViewById(R.id.elapsed);
            playPauseButton = (Button) findViewById(R.id.playPauseButton);

            // add listeners to buttons
            Button closeBtn = (Button) findViewById(R.id.closeButton);
            closeBtn.setOnClickListener(this);
            setOnCancelListener(this);
            playPauseButton.setOnClickListener(this);
            // The completion listener resets the icon at the end of the track.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);

            // set the progressBar listener to know when the user has changed the progress value
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Remembers the last position the bar reported. onProgressChanged stores it on
                // every change, including updateProgress's own setProgress calls.
                int progress = 0;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (player == null) {
                        return;
                    }
                    // Playback continues from where the user let go. Starting after the seek also
                    // resumes a track that was paused or had finished.
                    player.seekTo(progress);
                    playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
                    player.start();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (player == null) {
                        return;
                    }
                    // Pauses while the bar is dragged so that playback does not move it back under
                    // the user's finger.
                    playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
                    player.pause();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // remember the selected position
                    this.progress = progress;
                }
            });
            // playAudio prepares the player before show(), so the prepared listener set above
            // never fires; the bar and the time are set up here instead.
            onPrepared(player);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Fills in the bar and the time left from the player. Running progressUpdater at the
            // end starts the 100 ms update loop.
            double timeRemaining = player.getCurrentPosition();

            playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
            // The bar's maximum is the track duration in milliseconds, the same unit as
            // getCurrentPosition, so progress values map straight to seek positions.
            progressBar.setMax(player.getDuration());
            progressBar.setProgress((int) timeRemaining);

            // time left until the end of the track
            timeRemaining = player.getDuration() - timeRemaining;

            //show the time remaining
            elapsedText.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining), TimeUnit.MILLISECONDS.toSeconds((long) timeRemaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) timeRemaining))));

            // update the progressBar
            progressUpdater.run();
        }
    }
}
