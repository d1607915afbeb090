/*
 * Runs a physician search built from a PlanFilter and returns Physician objects sorted by last
 * name and then first name, ignoring case. The active flag, degrees, contact types, search words,
 * insurance plans and explicit ids each add one clause, and numConditions clauses are ANDed
 * together. On error the failure is reported and result is returned as it stood.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.model.InsurancePlan;
import com.rennotia.practiceunite.model.InsurancePlanPhysician;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.util.PlanFilter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.ArrayList;
import java.util.List;

public class PhysicianListLoader extends ResultLoader<List<Physician>> {
	private PlanFilter filter;
	
	public PhysicianListLoader(Context context, PlanFilter filter) {
		super(context);
		this.filter = filter;
	}
	
	@Override
	public List<Physician> loadInBackground() {
		try {
			QueryBuilder<Physician, Integer> qb = App.getDatabaseHelper().getPhysicianDao().queryBuilder();
			Where<Physician, Integer> where = qb.where();
			// Tracks how many top-level clauses exist so they can be combined once at the end.
			int numConditions = 0;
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
				// Each non-empty space-separated word adds one OR group over seven physician
				// columns plus special-interest names, so every word must match somewhere.
				String[] terms = filter.getQuery().split(" ");
				for(String term: terms){
					if(term.length() == 0)
						continue;

					String searchTerm = CallHelper.toLikePattern(term);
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
				// Selects ids of physicians linked to any chosen plan; an empty plan list is
				// skipped by the size check above.
				QueryBuilder<InsurancePlanPhysician, Integer> planLinkQuery = App.getDatabaseHelper().getInsurancePlanPhysicianDao().queryBuilder();
				planLinkQuery.selectColumns("physician_id")
				.where().in("insurancePlan_id", plIds);
				where.in("_id", planLinkQuery);
				numConditions++;
			}
			// Limits results to the filter's explicit ids; with ids {4, 9} only those two
			// physicians can match, whatever the other clauses allow.
			if(filter.getIds() != null && filter.getIds().size() > 0){
				where.in("_id", filter.getIds());
				numConditions++;
			}
			// A single clause is used as it is; two or more are joined, so search words "a b" plus
			// a plan list give and(3).
			if(numConditions > 1){
				where.and(numConditions);
				qb.setWhere(where);
			}

			qb.orderByRaw("last_name COLLATE NOCASE ASC, first_name COLLATE NOCASE ASC");
			// Runs the query with the case-insensitive name ordering and stores the list in result
			// before returning it.
			result = qb.query();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			App.reportError(PhysicianListLoader.class.getSimpleName(), e, "Error getting physicians list");
		}
		return result;
	}
}
