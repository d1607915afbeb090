/*
 * Handles a broadcast in four steps: saves its non-empty text extra as a preference, rewrites the
 * stored unread count, removes the key extra from App.pendingBundle, and saves a breadcrumb
 * string.
 */
package com.rennotia.practiceunite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennotia.practiceunite.misc.App;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String txt = intent.getStringExtra("text");
        if (!TextUtils.isEmpty(txt)) {
            App.setStringPref("cancelledNotification", txt, context);
        }

        int unread = App.getIntPref("unreadCount", 0, context);
        // A positive count becomes 0, so 5 gives 0; a count of 0 or below is written back
        // unchanged.
        unread = unread > 0 ? 0 : unread;
        if (App.pendingBundle != null) {
            App.pendingBundle.remove(intent.getStringExtra("key"));
        }
        App.setIntPref("unreadCount", unread, context);
        App.saveBreadcrumb(context.getResources().getString(R.string.notification_swipe), context);
    }
}
