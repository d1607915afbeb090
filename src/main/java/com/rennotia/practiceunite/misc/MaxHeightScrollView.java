/*
 * A scroll view whose height never goes above a maximum read from its XML attributes. The
 * constructor reads that maximum once and skips it in the layout editor. onMeasure replaces the
 * parent's height spec with AT_MOST that value, so the parent's own height limit is not applied.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.rennotia.practiceunite.R;

public class MaxHeightScrollView extends ScrollView {
    private final int defaultMaxHeight = 200;
    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        if(!isInEditMode())readStyledHeight(context, attributeSet);
    }

    private void readStyledHeight(Context context, AttributeSet attrs){
        if(attrs!=null) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // Index 0 of the MaxHeightScrollView styleable. Falls back to 200 px when the attribute is not set.
            maxHeight = styledAttrs.getDimensionPixelSize(0, defaultMaxHeight);
            // The styled array must be recycled once it has been read.
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMs, int heightMs){
        super.onMeasure(widthMs, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
