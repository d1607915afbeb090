/*
 * Collects first name, last name and email for an access request to the hospital in hospital and
 * posts it to the server. showRequestForm needs hospital and the view fields set; it fills in the
 * prompt, pre-fills any known names and wires the send button. sendAccessRequest checks the fields
 * and asks the user to confirm through an alert. It then sends the request asynchronously behind a
 * progress dialog and, on a response with a body, opens LoginActivity.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class RequestAccessActivity extends AppCompatActivity {

    Hospital hospital;
    TextView underlinedView;
    TextView titleView;
    Button sendButton;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    String firstName;
    String lastName;
    /**
     * Shared between the send flow and onPause, so either the network callbacks or leaving the
     * screen can dismiss it.
     */
    private ProgressDialog progressDialog;

    void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Cancels a showing progress dialog so it is not left attached while the activity is
        // paused.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onPause();
    }

    void navigateToLogin() {
        // Finishes first so this screen is not kept in the back stack behind the login screen.
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

	void onSendClicked() {
        sendAccessRequest();
	}
	
	void showRequestForm() {
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
        // Without a hospital there is nothing to request, so an error toast is shown and the
        // screen closes before the form is filled.
        if (hospital == null) {
            App.showErrorToast("Error occurred. Please try again.", this);
            finish();
            return;
        }
        underlinedView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        titleView.setText(String.format(getString(R.string.access_request_title), hospital.name));
        // Names passed in by the caller are pre-filled and focus moves to the email field.
        if(this.firstName != null || this.lastName != null) {
            firstNameField.setText(this.firstName);
            lastNameField.setText(this.lastName);
            emailField.requestFocus();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Fill details below and click 'Send' to request access to ");
        builder.append(hospital.name);
        // The bold span starts at 57, the length of the prefix appended just above, so it covers
        // exactly the hospital name. This builder text replaces the formatted title set earlier.
        builder.setSpan(new StyleSpan(Typeface.BOLD), 57, builder.length(), 0);
        builder.append(". Please be patient. It may take some time to validate your request.");
        titleView.setText(builder);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAccessRequest();
            }
        });
	
	}

	void sendAccessRequest() {
        // Only empty fields are rejected; input made only of spaces passes.
        if(firstNameField.getText().length() == 0 || lastNameField.getText().length() == 0 || emailField.getText().length() == 0) {
            Toast.makeText(this, "Oops. Please, fill all required fields", Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RequestAccessActivity.this);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle("Alert");
        alertDialogBuilder.setMessage("If you fail to receive confirmation email check Junk/SPAM folder");
        // The request goes out only after the user taps Ok on the alert; dismissing it sends
        // nothing.
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ProgressDialog.show(RequestAccessActivity.this, "Please wait", "Sending");
                HashMap<String, String> queryMap = new HashMap<>();
                queryMap.put("first_name", firstNameField.getText().toString());
                queryMap.put("last_name", lastNameField.getText().toString());
                queryMap.put("email", emailField.getText().toString());
                ApiClient requestAccessClient = RetrofitFactory.createApi(ApiClient.class);
                // Targets the hospital's id with the three form values and the common parameters
                // from ServerApi.addCommonParams.
                Call<ResponseBody> call = requestAccessClient.requestAccess(hospital.id, queryMap, ServerApi.addCommonParams(null));
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // A network failure shows the throwable's message and leaves the form
                        // filled in for another try.
                        Toast.makeText(RequestAccessActivity.this, t.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        // Retrofit gives a null body for non-success responses, so only a
                        // successful reply opens LoginActivity, clearing activities above it;
                        // otherwise the dialog just closes with no message.
                        if(response.body() != null) {
                            try {
                                Intent intent = new Intent(RequestAccessActivity.this, LoginActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                RequestAccessActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(RequestAccessActivity.this, "Oops. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
	}

}
