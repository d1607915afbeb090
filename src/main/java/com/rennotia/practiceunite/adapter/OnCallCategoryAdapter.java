/*
 * Lists on-call categories for a FlexibleAdapter, grouped under title headers. CategoryHeaderItem
 * shows a title. CategoryItem sits under a header and shows the category name with a subtitle
 * built from labbrev and agency_name. CategoryItem can be filtered by name, lname or agency_name.
 * Both item types define equality by id, which the adapter uses to match items when the list
 * changes.
 */
package com.rennotia.practiceunite.adapter;

import android.view.View;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.views.TitleViewHolder;
import com.rennotia.practiceunite.views.TwoLineViewHolder;

import java.util.List;

public class OnCallCategoryAdapter extends eu.davidea.flexibleadapter.FlexibleAdapter<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> {

    public OnCallCategoryAdapter(List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> items) {
        super(items);
    }

    public static class CategoryHeaderItem extends eu.davidea.flexibleadapter.items.AbstractHeaderItem<TitleViewHolder> {

        String title;
        int id;

        public CategoryHeaderItem(String title, int id) {
            this.title = title;
            this.id = id;
            // Headers stay visible and cannot be selected or dragged.
            setHidden(false);
            setSelectable(false);
            setDraggable(false);
        }

        @Override
        public boolean equals(Object o) {
            // Only the id is compared, so two headers with the same id but different titles are
            // equal; hashCode returns the same id to match.
            return o instanceof OnCallCategoryAdapter.CategoryHeaderItem && this.id == ((OnCallCategoryAdapter.CategoryHeaderItem) o).id;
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

    public static class CategoryItem extends eu.davidea.flexibleadapter.items.AbstractSectionableItem<TwoLineViewHolder, CategoryHeaderItem> implements eu.davidea.flexibleadapter.items.IFilterable<String> {

        public OnCallCategory category;
        /**
         * Static, so the format string is read from resources once and then shared by every
         * CategoryItem.
         */
        static private String agencyLabelFormat;

        public CategoryItem(OnCallCategory category, CategoryHeaderItem header) {
            super(header);
            this.category = category;
        }

        private String loadAgencyLabelFormat(eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            String labelFormat = agencyLabelFormat;
            if (labelFormat != null) return labelFormat;

            // This needs the adapter to be attached to a RecyclerView, because the resources come
            // from that view's context.
            labelFormat = adapter.getRecyclerView().getContext().getResources()
                    .getString(R.string.on_call_category_location_agency_text);
            agencyLabelFormat = labelFormat;
            return labelFormat;
        }

        private CharSequence buildLabel(eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            if (category == null) return null;

            /**
             * USE LABBREV and agency_name in the subtitle section
             */
            if (category.labbrev == null || category.labbrev.length() <= 0) {
                // Returns agency_name when labbrev is null or empty, even if agency_name is itself
                // null.
                return category.agency_name;
            } else if (category.agency_name == null || category.agency_name.length() <= 0) {
                return category.labbrev;
            } else {
                // With both values present, labbrev fills the format's first argument and
                // agency_name its second.
                return String.format(loadAgencyLabelFormat(adapter), category.labbrev, category.agency_name);
            }
        }

        /**
         * this method is necessary to determine whether or not one item ( OnCallCategory ) is equal to the other
         */
        @Override
        public boolean equals(Object o) {
            // Items are equal when their categories share an id; the other item's category must
            // not be null.
            return o instanceof OnCallCategoryAdapter.CategoryItem && this.category != null && this.category.id == ((OnCallCategoryAdapter.CategoryItem) o).category.id;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because it hashes the same category id; a null category makes
            // it throw.
            return Integer.valueOf(this.category.id).hashCode();
        }

        @Override
        public boolean filter(String constraint) {
            // Each field is lower-cased and trimmed, but the constraint is used as given, so it
            // only matches when it is already lower case; a hit in any one of the three fields
            // keeps the item.
            return (category.name != null && category.name.toLowerCase().trim().contains(constraint)) ||
                    (category.lname != null && category.lname.toLowerCase().trim().contains(constraint)) ||
                    (category.agency_name != null && category.agency_name.toLowerCase().trim().contains(constraint));
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, TwoLineViewHolder viewHolder, int position, List payloads) {
            viewHolder.titleText.setText(category.name);
            // The subtitle is the labbrev/agency_name label from buildLabel, or null when there is
            // no category.
            viewHolder.setSubtitle(buildLabel(adapter));
        }

        @Override
        public TwoLineViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new TwoLineViewHolder(view, adapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.on_call_category_item;
        }
    }
}
