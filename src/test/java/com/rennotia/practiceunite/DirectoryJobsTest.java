/*
 * Robolectric tests of the physician directory, filters, profiles, settings, special interests and
 * presence. Each screen is reached the way a user reaches it, usually from the home screen, and
 * results are checked in the local database after a sync. Every test starts signed in as physician
 * 101, and TestBackend.settle runs after it. The local waitFor also runs the main looper's work
 * due in the next 600 ms on each poll, so posted and delayed UI work finishes while server replies
 * arrive. The ids and row helpers find directory rows by physician id, and pickTime sets hours
 * through the presence screen's time picker fragments.
 */
package com.rennotia.practiceunite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.PhysicianListAdapter3;
import com.rennotia.practiceunite.fragments.PhysiciansListFragment2;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.views.FilterOption;
import com.rennotia.practiceunite.views.FilterTokenTextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The jobs of the physician directory, filters, profiles, settings, special interests and presence. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    private Application app;

    @After
    public void settle() throws Exception {
        TestBackend.settle();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // presenceChangesLocation signs in again afterwards with another account.
        TestBackend.signIn(app, "AC1001");
    }

    /** The "Physician directory" tile: the synced colleagues, then a search by name on the server. */
    @Test
    public void directoryListsColleaguesAndSearchesByName() {
        ConsultPickerActivity_ directory = openDirectory();
        PhysiciansListFragment2 list = (PhysiciansListFragment2) directory.getSupportFragmentManager().findFragmentByTag("contacts_fragment");
        RecyclerView rows = list.getView().findViewById(R.id.feed_list);
        // The list fills asynchronously, so the test waits until an adapter with items is
        // attached.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        assertTrue(ids(rows).contains(102));
        // Physician 201 must not appear in this user's directory.
        assertFalse(ids(rows).contains(201));
        // scrolled to its end, the list asks the server for more: none are left, so its loading row goes
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // When the item count equals the number of physician rows, no other row is left, so the
        // loading row has gone.
        waitFor(() -> rows.getAdapter().getItemCount() == ids(rows).size());

        list.getView().findViewById(R.id.search_bar).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.edt_tool_search)).setText("carter");
        RecyclerView results = search.findViewById(R.id.list_search);
        // The results must be exactly physician 102, the only match for the typed name.
        waitFor(() -> ids(results).equals(java.util.Collections.singletonList(102)));
    }

    /** The directory's filter icon opens the filter screen; applied filters come back as the list. */
    @Test
    public void filterScreenNarrowsTheDirectory() {
        ConsultPickerActivity_ directory = openDirectory();
        PhysiciansListFragment2 list = (PhysiciansListFragment2) directory.getSupportFragmentManager().findFragmentByTag("contacts_fragment");
        list.getView().findViewById(R.id.filter_icon).performClick();
        Intent started = shadowOf(directory).getNextStartedActivityForResult().intent;
        assertEquals(AdvancedFilterActivity_.class.getName(), started.getComponent().getClassName());
        AdvancedFilterActivity_ filter = Robolectric.buildActivity(AdvancedFilterActivity_.class, started).setup().get();

        // With no criterion chosen, applying shows an alert and leaves the filter screen open.
        filter.onApplyFilters();
        assertEquals("Please select at least one search criteria",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Sets the department filter directly, with its value as a JSON array, instead of going
        // through the token field.
        filter.onFilterChanged(new FilterOption("department", "Department", 1, null, null), "[\"Emergency\"]");
        filter.onApplyFilters();
        waitFor(filter::isFinishing);
        // The result is handed back by hand, and the directory then shows only physicians 104 and
        // 105.
        shadowOf(directory).receiveResult(started, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        RecyclerView rows = list.getView().findViewById(R.id.feed_list);
        waitFor(() -> ids(rows).size() == 2 && ids(rows).contains(104) && ids(rows).contains(105));

        // Reopened ("Filter" in the icon's menu), the filter shows what was applied.
        list.getView().findViewById(R.id.filter_icon).performClick();
        // With a filter applied, the icon opens a menu, and item 1 of that menu is tapped.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1);
        AdvancedFilterActivity_ again = Robolectric.buildActivity(AdvancedFilterActivity_.class,
                shadowOf(directory).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView options = again.findViewById(R.id.filter_view);
        // The options list is measured and laid out so its rows exist; child 1 holds the
        // department token field.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 4000);
        FilterTokenTextView department = options.getChildAt(1).findViewById(R.id.filter);
        waitFor(() -> department.getObjects().equals(java.util.Collections.singletonList("Emergency")));
    }

    /** A directory row opens the profile (Physician.openParticipantsOrProfile): details, menu actions, follow. */
    @Test
    public void profileShowsPhysicianAndItsMenuActs() throws Exception {
        HospitalComponent wall = new HospitalComponent();   // follows are offered with a non-board feed
        wall.id = 99;
        wall.type = "Feed";
        // The feed component is stored before the directory opens, so the profile offers the
        // follow action.
        App.getDatabaseHelper().getHospitalComponentDao().create(wall);
        ConsultPickerActivity_ directory = openDirectory();
        RecyclerView rows = directory.getSupportFragmentManager().findFragmentByTag("contacts_fragment").getView().findViewById(R.id.feed_list);
        waitFor(() -> ids(rows).contains(102));
        // row scrolls physician 102 into view and returns its bound view.
        row(rows, 102).findViewById(R.id.root_layout).performClick();
        Intent started = shadowOf(directory).getNextStartedActivity();
        PhysicianProfile_ profile = Robolectric.buildActivity(PhysicianProfile_.class, started).setup().get();
        assertEquals("Carter, Ben [MD]", ((TextView) profile.findViewById(R.id.name_text)).getText().toString());

        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_secure_text));
        assertNotNull(shadowOf(profile).getNextStartedActivity());
        assertTrue(shadowOf(profile).clickMenuItem(R.id.menu_consult));
        assertNotNull(shadowOf(profile).getNextStartedActivity());

        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) profile.findViewById(R.id.physician_profile_toolbar)).getMenu();
        // The follow item appears only once the profile's follow state has loaded, so the test
        // polls for the Follow title.
        waitFor(() -> menu.findItem(R.id.menu_follow) != null && "Follow".equals(String.valueOf(menu.findItem(R.id.menu_follow).getTitle())));
        assertTrue(menu.findItem(R.id.menu_follow).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.menu_follow, 0));
        waitFor(() -> "Unfollow".equals(String.valueOf(menu.findItem(R.id.menu_follow).getTitle())));

        // A fresh profile for the same physician must show Unfollow, proving the follow was saved
        // and not only displayed.
        PhysicianProfile_ again = Robolectric.buildActivity(PhysicianProfile_.class, started).setup().get();
        android.view.Menu menu2 = ((androidx.appcompat.widget.Toolbar) again.findViewById(R.id.physician_profile_toolbar)).getMenu();
        waitFor(() -> menu2.findItem(R.id.menu_follow) != null && "Unfollow".equals(String.valueOf(menu2.findItem(R.id.menu_follow).getTitle())));
    }

    /** My profile: name shown; a picked picture goes up as the selfie and comes back in the sync. */
    @Test
    public void editProfileUploadsSelfie() throws Exception {
        EditProfileActivity_ edit = Robolectric.buildActivity(EditProfileActivity_.class,
                EditProfileActivity_.intent(app).userId(101).get()).setup().get();
        assertEquals("Morgan, Alice [MD]", ((TextView) edit.findViewById(R.id.name_text_view)).getText().toString());
        // its web view loads the profile page, with the app's headers
        android.webkit.WebView web = edit.findViewById(R.id.edit_profile_web);
        // Opens the last loaded URL with the same extra headers the web view sent, then checks
        // that the page text contains the specialty.
        javax.net.ssl.HttpsURLConnection page = (javax.net.ssl.HttpsURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        shadowOf(web).getLastAdditionalHttpHeaders().forEach(page::setRequestProperty);
        assertTrue(new String(com.rennotia.practiceunite.misc.ServerApi.readAllBytes(page.getInputStream()), "UTF-8").contains("Interventional Cardiology"));

        edit.findViewById(R.id.edit_profile_picture_button).performClick();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0);   // "Gallery": no camera under Robolectric
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked gallery image leads next to the image preview screen.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent preview = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ImagePreviewActivity_.class.getName(), preview.getComponent().getClassName());

        shadowOf(edit).receiveResult(preview, Activity.RESULT_OK, new Intent());   // preview gave no picture
        // A preview result without an image_result extra is reported with the picture-failed
        // message.
        assertEquals(edit.getString(R.string.error_camera_picture_failed), ShadowToast.getTextOfLatestToast());

        File picture = File.createTempFile("selfie", ".jpg");
        // The file holds a few bytes that begin with the JPEG start-of-image marker.
        Files.write(picture.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        StoragePaths paths = new StoragePaths();
        paths.setPrimaryPath(picture.getPath());
        paths.setBackupPath(picture.getPath());
        shadowOf(edit).receiveResult(preview, Activity.RESULT_OK, new Intent().putExtra("image_result", paths));

        // Each poll runs a sync, so the check passes once the uploaded selfie's URL for user 101
        // comes back.
        waitFor(() -> {
            TestBackend.sync();
            return me().getFullImageUrl().startsWith(TestBackend.url() + "/uploads/selfies/101/full/selfie");
        });
    }

    /** Settings: hiding the cell phone, confirmed on leaving, is saved on the server and synced back. */
    @Test
    public void settingsSavePreferencesOnLeaving() throws Exception {
        assertFalse(me().cell_phone_hidden);
        // fromHome collects the settings intent from among all the intents the home screen
        // started.
        Intent fromMenu = fromHome(home -> shadowOf(home).clickMenuItem(android.R.id.home), SettingsActivity_.class);
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, fromMenu).setup().get();
        settings.findViewById(R.id.hide_cell_phone_switch).performClick();
        // Leaving the screen asks whether to save, and the positive button sends the change.
        settings.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> me().cell_phone_hidden);
        // Checking again after a sync shows the server kept the change, not only the local copy.
        TestBackend.sync();
        assertTrue(me().cell_phone_hidden);
    }

    /** A new special interest: refused when empty, otherwise sent, stored and synced back. */
    @Test
    public void addSpecialInterest() throws Exception {
        AddSpecialInterestActivity_ add = Robolectric.buildActivity(AddSpecialInterestActivity_.class,
                AddSpecialInterestActivity_.intent(app).get()).setup().get();
        // An empty name gives an alert and the screen stays open.
        add.findViewById(R.id.add_button).performClick();
        assertEquals("Please enter a special interest.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) add.findViewById(R.id.interest_name)).setText("Sports cardiology");
        add.findViewById(R.id.add_button).performClick();
        waitFor(add::isFinishing);
        TestBackend.sync();
        // Exactly one interest for 101 after the sync shows the add was stored once.
        List<SpecialInterest> mine = App.getDatabaseHelper().getSpecialInterestDao().queryForEq("physician_id", 101);
        assertEquals(1, mine.size());
        assertEquals("Sports cardiology", mine.get(0).name);
    }

    /** Presence from home: do-not-disturb needs its hours; with them, presence and mood reach the sync. */
    @Test
    public void presenceSavesDoNotDisturbAndMood() throws Exception {
        PresenceActivity_ presence = openPresence();
        RecyclerView rows = presence.findViewById(R.id.presence_list);
        View dnd = rows.getLayoutManager().findViewByPosition(0);
        dnd.findViewById(R.id.presence_root).performClick();
        shadowOf(presence).clickMenuItem(R.id.menu_save);
        // Saving with do-not-disturb but no hours is refused with an alert.
        assertEquals("Please set start and end times", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Hours 22 and 7 come back from the sync as the interval 2200 to 0700, which crosses
        // midnight.
        pickTime(presence, dnd.findViewById(R.id.startTime), "TimePickerStart", 22);
        pickTime(presence, dnd.findViewById(R.id.endTime), "TimePickerEnd", 7);
        ((EditText) presence.findViewById(R.id.mood_text)).setText("Back on Monday");
        shadowOf(presence).clickMenuItem(R.id.menu_save);
        waitFor(presence::isFinishing);
        // The presence just saved is the user's own, not a colleague's.
        assertEquals("active", App.getDatabaseHelper().getPhysicianDao().queryForId(102).getPresence().status);
        TestBackend.sync();
        Physician me = me();
        assertEquals("dnd", me.getPresenceOrDefault().status);
        assertEquals("Back on Monday", me.mood);
        assertEquals("2200", me.getDndIntervalStart());
        assertEquals("0700", me.getDndIntervalEnd());
    }

    /** Presence's covering switch: a colleague picked in the search dialog is saved as covering and synced back. */
    @Test
    public void presenceSetsCoveringPhysician() throws Exception {
        PresenceActivity_ presence = openPresence();
        RecyclerView rows = presence.findViewById(R.id.presence_list);
        rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.presence_root).performClick();   // "Unavailable"
        // rows bound again (as after a scroll) keep the tapped one selected
        rows.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        // Switching covering on without choosing a physician makes save refuse with an alert.
        presence.findViewById(R.id.covering_switch).performClick();
        shadowOf(presence).clickMenuItem(R.id.menu_save);
        assertEquals("Please select the covering physician.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Tapping the covering text opens a search dialog, and picking 102 fills the field with
        // that physician's name.
        presence.findViewById(R.id.covering_text).performClick();
        RecyclerView results = ShadowDialog.getLatestDialog().findViewById(R.id.list_search);
        waitFor(() -> ids(results).contains(102));
        row(results, 102).findViewById(R.id.root_layout).performClick();
        assertEquals("Carter, Ben [MD]", ((TextView) presence.findViewById(R.id.covering_text)).getText().toString());
        shadowOf(presence).clickMenuItem(R.id.menu_save);
        waitFor(presence::isFinishing);
        TestBackend.sync();
        assertEquals(102, me().covering_physician_id);
        assertEquals("unavailable", me().getPresenceOrDefault().status);
    }

    /** The insurance plan picker as the consult form starts it: one plan chosen and handed back. */
    @Test
    public void insurancePlanPickerReturnsChosenPlan() {
        // Started as the consult form starts it, the picker finishes after a single tap.
        Intent intent = InsurancePlanFilterActivity_.newInsurancePlanFilterBuilder(app)
                .filter(new PhysicianOptions()).forConsult(Boolean.TRUE).get();
        InsurancePlanFilterActivity_ picker = Robolectric.buildActivity(InsurancePlanFilterActivity_.class, intent).setup().get();
        ListView plans = picker.getListView();
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
        shadowOf(plans).performItemClick(1);
        assertTrue(picker.isFinishing());
        PhysicianOptions chosen = (PhysicianOptions) shadowOf(picker).getResultIntent().getSerializableExtra("filter");
        assertEquals(1, chosen.insurancePlans.size());
        // The returned plan's id matches the adapter's item id at the tapped position.
        assertEquals(plans.getAdapter().getItemId(1), chosen.insurancePlans.get(0).id);
    }

    /** Presence's location row (an organisation with locations): the one picked is stored and synced back. */
    @Test
    public void presenceChangesLocation() throws Exception {
        // This account's organisation has locations, so the location row is visible.
        TestBackend.signIn(app, "LC2001");
        PresenceActivity_ presence = openPresence();
        View row = presence.findViewById(R.id.location_row);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 1, 1);   // sorted: Lakeview east, Lakeview west
        // a change the server answers with an error status is reported and not stored
        String url = TestBackend.url();
        // Saving a server URL pref with an extra path makes the change request fail. The pref is
        // set back after the check so the retry reaches the test server.
        App.setStringPref("appServerUrl", url + "/gone", app);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Error changing location".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(App.getStringPref("location201", null, app));
        App.setStringPref("appServerUrl", url, app);

        row.performClick();
        picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getListView().performItemClick(null, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> App.getStringPref("location201", null, app) != null);
        App.removePref("location201", app);
        TestBackend.sync();
        assertEquals("Lakeview west", App.getDatabaseHelper().getPhysicianDao().queryForId(201).getSavedLocation().getName());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** Home's "Physician directory" tile, tapped as the user does. */
    private ConsultPickerActivity_ openDirectory() {
        Intent tile = fromHome(home -> {
            android.database.Cursor c = ((android.widget.CursorAdapter) home.componentGrid.getAdapter()).getCursor();
            // moveToPosition returns false past the last row, which ends the loop. Only the first
            // row whose type matches is clicked.
            for (int i = 0; c.moveToPosition(i); i++) {
                if ("Physician directory".equals(c.getString(c.getColumnIndex("type")))) {
                    shadowOf(home.componentGrid).performItemClick(i);
                    return;
                }
            }
        }, ConsultPickerActivity_.class);
        return Robolectric.buildActivity(ConsultPickerActivity_.class, tile).setup().get();
    }

    /** Starts the home screen, does the action there and returns the intent it started for the class. */
    private Intent fromHome(java.util.function.Consumer<HomeActivity_> action, Class<?> expected) {
        HomeActivity_ home = Robolectric.buildActivity(HomeActivity_.class, HomeActivity_.intent(app).get()).setup().get();
        // Home fills its grid through posted work, which runs here before the action.
        ShadowLooper.idleMainLooper();
        action.accept(home);
        // Drains the started intents in order and returns the first one for the expected class. If
        // none matches, the test fails with the class name.
        for (Intent next; (next = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) return next;
        }
        throw new AssertionError(expected.getSimpleName() + " was not started from home");
    }

    private PresenceActivity_ openPresence() {
        Intent intent = fromHome(home -> home.presenceContainer.performClick(), PresenceActivity_.class);
        return Robolectric.buildActivity(PresenceActivity_.class, intent).setup().get();
    }

    private static Physician me() {
        try {
            return App.getDatabaseHelper().getPhysicianDao().queryForId(101);
        } catch (Exception e) {
            // Wraps the checked database exception so the helper can be called inside lambdas.
            throw new IllegalStateException(e);
        }
    }

    private static List<Integer> ids(RecyclerView rows) {
        List<Integer> out = new ArrayList<>();
        // Any other adapter, or none yet, yields an empty list, so waits on ids keep polling.
        if (rows.getAdapter() instanceof PhysicianListAdapter3) {
            for (Object item : ((PhysicianListAdapter3) rows.getAdapter()).getCurrentItems()) {
                if (item instanceof PhysicianListAdapter3.PhysicianItem) {
                    // The physician is read from the item's private field by reflection; items
                    // that are not physician items, such as a loading row, are skipped.
                    out.add(((Physician) ReflectionHelpers.getField(item, "physician")).id);
                }
            }
        }
        return out;
    }

    private static View row(RecyclerView rows, int physicianId) {
        // indexOf gives -1 for an id that is not listed, so callers wait for the id to appear
        // first.
        int position = ids(rows).indexOf(physicianId);
        rows.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        // Scrolling and then idling ensure that a holder is bound at that position.
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pickTime(PresenceActivity_ presence, View field, String tag, int hour) {
        // The click shows a time picker dialog fragment under the given tag, which can be found
        // only after idling.
        field.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) presence.getSupportFragmentManager().findFragmentByTag(tag);
        ((TimePicker) picker.getView().findViewById(R.id.time_picker_alarm)).setHour(hour);
        // Only the hour is set before OK confirms the picker.
        picker.getView().findViewById(R.id.button_ok_time_picker).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** TestBackend.waitFor, also running what the main looper has due in the next 600 ms. */
    private static void waitFor(BooleanSupplier condition) {
        TestBackend.waitFor(() -> {
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
