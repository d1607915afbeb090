/*
 * Shows a form of search filters, keeps the user's choices in a string map, and runs the server
 * search with them. setupViews must run after toolbar, titleText and resultsList are set, because
 * it uses all three. It parses originalFilterJson into the map and builds the rows, either from a
 * stored JSON config or from a built-in default set. Row callbacks update the map through
 * onFilterChanged, and onApplyFilters sends it. A search with results returns RESULT_OK with the
 * results and the filter JSON. Back or up returns the untouched starting filter JSON with result
 * code 11 instead.
 */
package com.rennotia.practiceunite;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.FilterListAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.net.FilterApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.views.FilterOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class AdvancedFilterBaseActivity extends PracticeUniteActivity implements FilterListAdapter.FilterListener {

	Toolbar toolbar;
	TextView titleText;
	RecyclerView resultsList;
	FilterListAdapter filterAdapter;
	String originalFilterJson, groupId;
	String filteredDegrees;
	/**
	 * Filter name to string value, and an empty map means no criteria. Insurance holds a JSON
	 * array of plan ids, location holds a one-element JSON array, and distance is split out of the
	 * location value.
	 */
	private HashMap<String, String> filters = new HashMap<>();

	Dialog loadingDialog;

	private List<FilterOption> buildFilterItems() {
		List<FilterOption> items = new ArrayList<>();
		// When groups_only is "1", the form shrinks to just that toggle so the user can switch it
		// off again.
		if (filters.get("groups_only") != null && filters.get("groups_only").equals("1")) {
			items.add(new FilterOption("groups_only", "Groups Only", 3, null, filters.get("groups_only")));
		} else {
			try {
				// The config is a JSON array of objects with type, name and label, plus optional
				// placeholder and options.
				String configJson = App.getStringPref("contact_filter_config", null, App.getAppContext());
				// A null or empty preference falls back to the built-in list.
				if (TextUtils.isEmpty(configJson)) {
					items.addAll(defaultFilterItems());
				} else {
					JSONArray jsonArray = new JSONArray(configJson);
					for (int i = 0; i < jsonArray.length(); i++) {
						int filterType = -1;
						HashMap<String, String> options = new HashMap<>();
						JSONObject jObj = jsonArray.getJSONObject(i);
						// text maps to 1, choice to 2 and boolean to 3. Any other type keeps -1
						// and is skipped by the check below.
						if (jObj.getString("type").equals("text")) {
							filterType = 1;
						} else if (jObj.getString("type").equals("choice")) {
							// Each options element is an object whose pairs are merged into one
							// map, where a later duplicate key wins. For example,
							// [{"Male":"m"},{"Female":"f"}] gives Male→m and Female→f.
							String optionsStr = jObj.optString("options");
							if (!TextUtils.isEmpty(optionsStr)) {
								JSONArray optionsArray = new JSONArray(optionsStr);
								for (int j = 0; j < optionsArray.length(); j++) {
									JSONObject optionsObj = optionsArray.optJSONObject(j);
									Iterator key = optionsObj.keys();
									while (key.hasNext()) {
										String k = (String) key.next();
										options.put(k, optionsObj.getString(k));
									}
								}
							}
							filterType = 2;
						} else if (jObj.getString("type").equals("boolean")) {
							// A groups_only boolean from the config is left out whenever groupId
							// is set.
							if (!TextUtils.isEmpty(groupId) && jObj.getString("name").equals("groups_only")) {
								continue;
							}
							filterType = 3;
						}
						if (filterType > 0) {
							FilterOption option = new FilterOption(jObj.getString("name"), jObj.getString("label"),
									filterType, jObj.optString("placeholder"), filters.get(jObj.getString("name")));
							if (options.size() > 0) {
								option.withFilters(options);
							}
							// optJSONArray passes null when options is absent or is not a JSON
							// array.
							option.setJson(jObj.optJSONArray("options"));
							// A location row asks for fine location while the form is built, and
							// seeds its sort key with the stored distance.
							if (jObj.getString("name").equalsIgnoreCase("location")) {
								requestLocationPermission();
								option.setSortKey(filters.get("distance"));
							}
							items.add(option);
						}
					}
				}
			} catch (Exception e) {
				items = new ArrayList<>(defaultFilterItems());
			}
		}
		return items;
	}

	private List<FilterOption> defaultFilterItems() {
		List<FilterOption> items = new ArrayList<>();

		if (!TextUtils.isEmpty(groupId)) {
			items.add(new FilterOption("groups_only", "Groups Only", 3, null, filters.get("groups_only")));
		}
		items.add(new FilterOption("degree", "Degree", 1, null, filters.get("degree")));
		items.add(new FilterOption("department", "Department", 1, null, filters.get("department")));
		items.add(new FilterOption("specialty", "Specialty", 1, null, filters.get("specialty")));
		items.add(new FilterOption("groups", "Groups", 1, null, filters.get("groups")));
		items.add(new FilterOption("zip", "Zip Code", 1, null, filters.get("zip")));
		items.add(new FilterOption("insurance", "Insurance Plans", 1, null, filters.get("insurance")));
		FilterOption genderOption = new FilterOption("gender", "Gender", 2, null, filters.get("gender"));
		HashMap<String, String> options = new HashMap<>();
		options.put("Male", "m");
		options.put("Female", "f");
		genderOption.withFilters(options);
		items.add(genderOption);
		items.add(new FilterOption("uvisits", "Stat Visits Accepted", 3, null, filters.get("uvisits")));
		return items;
	}

	/**
	 * Asks only when fine location is not already granted, using request code 7402.
	 */
	private void requestLocationPermission() {
		if (!LinkActions.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					7402);
		}
	}

	@Override
	public void onApplyFilters() {
		// The empty-map check blocks a search with no criteria and shows a dialog instead.
		if (filters == null || filters.isEmpty()) {
			loadingDialog = App.showPositiveDialog(this, "Oops",
					"Please select at least one search criteria", "", "OK", null);
		} else {
			loadingDialog = ProgressDialog.show(this, "", "Please wait");
			FilterApiClient client = RetrofitFactory.createIfV2Api(FilterApiClient.class);
			client.getResults(filters, 50).enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						// A null body on an HTTP error, or a response that is not a JSONArray,
						// throws here and ends in the error toast.
						ServerResponse serverResponse = new ServerResponse(response.body().string());
						Intent intent = new Intent();
						JSONArray results = (JSONArray) serverResponse.response;
						// No results keeps the screen open. The return skips the cancel below so
						// the alert stays visible.
						if (results == null || results.length() == 0) {
							if (loadingDialog != null) {
								loadingDialog.dismiss();
							}
							loadingDialog = App.showPositiveDialog(AdvancedFilterBaseActivity.this, "Alert", "No Results", "", "Dismiss", null);
							return;
						} else {
							// Both extras are JSON strings: the result array and the filter map
							// that produced it.
							intent.putExtra("results", serverResponse.response.toString());
							intent.putExtra("filter", new JSONObject(filters).toString());
							setResult(RESULT_OK, intent);
							finish();
						}
					} catch (Exception e) {
						App.showErrorToast("Error", App.getAppContext());
					}
					// Reached after an exception, or just after finish on success, and closes the
					// progress dialog.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.cancel();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					App.showErrorToast("Error", App.getAppContext());
					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.cancel();
				}
			});
		}
	}

	@Override
	public void onFilterChanged(FilterOption option, String value) {
		// A null value clears that criterion.
		if (value == null) {
			filters.remove(option.name);
		} else {
			// Insurance values arrive as a JSON array of plan names and are stored as ids from the
			// local database. Names not found are dropped, so ["A","B"] with only A stored becomes
			// [idA]. A failure leaves the earlier value in place.
			if (option.name.equalsIgnoreCase("insurance")) {
				try {
					JSONArray jsonArray = new JSONArray(value);
					List<String> plans = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						plans.add(jsonArray.getString(i));
					}
					List<InsurancePlan> allPlans = getDatabaseHelper().getInsurancePlanDao().queryBuilder().where().in("name", plans).query();
					JSONArray idsArray = new JSONArray();
					for (InsurancePlan p : allPlans) {
						idsArray.put(p.id);
					}
					filters.put(option.name, idsArray.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A location value is [place, distance]. For example, ["10001","25"] stores
				// location ["10001"] and distance "25". A one-element array removes any old
				// distance.
				if (option.name.equalsIgnoreCase("location")) {
					try {
						JSONArray jsonArray = new JSONArray(value);
						filters.put(option.name, new JSONArray(new String[] {jsonArray.getString(0)}).toString());
						if (jsonArray.length() > 1) {
							filters.put("distance", jsonArray.getString(1));
						} else {
							filters.remove("distance");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					filters.put(option.name, value);
				}
			}
		}
		// Toggling groups_only changes which rows exist, so the whole list is rebuilt.
		if (option.name.equalsIgnoreCase("groups_only")) {
			// Rebuild form with new filters
			filterAdapter = new FilterListAdapter(buildFilterItems(), this, filteredDegrees);
			resultsList.setAdapter(filterAdapter);
		}
		// Re-runs onPrepareOptionsMenu so the clear item follows whether the map is empty.
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		// Back discards edits and returns the starting filter.
		finishWithFilter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_advanced_filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithFilter();
				break;

			case R.id.menu_filter_clear:
				// The last case, so there is no fall-through.
				resetFilters();
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling on pause keeps no dialog showing while the activity is in the background.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem clearItem = menu.findItem(R.id.menu_filter_clear);
		// Clear is shown only while at least one filter is set.
		clearItem.setVisible(filters != null && !filters.isEmpty());
		return true;
	}

	void finishWithFilter() {
		Intent output = new Intent();
		output.putExtra("filter", originalFilterJson);
		// Result code 11 marks a cancelled filter. After a reset, originalFilterJson is null, so
		// the "filter" extra is null.
		setResult(11, output);
		finish();
	}

	/**
	 * Scrolls to the top, drops focus and hides the keyboard, then clears and rebuilds the form
	 * 300 ms later on the main thread.
	 */
	void resetFilters() {
		resultsList.smoothScrollToPosition(0);
		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
			}
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing the starting JSON too means a later back press returns no filter rather
				// than the old one.
				originalFilterJson = null;
				filters.clear();
				filterAdapter = new FilterListAdapter(buildFilterItems(), AdvancedFilterBaseActivity.this, filteredDegrees);
				resultsList.setAdapter(filterAdapter);
			}
		}, 300);
	}

	protected void setupViews() {
		setSupportActionBar(toolbar);
		titleText.setText("Filter");
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		resultsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
		JSONObject filterObj = new JSONObject();
		// Unparseable JSON leaves the map empty and resets to "{}". If toStringMap fails, the map
		// keeps its current contents.
		if (originalFilterJson != null) {
			try {
				filterObj = new JSONObject(originalFilterJson);
				try {
					filters = LinkActions.toStringMap(filterObj);
				} catch (JSONException ignored) {
				}
			} catch (JSONException e) {
				filterObj = new JSONObject();
			}
		}
		// Stores the normalized form, so a null start becomes "{}".
		originalFilterJson = filterObj.toString();
		filterAdapter = new FilterListAdapter(buildFilterItems(), this, filteredDegrees);
		resultsList.setAdapter(filterAdapter);
		// Gives this list its own recycled-view pool.
		resultsList.setRecycledViewPool(new RecyclerView.RecycledViewPool() {
		});
	}

}
