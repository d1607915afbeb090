/*
 * Shows a searchable, alphabetically indexed list of physicians from the local ORMLite database
 * and lets the user collect picked physicians as chips in a flow layout. Typing in searchField or
 * the search view restarts loader 0, which builds a new PhysicianCursorLoader; that loader
 * snapshots the search text and reads the static filter and DAOs to run the query off the main
 * thread. onLoadFinished swaps the resulting cursor into PhysicianCursorAdapter, which rebuilds
 * its AlphabetIndexer for fast scrolling and loads each row's Physician by id when binding.
 * onCreate must run before any load, since it sets the static DAOs and filter; initViews then
 * wires the views and starts the loader.
 */
package com.rennotia.practiceunite;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.FlowLayout;
import com.rennotia.practiceunite.misc.MaxHeightScrollView;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhysicianPickerActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, TextWatcher {

	/**
	 * These are static so the static PhysicianCursorLoader can read them without a reference to
	 * the activity.
	 */
	static PhysicianOptions filter;
	static EditText searchField;
	FloatingActionButton fab;
    MaxHeightScrollView scrollView;
    Dao<Physician, Integer> pickerDao;
    PhysicianCursorAdapter cursorAdapter;
    FlowLayout flowLayout;
	Toolbar toolbar;
	ListView listView;
	/**
	 * Static DAOs are assigned in onCreate and shared with the static loader; they stay null if
	 * fetching them throws.
	 */
	static Dao<Physician, Integer> physicianDao;
    static Dao<SpecialInterest, Integer> specialInterestDao;
    static Dao<InsurancePlanPhysician, Integer> insurancePlanPhysicianDao;
    /**
     * The getter fetches this helper once and reuses it until onDestroy releases it and clears the
     * field.
     */
    private volatile DatabaseHelper databaseHelper = null;
	
	public DatabaseHelper getDatabaseHelper() {
		if (databaseHelper == null) {
			databaseHelper =
					OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

    public ListView getListView() {
        return listView;
    }

    public void setListAdapter(PhysicianCursorAdapter adapter) {
       listView.setAdapter(adapter);
    }

    /**
     * Adds a chip for the physician at list position position. The chip row and the floating
     * button become visible on the first pick, the cursor is moved to that row to read its _id,
     * and the full Physician is reloaded through pickerDao. A failed query is only printed, so no
     * chip appears.
     */
    public void addPhysicianView(int position) {
        if(flowLayout.getVisibility() != View.VISIBLE) {
            flowLayout.setVisibility(View.VISIBLE);
        }

        if(fab.getVisibility() != View.VISIBLE) {
            fab.setVisibility(View.VISIBLE);
        }
        Cursor c = cursorAdapter.getCursor();
        c.moveToPosition(position);
        int id = c.getInt(c.getColumnIndex("_id"));

        try {
            final Physician physician = pickerDao.queryForId(id);
             LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.physician_selection_view, null, false);
            TextView name = v.findViewById(R.id.name);
            // The label is last name, a dot, then the first initial; for example Smith and John
            // give Smith.J, while a one-character first name is used whole.
            name.setText(physician.last_name+"."+((physician.first_name != null && physician.first_name.length()>1) ? physician.first_name.substring(0,1) : physician.first_name));

            Bitmap presenceIndicator = physician.getPresence().bitmap;
            ImageView presenceIndicatorView = v.findViewById(R.id.presenceIndicatorView);
            // A presence with no bitmap hides the indicator instead of leaving a blank slot.
            if(presenceIndicator == null) {
                presenceIndicatorView.setVisibility(View.GONE);
            } else {
                presenceIndicatorView.setVisibility(View.VISIBLE);
                presenceIndicatorView.setImageBitmap(presenceIndicator);
            }

            // The physician is kept as the tag so the click handler can recover it; a tag of
            // another type is ignored.
            v.setTag(physician);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Physician tag = (Physician)v.getTag();
                        Log.i("PhysicianPickerActivity", "Clicked: " + tag.first_name);
                    } catch (ClassCastException e) { }

                }
            });
            flowLayout.addView(v);

            // Scrolls the chip container to its end so the newly added chip is in view.
            scrollView.fullScroll(View.FOCUS_DOWN);


        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The static DAOs must be set before any loader runs; on failure the error is only
			// printed and they keep their earlier values or null.
			physicianDao = getDatabaseHelper().getPhysicianDao();
            specialInterestDao = getDatabaseHelper().getSpecialInterestDao();
            insurancePlanPhysicianDao = getDatabaseHelper().getInsurancePlanPhysicianDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A fresh default filter replaces any left from an earlier instance, since the field is
		// static.
		PhysicianPickerActivity.filter = new PhysicianOptions();
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each restart builds a new loader, which captures the search field's current text.
        return new PhysicianCursorLoader(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released once and cleared so a later getDatabaseHelper call fetches a new helper instead
        // of returning the released one.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter holds no reference to data the loader is about to
        // close.
        cursorAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The indexer is rebuilt for the new cursor, and the adapter is set again with fast scroll
        // enabled so the section list follows the new rows.
        cursorAdapter.swapCursor(data);
        cursorAdapter.updateIndexer(data);
        getListView().setAdapter(cursorAdapter);
        getListView().setFastScrollEnabled(true);
    }
	
	void openFilter() {
        // Launches the filter screen with the current options under request code 1; its result
        // comes back through onFilterResult.
        PhysicianFilterActivity_.newFilterBuilder(this).filter(filter).startForResult(1);
    }

	void onFilterResult(int resultCode, Intent data) {
        Log.v("dev", resultCode + ": " + data);
        // Replaces the shared filter with the edited one, then restarts loader 0 so the list is
        // queried again with it.
        PhysicianPickerActivity.filter = (PhysicianOptions) data.getSerializableExtra("filter");
		getLoaderManager().restartLoader(0, null, this);
	}

    /**
     * Runs the physician query in loadInBackground; being static, it reads its query inputs from
     * the activity's static fields.
     */
    public static class PhysicianCursorLoader extends CursorLoader {
        private final ForceLoadContentObserver contentObserver = new ForceLoadContentObserver();
        private final String searchText;

        public PhysicianCursorLoader(Context ctx) {
            super(ctx);
            // The text is read once, here on the main thread, so a loader's query never changes
            // while it runs; it is null when no search field is set.
            searchText = searchField != null ? searchField.getText().toString() : null;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor results = null;
            try {
                QueryBuilder<Physician, Integer> queryBuilder = physicianDao.queryBuilder();
                Where<Physician, Integer> where = null;
                // Each non-empty space-separated word becomes one OR group matching last name,
                // first name, department, specialty, sub-specialty and degree against the
                // CallHelper.toLikePattern result, or the zip column by equality with the word's
                // AesCrypto.encryptBase64 value. Repeated spaces give empty words, which are
                // skipped.
                if (searchText != null && !searchText.isEmpty()) {
                    String queryText = searchText;
                    String[] words = queryText.split(" ");
                    int n = 0;
                    for (String word : words) {
                        if (word.length() != 0) {
                            if (where == null) {
                                where = queryBuilder.where();
                            }

                            String likeQueryWord = CallHelper.toLikePattern(word);

                            where.like("last_name", likeQueryWord).or()
                            .like("first_name", likeQueryWord).or()
                            .eq("zip", AesCrypto.encryptBase64(word)).or()
                            .like("department", likeQueryWord).or()
                            .like("specialty", likeQueryWord).or()
                            .like("sub_specialty", likeQueryWord).or()
                            .like("degree", likeQueryWord);
                            n++;
                        }
                    }
                    // and(n) joins the last n OR groups with AND, so each word must match some
                    // column; for example "smith cardio" gives two groups and both must hold. A
                    // single group stands alone.
                    if (n > 1) {
                        where.and(n);
                    }
                }
                // The insurance filter keeps physicians whose _id is in a subquery of physician_id
                // values linked to any selected plan id; it is ANDed onto the word clauses when
                // those exist.
                if(filter.insurancePlans.size() > 0) {
                    List<Integer> ids = new ArrayList<>();
                    for(InsurancePlan ip : filter.insurancePlans) ids.add(ip.id);
                    QueryBuilder inner_qb = insurancePlanPhysicianDao.queryBuilder();
                    inner_qb.selectColumns("physician_id");
                    inner_qb.where()
                    .in("insurancePlan_id", ids);
                    if(where == null) {
                        where = queryBuilder.where();
                    } else {
                        where.and();
                    }

                    where.in("_id", inner_qb);
                }
                // is_active = true applies only when neither search words nor insurance plans
                // produced a clause, so a search or plan filter can return inactive physicians.
                if (where == null) {
                    where = queryBuilder.where();
                    where.eq("is_active", true);
                }
                // Ascending last_name order matters because the AlphabetIndexer built on this
                // cursor expects rows sorted by that column.
                queryBuilder.orderBy("last_name", true);

                // Invoke SQLite
                CloseableIterator iterator = physicianDao.iterator(queryBuilder.prepare());
                // The raw Android cursor is taken from the iterator's results so CursorAdapter can
                // read it directly.
                AndroidDatabaseResults rawResults = (AndroidDatabaseResults) iterator.getRawResults();
                results = rawResults.getRawCursor();
            } catch (Exception e) {
                // Any query failure is only printed and leaves results null; onLoadFinished then
                // swaps in no cursor and the indexer keeps its previous state.
                e.printStackTrace();
            }
            if (results != null) {
                results.getCount(); // Ensure the cursor window is filled
                Log.v("v", "Cursor count: " + results.getCount());
                // Registering the loader's observer makes a content change on this cursor trigger
                // a fresh load.
                results.registerContentObserver(contentObserver);
            }
            return results;
        }
    }

	/**
	 * Binds each row by reloading its Physician by _id and exposes an AlphabetIndexer over
	 * last_name as the list's fast-scroll sections.
	 */
	public class PhysicianCursorAdapter extends CursorAdapter implements SectionIndexer {
	    AlphabetIndexer indexer;
		
		public PhysicianCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, c);
            updateIndexer(c);
        }

        /**
         * A null cursor keeps the previous indexer; otherwise the sections are a space followed by
         * A to Z, 27 in all, matched against the last_name column.
         */
        public void updateIndexer(Cursor cursor) {
            if(cursor != null) {
                // Construct indexer from current query
                indexer = new AlphabetIndexer(cursor,
                        cursor.getColumnIndex("last_name"),
                        " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                indexer.setCursor(cursor);
            }
        }

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			TextView text3 = (TextView) view.findViewById(R.id.text3);
			ImageView activeIndicatorImageView = (ImageView) view.findViewById(R.id.activeIndicatorImageView);
			View info = (View) view.findViewById(R.id.phyInfoButton);
			// The info button is hidden on every row.
			info.setVisibility(View.GONE);
			try {
				int physicianId = cursor.getInt(cursor.getColumnIndex("_id"));
				// Each bound row runs its own query by id; if it throws, the row keeps whatever
				// text the reused view last showed.
				Physician physician = ((Physician) getDatabaseHelper().getPhysicianDao().queryForId(physicianId));
				text1.setText(physician.toString());
				String subtitle = physician.getSubtitle();
				// A null or empty subtitle or mood collapses its line with GONE so the row
				// shrinks.
				if(subtitle == null || subtitle.isEmpty()) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
					text2.setText(physician.getSubtitle());
				}
				if(physician.mood == null || physician.mood.isEmpty()) {
					text3.setVisibility(View.GONE);
				} else {
					text3.setVisibility(View.VISIBLE);
					text3.setText(physician.mood);
				}
				activeIndicatorImageView.setImageBitmap(physician.getPresence().bitmap);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        LayoutInflater inflater = LayoutInflater.from(context);
	        View view = inflater.inflate(R.layout.physician_picker_list_item, parent, false);
			// DEV: Data binding happens in bindView!
	        return view;
		}

		@Override
		public int getPositionForSection(int section) {
			// Before the first non-null cursor there is no indexer, so every position maps to
			// section 0 and the section list is empty.
			if (indexer == null) {
				return 0;
			}
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			if (indexer == null) {
				return 0;
			}
			return indexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			if (indexer == null) {
				return new Object[0];
			}
			return indexer.getSections();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every query change restarts loader 0 and returns false so the SearchView keeps its
		// default handling.
		getLoaderManager().restartLoader(0, null, this);
		return false;
	}
	
	/**
	 * Requires toolbar, searchField and listView to be set before it runs. It attaches the text
	 * listener, the empty view and an adapter with no cursor; initLoader then reuses a running
	 * loader 0 or starts one.
	 */
	void initViews() {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        searchField.addTextChangedListener(this);

		getListView().setEmptyView(findViewById(R.id.empty));
		
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
        cursorAdapter = new PhysicianCursorAdapter(this, R.layout.physician_picker_list_item,  null, new String[]{"_id", "last_name"}, new int[]{android.R.id.text1, android.R.id.text2});
		setListAdapter(cursorAdapter);

        getLoaderManager().initLoader(0, null, this);
		
	}

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Every edit restarts loader 0, discarding any load in flight and querying with the new
        // text.
        getLoaderManager().restartLoader(0, null, this);
    }
}
