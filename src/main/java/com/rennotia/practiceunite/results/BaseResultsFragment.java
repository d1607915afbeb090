/*
 * Shows a list of lab result messages from a PatientLabResult, with a title, a search box and an
 * unread badge on each row. setUpResults turns results.rows into ResultItems, shows them in
 * reverse order through a FlexibleAdapter and connects the search box so it filters them by title.
 * Tapping an unread message marks it read on the server, updates the local copy and opens the
 * conversation in the host activity. titleView, resultsList, searchView and results are not set
 * here; a subclass must fill them before setUpResults runs.
 */
package com.rennotia.practiceunite.results;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.FragmentHostActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.ModelSync;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import androidx.fragment.app.Fragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

public class BaseResultsFragment extends Fragment implements FlexibleAdapter.OnItemClickListener {
    TextView titleView;
    RecyclerView resultsList;
    EditText searchView;



    /**
     * The source data for the screen; onItemClick lowers its unreadCount and passes it on to the
     * conversation.
     */
    PatientLabResult results;

    /**
     * The full unfiltered list, kept so that filtering can be undone by passing it back to the
     * adapter.
     */
    private List<ResultItem> items;
    private FlexibleAdapter<ResultItem> adapter;

    /**
     * One row per message. Identity is the message id alone, so two items with the same id are
     * equal whatever their other fields hold.
     */
    class ResultItem extends AbstractFlexibleItem<ResultItem.ResultViewHolder> implements IFilterable<String> {
        private String title;
        private String date;
        private boolean unread;
        private int messageId;
        JSONObject json;

        ResultItem(String t, String d, boolean u, int mId, JSONObject json){title=t; date=d; unread=u; messageId=mId; this.json = json;}

        @Override
        public boolean equals(Object o) {
            return !(!(o instanceof ResultItem) || ((ResultItem)o).messageId != messageId);
        }
        @Override
        public int hashCode() {
            return messageId;
        }
        @Override
        public boolean filter(String query) {
            // An item with a null or empty title never matches any query.
            return !TextUtils.isEmpty(title) && title.toLowerCase().contains(query);
        }
        @Override
        public void bindViewHolder(FlexibleAdapter itemAdapter, ResultViewHolder holder, int position, List payloads) {
            holder.titleText.setText(title);
            // The date is shown in square brackets; otherwise the text is cleared so that a reused
            // holder does not keep an old date.
            if(!TextUtils.isEmpty(date)) holder.dateText.setText("["+date+"]");
            else holder.dateText.setText("");
            // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
            // they are unread.
            holder.unreadBadge.setVisibility(unread? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public BaseResultsFragment.ResultItem.ResultViewHolder createViewHolder(View view, FlexibleAdapter itemAdapter) {
            return new ResultViewHolder(view, itemAdapter);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.patient_result_row;
        }

        class ResultViewHolder extends FlexibleViewHolder {
            TextView titleText;
            TextView dateText;
            View unreadBadge;

            ResultViewHolder(View view, FlexibleAdapter itemAdapter){
                super(view, itemAdapter);
                titleText = (TextView) view.findViewById(R.id.text1);
                dateText = (TextView) view.findViewById(R.id.text2);
                unreadBadge = view.findViewById(R.id.unread_badge);
            }
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Taps are handled only inside a FragmentHostActivity, and the method returns false in
        // every case.
        if(getActivity() instanceof FragmentHostActivity){
            ResultItem item = adapter.getItem(position);
            if(item==null)return false;
            final JSONObject json = item.json;

            final int messageId = Integer.valueOf(json.optString("pmId"));
            // The server is asked to mark the message read only when the id is positive and the
            // unread flag is set.
            if(messageId>0 && json.optBoolean("unread", false)){
                // mark current item as read and update it in the local database
                ApiClient apiService = RetrofitFactory.createApi(ApiClient.class);
                apiService.pmMarkRead(messageId).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try{
                            // Parses the reply, loads the logged-in physician by the stored user
                            // id and syncs the message into the local database with it. Any error
                            // here is ignored, and so is a network failure below.
                            ServerResponse svrRes = new ServerResponse(response.body().string());
                            Physician logPhy = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext()));
                            ModelSync.syncPrivateMessage((JSONObject) svrRes.response, App.getDatabaseHelper(), logPhy);
                        }
                        catch (Exception e){}
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {}
                });
            }
            // Runs whether or not the server call was made. unread is stored as the string
            // "false", which matches how setUpResults reads it, and the result's unread count goes
            // down by one only if the row was unread.
            try {
                boolean wasUnread = Boolean.valueOf(json.optString("unread"));
                json.put("unread", String.valueOf(false));
                if(wasUnread) results.unreadCount--;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            ((FragmentHostActivity)getActivity()).openConversation(results, json.toString());
        }
        return false;
    }

    /**
     * results and the three views must be set first. Each row is read for its title, its unread
     * flag (parsed from a string), created_at and pmId.
     */
    void setUpResults(){
        titleView.setText(results.buildDetailsText());
        List<JSONObject> rows = results.rows;
        items = new ArrayList<>();
        for(JSONObject msg : rows){
            String title = msg.optString("title");
            boolean unread = Boolean.valueOf(msg.optString("unread"));
            String createdDate = msg.optString("created_at");
            int messageId = Integer.valueOf(msg.optString("pmId"));
            items.add(new ResultItem(title, createdDate, unread, messageId, msg));
        }
        // The list shows rows in the reverse of their order in results.rows.
        Collections.reverse(items);

        adapter = new FlexibleAdapter<>(items);
        resultsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        resultsList.addItemDecoration(new FlexibleItemDecoration(getActivity()).withDrawDividerOnLastItem(true).withDefaultDivider());
        resultsList.setAdapter(adapter);
        // Registers this fragment as the click listener, which is how onItemClick is reached.
        adapter.addListener(BaseResultsFragment.this);

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txt = s.toString();
                // Nothing happens before setUpResults has built the adapter, or when adapter.hasNewFilter
                // returns false for the text.
                if(adapter==null || !adapter.hasNewFilter(txt)) return;
                // Clearing the text resets the filter and restores the full list; any other text
                // filters the items, with 50 passed as the delay.
                if(txt.length()==0){
                    adapter.setFilter("");
                    adapter.updateDataSet(items);
                }
                else {
                    adapter.setFilter(txt);
                    adapter.filterItems(items, 50);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that onOptionsItemSelected is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like the back button.
        if(item.getItemId()==android.R.id.home){
            getActivity().onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(getActivity() !=null) getActivity().setTitle("Results");
    }
}
