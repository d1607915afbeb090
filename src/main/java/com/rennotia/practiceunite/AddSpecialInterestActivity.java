/*
 * Checks a typed special-interest name and sends it with the common request parameters in an
 * asynchronous Retrofit call. On success, the returned JSON becomes a SpecialInterest tied to the
 * current physician row before the screen closes. Both callbacks first cancel the progress dialog
 * opened before the call. A failure on either path ends in an error dialog, and the parsing path
 * also reports the exception.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.SpecialInterest;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import okhttp3.ResponseBody;

/**
 * Adds a special interest to the signed-in physician, started from SpecialInterestActivity. The
 * name goes to api.php/special-interest/add; the interest the server returns (pending approval
 * until approved) is stored for the physician, so SpecialInterestActivity lists it on resume.
 */
@EActivity(R.layout.activity_add_special_interest)
public class AddSpecialInterestActivity extends PracticeUniteActivity {

    @ViewById(R.id.interest_name)
    EditText nameInput;

    @Click(R.id.add_button)
    void addInterest() {
        // Trimming makes input of only spaces count as empty, so "   " is rejected here rather
        // than sent to the server.
        String name = nameInput.getText().toString().trim();
        if (name.length() == 0) {
            App.showErrorDialog(this, "Please enter a special interest.");
            return;
        }
        // Kept in the inherited progressDialog field so both callbacks below can cancel it; it
        // stays up until one of them runs.
        progressDialog = ProgressDialog.show(this, "Please wait", "Adding special interest");
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        // addCommonParams(null) supplies the shared request fields; enqueue returns at once and
        // the outcome arrives in one of the two callbacks below.
        RetrofitFactory.createApi(ApiClient.class).addSpecialInterest(params, ServerApi.addCommonParams(null)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                App.showErrorDialog(AddSpecialInterestActivity.this, "Unable to add special interest");
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                try {
                    // A null body (an error status) throws here, like a server "error" field.
                    ServerResponse serverResponse = new ServerResponse(res.body().string());
                    // The cast expects the server's response payload to be a JSON object; any
                    // other type throws ClassCastException into the catch below.
                    SpecialInterest interest = new SpecialInterest((JSONObject) serverResponse.response);
                    // Links the new interest to the physician row whose id equals the signed-in
                    // user id, so it is found among that physician's interests.
                    interest.physician = getDatabaseHelper().getPhysicianDao().queryForId(App.getUserId(AddSpecialInterestActivity.this));
                    // createOrUpdate replaces a row with the same id instead of inserting a
                    // duplicate, so a repeated server id overwrites the stored interest.
                    getDatabaseHelper().getSpecialInterestDao().createOrUpdate(interest);
                    // Reached only after a successful save; on any exception the screen stays open
                    // with the typed name so the user can try again.
                    finish();
                } catch (Exception e) {
                    App.reportError("AddSpecialInterestActivity", e, "Error adding special interest");
                    App.showErrorDialog(AddSpecialInterestActivity.this, "Unable to add special interest");
                }
            }
        });
    }
}
