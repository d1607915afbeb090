/*
 * Robolectric tests that drive the on-call screens through their real views and menus. Before each
 * test the signed-in account is set up, and after each test TestBackend.settle runs. Data loads
 * asynchronously, so each test either idles the main looper or polls with waitFor until an adapter
 * has rows before it reads them. Started activities are only recorded by the shadow, so a test
 * builds the next screen itself from the captured intent.
 */
package com.rennotia.practiceunite;

import static com.rennotia.practiceunite.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.model.OnCallCategory;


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

/** Issue 11: on call now, one category's schedule, my on-call schedule by month. */
@RunWith(RobolectricTestRunner.class)
public class OnCallJobsTest {

    /**
     * Set in signIn; it feeds the generated intent builders and the string lookup in the
     * empty-month check.
     */
    private Application app;

    /**
     * Runs after every test, including failed ones, so the next test does not begin while
     * TestBackend still has work open.
     */
    @After
    public void settle() throws Exception {
        TestBackend.settle();
    }

    /**
     * JUnit runs this before every test, so each test starts signed in as AC1001.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signIn(app, "AC1001");
    }

    /**
     * A RecyclerView only binds view holders once it is measured and laid out. Without this step
     * findViewHolderForAdapterPosition returns null. The fixed 480 by 800 size must be tall enough
     * to hold every row a test looks up by position.
     */
    private static RecyclerView laidOut(View root) {
        RecyclerView list = root.findViewById(R.id.on_call_cat_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * setup() takes the activity through create, start and resume, so its fragment and list exist
     * when this returns.
     */
    private OnCallActivity_ startFromHomeTile() {
        return Robolectric.buildActivity(OnCallActivity_.class,
                OnCallActivity_.createIntentBuilder(app).get()).setup().get();
    }

    @Test
    public void onCallNowListsCategoriesAndOpensOneCategorysSchedule() throws Exception {
        OnCallActivity_ activity = startFromHomeTile();
        // Lets posted work, such as the fragment transaction, run before the list is looked up
        // inside fragment_container.
        ShadowLooper.idleMainLooper();
        RecyclerView list = laidOut(activity.findViewById(R.id.fragment_container));
        assertEquals(2, list.getAdapter().getItemCount());

        // Emergency (sorted after Cardiology): David Evans is on call, covered by Emma Fox.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click only records the intent and launches nothing, so the details screen is built
        // from this intent below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnCallCategoryDetailsActivity_.class.getName(), next.getComponent().getClassName());

        OnCallCategoryDetailsActivity_ details = Robolectric.buildActivity(OnCallCategoryDetailsActivity_.class, next).setup().get();
        ListView rows = details.findViewById(R.id.list);
        // The schedule arrives asynchronously, so the rows are read only after waitFor sees a
        // non-empty adapter.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        assertEquals("Emergency", ((TextView) details.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(((TextView) row.findViewById(R.id.text1)).getText().toString().startsWith("Evans, David"));
        // The covering section shows only for a row that has a covering physician, which this row
        // has.
        assertEquals(View.VISIBLE, row.findViewById(R.id.on_call_covering_container).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.on_call_covering_physician)).getText().toString().startsWith("Fox, Emma"));
    }

    @Test
    public void categoryScheduleWithoutCategoryClosesWithError() {
        // The category extra is passed as null to exercise the screen's guard for a missing
        // category.
        OnCallCategoryDetailsActivity_ details = Robolectric.buildActivity(OnCallCategoryDetailsActivity_.class,
                OnCallCategoryDetailsActivity_.createIntentBuilder(app).category((OnCallCategory) null).get()).setup().get();
        assertTrue(details.isFinishing());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myOnCallShowsThisMonthsShiftsAndAnEmptyPickedMonth() throws Exception {
        OnCallActivity_ activity = startFromHomeTile();
        ((com.roughike.bottombar.BottomBar) activity.findViewById(R.id.bottomBar)).getTabWithId(R.id.tab_my_oncall).performClick();
        ShadowLooper.idleMainLooper();
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("my_oncall_fragment");
        RecyclerView list = mine.getView().findViewById(R.id.on_call_cat_list);
        // The adapter is set after the schedule loads, so the list is laid out only once the
        // adapter exists.
        waitFor(() -> list.getAdapter() != null);
        laidOut(mine.getView());
        // header + Alice Morgan's Cardiology shift, 08:00 to 08:00
        assertEquals(2, list.getAdapter().getItemCount());
        View shift = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cardiology", ((TextView) shift.findViewById(R.id.on_call_category_textview)).getText().toString());
        // The shift time uses a 12-hour clock with an AM/PM marker on both ends.
        assertEquals("08:00 AM - 08:00 AM", ((TextView) shift.findViewById(R.id.shift_time_textview)).getText().toString());

        // Pick March 2020, before any shift: the list gives way to the empty text.
        shadowOf(activity).clickMenuItem(R.id.menu_on_call_date_selector);
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        NumberPicker year = picker.findViewById(R.id.year_picker);
        NumberPicker month = picker.findViewById(R.id.month_picker);
        // NumberPicker.setValue does not notify its OnValueChangeListener, so the listener is
        // called by hand after each setValue. This is how the dialog learns the chosen year and
        // month. The old value 0 is arbitrary.
        year.setValue(2020);
        shadowOf(year).getOnValueChangeListener().onValueChange(year, 0, 2020);
        month.setValue(3);
        shadowOf(month).getOnValueChangeListener().onValueChange(month, 0, 3);
        // The empty view is fetched before confirming, so the waitFor below polls the same view
        // the fragment shows.
        View empty = mine.getView().findViewById(R.id.empty);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.oncall_schedules_empty),
                ((TextView) mine.getView().findViewById(R.id.emptyTextView)).getText().toString());
    }
}
