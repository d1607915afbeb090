/*
 * Robolectric tests of secure messaging: the hub and its tabs, composing, conversations, groups,
 * forwarding, broadcast, H911, pictures, audio, links and recipient search. Each test acts through
 * views, menu items and dialogs, then polls with waitFor until the result shows in an adapter, a
 * toast or the local database. Messages are stored encrypted, so stored() decrypts every row to
 * find one by its text. Many tests delete the local rows and call TestBackend.sync, so the rows
 * come back only if the server kept the change.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.MessageAdapter;
import com.rennotia.practiceunite.adapter.PhysicianAutoCompleteAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.PhysicianTokenTextView;
import com.rennotia.practiceunite.model.ConversationMessageModel;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.GroupsViewModel;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.util.LinkActions;
import com.roughike.bottombar.BottomBar;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.PictureFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 8: secure texts — hub, compose, conversation, groups, forward, broadcast, H911, photos, links. */
@RunWith(RobolectricTestRunner.class)
public class SecureTextJobsTest {

    /**
     * Set in signIn and used for intent builders and preference writes.
     */
    private Application app;

    /**
     * Runs after every test so pending TestBackend work does not reach the next test.
     */
    @After
    public void settle() throws Exception {
        TestBackend.settle();
    }

    /**
     * Signs in as AC1001 by default; a few tests sign in again as another account partway through.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "AC1001");
    }

    /** Messages stored on the device with this text (the app keeps texts encrypted). */
    private static List<PrivateMessage> stored(String text) throws Exception {
        // Scans every stored message and compares the decrypted text with the exact string. It
        // returns an empty list when nothing matches. Each matching row is counted, so a broadcast
        // to two recipients yields two entries.
        List<PrivateMessage> out = new ArrayList<>();
        for (PrivateMessage m : App.getDatabaseHelper().getPrivateMessageDao().queryForAll()) {
            if (text.equals(AesCrypto.decryptBase64(m.text))) out.add(m);
        }
        return out;
    }

    @Test
    public void hubListsRecentConversations() throws Exception {
        // ceoConnect(false) opens the hub in its regular mode, which starts on the recents tab.
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        Fragment recents = hub.getSupportFragmentManager().findFragmentByTag("recent_fragment");
        assertNotNull(recents);
        assertEquals("Recents", ((TextView) hub.findViewById(R.id.toolbar_title)).getText().toString());
        final RecyclerView list = recents.getView().findViewById(R.id.messages_list);
        // Recents load asynchronously, so the test waits for at least two conversations.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);

        BottomBar bar = hub.findViewById(R.id.bottomBar);
        bar.getTabWithId(R.id.tab_groups).performClick();
        // The tab click commits a fragment transaction that must run before the groups fragment
        // can be found by tag.
        ShadowLooper.idleMainLooper();
        assertEquals("Group Chats", ((TextView) hub.findViewById(R.id.toolbar_title)).getText().toString());
        final ListFragment groups = (ListFragment) hub.getSupportFragmentManager().findFragmentByTag("groups_fragment");
        waitFor(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() >= 2);
        // performItemClick with a null view fires the list's item listener for position 0, which
        // starts the group conversation.
        groups.getListView().performItemClick(null, 0, 0);
        Intent chat = shadowOf(hub).getNextStartedActivity();
        assertEquals(MessageLogActivity_.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getIntExtra("physician_group_id", 0) > 0);
    }

    /** Coming back to the hub (stopped, then started again) still shows the recent conversations. */
    @Test
    public void hubStillListsRecentsWhenShownAgain() throws Exception {
        // The controller is kept so the activity can be taken back through its lifecycle after the
        // first load.
        ActivityController<SecureTextActivity_> controller = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup();
        Fragment recents = controller.get().getSupportFragmentManager().findFragmentByTag("recent_fragment");
        final RecyclerView list = recents.getView().findViewById(R.id.messages_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);
        // as when a conversation opened from the hub is closed: the hub's loader stops and starts again
        controller.pause().stop().restart().start();
        // The current count goes into the message, so a failure shows how many rows were left.
        assertTrue("recents shown: " + list.getAdapter().getItemCount(), list.getAdapter().getItemCount() >= 2);
    }

