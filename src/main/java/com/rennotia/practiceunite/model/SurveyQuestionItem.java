/*
 * Converts a stored survey question into a form-ready item, mapping its type name to a numeric
 * kind and pulling poll choices or scale bounds out of the question. The user's answer is kept
 * separately through the response accessors.
 */
package com.rennotia.practiceunite.model;

import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Survey question item with response
 */
public class SurveyQuestionItem {
    // Response text
    private String response;

    public String text;
    public int id;

    // Input kind: 1 = text, 2 = scale, 3 = poll
    public int kind;

    public String choiceMode;

    // Scale params
    public int scaleMin;
    public int scaleMax;

    // Available choices for poll questions
    public List<String> choices;

    /**
     * Construct from question model
     * @throws Exception on error
     */
    public SurveyQuestionItem(SurveyQuestion question) throws Exception {
        this.text = question.text;
        this.id = question.id;

        // The type is matched ignoring case; any name other than poll, text or scale throws
        // TypeNotPresentException.
        switch (question.type.toLowerCase()) {
            case "poll":
                this.kind = 3;


                // A poll without options keeps choices and choiceMode null.
                if (question.options != null) {
                    // Parse extra options from JSON
                    JSONObject options = new JSONObject(question.options);
                    this.choiceMode = options.optString("m");

                    // getJSONArray throws JSONException when the options key is missing or not an
                    // array.
                    JSONArray items = options.getJSONArray("options");

                    if (this.choiceMode != null && items != null && items.length() > 0) {
                        // Example: an m of 1 with options [Yes, No] gives multiple with two
                        // choices; any other m value gives single.
                        this.choiceMode = this.choiceMode.equals("1") ? "multiple" : "single";
                        this.choices = new ArrayList<>();

                        for (int i = 0; i < items.length(); i++) {
                            this.choices.add(items.getString(i));
                        }
                    } else {
                        // An empty options array rejects the question with
                        // InvalidKeySpecException.
                        throw new InvalidKeySpecException();
                    }
                }

                break;

            case "text":
                this.kind = 1;
                break;

            case "scale":
                this.kind = 2;
                this.scaleMin = question.scale_min;
                this.scaleMax = question.scale_max;
                break;

            default:
                throw new TypeNotPresentException(question.type, null);
        }

    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
