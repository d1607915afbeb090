/*
 * Positive-button handler for the exit confirmation dialog. It holds what the request and its
 * reply need, shows the fragment's progress dialog, then posts asynchronously with an
 * ExitConversationCallback that reads these fields back.
 */
package com.rennotia.practiceunite.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.model.PrivateMessageItem;
import com.rennotia.practiceunite.net.ApiClient;
import com.rennotia.practiceunite.net.RetrofitFactory;

import okhttp3.ResponseBody;

import java.util.HashMap;

import retrofit2.Call;

class ExitConversationListener extends App.PositiveClickListener {
  final RecentMessagesFragment fragment;
  final String path;
  final HashMap params;
  final PrivateMessageItem item;
  final int position;
  final int recipientId;

  ExitConversationListener(RecentMessagesFragment fragment, String path, HashMap params,
      PrivateMessageItem item, int position, int recipientId) {
    this.fragment = fragment;
    this.path = path;
    this.params = params;
    this.item = item;
    this.position = position;
    this.recipientId = recipientId;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    // Stored on the fragment so that the callback or onPause can cancel it.
    this.fragment.progressDialog = ProgressDialog.show(this.fragment.getActivity(), "", "Please wait");
    // The path is "group/exitGroup" or "patient/exitGroup", giving for example
    // "/api.php/group/exitGroup".
    Call<ResponseBody> request =
        RetrofitFactory.createApi(ApiClient.class).callPostLink("/api.php/" + path, params, ServerApi.addCommonParams(null));

    request.enqueue(new ExitConversationCallback(this));
  }
}
