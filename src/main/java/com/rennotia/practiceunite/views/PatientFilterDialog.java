/*
 * Full-screen dialog that lets the user pick a patient sort order (name or location) and an admin
 * group, then reports the choice to an OnFilterListener. A Builder supplies the starting group and
 * sort flag. onCreate inflates the layout, sets up the sort spinner, and either fetches groups
 * from the server or binds the group spinner from the list already held. Groups live in a static
 * list shared by every instance, so after one successful non-empty load later dialogs skip the
 * request. The filter button reports only once at least one spinner has moved past its first
 * entry.
 */
package com.rennotia.practiceunite.views;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.KeyValuePair;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Custom dialog for choosing different sorting and/or filter options
public class PatientFilterDialog extends Dialog
{
    /**
     * Initial group from the Builder, possibly null. It is matched against group keys (ids), not
     * names, by findGroupByName, and passed as the preselected spinner value.
     */
    private String selectedGroupName = "";
    private KeyValuePair selectedGroup;
    private boolean sortByLocation = false;

    /**
     * Static, so it outlives the dialog and is shared by all instances. loadGroups replaces its
     * contents only after a whole response parses.
     */
    private static List<KeyValuePair> groups = new ArrayList<KeyValuePair>();

    /**
     * Both positions start at -1, meaning the spinner was never touched. The filter button treats
     * -1 and 0 alike as no choice.
     */
    private int selectedSortPosition = -1;
    private int selectedGroupPosition = -1;

    private Dialog alertDialog;

    private AppCompatActivity activity;
    private SpinnerFilterView sortSpinner;
    private SpinnerFilterView groupSpinner;

    private Button filterButton;
    private Button toolbarDoneButton;
    private View dialogView;
    private View loadingView;
    private TextView titleView;

    private ImageButton doneButton;

    /**
     * Maps group name (the shown label) to group id (the option value). It is created in onCreate,
     * so fillGroupLabels must not run before that.
     */
    private HashMap<String, String> groupLabels;


    private OnFilterListener listener;

    private void initSortSpinner()
    {
        sortSpinner = (SpinnerFilterView) dialogView.findViewById(R.id.spinner_filter_view);
        HashMap<String, String> sortOptions = new HashMap<String, String>();
        sortOptions.put("Name", "false");
        sortOptions.put("Location", "true");
        // sortByLocation + "" yields "true" or "false", matching the option values, so the current
        // sort order is preselected.
        sortSpinner.setOptions(sortOptions, "Select a sorting option", sortByLocation + "");
        sortSpinner.setLabel("Sort by");

        sortSpinner.setOnItemClickListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The placeholder option has no value and leaves the sort order unchanged
                if (sortSpinner.getValueAt(position) != null)
                {
                    selectedSortPosition = position;
                    // Location's value is "true", so picking it turns location sorting on and
                    // picking Name turns it off.
                    sortByLocation = sortSpinner.getValueAt(position).equalsIgnoreCase("true");
                } else
                    selectedSortPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Only located and labelled here. Its options arrive later in bindGroupSpinner, which
        // relies on this reference already being set.
        groupSpinner = (SpinnerFilterView) dialogView.findViewById(R.id.spinner_filter_group_view);
        groupSpinner.setLabel("Group");
    }

