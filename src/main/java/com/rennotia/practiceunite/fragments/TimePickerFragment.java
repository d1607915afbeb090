/*
 * Dialog that lets the user pick a time with the minute limited to quarter hours and reports the
 * choice through OnTimeSetListener. setTime must be called before the view is created, because
 * onCreateView pushes hour and minute into the picker. onCreateView then tries to reduce the
 * platform's minute spinner to four values and records in minutePickerConfigured whether that
 * worked. The OK handler reads that flag to decide whether the picker's minute is an index into
 * MINUTE_VALUES or a count of minutes.
 */
package com.rennotia.practiceunite.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.rennotia.practiceunite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment {

    /**
     * Index i of the reduced minute spinner stands for MINUTE_VALUES[i]; MINUTE_OPTIONS holds the
     * same values so that indexOf can map a minute back to its index.
     */
    private static final int[] MINUTE_VALUES = {0, 15, 30, 45};
    private static final List<Integer> MINUTE_OPTIONS = Arrays.asList(0, 15, 30, 45);
    private TimePicker timePicker;
    private int hour = 0;
    private int minute = 0;
    /**
     * Reset to false at each configuration attempt and set to true only after the spinner's range
     * and labels have both been set.
     */
    private boolean minutePickerConfigured = false;
    private OnTimeSetListener listener;

    public static TimePickerFragment newInstance() {
        TimePickerFragment frag = new TimePickerFragment();
        return frag;
    }

    @SuppressLint("NewApi")
    private void configureMinutePicker(TimePicker timePicker) {
        minutePickerConfigured = false;
        try {
            this.getResources();

            // The minute spinner is looked up by the platform's "minute" id. If the lookup or the
            // calls below throw, the catch leaves minutePickerConfigured false, and minutes are
            // then read as they are.
            NumberPicker np = (NumberPicker) timePicker
                    .findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

            np.setMinValue(0);
            // The range is 0 to 3, and the loop makes the labels "00", "15", "30" and "45", so
            // each index shows its quarter hour.
            np.setMaxValue(MINUTE_VALUES.length - 1);
            ArrayList<String> displayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += 15) {
                displayedValues.add(String.format(Locale.getDefault(), "%02d", i));
            }

            np.setDisplayedValues(displayedValues.toArray(new String[0]));
            minutePickerConfigured = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, used here with the AppCompat light dialog theme.
        setStyle(0, R.style.Theme_AppCompat_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker_alarm);
        Button btnSubmit = (Button) view.findViewById(R.id.button_ok_time_picker);
        Button btnCancel = (Button) view.findViewById(R.id.button_cancel_time_picker);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // when done select time
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int chosenHour;
                int chosenMinute;
                // API 23 and later use getHour and getMinute; older versions use getCurrentHour
                // and getCurrentMinute.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    chosenHour = timePicker.getHour();
                    chosenMinute = timePicker.getMinute();
                } else {
                    chosenHour = timePicker.getCurrentHour();
                    chosenMinute = timePicker.getCurrentMinute();
                }

                // When the minute picker was configured, chosenMinute is the picker index, not
                // minutes. For example, 3 gives 45. Otherwise it is already in minutes.
                int minutes = minutePickerConfigured ? MINUTE_VALUES[chosenMinute] : chosenMinute;
                if (listener != null) {
                    // Without a listener the choice is dropped and the dialog simply closes.
                    listener.onTimeSet(chosenHour, minutes);
                }
                dismiss();
            }
        });

         // The stored minute is passed as its quarter-hour index, so 30 becomes 2, which matches
         // the position the reduced spinner shows.
         timePicker.setCurrentMinute(MINUTE_OPTIONS.indexOf(minute));
        timePicker.setCurrentHour(hour);
        timePicker.setIs24HourView(false);
        configureMinutePicker(timePicker);
        return view;
    }

    /**
     * The listener must be set before OK is pressed for the chosen time to be delivered.
     */
    public void setOnTimeSetListener(OnTimeSetListener onTimeSetListener) {
        this.listener = onTimeSetListener;
    }

    public interface OnTimeSetListener {
        public void onTimeSet(int hour, int minute);
    }
}
