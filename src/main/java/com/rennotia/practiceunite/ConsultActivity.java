/*
 * Collects patient details, recipients and an optional image for a consult or referral and posts
 * them to the server as one multipart request. setupViews uses the bound input fields, so they
 * must exist before it runs: it sets the title from consultType, seeds the recipients from
 * physicianId (from the local database or, failing that, through PhysicianLookupTask) and fills
 * the patient fields from patientId. The two-row RecipientAdapter reads the shared physicians list
 * and receiptConfirmationType, which the recipient menu and the receipt dialog change. sendConsult
 * validates the form and sends the request; on reply it stores the returned consult locally and
 * closes the screen.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.misc.TempFileManager;
import com.rennotia.practiceunite.model.AesCrypto;
import com.rennotia.practiceunite.model.Consult;
import com.rennotia.practiceunite.model.Patient;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianOptions;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.util.AnalyticsUtil;
import com.rennotia.practiceunite.util.LinkActions;
import com.rennotia.practiceunite.views.PhysicianSearchDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class ConsultActivity extends PUListActivity implements DatePickerDialog.OnDateSetListener {

    public TextInputEditText firstNameInput;

    public TextInputEditText lastNameInput;

    public TextInputEditText birthdateInput;

    public TextInputEditText ssnInput;

    public TextInputEditText emailInput;

    public TextInputEditText phoneInput;

    public TextInputEditText locationInput;

    public TextInputEditText insurancePlanInput;

    public TextInputEditText reasonInput;

    public TextInputEditText commentsInput;

    /**
     * 3 selects referral mode for the title, the search dialog and the consult_type parameter; any
     * other value means consult.
     */
    int consultType;

    /**
     * When above zero, setupViews loads this patient and fills the name, birthdate and location
     * fields.
     */
    int patientId;

    /**
     * When above zero, setupViews adds this physician as the first recipient.
     */
    int physicianId;

    Patient patient;

    String placeholder;

    TextInputLayout firstNameLayout;

    TextInputLayout lastNameLayout;

    TextInputLayout locationLayout;

    TextInputLayout reasonLayout;

    TextInputLayout birthdateLayout;

    RecipientAdapter recipientsAdapter;

    Switch statSwitch;

    /**
     * Id of a photo chosen from the secure album; 0 means none, and only a non-zero id is sent as
     * image_id.
     */
    int imageId = 0;

    /**
     * Photo taken with the camera; when set, buildImageParts sends it as thumb and image parts.
     */
    StoragePaths imageAttachment;

    public Button photoButton;

    PhysicianOptions insuranceFilter;

    ProgressDialog sendingDialog;

    /**
     * The signed-in user's own physician record, loaded in onCreate and stored as the sender of a
     * consult saved after sending.
     */
    Physician currentPhysician;
    /**
     * Set by onDateSet on its first callback and cleared each time showDatePickerDialog opens a
     * new picker.
     */
    private boolean datePicked = false;
    private PhysicianSearchDialog physicianPickerDialog;
    /**
     * Chosen recipients in order; index 0 becomes the receiver sent as id, and the rest follow it
     * in the To row.
     */
    private List<Physician> physicians = new ArrayList<>();

    /**
     * Index into the receipt dialog's five options, 0 for none through 4 for delivery at 7:00 AM;
     * the same index labels the second list row and is sent as receipt_confirmation_type.
     */
    int receiptConfirmationType;


    /**
     * Converts density-independent pixels to whole pixels for the current screen, dropping any
     * fraction; for example, 68 dp at a density of 2.0 gives 136 px.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Date picker that opens on today and blocks later dates; its host activity must implement
     * OnDateSetListener, as the cast on getActivity() requires.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme, (DatePickerDialog.OnDateSetListener) getActivity(), year, month, day);
            datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
            return datePickerDialog;
        }
    }

    /**
     * Returns an empty list when no camera photo is attached, so the request then carries no file
     * parts; otherwise it returns a thumb part from the attachment's backup path and an image part
     * from its primary path, in that order.
     */
    private List<MultipartBody.Part> buildImageParts() throws Exception {
        List<MultipartBody.Part> parts = new ArrayList<>();
        if (imageAttachment != null) {
            MultipartBody.Part thumb = MultipartBody.Part.createFormData("thumb", "image_thumb", RequestBody.create(MediaType.parse("multipart/form-data"), imageAttachment.getBackupPath()));
            MultipartBody.Part image = MultipartBody.Part.createFormData("image", "image_file", RequestBody.create(MediaType.parse("multipart/form-data"), imageAttachment.getPrimaryPath()));
            parts.add(thumb);
            parts.add(image);
        }
        return parts;
    }

    /**
     * Keeps the camera result only for RESULT_OK with an image_result extra; any other result
     * leaves imageAttachment as it was and shows a failure toast.
     */
    void onImageResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.hasExtra("image_result")) {
            imageAttachment = (StoragePaths) data.getExtras().getSerializable("image_result");
        } else {
            Toast.makeText(this, R.string.error_camera_picture_failed, Toast.LENGTH_SHORT).show();
        }
    }

    void setupViews() {

        if (consultType == 3) {
            setTitle("Send " + Consult.getReferralComponentTitle());
        } else {
            // Consult
            setTitle("Send " + Consult.getConsultComponentTitle());
        }

        // The local database is tried first; only when the physician is absent or the query fails
        // does the background lookup run, which adds the physician later.
        if (physicianId > 0) {
            Physician physician = null;
            try {
                physician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(physicianId);
            } catch (SQLException e) {
                Log.w("MDConsultActivity", "Unable to get physician from id");
            }
            if (physician == null) {
                JSONArray ids = new JSONArray();
                ids.put(physicianId);
                new PhysicianLookupTask().execute(ids);
            } else {
                physicians.add(physician);
            }
        }

        ListView listView = this.getListView();
        ViewGroup.LayoutParams lp = listView.getLayoutParams();

        // Row order matters: RecipientAdapter and onRecipientMenuChoice treat position 0 as
        // recipients and position 1 as receipt confirmation.
        List<String> options = new ArrayList<>();
        options.add("To");

        if (!Consult.isReceiptConfirmationDisabled()) {
            options.add("Receipt Confirmation");
        } else {
            // With receipt confirmation disabled the list holds only the To row, so its height is
            // fixed at 68 dp to fit that single row.
            lp.height = dpToPx(68, this);
            listView.setLayoutParams(lp);
            listView.requestLayout();
        }

        if (patientId > 0) {
            try {
                // Names and location are stored encrypted and decrypted for display, and the
                // birthdate is shown as yyyy-MM-dd; any failure, including a missing patient row,
                // is printed and leaves the later fields as they were.
                patient = (Patient) getDatabaseHelper().getPatientDao().queryForId(patientId);
                firstNameInput.setText(AesCrypto.decryptBase64(patient.first_name));
                lastNameInput.setText(AesCrypto.decryptBase64(patient.last_name));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                birthdateInput.setText(sdf.format(patient.birthdate));
                locationInput.setText(AesCrypto.decryptBase64(patient.location));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        recipientsAdapter = new RecipientAdapter(this, android.R.layout.simple_list_item_2, (ArrayList<String>) options);
        setListAdapter(recipientsAdapter);
    }

    /**
     * Deletes temporary files through TempFileManager; it runs on back, when a send reply arrives,
     * and onDestroy does the same.
     */
    public void clearSession() {
        TempFileManager.deleteTempFiles();
    }

    public void openPhotoAlbum() {
        // Request codes here are 4 for the album, 2 for the insurance filter and 3 for the camera.
        SecurePhotoAlbumActivity_.builder(this).startForResult(4);
    }

    public void openInsuranceFilter() {
        // Hands the current filter and a consult flag to the filter screen; its result replaces
        // insuranceFilter in onInsuranceFilterResult.
        InsurancePlanFilterActivity_.newInsurancePlanFilterBuilder(this).filter(this.insuranceFilter).forConsult(Boolean.TRUE).startForResult(2);
    }

    public void showReceiptDialog() {
        final CharSequence[] options = {"None-No confirmation alert",
                "Alert will sound in 5 minutes",
                "Alert will sound in 30 minutes",
                "Alert will sound in 1 hour",
                "Delivery at 7:00 AM"};
        AlertDialog.Builder diabuilder = new AlertDialog.Builder(this);
        diabuilder.setTitle("Receipt Confirmation");
        // receiptConfirmationType preselects the current choice; a tap stores the new index,
        // closes the dialog and redraws the list so the second row's subtitle updates.
        diabuilder.setSingleChoiceItems(options, receiptConfirmationType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int option) {
                Log.v("dev", options[option].toString());
                receiptConfirmationType = option;

                dialog.dismiss();
                recipientsAdapter.notifyDataSetChanged();

            }
        });

        diabuilder.create().show();
    }

    public void openCamera() {
        CameraActivity_.builder(this).startForResult(3);
    }

    @Override
    public void onBackPressed() {
        // Temporary files are removed before finishing, so backing out leaves none behind.
        clearSession();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If this load fails, currentPhysician stays null and a consult saved after sending
            // has no sender.
            currentPhysician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(this));
        } catch (SQLException e) {
            Log.w("MDConsultActivity", "Trouble loading Physician");
            e.printStackTrace();
        }

        // Starts with a fresh filter so sendConsult and the filter screen have an object to read
        // before the user picks a plan.
        insuranceFilter = new PhysicianOptions();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // ignore repeated callbacks for the same picker session
        if (datePicked)
            return;

        datePicked = true;

        // The picker's month is zero-based and no zero padding is added, so month 0 with day 5
        // ends the text in -1-5.
        String date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(dayOfMonth);
        birthdateInput.setText(date);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TempFileManager.deleteTempFiles();
    }

    public void showDatePickerDialog(View v) {
        // Reset so the new picker's first callback is accepted.
        datePicked = false;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the open dialog is dismissed; recipients already chosen stay in physicians.
        if (physicianPickerDialog != null)
            physicianPickerDialog.dismiss();
    }

    /**
     * Fetches a physician missing from the local database by id, then re-reads it locally and adds
     * it as a recipient.
     */
    private class PhysicianLookupTask extends AsyncTask<JSONArray, Void, Object> {
        @Override
        protected Object doInBackground(JSONArray... params) {
            // Returns the id array on success and the exception itself on failure, so
            // onPostExecute, on the main thread, can tell the two apart with instanceof.
            try {
                LinkActions.fetchUsers(params[0]);
                return params[0];
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPreExecute() {
            // Uses the progressDialog field, not sendingDialog, so the lookup and a send each have
            // their own progress dialog.
            progressDialog = ProgressDialog.show(ConsultActivity.this, "", "Please wait");
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is touched once the activity is finishing.
            if (isFinishing()) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if (result instanceof Exception) {
                ((Exception) result).printStackTrace();
            } else {
                try {
                    // Reads the first id back from the local database; a still-missing physician
                    // is turned into an exception so it reaches the same error toast as a failed
                    // query.
                    Physician physician = (Physician) getDatabaseHelper().getPhysicianDao().queryForId((Integer) (((JSONArray) result).get(0)));
                    if (physician == null) {
                        throw new Exception();
                    } else {
                        // A physician whose covering_physician_id is this user is not added; a
                        // toast names them instead.
                        if (physician.covering_physician_id == App.getUserId(ConsultActivity.this)) {
                            App.showErrorToast("You are covering for " + physician.toString(), ConsultActivity.this);
                        } else {
                            physicians.add(physician);
                            if (recipientsAdapter != null) {
                                recipientsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    App.showErrorToast("Error occurred", ConsultActivity.this);
                }
            }
        }

    }

    /**
     * Renders the option rows built in setupViews; each subtitle depends on the row position, not
     * on the row's text.
     */
    public class RecipientAdapter extends ArrayAdapter<String> {

        private Context context;
        private ArrayList<String> names;

        RecipientAdapter(Context c, int rid, ArrayList<String> n) {
            super(c, rid, n);
            context = c;
            names = n;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // row view
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            // set content for each choice in the list
            String name = names.get(position);
            if (name != null) {
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                TextView subtitle = (TextView) row.findViewById(android.R.id.text2);

                title.setText(name);
                String subText = "None";
                // Position 0 lists every chosen physician, comma separated and cut to two lines,
                // and with none chosen its subtitle is empty rather than None; position 1 maps
                // receiptConfirmationType 0 to 4 to its label and keeps None for any other value.
                switch (position) {
                    case 0: {
                        StringBuilder sb = new StringBuilder();

                        if (physicians != null && physicians.size() > 0) {
                            for (int i = 0; i < physicians.size(); i++) {
                                // For two physicians A and B this yields A, B.
                                if (i > 0) sb.append(", ");
                                sb.append(physicians.get(i).toString());
                            }
                        }

                        subtitle.setMaxLines(2);
                        subtitle.setEllipsize(TextUtils.TruncateAt.END);
                        subText = sb.toString();
                        break;
                    }
                    case 1:
                        switch (receiptConfirmationType) {
                            case 0:
                                subText = "None";
                                break;
                            case 1:
                                subText = "5 minutes";
                                break;
                            case 2:
                                subText = "30 minutes";
                                break;
                            case 3:
                                subText = "1 hour";
                                break;
                            case 4:
                                subText = "at 7:00 AM";
                                break;
                        }
                        break;
                }

                subtitle.setText(subText);


            }
            return row;
        }
    }

    /**
     * Called with the tapped row's position: 0 opens the physician search, 1 the receipt dialog,
     * and anything else does nothing.
     */
    public void onRecipientMenuChoice(int position) {
        switch (position) {
            case 0:
                // Opening the search starts a new empty recipient list, so earlier choices are
                // dropped and the user picks from scratch.
                physicians = new ArrayList<Physician>();

                physicianPickerDialog = new PhysicianSearchDialog.Builder(this)
                        .setSelectable(false)
                        .setGroupIds(new ArrayList<Integer>())
                        .setMode(consultType == 3 ? PhysicianSearchDialog.SearchMode.REFERRAL : PhysicianSearchDialog.SearchMode.CONSULT)
                        .build();
                physicianPickerDialog.setPhysicianListener(new PhysicianSearchDialog.PhysicianListener() {
                    @Override
                    public void onPhysicianSelected(Physician physician) {

                        // Tapping a chosen physician removes them at once; an unchosen one is
                        // added only after pickPhysician reports them picked, which also refreshes
                        // the list and closes the dialog, while a declined pick changes nothing.
                        if (physicians.contains(physician)) {
                            physicians.remove(physician);
                        } else {
                            physician.pickPhysician(ConsultActivity.this, new Physician.Listener() {
                                @Override
                                public void onPhysicianPicked(Physician physician) {
                                    physicians.add(physician);

                                    if (recipientsAdapter != null) {
                                        recipientsAdapter.notifyDataSetChanged();
                                    }


                                    List<Integer> pids = new ArrayList<Integer>();
                                    for (Physician existing : physicians) {
                                        pids.add(existing.id);
                                    }
                                    physicianPickerDialog.updateSelectedIds(pids);
                                    physicianPickerDialog.dismiss();
                                }

                                @Override
                                public void onDeclined(Physician physician) {
                                }
                            });
                        }

                        // Runs right after either branch, so a removal shows in the dialog
                        // immediately; an addition is pushed again when onPhysicianPicked runs.
                        List<Integer> pids = new ArrayList<>();
                        for (Physician existing : physicians) {
                            pids.add(existing.id);
                        }
                        physicianPickerDialog.updateSelectedIds(pids);
                    }
                });

                physicianPickerDialog.setDoneListener(new PhysicianSearchDialog.DoneListener() {
                    @Override
                    public void onDoneClick() {
                        if (physicianPickerDialog != null && physicianPickerDialog.isShowing()) {
                            physicianPickerDialog.dismiss();
                        }
                    }
                });

                physicianPickerDialog.show();
                physicianPickerDialog.onPositionChanged(R.drawable.ic_done_black_24dp);
                break;
            case 1:
                showReceiptDialog();
                break;
        }
    }

    void closeScreen() {
        finish();
    }

    void sendConsult() {

        // Make sure we have a recipient or two
        if (physicians == null || physicians.size() == 0) {
            App.showErrorToast("Please select a physician to send consult", this);
            return;
        }

        // The first physician is the receiver; the remaining ids are gathered in order after it.
        int firstReceiverId = physicians.get(0).id;
        ArrayList<Integer> cc_physicians = new ArrayList<Integer>();
        if (physicians.size() > 1) {
            for (int i = 1; i < physicians.size(); i++) {
                cc_physicians.add(physicians.get(i).id);
            }
        }


        // Every empty required field is marked before the combined check below, so the user sees
        // all missing fields at once; an empty error string clears a mark left by an earlier
        // attempt.
        if (reasonInput.length() == 0) {
            reasonLayout.setError("Required");
        } else {
            reasonLayout.setError("");
        }

        if (lastNameInput.length() == 0) {
            lastNameLayout.setError("Required");
        } else {
            lastNameLayout.setError("");
        }
        if (firstNameInput.length() == 0) {
            firstNameLayout.setError("Required");
        } else {
            firstNameLayout.setError("");
        }

        if (locationInput.length() == 0) {
            locationLayout.setError("Required");
        } else {
            locationLayout.setError("");
        }

        if (birthdateInput.length() == 0) {
            birthdateLayout.setError("Required");
        } else {
            birthdateLayout.setError("");
        }


        // Any empty required field stops the send here, before a request or progress dialog
        // exists.
        if (reasonInput.length() == 0 || lastNameInput.length() == 0 || firstNameInput.length() == 0 || locationInput.length() == 0 || birthdateInput.length() == 0) {
            App.showErrorToast("Oops. All required fields (*) must be filled in.", getApplicationContext());
            return;
        }


        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("patient_first_name", RetrofitFactory.createMultipartBody(firstNameInput.getText().toString()));
        params.put("patient_last_name", RetrofitFactory.createMultipartBody(lastNameInput.getText().toString()));
        // A fixed midnight time is appended to the birthdate text, whether it came from the picker
        // or from the patient record.
        params.put("patient_birthdate", RetrofitFactory.createMultipartBody(birthdateInput.getText().toString() + " 00:00:00"));

        // SSN, email and phone are optional and are sent only when non-empty.
        if (ssnInput.getText().length() > 0)
            params.put("patient_ssn", RetrofitFactory.createMultipartBody(ssnInput.getText().toString()));
        if (emailInput.getText().length() > 0)
            params.put("patient_email", RetrofitFactory.createMultipartBody(emailInput.getText().toString()));
        if (phoneInput.getText().length() > 0)
            params.put("patient_phone", RetrofitFactory.createMultipartBody(phoneInput.getText().toString()));

        // The album photo id and the stat flag are sent only when set, and stat goes as 1, never
        // as 0.
        if (imageId != 0) {
            params.put("image_id", RetrofitFactory.createMultipartBody(String.valueOf(imageId)));
        }
        if (statSwitch.isChecked()) {
            params.put("stat", RetrofitFactory.createMultipartBody("1"));
        }
        params.put("patient_location", RetrofitFactory.createMultipartBody(locationInput.getText().toString()));
        params.put("reason", RetrofitFactory.createMultipartBody(reasonInput.getText().toString()));
        params.put("other_comments", RetrofitFactory.createMultipartBody(commentsInput.getText().toString()));

        // The device's default time-zone ID goes with every consult.
        params.put("timezone", RetrofitFactory.createMultipartBody(TimeZone.getDefault().getID()));
        params.put("receipt_confirmation_type", RetrofitFactory.createMultipartBody(String.valueOf(receiptConfirmationType)));
        // The receiver is sent as id.
        params.put("id", RetrofitFactory.createMultipartBody(String.valueOf(firstReceiverId)));

        params.put("consult_type", RetrofitFactory.createMultipartBody(consultType == 3 ? "referral" : "consult"));
        // Only the filter's first plan is sent.
        if (insuranceFilter.insurancePlans.size() > 0)
            params.put("insurance_plan_id", RetrofitFactory.createMultipartBody(String.valueOf(insuranceFilter.insurancePlans.get(0).id)));

        List<MultipartBody.Part> imageParts = new ArrayList<>();

        // If building the image parts fails, the consult is still sent, without them.
        try {
            imageParts = buildImageParts();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendingDialog = ProgressDialog.show(this, "Please wait", "Sending");

        // Both callbacks end with App.unlockOrientation to pair with this call.
        App.toggleOrientation(this);

        RetrofitFactory.createIfV2Api(ApiClient.class).createConsult(params, imageParts, ServerApi.addCommonParams(null)).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.dismiss();
                }
                App.showErrorToast(t.getLocalizedMessage(), getApplicationContext());
                t.printStackTrace();
                App.unlockOrientation(ConsultActivity.this);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (sendingDialog != null && sendingDialog.isShowing()) {
                    sendingDialog.dismiss();
                }

                // Temporary files are cleared on every reply, before the body is parsed.
                clearSession();
                if (response != null) {
                    try {
                        // Any parse, JSON or database error lands in the catch: a toast is shown
                        // and the screen stays open.
                        ServerResponse res = new ServerResponse(response.body().string());

                        JSONObject data = (JSONObject) res.response;
                        JSONObject consultJSON = data.getJSONObject("data");
                        // The reply's "data" object is stored locally as the sent consult. This
                        // user is the sender; the receiver and the insurance plan are looked up by id.
                        Consult consult = new Consult(consultJSON);
                        consult.sender = currentPhysician;
                        consult.receiver = (Physician) getDatabaseHelper().getPhysicianDao().queryForId(consultJSON.getInt("receiver_id"));
                        consult.insurance_plan = consultJSON.isNull("insurance_plan_id") ? null
                                : getDatabaseHelper().getInsurancePlanDao().queryForId(consultJSON.getInt("insurance_plan_id"));
                        consult.stored_at = new Date();
                        getDatabaseHelper().getConsultDao().create(consult);
                        // A message from the server is shown first and the screen closes when OK
                        // is tapped; without one the screen closes at once.
                        if (data.has("message")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ConsultActivity.this);
                            builder.setMessage(data.getString("message"));
                            builder.setTitle("Info");

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                            builder.create().show();
                        } else {
                            finish();
                        }
                    } catch (Exception e) {
                        App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
                        e.printStackTrace();
                    }
                    App.unlockOrientation(ConsultActivity.this);
                }
            }
        });

        // Logged as soon as the request is queued, before its outcome is known.
        AnalyticsUtil.logEvent("sent_consult");
    }

    /**
     * The returned filter replaces the current one.
     */
    public void onInsuranceFilterResult(int resultCode, Intent data) {
        Log.v("dev", resultCode + ": " + data);
        insuranceFilter = (PhysicianOptions) data.getSerializableExtra("filter");

        // Shows the first entry of the returned filter's insurance plans, or "none" when there are none.
        if (insuranceFilter.insurancePlans.size() > 0)
            insurancePlanInput.setText(insuranceFilter.insurancePlans.get(0).name);
        else
            insurancePlanInput.setText(R.string.none);
    }

    void onPhotoResult(int resultCode, Intent data) {
        // Accepts only result code 1; the album's image id is then kept and the button relabelled.
        if (resultCode == 1) {
            imageId = data.getExtras().getInt("image_id");
            photoButton.setText(R.string.photo_attached);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only an id written by onSaveInstanceState is restored.
        if (savedInstanceState.containsKey("image_id")) {
            imageId = savedInstanceState.getInt("image_id");
        }
        // The button shows the attached label when either an album id or a camera photo is
        // present.
        if (imageId > 0 || imageAttachment != null) {
            if (photoButton != null) {
                photoButton.setText(R.string.photo_attached);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A zero id means no photo and is not saved.
        if (imageId > 0) {
            savedInstanceState.putInt("image_id", imageId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void showImageSourceDialog() {
        // With no camera the album opens directly, skipping the choice.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton("Cancel", null);
            // Item order decides the action: 0 opens the album, 1 the camera.
            builder.setItems(
                    new CharSequence[]
                            {"From Secure Photo Album", "Take a new Photo"},
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    openPhotoAlbum();
                                    break;
                                case 1:
                                    openCamera();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            openPhotoAlbum();
        }

    }
}
