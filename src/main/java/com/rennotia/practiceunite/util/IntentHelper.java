package com.rennotia.practiceunite.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennotia.practiceunite.misc.App;

public class IntentHelper {

    /**
     * Handles a "pushNotificationReceived" broadcast on the screen in front: a push that carries
     * its "alert" text is shown there. The "pin" extra is left to the screens that prompt for it.
     */
    public static void launchIntent(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("alert"))) {
            return;
        }
        App.showPositiveDialog(context, "Alert", intent.getStringExtra("alert"), null, "Dismiss", null);
    }
}
