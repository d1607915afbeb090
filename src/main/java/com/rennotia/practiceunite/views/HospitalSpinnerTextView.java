/*
 * MaterialSpinner that restyles itself after the library constructor has run. It reads two colours
 * from the XML attributes, applies app padding and a selector background, and then reapplies each
 * colour only if one was given.
 */
package com.rennotia.practiceunite.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jaredrummler.materialspinner.R;


public class HospitalSpinnerTextView extends MaterialSpinner {

    public HospitalSpinnerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaterialSpinner);
        int defaultTextColor = this.getTextColors().getDefaultColor();
        // -1 marks "no background colour given"; only a different value replaces the selector
        // drawable.
        int defaultBackgroundColor = -1;
        int backgroundColor;
        int textColor;

        try {
            // Reads raw indices 1 and 5 of the library's MaterialSpinner styleable. The array is
            // recycled in finally even if a read throws.
            backgroundColor = ta.getColor(1, defaultBackgroundColor);
            textColor = ta.getColor(5, defaultTextColor);
        } finally {
            ta.recycle();
        }
        Resources r = getResources();
        final int paddingTop = r.getDimensionPixelSize(com.rennotia.practiceunite.R.dimen.ms__padding_top);
        final int paddingBottom = r.getDimensionPixelSize(com.rennotia.practiceunite.R.dimen.ms__padding_left);
        this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        this.setClickable(true);
        // Left padding comes from ms__padding_left; top, right and bottom come from
        // ms__padding_top.
        this.setPadding(paddingBottom, paddingTop, paddingTop, paddingTop);
        this.setBackgroundResource(com.rennotia.practiceunite.R.drawable.ms__selector);
        if (backgroundColor != defaultBackgroundColor) {
            this.setBackgroundColor(backgroundColor);
        }

        if (textColor != defaultTextColor) {
            this.setTextColor(textColor);
        }
        // This gravity replaces the START | CENTER_VERTICAL set earlier.
        this.setGravity(Gravity.CENTER);
    }


}
