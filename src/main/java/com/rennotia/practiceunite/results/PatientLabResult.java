package com.rennotia.practiceunite.results;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.util.LinkActions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import androidx.core.content.ContextCompat;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;

/**
 * One patient's group of lab result rows. Equality and hash use patientId alone, so patientId must
 * be non-null for both.
 */
public class PatientLabResult extends AbstractFlexibleItem<PatientResultViewHolder> implements Serializable, IFilterable<String> {
     /**
      * Shared SimpleDateFormat instances are not thread-safe, so use them from one thread only;
      * e.g. "3/5 2:30PM" and "Mar 05, 1980".
      */
     private static final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d h:mma", Locale.US);
    private static final SimpleDateFormat dobFormat = new SimpleDateFormat("MMM dd',' yyyy",Locale.US);

    /**
     * Colors are resolved once at class load, so the app context must exist by then.
     */
    private static final int redColor = ContextCompat.getColor(App.getAppContext(),R.color.red);

    private static final int greyColor = ContextCompat.getColor(App.getAppContext(),R.color.grey_400);

    private final String patientName;

    public Date dob;
    public String patientId;
    public String location;

    public List<JSONObject> rows = new ArrayList<>();
    public Date resultDate = null;

    List<Integer> rowIds = new ArrayList<>();

    public int unreadCount = 0;

    public PatientLabResult(String patientName, String patientId) {
        this.patientName = patientName;
        this.patientId = patientId;
    }


    @Override
    public boolean equals(Object o) {
        return (o instanceof PatientLabResult) && this.patientId.equals(
                ((PatientLabResult) o).patientId);
    }

    @Override
    public int hashCode() {
        return patientId.hashCode();
    }

    @Override
    public boolean filter(String constraint) {

        // Only the fields are lowercased, so the constraint must already be lowercase to match.
        if (patientName != null && patientName.toLowerCase().contains(constraint))
            return true;

        if (patientId != null && patientId.toLowerCase().contains(constraint))
            return true;

        return false;
    }

    public void addRow(JSONObject row) {
        rows.add(row);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.patient_results_row;
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, PatientResultViewHolder holder, int position, List payloads) {

        // Badge shows unread over total rows, e.g. 2 unread of 5 gives "2/5".
        String txt = unreadCount + "/" + rows.size();

        // A failed tint is ignored so the text is still set.
        try {

            if (unreadCount > 0)
                holder.badgeText.getBackground().setColorFilter(redColor, PorterDuff.Mode.SRC_ATOP);
            else
                holder.badgeText.getBackground().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ignored) {
        }

        holder.badgeText.setText(txt);

        // resultDate must be set before binding. Without a patientId the text starts with a space.
        String idDate = (patientId != null ? "[" + patientId + "]" : "") + " " + dateFormat.format(resultDate);
        holder.dateText.setText(idDate);
        holder.nameText.setText(patientName);

    }

    @Override
    public PatientResultViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new PatientResultViewHolder(view, adapter);
    }


     /**
      * Adds a line only for non-empty fields; the DOB line has no trailing newline.
      */
     String buildDetailsText() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(patientName)) {
            builder.append("Name: ");
            builder.append(patientName);
            builder.append("\n");
        }

        if (!TextUtils.isEmpty(patientId)) {
            builder.append("ID: ");
            builder.append(patientId);
            builder.append("\n");
        }

        if (!TextUtils.isEmpty(location)) {
            builder.append("Loc: ");
            builder.append(location);
            builder.append("\n");
        }
        if (dob != null) {
            Calendar dobCal = Calendar.getInstance();
            dobCal.setTime(dob);
            builder.append("DOB: ");
            builder.append(dobFormat.format(dob));
            builder.append(" [");
            // Calendar.MONTH is zero-based (0 is January) and is passed on as is.
            builder.append(LinkActions.calculateAge(dobCal.get(Calendar.YEAR),dobCal.get(Calendar.MONTH),dobCal.get(Calendar.DATE)));
            builder.append("]");
        }
        return builder.toString();
    }

    public void addRowId(int id) {
        rowIds.add(id);
    }
}
