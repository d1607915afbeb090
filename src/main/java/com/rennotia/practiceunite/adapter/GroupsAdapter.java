/*
 * Shows chat groups in an ArrayAdapter, one row per GroupsViewModel with its name, mute icon,
 * member count and members, and creation time. Rows are reused through convertView. Each row's
 * info button carries the group id in its tag, so the one shared onClick can open the group info
 * screen for whichever button was tapped.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rennotia.practiceunite.MucGroupInfoActivity_;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.GroupsViewModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GroupsAdapter extends ArrayAdapter<GroupsViewModel> implements View.OnClickListener {
    private Context context;
    /**
     * The constructor replaces this with the caller's own list object, and getCount follows its
     * size.
     */
    public List<GroupsViewModel> groups = new ArrayList<>();
    /**
     * Display format; for example, month 3, day 5 at 14:07 prints as "3/5 2:07PM", and the US
     * locale keeps the AM/PM text in English.
     */
    private SimpleDateFormat shortDateFormat =
            new SimpleDateFormat("M/d h:mma", Locale.US);
    /**
     * Format that created_at must match to be parsed.
     */
    private SimpleDateFormat longDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private String createdLabel;

    public GroupsAdapter(Context context, int resource, List<GroupsViewModel> items) {
        super(context, resource, items);
        this.context = context;
        this.groups = items;
        // Read once here and used as a String.format pattern that receives the short date.
        createdLabel = context.getString(R.string.group_created_label);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflates a new row only when no reused view is offered.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.activity_list_groups, parent, false);
        }

        GroupsViewModel item = groups.get(position);

        // A null entry leaves the view as it came, so a reused row keeps its old content.
        if (item != null) {
            TextView nameText = (TextView) view.findViewById(R.id.text1);
            TextView countText = (TextView) view.findViewById(R.id.text2);
            TextView dateText = (TextView) view.findViewById(R.id.text3);
            ImageButton infoButton = (ImageButton) view.findViewById(R.id.infoButton);

            nameText.setText(item.name);
            // Only the exact string "1" marks a group as muted; the else branch clears the icon,
            // which a reused row may still show.
            if (item.muted != null && item.muted.equals("1")) {
                nameText.setCompoundDrawablePadding(10);
                nameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_notifications_off_black_18dp, 0, 0, 0);
            } else {
                nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            countText.setText("(" + item.count + ") " + item.members);
            // A created_at that fails to parse blanks the date and does not break the row.
            try {
                Date createdDate = longDateFormat.parse(item.created_at);
                dateText.setText(String.format(createdLabel, shortDateFormat.format(createdDate)));
            } catch (ParseException e) {
                dateText.setText("");
            }
            // The String id is stored as an Integer, which onClick reads back.
            infoButton.setTag(Integer.valueOf(item.id));
            infoButton.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Reads back the tag set in getView, so one listener serves every row.
        Integer groupId = (Integer) v.getTag();
        MucGroupInfoActivity_.intentBuilder(context).groupId(groupId).start();
    }
}
