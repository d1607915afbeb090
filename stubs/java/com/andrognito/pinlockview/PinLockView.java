/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), not served here:
 * a PIN pad (digits 0-9 and delete) that collects up to the set number of digits, shows them on
 * attached IndicatorDots and reports each change, the full PIN and an emptied PIN to its
 * PinLockListener. A long press on delete clears the PIN.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A LinearLayout of Button rows here, unlike the library, where PinLockView extends RecyclerView,
 * so code that treats it as a RecyclerView will not compile against this stub.
 */
public class PinLockView extends LinearLayout {

    private final StringBuilder pin = new StringBuilder();
    private int pinLength = 4;
    private IndicatorDots indicatorDots;
    private PinLockListener pinLockListener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        // The attributes reach only LinearLayout: the pinLength and keypad styling that the
        // library reads from XML are ignored here, so the length stays 4 until setPinLength is
        // called.
        super(context, attrs);
        setOrientation(VERTICAL);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "\u232B"};
        LinearLayout row = null;
        for (int i = 0; i < keys.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            row.addView(makeKey(context, keys[i], i == keys.length - 1),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private View makeKey(Context context, final String label, final boolean delete) {
        Button key = new Button(context);
        key.setText(label);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        key.setBackgroundColor(0);
        if (label.isEmpty()) {
            key.setEnabled(false);
            return key;
        }
        if (delete) {
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDigit();
                }
            });
            key.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    resetPinLockView();
                    if (pinLockListener != null) {
                        pinLockListener.onEmpty();
                    }
                    return true;
                }
            });
        } else {
            key.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    addDigit(label);
                }
            });
        }
        return key;
    }

    private void addDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (pin.length() == pinLength) {
            pinLockListener.onComplete(pin.toString());
        } else {
            pinLockListener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        updateDots();
        if (pinLockListener == null) {
            return;
        }
        if (pin.length() == 0) {
            pinLockListener.onEmpty();
        } else {
            pinLockListener.onPinChange(pin.length(), pin.toString());
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDot(pin.length());
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        if (pin.length() > pinLength) {
            pin.setLength(pinLength);
        }
        updateDots();
    }

    public int getPinLength() {
        return pinLength;
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    /** Clears the digits typed so far. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }
}
