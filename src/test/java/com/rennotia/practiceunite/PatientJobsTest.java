/*
 * Robolectric tests of the patient screens: the patient list with its care team and details,
 * sorting, rooms and bed status, procedure scheduling, lab results, and the patient-information
 * mode. Each test builds an activity, waits with waitFor for asynchronously loaded adapters or
 * database rows, then acts through clicks and menu items. It follows the intents recorded by the
 * shadow to build the next screen. Persistence is checked by reading the local database through
 * App.getDatabaseHelper(). A few tests call TestBackend.sync to show that a local change survives
 * the next sync.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.Room;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 12: patients, patient details, lab results, rooms and beds, procedure scheduling. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {

    /**
     * Set in signIn and used for the generated intent builders.
     */
    private Application app;

    /**
     * Runs after every test so pending TestBackend work does not carry into the next test.
     */
    @After
    public void settle() throws Exception {
        TestBackend.settle();
    }

    /**
     * Signs in as AC1001 by default; two tests sign in again as a different account before they
     * start their screen.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "AC1001");
    }

    /**
     * Measures the list at exactly 480 by 800 and lays it out, so view holders for the visible
     * rows exist. firstRow and the lab-result and patient-information tests call it again before
     * each lookup, so the holders match the current data.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void patientsListOpensDetailsWhoseNotesAreSaved() throws Exception {
        PatientsActivity_ activity = Robolectric.buildActivity(PatientsActivity_.class,
                PatientsActivity_.intentBuilder(app).get()).setup().get();
        // The fragment is found by the tag the activity gives it, and its view holds the patient
        // RecyclerView.
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("my_patients_frag");
        RecyclerView list = mine.getView().findViewById(R.id.recyclerView);
        // Patients load asynchronously; two are expected for AC1001.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        laidOut(list);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // The row text is kept so the details screen's "last first" name can be compared with it
        // later.
        String name = ((TextView) first.findViewById(R.id.text1)).getText().toString();
        // The row's care-team button: the patient's team, from which the user removes a member.
        first.findViewById(R.id.pat_team_btn).performClick();
        // The care-team button only records the intent, so the group-info screen is built from it
        // here.
        MucGroupInfoActivity_ team = Robolectric.buildActivity(MucGroupInfoActivity_.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView members = team.findViewById(R.id.users_list);
        // The team starts with three members.
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 3);
        // The confirmation is opened directly with physician 105 from the local database, in place
        // of tapping that member's row. The dialog's positive button then performs the removal.
        team.confirmRemoveMember(App.getDatabaseHelper().getPhysicianDao().queryForId(105));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful removal leaves two members.
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        // The same row, clicked after the team change, still opens the patient's details.
        first.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientDetailsActivity_.class.getName(), next.getComponent().getClassName());

        PatientDetailsActivity_ details = Robolectric.buildActivity(PatientDetailsActivity_.class, next).setup().get();
        // The details screen shows last and first name in separate views. Joined with one space,
        // they must equal the list row's text, for example "Hill George".
        String shown = ((TextView) details.findViewById(R.id.lastNameTextView)).getText() + " "
                + ((TextView) details.findViewById(R.id.firstNameTextView)).getText();
        assertEquals(name, shown);
        // Tapping the last-seen time opens a confirmation. Accepting it stores a new time, shows
        // "Updated" and replaces the "---" placeholder.
        details.findViewById(R.id.lastSeenTime).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertNotEquals("---", ((TextView) details.findViewById(R.id.lastSeenTime)).getText().toString());
        // The consult menu item only has to start MDConsultActivity_; that screen is not built.
        shadowOf(details).clickMenuItem(R.id.menu_patient_consult);
        Intent consult = shadowOf(details).getNextStartedActivity();
        assertEquals(MDConsultActivity_.class.getName(), consult.getComponent().getClassName());
        ((EditText) details.findViewById(R.id.notesEditText)).setText("Walks unaided");
        shadowOf(details).clickMenuItem(R.id.menu_save);
        waitFor(details::isFinishing);
        assertTrue(details.isFinishing());
        // The patient id comes from the same extra the details screen read. The stored notes are
        // encrypted, so they are decrypted before the comparison.
        int id = next.getIntExtra("patientId", 0);
        Patient stored = App.getDatabaseHelper().getPatientDao().queryForId(id);
        assertEquals("Walks unaided", AesCrypto.decryptBase64(stored.notes));
    }

    /** The sort menu shows the order chosen, also when the list is already in that order. */
    @Test
    public void patientsListSortMenuShowsTheChosenOrder() throws Exception {
        PatientsActivity_ activity = Robolectric.buildActivity(PatientsActivity_.class,
                PatientsActivity_.intentBuilder(app).get()).setup().get();
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("my_patients_frag");
        RecyclerView list = mine.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // Hill is in Room 312 and Irwin in ER Bay 4, so name and location order differ.
        shadowOf(activity).clickMenuItem(R.id.sortByName);
        // Settling lets the re-sort finish before the first row is read without polling.
        TestBackend.settle();
        assertEquals("Hill George", firstRow(list));
        shadowOf(activity).clickMenuItem(R.id.sortByLocation);
        // The location order is polled because the list is refilled asynchronously.
        waitFor(() -> "Irwin Helen".equals(firstRow(list)));
    }

    /**
     * Lays the list out again on each call, so the holder at position 0 reflects the latest data.
     */
    private static String firstRow(RecyclerView list) {
        View row = laidOut(list).findViewHolderForAdapterPosition(0).itemView;
        return ((TextView) row.findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void detailsOfUnknownPatientCloseWithError() {
        // No patient has id 999, so the screen closes at once with an error toast.
        PatientDetailsActivity_ details = Robolectric.buildActivity(PatientDetailsActivity_.class,
                PatientDetailsActivity_.createIntentBuilder(app).patientId(999).get()).setup().get();
        assertTrue(details.isFinishing());
        assertEquals("Error occurred", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomStatusIsSavedAndKeptByTheNextSync() throws Exception {
        RoomsActivity_ activity = Robolectric.buildActivity(RoomsActivity_.class,
                RoomsActivity_.intentBuilder(app).get()).setup().get();
        ListView rooms = activity.findViewById(R.id.roomsListView);
        waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 0);
        assertEquals(2, rooms.getAdapter().getCount());
        // The previous latest dialog (possibly null) is kept so waitFor can tell when the floors
        // picker has replaced it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // clickMenuItem returns true only when the activity handles the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_floors));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ListView floors = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("ROO", floors.getAdapter().getItem(0));
        assertEquals(2, rooms.getAdapter().getCount()); // still listed behind the picker
        // Picking the floor reloads the rooms; both rooms are on it, so the count stays 2.
        shadowOf(floors).performItemClick(0); // both rooms are on floor "ROO"
        waitFor(() -> rooms.getAdapter().getCount() == 2);

        // Room 314 (clean) becomes "Vacated Dirty" with a comment.
        shadowOf(rooms).performItemClick(1);
        // The row click opens the status dialog; position 1 of its status list is the "Vacated
        // Dirty" choice.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView statuses = dialog.findViewById(R.id.room_statuses);
        shadowOf(statuses).performItemClick(1);
        ((EditText) dialog.findViewById(R.id.room_comments)).setText("Needs linen");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving writes the status to room 2 in the local database asynchronously, so the test
        // polls for it.
        waitFor(() -> "dirty".equals(room(2).bed_status));
        assertEquals("dirty", room(2).bed_status);

        // The sync runs after the local edit, and the status and comment are still there
        // afterwards. A sync that replaced the room with older data would fail these checks.
        TestBackend.sync();
        assertEquals("dirty", room(2).bed_status);
        assertEquals("Needs linen", room(2).comments);
    }

    /**
     * Wraps the checked SQLException in an AssertionError so the helper can be called inside
     * waitFor lambdas.
     */
    private static Room room(int id) {
        try {
            return App.getDatabaseHelper().getRoomDao().queryForId(id);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void procedureIsScheduledFromDepartmentAndProcedureLists() throws Exception {
        SchedulingDepartmentActivity_ departments = Robolectric.buildActivity(SchedulingDepartmentActivity_.class,
                SchedulingDepartmentActivity_.intentBuilder(app).get()).setup().get();
        ListView list = departments.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only one department is listed; clicking it passes that department on to the procedure
        // list.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(departments).getNextStartedActivity();
        assertEquals(SchedulingProcedureActivity_.class.getName(), next.getComponent().getClassName());

        SchedulingProcedureActivity_ procedures = Robolectric.buildActivity(SchedulingProcedureActivity_.class, next).setup().get();
        ListView types = procedures.findViewById(android.R.id.list);
        // The procedure types are a plain list of names, read straight from the adapter.
        assertEquals("Echocardiogram", types.getAdapter().getItem(0));
        shadowOf(types).performItemClick(0);
        next = shadowOf(procedures).getNextStartedActivity();
        assertEquals(ScheduleProcedureActivity_.class.getName(), next.getComponent().getClassName());

        ScheduleProcedureActivity_ form = Robolectric.buildActivity(ScheduleProcedureActivity_.class, next).setup().get();
        // The form shows the department chosen two screens earlier, carried along in the intents.
        assertEquals("Cardiology", ((TextView) form.findViewById(R.id.departmentTextView)).getText().toString());
        ((EditText) form.findViewById(R.id.firstNameEditText)).setText("Ivy");
        ((EditText) form.findViewById(R.id.lastNameEditText)).setText("Jones");
        // Sending finishes the form and starts HomeActivity_.
        shadowOf(form).clickMenuItem(R.id.menu_send);
        waitFor(form::isFinishing);
        assertTrue(form.isFinishing());
        assertEquals(HomeActivity_.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // procedureRequests returns what the server received as text. It is passed as the
        // assertion message, so a failure prints the body. The check looks for the typed first
        // name and procedure id 1 in JSON form.
        String sent = TestBackend.server().procedureRequests();
        assertTrue(sent, sent.contains("\"patient_first_name\":\"Ivy\"") && sent.contains("\"procedure_id\":1"));
    }

    @Test
    public void labResultOpensFromPatientListAndAllAreMarkedRead() throws Exception {
        // Signs in as LC2001 in place of the default account, since the lab results belong to that
        // account.
        TestBackend.signIn(app, "LC2001");
        PatientResultsActivity_ activity = Robolectric.buildActivity(PatientResultsActivity_.class,
                PatientResultsActivity_.intentBuilder(app).withCompId(102).get()).setup().get();
        RecyclerView patients = activity.findViewById(R.id.lab_results_list);
        waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getItemCount() > 0);
        assertEquals(1, patients.getAdapter().getItemCount());
        // The patient row opens its results inside the same activity, so the looper is idled
        // before the results list is read.
        laidOut(patients).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();

        RecyclerView results = activity.findViewById(R.id.patient_results_list);
        assertTrue(((TextView) activity.findViewById(R.id.patient_details_view)).getText().toString().contains("Keller, Liam"));
        View row = laidOut(results).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Basic metabolic panel", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        row.performClick();
        ShadowLooper.idleMainLooper();
        WebView page = activity.findViewById(R.id.lab_result_webview);
        // The result page is loaded as HTML data through loadDataWithBaseURL, so the check reads
        // the shadow's last data load.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Potassium 4.1 mmol/L"));

        // Two back presses undo the two steps taken inside this activity before the read-all menu
        // item is used.
        activity.onBackPressed();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.menu_pm_read_mark);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Message 4 is the lab-result message; accepting the dialog sets its receipt time once the
        // confirmation completes.
        waitFor(() -> labMessage().receipt_confirmed_at != null);
        assertNotNull(labMessage().receipt_confirmed_at);
    }

    /**
     * Reads message 4 and turns SQLException into an AssertionError so the helper can be used in
     * waitFor.
     */
    private static PrivateMessage labMessage() {
        try {
            return App.getDatabaseHelper().getPrivateMessageDao().queryForId(4);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** With "patient-information" set (user AC1002): tasks tab, mark seen, and the info page. */
    @Test
    public void patientInformationModeMarksSeenAndOpensInfoPageAndTasks() throws Exception {
        // AC1002 gets the patient-information behaviour: a single patient, a mark-seen button,
        // rows that open a web page, and a tasks tab.
        TestBackend.signIn(app, "AC1002");
        PatientsActivity_ activity = Robolectric.buildActivity(PatientsActivity_.class,
                PatientsActivity_.intentBuilder(app).get()).setup().get();
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("my_patients_frag");
        RecyclerView list = mine.getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // George Hill has an open stat task on the server.
        waitFor(() -> statIcon(laidOut(list).findViewHolderForAdapterPosition(0).itemView));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(statIcon(row));

        // Marking seen writes a last-seen time for patient 1 in the local database, which is
        // polled for.
        row.findViewById(R.id.mark_seen_button).performClick();
        waitFor(() -> patient(1).hasLastSeen());
        assertTrue(patient(1).hasLastSeen());

        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PatientDetailsWebViewActivity_.class.getName(), next.getComponent().getClassName());
        PatientDetailsWebViewActivity_ info = Robolectric.buildActivity(PatientDetailsWebViewActivity_.class, next).setup().get();
        WebView page = info.findViewById(R.id.patient_details_webview);
        // The info page URL is the backend base URL, a fixed path, and the patient id 1.
        assertEquals(TestBackend.url() + "/pub/patient-info-update/mobile/1", shadowOf(page).getLastLoadedUrl());

        ((com.roughike.bottombar.BottomBar) activity.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_patient_tasks).performClick();
        ShadowLooper.idleMainLooper();
        Fragment tasks = activity.getSupportFragmentManager().findFragmentByTag("patient_tasks_frag");
        WebView tasksPage = tasks.getView().findViewById(R.id.fragment_webview);
        assertEquals(TestBackend.url() + "/view-to-do-patient-task-mobile", shadowOf(tasksPage).getLastLoadedUrl());
    }

    /**
     * Compares the resource the button's drawable was created from with the stat task icon. A row
     * without a stat task has some other drawable and returns false.
     */
    private static boolean statIcon(View row) {
        ImageView tasks = row.findViewById(R.id.pat_view_tasks_btn);
        return shadowOf(tasks.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_pat_view_tasks_stat;
    }

    /**
     * Reads a patient by id and turns SQLException into an AssertionError so the helper can run
     * inside waitFor.
     */
    private static Patient patient(int id) {
        try {
            return App.getDatabaseHelper().getPatientDao().queryForId(id);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }
}
