/*
 * Shows one SurveyQuestion either as a slider over the question's scale or as a text box, and
 * sends the answer. showQuestion fills the screen and, for an unread question, asks the server to
 * mark it read and then stores read_at locally. submitAnswer builds the answer from whichever
 * input is showing, sends it under the question id, and on a reply with a body deletes the
 * question from the local table and closes. Both methods need the view fields bound and question
 * set first.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.SurveyQuestion;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One survey question on its own screen: a text answer, or a value on the question's scale.
 * Sending works as in FeedbackActivity: the answer goes to the hospital's feedback call and the
 * answered question is deleted locally.
 */
public class SurveyQuestionActivity extends PracticeUniteActivity {

    /**
     * The question shown; when it is null, showQuestion closes the screen and submitAnswer does
     * nothing.
     */
    SurveyQuestion question;

    TextView questionText;
    EditText answerInput;
    TextView minLabel;
    TextView maxLabel;
    TextView selectedLabel;
    RelativeLayout sliderLayout;
    SeekBar slider;

    /**
     * Shown during the send and cancelled by either callback.
     */
    ProgressDialog sendingDialog;

    /**
     * The type is matched without case, so "Scale" or "SCALE" also counts, and a null question is
     * never a scale.
     */
    private boolean isScale() {
        return question != null && "scale".equalsIgnoreCase(question.type);
    }

    /**
     * A scale question shows the slider from scale_min to scale_max; any other type shows the text
     * input. An unread question is confirmed read on the server, as in the feedback list.
     */
    void showQuestion() {
        if (question == null) {
            finish();
            return;
        }
        questionText.setText(question.text);

        if (isScale()) {
            answerInput.setVisibility(View.GONE);
            sliderLayout.setVisibility(View.VISIBLE);
            minLabel.setText(String.valueOf(question.scale_min));
            maxLabel.setText(String.valueOf(question.scale_max));
            // The slider runs from 0, so its progress is an offset from scale_min: for a scale of
            // 1 to 5 the max is 4 and progress 0 to 4 stands for 1 to 5.
            slider.setMax(question.scale_max - question.scale_min);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Adds scale_min back to show the real value: progress 2 on a 1 to 5 scale
                    // shows "selected: 3".
                    selectedLabel.setText("selected: " + (progress + question.scale_min));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // When progress is already 0, setProgress(0) does not call the listener, so the label
            // for the minimum is set directly on the next line.
            slider.setProgress(0);
            selectedLabel.setText("selected: " + question.scale_min);
        } else {
            sliderLayout.setVisibility(View.GONE);
            answerInput.setVisibility(View.VISIBLE);
        }

        // Asked only while read_at is empty. If the call fails or the reply has no body, read_at
        // stays null and the next showQuestion asks again.
        if (question.read_at == null) {
            RetrofitFactory.createApi(ApiClient.class)
                    .getSurveyQuestionRead(question.id, ServerApi.addCommonParams(null))
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    // The read time is the phone's time when the reply arrived,
                                    // not a time sent by the server.
                                    question.read_at = new Date();
                                    getDatabaseHelper().getSurveyQuestionDao().update(question);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
        }
    }

    /**
     * An empty text answer is refused with a toast. On a reply with a body the question is deleted
     * locally and the screen closes.
     */
    void submitAnswer() {
        if (question == null) {
            return;
        }
        String answer;
        if (isScale()) {
            // Same offset as in showQuestion: scale_min 1 with progress 3 sends "4".
            answer = String.valueOf(slider.getProgress() + question.scale_min);
        } else {
            // Only a zero-length answer is refused; an answer of spaces alone is sent.
            if (answerInput.getText().length() == 0) {
                App.showErrorToast("Please answer the question before submit", App.getAppContext());
                return;
            }
            answer = answerInput.getText().toString();
        }

        // The feedback call needs the hospital id, so without a stored hospital nothing is sent.
        Hospital hospital = App.getHospital(getDatabaseHelper());
        if (hospital == null) {
            App.showErrorToast("Error. Please try again.", this);
            return;
        }

        Map<String, String> feedback = new HashMap<>();
        // One entry keyed by the question id as text, so for id 12 and answer "4" the body is
        // {"12":"4"}.
        feedback.put(String.valueOf(question.id), answer);

        sendingDialog = ProgressDialog.show(this, "Please wait", "Sending");
        App.hideKeyboard(this);

        RetrofitFactory.createApi(ApiClient.class)
                .submitFeedBack(hospital.id, new JSONObject(feedback).toString(), ServerApi.addCommonParams(null))
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The dialog is cancelled before the body is checked, so it never stays up
                        // after a reply.
                        if (sendingDialog != null && sendingDialog.isShowing()) {
                            sendingDialog.cancel();
                        }
                        // Retrofit gives a null body for an unsuccessful status, so such a reply
                        // leaves the question in place and the screen open, with no message.
                        if (response.body() != null) {
                            try {
                                // The local copy is deleted only after the server reply with a
                                // body, so a failed send keeps the question for another try.
                                getDatabaseHelper().getSurveyQuestionDao().deleteById(question.id);
                                finish();
                            } catch (Exception e) {
                                App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (sendingDialog != null && sendingDialog.isShowing()) {
                            sendingDialog.cancel();
                        }
                        App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                        t.printStackTrace();
                    }
                });
    }
}
