/*
 * HTML text view that collapses long text to three lines ending in a tinted " ... read more"
 * suffix, and switches between collapsed and full text on tap. onTextChanged stores each outside
 * text in fullText and, once laid out, swaps in the cut version. internalText marks the view's own
 * setText calls so they are not stored as the full text. onClick uses maxLines as its expanded or
 * collapsed state.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ExpandableTextView extends HtmlTextView implements View.OnClickListener {
    /**
     * Mirrors the value last passed to setMaxLines; MAX_VALUE means expanded.
     */
    private int maxLines = Integer.MAX_VALUE;

    /** Text as last set from outside, before any " ... read more" truncation. */
    private CharSequence fullText;

    /** True while this view sets its own text, so that text is not taken as the full text. */
    private boolean internalText;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public int getMyMaxLines() {
        return maxLines;
    }

    @Override
    public void onClick(View v) {
        // When collapsing, fullText is set without internalText, so onTextChanged runs again,
        // stores the same text and truncates it after layout.
        if (getMyMaxLines() == Integer.MAX_VALUE) {
            setMaxLines(3);
            setText(fullText);
        } else {
            // When expanding, fullText is written as internal text, so no truncation task is
            // posted and the three-line cap stays off.
            setMaxLines(Integer.MAX_VALUE);
            internalText = true;
            setText(fullText);
            internalText = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (internalText) {
            return;
        }
        fullText = text;
        // Posted so that line count and layout reflect the new text when it runs.
        post(new Runnable() {
            @Override
            public void run() {
                if (getLineCount() > 3) {
                    // Offset just past the third line. Example: an end of 120 keeps the first 108
                    // characters, and adding the 14-character suffix gives 122.
                    int end = getLayout().getLineEnd(2);
                    String textEndText = " ... read more";
                    // cut the third line short to leave room for the suffix
                    String tv = getText().subSequence(0, Math.max(0, end - 13 + 1)) + textEndText;

                    SpannableString ss = new SpannableString(tv);
                    // Colours the last 9 characters, the words "read more", opaque blue.
                    ss.setSpan(new ForegroundColorSpan(0xFF0000FF), tv.length() - 9, tv.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    internalText = true;
                    setText(ss);
                    internalText = false;

                } else {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Runs in both branches, so every outside text change leaves the view capped at
                // three lines.
                setMaxLines(3);
            }
        });
    }

    @Override
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        super.setMaxLines(maxLines);
    }
}
