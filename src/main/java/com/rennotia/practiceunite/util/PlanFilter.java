/*
 * Holds plan search criteria: consult or referral degree types, contact types, plans, ids, a query
 * and an empty flag. Filters are made through FilterBuilder, mostly via the three static
 * factories. build() copies across only the fields the builder was given, and ids can be set only
 * afterwards, through setIds.
 */
package com.rennotia.practiceunite.util;

import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.InsurancePlan;

import java.util.ArrayList;
import java.util.List;

public class PlanFilter {
    private List<String> types;
    private List<Integer> contactTypes;
    private List<InsurancePlan> plans;
    private List<Integer> ids;
    private String query;
    /**
     * Set by forQuery when the query is null or empty; the other two factories leave it false.
     */
    private boolean empty = false;

    public static PlanFilter forQueryAndPlans(String query, List<InsurancePlan> plans) {
        return new FilterBuilder().withFirstType(true).withQuery(query).withPlans(plans).build();
    }

    /**
     * Same as forQueryAndPlans but with the referral degree list as types.
     */
    public static PlanFilter forQueryAndPlansAlt(String query, List<InsurancePlan> plans) {
        return new FilterBuilder().withSecondType(true).withQuery(query).withPlans(plans).build();
    }

    public static PlanFilter forQuery(String query) {
        return new FilterBuilder().withQuery(query).withEmpty(query == null || query.length() <= 0).build();
    }

    private void setContactTypes(List<Integer> contactTypes) {
        this.contactTypes = contactTypes;
    }

    private void setTypes(List<String> types) {
        this.types = types;
    }

    /**
     * Getters return the stored lists themselves, so changes a caller makes show up in the filter.
     */
    public List<Integer> getContactTypes() {
        return contactTypes;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<InsurancePlan> getPlans() {
        return plans;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public String getQuery() {
        return query;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Copies a non-empty list; a null or empty one leaves the current plans unchanged rather than
     * clearing them.
     */
    public void setPlans(List<InsurancePlan> plans) {
        if (plans != null && plans.size() > 0) {
            this.plans = new ArrayList<>();
            this.plans.addAll(plans);
        }
    }

    public void setIds(List<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            this.ids = new ArrayList<>(ids);
        }
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public static class FilterBuilder {
        private boolean includeFirstType = false;
        private List<InsurancePlan> plans;
        private String query;
        private List<Integer> contactTypes;
        private boolean includeSecondType = false;
        private boolean empty;

        /**
         * If both type flags are set, the referral degrees win because they are set second. An
         * empty query string is not stored, so getQuery() returns null for it.
         */
        public PlanFilter build() {
            PlanFilter filter = new PlanFilter();

            if (includeFirstType) filter.setTypes(Consult.getConsultDegrees());
            if (includeSecondType)  filter.setTypes(Consult.getReferralDegrees());
            if (contactTypes != null) {
                filter.setContactTypes(contactTypes);
            }
            if (query != null && !query.isEmpty()) {
                filter.setQuery(query);
            }
            if (plans != null) {
                filter.setPlans(plans);
            }
            filter.setEmpty(empty);
            return filter;
        }

        /**
         * Copies the list; a null or empty one becomes null, so build() leaves the filter's plans
         * null.
         */
        public FilterBuilder withPlans(List<InsurancePlan> plans) {
            if (plans != null && plans.size() > 0) {
                this.plans = new ArrayList<>();
                this.plans.addAll(plans);
            } else {
                this.plans = null;
            }
            return this;
        }

        public FilterBuilder withQuery(String query) {
            this.query = query;
            return this;
        }

        public FilterBuilder withFirstType(boolean include) {
            includeFirstType = include;
            return this;
        }

        /**
         * Unlike withPlans, this keeps an empty list as an empty copy; only null clears it.
         */
        public FilterBuilder withContactTypes(List<Integer> contactTypes) {
            if (contactTypes != null) {
                this.contactTypes = new ArrayList<>();
                this.contactTypes.addAll(contactTypes);
            } else {
                this.contactTypes = null;
            }
            return this;
        }

        public FilterBuilder withSecondType(boolean include) {
            includeSecondType = include;
            return this;
        }

        public FilterBuilder withEmpty(boolean empty) {
            this.empty = empty;
            return this;
        }

    }

}
