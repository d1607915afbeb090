/*
 * Walks a user through finding their account for a hospital, receiving a one-time code by email or
 * cell, and signing in with the access code that verification returns. The steps are ViewFlipper
 * children: submitEmail shows child 1 with the returned contact options, the option taps set
 * selectedOption, showOtpStep sends the code, shows child 2 and starts a resend timer, and
 * verifyOtp2 checks it. An access code then passes through checkAccessCode, requestAuthentication
 * and handleLoginResponse to proceedAfterLogin. The uid, the chosen option and one progressDialog
 * are shared across these asynchronous calls.
 */
package com.rennotia.practiceunite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.CallHelper;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.Hospital;
import com.rennotia.practiceunite.model.User;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;
import com.rennotia.practiceunite.orm.DatabaseHelper;
import com.rennotia.practiceunite.util.AuthUtil;
import com.google.android.material.textfield.TextInputEditText;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

public class AccessRequestActivity extends AppCompatActivity {

	public static final Pattern EMAIL_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	Hospital hospital;
	ViewFlipper stepFlipper;
	ImageView logoImage;

	Button nextButton;
	Button sendButton;
	Button verifyButton;
	TextInputEditText emailInput;
	TextInputEditText otpInput;
	TextView emailText;
	TextView cellText;
	TextView resendText;
	TextView timerText;
	TextView messageText;
	LinearLayout emailOption;
	LinearLayout cellOption;
	ImageView emailRadioIcon;
	ImageView cellRadioIcon;

	private ProgressDialog progressDialog;

	/**
	 * Set from the account lookup in submitEmail and sent with both the OTP request and the OTP
	 * check. It stays empty if the lookup payload was null.
	 */
	String uid = "";
	String email = "";
	String cell = "";
	/**
	 * 1 means email and 2 means cell, set by the row taps in initViews. showOtpStep sends "cell"
	 * for any value other than 1, including the starting 0.
	 */
	int selectedOption = 0;
	/**
	 * Only one timer runs at a time, because startOtpTimer cancels the previous one before
	 * replacing it. onDestroy also cancels it.
	 */
	CountDownTimer otpTimer;

