/*
 * Places children left to right and starts a new row when the next child would pass the available
 * width. onMeasure measures each visible child, counts the rows it needs and stores the row height
 * in lineHeight. onLayout then places children in the same order using that stored value, so
 * measuring must run before layout. Every row moves down by one shared height, not by the height
 * of its own tallest child.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    public static class FlowLayoutParams extends ViewGroup.LayoutParams{
        public final int horizontalSpacing;
        public final int verticalSpacing;

        public FlowLayoutParams(int hs, int vs){
            super(0, 0);
            // Each instance gets 20 px of horizontal spacing after a child and 10 px of vertical
            // spacing per row.
            horizontalSpacing = 20;
            verticalSpacing = 10;
        }
    }

    /**
     * Row advance written by onMeasure and read by onLayout: the tallest measured child plus its
     * vertical spacing.
     */
    private int lineHeight;
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams(){
        return new FlowLayoutParams(1, 1);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bot) {
        int mWidth = r - l;
        int childCount = getChildCount();
        int x = getPaddingLeft();
        int y = getPaddingTop();

        for(int idx=0; idx<childCount; idx++){
            View child = getChildAt(idx);
            if(child.getVisibility()==GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            FlowLayoutParams layoutParams = (FlowLayoutParams)child.getLayoutParams();

            // Example: with a 300 px width and 120 px children at 20 px spacing, the first two
            // children sit at x 0 and x 140. The third would end at 400, so it wraps to the left
            // padding on the next row.
            if(x+childWidth>mWidth){
                x = getPaddingLeft();
                y += lineHeight;
            }

            child.layout(x, y, x+childWidth, y+childHeight);
            x+= childWidth + layoutParams.horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom();
        int childCount = getChildCount();

        int x = getPaddingLeft();
        int y = getPaddingTop();

        // Children may use up to the available height only when this view is AT_MOST; under
        // EXACTLY or UNSPECIFIED they measure with no height limit.
        int childSizeSpec = MeasureSpec.getMode(heightSpec)==MeasureSpec.AT_MOST?
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int lineHeight = 0;
        for(int i=0; i<childCount; i++){
            View child = getChildAt(i);
            if(child.getVisibility()==GONE) continue;
            FlowLayoutParams layoutParams = (FlowLayoutParams)child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST), childSizeSpec);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // This is a running maximum, so a wrap uses the tallest child seen so far, not the
            // tallest child on that row.
            lineHeight = Math.max(lineHeight, childHeight + layoutParams.verticalSpacing);

            if(x+childWidth>widthSize){
                x = getPaddingLeft();
                y += lineHeight;
            }

            x+= childWidth + layoutParams.horizontalSpacing;
        }

        this.lineHeight = lineHeight;

        // UNSPECIFIED takes the content height, AT_MOST takes it only when it is smaller than the
        // allowed height, and EXACTLY keeps the given size.
        if(MeasureSpec.getMode(heightSpec)==MeasureSpec.UNSPECIFIED){
            heightSize = y + lineHeight;
        }
        else if(MeasureSpec.getMode(heightSpec)==MeasureSpec.AT_MOST){
            if(y+lineHeight < heightSize){
                heightSize = y + lineHeight;
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }
}
