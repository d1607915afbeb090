/*
 * Shows a searchable, alphabetically indexed list of insurance plans from the local database and
 * lets the user tick plans on or off. onCreate seeds a PhysicianOptions filter with the plans
 * linked to the current user's physician. PlanCursorLoader runs a name-prefix query in the
 * background, and onLoadFinished hands the cursor to PlanAdapter, which checks each row against
 * the filter. A row click toggles its plan: with a physician loaded, addPlan or removePlan ask the
 * server first and change the filter and local link table only on success; otherwise only the
 * filter changes. The filter goes back to the caller as the "filter" extra.
 */
package com.rennotia.practiceunite;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.SectionIndexer;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class InsurancePlanListActivity extends PUListActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {
	/**
	 * When true, rows use the single-choice layout, and a click replaces the selection, returns
	 * the result and closes the activity.
	 */
	Boolean			singleSelect = false;
	PlanAdapter adapter;
	/**
	 * Set of selected plans that the adapter checks rows against and that is returned to the
	 * caller.
	 */
	PhysicianOptions filter;
	Physician physician;
	SearchView					searchView;
	
    private void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}

	/**
	 * Static so the static PlanCursorLoader can read it; it is assigned in onCreate, which must
	 * run before any load.
	 */
	static Dao<InsurancePlan, Integer>	insurancePlanDao;

	@Override
    public void onBackPressed() {
        // The current filter is returned on every back press, so multi-select edits reach the
        // caller without an explicit confirm.
        setResult(Activity.RESULT_OK, new Intent()
                .putExtra("filter", filter));
        super.onBackPressed();
    }

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		try {
			insurancePlanDao = getDatabaseHelper().getInsurancePlanDao();
			// Seeds the filter from each InsurancePlanPhysician row whose physician_id matches the
			// user's physician, so plans already linked start checked.
			if (filter == null) {
				filter = new PhysicianOptions();
				physician = getDatabaseHelper().getPhysicianDao()
						.queryForId(App.getUserId(this));
				// Without a physician for the user id, the activity closes before any list is
				// shown.
				if (physician == null) {
					finish();
					return;
				}
				for (InsurancePlanPhysician reason : getDatabaseHelper().getInsurancePlanPhysicianDao()
						.queryForEq("physician_id", physician.id)) {
					filter.insurancePlans.add(reason.insurancePlan);
				}
			}
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		PlanCursorLoader loader = new PlanCursorLoader(this);
		// The loader takes its query from the search view at creation time, which is why
		// restarting the loader is enough to apply new text.
		if (searchView != null && searchView.getQuery() != null) {
			loader.query = searchView.getQuery().toString();
		}
		return loader;
	}

   	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_clear, menu);
		setSearchView((SearchView) menu.findItem(R.id.menu_search)
				.getActionView());
		searchView.setQueryHint("Search insurance plans");
		searchView.setOnQueryTextListener(this);
		// With a physician loaded, the clear item is hidden.
		if (physician != null)
			menu.findItem(R.id.menu_clear).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Releases the adapter's hold on the old cursor.
		adapter.swapCursor(null);
	}
	
	@Override
	public boolean onQueryTextChange(String s) {
		// The new text is read from searchView when the loader is created, not from s.
		getLoaderManager().restartLoader(0, null, this);
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		// Returning false leaves submit handling to the SearchView; filtering already happens on
		// each text change.
		return false;
	}

	public class PlanAdapter extends CursorAdapter implements SectionIndexer {
		AlphabetIndexer	alphabetIndexer;

		public PlanAdapter(Context ctx, Cursor cursor) {
			super(ctx, cursor);
			updateIndexer(cursor);
		}

		/**
		 * Rebuilds the indexer for each new cursor; a null cursor keeps the previous one. Section
		 * 0 is a space and sections 1 to 26 are A to Z, so getPositionForSection(1) gives the
		 * first row whose name starts with A.
		 */
		public void updateIndexer(Cursor cursor) {
			if (cursor != null) {
				alphabetIndexer = new AlphabetIndexer(cursor,
						cursor.getColumnIndex("name"),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
				alphabetIndexer.setCursor(cursor);
			}
		}

		@Override
		public void bindView(View row, Context ctx, Cursor cursor) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			CheckedTextView c = (CheckedTextView) row
					.findViewById(android.R.id.text1);
			c.setText(name);

			// Each bind loads the full plan by its _id, one database query per visible row, to
			// test membership in the filter.
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			try {
				InsurancePlan insurancePlan = insurancePlanDao.queryForId(id);
				c.setChecked(filter.insurancePlans.contains(insurancePlan));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// The index methods need a non-null cursor to have passed through updateIndexer first.
			return alphabetIndexer.getPositionForSection(sectionIndex);
		}

		@Override
		public int getSectionForPosition(int position) {
			return alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return alphabetIndexer.getSections();
		}

		@Override
		public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(ctx);
			if (singleSelect)
				return li.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
			else
				return li.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		}
	}

	public static class PlanCursorLoader extends CursorLoader {

		/**
		 * Registered on each loaded cursor so a content change forces a reload.
		 */
		private final ForceLoadContentObserver	contentObserver	= new ForceLoadContentObserver();
		String query;
		
		public PlanCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			try {
				QueryBuilder<InsurancePlan, Integer> qb = insurancePlanDao.queryBuilder();
				// Distinct name and _id rows sorted ascending by name; AlphabetIndexer needs this
				// sort order, and _id is what bindView and onPlanClicked read.
				qb.distinct();
				qb.selectColumns("name", "_id");
				// Prefix match only: typing "Ae" gives LIKE 'Ae%'. Empty or null text lists every
				// plan.
				if (query != null && !query.isEmpty())
					qb.where().like("name", query + "%");
				qb.orderBy("name", true);
				
				// The adapter works on the raw Android cursor behind the ORMLite iterator
				CloseableIterator<InsurancePlan> iterator = insurancePlanDao.iterator(qb.prepare());
				cursor = ((AndroidDatabaseResults) iterator.getRawResults()).getRawCursor();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				// Calling getCount runs the query here on the background thread instead of later
				// on the UI thread.
				cursor.getCount();
				Log.v("v", "Cursor count: " + cursor.getCount());
				cursor.registerContentObserver(contentObserver);
			}
			return cursor;
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		adapter.swapCursor(arg1);
		adapter.updateIndexer(arg1);
		// The adapter is set on the ListView again after each swap.
		getListView().setAdapter(adapter);
	}
	void setupList() {
		getListView().setEmptyView(findViewById(R.id.empty));
		getListView().setFastScrollEnabled(false);
		setListAdapter(adapter = new PlanAdapter(this, null));
		getLoaderManager().initLoader(0, null, this);
	}
	
	private ProgressDialog	waitDialog;

	public void addPlan(final InsurancePlan plan) {
		// waitDialog is a single field, so a second add or remove before the first finishes
		// replaces the dialog reference.
		waitDialog = ProgressDialog.show(this, "Please wait", "Adding insurance plan");
		
		RetrofitFactory.createApi(ApiClient.class).insurancePlanAdd(plan.id, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
			
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				// A non-success response leaves the filter and link table unchanged.
				if (!response.isSuccessful()) {
					waitDialog.cancel();
					return;
				}
				try {
					// Only after the server accepts the add are the filter, the link row and the
					// checkmarks updated.
					filter.insurancePlans.add(plan);
					InsurancePlanPhysician reason = new InsurancePlanPhysician(physician, plan);
					getDatabaseHelper().getInsurancePlanPhysicianDao().create(reason);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				waitDialog.cancel();
			}
			
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				t.printStackTrace();
				waitDialog.cancel();
				
			}
		});
	}

	public void removePlan(final InsurancePlan plan) {
		waitDialog = ProgressDialog.show(this, "Please wait", "Removing insurance plan");
		
		RetrofitFactory.createApi(ApiClient.class).insurancePlanRemove(plan.id, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
			
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (!response.isSuccessful()) {
					waitDialog.cancel();
					return;
				}
				try {
					filter.insurancePlans.remove(plan);
					DeleteBuilder<InsurancePlanPhysician, Integer> builder = getDatabaseHelper().getInsurancePlanPhysicianDao()
							.deleteBuilder();
					// Deletes the link rows that match both this physician and this plan.
					builder.where().eq("physician_id", physician.id).and()
							.eq("insurancePlan_id", plan.id);
					builder.delete();
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
				waitDialog.cancel();
			}
			
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				t.printStackTrace();
				waitDialog.cancel();
				
			}
		});
	}

	void goBack() {
		onBackPressed();
	}

	public void onPlanClicked(int i) {
		Log.v("dev.TESTPOINT", "Clicked: " + i);
		Cursor cursor = adapter.getCursor();
		// i is the list position, used to read that row's _id from the current cursor.
		cursor.moveToPosition(i);
		int id = cursor.getInt(cursor.getColumnIndex("_id"));

		InsurancePlan plan = null;
		try {
			plan = insurancePlanDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A failed lookup or missing plan ignores the click.
		if (plan == null)
			return;

		// Toggle: an unselected plan is added and a selected one removed. With a physician, the
		// checkmark changes only once addPlan or removePlan get a successful reply, since they
		// update the filter in their callbacks.
		if (!filter.insurancePlans.contains(plan)) {
			// In single-select mode, clicking plan B while A is selected clears A first, so at
			// most one plan stays in the filter.
			if (singleSelect)
				filter.insurancePlans.clear();

			if (physician != null)
				addPlan(plan);
			else
				filter.insurancePlans.add(plan);
		} else {
			if (physician != null)
				removePlan(plan);
			else
				filter.insurancePlans.remove(plan);
		}
		adapter.notifyDataSetChanged();
		// Single select returns right after the click.
		if (singleSelect) {
			setResult(Activity.RESULT_OK, new Intent()
			.putExtra("filter", filter));
			finish();
		}
	}

	/**
	 * Clears only the in-memory selection; no server call is made and no link rows are deleted.
	 */
	void clearSelection() {
		filter.insurancePlans.clear();
		adapter.notifyDataSetChanged();
	}
}
