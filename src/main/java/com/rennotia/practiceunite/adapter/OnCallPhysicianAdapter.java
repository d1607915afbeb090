/*
 * Lists on-call entries for a FlexibleAdapter, grouped under agency headers. PhysicianHeaderItem
 * shows an agency title and is identified by its id. PhysicianItem wraps a ContactInfo and shows
 * its category, time range, agency and location, hiding agency and location when they have no
 * value. Both item types define equality, which the adapter uses to match items when the list
 * changes.
 */
package com.rennotia.practiceunite.adapter;

import android.text.TextUtils;
import android.view.View;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.ContactInfo;
import com.rennotia.practiceunite.views.OnCallViewHolder;
import com.rennotia.practiceunite.views.TitleViewHolder;

import java.util.List;

public class OnCallPhysicianAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> {

    public OnCallPhysicianAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items) {
        super(items);
    }

    public static class PhysicianHeaderItem extends eu.davidea.flexibleadapter.items.AbstractHeaderItem<TitleViewHolder> {

        String title;
        int id;

        /**
         * The agency string passed in becomes the header title.
         */
        public PhysicianHeaderItem(String agency, int id) {
            title = agency;
            this.id = id;
            // Headers stay visible and cannot be selected or dragged.
            setHidden(false);
            setSelectable(false);
            setDraggable(false);
        }

        @Override
        public boolean equals(Object o) {
            // Only the id is compared, so headers with equal ids count as the same header whatever
            // their titles; hashCode returns that id.
            return o instanceof OnCallPhysicianAdapter.PhysicianHeaderItem && this.id == ((OnCallPhysicianAdapter.PhysicianHeaderItem) o).id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, TitleViewHolder viewHolder, int position, List payloads) {
            viewHolder.titleView.setText(title);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.recycler_header_item;
        }

        @Override
        public TitleViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new TitleViewHolder(view, adapter, true);
        }
    }

    /**
     * Row that shows one on-call entry's category, time range, agency and location under its header.
     */
    public static class PhysicianItem extends eu.davidea.flexibleadapter.items.AbstractSectionableItem<OnCallViewHolder, OnCallPhysicianAdapter.PhysicianHeaderItem> {

        public ContactInfo physician;

        public PhysicianItem(ContactInfo physician, OnCallPhysicianAdapter.PhysicianHeaderItem header) {
            super(header);
            this.physician = physician;
        }

        /**
         * two items are equal when their entries have the same name
         */
        @Override
        public boolean equals(Object o) {
            // This item's physician must not be null, and the other item's physician and both
            // names must be set; names are compared case-sensitively.
            return o instanceof OnCallPhysicianAdapter.PhysicianItem && this.physician != null && this.physician.name.equals(
                    ((OnCallPhysicianAdapter.PhysicianItem) o).physician.name);
        }

        @Override
        public int hashCode() {
            // Needs a non-null physician with a non-null name.
            return physician.name.hashCode();
        }

        /**
         * Category and time range are always set; a null value shows as empty text.
         */
        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, OnCallViewHolder viewHolder, int position, List payloads) {
            // set category text
            viewHolder.categoryText.setText(physician.category);
            // set time range text
            viewHolder.shiftTimeText.setText(physician.timeRange);

            // An agency name that is null, empty or the literal text "null" counts as missing and
            // hides the line; e.g. "null" hides it, and "ICU" shows it.
            if (physician.agencyName != null && !physician.agencyName.equals("null") && !TextUtils.isEmpty(physician.agencyName)) {
                viewHolder.departmentText.setText(physician.agencyName);
                viewHolder.departmentText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.departmentText.setVisibility(View.GONE);
            }
            // The location follows the same rule as the agency: null, empty or "null" hides it.
            if (physician.locationName != null && !physician.locationName.equals("null") && !TextUtils.isEmpty(physician.locationName)) {
                viewHolder.locationText.setText(physician.locationName);
                viewHolder.locationText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.locationText.setVisibility(View.GONE);
            }
        }

        @Override
        public OnCallViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new OnCallViewHolder(view, adapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.my_on_call_list_item;
        }
    }
}
