/*
 * Lists the survey questions stored locally that are unanswered and inside their visibility
 * window, and lets the user answer them one at a time. loadQuestions runs on every resume,
 * rebuilds the adapter from the database and reports each question not yet read to the server,
 * after which SurveyReadCallback stamps read_at locally. An answer goes through the adapter's
 * listener into sendFeedback, which posts it. On a response with a body, sendFeedback drops the
 * row from the list and deletes the question from the database. sendingDialog is shared by
 * sendFeedback, its callbacks and onPause.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.adapter.FeedbackAdapter;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.SurveyQuestion;
import com.rennotia.practiceunite.model.SurveyQuestionItem;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;
import okhttp3.ResponseBody;

public class FeedbackActivity extends PracticeUniteActivity {

    /**
     * Must be bound before onResume, since loadQuestions uses it and emptyView without a null
     * check.
     */
    RecyclerView recyclerView;
    ViewGroup emptyView;

    /**
     * Progress shown while an answer is being posted; it is cancelled by either callback or when
     * the activity pauses.
     */
    ProgressDialog sendingDialog;

    /**
     * Rows as read from the database on the last load. It can hold more entries than the adapter
     * if a SurveyQuestionItem could not be built.
     */
    List<SurveyQuestion> questions = new ArrayList<>();
    private FeedbackAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        if (sendingDialog != null && sendingDialog.isShowing()) {
            sendingDialog.cancel();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Reloading here means that returning to the screen picks up questions synced or answered
        // since the last visit.
        loadQuestions();
    }

    public void loadQuestions() {
        List<SurveyQuestionItem> itemList;

        try {
            QueryBuilder<SurveyQuestion, Integer> queryBuilder = getDatabaseHelper().getSurveyQuestionDao().queryBuilder();
            // Keeps a question only while answered_at is null and now lies between visible_from
            // and visible_until, both ends inclusive. The newest created_at comes first.
            queryBuilder.where().isNull("answered_at")
                    .and().ge("visible_until", new Date()).and().le("visible_from", new Date());
            queryBuilder.orderBy("created_at", false);

            this.questions = queryBuilder.query();
            itemList = new ArrayList<>();
            for (SurveyQuestion item : questions) {
                try {
                    // A question whose item cannot be built is left out of the list but stays in
                    // questions, so it is still marked read below.
                    itemList.add(new SurveyQuestionItem(item));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLException e) {

            // On a query failure the method returns before the views or adapter are touched, so
            // the previous list stays on screen.
            App.reportError(this.getClass().getName(), e, "Error displaying feedback");
            App.showErrorToast("Error displaying feedback", this);
            return;
        }

        if (itemList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // A new adapter is made on each load. Submissions report the item and its position, but
        // sendFeedback finds the row again by id.
        adapter = new FeedbackAdapter(itemList, new FeedbackAdapter.AnswerSubmitListener() {
            @Override
            public void onAnswerSubmitted(SurveyQuestionItem ques, int position) {
                sendFeedback(ques, position);
            }
        });
        recyclerView.setAdapter(adapter);

        // mark unread questions as read on the server
        for (SurveyQuestion ques : questions) {
            // Only questions with no read_at are reported. If the request fails, read_at stays
            // null and the next resume sends it again.
            if (ques.read_at == null) {
                ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
                apiClient.getSurveyQuestionRead(ques.id, ServerApi.addCommonParams(null)).
                        enqueue(new SurveyReadCallback(this, ques));
            }
        }

        if (questions.size() == 0) {
            // Rebuilds the options menu when no question is left to show.
            invalidateOptionsMenu();
        }
    }

    private void sendFeedback(final SurveyQuestionItem item, final int position) {

        Map<String, String> feedback = new HashMap<>();
        // The answer is sent as a one-entry JSON object keyed by the question id as text; for
        // example, id 42 with response "yes" becomes {"42":"yes"}.
        feedback.put(String.valueOf(item.id), item.getResponse());

        Hospital thisHospital = App.getHospital(this.getDatabaseHelper());
        // Without a hospital there is no id for the request, so nothing is sent and no dialog
        // appears.
        if (thisHospital == null) {
            App.showErrorToast("Error. Please try again.", this);
            return;
        }

        // Reuses a dialog that is already up, so quick repeat submissions do not stack dialogs.
        if (sendingDialog == null || !sendingDialog.isShowing()) {
            sendingDialog = ProgressDialog.show(this, "Please wait", "Sending");
        }

        int hospitalId = thisHospital.id;
        App.hideKeyboard(this);

        ApiClient apiClient = RetrofitFactory.createApi(ApiClient.class);
        apiClient.submitFeedBack(hospitalId, new JSONObject(feedback).toString(),
                ServerApi.addCommonParams(null)).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {

                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.cancel();
                }

                // Any response with a body counts as success. A response with a null body only
                // shows a toast and leaves the question in place.
                if (response.body() != null) {
                    try {

                        List<SurveyQuestionItem> items = adapter.getItems();
                        int index = -1;
                        for (int i = 0; i < items.size(); i++) {
                            // Looks the row up by id rather than by the submitted position, which
                            // can shift after earlier removals.
                            if (String.valueOf(items.get(i).id).equals(String.valueOf(item.id))) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            items.remove(index);
                            adapter.notifyItemRemoved(index);
                        }

                        SurveyQuestion answeredQuestion = getDatabaseHelper().getSurveyQuestionDao().queryForId(item.id);
                        // Deleting the local row keeps the question out of the next loadQuestions
                        // query, since answered_at is never set here.
                        getDatabaseHelper().getSurveyQuestionDao().delete(answeredQuestion);

                        // Swaps to the empty view once the last question is answered.
                        if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                        e.printStackTrace();
                    }
                } else {
                    App.showErrorToast("Error. Please try again.", getApplicationContext());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {

                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.cancel();
                }
                // The question stays listed, so the user can submit it again.
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }
        });
    }

    void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager
                .VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Callback for the read report of one question. It holds the same SurveyQuestion instance that
     * was loaded, so the update also writes that row's other fields as they were loaded.
     */
    private class SurveyReadCallback implements retrofit2.Callback<ResponseBody> {
        private SurveyQuestion question;

        public SurveyReadCallback(Context ctx, SurveyQuestion qu) {
            this.question = qu;
        }

        @Override
        public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.body() != null) {
                try {
                    // Stamped with the device's time when the server answers, not when the list
                    // was shown.
                    question.read_at = new Date();
                    getDatabaseHelper().getSurveyQuestionDao().update(question);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
            t.printStackTrace();
        }
    }
}
