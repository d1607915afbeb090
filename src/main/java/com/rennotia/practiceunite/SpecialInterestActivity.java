/*
 * Lists the signed-in physician's special interests from the local database, each with its name,
 * approval status and a checkbox. The list is rebuilt on every resume. confirmRemove stores the
 * tapped item in selected and asks for confirmation. removeSelected then asks the server to remove
 * it, and only a response with a body leads to deleting it from the database and the list.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.sql.SQLException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class SpecialInterestActivity extends PUListActivity {
    ProgressDialog progressDialog;
    SpecialInterestAdapter adapter;
    SpecialInterest selected;
    /**
     * items is the same list given to ArrayAdapter, so adapter.remove in removeSelected also
     * removes the item from items, which getView reads.
     */
    public class SpecialInterestAdapter extends ArrayAdapter<SpecialInterest> {

        private Context context;
        private ArrayList<SpecialInterest> items;

        public SpecialInterestAdapter(Context context, int textViewResourceId,
                                      ArrayList<SpecialInterest> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.items = objects;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when there is one, and inflates a new one only when
            // convertView is null.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.checkbox_list_item2, parent, false);
            }
            final SpecialInterest interest = (SpecialInterest)items.get(index);
            if (interest != null) {
                TextView name = (TextView)v.findViewById(R.id.text1);
                TextView approved = (TextView)v.findViewById(R.id.text2);
                CheckBox check = (CheckBox) v.findViewById(R.id.checkBox1);
                name.setText(interest.name);
                // Approved interests show "Approved"; all others show "Pending approval".
                if (interest.is_approved) {
                    approved.setText("Approved");
                }else {
                    approved.setText("Pending approval");
                }

                // Every shown row is ticked, whatever its state.
                check.setChecked(true);

            }
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<SpecialInterest> interests = new ArrayList<SpecialInterest>();
        try {
            Physician user = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
            if (user == null) {
                finish();
                return;
            }
            for (SpecialInterest interest : user.special_interests) {
                interests.add(interest);
            }
            // The empty view shows when the physician has no special interests.
            getListView().setEmptyView(findViewById(R.id.empty));
            setListAdapter(adapter = new SpecialInterestAdapter(this, R.layout.checkbox_list_item2, interests));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    void finishActivity(){
        finish();
    }

    /**
     * Uses the selected field set by confirmRemove, so it must run after it; the progress dialog
     * is closed in both callbacks.
     */
    public void removeSelected() {
        progressDialog = ProgressDialog.show(this, "Please wait", "Removing special interest");
        ApiClient api = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> c = api.specialInterestRemove(selected.id, ServerApi.addCommonParams(null));
        c.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // Retrofit gives a null body for error responses, so only a successful reply
                // deletes the interest from the database and the list and clears selected.
                if (res.body() != null) {
                    try {
                        getDatabaseHelper().getSpecialInterestDao().delete(selected);
                        adapter.remove(selected);
                        adapter.notifyDataSetChanged();
                        selected = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Stores the tapped item in selected before the dialog opens, because the Remove button's
     * removeSelected reads it.
     */
    public void confirmRemove(int index) {
        selected = (SpecialInterest)getListAdapter().getItem(index);
        (new AlertDialog.Builder(this))
                .setTitle("Remove special interest?")
                .setMessage("Are you sure you want to remove '" + selected.name + "' from your special interests?")
                .setCancelable(false)
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        removeSelected();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Opens the add screen; onResume rebuilds the list from the database when this screen returns
     * to the front.
     */
    void openAddInterest() {
        AddSpecialInterestActivity_.intent(this).start();
    }
}
