/*
 * Handles the server's reply to an exit request sent by ExitConversationListener, and reads the
 * fragment, row item, position and recipient id that the listener holds. A parsed success hides
 * the conversation locally, and so does one exception message matched by exact text. Any other
 * failure shows an error toast and leaves the row in place. On both the failure and the response
 * path, the fragment's progress dialog is cancelled only while the fragment is still added, not
 * detached and not removing.
 */
package com.rennotia.practiceunite.fragments;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ExitConversationCallback implements Callback<ResponseBody> {
  /**
   * The listener that issued the request; every callback reads its fragment and item.
   */
  final ExitConversationListener listener;

  ExitConversationCallback(ExitConversationListener listener) {
    this.listener = listener;
  }

  /**
   * Network-level failure with no response: a toast is shown, local data stays untouched and
   * nothing is reloaded.
   */
  @Override public void onFailure(Call<ResponseBody> call, Throwable e) {
    App.showErrorToast(e.getLocalizedMessage(), this.listener.fragment.getActivity());
    if (this.listener.fragment.isAdded() && !this.listener.fragment.isDetached() && !this.listener.fragment.isRemoving()) {
      if (this.listener.fragment.progressDialog != null && this.listener.fragment.progressDialog.isShowing()) {
        this.listener.fragment.progressDialog.cancel();
      }
    }
  }

  @Override public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    if (response != null) {
      // Starts true so the matched-message branch below still counts as an exit; only the generic
      // error branch clears it.
      boolean exited = true;
      try {
        // throws on an error response
        new ServerResponse(response.body().string());
        // The recipient id string is parsed to an int and used as the group id or the patient id,
        // matching hideConversation's two branches; a non-numeric id throws and lands in the
        // catch.
        listener.fragment.hideConversation(listener.item.isGroupMessage(), Integer.valueOf(listener.item.getRecipientId()));
      }
      catch (Exception ex) {
        ex.printStackTrace();
        // A failure with exactly this message is still treated as exited: the conversation is
        // hidden and the row removed, just as on success.
        if("Invalid access !M".equals(ex.getMessage())){
          listener.fragment.hideConversation(listener.item.isGroupMessage(), Integer.valueOf(listener.item.getRecipientId()));
        }
        else {
          exited = false;
          App.showErrorToast(ex.getLocalizedMessage(), this.listener.fragment.getActivity());
        }
      }
      // Runs whatever the outcome above, as long as the fragment is attached. It dismisses the
      // dialog and, when the exit went through, removes the row, reloads, and tells the groups list to refresh.
      if (listener.fragment.getActivity() != null && this.listener.fragment.isAdded()
          && !this.listener.fragment.isDetached() && !this.listener.fragment.isRemoving()) {
        if(this.listener.fragment.progressDialog != null && this.listener.fragment.progressDialog.isShowing()) {
          this.listener.fragment.progressDialog.cancel();
        }
        if(exited && this.listener.fragment.adapter != null){
          // The listener's position and recipient id pick the row to drop from the adapter.
          this.listener.fragment.adapter.removeContact(listener.position, listener.recipientId);
        }
        if (exited) {
          // Loader 0 is the fragment's recents loader; restarting it rebuilds the list now that
          // the messages are hidden.
          this.listener.fragment.getLoaderManager().restartLoader(0, null, this.listener.fragment);
          LocalBroadcastManager.getInstance(this.listener.fragment.getActivity()).sendBroadcast(new Intent("BROADCAST_RELOAD_GROUPS_LIST"));
        }
      }
    }
  }
}
