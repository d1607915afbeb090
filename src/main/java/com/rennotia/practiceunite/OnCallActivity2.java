/*
 * Shows the on-call schedule for one category: the physicians on call now, each paired with a
 * covering physician when one is set. initView checks the category extra and calls loadSchedule,
 * which sends the category id and the current time to the server through Retrofit. The response's
 * data array goes to parseSchedule on a background thread. parseSchedule looks up each physician
 * in the local database, creates any that are missing from the JSON, and passes covering ids not
 * stored locally to LinkActions.fetchUsers. showList then fills or clears the list on the UI
 * thread, and tapping a row opens the on-call physician.
 */
package com.rennotia.practiceunite;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.adapter.OnCallArrayAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.OnCallCategory;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.LinkActions;
import com.j256.ormlite.dao.Dao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@EActivity(R.layout.activity_on_call2)
public class OnCallActivity2 extends PracticeUniteActivity {
	@Extra
	OnCallCategory category;
	@ViewById
    ProgressBar progressBar;
	@ViewById
	ListView listView;
	@ViewById
	TextView emptyView;
	@ViewById
	Toolbar toolbar;

	@OrmLiteDao(helper = DatabaseHelper.class)
	Dao<Physician, Integer> physicianDao;

	private OnCallArrayAdapter adapter;

	/**
	 * Holds one schedule row. covering is null when the physician has no covering id, or an empty
	 * Physician when that id is not yet stored locally.
	 */
	static public class PhysicianPair {
		Physician physician, covering;

		public PhysicianPair(Physician physician, Physician covering) {
			this.physician = physician;
			this.covering = covering;
		}

		public Physician getCoveringPhysician() {
			return covering;
		}

		public Physician getOnCallPhysician() {
			return physician;
		}
	}


	/**
	 * Called from parseSchedule's background thread, so the adapter refresh is posted to the main
	 * looper. The adapter is created in showList, which parseSchedule calls after this method
	 * returns, so on the first load no refresh is posted.
	 */
	void saveCoveringPhysicians(JSONArray coveringIds) {
        if (coveringIds != null && coveringIds.length() != 0) {
            try {
				LinkActions.fetchUsers(coveringIds);

                // refresh adapter with the fetched physicians
				if (adapter != null && !isFinishing()) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home-up finishes the screen; the method returns true for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Background
	public void loadSchedule() {
		// Locale.US keeps the digits ASCII whatever the device locale is; the time itself is in
		// the device's default time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", String.valueOf(category.id));
		String date = sdf.format(new java.util.Date());
		params.put("date", date);

		// toggleOrientation is paired with unlockOrientation in the callbacks below, except on the
		// paths that return early because the activity is finishing.
		App.toggleOrientation(this);
        RetrofitFactory.createApi(ApiClient.class)
                .onCallSchedule(params, ServerApi.addCommonParams(null))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (isFinishing()) {
                            return;
                        }
                        App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                        t.printStackTrace();
                        App.unlockOrientation(OnCallActivity2.this);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit leaves the body null for an unsuccessful HTTP status and puts
                        // the status text in message(), which is shown here.
                        if (response.body() != null) {
                            try {
                                ServerResponse resp = new ServerResponse(response.body().string());
                                // A missing data array gives null, which makes parseSchedule fail
                                // inside its try and show an empty list.
                                JSONArray data = ((JSONObject) resp.response).optJSONArray("data");
                                parseSchedule(data);
                                App.unlockOrientation(OnCallActivity2.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                App.unlockOrientation(OnCallActivity2.this);
                                // A parse failure shows the empty view rather than leaving the
                                // progress bar visible.
                                showList(new ArrayList<PhysicianPair>());
                            }
                        } else {
                            if (isFinishing()) {
                                return;
                            }
                            App.showErrorToast(response.message(), getApplicationContext());
                            App.unlockOrientation(OnCallActivity2.this);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
	}

	@UiThread
	void showList(List<PhysicianPair> result) {
		if (isFinishing()) {
			return;
		}
		progressBar.setVisibility(View.GONE);
		// An empty result hides the list, shows the empty view and clears any adapter left from an
		// earlier load.
		if (result.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
			}
			return;
		}

		if (adapter == null) {
			adapter = new OnCallArrayAdapter(this, R.layout.oncall_row, result);
			listView.setAdapter(adapter);
		} else {
			adapter.clear();
			adapter.addAll(result);
			adapter.notifyDataSetChanged();
		}

		if (listView.getVisibility() != View.VISIBLE) {
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Background
	void parseSchedule(JSONArray scheduleObject) {
		if (isFinishing()) {
			return;
		}

		List<PhysicianPair> result = new ArrayList<PhysicianPair>();
		JSONArray coveringIds = new JSONArray();
		try {
			for (int i = 0; i < scheduleObject.length(); i++) {
				// optInt yields 0 when the id is missing, so that row looks up id 0.
				Physician physician = physicianDao.queryForId(scheduleObject.getJSONObject(i).optInt("id"));
				Physician covering = null;
				if (physician == null) {
					// Unknown physicians are stored from their JSON, so later loads find them
					// locally.
					physician = new Physician(scheduleObject.getJSONObject(i));
                    physicianDao.create(physician);
                }
                if (physician.covering_physician_id > 0) {
					covering = physicianDao.queryForId(physician.covering_physician_id);
					// An empty Physician fills the pair for now, and its id is queued in
					// coveringIds to be fetched.
					if (covering == null) {
						covering = new Physician();
						coveringIds.put(physician.covering_physician_id);
					}
				}
				PhysicianPair pair = new PhysicianPair(physician, covering);
				result.add(pair);
			}
			if (coveringIds.length() > 0) {
				saveCoveringPhysicians(coveringIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		showList(result);
	}

	@ItemClick
	void listView(int pos) {
		PhysicianPair p = adapter.getItem(pos);
		if (p.getOnCallPhysician() != null) {
			p.getOnCallPhysician().open(this);
		}
	}


	@AfterViews
	void initView() {
		setSupportActionBar(toolbar);
		// Without a category there is nothing to request, so the screen closes before any load.
		if (category == null) {
			App.showErrorToast("Error", this);
			finish();
			return;
		}
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(category.name);
		}
		loadSchedule();
	}

}
