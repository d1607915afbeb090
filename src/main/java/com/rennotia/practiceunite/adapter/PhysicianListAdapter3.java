/*
 * Supplies a FlexibleAdapter list with physician rows and a trailing loading row. The adapter
 * keeps per-row UI state in three sparse boolean arrays. Mood and location expansion are keyed by
 * adapter position, and selection is keyed by physician id. The item binder reads these arrays,
 * and the row holder's click handler writes them and then calls notifyItemChanged to force a
 * rebind. In selection mode, taps toggle ids and report to the SelectionListener; otherwise taps
 * open a profile or start a consult, referral or PM flow depending on listType and
 * openProfileOnClick. LoadingItem shows a spinner or an end message, chosen from its load state,
 * the adapter's endless-scroll flag and bind payloads.
 */
package com.rennotia.practiceunite.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.image.ImageOptions;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.AgencyLocation;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianViewModel;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Physician list adapter
 */

public class PhysicianListAdapter3 extends eu.davidea.flexibleadapter.FlexibleAdapter<PhysicianListAdapter3.BaseItem> {

    /**
     * Keyed by adapter position, not physician id; true means the mood text is shown in full. Only
     * a mood tap sets it, and nothing in this class clears it.
     */
    private SparseBooleanArray expandedMoodIds = new SparseBooleanArray();
    /**
     * Keyed by adapter position; each tap on the more button or on info_text_3 flips the entry,
     * and bindViewHolder reads it to show or hide the location lines.
     */
    private SparseBooleanArray expandedLocationIds = new SparseBooleanArray();
    /**
     * Keyed by physician id; a key's presence means selected. Value true marks ids given through
     * the constructor or setSelectedIds, and false marks ids added by taps, which the mood-text
     * tap treats differently.
     */
    private SparseBooleanArray selectedIds = new SparseBooleanArray();
    /**
     * Only the listener constructor sets this to true, and nothing resets it. The holder
     * constructor also reads it, so it must be fixed before any view holder is created.
     */
    private boolean selectionMode = false;
    private PhysicianListAdapter3.SelectionListener selectionListener;
    /**
     * One of the TYPE codes. The default leads non-selection row taps to startPm.
     */
    private int listType = TYPE.MY_PHYSICIANS;
    /**
     * When true, row and mood taps open the participants or profile screen instead of the flow
     * chosen by listType.
     */
    private boolean openProfileOnClick = false;

    public PhysicianListAdapter3(List<PhysicianListAdapter3.BaseItem> data) {
        super(data);
    }

    public PhysicianListAdapter3(List<BaseItem> data, int listType, boolean openProfileOnClick) {
        super(data);
        this.listType = listType;
        this.openProfileOnClick = openProfileOnClick;
    }

    public void setOpenProfileOnClick(boolean openProfileOnClick) {
        this.openProfileOnClick = openProfileOnClick;
    }

    /**
     * Selection-mode constructor; throws IllegalArgumentException for a null listener. Null or
     * empty selectedIds starts with nothing selected, and duplicate ids just overwrite the same
     * key with true.
     */
    public PhysicianListAdapter3(List<BaseItem> data, List<Integer> selectedIds, SelectionListener listener) {
        super(data);
        if(listener == null) throw new IllegalArgumentException("Selection callback can not be null");
        if(selectedIds != null && selectedIds.size() > 0){
            for(Integer id : selectedIds) this.selectedIds.put(id, true);
        }
        this.selectionMode = true;
        this.selectionListener = listener;
    }

    /**
     * Replaces the whole selection with the given ids, stored as true. No notify call is made
     * here, so rows already bound show their old highlight until they are rebound.
     */
    public void setSelectedIds(List<Integer> selectedIds) {
        this.selectedIds.clear();
        if(selectedIds != null && selectedIds.size() > 0){
            for(Integer id : selectedIds) this.selectedIds.put(id, true);
        }
    }

    /**
     * Letter for the fast-scroll bubble. It returns "#" for loading rows or a missing or empty
     * last name; otherwise it returns the first letter of the last name, uppercased, so "smith"
     * gives "S".
     */
    @Override
    public String onCreateBubbleText(int position) {
        PhysicianListAdapter3.BaseItem baseItem = getItem(position);
        if(baseItem == null || !(baseItem instanceof PhysicianItem)) return "#";
        PhysicianItem item = (PhysicianItem) baseItem;
        if(item.physician == null || item.physician.last_name == null || item.physician.last_name.length() <= 0){
            return "#";
        }
        return item.physician.last_name.substring(0, 1).toUpperCase();
    }

