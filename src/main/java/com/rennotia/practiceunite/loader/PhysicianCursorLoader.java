/*
 * Builds a physician search from a PlanFilter and returns the matching rows as a raw Android
 * Cursor, ordered by last name and then first name, ignoring case. Each filter part that applies
 * adds one clause to a shared Where and raises numConditions. Exactly that many clauses are then
 * ANDed together, so a search with several words needs every word to match. Errors are reported
 * and give a null cursor.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.database.Cursor;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.util.PlanFilter;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;
import androidx.loader.content.CursorLoader;

public class PhysicianCursorLoader extends CursorLoader {

	private PlanFilter filter;
	
	public PhysicianCursorLoader(Context context, PlanFilter filter) {
		super(context);
		this.filter = filter;
	}
	
	@Override
	public Cursor loadInBackground() {
		
		Cursor cursor = null;
		try {
			QueryBuilder<Physician, Integer> qb = App.getDatabaseHelper().getPhysicianDao().queryBuilder();
			Where<Physician, Integer> where = qb.where();

			// Counts top-level clauses so where.and(n) can join them; a single clause needs no
			// joining.
			int numConditions = 0;
			
			// When the filter reports itself empty, only active physicians are listed.
			if(filter.isEmpty()){
				where.eq("is_active", true);
				numConditions++;
			}
			
			if(filter.getTypes() != null && filter.getTypes().size() > 0){
				where.in("degree", filter.getTypes());
				numConditions++;
			}
			
			if(filter.getContactTypes() != null && filter.getContactTypes().size() > 0){
				where.in("contact_type", filter.getContactTypes());
				numConditions++;
			}
			
			if(filter.getQuery() != null && filter.getQuery().length() > 0){
				
				Dao<SpecialInterest,Integer> interestDao = App.getDatabaseHelper().getSpecialInterestDao();

				// Each space-separated word becomes one OR group of eight tests; double spaces
				// give empty words, which are skipped. For "ann cardio" two groups are added and
				// numConditions rises by 2.
				String[] terms = filter.getQuery().split(" ");
				for(String term: terms){
					if(term.length() == 0)
						continue;

					String searchTerm = CallHelper.toLikePattern(term);

					// Subquery of physician ids that have a special interest whose name matches
					// the word.
					QueryBuilder<SpecialInterest, Integer> interestQuery = interestDao.queryBuilder();
					interestQuery.selectColumns("physician_id")
							.where().like("name", searchTerm);

					// a term matches if any of the eight conditions matches
					where.like("first_name", searchTerm)
							.like("last_name", searchTerm)
							.like("zip", searchTerm)
							.like("department", searchTerm)
							.like("specialty", searchTerm)
							.like("sub_specialty", searchTerm)
							.like("degree", searchTerm)
							.in("_id", interestQuery).or(8);

					numConditions++;
				}
			}
			
			if(filter.getPlans() != null && filter.getPlans().size() > 0){
				List<Integer> plIds = new ArrayList<Integer>();
				for(InsurancePlan plan: filter.getPlans()){
					plIds.add(plan.id);
				}
				
				// Ids of physicians linked to any selected plan through the plan-physician link
				// table.
				QueryBuilder<InsurancePlanPhysician, Integer> planLinkQuery = App.getDatabaseHelper().getInsurancePlanPhysicianDao().queryBuilder();
			     planLinkQuery.selectColumns("physician_id")
			    		 .where().in("insurancePlan_id", plIds);

				 where.in("_id", planLinkQuery);
				 numConditions++;
			}
			
			// With numConditions 3, and(3) combines the last three clauses into one.
			if(numConditions > 1){
				where.and(numConditions);
				qb.setWhere(where);
			}
			
			qb.orderByRaw("last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC");
	        // The iterator runs through the query builder, so the ordering set above applies; its
	        // raw results expose the underlying cursor, which is returned rather than closed here.
	        CloseableIterator<Physician> iter = where.iterator();
	        AndroidDatabaseResults results = (AndroidDatabaseResults)iter.getRawResults();
	        
	        cursor = results.getRawCursor();

		} catch (Exception e) {
			e.printStackTrace();
			App.reportError(PhysicianCursorLoader.class.getSimpleName(), e, "Error getting physicians list");
		}
        return cursor;
	}
}
