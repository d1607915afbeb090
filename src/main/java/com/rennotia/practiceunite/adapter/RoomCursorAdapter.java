/*
 * Binds a cursor of rooms to list rows that show the name, optional comments and a status icon,
 * and acts as a section indexer for fast scrolling. The static statuses map turns a bed_status key
 * into a label and an icon. updateIndex walks a cursor to record where each section key first
 * appears. It must run before the SectionIndexer methods, which read the sections and
 * sectionPositions it fills.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.Room;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

public class RoomCursorAdapter extends CursorAdapter implements SectionIndexer {

    /**
     * Maps each section key to its first cursor position, in cursor order; sections holds the same
     * keys sorted.
     */
    HashMap<String, Integer> sectionPositions = new LinkedHashMap<>();
    /**
     * Keys are bed_status values. Insertion order is kept, so iteration yields the statuses in the
     * order listed below.
     */
    public static LinkedHashMap<String,RoomStatus> statuses = new LinkedHashMap<>();
    String[] sections;

    public static class RoomStatus
    {
        public RoomStatus(String label, int iconRes)
        {
            this.label = label;
            this.iconRes = iconRes;
        }

        public String label;
        public int iconRes;
    }

    static
    {
        statuses.put("clean",new RoomStatus("Clean",R.drawable.room_clean));
        statuses.put("dirty",new RoomStatus("Vacated Dirty",R.drawable.room_dirty));
        statuses.put("isolation",new RoomStatus("Vacated Isolation",R.drawable.room_isolation));
        statuses.put("stat",new RoomStatus("Vacated stat",R.drawable.room_stat));
        statuses.put("contaminated",new RoomStatus("Contaminated",R.drawable.room_contaminated));
        statuses.put("in-progress",new RoomStatus("Cleaning in progress",R.drawable.room_inprogress));
        statuses.put("notready",new RoomStatus("Not Ready",R.drawable.room_notready));
        statuses.put("occupied",new RoomStatus("Occupied",R.drawable.room_occupied));
        statuses.put("pending",new RoomStatus("Discharge pending",R.drawable.room_pending));
    }

    public RoomCursorAdapter(Context context, Cursor c) {
        // Passes false so the cursor is not requeried automatically.
        super(context, c, false);
    }

    /**
     * Extracts the room at the given cursor position
     */
    public Room getRoom(int pos)
    {
        // Moves the adapter's own cursor, so the cursor's position changes as a side effect.
        Cursor c = getCursor();
        c.moveToPosition(pos);
        Room room = new Room();
        room.name = c.getString(c.getColumnIndex("name"));
        room.bed_status = c.getString(c.getColumnIndex("bed_status"));
        room.comments = c.getString(c.getColumnIndex("comments"));
        room.id = c.getInt(c.getColumnIndex("_id"));
        return room;
    }

    /**
     * Updates internal indexing for quickScroll
     * @param c - cursor to index
     * @param keyColumn - column to index
     */
    public void updateIndex(Cursor c, String keyColumn)  {
        Log.i("BedsAdapter","Update Index called");
        // A null or empty cursor leaves the previous index unchanged.
        if(c != null && c.moveToFirst()) {
            sectionPositions.clear();

            Log.i("BedsAdapter","Updating index");

            // Record the first position of each section.
            while (!c.isAfterLast()) {
                // Lookup key.
                String section = c.getString(c.getColumnIndex(keyColumn));
                // Room names are grouped by their first three characters, so ICU-12 gives ICU;
                // other columns use the whole value. Keys are uppercased so that case differences
                // share a section.
                if(keyColumn.equals("name"))
                {
                    if(section.length() > 3)
                    {
                        section = section.substring(0,3);
                    }
                }
                section = section.toUpperCase(Locale.US);
                if (!sectionPositions.containsKey(section))   // If the section has not been added before...
                    sectionPositions.put(section, c.getPosition());   // Add the section to the indexer.
                c.moveToNext();
            }
            // Initialize array of section keys.
            Set<String> sectionSet = sectionPositions.keySet();
            ArrayList<String> sectionList = new ArrayList<>(sectionSet);
            // Sections are sorted alphabetically, independent of the cursor order.
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);

            // Invalidating makes the list reload, which picks up the new sections.
            notifyDataSetInvalidated();
        }
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        return inflater.inflate(R.layout.room_row_layout,parent,false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView text1 = (TextView)view.findViewById(R.id.textView1);
        ImageView icon = (ImageView)view.findViewById(R.id.imageView1);
        TextView comments = (TextView)view.findViewById(R.id.textView2);

        String commentText = cursor.getString(cursor.getColumnIndex("comments"));
        if(commentText == null || commentText.length() == 0)
        {
            comments.setVisibility(View.GONE);
        }
        else
        {
            comments.setVisibility(View.VISIBLE);
            comments.setText(commentText);
        }

        String roomId = cursor.getString(cursor.getColumnIndex("name"));

        text1.setText(roomId);
        String bedStatus = cursor.getString(cursor.getColumnIndex("bed_status"));
        RoomStatus status = statuses.get(bedStatus);

        // An unknown or null status shows no icon.
        if(status != null)
        {
            icon.setImageResource(status.iconRes);
        }
        else
        {
            icon.setImageDrawable(null);
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the cursor position where the section at that sorted index begins.
        return sectionPositions.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans from the last section down and returns the first one whose start is at or before
        // position. With A at 0, B at 4 and C at 9, position 6 gives 1. This relies on start
        // positions rising in sorted order, as they do when the cursor is sorted by the key.
        for(int i = sections.length -1; i >= 0; i--)
        {
            if(position>=sectionPositions.get(sections[i]))
            {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }
}
