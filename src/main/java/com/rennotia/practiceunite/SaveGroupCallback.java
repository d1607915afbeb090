/*
 * Retrofit callback for the rename request sent by GroupNameClickListener. Both outcomes cancel
 * the progress dialog on the listener's activity. A failure shows its message as a toast. A
 * response body is parsed and passed to ModelSync.syncPhysicianGroup with the activity's database
 * helper, then the member panel is hidden and the title shows the typed name.
 */
package com.rennotia.practiceunite;

import android.view.View;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.util.ModelSync;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SaveGroupCallback implements Callback<ResponseBody> {
  
  final GroupNameClickListener listener;
  
  SaveGroupCallback(GroupNameClickListener listener) {
    this.listener = listener;
  }

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    // Network or conversion failures reach here; the toast comes before the dialog is cancelled.
    App.showErrorToast(t.getLocalizedMessage(), listener.activity);
    if (listener.activity.progressDialog != null && listener.activity.progressDialog.isShowing()) {
      listener.activity.progressDialog.cancel();
    }
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    if (listener.activity.progressDialog != null && listener.activity.progressDialog.isShowing()) {
      listener.activity.progressDialog.cancel();
    }
    // Retrofit gives a null body for non-2xx responses, so those return quietly once the dialog is
    // closed.
    if (response.body() == null) {
      return;
    }
    // The panel and title change only after parsing and sync succeed; an exception skips them and
    // its message is shown as a toast.
    try {
      JSONObject r = (JSONObject)new ServerResponse(response.body().string()).response;
      ModelSync.syncPhysicianGroup(r, listener.activity.getDatabaseHelper());
      listener.activity.notMemberPanel.setVisibility(View.GONE);
      listener.activity.titleText.setText(listener.nameInput.getText());
    } catch (Exception e) {
      e.printStackTrace();
      App.showErrorToast(e.getLocalizedMessage(), listener.activity);
    }
  }
  
}
