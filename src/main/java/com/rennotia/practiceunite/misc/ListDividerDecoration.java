/*
 * Draws the theme's list divider between the children of a RecyclerView: a horizontal strip under
 * each child for a vertical list, or a vertical strip to the right of each child for a horizontal
 * list. The constructor loads the drawable and checks the orientation. getItemOffsets reserves
 * room for the divider's intrinsic size, and onDraw paints into that room. Both read the same
 * orientation field, so the space reserved always matches the strip drawn.
 */
package com.rennotia.practiceunite.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("unused")
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Holds a single attribute, so the divider drawable is read back at index 0 of the styled
     * attributes.
     */
    private static final int[] DIVIDER_ATTRS = new int[] {android.R.attr.listDivider };

    private Drawable divider;
    private int orientation;


    public ListDividerDecoration(Context context, int orientation)
    {
        final TypedArray attributes = context.obtainStyledAttributes( DIVIDER_ATTRS);
        divider = attributes.getDrawable(0);
        // The TypedArray goes back to its pool once the drawable is taken; it must not be read
        // after this.
        attributes.recycle();
        setOrientation(orientation);
    }


    public void drawVertical(Canvas c, RecyclerView parent)
    {
        final int paddingTop = parent.getPaddingTop();
        final int paddingBottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child =  parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts past the child's right margin and spans the parent's height inside
            // its padding; e.g. right 200, margin 8 and intrinsic width 2 give x bounds 208 to
            // 210.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, paddingTop, right, paddingBottom);
            divider.draw(c);
        }
    }


    public void drawHorizontal(Canvas c, RecyclerView parent)
    {
        final int paddingLeft = parent.getPaddingLeft();
        final int paddingRight = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child =  parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts below the child's bottom margin and spans the width inside the
            // padding; e.g. bottom 300, margin 0 and intrinsic height 1 give y bounds 300 to 301.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(paddingLeft, top, paddingRight, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent)
    {
        if(orientation == LinearLayoutManager.VERTICAL) {
            // Only a bottom inset (or a right inset for horizontal lists) is reserved, so every
            // item, the last one included, gets room for one divider after it.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    public void setOrientation(int orientation)
    {
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            // Only the two LinearLayoutManager constants are accepted; any other value throws and
            // leaves the current orientation unchanged.
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent)
    {
        // A vertical list is separated by horizontal lines, so it takes drawHorizontal, and a
        // horizontal list takes drawVertical.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }
}