    /** A group made from the groups tab keeps its accented name as the server answers it. */
    @Test
    public void groupMadeInTheGroupsTabKeepsAnAccentedName() throws Exception {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        ((BottomBar) hub.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_groups).performClick();
        ShadowLooper.idleMainLooper();
        final ListFragment groups = (ListFragment) hub.getSupportFragmentManager().findFragmentByTag("groups_fragment");
        waitFor(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() >= 2);
        // The count before creating is kept so the new group can be detected as exactly one more
        // row.
        final int before = groups.getListAdapter().getCount();
        shadowOf(hub).clickMenuItem(R.id.menu_group_create);
        PhysicianSearchDialog picker = (PhysicianSearchDialog) ShadowDialog.getLatestDialog();
        // The picker's selection callback is called directly with physician 105, in place of
        // searching inside the dialog.
        picker.onPhysicianSelected(App.getDatabaseHelper().getPhysicianDao().queryForId(105));
        ShadowLooper.idleMainLooper();
        ((View) ReflectionHelpers.getField(picker, "doneButton")).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.group_name_text)).setText("Réanimation");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new group appears once the server answers and the list reloads.
        waitFor(() -> groups.getListAdapter().getCount() == before + 1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getListAdapter().getCount(); i++) {
            // Names are read from the adapter's GroupsViewModel items, so the check uses the name
            // as stored, accents included.
            names.add(((GroupsViewModel) groups.getListAdapter().getItem(i)).name);
        }
        assertTrue(names.toString(), names.contains("Réanimation"));
    }

    @Test
    public void composeSendsSecureTextThatComesBackInSync() throws Exception {
        MDContactActivity_ compose = Robolectric.buildActivity(MDContactActivity_.class,
                MDContactActivity_.intent(app).physicianId(102).get()).setup().get();
        ((EditText) compose.findViewById(R.id.messageEditText)).setText("Compose test");
        compose.findViewById(R.id.sendButton).performClick();
        // A successful send finishes the compose screen; the test waits for that before reading
        // the database.
        waitFor(compose::isFinishing);
        assertEquals(1, stored("Compose test").size());

        // The local copy is deleted before the sync, so the message found afterwards must have
        // come from the server. The receiver check confirms it went to physician 102.
        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Compose test"));
        TestBackend.sync();
        List<PrivateMessage> synced = stored("Compose test");
        assertEquals(1, synced.size());
        assertEquals(102, synced.get(0).receiver.id);
    }

    @Test
    public void composeWithoutTextSendsNothing() throws Exception {
        MDContactActivity_ compose = Robolectric.buildActivity(MDContactActivity_.class,
                MDContactActivity_.intent(app).physicianId(102).get()).setup().get();
        compose.findViewById(R.id.sendButton).performClick();
        // The empty-text toast is posted, so the looper is idled before it is read; the screen
        // must stay open.
        ShadowLooper.idleMainLooper();
        assertEquals("Please, enter your message!", ShadowToast.getTextOfLatestToast());
        assertTrue(!compose.isFinishing());
    }

    @Test
    public void conversationShowsMessagesAndSendsReply() throws Exception {
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).physicianId(102).get()).setup().get();
        final RecyclerView list = chat.findViewById(R.id.conversations_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2);

        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Reply test");
        chat.findViewById(R.id.sendButton).performClick();
        // stored() throws checked exceptions, which the waitFor lambda rethrows unchecked.
        waitFor(() -> {
            try {
                return stored("Reply test").size() == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Deleting and resyncing proves the reply reached the server before the read receipt is
        // tested.
        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Reply test"));
        TestBackend.sync();
        assertEquals(1, stored("Reply test").size());

        // Ben opens the conversation and scrolls to the newest message: the screen marks it read on the server.
        TestBackend.signIn(app, "AC1002");
        MessageLogActivity_ ben = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).physicianId(101).get()).setup().get();
        final RecyclerView bens = ben.findViewById(R.id.conversations_list);
        waitFor(() -> bens.getAdapter() != null && bens.getAdapter().getItemCount() >= 2);
        // Scrolling to the last position brings the reply on screen, which makes the screen
        // confirm it as read.
        bens.smoothScrollToPosition(bens.getAdapter().getItemCount() - 1);
        waitFor(() -> {
            // Each poll moves the looper clock 500 ms so the smooth scroll and its posted
            // callbacks can run.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return stored("Reply test").get(0).receipt_confirmed_at != null;
        });
        // The local copy is removed again, so the receipt time seen after the sync comes from the
        // server.
        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Reply test"));
        TestBackend.sync();
        assertNotNull(stored("Reply test").get(0).receipt_confirmed_at);
    }

    @Test
    public void groupConversationShowsSenderPresenceFromTheQuery() throws Exception {
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).groupId(1).get()).setup().get();
        final RecyclerView list = chat.findViewById(R.id.conversations_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 1);
        // The adapter is cast to MessageAdapter to read its items and their messages.
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        ConversationMessageModel fromDavid = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The loop keeps overwriting, so it ends with the last incoming message; it stays null
            // if none is incoming.
            if (adapter.getItem(i) instanceof MessageAdapter.IncomingMessageItem) fromDavid = adapter.getItem(i).getMessage();
        }
        // physician 104 is "dnd" and covered by 105: as in Physician.presenceFromStatus, the SQL
        // of R.string.phy_pres_q gives "covered"
        assertEquals(104, fromDavid.getSenderId());
        assertEquals("covered", fromDavid.getPresence().status);
    }

    @Test
    public void markAllReadConfirmsOnServerAndDevice() throws Exception {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        // The read-all menu item asks for confirmation, which the positive button gives.
        shadowOf(hub).clickMenuItem(R.id.menu_read_mark);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            try {
                return App.getDatabaseHelper().getPrivateMessageDao().queryForId(1).receipt_confirmed_at != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Message 1 is deleted locally, so its receipt time after the sync must have come from the
        // server.
        App.getDatabaseHelper().getPrivateMessageDao().deleteById(1);
        TestBackend.sync();
        assertNotNull(App.getDatabaseHelper().getPrivateMessageDao().queryForId(1).receipt_confirmed_at);
    }

    @Test
    public void forwardToGroupSendsTheMessageThere() throws Exception {
        // The picker forwards message 1 and shows the group list.
        ForwardPickerActivity_ picker = Robolectric.buildActivity(ForwardPickerActivity_.class,
                ForwardPickerActivity_.newForwardPickerBuilder(app).messageId(1)
                        .listType(ContactPickerActivity.ListType.GROUPS).get()).setup().get();
        // The list fragment is found by its container id, because the picker adds it there.
        final ListFragment groups = (ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() >= 2);
        groups.getListView().performItemClick(null, 0, 0);
        Intent next = shadowOf(picker).getNextStartedActivity();
        // Picking a group starts the conversation with the message id to forward.
        assertEquals(1, next.getIntExtra("forward_message_id", 0));

        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class, next).setup().get();
        EditText input = chat.findViewById(R.id.messageEditText);
        // The conversation screen fills its input with the forwarded message's text, so sending
        // needs no typing.
        assertEquals("Can you review the echo for George Hill?", input.getText().toString());
        chat.findViewById(R.id.sendButton).performClick();
        // The target group's id comes from the same intent, and the wait ends once a stored copy
        // with that text belongs to this group.
        final int groupId = next.getIntExtra("physician_group_id", 0);
        waitFor(() -> {
            try {
                for (PrivateMessage m : stored("Can you review the echo for George Hill?")) {
                    if (m.physician_group_id == groupId) return true;
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void forwardPickerContactsSearchFindsAZipCode() {
        ForwardPickerActivity_ picker = Robolectric.buildActivity(ForwardPickerActivity_.class,
                ForwardPickerActivity_.newForwardPickerBuilder(app).messageId(1)
                        .listType(ContactPickerActivity.ListType.CONTACTS).get()).setup().get();
        final ListFragment contacts = (ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        waitFor(() -> contacts.getListAdapter() != null && contacts.getListAdapter().getCount() > 0);
        ((EditText) contacts.getView().findViewById(R.id.edt_tool_search)).setText("62701");
        // The search matches the ZIP field; physicians 101 to 105 share it, so the list narrows to
        // five.
        waitFor(() -> contacts.getListAdapter().getCount() == 5);   // 101 to 105 share the ZIP
    }

    @Test
    public void groupExitTheServerRefusesClosesItsDialog() {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        ((BottomBar) hub.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_groups).performClick();
        ShadowLooper.idleMainLooper();
        final ListFragment groups = (ListFragment) hub.getSupportFragmentManager().findFragmentByTag("groups_fragment");
        waitFor(() -> groups.getListAdapter() != null && groups.getListAdapter().getCount() >= 2);
        ListView list = groups.getListView();
        // A long click is fired on the group whose id is "1", which opens that group's action
        // dialog.
        for (int i = 0; i < list.getCount(); i++) {
            if ("1".equals(((GroupsViewModel) list.getItemAtPosition(i)).id)) {   // the user's own group
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            }
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // "Exit"
        String url = TestBackend.url();
        // The server URL preference points at a path that answers 404 until the confirmation has
        // been sent. The finally block restores it even when waitFor fails, so later tests reach
        // the real backend.
        App.setStringPref("appServerUrl", url + "/gone/", app);   // the server answers 404
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for any toast, which appears once the exit request has failed.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            App.setStringPref("appServerUrl", url, app);
        }
        assertEquals("Unable to exit the group. Please try again.", ShadowToast.getTextOfLatestToast());
        // The fragment's private progress dialog, read by reflection, must be closed after the
        // failure.
        assertFalse(((Dialog) ReflectionHelpers.getField(groups, "progressDialog")).isShowing());
    }

    @Test
    public void broadcastSendsOneMessageToEachPickedRecipient() throws Exception {
        // The intent is built by hand with the "picked" list of recipient ids 102 and 103.
        Intent intent = new Intent(app, SendBroadcastActivity_.class)
                .putIntegerArrayListExtra("picked", new ArrayList<>(Arrays.asList(102, 103)));
        SendBroadcastActivity_ broadcast = Robolectric.buildActivity(SendBroadcastActivity_.class, intent).setup().get();
        assertEquals("Broadcasting to: 2 recipients", ((TextView) broadcast.findViewById(R.id.toTextView)).getText().toString());

        // The first send has no text, so it only shows the warning toast and sends nothing.
        shadowOf(broadcast).clickMenuItem(R.id.menu_send);
        assertEquals("Please, enter your message!", ShadowToast.getTextOfLatestToast());

        ((EditText) broadcast.findViewById(R.id.messageEditText)).setText("Broadcast test");
        shadowOf(broadcast).clickMenuItem(R.id.menu_send);
        waitFor(broadcast::isFinishing);
        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Broadcast test"));
        TestBackend.sync();
        // One message is stored per recipient, so two come back after the local copies are deleted
        // and synced.
        assertEquals(2, stored("Broadcast test").size());
    }

    @Test
    public void h911MessageGoesToTheH911Group() throws Exception {
        H911Activity_ h911 = Robolectric.buildActivity(H911Activity_.class, H911Activity_.intent(app).get()).setup().get();
        final TextView recipients = h911.findViewById(R.id.toTextView);
        // The recipients field fills once the H911 group has loaded.
        waitFor(() -> recipients.getText().toString().equals("David Evans"));
        ((EditText) h911.findViewById(R.id.messageEditText)).setText("H911 test");
        ((EditText) h911.findViewById(R.id.locationEditText)).setText("Room 12");
        shadowOf(h911).clickMenuItem(R.id.menu_send);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("H911 message sent"));
        TestBackend.sync();
        // The stored text is the message and the location joined by a newline, as matched here.
        assertEquals(1, stored("H911 test\nRoom 12").size());
    }

    @Test
    public void groupInfoRemovesAMember() throws Exception {
        final MucGroupInfoActivity_ info = Robolectric.buildActivity(MucGroupInfoActivity_.class,
                MucGroupInfoActivity_.intentBuilder(app).groupId(1).get()).setup().get();
        final RecyclerView members = info.findViewById(R.id.users_list);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 3);
        // The removal is confirmed directly for physician 104, and the list drops from three
        // members to two.
        info.confirmRemoveMember(App.getDatabaseHelper().getPhysicianDao().queryForId(104));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> members.getAdapter().getItemCount() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureIsPreviewedAndSentFromTheConversation() throws Exception {
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).physicianId(102).get()).setup().get();
        chat.openCamera();
        // The camera is started for a result, so its request intent is taken from the results
        // queue, not the plain one.
        Intent cameraIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        CameraActivity_ camera = Robolectric.buildActivity(CameraActivity_.class, cameraIntent).setup().get();

        // the camera is a device: the job goes on from the picture result it hands its listener
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 by 8 bitmap is compressed to PNG to serve as the picture data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // PictureResult is built by reflection: its inner Stub holds the data and format, and the
        // result is constructed from that stub.
        Object stub = ReflectionHelpers.callConstructor(Class.forName("com.otaliastudios.cameraview.PictureResult$Stub"));
        ReflectionHelpers.setField(stub, "data", png.toByteArray());
        ReflectionHelpers.setField(stub, "format", PictureFormat.JPEG);
        PictureResult picture = ReflectionHelpers.callConstructor(PictureResult.class,
                ReflectionHelpers.ClassParameter.from(stub.getClass(), stub));
        CameraView cameraView = camera.findViewById(R.id.camera);
        // The first listener in the view's private list is the activity's own; calling it delivers
        // the picture as if taken.
        List<CameraListener> listeners = ReflectionHelpers.getField(cameraView, "mListeners");
        listeners.get(0).onPictureTaken(picture);

        ShadowActivity.IntentForResult previewIntent = shadowOf(camera).getNextStartedActivityForResult();
        // The camera starts the preview with request code 12345.
        assertEquals(12345, previewIntent.requestCode);
        ImagePreviewActivity_ preview = Robolectric.buildActivity(ImagePreviewActivity_.class, previewIntent.intent).setup().get();
        // Accepting the preview finishes it with RESULT_OK.
        preview.findViewById(R.id.accept_fab).performClick();
        waitFor(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // The preview's result is passed back to the camera, which then finishes. The camera's own
        // result is then handed to the conversation, which attaches the picture.
        shadowOf(camera).receiveResult(previewIntent.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertTrue(camera.isFinishing());
        shadowOf(chat).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Picture test");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> {
            try {
                // The send is done when a message with this text is stored with an image id above
                // zero.
                return stored("Picture test").size() == 1 && stored("Picture test").get(0).image_id > 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void webLinkOpensInBrowserTabOrInAppWebPage() {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        // organisation 1 has webview_enabled off: a custom tab (a VIEW intent) opens the page
        LinkActions.openLink("https://example.org/guide", hub);
        Intent tab = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org/guide", tab.getDataString());

        // With webview_enabled set, the same link opens the app's WebViewActivity instead of a
        // VIEW intent.
        App.setBooleanPref("webview_enabled", true, app);
        LinkActions.openLink("https://example.org/guide", hub);
        Intent web = shadowOf(hub).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The web view is a private field of WebViewActivity, read by reflection to check the
        // loaded URL.
        WebView view = ReflectionHelpers.getField(page, "webView");
        assertEquals("https://example.org/guide", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void tokenLinkOpensWithATokenFromTheServer() throws Exception {
        final SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        // The "$token" placeholder is replaced by a token fetched from the server. The check
        // expects 32 lowercase hex characters in its place.
        LinkActions.openLink("https://portal.example/view?t=$token", hub);
        // the token arrives on OkHttp's thread, which starts the page from there
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        String url = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(url, url.matches("https://portal\\.example/view\\?t=[0-9a-f]{32}"));
    }

    @Test
    public void emailLinkWarnsBeforeLeavingTheApp() {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        // A bare email address opens a warning dialog first, so nothing is started yet.
        LinkActions.openLink("nurse@example.org", hub);
        assertEquals("Email anyway?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void albumPictureIsSentFromTheConversation() throws Exception {
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).physicianId(102).get()).setup().get();
        // The album is started for a result, so its intent comes from the results queue.
        chat.openPhotoAlbum();
        Intent albumIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        SecurePhotoAlbumActivity_ album = Robolectric.buildActivity(SecurePhotoAlbumActivity_.class, albumIntent).setup().get();
        final GridView grid = album.findViewById(R.id.gridView1);
        waitFor(() -> grid.getAdapter().getCount() >= 1);
        // The last grid item is clicked. Item 1 of the dialog that follows returns the picture
        // with result code 1 and image id 1.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(album).getResultCode());
        Intent picked = shadowOf(album).getResultIntent();
        assertEquals(1, picked.getIntExtra("image_id", 0));

        // The album's result is handed to the conversation with the same code 1, which attaches
        // image 1 to the next message.
        shadowOf(chat).receiveResult(albumIntent, 1, picked);
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("Album test");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> {
            try {
                return stored("Album test").size() == 1 && stored("Album test").get(0).image_id == 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void careTeamContactListsItsParticipants() throws Exception {
        // as the contacts tab's row info button does for a care-team contact (contact_type 2)
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        // Contact type 2 with id 106 opens the participants list, not a profile.
        Physician.openParticipantsOrProfile(hub, 2, 106);
        Intent intent = shadowOf(hub).getNextStartedActivity();
        ParticipantsListActivity_ list = Robolectric.buildActivity(ParticipantsListActivity_.class, intent).setup().get();
        final ListView members = list.findViewById(R.id.participants_list);
        // The care team has two participants, loaded asynchronously.
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
    }

    @Test
    public void groupChatIsRenamed() throws Exception {
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).groupId(1).get()).setup().get();
        // saveGroup opens the name dialog. An empty name gives a toast, and the group is not
        // renamed.
        chat.saveGroup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.group_name_text);
        name.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please enter a name for the group", ShadowToast.getTextOfLatestToast());

        chat.saveGroup();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.group_name_text)).setText("Cardiology rounds");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> {
            try {
                return "Cardiology rounds".equals(App.getDatabaseHelper().getPhysicianGroupDao().queryForId(1).name);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The group is deleted locally, so the name after the sync must have come from the server.
        App.getDatabaseHelper().getPhysicianGroupDao().deleteById(1);
        TestBackend.sync();
        assertEquals("Cardiology rounds", App.getDatabaseHelper().getPhysicianGroupDao().queryForId(1).name);
    }

    @Test
    public void composeToTwoRecipientsMakesAGroupAndSendsThere() throws Exception {
        MDContactActivity_ compose = Robolectric.buildActivity(MDContactActivity_.class,
                MDContactActivity_.intent(app).physicianId(102).get()).setup().get();
        compose.findViewById(R.id.add_participants_button).performClick();
        ShadowLooper.idleMainLooper();
        PhysicianSearchDialog picker = (PhysicianSearchDialog) ShadowDialog.getLatestDialog();
        // The dialog's listener is a private field, read by reflection. Selecting physician 103
        // through it adds a second recipient next to 102.
        PhysicianSearchDialog.PhysicianListener listener = ReflectionHelpers.getField(picker, "physicianListener");
        listener.onPhysicianSelected(App.getDatabaseHelper().getPhysicianDao().queryForId(103));
        ShadowLooper.idleMainLooper();
        ((EditText) compose.findViewById(R.id.messageEditText)).setText("Group compose test");
        compose.findViewById(R.id.sendButton).performClick();
        waitFor(compose::isFinishing);

        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Group compose test"));
        TestBackend.sync();
        List<PrivateMessage> synced = stored("Group compose test");
        // Two recipients produce two stored messages. The group id on the first one must name a
        // group in the local database.
        assertEquals(2, synced.size());
        PhysicianGroup group = App.getDatabaseHelper().getPhysicianGroupDao().queryForId(synced.get(0).physician_group_id);
        assertNotNull(group);
    }

    @Test
    public void audioAttachmentPlaysInTheAudioDialog() throws Exception {
        // the media player is a device: it is told the length of the WAV the stand-in serves
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MessageLogActivity_ chat = Robolectric.buildActivity(MessageLogActivity_.class,
                MessageLogActivity_.intent(app).physicianId(102).get()).setup().get();
        final RecyclerView list = chat.findViewById(R.id.conversations_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 3);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        int voiceNote = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Finds the adapter position of message 5, the voice note; it stays -1 if that message
            // is absent.
            if (adapter.getItem(i).getMessage() != null && adapter.getItem(i).getMessage().getPmId() == 5) voiceNote = i;
        }
        // A profile click at the voice note's position opens the audio dialog; the view argument
        // is not needed.
        chat.onProfileClick(null, voiceNote);
        // The dialog is filled asynchronously, so the wait lasts until the play/pause button
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.playPauseButton) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.elapsed)).getText().toString().startsWith("0 min"));
    }

    @Test
    public void learningLinkOpensInTheInAppWebPage() {
        SecureTextActivity_ hub = Robolectric.buildActivity(SecureTextActivity_.class,
                SecureTextActivity_.intent(app).ceoConnect(false).get()).setup().get();
        App.setBooleanPref("webview_enabled", true, app);
        // The learning link first opens WebViewActivity. That activity hands the link to
        // WebViewCompatActivity_ and finishes.
        LinkActions.openLink("https://rtlearning.example.org/course/1", hub);
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        Intent compat = shadowOf(page).getNextStartedActivity();
        assertEquals(WebViewCompatActivity_.class.getName(), compat.getComponent().getClassName());
        assertTrue(page.isFinishing());
        WebViewCompatActivity_ learning = Robolectric.buildActivity(WebViewCompatActivity_.class, compat).setup().get();
        WebView view = learning.findViewById(R.id.web_view);
        assertEquals("https://rtlearning.example.org/course/1", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void recipientTypedInTheTokenFieldIsFoundOnTheServer() throws Exception {
        // No recipient is given, so the recipient is chosen through the token field.
        MDContactActivity_ compose = Robolectric.buildActivity(MDContactActivity_.class,
                MDContactActivity_.intent(app).get()).setup().get();
        PhysicianTokenTextView field = compose.findViewById(R.id.tokenTextView);
        field.getText().append("Zzyx");
        // The looper clock moves 600 ms so the field's delayed search can run after typing.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // A name the server does not know gives a "No results" toast.
        waitFor(() -> "No results".equals(ShadowToast.getTextOfLatestToast()));

        field.getText().clear();
        field.getText().append("Carter");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The matching name yields one suggestion in the autocomplete adapter; clicking position 0
        // picks it.
        waitFor(() -> field.getAdapter() instanceof PhysicianAutoCompleteAdapter && field.getAdapter().getCount() == 1);
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((EditText) compose.findViewById(R.id.messageEditText)).setText("Token test");
        compose.findViewById(R.id.sendButton).performClick();
        waitFor(compose::isFinishing);
        App.getDatabaseHelper().getPrivateMessageDao().delete(stored("Token test"));
        TestBackend.sync();
        // The message is deleted locally and resynced, so the receiver found must be the one the
        // server stored, physician 102.
        assertEquals(102, stored("Token test").get(0).receiver.id);
    }
}