    /**
     * Maps the search dialog mode to a TYPE code, and any mode other than REFERRAL or CONSULT
     * falls back to MY_PHYSICIANS. Only click handling reads listType, so the change applies to
     * the next tap without a rebind.
     */
    public void setListType(PhysicianSearchDialog.SearchMode searchMode){
        switch (searchMode){
            case REFERRAL:
                listType = TYPE.REFERRAL;
                break;
            case CONSULT:
                listType = TYPE.CONSULT;
                break;
            default:
                listType = TYPE.MY_PHYSICIANS;
        }
    }

    private boolean isSelectionMode(){
        return selectionMode;
    }

    public interface SelectionListener {
        void onPhysicianSelected(Physician physician);
    }

    /**
     * Integer codes stored in listType and compared in the holder's onClick.
     */
    private class TYPE {
        public static final int MY_PHYSICIANS = 1;
        public static final int CONSULT = 2;
        public static final int REFERRAL = 3;
    }

    /**
     * Common base so one adapter can hold both physician rows and the loading row; each subclass
     * overrides this placeholder layout id of 0.
     */
    public static abstract class BaseItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<BaseItem.BaseItemHolder>{

        abstract class BaseItemHolder extends eu.davidea.viewholders.FlexibleViewHolder {

            public BaseItemHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(itemView, adapter);
            }
        }

