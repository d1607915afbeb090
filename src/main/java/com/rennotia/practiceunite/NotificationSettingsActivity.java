/*
 * Lists the notification settings of hospital components whose type is Secure Text, Consult,
 * Alerts or Feed, and lets the user pick a sound or a reminder schedule for each row. loadSettings
 * queries the components and collects their setting items into the shared items list. It then
 * hands that list to setupView, which binds a new SettingsAdapter. Clicking a row opens either a
 * sound chooser or the reminder dialog. Saving goes through saveSetting, which writes via the
 * row's component, reloads the list and starts sync, and onPause cancels the tracked dialog and
 * stops any sound preview.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.NotificationSounds;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.google.android.material.snackbar.Snackbar;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends PracticeUniteActivity implements AdapterView.OnItemClickListener {

    ListView listView;

    Toolbar toolbar;
    SettingsAdapter adapter;

    /**
     * Shared by the adapter, onItemClick and resetDefaults; each loadSettings call replaces it
     * with a new list, and setupView then binds a new adapter to that list.
     */
    private List<SettingListItem> items;

    /**
     * Holds the dialog last stored here by resetDefaults or showReminderDialog, so that onPause
     * can cancel it.
     */
    private Dialog dialog;

/**
 * Section header row: isEnabled2 returns false so the adapter disables it, it has no component or
 * condition type, and view type 0 keeps its recycled views apart from setting rows.
 */
public static class HeaderRow implements SettingListItem {
    private String title;

