/*
 * Shows one locally stored patient, decrypting its stored fields into text views and edit fields.
 * From here the user can send edits to the server, mark the patient as seen, or open the message
 * log or consult screens. patientId must be set before loadPatient runs; loadPatient reads the
 * row, fills the views and stores the patient with updated cleared. savePatientDetails posts six
 * edited fields, updates the local patient from the server's JSON reply and closes the screen. The
 * options menu hides its chat and consult entries according to a stored preference and the Consult
 * checks.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.util.AnalyticsUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

public class PatientDetailsActivity extends PracticeUniteActivity {
    /**
     * Loaded by loadPatient from patientId. Methods that act on it return early while it is null.
     */
    Patient patient;

    /**
     * Row id to load. Zero or a negative value makes loadPatient log and return without filling
     * anything.
     */
    int patientId;

    TextView firstNameView;

    TextView lastNameView;

    TextView lastSeenView;

    TextView birthdateView;

    EditText notesField;

    EditText issuesField;

    EditText labField;

    EditText hpiField;

    EditText medsField;

    EditText locationField;

    ProgressDialog savingDialog;

    void closePatientScreen(){
        finish();
    }

    /**
     * Writes the current patient to the local database. A SQLException is only logged.
     */
    private void savePatient(){
        try{
            getDatabaseHelper().getPatientDao().update(patient);
        }catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a breadcrumb for viewing a patient before the screen is used.
        App.saveBreadcrumb(getResources().getString(R.string.patient_seen), this);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.patient_details_menu, menu);

        // The chat entry is hidden unless the allow_patient_centric_chat preference is true, and
        // it defaults to false when unset.
        boolean allowChat = App.getBooleanPref("allow_patient_centric_chat", false, this);
        if(!allowChat) {
            MenuItem mi = menu.findItem(R.id.menu_patient_secure_text);
            if (mi != null) {
                mi.setVisible(false);
            }
        }

        MenuItem mi = menu.findItem(R.id.menu_patient_consult);
        if(mi != null){
            // The consult entry shows only when consults are enabled in the local database and the
            // user may write consults.
            mi.setVisible(Consult.isConsultEnabled(getDatabaseHelper()) && Consult.canWriteConsult());
        }

        return true;
    }

    void openMessageLog(){
        if(patient != null) {
            MessageLogActivity_.intent(this).patientId(patient.id).start();
        }
    }

    void openConsult(){
        if(patient != null) {
            MDConsultActivity_.intent(this).patientId(patient.id).start();
        }
    }

    /**
     * Sends the six edit fields as plain text under the keys notes, issues, lab, meds, hpi and
     * location. On a response with a body, the server's JSON updates the patient, which is saved
     * locally before the screen closes. A parse or save error is only logged and the screen stays
     * open. A network failure shows the error message.
     */
    void savePatientDetails(){
        if(patient == null) return;
        App.saveBreadcrumb(getResources().getString(R.string.patient_edit), this);

        savingDialog = ProgressDialog.show(this, "Please wait", "Saving");
        HashMap<String, String> params = new HashMap<>();
        params.put("notes", notesField.getText().toString());
        params.put("issues", issuesField.getText().toString());
        params.put("lab", labField.getText().toString());
        params.put("meds", medsField.getText().toString());
        params.put("hpi", hpiField.getText().toString());
        params.put("location", locationField.getText().toString());
        AnalyticsUtil.logEvent("edit_patient");
        ApiClient client = RetrofitFactory.createApi(ApiClient.class);
        Call<ResponseBody> rawResponse = client.patientDetail(patient.id, params, ServerApi.addCommonParams(null));
        rawResponse.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The dialog is checked before cancelling because it may already be gone.
                if(savingDialog != null && savingDialog.isShowing()){
                    savingDialog.cancel();
                }
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(savingDialog != null && savingDialog.isShowing()){
                    savingDialog.cancel();
                }
                if (response.body() != null) {
                    try {

                        // The reply's payload is cast to a JSON object. Any other type throws, and
                        // the catch below only logs it.
                        ServerResponse sr = new ServerResponse(response.body().string());
                        JSONObject d = (JSONObject) sr.response;
                        patient.updateFromJson(d);
                        getDatabaseHelper().getPatientDao().update(patient);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    void loadPatient(){
        if(patientId <= 0){
            Log.e("PatientDetailsActivity", "Null Patient.  Why? ");
            return;
        }

        try{
            // A missing row or a database error closes the screen, since there is nothing to show.
            patient = (Patient) getDatabaseHelper().getPatientDao().queryForId(patientId);
            if(patient == null){
                App.showToast("Error occurred");
                finish();
                return;
            }

        }catch(SQLException e){
            App.reportError("PatientDetailsActivity", e, "error fetching information");
            finish();
            return;
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Names and the text fields are stored encrypted as Base64 and are decrypted only for
        // display.
        firstNameView.setText(AesCrypto.decryptBase64(patient.first_name));
        lastNameView.setText(AesCrypto.decryptBase64(patient.last_name));

        if(patient.birthdate != null){
            birthdateView.setText(df.format(patient.birthdate));
        }else{
            birthdateView.setText("");
        }

        notesField.setText(AesCrypto.decryptBase64(patient.notes));
        issuesField.setText(AesCrypto.decryptBase64(patient.issues));
        labField.setText(AesCrypto.decryptBase64(patient.lab));
        hpiField.setText(AesCrypto.decryptBase64(patient.hpi));
        medsField.setText(AesCrypto.decryptBase64(patient.meds));
        locationField.setText( AesCrypto.decryptBase64(patient.location));

        // Without a last-seen date the view shows three dashes.
        if(patient.hasLastSeen()){
            SimpleDateFormat hmdf = new SimpleDateFormat("M/d h:mma",Locale.US);
            lastSeenView.setText(hmdf.format(patient.last_seen_date));
        }else{
            lastSeenView.setText("---");
        }

        // Marks the freshly displayed patient as not updated and stores that flag.
        patient.updated = false;
        savePatient();
    }

    /**
     * Asks for confirmation, then sets last_seen_date to now and saves it. Both outcomes reload
     * the patient from the database so the views match what was stored. On a save error, the error
     * text is shown instead of the "Updated" toast.
     */
    public void updateLastSeen(View btn){
        if(patient == null) return;
        App.showPositiveDialog(this, "Alert", new SpannableString("Update " + patient.toString() +  " as seen?"), "Update", "Cancel", new App.PositiveClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                patient.last_seen_date = new Date();
                try{
                    getDatabaseHelper().getPatientDao().update(patient);
                }catch (SQLException e) {
                    e.printStackTrace();
                    App.showErrorToast(e.getLocalizedMessage(), PatientDetailsActivity.this);
                    loadPatient();
                    return;
                }
                loadPatient();
                Toast.makeText(PatientDetailsActivity.this, "Updated", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
