/*
 * Fetches the user's on-call schedule for one month from the server and lists each shift under a
 * sticky header for its on-call category, or shows an empty message when there is none.
 * loadSchedules holds the whole request cycle: it opens a cancelable progress dialog tied to the
 * in-flight call, parses the response into header and row items, and replaces the adapter.
 * loadCurrentSchedules, the month picker and the date-set callback each work out a month and year
 * and pass them to it as strings.
 */
package com.rennotia.practiceunite.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.adapter.OnCallPhysicianAdapter;
import com.rennotia.practiceunite.adapter.OnCallPhysicianAdapter.PhysicianHeaderItem;
import com.rennotia.practiceunite.adapter.OnCallPhysicianAdapter.PhysicianItem;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.ContactInfo;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.views.MonthYearPickerDialog;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import okhttp3.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnCallSchedulesFragment extends androidx.fragment.app.Fragment implements DatePickerDialog.OnDateSetListener
{
    RecyclerView recyclerView;
    ViewGroup emptyView;
    TextView emptyText;
    private Dialog progressDialog;
    private OnCallPhysicianAdapter adapter;
    private Call<ResponseBody> call;
    /**
     * Month (1-based) and year last chosen in the month picker; -1 until the picker is first
     * opened, which defaults them to the current month.
     */
    private int month = -1;
    private int year = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_my_oncall, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_on_call_date_selector);
        // Replaces the menu item's icon with a calendar glyph tinted to the toolbar colour and
        // sized for the action bar.
        menuItem.setIcon(new IconDrawable(getActivity(), FontAwesomeIcons.fa_calendar_o).colorRes(R.color.toolbar_color_normal).actionBarSize());
    }

    /**
     * month and year arrive as strings; every caller passes a 1-based month, for example "3" for
     * March.
     */
    private void loadSchedules(final String month, final String year)
    {
        // The last argument makes the dialog cancelable, so the user can back out of a slow
        // request.
        progressDialog = ProgressDialog.show(getActivity(), "", "Loading schedules ...", true, true);
        // Dismissing the dialog, by the user or by the code after a response, cancels call if it
        // is not already canceled.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if (call != null && !call.isCanceled())
                {
                    call.cancel();
                }
            }
        });

        ApiClient apiClient = RetrofitFactory.createIfV2Api(ApiClient.class);
        call = apiClient.getMyOnCall(month, year);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> apiResponseCall, Response<ResponseBody> response)
            {
                try
                {
                    String content = response.body().string();
                    ServerResponse serverResponse = new ServerResponse(content);
                    JSONArray onCallArray = (JSONArray)serverResponse.response;
                    SparseArray<PhysicianHeaderItem> headerItemSparseArray = new SparseArray<>();
                    List<eu.davidea.flexibleadapter.items.AbstractFlexibleItem> parentList = new ArrayList<>();
                    for (int i = 0; i < onCallArray.length(); i++)
                    {
                        // Each array element is an object whose first key is the category name and
                        // whose value, when it is an array, lists that category's shifts; other
                        // keys and non-array values are skipped.
                        JSONObject category = onCallArray.getJSONObject(i);
                        Iterator<String> iton = category.keys();
                        String categoryName = iton.next();
                        Object obj = category.get(categoryName);
                        if (obj instanceof JSONArray)
                        {
                            JSONArray physicians = category.getJSONArray(categoryName);
                            for (int j = 0; j < physicians.length(); j++)
                            {
                                ContactInfo cinfo = new ContactInfo();
                                cinfo.category = categoryName;
                                // Headers are keyed by the hash of the category name, so all
                                // shifts of one category share a single header item.
                                PhysicianHeaderItem header = headerItemSparseArray.get(categoryName.hashCode());
                                if (header == null)
                                {
                                    header = new PhysicianHeaderItem(categoryName, categoryName.hashCode());
                                    headerItemSparseArray.put(categoryName.hashCode(), header);
                                }

                                // parse times from HHmm to hh:mm am/pm format
                                JSONObject info = physicians.getJSONObject(j);
                                // Converts 24-hour times to 12-hour text: "1430" is parsed as HHmm
                                // and shown as "02:30 PM". A missing time becomes an empty string,
                                // which fails to parse and sends the whole response to the catch
                                // below.
                                SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                                SimpleDateFormat parseFormat = new SimpleDateFormat("HHmm", Locale.US);
                                String startTime = displayFormat.format(parseFormat.parse(info.optString("start_time")));
                                String endTime = displayFormat.format(parseFormat.parse(info.optString("end_time")));

                                cinfo.timeRange = startTime + " - " + endTime;
                                // agency_name and location_name are required and throw when
                                // absent, while name defaults to an empty string.
                                cinfo.agencyName = info.getString("agency_name");
                                cinfo.locationName = info.getString("location_name");
                                cinfo.name = info.optString("name", "");
                                parentList.add(new PhysicianItem(cinfo, header));
                            }
                        }
                    }
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                    // The layout manager is reset on every load, but the divider is added only
                    // once so repeated loads do not stack decorations; orientation 1 is vertical.
                    if (recyclerView.getItemDecorationCount() == 0)
                    {
                        recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getActivity(), 1));
                    }
                    // An empty month clears any old adapter and dismisses the dialog here, because
                    // the early return skips the dismissal at the end.
                    if (parentList.size() == 0)
                    {
                        emptyText.setText(getResources().getString(R.string.oncall_schedules_empty));
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        if (adapter != null)
                        {
                            adapter.updateDataSet(null);
                        }
                        if (getActivity() != null && progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        return;
                    }
                    else
                    {
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // A new adapter replaces the old one on each load, with headers visible from
                    // the start and kept sticky while scrolling.
                    adapter = new OnCallPhysicianAdapter(parentList);
                    adapter.setDisplayHeadersAtStartUp(true);
                    adapter.setStickyHeaders(true);
                    recyclerView.setAdapter(adapter);
                }
                catch (Exception ex)
                {
                    // Parse and view errors show an error dialog and are reported; the progress
                    // dialog is still dismissed below.
                    App.showErrorDialog(getActivity(), "Error loading schedules");
                    App.reportError(OnCallSchedulesFragment.class.getName(), ex, "Error loading schedules");
                }
                if (getActivity() != null && progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> apiResponseCall, Throwable t)
            {
                t.printStackTrace();
                // A request canceled by closing the dialog shows no error.
                if (apiResponseCall.isCanceled()) return;
                // Nothing is shown once the fragment has left its activity.
                if (getActivity() == null) return;
                if (getActivity() != null && progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
                App.showErrorDialog(getActivity(), "Error loading schedules");
            }
        });
    }

    protected void loadCurrentSchedules()
    {
        // Calendar.MONTH counts from 0, so March (2) is sent as "3"; the month and year fields are
        // left unchanged.
        Calendar rightNow = Calendar.getInstance(TimeZone.getDefault());
        int currentMonth = rightNow.get(Calendar.MONTH);
        int currentYear = rightNow.get(Calendar.YEAR);
        loadSchedules(String.valueOf(currentMonth + 1), String.valueOf(currentYear));
    }

    /**
     * Shows a month-and-year picker as a dialog fragment tagged "dialog", first removing any
     * earlier one with that tag, and seeds it with the last choice or the current month.
     */
    protected void showMonthPicker()
    {
        androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        Calendar rightNow = Calendar.getInstance();
        if (month <= 0)
        {
            month = rightNow.get(Calendar.MONTH) + 1;
        }
        if (year <= 0)
        {
            year = rightNow.get(Calendar.YEAR);
        }
        MonthYearPickerDialog picker = MonthYearPickerDialog.newInstance(new MonthYearPickerDialog.OnMonthYearSetListener()
        {
            @Override
            public void onMonthYearSet(int year, int month)
            {
                // The choice is kept so the next opening of the picker starts on it, and is passed
                // to loadSchedules as given.
                OnCallSchedulesFragment.this.year = year;
                OnCallSchedulesFragment.this.month = month;
                loadSchedules(String.valueOf(OnCallSchedulesFragment.this.month), String.valueOf(OnCallSchedulesFragment.this.year));
            }
        }, month, year);
        picker.show(ft, "dialog");
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // DatePicker months count from 0, so one is added; the day is ignored.
        loadSchedules(String.valueOf(month + 1), String.valueOf(year));
    }
}
