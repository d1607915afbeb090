/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), not served here:
 * a row of dots, one a PIN digit, filled as the attached PinLockView takes digits.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    private static final int DOT_COLOR = 0xFF555555;

    private int pinLength;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        // The attributes reach only LinearLayout, so this stub ignores the library's own dot
        // attributes such as dotDiameter and dotSpacing and always draws 14 dp grey rings.
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setPinLength(4);
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        removeAllViews();
        int size = dp(14);
        for (int i = 0; i < pinLength; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(dp(6), 0, dp(6), 0);
            addView(dot, params);
        }
        updateDot(0);
    }

    /** Fills the first filled dots and empties the rest. */
    void updateDot(int filled) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setStroke(dp(1), DOT_COLOR);
            dot.setColor(i < filled ? DOT_COLOR : 0);
            getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
