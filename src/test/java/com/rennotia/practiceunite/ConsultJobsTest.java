/*
 * Robolectric tests that drive the consult screens as a user would. Each test builds every screen
 * from the intent the previous screen started, then checks the local database. Some tests also
 * sign in as the other party and check what a sync brings down. Server work is awaited with
 * TestBackend.waitFor, and TestBackend.settle runs after every test. The main looper is paused, so
 * posted work runs only when a test idles it. rowTexts lays a list out at a fixed size so that its
 * rows exist before their text is read.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Physician;
import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Consults: sending one, the consult hub and its tabs, a consult's details, the recent consults list. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConsultJobsTest {

    /**
     * The Robolectric application, fetched again before every test.
     */
    private Application app;

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    public void settle() throws Exception {
        TestBackend.settle();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The hub as HomeActivity's "Consult" tile starts it. */
    private ConsultPickerActivity_ openHub() {
        // setup drives the hub through create, start and resume, so its fragments and lists exist
        // when it is returned.
        Intent hub = ConsultPickerActivity_.intent(app).title(Consult.getConsultComponentTitle()).componentId(2).get();
        return Robolectric.buildActivity(ConsultPickerActivity_.class, hub).setup().get();
    }

    private static List<String> rowTexts(RecyclerView list) {
        // With no window and a paused looper, a RecyclerView has no child rows until it is
        // measured and laid out. The exact 1000 by 4000 size gives room for the short lists these
        // tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView patient = row.findViewById(R.id.consult_patient_text_view);
            TextView title = row.findViewById(R.id.title);
            // Consult rows carry the patient text view, other rows a title view, and a row with
            // neither reads as a question mark. A name that is not listed therefore gives -1 from
            // indexOf.
            out.add(patient != null ? patient.getText().toString() : title != null ? title.getText().toString() : "?");
        }
        return out;
    }

    // ---- 1. new consult / referral -------------------------------------------------------------

    @Test
    public void consultSentFromPhysicianReachesReceiverOnSync() throws Exception {
        // Signs in as the sender, physician 101, as the later query on sender_id confirms.
        TestBackend.signIn(app, "AC1001");
        ConsultPickerActivity_ hub = openHub();
        Physician ben = App.getDatabaseHelper().getPhysicianDao().queryForId(102);
        // startConsult only starts the form, so the test builds the form itself from the intent
        // the shadow captured.
        ben.startConsult(hub);
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(MDConsultActivity_.class.getName(), started.getComponent().getClassName());
        MDConsultActivity_ form = Robolectric.buildActivity(MDConsultActivity_.class, started).setup().get();

        form.firstNameInput.setText("Nora");
        form.lastNameInput.setText("Quinn");
        form.birthdateInput.setText("1980-03-05");
        form.locationInput.setText("Ward 3");
        form.reasonInput.setText("Chest pain review");
        // Insurance plan: the picker as the field's click opens it, single choice, first plan.
        form.insurancePlanInput.performClick();
        Intent pickPlan = shadowOf(form).getNextStartedActivity();
        InsurancePlanFilterActivity_ planPicker = Robolectric.buildActivity(InsurancePlanFilterActivity_.class, pickPlan).setup().get();
        // The plan list fills through posted work, which the paused looper runs only when idled
        // here.
        ShadowLooper.idleMainLooper();
        ListView plans = planPicker.getListView();
        plans.performItemClick(null, 0, 0);
        assertTrue(planPicker.isFinishing());
        // The shadow does not deliver results by itself, so the picker's result code and intent
        // are handed to the form by hand.
        shadowOf(form).receiveResult(pickPlan, shadowOf(planPicker).getResultCode(), shadowOf(planPicker).getResultIntent());
        assertEquals("Blue Shield PPO", form.insurancePlanInput.getText().toString());

        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        // Sending involves the server, so the test polls until the form finishes instead of idling
        // once.
        waitFor(form::isFinishing);
        // Sorting by _id descending picks the newest consult from 101 to 102, not an older one
        // between them in the test data.
        Consult sent = App.getDatabaseHelper().getConsultDao().queryBuilder().orderBy("_id", false)
                .where().eq("sender_id", 101).and().eq("receiver_id", 102).queryForFirst();
        // The reason is stored encrypted, so it is decrypted before comparing.
        assertEquals("Chest pain review", AesCrypto.decryptBase64(sent.reason));
        ConsultDetailsActivity_ mine = Robolectric.buildActivity(ConsultDetailsActivity_.class,
                ConsultDetailsActivity_.builder(app).consultId(sent.id).get()).setup().get();
        assertEquals("Blue Shield PPO", ((TextView) mine.findViewById(R.id.insuranceTextView)).getText().toString());

        // Signing in as the receiver, physician 102, syncs the consult down under the same id,
        // with its sender, receiver, patient and plan.
        TestBackend.signIn(app, "AC1002");
        Consult received = App.getDatabaseHelper().getConsultDao().queryForId(sent.id);
        assertEquals(101, received.sender.id);
        assertEquals(102, received.receiver.id);
        assertEquals("Quinn", AesCrypto.decryptBase64(received.patient_last_name));
        assertEquals("Blue Shield PPO", received.insurance_plan.name);
        ConsultDetailsActivity_ details = Robolectric.buildActivity(ConsultDetailsActivity_.class,
                ConsultDetailsActivity_.builder(app).consultId(sent.id).get()).setup().get();
        assertEquals("Nora", ((TextView) details.findViewById(R.id.firstNameTextView)).getText().toString());
    }

    /** A referral to a covered physician goes, after the covering notice, to the cover's referral form. */
    @Test
    public void referralToCoveredPhysicianGoesToTheCover() throws Exception {
        TestBackend.signIn(app, "AC1001");
        ConsultPickerActivity_ hub = openHub();
        Physician david = App.getDatabaseHelper().getPhysicianDao().queryForId(104); // covered by Emma Fox (105)
        david.startReferral(hub);
        // Physician 104 has a cover, so startReferral first shows the covering notice and starts
        // nothing until its positive button is pressed.
        android.app.AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no covering notice", notice != null && notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(MDConsultActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(105, started.getIntExtra("physician_id", 0));
        // The started form is addressed to the cover, 105, not to the physician picked, and
        // carries consultType 3.
        assertEquals(3, started.getIntExtra("consultType", 0));
    }

    @Test
    public void consultWithEmptyFieldsIsNotSent() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // Only the first name is filled in, so the required-field check fails. Comparing countOf
        // before and after shows that nothing was stored.
        Intent intent = MDConsultActivity_.intent(app).physicianId(102).consultType(3).get();
        MDConsultActivity_ form = Robolectric.buildActivity(MDConsultActivity_.class, intent).setup().get();
        form.firstNameInput.setText("Nora");
        long before = App.getDatabaseHelper().getConsultDao().countOf();

        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        ShadowLooper.idleMainLooper();

        assertEquals("Oops. All required fields (*) must be filled in.", ShadowToast.getTextOfLatestToast());
        assertTrue(!form.isFinishing());
        assertEquals(before, App.getDatabaseHelper().getConsultDao().countOf());
    }

    @Test
    public void recipientNotStoredLocallyIsFetchedFromServer() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // With 105 deleted, the form finds no local record and has to fetch one; waitFor polls
        // until the server's copy is stored.
        App.getDatabaseHelper().getPhysicianDao().deleteById(105);
        Intent intent = MDConsultActivity_.intent(app).physicianId(105).get();
        MDConsultActivity_ form = Robolectric.buildActivity(MDConsultActivity_.class, intent).setup().get();
        waitFor(() -> App.getDatabaseHelper().getPhysicianDao().queryForId(105) != null);
        ShadowLooper.idleMainLooper();
        // The recipient row is built straight from the form's list adapter, without any layout
        // pass.
        View to = form.getListAdapter().getView(0, null, form.getListView());
        assertEquals("Fox, Emma [RN]", ((TextView) to.findViewById(android.R.id.text2)).getText().toString());
    }

    // ---- 2. consult hub ------------------------------------------------------------------------

    @Test
    public void hubListsConsultsAndMarksAllRead() throws Exception {
        TestBackend.signIn(app, "AC1001");
        ConsultPickerActivity_ hub = openHub();
        ShadowLooper.idleMainLooper();
        RecyclerView list = hub.findViewById(R.id.messages_list);
        assertTrue(rowTexts(list).toString(), rowTexts(list).contains("[Pt] Irwin, Helen"));
        BottomBar bar = hub.findViewById(R.id.bottomBar);
        // The unread badge is reached through the tab's view tree: the tab's first child, then
        // that child's second child.
        TextView badge = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) bar.getTabAtPosition(0)).getChildAt(0)).getChildAt(1);
        waitFor(() -> badge.getVisibility() == View.VISIBLE); // the unread consult counted on the first tab

        androidx.fragment.app.Fragment recent = hub.getSupportFragmentManager().findFragmentByTag("recent_consults_fragment");
        // Marking all read asks for confirmation first. The positive button sends the request, and
        // consult 1 gets receipt_confirmed_at once the server's answer is stored.
        recent.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_read));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> App.getDatabaseHelper().getConsultDao().queryForId(1).receipt_confirmed_at != null);
    }

    @Test
    public void hubTabsShowTheirOwnLists() throws Exception {
        TestBackend.signIn(app, "AC1003");
        ConsultPickerActivity_ hub = openHub();
        BottomBar bar = hub.findViewById(R.id.bottomBar);
        // This account sees four tabs; the steps below use the my, group and pending tab ids.
        assertEquals(4, bar.getTabCount());

        bar.getTabWithId(R.id.tab_my_consults).performClick();
        ShadowLooper.idleMainLooper();
        // Each tab's fragment is found by a fixed tag. Showing one tab hides the one shown before
        // it, as the isHidden checks confirm.
        androidx.fragment.app.Fragment mine = hub.getSupportFragmentManager().findFragmentByTag("my_consults_fragment");
        List<String> myRows = rowTexts(mine.getView().findViewById(R.id.messages_list));
        assertTrue(myRows.toString(), myRows.contains("[Pt] Stone, Rita"));
        assertTrue(myRows.toString(), !myRows.contains("[Pt] Urban, Tom"));

        bar.getTabWithId(R.id.tab_group_consults).performClick();
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment group = hub.getSupportFragmentManager().findFragmentByTag("group_consults_fragment");
        List<String> groupRows = rowTexts(group.getView().findViewById(R.id.messages_list));
        assertTrue(groupRows.toString(), groupRows.contains("[Pt] Urban, Tom"));
        assertTrue(groupRows.toString(), !groupRows.contains("[Pt] Stone, Rita"));
        assertTrue(mine.isHidden());

        bar.getTabWithId(R.id.tab_pending).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(group.isHidden());
    }

    @Test
    public void hubLinkOpensConsultFormForThePhysician() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // A view link whose path ends in a physician id makes the hub start the consult form for
        // that physician.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/consult/new/102"), app, ConsultPickerActivity_.class);
        ConsultPickerActivity_ hub = Robolectric.buildActivity(ConsultPickerActivity_.class, link).setup().get();
        Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(MDConsultActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(102, started.getIntExtra("physician_id", 0));

        // A link without the physician segment opens nothing and leaves the hub open.
        Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/consult"), app, ConsultPickerActivity_.class);
        ConsultPickerActivity_ hub2 = Robolectric.buildActivity(ConsultPickerActivity_.class, shortLink).setup().get();
        assertNull(shadowOf(hub2).getNextStartedActivity());
        assertTrue(!hub2.isFinishing());
    }

    // ---- 3. consult details and response -------------------------------------------------------

    @Test
    public void detailsFromListConfirmReceiptAndAcceptResponse() throws Exception {
        TestBackend.signIn(app, "AC1003");
        // A consult without response actions shows no response button; its attached photo shows.
        Consult declined = App.getDatabaseHelper().getConsultDao().queryForId(4);
        // Giving consult 4 an image id makes its photo container show, while its own status still
        // offers no response button.
        declined.image_id = 1;
        App.getDatabaseHelper().getConsultDao().update(declined);
        ConsultDetailsActivity_ plain = Robolectric.buildActivity(ConsultDetailsActivity_.class,
                ConsultDetailsActivity_.builder(app).consultId(4).get()).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.consult_status_button).getVisibility());
        assertEquals(View.VISIBLE, plain.findViewById(R.id.attachedPhotoContainer).getVisibility());

        ConsultPickerActivity_ hub = openHub();
        RecyclerView pending = hub.getSupportFragmentManager().findFragmentByTag("pending_consults_fragment")
                .getView().findViewById(R.id.messages_list);
        // The row is found by its text, so the click lands on the right consult whatever the list
        // order.
        int row = rowTexts(pending).indexOf("[Pt] Price, Omar");
        pending.getChildAt(row).performClick();
        Intent open = shadowOf(hub).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("consult_id", 0));

        ConsultDetailsActivity_ details = Robolectric.buildActivity(ConsultDetailsActivity_.class, open).setup().get();
        assertEquals("Omar", ((TextView) details.findViewById(R.id.firstNameTextView)).getText().toString());
        assertEquals("From", ((TextView) details.findViewById(R.id.fromToTextView1)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.stat_text_box).getVisibility());
        // Opening the details confirms receipt with the server, which shows up as
        // receipt_confirmed_at being set on consult 2.
        waitFor(() -> App.getDatabaseHelper().getConsultDao().queryForId(2).receipt_confirmed_at != null);

        Button accept = details.findViewById(R.id.consult_status_button);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed accept, the button is disabled and shows the new status, which is
        // also stored locally.
        waitFor(() -> !accept.isEnabled());
        assertEquals("accepted", accept.getText().toString());
        assertEquals("accepted", App.getDatabaseHelper().getConsultDao().queryForId(2).status);
    }

    /** A pending consult whose response actions name no button colour still offers the response button. */
    @Test
    public void responseButtonShowsWithoutButtonColour() throws Exception {
        TestBackend.signIn(app, "AC1001");
        Consult helen = App.getDatabaseHelper().getConsultDao().queryForId(1);
        // The response actions have a button title and one option but no colour key.
        helen.options = "{\"consult_response_actions\":{\"button_title\":\"Respond\","
                + "\"action_options\":[{\"title\":\"Accept\",\"value\":\"accepted\"}]}}";
        helen.receipt_confirmed_at = new java.util.Date(); // the server's receipt is left to hubListsConsultsAndMarksAllRead
        App.getDatabaseHelper().getConsultDao().update(helen);
        ConsultDetailsActivity_ details = Robolectric.buildActivity(ConsultDetailsActivity_.class,
                ConsultDetailsActivity_.builder(app).consultId(1).get()).setup().get();
        Button respond = details.findViewById(R.id.consult_status_button);
        assertEquals(View.VISIBLE, respond.getVisibility());
        assertEquals("Respond", respond.getText().toString());
    }

    @Test
    public void serverPageConsultSendsTheLinkResponse() throws Exception {
        TestBackend.signIn(app, "AC1002");
        ConsultPickerActivity_ hub = openHub();
        RecyclerView list = hub.findViewById(R.id.messages_list);
        list.getChildAt(rowTexts(list).indexOf("[Pt] West, Vera")).performClick();
        ConsultDetailsActivity_ details = Robolectric.buildActivity(ConsultDetailsActivity_.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        // For consult 5 the web view shows and the native detail fields are hidden.
        assertEquals(View.VISIBLE, details.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.mainContainer).getVisibility());

        // What the page's "Accept" link does when tapped (shouldOverrideUrlLoading).
        details.sendResponse(TestBackend.url() + "/api.php/consult/5/respond?status=accepted");
        // A progress dialog shows while the response is sent. Waiting until the latest dialog is
        // something else means the answer has arrived.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("Response Sent.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(details.isFinishing());
        // The new status reaches the local database only through a sync.
        TestBackend.sync();
        assertEquals("accepted", App.getDatabaseHelper().getConsultDao().queryForId(5).status);
    }

    @Test
    public void detailsOfUnknownConsultCloseWithMessage() throws Exception {
        TestBackend.signIn(app, "AC1001");
        // No consult has id 9999, so the details screen shows a toast and finishes.
        Intent open = ConsultDetailsActivity_.builder(app).consultId(9999).get();
        ConsultDetailsActivity_ details = Robolectric.buildActivity(ConsultDetailsActivity_.class, open).setup().get();
        assertEquals("Unable to display consult", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }

    // ---- 4. recent consults --------------------------------------------------------------------

    @Test
    public void recentConsultsListInboxAndRetrieveHistory() throws Exception {
        TestBackend.signIn(app, "AC1001");
        Intent intent = new Intent(app, RecentConsultsActivity_.class).putExtra("title", "Consult");
        RecentConsultsActivity_ recent = Robolectric.buildActivity(RecentConsultsActivity_.class, intent).setup().get();
        ListView inbox = recent.findViewById(R.id.receivedList);
        // The inbox is a ListView, so its rows are built directly from the adapter without layout.
        assertTrue(inbox.getAdapter().getCount() >= 1);
        View first = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("From:", ((TextView) first.findViewById(R.id.text1)).getText().toString());
        assertEquals("Evans, David [MD]", ((TextView) first.findViewById(R.id.text2)).getText().toString());

        // History brings back consults that are no longer stored on the device.
        App.getDatabaseHelper().getConsultDao().deleteById(1);
        recent.refreshConsults();
        recent.findViewById(R.id.loadHistoryButton2).performClick();
        waitFor(() -> App.getDatabaseHelper().getConsultDao().queryForId(1) != null);
        waitFor(() -> inbox.getAdapter().getCount() >= 1);
        assertEquals(View.VISIBLE, inbox.getVisibility());
    }
}