    private void loadGroups()
    {
        ApiClient apiClient = RetrofitFactory.createIfV2Api(ApiClient.class);
        Call<ResponseBody> getGroupsCall = apiClient.callPostLink
                ("/if-v2/patient/admingroupsinsecuritygroups", ServerApi.addCommonParams(null));

        getGroupsCall.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                if (response != null) {
                    try {
                        ResponseBody raw = response.body();
                        // A null body, as on an HTTP error, throws here and falls into the catch.
                        // The spinner is still bound afterwards with whatever groups were already
                        // held.
                        ServerResponse res = new ServerResponse(raw.string());

                        // Tokenizing the response text tells an array from an object or scalar.
                        // Only an array is read; anything else leaves the groups as they were.
                        Object json = new JSONTokener(res.response.toString()).nextValue();

                        if (json instanceof JSONArray)
                        {
                            JSONArray jsonArray = (JSONArray) res.response;
                            if (jsonArray != null && jsonArray.length() > 0)
                            {
                                List<KeyValuePair> loaded = new ArrayList<KeyValuePair>();

                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    // A missing "id" or "name" throws. The catch below then keeps
                                    // the previous groups.
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    KeyValuePair group = new KeyValuePair();
                                    group.setKey(jo.getString("id"));
                                    group.setValue(jo.getString("name"));

                                    loaded.add(group);
                                }

                                // Swapped in only after every element parsed, and only for a
                                // non-empty array, so an empty reply never wipes a previous list.
                                groups.clear();
                                groups.addAll(loaded);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after success and after a caught failure alike. Only onFailure leaves
                    // the group spinner without options.
                    bindGroupSpinner();

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {

            }
        });
    }

    /**
     * Compares name against each group's key, which holds the id. The loop does not stop at a
     * match, so with duplicates the last one wins and selectedGroupPosition becomes its list
     * index. No match returns null and leaves the position unchanged.
     */
    private KeyValuePair findGroupByName(String name)
    {
        KeyValuePair group = null;
        for (int i = 0; i < groups.size(); i++)
        {
            KeyValuePair candidate = groups.get(i);
            if (candidate.getKey().equalsIgnoreCase(name))
            {
                selectedGroupPosition = i;
                group = candidate;
            }
        }

        return group;
    }

    private void fillGroupLabels()
    {
        try
        {
            if (groups != null && groups.size() > 0)
            {
                for (int i = 0; i < groups.size(); i++)
                {
                    KeyValuePair group = groups.get(i);
                    // The name is the map key, so two groups sharing a name keep only the later
                    // id. Entries are only ever added here.
                    groupLabels.put(group.getValue(), group.getKey());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void bindGroupSpinner()
    {
        fillGroupLabels();

        if (selectedGroupName != null && !TextUtils.isEmpty(selectedGroupName))
        {
            selectedGroup = findGroupByName(selectedGroupName);
        }

        groupSpinner.setOptions(groupLabels, "Select a group", selectedGroupName);
        groupSpinner.setOnItemClickListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The placeholder option has no value and leaves the group unchanged
                if (groupSpinner.getValueAt(position) != null)
                {
                    // The spinner value is the group id, which is what findGroupByName matches.
                    // The list index it records is then overwritten with the spinner position.
                    selectedGroup = findGroupByName(groupSpinner.getValueAt(position));
                    selectedGroupPosition = position;
                } else
                    selectedGroupPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    @Override
    public void dismiss()
    {
        // Cancelling a still-showing validation alert keeps it from outliving this dialog.
        App.hideKeyboard(getContext());
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.cancel();
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        dialogView = View.inflate(getContext(), R.layout.view_patient_search, null);
        titleView = (TextView) dialogView.findViewById(R.id.dialog_title);
        toolbarDoneButton = (Button) dialogView.findViewById(R.id.done_toolbar_button);

        doneButton = (ImageButton) dialogView.findViewById(R.id.button_done);

        titleView.setText(activity.getResources().getString(R.string.patient_filter_alert_header));

        groupLabels = new HashMap<String, String>();

        initSortSpinner();

        filterButton = (Button) dialogView.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Position 0 counts as no choice, as does the initial -1. For example, sort at 1
                // with group at -1 passes.
                if (selectedSortPosition <= 0 && selectedGroupPosition <= 0)
                {
                    alertDialog = App.showPositiveDialog(activity, "Oops", "Please select at least one search criteria.", "",
                            "OK", null);
                } else
                {
                    if (listener != null)
                        listener.onFilterApplied(selectedGroup, sortByLocation);
                    dismiss();
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        toolbarDoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        loadingView = View.inflate(activity, R.layout.list_loading_indicator, null);

        setContentView(dialogView);

        // An empty static list triggers a server fetch whose callback binds the spinner. Otherwise
        // the held groups are bound at once.
        if (groups.size() == 0)
            loadGroups();
        else
            bindGroupSpinner();
    }

    public void setFilterListener(OnFilterListener listener)
    {
        this.listener = listener;
    }

    /**
     * Private, so instances come only from Builder.
     */
    private PatientFilterDialog(AppCompatActivity context, String groupFilter, boolean sortByLocation)
    {
        super(context, R.style.full_screen_dialog);
        this.activity = context;
        this.selectedGroupName = groupFilter;
        this.sortByLocation = sortByLocation;
    }

    /**
     * Defaults are no group and name sorting. Each build() call makes a new dialog.
     */
    public static final class Builder
    {
        String group = null;
        boolean sortByLocation = false;
        AppCompatActivity activity;

        public Builder(AppCompatActivity activity)
        {
            this.activity = activity;
        }

        public Builder setGroup(String group)
        {
            this.group = group;
            return this;
        }

        public Builder setSortByLocation(boolean sortByLocation)
        {
            this.sortByLocation = sortByLocation;
            return this;
        }

        public PatientFilterDialog build()
        {
            return new PatientFilterDialog(activity, group, sortByLocation);
        }
    }

    public static interface OnFilterListener
    {
        public void onFilterApplied(KeyValuePair group, boolean isSortByLocation);
    }
}