        @Override
        public int getLayoutRes() {
            return 0;
        }
    }

    /**
     * Equality and hash use only physician.id. Two items for the same physician with different
     * distance or location values therefore count as equal, and both sides need a non-null
     * physician.
     */
    public static class PhysicianItem extends BaseItem {
        private Physician physician;

        private String distanceText;
        private String locationId;

        public PhysicianItem(Physician physician) {
            this.physician = physician;
            // These options are static, so every item shares them, and each construction reassigns
            // them.
            photoOptions = ImageOptions.selfiePlaceholderOptions();
            placeholderOptions = ImageOptions.groupPlaceholderOptions();
        }

        /**
         * A non-empty distanceText switches the row to the distance layout. There, locationId
         * chooses a stored AgencyLocation address instead of the physician's own address.
         */
        public PhysicianItem(Physician physician, String distanceText, String locationId) {
            this.physician = physician;
            photoOptions = ImageOptions.selfiePlaceholderOptions();
            placeholderOptions = ImageOptions.groupPlaceholderOptions();
            this.distanceText = distanceText;
            this.locationId = locationId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PhysicianItem
                    && ((PhysicianItem) o).physician.id == physician.id;
        }

        @Override
        public int hashCode() {
            return physician.id;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.physician_location_layout;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, BaseItemHolder holder, int position, List payloads) {
            PhysicianItemHolder mHolder = (PhysicianItemHolder) holder;
            mHolder.nameText.setText(physician.toString());

            // A contact_type above 1 is drawn as a group: no presence icon, the group placeholder
            // image and a bold name. Other rows get the presence bitmap, a thumbnail and a normal
            // name.
            if (physician.contact_type > 1) {
                mHolder.presenceIndicator.setImageBitmap(null);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_group_placeholder,
                        mHolder.profileImage, placeholderOptions);
                mHolder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                mHolder.presenceIndicator.setImageBitmap(physician.getPresence().bitmap);
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(physician.getThumbImageUrl(), mHolder.profileImage, photoOptions);
                mHolder.nameText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            // Looked up by position, so an expanded state belongs to the list slot rather than to
            // the physician shown in it.
            final boolean expanded = ((PhysicianListAdapter3) adapter).expandedMoodIds.get(position);

            String mood = physician.mood;
            if (TextUtils.isEmpty(mood)) {
                mHolder.moodText.setVisibility(View.GONE);
            } else {
                mHolder.moodText.setVisibility(View.VISIBLE);
                mHolder.moodText.setText(mood);
                // Collapsed mood text is limited to one ellipsized line, and isEllipsized in
                // onClick relies on this to decide whether a tap should expand it first.
                if (expanded) {
                    mHolder.moodText.setMaxLines(Integer.MAX_VALUE);
                    mHolder.moodText.setEllipsize(null);
                } else {
                    mHolder.moodText.setMaxLines(1);
                    mHolder.moodText.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
            String departmentAndSpecialtyName = physician.getDepartmentAndSpecialty();
            String agencyName = physician.getAgency();
            if (!TextUtils.isEmpty(departmentAndSpecialtyName)) {
                mHolder.infoText1.setText(departmentAndSpecialtyName);
                mHolder.infoText1.setVisibility(View.VISIBLE);
            } else {
                mHolder.infoText1.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(agencyName)) {
                mHolder.infoText2.setText(agencyName);
                mHolder.infoText2.setVisibility(View.VISIBLE);
            } else {
                mHolder.infoText2.setVisibility(View.GONE);
            }
            // Without a distance, the third section is an expandable list of agency locations.
            // With a distance, it shows the distance and one address and hides the more button.
            if (TextUtils.isEmpty(distanceText)) {
                int locationCount = physician.getAgencyLocationCount();
                // Zero locations hides the whole container, more button included. Three locations,
                // collapsed, show the label "+ Show Locations (3)".
                if (locationCount > 0) {
                    mHolder.infoText3Container.setVisibility(View.VISIBLE);

                    mHolder.moreButton.setVisibility(View.VISIBLE);
                    final boolean locationMode = ((PhysicianListAdapter3) adapter).expandedLocationIds.get(position);
                    if (locationMode) {
                        mHolder.infoText3.setText(TextUtils.join("\n", physician.getAgencyLocationLines()));
                        mHolder.infoText3Separator.setVisibility(View.VISIBLE);
                        mHolder.infoText3.setVisibility(View.VISIBLE);
                        mHolder.moreButton.setText("- Hide");
                    } else {
                        mHolder.moreButton.setText("+ Show Locations (" + locationCount + ")");
                        mHolder.infoText3.setVisibility(View.GONE);
                        mHolder.infoText3Separator.setVisibility(View.GONE);
                    }
                } else {
                    mHolder.infoText3Container.setVisibility(View.GONE);
                }
                mHolder.distanceText.setVisibility(View.GONE);
                mHolder.nearestText.setVisibility(View.GONE);
            } else {
                mHolder.infoText3Container.setVisibility(View.VISIBLE);
                mHolder.distanceText.setVisibility(View.VISIBLE);
                mHolder.nearestText.setVisibility(View.VISIBLE);
                mHolder.infoText3.setVisibility(View.GONE);
                mHolder.moreButton.setVisibility(View.GONE);
                mHolder.infoText3Separator.setVisibility(View.GONE);
                mHolder.distanceText.setText(distanceText);

                List<String> addressParts = new ArrayList<>();
                // An empty locationId or the literal text "null" falls back to the physician's own
                // office address, whose fields go through AesCrypto.decryptBase64. Location-table
                // fields are used as stored. Null parts are skipped, so a missing city gives
                // "street, zip".
                if(TextUtils.isEmpty(locationId) || locationId.equalsIgnoreCase("null")){
                    String streetAddress = physician.office_address_line1;
                    String city = physician.city;
                    String zip = physician.zip;
                    if (streetAddress != null) {
                        addressParts.add(AesCrypto.decryptBase64(streetAddress));
                    }
                    if (city != null) {
                        addressParts.add(AesCrypto.decryptBase64(city));
                    }
                    if (zip != null) {
                        addressParts.add(AesCrypto.decryptBase64(zip));
                    }
                }else {
                    // Any exception here is printed and dropped, whether from a non-numeric id,
                    // the lookup or a field read on its result. The address text then holds
                    // whatever parts were added before the failure, possibly none.
                    try {
                        AgencyLocation agencyLocation = (AgencyLocation) App.getDatabaseHelper().getAgencyLocationDao()
                                .queryForId(Integer.parseInt(locationId));
                        String streetAddress = agencyLocation.office_address_line1;
                        String city = agencyLocation.city;
                        String state = agencyLocation.state;
                        String zip = agencyLocation.zip;
                        if (streetAddress != null) {
                            addressParts.add(streetAddress);
                        }
                        if (city != null) {
                            addressParts.add(city);
                        }
                        if (state != null) {
                            addressParts.add(state);
                        }
                        if (zip != null) {
                            addressParts.add(zip);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                mHolder.nearestText.setText(TextUtils.join(", ", addressParts));
            }

            // Highlighting is only touched in selection mode; outside it, the background is left
            // as the layout set it.
            PhysicianListAdapter3 mAdapter = (PhysicianListAdapter3) adapter;
            if (mAdapter.isSelectionMode()) {
                // indexOfKey counts a key as selected whether its value is true or false.
                boolean contains = mAdapter.selectedIds.indexOfKey(physician.id) >= 0;
                if (contains) {
                    // For the current user's own row, a selected state sets neither the indicator
                    // nor the grey background.
                    if(!physician.isCurrentUser(mHolder.itemView.getContext())){
                        mHolder.selectionIndicator.setVisibility(View.VISIBLE);
                        Drawable foreGround = eu.davidea.flexibleadapter.utils.DrawableUtils.getColorDrawable(androidx.core.content.ContextCompat.getColor(mHolder.itemView.getContext(), R.color.grey_300));
                        eu.davidea.flexibleadapter.utils.DrawableUtils.setBackgroundCompat(mHolder.itemView, foreGround);
                    }
                } else {
                    mHolder.selectionIndicator.setVisibility(View.GONE);
                    // Unselected rows hide the indicator and get a selectable white drawable with
                    // a light-grey stroke. The value from getColorControlHighlight is passed as
                    // its third argument.
                    int selectedSurfaceColor = Color.WHITE;
                    int selectedStrokeColor = Color.parseColor("#dddddd");
                    int selectedStrokeWidth = eu.davidea.flexibleadapter.utils.DrawableUtils.getColorControlHighlight(mHolder.itemView.getContext());
                    Drawable foreGround = eu.davidea.flexibleadapter.utils.DrawableUtils.getSelectableBackgroundCompat(selectedSurfaceColor, selectedStrokeColor, selectedStrokeWidth);
                    eu.davidea.flexibleadapter.utils.DrawableUtils.setBackgroundCompat(mHolder.itemView, foreGround);
                }
            }
        }

        @Override
        public PhysicianItemHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new PhysicianItemHolder(view, adapter);
        }

        private static com.nostra13.universalimageloader.core.DisplayImageOptions photoOptions;
        private static com.nostra13.universalimageloader.core.DisplayImageOptions placeholderOptions;

        class PhysicianItemHolder extends BaseItemHolder {

            private final TextView nameText;
            private final TextView moodText;
            private final TextView infoText1;
            private final TextView infoText2;
            private final TextView infoText3;
            private final TextView moreButton;
            private final ViewGroup infoText3Container;
            private final View infoText3Separator;
            private final TextView nearestText;
            private final TextView distanceText;
            private final ImageView presenceIndicator;
            private final ImageButton selectionIndicator;
            private final ImageButton optionButton;
            private final ImageView profileImage;


            /**
             * Registers this holder as click listener on the root layout, the more button and the
             * mood text. onClick tells them apart by view id.
             */
            PhysicianItemHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(itemView, adapter);

                nameText = itemView.findViewById(R.id.text1);
                moodText = itemView.findViewById(R.id.mood_text);
                infoText1 = itemView.findViewById(R.id.info_text_1);
                infoText2 = itemView.findViewById(R.id.info_text_2);
                infoText3 = itemView.findViewById(R.id.info_text_3);
                moreButton = itemView.findViewById(R.id.more_button);
                infoText3Container = itemView.findViewById(R.id.info_text3_container);
                infoText3Separator = itemView.findViewById(R.id.info_text3_seperator);
                nearestText = itemView.findViewById(R.id.info_text3_nearest);
                distanceText = itemView.findViewById(R.id.info_distance);

                itemView.findViewById(R.id.root_layout).setOnClickListener(this);
                moreButton.setOnClickListener(this);
                moodText.setOnClickListener(this);

                // Posting to the parent defers the work until after layout, so getHitRect returns
                // real bounds. The hit area grows by 4 pixels above and below, and it replaces any
                // touch delegate the parent already had.
                final View parent = (View) moreButton.getParent();  // button: the view you want to enlarge hit area
                parent.post(new Runnable() {
                    public void run() {
                        final Rect rect = new Rect();
                        moreButton.getHitRect(rect);
                        rect.top -= 4;    // increase top hit area
                        rect.bottom += 4; // increase bottom hit area
                        parent.setTouchDelegate(new TouchDelegate(rect, moreButton));
                    }
                });

                presenceIndicator = itemView.findViewById(R.id.physician_presence_indicator);
                selectionIndicator = itemView.findViewById(R.id.selection_indicator);
                optionButton = itemView.findViewById(R.id.physician_option_button);
                profileImage = itemView.findViewById(R.id.profile_image);

                // In selection mode the option button is hidden and gets no listener; otherwise it
                // is wired and made visible.
                PhysicianListAdapter3 mAdapter = (PhysicianListAdapter3) adapter;
                if(mAdapter.isSelectionMode()){
                    optionButton.setVisibility(View.GONE);
                }else {
                    optionButton.setOnClickListener(this);
                    if (optionButton.getVisibility() != View.VISIBLE) {
                        optionButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            private boolean isEllipsized(TextView textView) {
                if (textView == null) {
                    return false;
                }
                Layout layout = textView.getLayout();
                if (layout == null) {
                    return false;
                }
                int lines = layout.getLineCount();
                return (lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
            }

            /**
             * The superclass handler runs first. The row is resolved from the flexible adapter
             * position, and a missing item ends the click without action.
             */
            @Override
            public void onClick(View v) {
                super.onClick(v);
                PhysicianListAdapter3 adapter = (PhysicianListAdapter3) mAdapter;
                int pos = getFlexibleAdapterPosition();
                PhysicianItem item = ((PhysicianItem) mAdapter.getItem(pos));
                if(item == null) return;
                final Physician value = item.physician;
                switch (v.getId()) {
                    case R.id.mood_text: {
                        // The first tap on a truncated mood only expands it and stops. Later taps,
                        // or taps on mood text that fits, fall through to the same handling as a
                        // row tap. Nothing collapses the text again.
                        if (isEllipsized(moodText)) {
                            if(!adapter.expandedMoodIds.get(pos)) {
                                adapter.expandedMoodIds.put(pos, true);
                                mAdapter.notifyItemChanged(pos);
                                break;
                            }
                        }

                        // Mood tap in selection mode: an absent id is added as false (selected),
                        // and a present false id is removed. The listener is notified on every
                        // tap, including taps that change nothing.
                        if(adapter.isSelectionMode()){
                            if(adapter.selectedIds.indexOfKey(value.id) >= 0){
                                // ids marked true were passed in initially and stay selected here
                                if(!adapter.selectedIds.get(value.id)){
                                    adapter.selectedIds.delete(value.id);
                                }
                            }else {
                                adapter.selectedIds.put(value.id, false);
                            }
                            mAdapter.notifyItemChanged(pos);
                            if(adapter.selectionListener != null) adapter.selectionListener.onPhysicianSelected(value);
                            break;
                        }

                        try {
                            if(adapter.openProfileOnClick){
                                Physician.openParticipantsOrProfile(v.getContext(), value.contact_type, value.id);
                            }else {
                                // Each list type starts its own flow, as on a row tap.
                                if(adapter.listType == TYPE.CONSULT)
                                    value.startConsult(v.getContext());
                                else if(adapter.listType == TYPE.REFERRAL)
                                    value.startReferral(v.getContext());
                                else
                                    value.startPm(v.getContext(), false);
                            }
                        } catch (Exception e) {
                            App.reportError(PhysicianItemHolder.class.getName(), e, "");
                        }
                        break;
                    }
                    case R.id.info_text_3:
                    case R.id.more_button: {
                        // A missing key reads as false, so the first tap stores true and expands
                        // the locations.
                        adapter.expandedLocationIds.put(pos, !adapter.expandedLocationIds.get(pos));
                        mAdapter.notifyItemChanged(pos);
                        break;
                    }
                    // The option button always opens participants or profile, whatever listType or
                    // openProfileOnClick say.
                    case R.id.physician_option_button: {
                        Physician.openParticipantsOrProfile(v.getContext(), value.contact_type, value.id);
                        break;
                    }
                    case R.id.root_layout: {

                        // Row tap in selection mode toggles by presence alone. Unlike the mood
                        // tap, it can also deselect ids given initially. The listener is called
                        // after the rebind request.
                        if(adapter.isSelectionMode()){
                            if(adapter.selectedIds.indexOfKey(value.id) >= 0){
                                adapter.selectedIds.delete(value.id);
                            }else {
                                adapter.selectedIds.put(value.id, false);
                            }
                            mAdapter.notifyItemChanged(pos);
                            if(adapter.selectionListener != null) adapter.selectionListener.onPhysicianSelected(value);
                            break;
                        }

                        // Failures while starting a flow are reported through App.reportError
                        // instead of being thrown out of the click handler.
                        try {
                            if(adapter.openProfileOnClick){
                                Physician.openParticipantsOrProfile(v.getContext(), value.contact_type, value.id);
                            }else {
                                if (adapter.listType == TYPE.CONSULT) value.startConsult(v.getContext());
                                else if (adapter.listType == TYPE.REFERRAL) value.startReferral(v.getContext());
                                else value.startPm(v.getContext(), false);
                            }
                        } catch (Exception e) {
                            App.reportError(PhysicianItemHolder.class.getName(), e, "");
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Footer row for endless scrolling. Any two LoadingItems compare equal, so the adapter treats
     * them as the same row.
     */
    public static class LoadingItem extends BaseItem {

        private LoadState loadState = LoadState.MORE_TO_LOAD;

        @Override
        public int getLayoutRes() {
            return R.layout.physicians_loading_progress_item;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LoadingItem;
        }

        @Override
        public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, BaseItemHolder holder, int position, List payloads) {

            LoadingItemHolder vh = (LoadingItemHolder) holder;
            Context context = vh.itemView.getContext();
            vh.progressBar.setVisibility(View.GONE);
            vh.progressMessage.setVisibility(View.VISIBLE);

            // Adapter state can override the stored state before the switch. Disabled endless
            // scroll sets DISABLE_ENDLESS, which no case resets, and a NO_MORE_LOAD payload sets
            // NO_MORE_LOAD.
            if (!adapter.isEndlessScrollEnabled())
                setLoadState(LoadState.DISABLE_ENDLESS);
            else if (payloads.contains(eu.davidea.flexibleadapter.Payload.NO_MORE_LOAD))
                setLoadState(LoadState.NO_MORE_LOAD);

            // By default the message is shown and the bar hidden; only MORE_TO_LOAD swaps them.
            // NO_MORE_LOAD, ON_CANCEL and ON_ERROR show their message once, then revert to
            // MORE_TO_LOAD, so the next bind shows the spinner again.
            switch (loadState) {
                case MORE_TO_LOAD: {
                    vh.progressMessage.setVisibility(View.GONE);
                    vh.progressBar.setVisibility(View.VISIBLE);
                    break;
                }
                case DISABLE_ENDLESS: {
                    vh.progressMessage.setText("No more items to load");
                    break;
                }
                case NO_MORE_LOAD: {
                    vh.progressMessage.setText("No more items to load");
                    setLoadState(LoadState.MORE_TO_LOAD);
                    break;
                }
                case ON_CANCEL: {
                    vh.progressMessage.setText("No more items to load");
                    setLoadState(LoadState.MORE_TO_LOAD);
                    break;
                }
                case ON_ERROR: {
                    vh.progressMessage.setText("Error loading more data");
                    setLoadState(LoadState.MORE_TO_LOAD);
                    break;
                }
            }
        }

        @Override
        public LoadingItemHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            return new LoadingItemHolder(view, adapter);
        }

        /**
         * Takes effect only at the next bind. ON_CANCEL and ON_ERROR can be reached only through
         * this setter.
         */
        public void setLoadState(LoadState loadState) {
            this.loadState = loadState;
        }

        public enum LoadState {MORE_TO_LOAD, DISABLE_ENDLESS, NO_MORE_LOAD, ON_CANCEL, ON_ERROR}

        class LoadingItemHolder extends BaseItemHolder {

            ProgressBar progressBar;
            TextView progressMessage;

            public LoadingItemHolder(View itemView, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
                super(itemView, adapter);

                progressBar = itemView.findViewById(R.id.progress_bar);
                progressMessage = itemView.findViewById(R.id.progress_message);
            }
        }
    }

}
