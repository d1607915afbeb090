package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PrivateMessageItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the recent conversations list: one row per one-to-one, group or patient thread, each
 * showing the latest message of that thread. Taps are handled by the fragment's touch listener.
 */
public class RecentContactsAdapter extends RecyclerView.Adapter<ListRowViewHolder> {
    private final Context context;
    private List<PrivateMessageItem> contacts;

    public RecentContactsAdapter(Context context, List<PrivateMessageItem> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public List<PrivateMessageItem> getContacts() {
        return contacts;
    }

    /**
     * Replaces the rows; the caller notifies the change.
     */
    public void setContacts(List<PrivateMessageItem> contacts) {
        this.contacts = contacts;
    }

    /**
     * Empties the list; the caller notifies the change.
     */
    public void clear() {
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        contacts.clear();
    }

    /**
     * Drops the row at position at once, while a reload is on its way. The row is removed only if
     * it still belongs to id (its recipient id or its group id), so a list that changed in the
     * meantime loses no other row.
     */
    public void removeContact(int position, int id) {
        if (contacts == null || position < 0 || position >= contacts.size()) {
            return;
        }
        PrivateMessageItem item = contacts.get(position);
        if (item.getRecipientId() == id || item.message.physician_group_id == id) {
            contacts.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public ListRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.recent_contacts_list_item, parent, false);
        return new ListRowViewHolder(view);
    }

    /**
     * Group rows show the group name, patient rows the patient's name and one-to-one rows the
     * other physician with a presence dot. The second line is the latest message, the third the
     * sender of it in group and patient threads, and the badge the unread count.
     */
    @Override
    public void onBindViewHolder(ListRowViewHolder holder, int position) {
        PrivateMessageItem item = contacts.get(position);

        if (item.isGroupMessage()) {
            holder.setPrimaryText(item.message.getPhysicianGroup() != null ? item.message.getPhysicianGroup().name : "");
            holder.hidePresence();
        } else if (item.isPatientMessage()) {
            holder.setPrimaryText(item.message.getPatient() != null ? item.getName() : "");
            holder.hidePresence();
        } else {
            Physician counterpart = item.getCounterpart();
            holder.setPrimaryText(counterpart != null ? counterpart.toString() : "");
            holder.setPresence(item.getCounterpartData());
        }

        holder.secondaryText.setText(item.getText());
        if (item.isGroupMessage() || item.isPatientMessage()) {
            holder.tertiaryText.setVisibility(View.VISIBLE);
            holder.tertiaryText.setText(item.getSenderName());
        } else {
            holder.tertiaryText.setVisibility(View.GONE);
        }

        holder.setBadgeCount(item.getTimeValue());
        holder.setMuted(item.isMuted());

        if (item.message.created_at != null) {
            holder.getDateView().setText(DateUtils.getRelativeTimeSpanString(item.message.created_at.getTime()));
        } else {
            holder.getDateView().setText("");
        }

        ImageLoader.getInstance().displayImage(item.getAvatarUrl(), holder.getAvatarView(), ImageOptions.selfiePlaceholderOptions());
    }

    @Override
    public int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }
}