	/**
	 * When showOtpPage is true, the button re-sends the OTP and stays on this step. When false, it
	 * opens the request access form for the same hospital, and this instance is not finished.
	 */
	private void showAlert(String msg, String btn, boolean showOtpPage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setTitle("Alert");
		builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (showOtpPage) {
					// Passing false resends without flipping pages, since the user is already on
					// the OTP step.
					showOtpStep(false);
				} else {
					Intent i =new Intent(AccessRequestActivity.this,RequestAccessActivity_.class );
					i.putExtra("hospital", hospital);
					startActivity(i);

				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startOtpTimer() {
		timerText.setVisibility(View.VISIBLE);
		// Clears any earlier code so a resend starts empty, and the OTP watcher then disables
		// Verify.
		otpInput.setText("");
		if (otpTimer != null) {
			otpTimer.cancel();
		}

		// Counts down five minutes with one tick per second, and the resend link becomes clickable
		// again only in onFinish. Each tick shows whole minutes and the leftover seconds: 125000
		// ms gives toMinutes 2 and 125 - 120 = 5, so "2 min, 5 sec".
		otpTimer = new CountDownTimer(5 * 60 * 1000, 1000) {

			public void onTick(long millisUntilFinished) {
				resendText.setText("" +
						String.format("%d min, %d sec",
								TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
								(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
						));
				resendText.setClickable(false);
			}

			public void onFinish() {
				resendText.setText("Resend OTP");
				timerText.setVisibility(View.INVISIBLE);
				resendText.setPaintFlags(resendText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				resendText.setClickable(true);
				resendText.setEnabled(true);
			}

		}.start();

	}

	/**
	 * Posts the access code for authentication as two separate maps. Only a network failure or an
	 * empty or unreadable body is handled here, each by closing the progress dialog and showing a
	 * toast. Any readable body goes to handleLoginResponse.
	 */
	private void requestAuthentication(final Map<String, String> params, final Map<String, String> requestParams) {
		ApiClient api = RetrofitFactory.createApi(ApiClient.class);
		final Call<ResponseBody> call = api.checkAuthentication(params, requestParams);

		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				App.showErrorToast("An error occurred. Please try again", AccessRequestActivity.this);
				t.printStackTrace();
			}

			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				try {
					ResponseBody body = response.body();
					// Retrofit gives a null body for unsuccessful responses. Throwing here sends
					// that case down the same error path as a failed read.
					if (body == null) {
						throw new IOException("Empty response");
					}
					// The body can be read only once, so it is read into a string before parsing.
					String data = body.string();
					handleLoginResponse(data);
				} catch (IOException e) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					App.showErrorToast("An error occurred. Please try again", AccessRequestActivity.this);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Parses the login payload, looks up a stored User by the server's user id, and chooses
	 * between logging in that user and treating the person as new. Any exception, such as a
	 * missing "user" object or id, is reported and shown as a toast.
	 */
	void handleLoginResponse(String data) {
		try {
			ServerResponse response = new ServerResponse(data);

			final JSONObject jo = (JSONObject) response.response;

			Dao<User, Integer> userDao = getDatabaseHelper().getUserDao();
			JSONObject user = jo.getJSONObject("user");
			String access_code = user.optString("access_code");

			QueryBuilder<User, Integer> builder = userDao.queryBuilder();
			builder.where().eq("physician_id", user.getInt("id"));
			User record = userDao.queryForFirst(builder.prepare());

			if (record != null) {
				// The stored code is decoded and trimmed, the server code is not, and case is
				// ignored. Stored " AB12 " against "ab12" matches and logs in with that record's
				// id.
				if (record.getDecodedAccessCode().trim().compareToIgnoreCase(access_code) == 0) {
					proceedAfterLogin(jo, record.id);
					return;
				}
				// A stored user with a different access code is removed and handled as a new user
				userDao.delete(record);
				// Removing the last stored user triggers a full app reset before the new-user
				// path.
				if (userDao.countOf() == 0) {
					AuthUtil.resetApp(AccessRequestActivity.this, getDatabaseHelper());
				}
			}
			// Id 0 tells proceedAfterLogin that this is a new user.
			proceedAfterLogin(jo, 0);

		} catch (final Exception exception) {
			// Posting to the main looper keeps the dialog and toast work on the UI thread,
			// whichever thread reached this handler.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override public void run() {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
					App.showErrorToast(exception.getLocalizedMessage(), getApplicationContext());
					App.reportError("AccessRequestActivity.TESTPOINT", exception,
							"Error when processing login response");
				}
			});
		}
	}

	/**
	 * Requests an OTP for uid over the chosen channel. nextStep is true on the first send, which
	 * moves the flipper to child 2, while a resend keeps the current page. In both cases a fresh
	 * timer starts only when the response has no error field.
	 */
	protected void showOtpStep(final boolean nextStep) {

		// Stored in the shared field so that onPause and the callbacks can close it.
		progressDialog = ProgressDialog.show(AccessRequestActivity.this, "Please wait", "Sending OTP");

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("uid", uid);
		if (this.selectedOption == 1) {
			params.put("option", "email");
		} else {
			params.put("option", "cell");
		}

		ApiClient api = RetrofitFactory.createIfV2Api(ApiClient.class);
		final Call<ResponseBody> call = api.sendOtp(params, ServerApi.addCommonParams(null));
		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onFailure(Call<ResponseBody> call, Throwable e) {
				e.printStackTrace();
				App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}

			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				try {
					if (response.isSuccessful()) {

						String data = response.body().string();
						JSONObject jo = new JSONObject(data);
						// A top-level error field means no code was sent. The alert only informs
						// the user, and the page does not change.
						if (jo.has("error")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(AccessRequestActivity.this);
							builder.setMessage(jo.getString("error")).setTitle("Alert");
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							// Otherwise the unwrapped payload must carry a message, which is shown
							// in messageText. A missing message throws, the catch below shows a
							// toast, and no timer starts.
							ServerResponse serverResponse = new ServerResponse(data);
							final JSONObject payload = (JSONObject) serverResponse.response;
							String message = payload.getString("message");
							messageText.setText(message);
							if (nextStep) {
								stepFlipper.setDisplayedChild(2);
							}
							startOtpTimer();
						}

					} else {
						App.showErrorToast(response.message(), getApplicationContext());
					}
				} catch (Exception e) {
					App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Checks the entered code for uid and this hospital. The payload flags are tested
	 * independently, so one response can open more than one dialog. Only an accessCode key
	 * continues the login chain through checkAccessCode.
	 */
	protected void verifyOtp2() {

		if (TextUtils.isEmpty(otpInput.getText())) {
			App.showErrorDialog(this, "Please enter OTP that sent to your email/sms from previous step");
			return;
		}
		progressDialog = ProgressDialog.show(AccessRequestActivity.this, "Please wait", "Finding your account");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hid", String.valueOf(hospital.id));

		params.put("uid", uid);
		// The code is trimmed before sending, while the watcher only clears a lone space.
		params.put("otp", otpInput.getText().toString().trim());

		ApiClient api = RetrofitFactory.createIfV2Api(ApiClient.class);
		final Call<ResponseBody> call = api.verifyOtp(params, ServerApi.addCommonParams(null));
		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onFailure(Call<ResponseBody> call, Throwable e) {
				e.printStackTrace();
				App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}

			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				try {
					if (response.isSuccessful()) {

						String data = response.body().string();
						JSONObject jo = new JSONObject(data);
						if (jo.has("error")) {
							App.showErrorDialog(AccessRequestActivity.this, jo.getString("error"));

						} else {
							ServerResponse serverResponse = new ServerResponse(data);

							final JSONObject payload = (JSONObject) serverResponse.response;

							// The has() guard before each getBoolean means an absent flag is
							// skipped rather than throwing.
							if (payload.has("request_new") && payload.getBoolean("request_new")) {
								showAlert(getString(R.string.request_new), "Resend OTP", true);
							}

							if (payload.has("retry") && payload.getBoolean("retry")) {
								App.showErrorDialog(AccessRequestActivity.this, getString(R.string.request_retry));
							}

							if (payload.has("contact_support") && payload.getBoolean("contact_support")) {
								showAlert(getString(R.string.request_contact_support), "OK", false);
							}

							if (payload.has("accessCode")) {
								checkAccessCode(payload.getString("accessCode"));
							}
						}

					} else {
						App.showErrorToast(response.message(), getApplicationContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
					App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
				}

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Stops the countdown so its callbacks do not update views after the activity is gone.
		if (otpTimer != null) {
			otpTimer.cancel();
		}
	}

	@Override
	protected void onPause() {
		// Closes any open progress dialog before pausing. A request still in flight still runs its
		// callback, and that callback checks isShowing before cancelling.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		super.onPause();
	}

	void goBack() {
		onBackPressed();
	}

	/**
	 * Rejects a blank code with a toast. Otherwise it sends the code and hospital id twice, once
	 * alone and once with app id and build values. It then shows the progress dialog that the
	 * login handlers close.
	 */
	public void checkAccessCode(String name) {

		if (name.trim().length() == 0) {
			App.showErrorToast("Please, enter your access code!", getApplicationContext());
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("access_code", name);
			params.put("hid", String.valueOf(hospital.id));

			try {
				Map<String, String> otherParams = new HashMap<String, String>();
				otherParams.put("access_code", name);
				otherParams.put("hid", String.valueOf(hospital.id));
				otherParams.put("appid", "com.rennotia.practiceunite");
				otherParams.put("v", "5.3-212592121");
				otherParams.put("b", String.valueOf(212592121));
				requestAuthentication(otherParams, params);
			} catch (Exception e) {
				App.showErrorToast("Error processing request.", this);

				App.reportError("AccessRequestActivity.TESTPOINT", e,
						"Error checking access code");
			}

			// handleLoginResponse, proceedAfterLogin and the failure paths of
			// requestAuthentication all cancel this dialog.
			progressDialog = ProgressDialog.show(this, "Please wait", "Checking access code");
		}
	}

	DatabaseHelper getDatabaseHelper() {
		return App.getDatabaseHelper();
	}

	/**
	 * Finishing first removes this screen so it is not left under the login screen.
	 */
	void navigateToLogin() {
		finish();
		Intent ii = new Intent(this, LoginActivity.class);
		startActivity(ii);
	}

	/**
	 * Validates the email and looks the account up for this hospital. On success it stores uid,
	 * email and cell, shows only the contact rows the server returned, and moves to flipper child
	 * 1.
	 */
	protected void submitEmail() {
		if (TextUtils.isEmpty(emailInput.getText())) {
			App.showErrorDialog(this, "Please enter email");
			return;
		}
		if (!EMAIL_PATTERN.matcher(emailInput.getText().toString()).matches()) {
			App.showErrorDialog(this, "Please enter valid email address");
			return;
		}

		progressDialog = ProgressDialog.show(AccessRequestActivity.this, "Please wait", "Finding your account");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hid", String.valueOf(hospital.id));

		params.put("email", emailInput.getText().toString().trim());

		ApiClient api = RetrofitFactory.createIfV2Api(ApiClient.class);
		final Call<ResponseBody> call = api.findUser(params, ServerApi.addCommonParams(null));
		call.enqueue(new Callback<ResponseBody>() {
			@Override public void onFailure(Call<ResponseBody> call, Throwable e) {
				e.printStackTrace();
				App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}

			@Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				try {
					if (response.isSuccessful()) {
						String data = response.body().string();
						JSONObject jo = new JSONObject(data);
						if (jo.has("error")) {
							App.showErrorDialog(AccessRequestActivity.this, jo.getString("error"));
						} else {
							ServerResponse serverResponse = new ServerResponse(data);
							final JSONObject payload = (JSONObject) serverResponse.response;
							if (payload != null) {
								uid = payload.getString("uid");
								// A missing or null email hides its row and keeps whatever value
								// the field already held. The cell branch below works the same
								// way.
								if (!payload.isNull("email")) {
									emailOption.setVisibility(View.VISIBLE);
									email = payload.getString("email");
									emailText.setText(email);
								} else {
									emailOption.setVisibility(View.GONE);
								}
								if (!payload.isNull("cell")) {
									cellOption.setVisibility(View.VISIBLE);
									cell = payload.getString("cell");
									cellText.setText(cell);
								} else {
									cellOption.setVisibility(View.GONE);
								}

							}
							// Step 1 opens even when payload is null. Send stays disabled until an
							// option is tapped.
							stepFlipper.setDisplayedChild(1);
							sendButton.setEnabled(false);
							sendButton.setClickable(false);
						}

					} else {
						App.showErrorToast(response.message(), getApplicationContext());
					}
				} catch (Exception e) {
					e.printStackTrace();
					App.showErrorToast(e.getLocalizedMessage(), getApplicationContext());
				}

			}
		});
	}

	/**
	 * Routes after authentication. A positive userId means a matching stored user and opens a
	 * password screen for that id, using the local-password screen when App reports password
	 * digits as configured. Otherwise the JSON goes to the terms screen for a new user. Data
	 * without a user object is rejected with a toast.
	 */
	void proceedAfterLogin(JSONObject userObject, int userId) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}

		if (userObject == null || userObject.optJSONObject("user") == null) {
			CallHelper.showToast("Invalid Data", this);
			return;
		}

		if (userId > 0) {

			if (App.hasPasswordDigitsConfigured()) {
				EnterLocalPasswordActivity_.intentBuilder(this).loginMode(EnterPasswordActivity.LoginMode.LOGIN_EXISTING_USER).userId(userId).start();
			} else {
				EnterPasswordActivity_.intentBuilder(this)
						.loginMode(EnterPasswordActivity2.LoginMode.LOGIN_EXISTING_USER)
						.userId(userId).start();
			}

		} else {
			TermsActivity_.intentBuilder(this).userJson(userObject.toString()).start();

		}
	}

	/**
	 * Used for the first send. resendOtp makes the same call without moving the flipper.
	 */
	protected void sendOtpAndShowStep() {
		showOtpStep(true);
	}

	protected void resendOtp() {
		showOtpStep(false);
	}

	/**
	 * Sets up the views. It loads the hospital logo with memory and disk caching and enables Next
	 * only while the email field has text. Verify follows the OTP field in the same way, and the
	 * two contact rows act as a radio pair.
	 */
	void initViews() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		}
		DisplayImageOptions options =
				new DisplayImageOptions.Builder()
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.build();

		String logoUrl = hospital.getLogoPath();
		ImageLoader.getInstance().displayImage(ServerApi.buildUrl(logoUrl), logoImage, options);

		// Next starts disabled because the email field starts empty and the watcher only reacts to
		// changes.
		nextButton.setEnabled(false);

		emailInput.addTextChangedListener(new TextWatcher() {


			@Override public void beforeTextChanged(CharSequence s, int arg1, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int arg1, int before, int count) {

			}

			@Override public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}

				// A single space is cleared
				if (emailInput.getText().toString().equals(" ")) {
					emailInput.setText("");
					nextButton.setEnabled(false);
					return;
				}

			}
		});
		otpInput.addTextChangedListener(new TextWatcher() {


			@Override public void beforeTextChanged(CharSequence s, int arg1, int count, int after) {

			}

			@Override public void onTextChanged(CharSequence s, int arg1, int before, int count) {

			}

			@Override public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					verifyButton.setEnabled(true);
				} else {
					verifyButton.setEnabled(false);
				}

				// A single space is cleared
				if (otpInput.getText().toString().equals(" ")) {
					otpInput.setText("");
					verifyButton.setEnabled(false);
					return;
				}

			}
		});

		emailOption.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {

				// Selecting a row enables Send and swaps both icons, so exactly one row looks
				// checked.
				selectedOption = 1;
				sendButton.setEnabled(true);
				sendButton.setClickable(true);
				emailRadioIcon.setImageResource(R.drawable.ic_radio_checked_white);
				cellRadioIcon.setImageResource(R.drawable.ic_radio_unchecked_white);
			}
		});
		cellOption.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				selectedOption = 2;
				sendButton.setEnabled(true);
				sendButton.setClickable(true);
				emailRadioIcon.setImageResource(R.drawable.ic_radio_unchecked_white);
				cellRadioIcon.setImageResource(R.drawable.ic_radio_checked_white);
			}
		});
	}

	void onLoaded() {

	}
}
