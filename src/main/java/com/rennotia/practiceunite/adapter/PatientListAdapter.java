/*
 * Turns a list of patient display models into RecyclerView rows showing name, location, last-seen
 * time, a NEW badge, an unread-message count and a task icon. The constructor copies the list and
 * reads the chat and patient-information preferences once, so rows keep those settings for the
 * adapter's lifetime. onCreateViewHolder picks one of two row layouts from
 * Hospital.isPatientInformationEnabled(), and each holder sends clicks on its buttons and on the
 * row itself to the one ItemClickListener, together with the adapter position. setPatients and
 * setTaskStatuses replace state and then rebind every row.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.PatientDisplayModel;
import com.rennotia.practiceunite.util.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PatientListAdapter extends RecyclerView.Adapter<PatientListAdapter.PatientViewHolder>
{

    /**
     * A copy of the caller's list, so later changes to that list show only after setPatients; it
     * stays null when the constructor gets null, and getItemCount then reports 0.
     */
    private List<PatientDisplayModel> patients;

    private Context context;

    /**
     * A format string taken from resources; onBindViewHolder fills its placeholder with the
     * patient's last-seen value through String.format.
     */
    private String lastSeenFormat;

    private ItemClickListener clickListener;

    /**
     * Combined with readOnly in onBindViewHolder, this decides whether the message area shows the
     * unread count or message button, or is hidden.
     */
    private boolean allowPatientCentricChat = false;

    private boolean readOnly = false;

    /**
     * True when the "patient-information" preference holds a non-empty string; each new holder
     * uses it to show or hide the mark-seen button.
     */
    private boolean hasPatientInformation = false;

    /**
     * Maps a patient id, written as a string, to a status string; it stays null until
     * setTaskStatuses gets a non-null object.
     */
    private JSONObject taskStatuses = null;


    public PatientListAdapter(Context context, List<PatientDisplayModel> patients, ItemClickListener listener, boolean readOnly)
    {
        if( patients !=null ) {
            this.patients = new ArrayList<>(patients);
        }
        this.readOnly = readOnly;
        this.context = context;
        this.lastSeenFormat = this.context.getResources().getString( R.string.pat_last_seen_text );

        // Preferences are read only here, so a later change takes effect only in a new adapter.
        this.allowPatientCentricChat = App.getBooleanPref("allow_patient_centric_chat", false, this.context);

        if( listener!=null ) {
            clickListener = listener;
        }

        hasPatientInformation = !TextUtils.isEmpty(App.getStringPref("patient-information", null, context));
    }

    @Override
    public int getItemCount()
    {
        return (patients != null) ? patients.size() : 0;
    }


    public PatientDisplayModel getPatient(int position)
    {
        // A null list, or a position at or beyond the size, gives null instead of throwing.
        if( patients != null && position < patients.size() ) {
            return patients.get(position);
        }
        return null;
    }

    private int getTaskIcon(String status)
    {
        // Lowercasing makes "Stat" and "STAT" pick the same icon; any other value, including the
        // empty string, gets the generic task icon.
        status = status.toLowerCase();
        switch (status) {
            case "task":
                return R.drawable.ic_action_pat_view_tasks_pending;

            case "stat":
                return R.drawable.ic_action_pat_view_tasks_stat;

            default:
                return R.drawable.ic_action_pat_view_tasks;
        }
    }

    @Override
    public void onBindViewHolder(final PatientViewHolder viewHolder, int position)
    {
        // RecyclerView binds only positions below getItemCount, so the list is non-null whenever
        // this runs.
        PatientDisplayModel patient = patients.get(position);

        viewHolder.nameText.setText(patient.getLastName() + " " + patient.getFirstName());

        if( patient.getLocation() != null ) {
            viewHolder.locationText.setText(patient.getLocation());
            viewHolder.locationText.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.locationText.setVisibility(View.GONE);
        }

        if (patient.getLastSeen() != null) {
            viewHolder.lastSeenText.setVisibility(View.VISIBLE);
            viewHolder.lastSeenText.setText(String.format(lastSeenFormat, patient.getLastSeen()));
        }
        else {
            viewHolder.lastSeenText.setVisibility(View.GONE);
        }

        // The badge can be hidden again below when the patient has unread messages, so the unread
        // count wins over NEW.
        if( patient.isUpdated() ) {
            viewHolder.badgeText.setText("NEW");
            viewHolder.badgeText.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.badgeText.setVisibility(View.GONE);
        }

        // Holders are recycled, so each branch sets visibility both ways; when chat is off or the
        // adapter is read-only, the whole message container is hidden.
        if( !readOnly && allowPatientCentricChat )
        {
            if( patient.getUnreadCount() > 0 ) {
                viewHolder.unreadText.setText(String.valueOf(patient.getUnreadCount()));
                viewHolder.unreadText.setVisibility(View.VISIBLE);

                viewHolder.badgeText.setVisibility(View.GONE);
                viewHolder.pmsButton.setVisibility(View.GONE);
            } else {
                viewHolder.unreadText.setVisibility(View.GONE);
                viewHolder.pmsButton.setVisibility(View.VISIBLE);
            }
        }
        else {
            viewHolder.pmContainer.setVisibility(View.INVISIBLE);
        }

        // Task icons are set only in the handoff layout. The status is looked up by patient id as
        // a string, and a missing key or absent statuses falls back to getTaskIcon(""), the
        // generic icon.
        if( Hospital.isPatientInformationEnabled() ) {
            if( taskStatuses !=null && taskStatuses.has(String.valueOf(patient.getPatientId())) ) {
                viewHolder.tasksButton.setImageResource(getTaskIcon(taskStatuses.optString(String.valueOf(patient.getPatientId()))));
            }
            else {
                viewHolder.tasksButton.setImageResource(getTaskIcon(""));
            }
        }

    }

    @Override
    public PatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout is chosen each time a holder is made; both layouts are read through the same
        // view ids, and tasksButton is null-checked when clicks are wired.
        if( Hospital.isPatientInformationEnabled() ) {
            return new PatientViewHolder( LayoutInflater.from(context).inflate(R.layout.patient_list_item_handoff, parent, false) );
        }
        return new PatientViewHolder( LayoutInflater.from(context).inflate(R.layout.patient_list_item, parent, false) );
    }

    public void setPatients(List<PatientDisplayModel> patients)
    {
        // A null list is ignored and the current rows stay.
        if( patients !=null ) {
            this.patients = new ArrayList<>(patients);
            notifyDataSetChanged();
        }
    }

    public void setTaskStatuses(JSONObject taskStatuses) {
        // A null argument is ignored, so this method cannot clear statuses that were set before.
        if(taskStatuses==null) return;
        this.taskStatuses = taskStatuses;
        notifyDataSetChanged();
    }

    class PatientViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        // patient primary text
        TextView nameText;

        // patient secondary text
        TextView locationText;

        // patient tertiary text
        TextView thirdText;

        // NEW label for updated patients
        TextView badgeText;

        // last seen text
        TextView lastSeenText;

        // patient unread message count indicator
        TextView unreadText;

        // patient message button
        ImageView pmsButton;

        ImageView teamButton;

        View markSeenButton;

        ViewGroup pmContainer;

        ImageView tasksButton;


        PatientViewHolder(View v)
        {
            super(v);
            nameText = (TextView) v.findViewById(R.id.text1);
            locationText = (TextView) v.findViewById(R.id.text2);
            thirdText = (TextView) v.findViewById(R.id.text3);
            badgeText = (TextView) v.findViewById(R.id.badgeTextView);
            lastSeenText = (TextView) v.findViewById(R.id.pat_last_seen_txt);
            unreadText = (TextView) v.findViewById(R.id.pat_unread_txt);
            pmsButton = (ImageView) v.findViewById(R.id.pat_pms_btn);
            teamButton = (ImageView) v.findViewById(R.id.pat_team_btn);
            pmContainer = (ViewGroup) v.findViewById(R.id.patient_pm_container);
            markSeenButton = v.findViewById(R.id.mark_seen_button);
            tasksButton = (ImageView) v.findViewById(R.id.pat_view_tasks_btn);

            // assign listeners
            if( clickListener!=null ) {
                teamButton.setOnClickListener(this);
                pmsButton.setOnClickListener(this);
                unreadText.setOnClickListener(this);
                markSeenButton.setOnClickListener(this);

                if( tasksButton!=null ) {
                    tasksButton.setOnClickListener(this);
                }
                v.setOnClickListener(this);
            }

            // Read-only rows hide the chat and team controls when the holder is created, before
            // any bind.
            if( readOnly ) {
                pmContainer.setVisibility(View.INVISIBLE);
                teamButton.setVisibility(View.INVISIBLE);
                pmsButton.setVisibility(View.INVISIBLE);
            }

            markSeenButton.setVisibility( hasPatientInformation ? View.VISIBLE : View.INVISIBLE );
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition returns -1 while the item is being removed or the data is
            // changing, so such clicks are dropped; the listener gets the clicked view so it can
            // tell the buttons apart by id.
            if( clickListener!=null && getAdapterPosition()!=-1 ) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
