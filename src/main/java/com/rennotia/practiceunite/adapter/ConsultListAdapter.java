/*
 * Shows consults in a FlexibleAdapter list grouped under section headers. ConsultHeaderItem draws
 * a title row, and ConsultItem draws one consult tied to its header through the
 * AbstractSectionableItem constructor. Each item supplies its own layout and view holder, and
 * bindViewHolder fills the row from the Consult fields. The row depends on direction: when the
 * signed-in user is the receiver, it names the sender and marks consults whose receipt is not yet
 * confirmed; otherwise it names the receiver and can flag the consult as pending. Comments and
 * accepted status come from a JSON string in consult.options.
 */
package com.rennotia.practiceunite.adapter;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.views.ConsultViewHolder;
import com.rennotia.practiceunite.views.TitleViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ConsultListAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> {

    /**
     * The values list is passed straight to FlexibleAdapter, which holds the rows to show.
     */
    public ConsultListAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> values) {
        super(values);
    }

    public static class ConsultHeaderItem extends eu.davidea.flexibleadapter.items.AbstractHeaderItem<TitleViewHolder> {
        String title;
        int headerId;

        public ConsultHeaderItem(String title, int headerId) {
            this.title = title;
            this.headerId = headerId;
            // Headers start shown and are marked as not selectable.
            setHidden(false);
            setSelectable(false);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.consult_recycler_header_item;
        }

        @Override
        public boolean equals(Object object) {
            // Two headers are equal when their headerId matches, whatever their titles, and
            // hashCode returns that same id so both agree; for example ("Inbox", 1) and ("Sent",
            // 1) count as one header.
            return (object instanceof ConsultHeaderItem) && headerId == (((ConsultHeaderItem) object).headerId);
        }

        @Override
        public int hashCode() {
            return headerId;
        }

        @Override
        public TitleViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new TitleViewHolder(view, adapter, true);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, TitleViewHolder holder, int position, List payloads) {
            holder.titleView.setText(title);
        }
    }

    public static class ConsultItem extends eu.davidea.flexibleadapter.items.AbstractSectionableItem<ConsultViewHolder, ConsultHeaderItem> {
        public Consult consult;
        /**
         * One formatter is shared by every item and fixed to the US locale so output does not
         * change with device settings; H is unpadded, so 9:07 prints as "9:07" and not "09:07".
         */
        private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd H:mm", Locale.US);
        /**
         * When true, accepted_status from options is added below the comments; the two-argument
         * constructor leaves it true.
         */
        boolean showStatus = true;

        public ConsultItem(Consult consult, ConsultHeaderItem header) {
            super(header);
            this.consult = consult;
        }

        public ConsultItem(Consult consult, ConsultHeaderItem header, boolean showStatus) {
            super(header);
            this.consult = consult;
            this.showStatus = showStatus;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.activity_consult_item_new;
        }

        @Override
        public boolean equals(Object object) {
            // Items match by consult id; an item whose own consult is null never equals another
            // item.
            return object instanceof ConsultItem
                    && consult != null && consult.id == ((ConsultItem) object).consult.id;
        }

        @Override
        public int hashCode() {
            // Every id of zero or less hashes to 0, and a positive id hashes to itself, since
            // Integer.hashCode returns the int value.
            return consult.id > 0 ? Integer.valueOf(consult.id).hashCode() : 0;
        }

        @Override
        public ConsultViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new ConsultViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, ConsultViewHolder holder, int position, List payloads) {
            // The viewer's user id decides which side of the consult the row describes.
            int currentUserId = App.getUserId(holder.fromText.getContext());
            // Starts as the creation time; later steps may add PENDING or replace the shown text
            // with the accepted time.
            String dateString = sdf.format(consult.created_at);

            // A null receiver falls through to the outgoing branch below.
            if (consult.receiver != null && consult.receiver.id == currentUserId) {
                String fromString = consult.sender == null ? "From: " + "Unknown"
                        : "From: " + consult.sender.toString();
                holder.fromText.setText(fromString);
                // Incoming consults that are not yet confirmed are raised and highlighted
                if (consult.receipt_confirmed_at == null) {
                    holder.unreadIndicator.setVisibility(View.VISIBLE);
                    // setElevation exists only from API 21, so older devices get only the
                    // background change.
                    if (Build.VERSION.SDK_INT >= 21) {
                        holder.rootLayout.setElevation(5);
                    }
                    holder.rootLayout.setBackgroundColor(
                            ContextCompat.getColor(holder.rootLayout.getContext(), R.color.white));
                } else {
                    holder.unreadIndicator.setVisibility(View.INVISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        holder.rootLayout.setElevation(0);
                    }
                    holder.rootLayout.setBackgroundColor(
                            ContextCompat.getColor(holder.rootLayout.getContext(), R.color.grey_50));
                }
            } else {
                // Outgoing rows show the addressee and never show the unread mark.
                String toString = consult.receiver == null ? "To: " + "Unknown"
                        : "To: " + consult.receiver.toString();
                holder.fromText.setText(toString);
                holder.unreadIndicator.setVisibility(View.INVISIBLE);
                // The comparison ignores case, so "Pending" also gives text such as "9:07
                // PENDING".
                if (consult.status != null && consult.status.equalsIgnoreCase("pending")) {
                    dateString += " PENDING";
                }
            }
            holder.dateText.setText(dateString);
            holder.statIndicator.setVisibility(consult.stat ? View.VISIBLE : View.GONE);

            String consultOptions = consult.options;
            // Null or empty options hide the comments line without any parsing.
            if (!TextUtils.isEmpty(consultOptions)) {
                try {
                    JSONObject options = new JSONObject(consultOptions);
                    String commentString = options.optString("comments", "");

                    if (showStatus) {
                        String statusString = options.optString("accepted_status", "");
                        // The status is added on a new line only when both strings are non-empty;
                        // a status with no comment is not shown, because commentString stays empty
                        // and the line is hidden.
                        if (commentString.length() > 0 && statusString.length() > 0) {
                            commentString += "\n";
                            commentString += statusString;
                        }
                    }

                    // The null default lets a missing key skip this block through
                    // TextUtils.isEmpty.
                    String acceptedTime = options.optString("accepted_time", null);
                    if (!TextUtils.isEmpty(acceptedTime) && "accepted".equalsIgnoreCase(consult.status)) {
                        try {
                            // accepted_time is parsed as UTC with 1–24 hours (kk), then printed by
                            // the shared sdf in the device zone; "... 14:30:00" UTC shows as 16:30
                            // on a UTC+2 device.
                            SimpleDateFormat showFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.US);
                            showFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date acceptedDate = showFormat.parse(acceptedTime);
                            String resultAcceptedTime = sdf.format(acceptedDate);
                            // This overwrites the date set above, so an accepted consult shows its
                            // accepted time; if parsing fails, the created date stays.
                            holder.dateText.setText(resultAcceptedTime + " ACCEPTED");
                        } catch (Exception e) {
                        }
                    }
                    if (commentString.length() > 0) {
                        holder.commentsText.setText(commentString);
                        holder.commentsText.setVisibility(View.VISIBLE);
                    } else {
                        holder.commentsText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // Malformed JSON only hides the comments; the date line is already set, and
                    // the patient line below is still filled.
                    e.printStackTrace();
                    holder.commentsText.setVisibility(View.GONE);
                }
            } else {
                holder.commentsText.setVisibility(View.GONE);
            }
            // Patient names are stored encoded and passed through AesCrypto.decryptBase64 before
            // display, giving "[Pt] Last, First".
            holder.patientText.setText("[Pt] " + AesCrypto.decryptBase64(consult.patient_last_name) + ", "
                    + AesCrypto.decryptBase64(consult.patient_first_name));
        }
    }
}
