/*
 * Shows one survey question and submits the answer from a menu action, on top of
 * SurveyQuestionActivity. onCreate reads the question from the intent extras before the superclass
 * is created, then sets the layout. Setting the layout fires this activity's notifier, whose
 * onViewChanged binds the text, input and slider views and then calls showQuestion. Because of
 * that order, showQuestion sees both the question and the views.
 */
package com.rennotia.practiceunite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rennotia.practiceunite.model.SurveyQuestion;

import java.util.HashMap;
import java.util.Map;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LeaveFeedbackActivity_ extends SurveyQuestionActivity implements HasViews, OnViewChangedListener
{
    private final Map<Class<?>, Object> injectedObjects;
    private final OnViewChangedNotifier injector;


    public LeaveFeedbackActivity_()
    {
        super();
        injector = new OnViewChangedNotifier();
        injectedObjects = new HashMap<Class<?>, Object>();
    }


    /**
     * The registration goes to whichever notifier is current, and onCreate makes that
     * this.injector first; setContentView later fires that same notifier.
     */
    private void initInjection(final Bundle savedInstanceState)
    {
        // Register this activity for view-change callbacks.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSurveyQuestion();
    }


    /**
     * With no extras, or no "surveyQuestion" key, question keeps the value it already had.
     */
    private void loadSurveyQuestion()
    {
        final Bundle extras = this.getIntent().getExtras();

        if (extras != null)
        {
            if (extras.containsKey("surveyQuestion"))
            {
                this.question = (SurveyQuestion) extras.getSerializable("surveyQuestion");
            }
        }
    }


    /**
     * The cast is unchecked: an id absent from the layout yields null, and a wrong view type fails
     * with ClassCastException in the caller.
     */
    @Override public <T extends View> T internalFindViewById(final int id)
    {
        return (T) this.findViewById(id);
    }


    @Override public void onCreate(final Bundle savedInstanceState)
    {
        // Use this activity's notifier while the superclass is created, then restore the previous one.
        final OnViewChangedNotifier oldInjector = OnViewChangedNotifier.replaceNotifier(this.injector);
        this.initInjection(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldInjector);
        // The notifier has been restored by now, but the overrides below call this.injector
        // directly, so onViewChanged still runs.
        this.setContentView(R.layout.activity_leave_feedback);
    }


    @Override public boolean onCreateOptionsMenu(final Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.simple_send, menu);

        return super.onCreateOptionsMenu(menu);
    }


    @Override public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Returning true consumes the send item; every other id falls through to the
            // superclass.
            case R.id.menu_send:
            {
                this.submitAnswer();

                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override public void setContentView(final int layoutResID)
    {
        super.setContentView(layoutResID);
        this.injector.notifyViewChanged(this);
    }


    /**
     * A new intent refreshes only the question field; this method does not call showQuestion.
     */
    @Override public void setIntent(final Intent newIntent)
    {
        super.setIntent(newIntent);
        this.loadSurveyQuestion();
    }


    @Override public void onViewChanged(final HasViews hasViews)
    {
        this.questionText = (TextView) hasViews.internalFindViewById(R.id.questionTextView);
        this.answerInput = (EditText) hasViews.internalFindViewById(R.id.answerEditText);
        this.minLabel = (TextView) hasViews.internalFindViewById(R.id.minValueTextView);
        this.maxLabel = (TextView) hasViews.internalFindViewById(R.id.maxValueTextView);
        this.selectedLabel = (TextView) hasViews.internalFindViewById(R.id.selectedValueTextView);
        this.sliderLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.scaleTypeLayout);
        this.slider = (SeekBar) hasViews.internalFindViewById(R.id.answerSeekBar);
        // Runs last, after all seven views are bound; any view missing from the layout stays null
        // here.
        this.showQuestion();
    }


    @Override public void setContentView(final View view, final ViewGroup.LayoutParams params)
    {
        super.setContentView(view, params);
        this.injector.notifyViewChanged(this);
    }


    @Override public void setContentView(final View view)
    {
        super.setContentView(view);
        this.injector.notifyViewChanged(this);
    }
}
