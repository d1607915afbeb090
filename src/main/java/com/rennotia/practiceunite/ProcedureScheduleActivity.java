/*
 * Collects patient details for one procedure, sends them to the server as a procedure schedule
 * request, and returns to the home screen when the server answers with a body.
 * showProcedureDetails fills in the department and type text from the procedure, or closes the
 * screen when there is none. The birthdate field is filled through a date picker dialog whose
 * result comes back to this activity through onDateSet.
 */
package com.rennotia.practiceunite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Procedure;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class ProcedureScheduleActivity extends PracticeUniteActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Must be set before submitProcedureSchedule, whose request uses its id.
     */
    Procedure procedure;
    ProgressDialog sendingDialog;
    public TextView typeText;
    public TextView departmentText;
    public EditText firstNameField, lastNameField, birthdateField;
    public EditText ssnField, phoneField, emailField, instructionsField;


    void closeScreen() {
        finish();
    }

    void submitProcedureSchedule() {
        final Map<String, String> params = new HashMap<>();
        params.put("patient_first_name", firstNameField.getText().toString());
        params.put("patient_last_name", lastNameField.getText().toString());
        params.put("patient_birthdate", birthdateField.getText().toString());
        params.put("patient_ssn", ssnField.getText().toString());
        params.put("patient_phone", phoneField.getText().toString());
        params.put("special_instructions", instructionsField.getText().toString());
        // Email is only sent when something was typed; every other field is sent even when empty.
        if (emailField.length() > 0)
            params.put("patient_email", emailField.getText().toString());

        sendingDialog = ProgressDialog.show(ProcedureScheduleActivity.this, "Please wait", "Sending");
        ApiClient apiService = RetrofitFactory.createApi(ApiClient.class);


        Call<ResponseBody> call = apiService.procedureSchedule(procedure.id, ServerApi.addCommonParams(params));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.cancel();
                }

                // Retrofit gives a null body for error status codes, so only a successful reply
                // leaves the screen; otherwise the dialog closes and the user stays on the form
                // with no message.
                if (response.body() != null) {
                    try {
                        finish();
                        // The current screen is finished and home is started with
                        // FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing home screen are
                        // removed.
                        HomeActivity_.newHomeBuilder(ProcedureScheduleActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
                    } catch (Exception e) {
                        App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                        e.printStackTrace();
                    }

                }
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.cancel();
                }

                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Callback for a valid Date Picker response
     *
     * @param month    zero-indexed
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Nothing is zero-padded, so 5 March 2001 arrives as (2001, 2, 5) and becomes "2001-3-5".
        String date = String.valueOf(year) + '-' + String.valueOf(month + 1) + '-' + String.valueOf(dayOfMonth);
        birthdateField.setText(date);
    }

    @Override
    public void onStop() {

        super.onStop();
    }


    void showProcedureDetails() {
        // Without a procedure there is nothing to show or schedule, so the screen closes.
        if (procedure == null) {
            finish();
            return;
        }
        departmentText.setText(procedure.department);
        typeText.setText(procedure.type);
    }

    void showDatePicker() {
        DialogFragment datePicker = new DatePickerFragment();
        datePicker.show(getFragmentManager(), "datePicker");

    }


    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
            // Capping the picker at the current time keeps birthdates out of the future.
            dpd.getDatePicker().setMaxDate(new Date().getTime());
            return dpd;
        }
    }

}
