/*
 * Displays a single Event, lets the user answer its RSVP, copies it into the device calendar or
 * removes it, and tells the server the event was viewed. The event field must be set before
 * populateViews runs. That method fills the views, hides the RSVP and calendar controls for
 * deleted events, and calls confirmViewed when viewed_at is empty. RSVP answers and viewed
 * confirmations go out as Retrofit calls, and their callbacks write the changed event back through
 * the event DAO. The event's calendar_id links it to a calendar provider row: syncCalendarEvent
 * inserts a row while it is not positive and records the new id, and removeFromCalendar sets it
 * back to zero.
 */
package com.rennotia.practiceunite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Event;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class CalendarEventActivity extends PracticeUniteActivity {
    /**
     * The event being shown. Every method here reads or changes this one instance, and each DAO
     * update saves it.
     */
    Event event;
    ProgressDialog sendingDialog;

    TextView titleView;

    TextView locationView;

    TextView dateView;

    TextView descriptionView;

    View deletedView;

    CheckBox yesCheck;
    CheckBox maybeCheck;
    CheckBox noCheck;
    Button addToCalendarButton;
    Button removeFromCalendarButton;
    LinearLayout rsvpContainer;

    /**
     * Clears the updated flag and stores the event locally. A SQLException is swallowed, which
     * leaves the stored row as it was.
     */
    private void persistEvent(){
        try {
            event.updated = false;
            getDatabaseHelper().getEventDao().update(event);
        } catch (SQLException e) {
        }
    }

    /**
     * Hands the event to the calendar app's insert screen instead of writing it directly. On this
     * path calendar_id is never recorded, so the remove button will not appear for it later.
     */
    private void addEventViaIntent( Event event){
        Intent calIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.start_date.getTime())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.end_date.getTime())
                .putExtra(CalendarContract.Events.TITLE, event.title)
                .putExtra(CalendarContract.Events.DESCRIPTION, event.short_description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, event.location);
        startActivity(calIntent);
    }

    /**
     * Writes the event straight into the calendar provider. A positive eventId updates that
     * existing row. Otherwise a new row is inserted, and its id, parsed from the last segment of
     * the returned URI, is saved as calendar_id so the next call updates instead of inserting
     * again. Exceptions propagate to addToCalendar.
     */
    private void syncCalendarEvent(Event event, long eventId) throws Exception{
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, event.start_date.getTime());
            values.put(CalendarContract.Events.DTEND, event.end_date.getTime());
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.short_description);
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            // Start and end are epoch milliseconds, and they are stored with the device's current
            // default time zone ID.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

            if(eventId > 0){
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                        eventId);
                int updated = cr.update(eventUri, values, null, null);
                App.showErrorToast("Event updated: " + updated, this);
            }else{
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

                // When no URI comes back, no row id is known, so calendar_id stays as it was and a
                // later attempt inserts again.
                if(uri != null) {
                    event.calendar_id = Long.parseLong(uri.getLastPathSegment());
                    getDatabaseHelper().getEventDao().update(event);
                }

            }

    }

    // Whether the app's manifest requests WRITE_CALENDAR
    private boolean hasCalendarPermission() {
        // Stays false when the package lookup fails or when the manifest requests no permissions
        // at all.
        boolean hasPermission = false;
        try {
            PackageInfo info=getPackageManager().getPackageInfo(this.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {

                    if (p.equals(Manifest.permission.WRITE_CALENDAR)) {
                        hasPermission=true;
                        break;
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {

        }
        return hasPermission;
    }

    private void requestCalendarPermission(){
        // The request code 123 is matched in onRequestPermissionsResult, which retries
        // addToCalendar on a grant.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALENDAR}, 123);
    }

    /**
     * Status 2 is the "no" answer. updateRsvpViews maps 0, 1 and 2 to the yes, maybe and no boxes.
     */
    void sendRsvpNo(){
        sendRsvp(2);
    }

    /**
     * Clears all three boxes first so at most one stays checked. A status outside 0 to 2 leaves
     * all of them unchecked. Events that don't allow RSVP hide the whole container instead.
     */
    void updateRsvpViews(){
        if(event.allow_rsvp) {
            yesCheck.setChecked(false);
            maybeCheck.setChecked(false);
            noCheck.setChecked(false);
            switch (event.rsvp_status) {
                case 0:
                    yesCheck.setChecked(true);
                    break;
                case 1:
                    maybeCheck.setChecked(true);
                    break;
                case 2:
                    noCheck.setChecked(true);
                    break;
            }
        }else{
            rsvpContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses one of three paths. If the manifest does not request WRITE_CALENDAR, the calendar
     * app's insert screen opens. If it is requested but not granted, the permission is asked for,
     * first through an explanatory dialog when the system says a rationale should be shown. If it
     * is granted, the event is written directly. Any exception ends in a generic error toast.
     */
    @SuppressLint("NewApi")
    void addToCalendar(){
        try {
            if (hasCalendarPermission()) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CALENDAR)){
                        App.showPositiveDialog(this, "Alert", "You need to allow access to Calendar", "Ok", "Cancel", new App.PositiveClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestCalendarPermission();
                            }
                        });
                    }else{
                        requestCalendarPermission();
                    }
                }else{
                    // calendar_id decides whether syncCalendarEvent updates an existing row or
                    // inserts a new one.
                    syncCalendarEvent(event, event.calendar_id);
                }
            }else{
                addEventViaIntent(event);
            }
        } catch (Exception e){
            App.showErrorToast("Error", this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this screen's calendar request is handled here, and other codes go to the
        // superclass. A grant reruns addToCalendar, which now reaches the direct write. An empty
        // result array counts as a denial.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                addToCalendar();
            } else {
                App.showErrorToast("Calendar permission is not granted.", this);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    void closeEventScreen(){
        finish();
    }

    /**
     * Tells the server the event was opened. Once any response arrives, viewed_at is stamped
     * locally so populateViews stops sending the call. A network failure is only logged and leaves
     * viewed_at null, so the next display tries again.
     */
    public void confirmViewed(){
        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        retrofit2.Call<ResponseBody> call = client.confirmEventViewed(event.id, ServerApi.addCommonParams(null));
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try{
                    // Skips the local write when the screen is already closing.
                    if(isFinishing()){
                        return;
                    }

                    event.viewed_at = new Date();
                    event.updated = false;
                    getDatabaseHelper().getEventDao().update(event);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    void populateViews(){

        // Without an event there is nothing to show, so the screen closes at once.
        if(event == null){
            finish();
            return;
        }

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Month/day and 12-hour time in US form. For example, a start on March 5 at 14:30 shows as
        // 3/5 2:30PM.
        SimpleDateFormat df = new SimpleDateFormat("M/d h:mma",Locale.US);
        titleView.setText(event.title);
        locationView.setText(event.location);
        dateView.setText(getString(R.string.event_range_display_text, df.format(event.start_date), df.format(event.end_date) ));
        descriptionView.setText(event.short_description);

        // A deleted event can't be added or answered. The remove button appears only when a
        // calendar row was recorded and the manifest requests calendar access.
        if(event.deleted_at != null) {
            addToCalendarButton.setVisibility(View.GONE);
            if(event.calendar_id > 0 && hasCalendarPermission()){
                removeFromCalendarButton.setVisibility(View.VISIBLE);
            }
            deletedView.setVisibility(View.VISIBLE);
            rsvpContainer.setVisibility(View.GONE);
        }else {
            // With direct calendar access the button may update a row it wrote earlier, so the
            // label covers both adding and updating.
            if(hasCalendarPermission()) {
                addToCalendarButton.setText(getString(R.string.event_add_update_to_calendar));
            }else {
                addToCalendarButton.setText(getString(R.string.event_add_to_calendar));
            }
            updateRsvpViews();

            if(event.viewed_at == null){
                confirmViewed();
            }
        }

        // Stores the event with updated cleared, after the views have been filled from it.
        if(event.updated){
            persistEvent();
        }
    }

    /**
     * Deletes the calendar provider row named by calendar_id, then zeroes calendar_id, saves the
     * event and hides the button, so populateViews stops offering removal. Any exception is
     * ignored without a message.
     */
    void removeFromCalendar(){
        try {
            ContentResolver cr = getContentResolver();
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                    event.calendar_id);
            cr.delete(eventUri, null, null);
            event.calendar_id = 0;
            getDatabaseHelper().getEventDao().update(event);
            removeFromCalendarButton.setVisibility(View.GONE);
            App.showErrorToast("Removed from calendar", this);
        }catch(Exception e){

        }
    }

    /**
     * Sends the chosen status (0 yes, 1 maybe, 2 no) while a progress dialog blocks the screen.
     * Only a response with a body changes the local status, saves it and refreshes the boxes. A
     * failure shows the error text and leaves the previous answer checked.
     */
    public void sendRsvp(final int status) {
        sendingDialog = ProgressDialog.show(this, "Please wait", "Sending");
        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> call = client.rsvpStatus(
                event.id,
                String.valueOf(status),
                ServerApi.addCommonParams(null));
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                sendingDialog.cancel();
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }

            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                sendingDialog.cancel();
                if (response.body() != null) {
                    try {
                        event.rsvp_status = status;
                        getDatabaseHelper().getEventDao().update(event);
                        updateRsvpViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }



    /**
     * Status 0 is the "yes" answer.
     */
    void sendRsvpYes(){
        sendRsvp(0);
    }

    /**
     * Status 1 is the "maybe" answer.
     */
    void sendRsvpMaybe(){
        sendRsvp(1);
    }
}
