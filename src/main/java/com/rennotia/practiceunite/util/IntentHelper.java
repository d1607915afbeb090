package com.rennotia.practiceunite.util;

import android.content.Context;
import android.content.Intent;

public class IntentHelper {

    public static void launchIntent(Context context, Intent intent) {
    }
}
