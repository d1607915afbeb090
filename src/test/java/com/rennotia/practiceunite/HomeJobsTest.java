/*
 * Robolectric tests that drive the dashboard's features as the app launches them, against
 * TestBackend. Each test builds activities or services, clicks, sends pushes or broadcasts, then
 * checks the database, preferences, started intents, dialogs and notifications. The order is fixed
 * by JUnit: signIn resets the static database helpers, signs in through TestBackend and grants the
 * call permission before each test, and settle hands teardown to TestBackend after it. The helpers
 * at the end share the repeated steps: opening home and waiting for its grid, finding a tile by
 * its cursor type, pressing positive buttons and flushing the main looper. Much of the app's work
 * runs off the main thread, so results are polled with waitFor rather than read at once.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.IncommingCallReceiver;
import com.rennotia.practiceunite.misc.NotificationSounds;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.SyncerService;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Alert;
import com.rennotia.practiceunite.model.Phonecall;
import com.rennotia.practiceunite.model.PhoneDirectoryContact;
import com.rennotia.practiceunite.model.Physician;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs of the dashboard, each started as the app starts it, against the backend stand-in:
 * home grid, background sync, pushes, notification settings, alerts and the alert prompt, calls
 * and the phone directory. User 101 (AC1001) is signed in and synced before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The application of the running test, taken again in signIn so every test works on the one
     * Robolectric made for it.
     */
    private Application app;

    @After
    public void settle() throws Exception {
        // JUnit runs this after every test, failed or passed, so TestBackend.settle is reached
        // before the next test starts.
        TestBackend.settle();
    }

    @Before
    public void signIn() throws Exception {
        // Taken first, because the sign-in and the preference calls in every test need this
        // context.
        app = RuntimeEnvironment.getApplication();
        // The app's database helpers are static: without this, a test would see the database
        // of the test before it (each test has a new, empty one).
        ReflectionHelpers.setStaticField(App.class, "databaseHelper", null);
        // OrmLite's OpenHelperManager caches a helper and a usage count in static fields; clearing
        // both makes the next getHelper open a helper on the new test's database instead of
        // handing back the previous one.
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "helper", null);
        ReflectionHelpers.setStaticField(OpenHelperManager.class, "instanceCount", 0);
        // Signing in comes after the reset, so its data goes into this test's fresh database.
        TestBackend.signIn(app, "AC1001");
        // Grants the permission so the permission check passes in the tests that expect an
        // ACTION_CALL intent from the call log, the link menu or the directory.
        shadowOf(app).grantPermissions("android.permission.CALL_PHONE");
    }

    // ---- 1. home dashboard ---------------------------------------------------------------------

    @Test
    public void homeShowsGridAndPresenceAndEachTileOpensItsScreen() throws Exception {
        // An alert not read yet on this device lights the Alerts tile.
        App.getDatabaseHelper().getAlertDao().updateBuilder().updateColumnValue("read_at", null).update();
        // home() returns only once the grid's adapter has rows, so the counts and children read
        // below exist.
        HomeActivity_ home = home();
        // Seventeen tiles, one per component row the signed-in account got from the sync.
        assertEquals(17, home.componentGrid.getAdapter().getCount());
        assertEquals("Morgan", ((TextView) home.findViewById(R.id.nameView)).getText().toString());
        // The grid's child at position 8 is the Alerts tile in this account's order; the next line
        // checks its label before the badge is trusted.
        TextView alertsBadge = home.componentGrid.getChildAt(8).findViewById(R.id.newButton);
        assertEquals("Alerts", ((TextView) home.componentGrid.getChildAt(8).findViewById(R.id.textView)).getText().toString());
        // The badge is set from a background query, so the test polls until it reads new and is
        // visible.
        waitFor(() -> "new".equals(alertsBadge.getText().toString()) && alertsBadge.getVisibility() == View.VISIBLE);

        // nextStarted pops the queue of started intents, so each click is checked before the next
        // one is made.
        clickTile(home, "Alerts");
        assertEquals(AlertsActivity_.class.getName(), nextStarted(home).getComponent().getClassName());
        clickTile(home, "Link/Phone Menu");
        Intent links = nextStarted(home);
        assertEquals(LinkPhoneMenuActivity_.class.getName(), links.getComponent().getClassName());
        // The extra carries the component's id; a missing extra would read as the default 0 and
        // fail here.
        assertEquals(17, links.getIntExtra("componentId", 0));

        // android.R.id.home is the action bar's home item, which this screen sends to settings.
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertEquals(SettingsActivity_.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void openingTileWithBadgeClearsTheBadge() throws Exception {
        // The On-call component (id 4) carries a badge from the server.
        com.j256.ormlite.stmt.UpdateBuilder<com.rennotia.practiceunite.model.HospitalComponent, Integer> badge =
                App.getDatabaseHelper().getHospitalComponentDao().updateBuilder();
        // The where clause limits the update to component 4, so only the On-call tile has a badge.
        badge.updateColumnValue("badge", "3").where().idEq(4);
        badge.update();
        HomeActivity_ home = home();
        clickTile(home, "On-call");
        assertEquals(OnCallActivity_.class.getName(), nextStarted(home).getComponent().getClassName());
        // The field is read by reflection and must become null once the tile is opened; the write
        // happens in the background, hence the polling.
        waitFor(() -> ReflectionHelpers.getField(App.getDatabaseHelper().getHospitalComponentDao().queryForId(4), "badge") == null);
    }

    // ---- 2. background sync --------------------------------------------------------------------

    @Test
    public void syncFromMenuFillsTablesAndHomeClosesItsDialog() throws Exception {
        // Home is opened first so its menu and the progress dialog it shows belong to this test.
        HomeActivity_ home = home();
        // Emptying the alerts table first makes the count of 1 after the sync come only from what
        // the sync brings.
        App.getDatabaseHelper().getAlertDao().deleteBuilder().delete();
        // a colleague the device got before its last sync, removed from the organisation since
        Physician leaver = new Physician();
        // Physician 107 exists only on the device; the assertion after the sync checks it is
        // removed.
        leaver.id = 107;
        App.getDatabaseHelper().getPhysicianDao().create(leaver);
        App.setStringPref("last_synced_at", "2024-01-01 00:00:00", app);
        // The sync menu item opens a progress dialog, taken as the latest dialog before the sync
        // runs.
        shadowOf(home).clickMenuItem(R.id.menu_sync);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The sync runs through TestBackend, then home must hide its dialog once it is done.
        TestBackend.sync();
        waitFor(() -> !progress.isShowing());
        assertEquals(1, App.getDatabaseHelper().getAlertDao().countOf());
        assertNull(App.getDatabaseHelper().getPhysicianDao().queryForId(107));
        // The presence types are kept as a JSON array string in preferences; the sync stores two.
        assertEquals(2, new org.json.JSONArray(App.getStringPref("presenceTypes", "", app)).length());
        // A file with content shows the sync downloaded the do-not-disturb image.
        assertTrue(new File(app.getFilesDir(), "dnd.png").length() > 0);
        assertFalse("2000-01-01 00:00:00".equals(App.getStringPref("last_synced_at", "", app)));

        // a later sync that brings no hospital object is applied and keeps the home components
        long components = App.getDatabaseHelper().getHospitalComponentDao().countOf();
        // applySyncData is called on a service built by Robolectric, with no network: the response
        // has only an empty alerts list and a completion time, so last_synced_at takes that time
        // and the component count stays the same.
        Robolectric.buildService(SyncerService.class).create().get().applySyncData(new ServerResponse(
                "{\"request_completed_at\": \"2030-01-01 00:00:00\", \"response\": {\"alerts\": []}}"));
        assertEquals("2030-01-01 00:00:00", App.getStringPref("last_synced_at", "", app));
        assertEquals(components, App.getDatabaseHelper().getHospitalComponentDao().countOf());
    }

    @Test
    public void syncThatCannotReachServerIsShownOnHome() {
        // Home is open so the failure dialog shown below belongs to it.
        home();
        String url = TestBackend.url();
        // The server address is swapped for a local port the sync cannot connect to, so the sync
        // fails.
        App.setStringPref("appServerUrl", "https://127.0.0.1:1", app);
        try {
            TestBackend.sync();
        } finally {
            App.setStringPref("appServerUrl", url, app);
        }
        // The dialog's message view holds the text home shows when the sync fails.
        assertEquals("Problem occured during sync.", message(ShadowDialog.getLatestDialog()));
    }

    // ---- 3. push notifications -----------------------------------------------------------------

    @Test
    public void alertPushShowsNotificationWhoseOkClearsPendingOnServer() throws Exception {
        Map<String, String> data = new HashMap<>();
        // Key t selects the push type; as the assertions show, type 5 lands as notification 993
        // and opens the alerts screen.
        data.put("t", "5");
        data.put("alert", "Fire drill at 3 pm");
        FCMNotificationReceiver service = Robolectric.buildService(FCMNotificationReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's notification manager shadow keeps each posted notification by its id.
        Notification n = shadowOf(nm).getNotification(993);
        assertEquals("Fire drill at 3 pm", n.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntents returns the PendingIntent's intents in order, so the last one is the
        // screen that opens on top.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(AlertsActivity_.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        // A consult push after it shows its title once, and leaves the alert's OK working.
        data.put("t", "3");
        data.put("alert", "Consult from Ben Carter");
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        // The consult push uses notification 992 with a list of text lines; exactly one line means
        // its title was added once.
        assertEquals(1, shadowOf(nm).getNotification(992).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // Before OK is pressed the server holds pending notifications for this account, so the
        // wait below shows a real change.
        assertTrue(TestBackend.server().pendingNotifications("AC1001") > 0);
        // The first action is the alert's OK; sending it and idling the looper runs the receiver,
        // and the server update follows in the background.
        n.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        waitFor(() -> TestBackend.server().pendingNotifications("AC1001") == 0);
        // After OK both the alert and the consult notification are gone.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void dismissedPushIsRememberedAndSettingsPushKeepsPrefs() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("t", "1");
        data.put("alert", "New message from Ben Carter");
        // Key c carries a JSON object of settings; its delayString is copied into preferences, as
        // the next line checks.
        data.put("c", "{\"delayString\":\",,\"}");
        FCMNotificationReceiver service = Robolectric.buildService(FCMNotificationReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        assertEquals(",,", App.getStringPref("delayString", "", app));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 1 lands as notification 991.
        Notification n = shadowOf(nm).getNotification(991);
        // The unread count is set to 3 so the reset to 0 after the dismissal can be seen.
        App.setIntPref("unreadCount", 3, app);
        // deleteIntent is what the system fires when the user swipes the notification away; idling
        // the looper delivers it.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, App.getIntPref("unreadCount", -1, app));
        // The pending lines kept for notification 991 are dropped on dismissal, so a later push
        // starts a new list.
        assertNull(App.pendingBundle.getStringArrayList("991"));
    }

    @Test
    public void logoutPushResetsAppWithoutNotification() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("t", "1");
        data.put("alert", "Signed out");
        // The logout flag in c makes the push sign the user out instead of showing it.
        data.put("c", "{\"logout\":1}");
        FCMNotificationReceiver service = Robolectric.buildService(FCMNotificationReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());

        assertFalse(App.getBooleanPref("isLoggedIn", true, app));
        // The physicians table is emptied along with the signed-in preference, and no notification
        // is posted.
        assertEquals(0, App.getDatabaseHelper().getPhysicianDao().countOf());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** With no sound chosen, a lab-result push stays silent and a Feed push rings the Bell. */
    @Test
    public void labResultAndFeedPushesUseTheirDefaultSounds() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // The provider records every data source a MediaPlayer is asked to play and answers with a
        // short duration, so the players can prepare and the last source tells which sound played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        // The account is switched because only this one has a lab results component for type 8.
        TestBackend.signIn(app, "LC2001");   // Lakeside has a lab results component
        Map<String, String> data = new HashMap<>();
        data.put("t", "8");
        data.put("alert", "New lab result");
        FCMNotificationReceiver service = Robolectric.buildService(FCMNotificationReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        // No vibration is the test's sign that the lab-result push stayed silent.
        assertFalse("no vibration", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Back on the first account, type 9 is its Feed push.
        TestBackend.signIn(app, "AC1001");
        data.put("t", "9");
        data.put("alert", "New post in Feed");
        service.onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        // The last played source must be the app's raw bell resource.
        assertEquals("the Bell rings", DataSource.toDataSource("android.resource://com.rennotia.practiceunite/raw/bell"), played.get(played.size() - 1));
    }

    // ---- 4. notification settings --------------------------------------------------------------

    @Test
    public void notificationSettingsSavesChosenSound() throws Exception {
        // setup runs the activity through create, start and resume; opening notification settings
        // then starts the next screen, built from that intent.
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class).setup().get();
        settings.openNotificationSettings();
        NotificationSettingsActivity_ screen = Robolectric.buildActivity(NotificationSettingsActivity_.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.componentsList);
        // The settings list loads in the background and needs at least two rows before row 1 is
        // read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("Secure Text", ((NotificationSettingsActivity.SettingListItem) list.getAdapter().getItem(1)).getComponent().name);

        // Clicking a row opens a single-choice sound dialog; option 0 is checked and its label,
        // with the default marker removed, is the name expected in preferences.
        shadowOf(list).performItemClick(1);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().setItemChecked(0, true);
        String chosen = dialog.getListView().getAdapter().getItem(0).toString().replace("(Default)", "").trim();
        // The adapter shown now is kept so the reload after the save can be seen as a new adapter.
        Object shown = list.getAdapter();
        press(dialog);

        // soundKey builds one preference key per component and condition; its value is a JSON
        // object with the sound name.
        String key = NotificationSounds.soundKey("Secure Text", NotificationSounds.ConditionType.ConditionNew);
        assertEquals(chosen, new org.json.JSONObject(App.getStringPref(key, "", app)).getString("sound"));

        // A silencing choice also silences the reminder sound, which keeps its own settings.
        waitFor(() -> list.getAdapter() != shown);   // the list reloads in the background
        // The same Secure Text row is opened again on the reloaded list.
        shadowOf(list).performItemClick(1);
        chooseSound(list, "No Messages");
        String reminderKey = NotificationSounds.soundKey("Secure Text", NotificationSounds.ConditionType.ConditionReminder);
        // The reminder condition is kept under its own key, so it is read apart from the
        // new-message settings.
        org.json.JSONObject reminder = new org.json.JSONObject(App.getStringPref(reminderKey, "", app));
        assertEquals("No Messages", reminder.getString("sound"));
        assertEquals("the reminder does not take the new-message repeats", 0, reminder.getJSONArray("reminders").length());

        // Feed (the last row) has no reminder default: its silencing choice is saved all the same.
        int feed = list.getAdapter().getCount() - 1;
        assertEquals("Feed", ((NotificationSettingsActivity.SettingListItem) list.getAdapter().getItem(feed)).getComponent().name);
        // The row view is built from the adapter and passed to ListView.performItemClick, with
        // position and id both the index.
        list.performItemClick(list.getAdapter().getView(feed, null, list), feed, feed);   // below the fold
        chooseSound(list, "No Messages");
        // The key is rebuilt for Feed's new-message condition, where its silencing choice is
        // saved.
        key = NotificationSounds.soundKey("Feed", NotificationSounds.ConditionType.ConditionNew);
        assertEquals("No Messages", new org.json.JSONObject(App.getStringPref(key, "", app)).getString("sound"));
    }

    // ---- 5. alerts and the alert prompt --------------------------------------------------------

    @Test
    public void alertsTileListsAlertsAndConfirmsThemRead() throws Exception {
        HomeActivity_ home = home();
        clickTile(home, "Alerts");
        // The alerts screen is built from the intent home started, as the app would start it.
        AlertsActivity_ alerts = Robolectric.buildActivity(AlertsActivity_.class, nextStarted(home)).setup().get();
        ListView list = alerts.findViewById(android.R.id.list);
        // Row 0 of the list is the alert from the synced data.
        assertEquals("Parking lot B is closed for resurfacing this week.", ((Alert) list.getAdapter().getItem(0)).text);

        // Opening the list marks alert 1 read in the local database in the background.
        waitFor(() -> App.getDatabaseHelper().getAlertDao().queryForId(1).read_at != null);
        // The local alert is deleted and fetched again by a sync, so a read_at after it can only
        // come from the server.
        App.getDatabaseHelper().getAlertDao().deleteById(1);
        TestBackend.sync();
        assertNotNull("the server keeps the read receipt", App.getDatabaseHelper().getAlertDao().queryForId(1).read_at);
    }

    @Test
    public void alertPromptOpensOnHomeAndCloseRecordsIt() {
        // A message set and a last-shown time of 0 make the prompt due when home opens.
        App.setStringPref("alert_prompt_message", "https://localhost/notice", app);
        App.setLongPref("alert_prompt_last_shown", 0L, app);
        App.setPref("alert_prompt_interval", 90, app); // as the sync stores the server's settings
        HomeActivity_ home = home();
        // The prompt is started through the application, so it is taken from the application's
        // queue of started activities.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity_.class.getName(), prompt.getComponent().getClassName());

        DialogActivity_ dialog = Robolectric.buildActivity(DialogActivity_.class, prompt).setup().get();
        ((Button) dialog.findViewById(R.id.dismissButton)).performClick();
        // The dismiss button finishes the dialog activity and writes a last-shown time above 0.
        assertTrue(dialog.isFinishing());
        assertTrue(App.getLongPref("alert_prompt_last_shown", 0L, app) > 0);

        // Due again, now set with only a page address: the next screen opened shows that page.
        App.removePref("alert_prompt_message", app);
        App.setStringPref("alert_prompt_url", "https://localhost/notice", app);
        App.setLongPref("alert_prompt_last_shown", 0L, app);
        clickTile(home, "Alerts");
        // The alerts screen opened from the tile starts the web page, and that intent is built
        // into a WebViewActivity.
        AlertsActivity_ alerts = Robolectric.buildActivity(AlertsActivity_.class, nextStarted(home)).setup().get();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, nextStarted(alerts)).setup().get();
        // The web view is a private field, read by reflection to get its shadow's last loaded
        // page.
        WebView view = ReflectionHelpers.getField(page, "webView");
        assertEquals("https://localhost/notice", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void alertPromptWithoutLinkSaysItCannotShowIt() {
        // The message extra holds plain text with no page address, so the dialog activity reports
        // it cannot show it.
        Intent prompt = new Intent(app, DialogActivity_.class).putExtra("message", "plain words");
        Robolectric.buildActivity(DialogActivity_.class, prompt).setup();
        assertEquals("Unable to display content.", message(ShadowDialog.getLatestDialog()));
    }

    // ---- 6. calls ------------------------------------------------------------------------------

    @Test
    public void incomingCallIsLoggedAndCallLogRedialsIt() throws Exception {
        // A PHONE_STATE broadcast with the incoming number is handed straight to the receiver,
        // which logs the call.
        Intent ring = new Intent("android.intent.action.PHONE_STATE").putExtra("incoming_number", "5550122");
        new IncommingCallReceiver().onReceive(app, ring);

        HomeActivity_ home = home();
        PhonecallsActivity_.intent(home).start();
        // The call log is built from the intent home started; row 0 is the logged call, named
        // after the matching contact.
        PhonecallsActivity_ log = Robolectric.buildActivity(PhonecallsActivity_.class, nextStarted(home)).setup().get();
        ListView list = log.findViewById(R.id.phonecallsListView);
        assertEquals("Ben Carter", ((Phonecall) list.getAdapter().getItem(0)).name);

        // The dial menu item opens a dialog whose view is a single EditText.
        shadowOf(log).clickMenuItem(R.id.menu_dial);
        android.app.AlertDialog dial = ShadowAlertDialog.getLatestAlertDialog();
        EditText number = (EditText) shadowOf(dial).getView();
        // A number of only spaces counts as blank: pressing OK starts nothing and logs nothing.
        number.setText("   ");
        press(dial);
        assertNull("a blank number is neither dialled nor logged", shadowOf(log).getNextStartedActivity());

        shadowOf(log).clickMenuItem(R.id.menu_dial);
        dial = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dial).getView()).setText("2175550199");
        press(dial);
        // A typed number starts ACTION_CALL with a tel URI and adds one call log row named after
        // the number.
        Intent call = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:2175550199", call.getDataString());
        assertEquals(1, App.getDatabaseHelper().getPhonecallDao().queryForEq("name", "2175550199").size());
    }

    @Test
    public void linkMenuListsItemsAndDialsPhoneItem() {
        HomeActivity_ home = home();
        clickTile(home, "Link/Phone Menu");
        LinkPhoneMenuActivity_ links = Robolectric.buildActivity(LinkPhoneMenuActivity_.class, nextStarted(home)).setup().get();
        ListView list = links.findViewById(android.R.id.list);
        // The link menu lists two items and takes its title from the component.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Useful links", links.getTitle().toString());

        // Row 0 is a phone item, so clicking it places a call.
        shadowOf(list).performItemClick(0);
        Intent call = shadowOf(links).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
    }

    @Test
    public void cloakCallGoesThroughServerAndDialsBridge() throws Exception {
        // Cloak calls are offered only when this preference is on.
        App.setBooleanPref("hospital_allow_cloak_call", true, app);
        PhoneDirectoryActivity_ directory = openedDirectory();

        // The user's cell of the seed data has 7 digits: no national number, no call is placed.
        chooseContactOption(directory, 0);
        // Option 0 of the contact dialog is call; with cloaking on it first asks whether to hide
        // the user's cell number.
        assertEquals("Hide your cell number?", message(ShadowDialog.getLatestDialog()));
        press(((android.app.AlertDialog) ShadowDialog.getLatestDialog()));
        // The seven-digit cell fails the national-number check, so an error dialog shows and the
        // server records no cloak call.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("You cell number need be a valid national number"));
        assertEquals("[]", TestBackend.server().cloakCalls());

        Physician me = App.getDatabaseHelper().getPhysicianDao().queryForId(101);
        // The user's cell is stored encrypted, so the new national number is encrypted the same
        // way before the update.
        me.cell_phone = AesCrypto.encryptBase64("2175550111");
        App.getDatabaseHelper().getPhysicianDao().update(me);
        chooseContactOption(directory, 0);
        press(((android.app.AlertDialog) ShadowDialog.getLatestDialog()));
        // The server records the cloak call for the chosen contact's number; the call intent is
        // then started in the background.
        waitFor(() -> TestBackend.server().cloakCalls().contains("tel:2175550140"));
        Intent call = waitForStarted(directory);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial string begins with the bridge number and a comma, which dialers treat as a
        // pause before the digits after it.
        assertTrue(call.getDataString().startsWith("tel:5550199,"));
    }

    // ---- 7. phone directory --------------------------------------------------------------------

    @Test
    public void directoryTileDownloadsDirectoryAndOffersMail() throws Exception {
        PhoneDirectoryActivity_ directory = openedDirectory();
        // The downloaded directory is in the local database; contact 1 is the first row of the
        // list.
        PhoneDirectoryContact ivy = App.getDatabaseHelper().getPhoneDirectoryContactDao().queryForId(1);
        assertEquals("Jones", ivy.last_name);
        assertFalse("2000-01-01 00:00:00".equals(App.getStringPref("phone_directory_synced_at", "", app)));
        ListView list = directory.findViewById(android.R.id.list);
        // Each row shows the contact as last name, comma, first name.
        assertEquals("Jones, Ivy", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Option 1 of the contact dialog is e-mail, confirmed with the positive button.
        chooseContactOption(directory, 1);
        press(ShadowAlertDialog.getLatestAlertDialog());
        Intent chooser = shadowOf(directory).getNextStartedActivity();
        // The mail app is started through a chooser, which carries the mail intent as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ivy.jones@riverside.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void directorySearchWithoutMatchShowsEmptyList() {
        PhoneDirectoryActivity_ directory = openedDirectory();
        // The query goes straight to the activity's query listener, as typing in its search view
        // would.
        directory.onQueryTextChange("zzz");
        ListView list = directory.findViewById(android.R.id.list);
        // Filtering runs in the background, so the test waits for an empty adapter and then checks
        // the empty view.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(list.getEmptyView(), directory.findViewById(R.id.empty));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Home as the sign-in screen opens it, once its grid has loaded. */
    private HomeActivity_ home() {
        // HomeActivity_.intent builds the intent the sign-in screen starts home with; setup takes
        // it through resume.
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class, HomeActivity_.intent(app).get()).setup().get();
        GridView grid = home.componentGrid;
        // The grid is filled by a background query, so the helper waits for rows before returning.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return home;
    }

    private static void clickTile(HomeActivity_ home, String type) {
        // The grid position equals the row of the adapter's cursor, so the cursor's type column
        // finds the tile's position.
        Cursor c = home.componentAdapter.getCursor();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            if (type.equals(c.getString(c.getColumnIndex("type")))) {
                // The click is made with a null view and id 0; the handler goes by position.
                home.componentGrid.performItemClick(null, i, 0);
                return;
            }
        }
        // A type with no row fails the test instead of clicking nothing.
        throw new AssertionError("no tile " + type);
    }

    /** The Hospital Directory tile, "Yes" to the download, then the directory screen it opens. */
    private PhoneDirectoryActivity_ openedDirectory() {
        HomeActivity_ home = home();
        clickTile(home, "Hospital Directory");
        // The tile asks whether to download the directory, and the positive button accepts.
        press(ShadowAlertDialog.getLatestAlertDialog());
        // The directory screen starts after the download, so its intent is polled for.
        Intent open = waitForStarted(home);
        assertEquals(PhoneDirectoryActivity_.class.getName(), open.getComponent().getClassName());
        PhoneDirectoryActivity_ directory = Robolectric.buildActivity(PhoneDirectoryActivity_.class, open).setup().get();
        ListView list = directory.findViewById(android.R.id.list);
        // The list fills in the background; the helper returns only once it has rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return directory;
    }

    /** Taps the first contact and picks an option of its dialog (0 call, 1 e-mail). */
    private static void chooseContactOption(PhoneDirectoryActivity_ directory, int option) {
        ListView list = directory.findViewById(android.R.id.list);
        // Row 0 opens an options dialog; clicking an item and idling the looper runs its listener
        // before the caller reads the next dialog.
        shadowOf(list).performItemClick(0);
        android.app.AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(option);
        ShadowLooper.idleMainLooper();
    }

    /** Saves the sound of this name from the open sound dialog and waits for the settings list to reload. */
    private static void chooseSound(ListView list, String name) {
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Every option whose label equals the name is checked; an unknown name checks none.
            if (name.equals(options.getAdapter().getItem(i).toString())) options.setItemChecked(i, true);
        }
        // The current adapter is kept so the wait below ends only once the list is reloaded after
        // the save.
        Object shown = list.getAdapter();
        press(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> list.getAdapter() != shown);
    }

    /** Presses a dialog's positive button; the dialog hands the press to its listener through the looper. */
    private static void press(android.app.AlertDialog dialog) {
        // performClick only posts the dialog's listener call; idling the main looper runs it
        // before the caller checks what it did.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails with a message when nothing was started, instead of a null pointer later.
        assertNotNull("no activity started", next);
        return next;
    }

    private static Intent waitForStarted(Activity activity) {
        // The one-slot array holds the intent found inside the lambda, which cannot assign a
        // local; each poll takes one intent off the queue.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    private static String message(Dialog dialog) {
        // AlertDialog shows its text in android.R.id.message, the view read here.
        TextView text = dialog.findViewById(android.R.id.message);
        return text.getText().toString();
    }

}
