/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), not served here:
 * its resource helper, of which the app uses the colour look-up.
 */
package com.andrognito.pinlockview;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {

    private ResourceUtils() {
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