    public HeaderRow(String title){
        this.title = title;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public HospitalComponent getComponent() {
        return null;
    }

    @Override
    public boolean isEnabled2() {
        return false;
    }

    /**
     * Reuses a recycled view when one is given; the adapter only passes views of the same type, so
     * the title lookup finds the header layout's TextView.
     */
    @Override
    public View getView2(LayoutInflater inflater, View reusableView, ViewGroup parent) {
        if(null == reusableView){
            reusableView = inflater.inflate(R.layout.list_header_layout, parent, false);
        }

        TextView titleTextView = (TextView) reusableView.findViewById(R.id.title);
        titleTextView.setText(title);

        return reusableView;

    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public NotificationSounds.ConditionType getType() {
        return null;
    }
}

/**
 * One selectable setting, a condition type for one component, shown with its current value as the
 * subtitle; view type 1.
 */
public static class SettingRow implements SettingListItem {
    private NotificationSounds.ConditionType type;
    private String subtitle;
    private HospitalComponent component;
    private boolean disabled = false;

    public SettingRow(NotificationSounds.ConditionType type, String subtitle, HospitalComponent component){
        this.type = type;
        this.subtitle = subtitle;
        this.component = component;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public HospitalComponent getComponent(){
        return component;
    }

    @Override
    public boolean isEnabled2() {
        return !disabled;
    }

    @Override
    public View getView2(LayoutInflater inflater, View reusableView, ViewGroup parent) {

        // Inflates the two-line platform layout when there is no view to recycle.
        if(reusableView == null){
            reusableView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }


        TextView nameTextView = (TextView)reusableView.findViewById(android.R.id.text1);
        TextView subtitleTextView = (TextView)reusableView.findViewById(android.R.id.text2);

        // New-message rows add the component name to the label, so each component gets its own
        // distinguishable row; other condition types show only the label.
        if(type == NotificationSounds.ConditionType.ConditionNew){
            nameTextView.setText(type.getLabel() + " " + component.name);
        }else {
            nameTextView.setText(type.getLabel());
        }


        if(subtitleTextView != null)
        {
            subtitleTextView.setText(subtitle);
        }

        //Store some data in the list item view
        reusableView.setTag(this);

        // Colors are applied on every bind because a recycled view may still carry the colors of
        // the row it showed before.
        if(this.disabled){
            applyDisabledColors(reusableView);
        }else{
            applyNormalColors(reusableView);
        }

        return reusableView;
    }

    @Override
    public NotificationSounds.ConditionType getType() {
        return type;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    /**
     * Used to look up sound names; returns an empty string when the row has no component.
     */
    public String getComponentType(){
        if(component != null)
            return component.type;
        return "";
    }

    public void applyNormalColors(View v){
        TextView nameTextView = (TextView)v.findViewById(R.id.title);
        TextView subtitleTextView = (TextView)v.findViewById(R.id.setting);

        if(subtitleTextView != null)
        {
            nameTextView.setTextColor(Color.BLACK);
            subtitleTextView.setTextColor(Color.BLACK);
        }
    }//end of applyNormalColors

    void applyDisabledColors(View v){
        TextView nameTextView = (TextView)v.findViewById(android.R.id.text1);
        TextView subtitleTextView = (TextView)v.findViewById(android.R.id.text2);

        nameTextView.setTextColor(Color.parseColor("#808080"));
        subtitleTextView.setTextColor(Color.parseColor("#808080"));

    }


}

/**
 * SettingsAdapter calls isEnabled2 and getView2 from its isEnabled and getView, so each row
 * decides its own clickability and layout.
 */
public interface SettingListItem {
    public String getSubtitle();
    public HospitalComponent getComponent();
    public boolean isEnabled2();
    public View getView2(LayoutInflater inflater, View reusableView, ViewGroup parent);
    public int getViewType();
    public NotificationSounds.ConditionType getType();

}

/**
 * Adapter that defers the layout, view type and enabled state of every position to the item at
 * that position.
 */
private class SettingsAdapter extends ArrayAdapter<SettingListItem> {

    private LayoutInflater inflater;
    private List<SettingListItem> items;

    SettingsAdapter(Context context, List<SettingListItem> items) {
        // The layout id given to super is not used for rows, since getView is overridden and
        // delegates to the item.
        super(context,R.layout.recent_contacts_list_item, items);
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType (int position){
        return items.get(position).getViewType();
    }

    /**
     * There are two types, header (0) and setting row (1), so the ListView only hands back a
     * convertView of the type being bound.
     */
    @Override
    public int getViewTypeCount(){
        return 2;
    }

    /**
     * Disabled positions receive no item clicks, so onItemClick only sees views that were tagged
     * with a SettingRow.
     */
    @Override
    public boolean isEnabled (int position){
        return items.get(position).isEnabled2();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return items.get(position).getView2(inflater,convertView, parent);
    }
}

    void exit(){
        finish();
        }

    /**
     * Rebuilds the items from the database and rebinds the list; it also runs after every save and
     * after a reset, so that new values appear.
     */
    public void loadSettings(){

        this.items = new ArrayList<SettingListItem>();

        try{
            QueryBuilder<HospitalComponent, Integer> queryBuilder = getDatabaseHelper().getHospitalComponentDao().queryBuilder();
        Where<HospitalComponent, Integer> where = queryBuilder.where();

        where.eq("type", "Secure Text").or().eq("type", "Consult")
                .or().eq("type","Alerts").or().eq("type","Feed");
        // Ascending position gives the display order of components, and each component's items
        // stay together in that order.
        queryBuilder.orderBy("position", true);

//Load the hospital components
        List<HospitalComponent> components = queryBuilder.query();

//Collect the settings items of each component
        for(HospitalComponent component : components){
        items.addAll(component.getSettingItems());
        }

        }catch(Exception e){
        // If the query fails, the items gathered so far (possibly none) are still shown, because
        // setupView runs after the catch.
        e.printStackTrace();
        Log.i(NotificationSettingsActivity.class.getName(),"Exception from " + e);
        }

        setupView();

        }

/**
 * Runs on every reload, so the toolbar setup is repeated and a new adapter replaces the old one on
 * the list.
 */
public void setupView(){
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        setTitle("Notification Settings");

        adapter = new SettingsAdapter(this,items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        }

    /**
     * Asks for confirmation, then writes a default config for every row that has a component,
     * reloads the list and starts sync.
     */
    void resetDefaults(){

    dialog =    App.showPositiveDialog(this,
                "Are you sure?",
                "Set all sound  and reminder settings to defaults",
                "YES","CANCEL",new App.PositiveClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {



        // When the list is null or empty, nothing is written, reloaded or synced.
        if(items != null && items.size() != 0) {

                Bundle configs = NotificationSounds.getDefaultSoundConfigs();
        for(SettingListItem item : items){


if(null != item.getComponent()) {

    // Default key built from the component type and the row's condition type, matching the keys of
    // the default config bundle.
    String pref = NotificationSounds.soundKey(item.getComponent().type, item.getType());

    try {

        // A Secure Text component with at least one menu item gets its key from the component name
        // instead, plus a silent config with no reminders, and skips the bundle lookup.
        if (item.getComponent().type.equalsIgnoreCase("Secure Text") && App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder()
                .where().eq("hospital_component_id", item.getComponent().id).query().size() > 0)
        {

            //Secure Text components with menu items get a silent default config
            pref = NotificationSounds.soundKey(item.getComponent().name, item.getType());
            String defaultConfig = "{\"sound\":\"No Sounds & No Vibrate\",\"vibrate\":false,\"reminders\":[]}";
            App.setStringPref(pref, defaultConfig, NotificationSettingsActivity.this);

            continue;
        }

    }catch(Exception e2){
        // If the menu item query fails, pref still holds the type-based key, so the bundle default
        // below is applied.
        Log.e(NotificationSettingsActivity.class.getName(),"Error setting default sounds for labs");
    }

    // A key missing from the default bundle leaves the stored preference unchanged.
    String config = configs.getString(pref);
    if (config != null) {
        App.setStringPref(pref, config, NotificationSettingsActivity.this);
    }
}//enf of if(getcomponent != null)

        }//end of for


        loadSettings();
        App.startSyncService(NotificationSettingsActivity.this);
        }

                        }
        });

        }

        /**
         * Returns the position of the first checked child, or -1 when none is checked; every child
         * must be a CheckedTextView or the cast fails.
         */
        private int getCheckedIndex(ViewGroup container){
        for(int i=0; i < container.getChildCount(); i++){
        CheckedTextView t = (CheckedTextView)container.getChildAt(i);
        if(t.isChecked()){
        return i;
        }
        }
        return -1;
        }

/**
 * Stores the value through the row's component. It then reloads the list and starts sync even when
 * saving threw, after showing an error toast.
 */
private void saveSetting(SettingRow row, Object value){
        try {
        row.component.saveSetting(row.type, value, this);
        }catch (JSONException e){
        e.printStackTrace();
        App.showErrorToast("Error saving setting",this);
        }


        loadSettings();
        App.startSyncService(this);

        }

        /**
         * Checks the child at checkedIndex - 1, so callers pass a one-based position; -1 fails the
         * range check and leaves every child unchecked.
         */
        private void setCheckedIndex(ViewGroup container, int checkedIndex){
        if(checkedIndex >= 0 && checkedIndex <= container.getChildCount()){
        CheckedTextView t = (CheckedTextView)container.getChildAt(checkedIndex - 1);
        t.setChecked(true);
        }
        }

    /**
     * In the first container, the checked position is the reminder count, with position 0 meaning
     * none; the second container picks the spacing. Save turns the two into a JSON array of
     * offsets in seconds, and opening the dialog reverses this to preselect both.
     */
    void showReminderDialog(final SettingRow settingRow){

        View contentView = View.inflate(this, R.layout.dialog_reminders_config, null);
        final ViewGroup rgContainer = (ViewGroup) contentView.findViewById(R.id.notifications_container);
        final ViewGroup intervalContainer = (ViewGroup) contentView.findViewById(R.id.intervals_container);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {

final JSONArray reminders = new JSONArray();
// The position in the count list doubles as the number of reminders; 0 saves an empty array.
final int reminderQty = getCheckedIndex(rgContainer);
        if(reminderQty > 0){
        int reminderInterval = 0;
final int checkedIntervalIndex = NotificationSettingsActivity.this.getCheckedIndex(intervalContainer);
        // If reminders were chosen but no interval was picked, a snackbar is shown and nothing is
        // saved.
        if(checkedIntervalIndex < 0){
        //No interval selected
        Snackbar.make(listView,"Please select interval", Snackbar.LENGTH_SHORT).show();
        return;
        }
        // Interval positions map to 1, 5 and 30 minutes, expressed in seconds; any other position
        // leaves the interval at 0.
        switch(checkedIntervalIndex){
        case 0://interval one
        reminderInterval = 60;
        break;
        case 1://interval two
        reminderInterval = 60 * 5;
        break;
        case 2: //interval three
        reminderInterval = 60 * 30;
        break;
default:
        break;
        }

        // Offsets are written largest first: for 3 reminders at 5 minutes, x runs 3, 2, 1 and the
        // array becomes [900, 600, 300].
        for(int x=reminderQty;x>0;x--){
        reminders.put(reminderInterval * x);
        }
        }

        saveSetting(settingRow,reminders);

        }
        });

// Stored config is read under the key built from the component name and the new-message condition.
String key = NotificationSounds.soundKey(settingRow.component.name, NotificationSounds.ConditionType.ConditionNew);
        JSONArray reminders;


        try {
        JSONObject config = settingRow.component.getConfigJson(key);

        // When no reminders are stored under the name key, the default config for the component's
        // type is used.
        if(config.has("reminders") && config.optString("reminders") != null){
        reminders = config.getJSONArray("reminders");
        }else {
final String defaultKey = NotificationSounds.soundKey(settingRow.component.type, NotificationSounds.ConditionType.ConditionNew);
        JSONObject defaultConfig = new JSONObject(NotificationSounds.getDefaultSoundConfigs().getString(defaultKey));
        reminders =  new JSONArray(defaultConfig.getString("reminders"));
        }

        if(reminders.length() != 0){

        // A stored array of length 3 passes 4, which checks child 3 of the count container; this
        // is the same position that saved 3 reminders.
        this.setCheckedIndex(rgContainer,reminders.length() + 1);

final int mins;
        if(reminders.length() > 1){
        // Spacing is the gap between the first two offsets in minutes, e.g. |900 - 600| / 60 = 5;
        // a single reminder uses its own offset, e.g. 300 / 60 = 5.
        mins = Math.abs(reminders.getInt(0) - reminders.getInt(1)) / 60 ;
        }else{
        mins = reminders.getInt(0) / 60 ;
        }

        int checkedPosition = -1;
        // Minutes of 1, 5 and 30 map to one-based positions for setCheckedIndex; any other spacing
        // stays at -1, so no interval is checked.
        switch(mins){
        case 1:
        checkedPosition = 1;
        break;
        case 5:
        checkedPosition = 2;
        break;
        case 30:
        checkedPosition = 3;
        break;
default:
        break;
        }

        this.setCheckedIndex(intervalContainer,checkedPosition);
        }

        }catch (JSONException e){
        // A config that cannot be parsed leaves the dialog with nothing preselected.
        e.printStackTrace();
        }

        builder.setView(contentView);
        dialog = builder.create();
        dialog.show();
        }//end of showReminderDialog


/**
 * Makes a container's children act as radio buttons. Clicking a checked item does nothing;
 * otherwise the item becomes checked and every other checked sibling is unchecked, and every
 * sibling must be a CheckedTextView.
 */
public void checkboxToggle(View v){
final CheckedTextView b = (CheckedTextView)v;
        if(b.isChecked() ){
        return;
        }
        b.toggle();
        if(v.getParent() instanceof ViewGroup) {
final ViewGroup parent = (ViewGroup) v.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
final CheckedTextView child = (CheckedTextView) parent.getChildAt(i);
        if (child != v && child.isChecked()) {
        child.toggle();
        }
        }
        }

        }//end of checkboxToggle


@Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

// Only enabled rows reach this point, and their views were tagged with their SettingRow during
// binding.
final SettingRow tag = (SettingRow)view.getTag();
        // Reminder rows open the reminder dialog instead of the sound chooser.
        if(tag.type == NotificationSounds.ConditionType.ConditionReminderIntervals){
        showReminderDialog(tag);
        return;
        }

final List<String> options = NotificationSounds.getSoundNames(tag.getComponentType(),tag.getType());

        // Looks for the current value in the options, then for the value with " (Default)"
        // appended; if neither is found, -1 leaves no option checked.
        int checkedItem = options.indexOf(items.get(position).getSubtitle());
        if(checkedItem < 0){
        //Find item number and append default
        checkedItem = options.indexOf(items.get(position).getSubtitle() + " (Default)");
        }

final CharSequence [] soundOptions = options.toArray(new CharSequence[options.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
        // Cancel stops any preview too.
        NotificationSounds.releasePlayer();
        }
        });

