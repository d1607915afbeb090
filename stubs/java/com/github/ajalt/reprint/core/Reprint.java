/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint.core), not served here.
 * A fingerprint reader is a device this stand-in does not drive: it reports no hardware and no
 * enrolled fingerprint, and authenticate() fails at once (on the main thread) with NO_HARDWARE.
 */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class Reprint {

    /** Receives the library's log lines. */
    public interface Logger {
        void log(String message);
    }

    private static Logger logger;

    private Reprint() {
    }

    public static void initialize(Context context, Logger logger) {
        Reprint.logger = logger;
        log("initialized without a fingerprint module");
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(final AuthenticationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true,
                        "Fingerprint hardware is not available", 0, 0);
            }
        });
    }

    public static void cancelAuthentication() {
        log("authentication cancelled");
    }

    private static void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
