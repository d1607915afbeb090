/*
 * Lists the menu items of one hospital component from the local database, showing each item's name
 * and value. Tapping an item opens its value as a link, an email or a phone call. loadLinks needs
 * hospitalComponentId set first, and openLink reads menuItems, so it only works after loadLinks
 * has filled them.
 */
package com.rennotia.practiceunite;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.util.LinkActions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LinkPhoneMenuActivity extends PUListActivity {

    /**
     * Used both to load the component, for the title, and to select its menu items by
     * hospital_component_id.
     */
    int hospitalComponentId;
    List<HospitalComponentMenuItem> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null value shows an error. A value with a URI scheme, such as https: or tel:, opens as a
     * link. A bare email address opens an email. A bare number like 5551234 has no scheme and is
     * dialed directly.
     */
    public void openLink(int position) {
        // position indexes the same list that backs the adapter, so rows and items line up.
        String url = menuItems.get(position).value;
        if (url == null) {
            App.showErrorDialog(LinkPhoneMenuActivity.this, "Could not open the link.");
        } else {
            if (Uri.parse(url).getScheme() != null) {
                LinkActions.openLink(url, LinkPhoneMenuActivity.this);
            } else if (Patterns.EMAIL_ADDRESS.matcher(url).matches()) {
                LinkActions.sendEmail(url, LinkPhoneMenuActivity.this);
            } else {
                CallHelper.placeDirectCall(LinkPhoneMenuActivity.this, url);
            }
        }
    }

    void loadLinks() {
        try {
            HospitalComponent component = getDatabaseHelper().getHospitalComponentDao().queryForId(hospitalComponentId);
            menuItems = getDatabaseHelper().getHospitalComponentMenuItemDao().queryForEq("hospital_component_id", hospitalComponentId);
            setTitle(component.name);
            // Zero height plus a null divider removes row separators.
            getListView().setDividerHeight(0);
            getListView().setDivider(null);
            // The simple_list_item_2 layout is never inflated, because getView below uses
            // link_item_row instead.
            setListAdapter(new LinkMenuAdapter(LinkPhoneMenuActivity.this, android.R.layout.simple_list_item_2, (ArrayList<HospitalComponentMenuItem>) menuItems));
        } catch (SQLException e) {
            App.reportError("LinkPhoneMenuActivity", e, "Unable to show links");
        }
    }

    private class LinkMenuAdapter extends ArrayAdapter<HospitalComponentMenuItem> {

        private Context context;
        private ArrayList<HospitalComponentMenuItem> items;

        LinkMenuAdapter(Context context, int resource, ArrayList<HospitalComponentMenuItem> objects) {
            super(context, resource, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;

            // Inflates only when there is no recycled row to reuse.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.link_item_row, parent, false);
            }

            HospitalComponentMenuItem i = items.get(position);

            // A null item leaves the row's text unbound.
            if (i != null) {
                TextView nameTextView = (TextView) v.findViewById(R.id.link_name_text_view);
                TextView urlTextView = (TextView) v.findViewById(R.id.link_text_view);
                nameTextView.setText(i.name);
                urlTextView.setText(i.value);
            }

            return v;
        }
    }
}
