package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.text.TextUtils;

import com.rennotia.practiceunite.adapter.ComponentsCursorAdapter;
import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Event;
import com.rennotia.practiceunite.model.HospitalComponent;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.Date;
import java.util.List;

/**
 * Works out the badge text for one home-screen component: "new" for a bare marker, a number string
 * for a count, or null when no badge is shown.
 */
public class ComponentBadgeLoader extends ResultLoader<String> {

    private int componentId = 0;
    private String componentLabel = "";

    public ComponentsCursorAdapter.ComponentHolder spec;

    public String summary;

    private DatabaseHelper getDatabaseHelper(){
        return  App.getDatabaseHelper();
    }

    public ComponentBadgeLoader(Context context, ComponentsCursorAdapter.ComponentHolder spec) {
        super(context);
        this.componentId = spec.componentId;
        this.componentLabel = spec.type;
        this.spec = spec;
    }

    public ComponentBadgeLoader(Context context, int componentId, String componentLabel) {
        super(context);
        this.componentId = componentId;
        this.componentLabel = componentLabel;
    }
    @Override
    public String loadInBackground() {
        try{
            int userId = App.getUserId(getContext());
            // Every branch keys off the stored component's type rather than the label passed in; a
            // missing row throws and ends in the null result below.
            HospitalComponent component = getDatabaseHelper().getHospitalComponentDao().queryForId(componentId);
            int count;
            // Each case returns as soon as it finds something to show; a break falls through to
            // the null return at the end.
            switch(component.type){
                case "News":
                    // Articles dated in the future are not counted, so they do not light the badge
                    // early.
                    if((int) getDatabaseHelper().getNewsItemDao().countOf(
                            getDatabaseHelper().getNewsItemDao().queryBuilder().setCountOf(true).where()
                                    .isNull("read_at").and().le("article_date", new Date())
                                    .prepare()) > 0)
                        return "new";
                    break;
                case "Feedback":
                    // Only feedback inside its visibility window (from <= now <= until) and still
                    // unread counts.
                    if((int) getDatabaseHelper().getSurveyQuestionDao().countOf(
                            getDatabaseHelper().getSurveyQuestionDao().queryBuilder().setCountOf(true).where()
                                    .ge("visible_until", new Date()).and()
                                    .le("visible_from", new Date()).and().isNull("read_at").prepare()) > 0)
                        return "new";
                    break;
                case "Alerts":
                    if((int) getDatabaseHelper().getAlertDao().countOf(
                            getDatabaseHelper().getAlertDao().queryBuilder().setCountOf(true).where()
                                    .isNull("read_at").prepare()) > 0)
                        return "new";
                    break;
                // CEO Connect counts come from private messages
                case "CEO Connect":
                    // Counts unconfirmed CEO Connect messages addressed to the current user; the
                    // badge shows the number.
                    QueryBuilder<PrivateMessage, Integer> ceoQuery = getDatabaseHelper()
                            .getPrivateMessageDao().queryBuilder();
                    ceoQuery.setCountOf(true);
                    Where<PrivateMessage, Integer> ceoWhere = ceoQuery.where();
                    ceoWhere.isNull("receipt_confirmed_at");
                    ceoWhere.and();
                    ceoWhere.eq("is_ceo_connect", true);
                    ceoWhere.and();
                    ceoWhere.eq("receiver_id", userId);
                    count = (int) getDatabaseHelper().getPrivateMessageDao().countOf(ceoQuery.prepare());
                    if(count > 0) {
                        return count+"";
                    }
                    break;

                case  "Events":
                    QueryBuilder<Event, Integer> eventQuery = getDatabaseHelper().getEventDao().queryBuilder();
                    eventQuery.setCountOf(true);
                    Where<Event, Integer> eventWhere = eventQuery.where();
                    // The badge shows for events not yet viewed or changed since, but only if they
                    // have not started yet.
                    eventWhere.or(eventWhere.isNull("viewed_at"), eventWhere.eq("updated", true)).and()
                            .ge("start_date" ,new Date());

                    if((int) getDatabaseHelper().getEventDao().countOf(eventQuery.prepare()) > 0){
                        return "new";
                    }
                    break;
                // Both consult types share the same count.
                case "Consult2":
                case "Consult":
                    QueryBuilder<Consult, Integer> consultQuery = getDatabaseHelper().getConsultDao().queryBuilder();
                    consultQuery.setCountOf(true);
                    Where<Consult, Integer> consultWhere = consultQuery.where();
                    consultWhere.isNull("consult_type").eq("consult_type", "consult").or(2);
                    consultWhere.and().isNull("receipt_confirmed_at");
                    consultWhere.and(); consultWhere.eq("receiver_id", userId);
                    // When consults can be answered, only those still pending count.
                    if(Consult.hasConsultResponseActions()){
                        consultWhere.and().eq("status", "pending");
                    }

                    count = (int) getDatabaseHelper().getConsultDao().countOf(consultQuery.prepare());
                    if(count > 0) {
                        return count+"";
                    }
                    break;
                case "Referral":
                    QueryBuilder<Consult, Integer> referralQuery = getDatabaseHelper().getConsultDao().queryBuilder();
                    referralQuery.setCountOf(true);
                    Where<Consult, Integer> referralWhere = referralQuery.where();
                    referralWhere.isNull("receipt_confirmed_at");
                    referralWhere.and(); referralWhere.eq("receiver_id", userId);
                    // Same rule as consults: only pending referrals count when referrals can be
                    // answered.
                    if(Consult.hasReferralResponseActions()){
                        referralWhere.and().eq("status", "pending");
                    }
                    referralWhere.and().eq("consult_type", "referral");
                    count = (int) getDatabaseHelper().getConsultDao().countOf(referralQuery.prepare());
                    if(count > 0) {
                        return count+"";
                    }
                    break;
                case "Secure Text":
                    count = countPhysicianMessages(component,userId );
                    if(count > 0) {
                        return count+"";
                    }
                    break;
                case "Patients":
                    // New or updated patients take precedence: they give "new" even when patient
                    // messages are also waiting.
                    QueryBuilder patientQuery = getDatabaseHelper().getPatientDao().queryBuilder();
                    patientQuery.setCountOf(true);
                    Where patientWhere = patientQuery.where();
                    patientWhere.eq("updated",true);
                    int newPatients = (int)getDatabaseHelper().getPatientDao().countOf(patientWhere.prepare());
                    QueryBuilder<PrivateMessage, Integer> patientMessageQuery = getDatabaseHelper().getPrivateMessageDao().queryBuilder();
                    patientMessageQuery.setCountOf(true);
                    Where<PrivateMessage, Integer> patientMessageWhere = patientMessageQuery.where();
                    // Counts unconfirmed patient-linked messages sent to this user; a patient_id
                    // of 0 means the message has no patient.
                    patientMessageWhere.and(
                            patientMessageWhere.ne("patient_id", 0),
                            patientMessageWhere.isNull("receipt_confirmed_at"),
                            patientMessageWhere.eq("receiver_id", userId)
                    );
                    int patientPmCount = (int)
                            getDatabaseHelper().getPrivateMessageDao().countOf(patientMessageQuery.prepare());
                    if(newPatients > 0) {
                        return "new";
                    } else if (patientPmCount > 0) {
                        return patientPmCount + "";
                    }
                    break;
                default:
                    // Component types not listed here never get a badge.
                    return null;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Counts unconfirmed non-CEO messages to the user. With physician menu items on this
     * component, it sums messages from each listed sender; without them, it counts messages from
     * senders not listed under any component.
     */
    public int countPhysicianMessages( HospitalComponent component , int userId) throws  Exception{
        QueryBuilder<PrivateMessage, Integer> pmbuilder = getDatabaseHelper().getPrivateMessageDao().queryBuilder();
        pmbuilder.setCountOf(true);
        List<HospitalComponentMenuItem> phisicanMenuItems = getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder().where().eq("hospital_component_id", component.id).and().eq("name", "physician").query();
        int count = 0;
        if(phisicanMenuItems.size() > 0){
            for(HospitalComponentMenuItem physicianItem : phisicanMenuItems){
                // Already filtered by the query; this check repeats the name rule.
                if(!physicianItem.name.equals("physician")) continue;
                // where() starts a fresh condition, so each pass counts one sender rather than
                // piling up clauses from earlier passes.
                Where<PrivateMessage, Integer> where = pmbuilder.where();
                where.isNull("receipt_confirmed_at");
                where.and(); where.eq("is_ceo_connect", false);
                where.and(); where.eq("receiver_id", userId);
                where.and(); where.eq("sender_id", physicianItem.value);
                count += (int) getDatabaseHelper().getPrivateMessageDao().countOf(pmbuilder.prepare());
            }

        }
        else{
            // No physician items for this component: count unread messages from senders
            // that are not listed under any physician menu item
            phisicanMenuItems.clear();
            phisicanMenuItems = getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder()
                    .where().eq("name", "physician")
                    .query();
            // These clauses are stacked without joining; the and() after the loop combines them
            // into one condition.
            Where<PrivateMessage, Integer> where = pmbuilder.where();
            where.isNull("receipt_confirmed_at");
            where.eq("is_ceo_connect", false);
            where.eq("receiver_id", userId);

            for(HospitalComponentMenuItem item : phisicanMenuItems){
                // Items with no sender value add no exclusion.
                if( TextUtils.isEmpty(item.value)) continue;
                where.ne("sender_id", item.value);
            }
            where.and(phisicanMenuItems.size() + 3);
            count += (int) getDatabaseHelper().getPrivateMessageDao().countOf(pmbuilder.prepare());
        }
        return count;
    }
}
