/*
 * Lists the participants of a group tied to the physicianId extra. fetchParticipants asks the
 * server for the participant ids, shows the physicians already in the local database at once,
 * sorted by last name, and passes any unknown ids to loadPhysicians. loadPhysicians fetches those
 * ids in the background and then rebuilds the list from every id. Tapping a row opens that
 * physician, and the Up button closes the screen. The adapter field is replaced on each load and
 * read by the click handler.
 */
package com.rennotia.practiceunite;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.rennotia.practiceunite.adapter.PhysicianListAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(resName = "activity_manage_group_participants")
public class GroupParticipantsActivity extends PracticeUniteActivity {
    @Extra
    int physicianId;

    @ViewById
    ListView listView;

    @ViewById
    ProgressBar progressBar;

    /**
     * Backs the list currently shown; null until the first response, so openPhysician checks it
     * before use.
     */
    PhysicianListAdapter adapter;


    /**
     * Orders physicians by last name, ignoring case.
     */
    private class LastNameComparator implements Comparator<Physician> {
        @Override
        public int compare(Physician arg0, Physician arg1) {
            return arg0.last_name.compareToIgnoreCase(arg1.last_name);
        }
    }


    /**
     * The progress bar stays visible while unknown participants are still loading and is hidden in
     * every other outcome: empty body, parse error or network failure.
     */
    @AfterViews
    void fetchParticipants()
    {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("physician_id", String.valueOf(physicianId));

        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        client.groupParticipants(ServerApi.addCommonParams(params)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Retrofit gives a null body for non-success responses; in that case the spinner
                // is only hidden and no message is shown.
                if(response.body() != null) {
                    try {
                        ServerResponse sr = new ServerResponse(response.body().string());
                        JSONObject o = (JSONObject) sr.response;
                        JSONArray arr = o.getJSONArray("participants");
                        List<Physician> participants = new ArrayList<>();
                        final JSONArray newIds = new JSONArray();
                        // Splits the ids: physicians already stored go straight into the list, and
                        // missing ones are collected in newIds. Example: server ids [4, 9] with
                        // only 4 stored shows 4 now and queues 9 for loading.
                        for (int i = 0; i < arr.length(); i++) {
                            int id = arr.getInt(i);
                            Physician p = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(id);
                            if (p == null) {
                                newIds.put(arr.getInt(i));
                            } else {
                                participants.add(p);
                            }
                        }
                        Collections.sort(participants, new LastNameComparator());
                        adapter = new PhysicianListAdapter(GroupParticipantsActivity.this, participants);
                        listView.setAdapter(adapter);
                        // In this case the spinner is left for loadPhysicians to hide.
                        if (newIds.length() > 0)
                            loadPhysicians(newIds,arr);
                        else progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        App.showErrorToast("Error",GroupParticipantsActivity.this);
                    }
                }
                else{
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressBar.setVisibility(View.GONE);

                App.showErrorToast("Error",GroupParticipantsActivity.this);
            }
        });
    }


    /**
     * ids are the missing ones to fetch; allIds is the full list, queried again afterwards so the
     * result holds old and newly stored physicians in server order. Ids still absent after the
     * fetch are skipped.
     */
    private void loadPhysicians(JSONArray ids, final JSONArray allIds) {

        new AsyncTask<JSONArray,Void,List<Physician>>() {
            @Override
            protected List<Physician> doInBackground(JSONArray... params) {
                try{
                    LinkActions.fetchUsers(params[0]);
                    List<Physician> participants = new ArrayList<>();
                    for (int i = 0; i < allIds.length(); i++) {
                        Physician p = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(allIds.getInt(i));
                        if (p != null)
                            participants.add(p);
                    }
                    return participants;
                }catch(Exception e){
                    // Any failure returns null, which onPostExecute turns into an error toast.
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(List<Physician> o) {
                if(o==null)
                {
                    App.showErrorToast("Error fetching participants", App.getAppContext());
                    progressBar.setVisibility(View.GONE);
                }
                else {
                    adapter = new PhysicianListAdapter(GroupParticipantsActivity.this, o);
                    listView.setAdapter(adapter);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }.execute(ids);




    }


    /**
     * Ignores clicks while no adapter is set.
     */
    @ItemClick
    void openPhysician( final int position)
    {
        if(adapter!=null && position>=0 && position<=adapter.getCount())
        {
            adapter.getItem(position).open(this);
        }

    }

    /**
     * The Up arrow, enabled in fetchParticipants, closes the screen.
     */
    @OptionsItem(android.R.id.home)
    void close() {
        finish();
    }

}
