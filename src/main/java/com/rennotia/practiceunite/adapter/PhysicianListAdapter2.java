/*
 * Fills list rows from a physician cursor, indexes them by last name for fast scrolling, and runs
 * text searches that replace the cursor. newView inflates a row and caches its child views in a
 * PhysicianRowHolder, and bindView reads columns by name into that holder. getFilter builds raw
 * SQL from the search terms and runs it through the ORMLite DAO on the filter thread.
 * publishResults then swaps the new cursor in, which rebuilds the AlphabetIndexer, and closes the
 * old one. The adapter is also the click listener for each row's option button and mood text;
 * bindView stores the physician id and contact type on the button for onClick to read back.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.PhysicianMessageActivity;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A single listener instance serves every row, so onClick tells the two clickable views apart by
 * view id.
 */
public class PhysicianListAdapter2 extends CursorAdapter implements SectionIndexer, View.OnClickListener {

    /**
     * Kept for onClick, which needs it to open a profile and to inflate the mood popup.
     */
    private Context context;
    /**
     * photoOptions are used for physician photos, and placeholderOptions for rows whose
     * contact_type is above 1.
     */
    private DisplayImageOptions photoOptions, placeholderOptions;
    /**
     * Stays null until a non-null cursor arrives; the SectionIndexer methods then fall back to 0
     * or an empty array.
     */
    private AlphabetIndexer indexer;
    private DatabaseHelper databaseHelper = App.getDatabaseHelper();
    private int defaultColor, selectedColor;
    /**
     * Holds physician _id values; bindView checks it with contains, and only while selectionMode
     * is true.
     */
    private List<Integer> selectedIds = new ArrayList<>();
    private boolean selectionMode = false;
    private boolean compactMode = false;
    /**
     * Set when the adapter is created inside PhysicianMessageActivity; it stops the mood popup
     * from opening there.
     */
    private boolean fromHostActivity = false;

    /**
     * Kept as a field so the touch interceptor created in onClick can dismiss the popup that is
     * currently showing.
     */
    private PopupWindow popupWindow;
    private Typeface typeface;


    public PhysicianListAdapter2(Context context, Cursor c, boolean compactMode) {
        // The third argument is false, so the adapter does not auto-requery the cursor.
        super(context, c, false);
        if (context instanceof PhysicianMessageActivity) {
            this.fromHostActivity = true;
        }
        this.context = context;
        this.compactMode = compactMode;
        this.photoOptions = ImageOptions.selfiePlaceholderOptions();
        this.placeholderOptions = ImageOptions.groupPlaceholderOptions();
        // The constructor's cursor never goes through swapCursor, so the indexer has to be built
        // here.
        this.rebuildIndexer(c);
        // The font is loaded from assets once per adapter and reused for every row.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PhysicianRowHolder holder = (PhysicianRowHolder) view.getTag();

        String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
        // Example: last "Smith", first "Ann", degree "MD" gives "Smith, Ann [MD]"; with an empty
        // first name and degree it is just "Smith".
        StringBuilder sb = new StringBuilder(lastName);
        if (firstName != null && !firstName.isEmpty()) {
            sb.append(", ");
            sb.append(firstName);
        }
        String degree = cursor.getString(cursor.getColumnIndex("degree"));
        if (degree != null && !degree.isEmpty()) {
            sb.append(" [");
            sb.append(degree);
            sb.append("]");
        }
        holder.nameView.setText(sb.toString());


        // The zip column is stored encrypted and is decrypted only for display. "Cardiology" plus
        // a zip gives "Cardiology, ZIP: <zip>", a zip alone gives "ZIP: <zip>", and neither hides
        // the detail line.
        String specialty = cursor.getString(cursor.getColumnIndex("specialty"));
        String zipCode = cursor.getString(cursor.getColumnIndex("zip"));
        String detailText = "";
        if (specialty != null && specialty.length() > 0) {
            if (zipCode != null && zipCode.length() > 0) {
                detailText = specialty + ", ZIP: " + AesCrypto.decryptBase64(zipCode);
            } else {
                detailText = "" + specialty;
            }
        } else if (zipCode != null && zipCode.length() > 0) {
            detailText = "ZIP: " + AesCrypto.decryptBase64(zipCode);
        }

        // Rows are recycled, so visibility is set on both branches; otherwise a hidden line from
        // an earlier row would stay hidden.
        if (detailText.length() == 0) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setText(detailText);
            holder.detailView.setVisibility(View.VISIBLE);
        }

        int phyId = cursor.getInt(cursor.getColumnIndex("_id"));
        int contactType = cursor.getInt(cursor.getColumnIndex("contact_type"));

