/*
 * Renders a list of survey questions as free-text, numeric scale or choice rows, and hands a
 * filled-in question back to a listener when its submit button is pressed. getItemViewType returns
 * each item's kind, onCreateViewHolder picks the matching holder, and each holder's bind fills its
 * widgets from the item and from the adapter-wide answers array. While the user edits, each holder
 * kind writes its current answer into answers under the question id, so values survive view
 * recycling and are restored on the next bind. On submit, a holder copies the answer onto its
 * SurveyQuestionItem with setResponse and passes it, with its position, to the
 * AnswerSubmitListener.
 */
package com.rennotia.practiceunite.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.model.SurveyQuestionItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> {

    List<SurveyQuestionItem> items;
    private AnswerSubmitListener listener;
    /**
     * Draft answers keyed by question id and shared by every holder, so an answer outlives the
     * view that showed it. Text questions store the typed text, scale questions the integer as a
     * string, and choice questions a JSON array of choice view ids such as [1000,1002].
     */
    private SparseArray<String> answers = new SparseArray<>();
    public FeedbackAdapter(List<SurveyQuestionItem> items, AnswerSubmitListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    public List<SurveyQuestionItem> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's kind doubles as the view type: 1 for text, 2 for scale and 3 for choice,
        // matching the cases in onCreateViewHolder.
        return items.get(position).kind;
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        FeedbackViewHolder holder = null;
        // Any kind other than 1, 2 or 3 leaves holder null.
        switch(viewType) {
            // answer choice
            case 3:
                View pollView = inflater.inflate(R.layout.feedback_poll_type, parent, false);
                holder = new ChoiceViewHolder(pollView);
                break;
            // scale question
            case 2:
                View bubbleView = inflater.inflate(R.layout.feedback_scale_type, parent, false);
                holder = new ScaleViewHolder(bubbleView);
                break;
            // text based response
            case 1:
                View textView = inflater.inflate(R.layout.feedback_text_type, parent, false);
                holder = new TextAnswerViewHolder(textView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(FeedbackViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    abstract class FeedbackViewHolder extends RecyclerView.ViewHolder
    {
        TextView questionView;
        Button submitButton;

        FeedbackViewHolder(View v)
        {
            super(v);
            questionView = (TextView) v.findViewById(R.id.question_text_view);
            submitButton = (Button)v.findViewById(R.id.feedback_submit);
            // The click handler is attached only when a listener was given at construction;
            // without one the submit button does nothing.
            if(listener != null)
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubmit();
                    }
                });
        }

        abstract void bind(SurveyQuestionItem item);

        protected abstract void onSubmit();

        /**
         * Looks the item up by the holder's current adapter position rather than the item last
         * bound. Returns null while the holder has no position, which is reported as a negative
         * value.
         */
        protected SurveyQuestionItem getItem() {
            if(getAdapterPosition() < 0)
                return null;
            return items.get(getAdapterPosition());
        }
    }

    private class TextAnswerViewHolder extends FeedbackViewHolder
    {
        EditText answerInput;
        /**
         * Stays -1 until bind, so the text watcher stores nothing before a question is shown.
         */
        private int questionId = -1;
        TextAnswerViewHolder(View v)
        {
            super(v);
            answerInput = (EditText) v.findViewById(R.id.answer_input);
            answerInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // store the typed answer
                    if(s.length() > 0 && questionId > 0)
                    {
                        // Empty text is never stored, so clearing the field keeps the previous
                        // entry in answers.
                        answers.put(questionId,s.toString());
                    }
                }
            });
        }

        @Override
        void bind(SurveyQuestionItem item)
        {
            // questionId is set before setText because the watcher fires on setText; this files
            // the restored text under this question rather than under the one the recycled view
            // showed before.
            questionId = item.id;
            if(questionId > 0 && answers.get(questionId) != null)
            {
                answerInput.setText(answers.get(questionId));
            }
            else
            {
                answerInput.setText("");
            }
            questionView.setText(item.text);
        }

        @Override
        protected void onSubmit()
        {
            if(listener == null)
                return;
            // Checks the field itself, not answers, so a blank field is rejected with a toast even
            // when an earlier entry is stored.
            if(answerInput.getText().length() == 0)
            {
                App.showErrorToast("Please answer the question before submit",App.getAppContext());
                return;
            }
            SurveyQuestionItem item = collectAnswer();
            if(item != null)
            {
                listener.onAnswerSubmitted(item,getAdapterPosition());
            }
        }

        protected SurveyQuestionItem collectAnswer()
        {
            SurveyQuestionItem item = getItem();
            if(item != null)
            {
                item.setResponse(answerInput.getText().toString());
                return item;
            }
            return null;
        }
    }

    private class ScaleViewHolder extends FeedbackViewHolder implements SeekBar.OnSeekBarChangeListener
    {
        SeekBar seekBar;
        TextView minLabel;
        TextView maxLabel;
        TextView selectedLabel;
        /**
         * Offset between the seek bar's progress, which starts at 0, and the question's scale
         * values.
         */
        int minValue;
        int currentValue;
        private int questionId = -1;
        ScaleViewHolder(View v) {
            super(v);
            seekBar = (SeekBar)v.findViewById(R.id.feedback_scale);
            minLabel = (TextView)v.findViewById(R.id.progress_min);
            maxLabel = (TextView)v.findViewById(R.id.progress_max);
            selectedLabel = (TextView)v.findViewById(R.id.selected_progress);
            seekBar.setOnSeekBarChangeListener(this);
        }

        @Override
        void bind(SurveyQuestionItem item) {
            questionId = item.id;
            if(questionId > 0 && answers.get(questionId) != null)
            {
                String val = answers.get(questionId);
                // The stored entry is the decimal string written by onProgressChanged, parsed back
                // to an int.
                currentValue = Integer.parseInt(val);
            }
            else
            {
                currentValue = item.scaleMin + (int)Math.ceil((item.scaleMax - item.scaleMin) / 2.0);
            }
            // minValue must be set before setMax and setProgress, because both can fire
            // onProgressChanged, which adds minValue to the progress. The bar spans scaleMax -
            // scaleMin steps, so 1 to 10 gives 9 steps.
            minValue = item.scaleMin;
            seekBar.setMax(item.scaleMax - item.scaleMin);
            minLabel.setText(String.valueOf(item.scaleMin));
            maxLabel.setText(String.valueOf(item.scaleMax));
            // Restores the stored value, or starts at the midpoint of the range, rounded up: min 1
            // and max 10 give progress ceil(4.5) = 5, the value 6.
            seekBar.setProgress(currentValue - item.scaleMin);
            questionView.setText(item.text);
        }

        @Override
        protected void onSubmit() {
            if(listener == null)
                return;

            SurveyQuestionItem item = collectScale();
            if(item != null)
            {
                listener.onAnswerSubmitted(item,getAdapterPosition());
            }
        }

        protected SurveyQuestionItem collectScale()
        {
            SurveyQuestionItem item = getItem();
            if(item != null)
            {
                // Submits the value last set by bind or reported by onProgressChanged, as a
                // decimal string.
                item.setResponse(String.valueOf(currentValue));
            }
            return item;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Turns progress back into a scale value and records it. This also runs for
            // programmatic changes made in bind, so showing a question can store its starting
            // value.
            currentValue = progress + minValue;
            if(questionId > 0)
            {
                answers.put(questionId,String.valueOf(currentValue));
            }
            selectedLabel.setText("selected: " + currentValue);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class ChoiceViewHolder extends FeedbackViewHolder
    {
        ChoiceViewHolder(View v) {
            super(v);
            singleGroup = (RadioGroup)v.findViewById(R.id.single_choice_group);
            multiGroup = (LinearLayout)v.findViewById(R.id.multi_choice_group);
            singleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck in bind reports -1, and this guard ignores it, so clearing the
                    // buttons does not erase the stored choice.
                    if(checkedId < 0 || selectedQuestionId <= 0)
                        return;
                    // Stores the checked button's view id, which is 1000 plus its choice index, as
                    // a one-element JSON array; the third choice gives [1002].
                    answers.put(selectedQuestionId, new JSONArray().put(checkedId).toString());
                }
            });
        }
        RadioGroup singleGroup;
        LinearLayout multiGroup;
        private int selectedQuestionId;

        @Override
        void bind(SurveyQuestionItem item) {

            selectedQuestionId = item.id;
            questionView.setText(item.text);
            // choiceMode is matched case-insensitively here. For any mode other than single or
            // multiple, neither group is touched.
            if(item.choiceMode.equalsIgnoreCase("single"))
            {
                singleGroup.setVisibility(View.VISIBLE);
                multiGroup.setVisibility(View.GONE);
                // clearCheck runs before the old buttons are removed and the new ones added, so
                // the group keeps no checked id from the previous question.
                singleGroup.clearCheck();
                singleGroup.removeAllViews();
                for(int i = 0; i < item.choices.size(); i++)
                {
                    RadioButton button = new RadioButton(singleGroup.getContext());
                    button.setText(item.choices.get(i));
                    // Ids start at 1000 so that choice i maps to 1000 + i; stored answers rely on
                    // this mapping.
                    button.setId(1000 + i);
                    singleGroup.addView(button);
                }
                if(selectedQuestionId > 0)
                {
                    if(answers.get(selectedQuestionId) != null)
                    {
                        try
                        {
                            JSONArray selected = new JSONArray(answers.get(selectedQuestionId));
                            // check fires the group listener, which writes the same array back. A
                            // malformed entry falls into the catch and leaves nothing checked.
                            singleGroup.check(selected.getInt(0));
                        }
                        catch(Exception err)
                        {
                            singleGroup.clearCheck();
                        }
                    }
                }
            }
            else if(item.choiceMode.equalsIgnoreCase("multiple"))
            {
                multiGroup.setVisibility(View.VISIBLE);
                singleGroup.setVisibility(View.GONE);
                multiGroup.removeAllViews();
                // Stored ids are read before any box exists, because setChecked below fires each
                // box's listener, which rewrites answers.
                Set<Integer> selected = new HashSet<>();
                try {
                    if (selectedQuestionId > 0) {
                        if (answers.get(selectedQuestionId) != null) {
                            JSONArray selectedIds = new JSONArray(answers.get(selectedQuestionId));
                            for (int i = 0; i < selectedIds.length(); i++)
                                selected.add(selectedIds.getInt(i));
                        }
                    }
                } catch (Exception err) {
                    // ignore a malformed stored answer
                }
                for(int i = 0; i < item.choices.size(); i++) {
                    final int checkId = 1000 + i;
                    CheckBox box = new CheckBox(multiGroup.getContext());
                    box.setId(checkId);
                    box.setText(item.choices.get(i));
                    // Each box takes the container's own layout params.
                    box.setLayoutParams(multiGroup.getLayoutParams());
                    box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(selectedQuestionId < 0)
                                return;

                            // Rebuilds the id set from answers on every toggle instead of reading
                            // the boxes, so the stored array stays the record. The set drops
                            // duplicates and does not keep the order of the ids.
                            Set<Integer> ids = new HashSet<>();
                            if(answers.get(selectedQuestionId) != null)
                            {
                                try {
                                    JSONArray selectedIds = new JSONArray(answers.get(selectedQuestionId));
                                    for(int i = 0; i < selectedIds.length(); i++)
                                        ids.add(selectedIds.getInt(i));
                                }
                                catch(JSONException err)
                                {

                                }
                            }
                            if(isChecked)
                                ids.add(buttonView.getId());
                            else
                                ids.remove(buttonView.getId());
                            JSONArray array = new JSONArray();
                            for(Integer i: ids)
                                array.put(i);
                            answers.put(selectedQuestionId, array.toString());
                        }
                    });
                    multiGroup.addView(box);
                    // The box is checked only after its listener is attached and the box is added.
                    // Restoring a stored selection therefore writes the same id back, and the set
                    // absorbs the duplicate.
                    box.setChecked(selected.contains(checkId));
                }
            }
        }

        @Override
        protected void onSubmit() {
            if(listener == null)
                return;

            SurveyQuestionItem item = collectSelection();
            if(item != null)
            {
                listener.onAnswerSubmitted(item,getAdapterPosition());
            }
        }

        protected SurveyQuestionItem collectSelection()
        {
            SurveyQuestionItem item = getItem();
            if(item == null)
                return null;
            if(item.choiceMode.equals("single"))
            {
               int selectedId = singleGroup.getCheckedRadioButtonId();
               if(selectedId < 0)
               {
                   App.showErrorToast("Please select an option before submit",App.getAppContext());
                   return null;
               }
               // The checked id is mapped back to its button through the child index. The button's
               // label, not its id, is submitted, so a choice labelled Often gives ["Often"].
               View selectedView = singleGroup.findViewById(selectedId);
               int childIndex = singleGroup.indexOfChild(selectedView);
               RadioButton selectedButton = (RadioButton) singleGroup.getChildAt(childIndex);
               JSONArray selectedArray = new JSONArray();
               selectedArray.put(selectedButton.getText().toString());
                item.setResponse(selectedArray.toString());
            }
            else if(item.choiceMode.equals("multiple"))
            {
                JSONArray selectedArray = new JSONArray();
                for(int i = 0; i < multiGroup.getChildCount(); i++)
                {
                    View child = multiGroup.getChildAt(i);
                    if(child instanceof CheckBox)
                    {
                        CheckBox box = (CheckBox)child;
                        if(box.isChecked())
                        {
                            // Collects the labels of the checked boxes in display order.
                            selectedArray.put(box.getText());
                        }
                    }
                }
                // An empty selection is refused with a toast and returns null, so the listener is
                // not called.
                if(selectedArray.length() == 0)
                {
                    App.showErrorToast("Please select one or more options before submit",App.getAppContext());
                    return null;
                }
                item.setResponse(selectedArray.toString());
            }
            return item;
        }
    }

    public interface AnswerSubmitListener
    {
        /**
         * Receives the question with its response set, and the holder's adapter position at the
         * moment of submit.
         */
        void onAnswerSubmitted(SurveyQuestionItem item, int position);
    }
}
