/*
 * A token entry field whose tokens show a physician's name and presence bullet. getViewForObject
 * accepts three kinds of token object: a Physician used as it is, a Cursor row whose _ID is looked
 * up in the physician table, or a JSONObject built into a Physician. When the field loses focus,
 * the library's private clearSelections is called through reflection.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.Physician;
import com.tokenautocomplete.TokenCompleteTextView;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.json.JSONObject;

public class PhysicianTokenTextView extends TokenCompleteTextView<Object> {
    public PhysicianTokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Object physician) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);

        Physician p = null;
        if(physician instanceof Physician) p = (Physician)physician;
        else if(physician instanceof Cursor){
            try {
                Cursor cur = (Cursor)physician;
                int idColumn = cur.getColumnIndex(BaseColumns._ID);
                // If the cursor has no _ID column, -1 is passed as the id.
                p = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId(idColumn >= 0 ? cur.getInt(idColumn) : idColumn);
            }
            catch (SQLException e){ e.printStackTrace(); }
        }
        else if(physician instanceof JSONObject) p = new Physician((JSONObject)physician);

        // check for removed from DB object
        if(p==null){
            // The token view is still returned but hidden, so nothing is shown for a physician
            // that could not be found.
            view.findViewById(R.id.root_view).setVisibility(View.GONE);
            return view;
        }

        // set displayed name
        ((TextView)view.findViewById(R.id.name)).setText(p.toString());

        // display presence indicator bullet
        Bitmap presenceBullet = p.getPresence().bitmap;
        ImageView presenceIndicatorView = (ImageView)view.findViewById(R.id.presenceIndicatorView);
        // The presence bullet is hidden when contact_type is above 1 or when there is no bitmap;
        // otherwise the bitmap is shown.
        if(p.contact_type>1) presenceIndicatorView.setVisibility(GONE);
        else if(presenceBullet==null) presenceIndicatorView.setVisibility(GONE);
        else {
            presenceIndicatorView.setVisibility(VISIBLE);
            presenceIndicatorView.setImageBitmap(presenceBullet);
        }

        return view;
    }

    @Override
    protected Cursor defaultObject(String s) {
        // No object is made from typed text; null is returned for every string.
        return null;
    }

    @Override
    public void onFocusChanged(boolean hasFocus, int direction, Rect prev){
        // Any exception from the superclass focus handling or from the reflective call is printed
        // and swallowed, so a focus change never throws out of this method.
        try {
            super.onFocusChanged(hasFocus, direction, prev);
            if (!hasFocus) {
                // Try to call the private clearSelections
                try {
                    // getSuperclass is taken from the runtime class, which is
                    // TokenCompleteTextView when this class itself is instantiated.
                    Method method = this.getClass().getSuperclass().getDeclaredMethod("clearSelections");
                    method.setAccessible(true);
                    method.invoke(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }

}