        // Outside selection mode, the background and indicator are not touched.
        if (selectionMode) {
            if (selectedIds.contains(phyId)) {
                holder.selectionIndicator.setVisibility(View.VISIBLE);
                view.setBackgroundColor(selectedColor);
            } else {
                holder.selectionIndicator.setVisibility(View.GONE);
                view.setBackgroundColor(defaultColor);
            }
        }




        String mood = cursor.getString(cursor.getColumnIndex("mood"));
        if (mood != null && !mood.isEmpty()) {
            holder.moodView.setVisibility(View.VISIBLE);
            holder.moodView.setText(mood);
            // The tag is set or cleared to match the text, so a recycled row never carries an old
            // mood.
            holder.moodView.setTag(mood);
        } else {
            holder.moodView.setVisibility(View.GONE);
            holder.moodView.setTag(null);
        }

        // ids are stored on the button so the shared click listener can read them
        holder.optionButton.setTag(R.integer.view_key_phy_id, phyId);
        holder.optionButton.setTag(R.integer.view_key_phy_contact_type, contactType);
        // This repeats the listener set in the holder constructor, so it has no extra effect.
        holder.optionButton.setOnClickListener(this);

        // Rows with contact_type above 1 get no presence status and a fixed drawable loaded with
        // placeholderOptions.
        if (contactType > 1) {
            // no presence status, placeholder image, bold name
            holder.presenceIndicator.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("drawable://2131230998", holder.profileImage, placeholderOptions);

            holder.nameView.setTypeface(typeface, Typeface.BOLD);
        } else {

            // Presence is derived from the status text, the active flag, the covering physician
            // and the do-not-disturb interval; a null result hides the indicator.
            Physician.Presence presence = Physician.presenceFromStatus(
                    cursor.getString(cursor.getColumnIndex("presence")),
                    cursor.getInt(cursor.getColumnIndex("is_active")),
                    cursor.getInt(cursor.getColumnIndex("covering_physician_id")),
                    cursor.getString(cursor.getColumnIndex("dndintervalstart")),
                    cursor.getString(cursor.getColumnIndex("dndintervalend"))
            );

            if (presence != null) {
                holder.presenceIndicator.setImageBitmap(presence.bitmap);
                holder.presenceIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.presenceIndicator.setVisibility(View.GONE);
            }

            // The thumbnail URL combines the row id with the image column.
            String imgUrl = Physician.buildThumbnailUrl(phyId, cursor.getString(cursor.getColumnIndex("image")));
            ImageLoader.getInstance().displayImage(imgUrl, holder.profileImage, photoOptions);

            // The normal style is reset explicitly because a recycled row may still be bold from a
            // contact_type above 1 row.
            holder.nameView.setTypeface(typeface, Typeface.NORMAL);
        }

    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The indexer is rebuilt before super swaps, so section lookups match the new cursor. The
        // old cursor is returned without being closed, and the caller must close it.
        this.rebuildIndexer(newCursor);
        return super.swapCursor(newCursor);
    }

    /**
     * A null cursor leaves the previous indexer in place. The alphabet is a leading space followed
     * by A to Z, which gives 27 sections.
     */
    public void rebuildIndexer(Cursor newCursor) {
        if (newCursor != null) {
            indexer = new AlphabetIndexer(newCursor, newCursor.getColumnIndex("last_name"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            indexer.setCursor(newCursor);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        // The row is inflated against the parent for layout params but is not attached, because
        // the ListView adds it itself.
        view = inflater.inflate(R.layout.physician_list_row, parent, false);

        view.setTag(new PhysicianRowHolder(view));
        return view;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                Cursor cursor = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    List<String> args = new ArrayList<>();
                    if (constraint != null && !constraint.toString().trim().isEmpty()) {
                        // The split is on single spaces, so repeated spaces produce empty terms,
                        // which the length check skips.
                        String[] terms = constraint.toString().split(" ");
                        for (int i = 0, size = terms.length; i < size; i++) {
                            String term = terms[i];
                            if (term.length() != 0) {
                                // The converted pattern fills the seven LIKE placeholders; the zip
                                // placeholder takes the raw term, encrypted.
                                String keyword = CallHelper.toLikePattern(term);
                                sb.append(" ( ").
                                        append("p.last_name LIKE(?) OR ").
                                        append("p.first_name LIKE(?) OR ").
                                        append("p.zip = ? OR ").
                                        append("p.department LIKE(?) OR ").
                                        append("p.specialty LIKE(?) OR ").
                                        append("p.sub_specialty LIKE(?) OR ").
                                        append("p.degree LIKE(?) OR ").
                                        append("p._id IN(SELECT physician_id FROM SpecialInterest WHERE name LIKE(?)) ").
                                        append(")");
                                // one bound argument per placeholder above; zip is stored
                                // encrypted, so it is compared whole with the encrypted term
                                for (int n = 0; n < 8; n++) {
                                    // Index 2 lines up with "p.zip = ?", the third placeholder in
                                    // each group.
                                    args.add(n == 2 ? AesCrypto.encryptBase64(term) : keyword);
                                }
                                if (i < size - 1) {
                                    sb.append(" AND ");
                                }
                            }
                        }
                    } else {
                        sb.append("p.is_active=1");
                    }
                    // Names are sorted case-insensitively by last name, which matches the sorted
                    // order AlphabetIndexer expects for its section lookups.
                    String sql = "SELECT p.* FROM physician p WHERE " + sb.toString() + " ORDER BY p.last_name COLLATE NOCASE";
                    Dao<Physician, Integer> dao = databaseHelper.getPhysicianDao();
                    // The ORMLite results are unwrapped down to the underlying Android Cursor,
                    // which is the type CursorAdapter needs. Ownership of that cursor passes to
                    // the adapter, which closes it on the next swap.
                    cursor = ((AndroidDatabaseResults) dao.queryRaw(sql, dao.getRawRowMapper(), args.toArray(new String[0])).closeableIterator().getRawResults()).getRawCursor();
                } catch (Exception ex) {
                    // On any failure the cursor stays null, so results.values is null and the list
                    // is swapped to no cursor.
                    ex.printStackTrace();
                }
                results.values = cursor;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread. swapCursor does not close what it replaces, so the
                // previous cursor is closed here.
                Cursor oldCursor = swapCursor((Cursor) results.values);
                if (oldCursor != null) {
                    oldCursor.close();
                }
                notifyDataSetChanged();

            }

        };
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.physician_option_button:
                // These tags were written in bindView; the casts unbox the stored Integer values.
                int contact_type = (int) view.getTag(R.integer.view_key_phy_contact_type);
                int phyicianId = (int) view.getTag(R.integer.view_key_phy_id);
                Physician.openParticipantsOrProfile(context, contact_type, phyicianId);
                break;
            case R.id.text3: // mood textview
                TextView textView = (TextView) view;
                // Empty mood text opens nothing.
                if (textView.getText() == null || textView.getText().length() == 0) {
                    return;
                }
                if (this.fromHostActivity) {
                    return;
                }

                LayoutInflater inflater = LayoutInflater.from(context);
                View popupContentView = inflater.inflate(R.layout.popup_text_view, (ViewGroup) view.getRootView(), false);
                TextView popupTextView = (TextView) popupContentView.findViewById(R.id.text_view);
                popupTextView.setText(textView.getText());

                // The popup wraps its content and is not focusable, so the list underneath keeps
                // focus.
                popupWindow = new PopupWindow(popupContentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new ColorDrawable());
                popupWindow.setFocusable(false);
                // Any touch on the popup dismisses it and consumes the event.
                popupWindow.setTouchInterceptor(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        popupWindow.dismiss();

                        return true;
                    }
                });
                // The popup is anchored just below the tapped mood text.
                popupWindow.showAsDropDown(view);

                break;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        // A missing indexer or any exception from it yields position 0, so fast scrolling jumps to
        // the top rather than failing.
        if (indexer != null) {
            try {
                return indexer.getPositionForSection(section);
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (indexer != null) {
            try {
                return indexer.getSectionForPosition(position);
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        if (indexer != null) {
            // Returns the indexer's 27 section labels; with no indexer the array is empty, which
            // means the list has no section headers.
            return indexer.getSections();
        }
        return new Object[0];
    }


    /**
     * Caches a row's child views: text1 is the name, text2 the detail line and text3 the mood.
     */
    class PhysicianRowHolder {
        TextView nameView, detailView, moodView, hospitalNameView;
        ImageView presenceIndicator, profileImage;
        ImageButton optionButton, selectionIndicator;

        public PhysicianRowHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.text1);
            detailView = (TextView) view.findViewById(R.id.text2);
            moodView = (TextView) view.findViewById(R.id.text3);

            hospitalNameView = (TextView) view.findViewById(R.id.hospital_name);
            presenceIndicator = (ImageView) view.findViewById(R.id.physician_presence_indicator);
            selectionIndicator = (ImageButton) view.findViewById(R.id.selection_indicator);
            optionButton = (ImageButton) view.findViewById(R.id.physician_option_button);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);

            // Listeners are attached once per inflated row, not on every bind.
            moodView.setOnClickListener(PhysicianListAdapter2.this);
            optionButton.setOnClickListener(PhysicianListAdapter2.this);

            // This is checked only when a row is inflated, so rows created before selection mode
            // changes keep their option button.
            if (selectionMode) {
                optionButton.setVisibility(View.GONE);
            }
        }
    }

}
