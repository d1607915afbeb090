/*
 * Lists a patient's lab results. A loader keyed by componentId supplies the list, each finished
 * load builds a new adapter, and the search box filters that list. Two menu actions call the
 * server: one fetches message history, and one marks all results read and then fetches history.
 * The history fetch restarts the loader, which refreshes both the list and the enabled state of
 * the mark-read item. A subclass must bind the view fields before setupList runs. The reload
 * happens only if the fragment is still attached and visible when the reply arrives.
 */
package com.rennotia.practiceunite.results;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.FragmentHostActivity;
import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.loader.PatientResultsLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.util.ModelSync;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class LabResultsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<PatientLabResult>>, FlexibleAdapter.OnItemClickListener {

	
	RecyclerView resultsList;
	
	EditText searchView;
	
	ProgressBar progressBar;
	
	ViewGroup rootLayout;

	
	/**
	 * Passed to PatientResultsLoader to choose what to load. A subclass sets it from the arguments
	 * before the loader is created, and it stays 0 otherwise.
	 */
	int componentId = 0;
	private Menu optionsMenu;
	private FlexibleAdapter<PatientLabResult> adapter;

	/**
	 * The server call runs only from the Ok button. Cancel just closes the dialog.
	 */
	private void showMarkAllDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Are you sure?");
		alertDialog.setMessage("All your lab results will be marked as read.");
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				markAllAsRead();
			}
		});
		alertDialog.setNegativeButton("Cancel", null);
		alertDialog.create().show();
	}


	/**
	 * Every response, even one with an error status, goes on to loadHistory, so the list is
	 * reloaded either way. Only a transport failure stops here, with a toast and an error report.
	 */
	private void markAllAsRead() {

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
		ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
		Call<ResponseBody> call = apiClient.markReadAllLabResult( ServerApi.addCommonParams(null));
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// The callback can arrive after the fragment is detached, when getString would
				// fail, so it returns early.
				if (getActivity() == null)
					return;
				App.showToast(getString(R.string.results_fragment_error_loading_history));
				App.reportError(LabResultsFragment.class.getName(), new Exception(t), getString(R.string.results_fragment_error_loading_history));
				if(isVisible())
					progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

				loadHistory();
			}
		});
	}

	/**
	 * Fetches history from offset 0, stores each message locally, and then asks for the profiles
	 * of the users whose ids the sync returned.
	 */
	private void loadHistory() {

		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
		Call<ResponseBody> call = apiClient.getPmHistory(0);

		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (getActivity() == null)
					return;
				App.showToast(getString(R.string.results_fragment_error_loading_history));
				App.reportError(LabResultsFragment.class.getName(), new Exception(t), getString(R.string.results_fragment_error_loading_history));
				if(isVisible())
					progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

				try {

					// A null body, a non-array response or a database error all land in the catch.
					// The reload below still runs afterwards.
					ServerResponse apiResponse = new ServerResponse(response.body().string());
					JSONArray messages = (JSONArray) apiResponse.response;
					Physician sender = (Physician) App.getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(App.getAppContext()));
					JSONArray userIds = new JSONArray();
					for (int i = 0; i < messages.length(); i++) {
						// Only positive ids are gathered, and fetchUsers is skipped when there are
						// none.
						int id = ModelSync.syncPrivateMessage(messages.getJSONObject(i), App.getDatabaseHelper(), sender);
						if (id > 0)
							userIds.put(id);
					}

					if(userIds.length() > 0)
						LinkActions.fetchUsers(userIds);

				} catch (Exception ex) {
					App.showToast(getString(R.string.results_fragment_error_loading_history));
					App.reportError(LabResultsFragment.class.getName(), ex, getString(R.string.results_fragment_error_loading_history));
				}
				
				if (getActivity() != null && isVisible()) {
					progressBar.setVisibility(View.GONE);
					// Restarting reruns the loader for componentId. Through onLoadFinished this
					// rebuilds the adapter and the mark-read item's state.
					getLoaderManager().restartLoader(0, null, LabResultsFragment.this);
				}
			}
		});

	}

	private boolean hasUnreadResults() {
		
		// Returns true as soon as any result has a nonzero unreadCount. An empty list returns
		// false, which disables the mark-read item.
		if (results.size() > 0) {
			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).unreadCount != 0)
					return true;
			}
		}
		return false;
	}

	private void updateMarkReadItem() {
		if (optionsMenu != null) {
			MenuItem it = optionsMenu.findItem(R.id.menu_pm_read_mark);
			if (it != null) {
				if (!hasUnreadResults()) {
					it.setEnabled(false);
					// An alpha of 130 out of 255 dims the icon to about half so the disabled state
					// shows; 255 restores it.
					it.getIcon().setAlpha(130);
				} else {
					it.setEnabled(true);
					it.getIcon().setAlpha(255);
				}
			}
		}
	}

	@Override
	public boolean onItemClick(View view, int i) {
 
		// Opens the detail only when hosted by a FragmentHostActivity.
		if (getActivity() instanceof FragmentHostActivity)
			((FragmentHostActivity) getActivity()).openConversationDetail(adapter.getItem(i));

		return false;
	}

	/**
	 * Holds the latest loader output. Filtering always reads from this full list, while the
	 * adapter may show only a filtered part of it.
	 */
	private List<PatientLabResult> results = new ArrayList<>();

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}


	@Override
	public Loader<List<PatientLabResult>> onCreateLoader(int arg0, Bundle arg1) {
		return new PatientResultsLoader(getActivity(), componentId);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.activity_patient_results, menu);
		optionsMenu = menu;
		// The menu may be created after the first load has finished, so the item's state is set
		// here as well as in onLoadFinished.
		updateMarkReadItem();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			getActivity().onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.menu_pm_history) {
			loadHistory();
			return true;
		}


		if (item.getItemId() == R.id.menu_pm_read_mark) {
			showMarkAllDialog();
			return true;
		}
		return false;
	}


	@Override
	public void onResume() {
		super.onResume();

		// Clearing a leftover query triggers the text watcher, which resets the filter and shows
		// the full list again.
		if (searchView != null && searchView.getText().length() > 0)
			searchView.setText("");


	}

	void setupList() {
		
		resultsList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
		resultsList.addItemDecoration(new FlexibleItemDecoration(getActivity()).withDrawDividerOnLastItem(true).withDefaultDivider());
		// restartLoader drops any earlier loader, so each view setup starts a fresh load instead
		// of reusing old data.
		getLoaderManager().restartLoader(0, null, this);

		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {


			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				String newText = s.toString();
				// hasNewFilter skips the work when the text equals the current filter. Empty text
				// restores the full list directly; other text filters results after a 50 ms delay.
				if (adapter != null && adapter.hasNewFilter(newText)) {

					if (newText.length() == 0) {

						adapter.setFilter("");
						adapter.updateDataSet(results);
					} else {
						adapter.setFilter(newText);
						adapter.filterItems(results, 50L);
					}
				}
			}
		});

	}


	@Override
	public void onLoadFinished(Loader<List<PatientLabResult>> arg0, List<PatientLabResult> results) {

		// The loaded list becomes both the search source and the adapter's data. Because a new
		// adapter is built on each load, the click listener is attached again every time.
		this.results = results;
		adapter = new FlexibleAdapter<>(this.results);

		resultsList.setAdapter(adapter);

		adapter.addListener(LabResultsFragment.this);
		updateMarkReadItem();

	}

	@Override
	public void onLoaderReset(Loader<List<PatientLabResult>> arg0) {


	}
}
