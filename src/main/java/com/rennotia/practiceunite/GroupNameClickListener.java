/*
 * Handles the dialog button that renames a group. It checks the typed name, puts up a progress
 * dialog on the owning GroupEditActivity and posts the group id and new name to the server.
 * SaveGroupCallback reads activity and nameInput from this listener to close that dialog and apply
 * the result.
 */
package com.rennotia.practiceunite;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import java.util.HashMap;

class GroupNameClickListener implements DialogInterface.OnClickListener {
  
  final GroupEditActivity activity;
  final EditText nameInput;
  
  GroupNameClickListener(GroupEditActivity activity,
                         EditText nameInput) {
    this.activity = activity;
    this.nameInput = nameInput;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only a completely empty field stops here with a toast; a name made of spaces still goes
    // through.
    if (nameInput.getText().length() == 0) {
      App.showErrorToast("Please enter a name for the group", activity);
      return;
    }
    HashMap<String, String> groupParams = new HashMap<>();
    groupParams.put("group_id", String.valueOf(activity.groupId));
    groupParams.put("name", nameInput.getText().toString());
    // A dialog still showing from an earlier save is cancelled before the shared field is
    // replaced, so only one stays on screen.
    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
      activity.progressDialog.cancel();
    }
    // The last argument false makes it non-cancelable, so the user waits until SaveGroupCallback
    // cancels it.
    activity.progressDialog = ProgressDialog.show(activity, "", "Please wait", true, false);
    RetrofitFactory.createApi(ApiClient.class)
        .saveGroup(groupParams, ServerApi.addCommonParams(null))
        .enqueue(new SaveGroupCallback(this));
  }
  
}