        // Choosing an option previews it, with the "(Default)" marker stripped first, so "X
        // (Default)" plays "X".
        builder.setSingleChoiceItems(soundOptions, checkedItem, new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {
final String selected = options.get(which);
final String selectedSound;

        if(selected.contains("Default")){
        selectedSound = selected.replace("(Default)","").trim();
        }else{
        selectedSound = selected;
        }

        NotificationSounds.playSoundConfig(selectedSound );

        }
        });

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
@Override
public void onClick(DialogInterface dialog, int which) {


// With nothing checked, nothing is saved. Otherwise the preview stops and the option text,
// including any "(Default)" marker, is saved.
final ListView lv = ((AlertDialog)dialog).getListView();
        if(lv.getCheckedItemPosition() < 0){
        return;
        }else{
        NotificationSounds.releasePlayer();
        saveSetting(tag, options.get(lv.getCheckedItemPosition()) );
        }
        }
        });

        // Back presses and outside touches cancel the dialog, which also stops the preview.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
@Override
public void onCancel(DialogInterface dialog) {
        NotificationSounds.releasePlayer();
        }
        });

final AlertDialog dialog =    builder.create();

        dialog.show();


        }

@Override
public void onPause(){
        super.onPause();

        if(dialog != null && dialog.isShowing()){
        dialog.cancel();
        }
        NotificationSounds.releasePlayer();

        }

        }
