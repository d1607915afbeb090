/*
 * Dialog fragment with two number pickers for month and year. newInstance keeps the listener in a
 * field and puts the starting month and year in the arguments. onCreateDialog sets ranges and
 * starting values, and value-change listeners keep selectedMonth and selectedYear current. OK
 * reports them to the listener as (year, month) with month from 1 to 12; CANCEL only closes the
 * dialog.
 */
package com.rennotia.practiceunite.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.rennotia.practiceunite.R;

import java.util.Calendar;

import androidx.fragment.app.DialogFragment;

public class MonthYearPickerDialog extends DialogFragment {
    /**
     * Held only in this field, not in the arguments bundle.
     */
    OnMonthYearSetListener listener;
    NumberPicker monthPicker;
    NumberPicker yearPicker;
    /**
     * Both are -1 until onCreateDialog fills them from the arguments and the pickers.
     */
    private int selectedMonth = -1;
    private int selectedYear = -1;

    /**
     * Month is 1-based to match the picker. A year of 0 or less means the current year is used.
     */
    public static MonthYearPickerDialog newInstance(OnMonthYearSetListener listener, int month, int year) {
        MonthYearPickerDialog dialog = new MonthYearPickerDialog();
        dialog.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putInt("month", month);
        bundle.putInt("year", year);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // Year is passed first, then month.
                    listener.onMonthYearSet(selectedYear, selectedMonth);
                }
            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_month_year_picker, null);
        yearPicker = (NumberPicker) view.findViewById(R.id.year_picker);
        // Wrapping is off, so scrolling stops at the ends of the range.
        yearPicker.setWrapSelectorWheel(false);
        monthPicker = (NumberPicker) view.findViewById(R.id.month_picker);

        Bundle arguments = getArguments();

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // The range is built around today's year: a current year C gives C − 50 to C + 50, which
        // is 101 values.
        yearPicker.setMaxValue(currentYear + 50);
        yearPicker.setMinValue(currentYear - 50);

        int year = arguments.getInt("year", -1);
        // Only a positive year argument replaces the default.
        if (year > 0) {
            currentYear = year;
        }
        yearPicker.setValue(currentYear);
        // Set directly, because setValue does not fire the change listener.
        selectedYear = currentYear;

        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        String[] displayedValues = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        // Entry i is shown for value i + 1; for example, value 3 shows "March".
        monthPicker.setDisplayedValues(displayedValues);

        int month = arguments.getInt("month", -1);
        // Month arguments are expected as 1–12 to match the picker. A value of 0 or less is
        // adjusted by the picker, and selectedMonth takes the value it shows.
        if (month > 0) {
            selectedMonth = arguments.getInt("month");
        } else {
            selectedMonth = arguments.getInt("month", -1);
        }

        monthPicker.setValue(selectedMonth);
        selectedMonth = monthPicker.getValue();

        // Listeners are attached after the starting values are set. Each pick overwrites the field
        // that OK reads.
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedYear = newVal;
            }
        });

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMonth = newVal;
            }
        });

        builder.setView(view);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    public interface OnMonthYearSetListener {
        void onMonthYearSet(int year, int month);

    }
}
