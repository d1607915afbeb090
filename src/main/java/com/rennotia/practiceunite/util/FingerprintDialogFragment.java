/*
 * Shows a dialog that cannot be cancelled while the Reprint library waits for a fingerprint, and
 * reports the outcome to a FingerprintListener. show() checks availability first and calls
 * onUnavailable instead of showing anything when the check fails; otherwise it starts
 * authentication and then displays the dialog. The authentication callbacks update the icon and
 * status text built in onCreateView, post delayed runnables on the status text view, and pass
 * errors and success on to the listener. Dismissal cancels any pending authentication and marks
 * the fragment as dismissed.
 */
package com.rennotia.practiceunite.util;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotia.practiceunite.R;
import com.rennotia.practiceunite.misc.App;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

/**
 * Dialog to guide the user through the fingerprint recognition process
 */

public final class FingerprintDialogFragment extends DialogFragment {

    /**
     * Set by the constructor, or taken from the host context in onAttach when it is still null.
     */
    private FingerprintListener listener;
    private TextView statusText;
    private ImageView iconView;
    private Button cancelButton;
    private boolean dismissed = false;

    /**
     * Milliseconds between showing the success state and calling listener.onSuccess.
     */
    private final int successDelayMs = 400;
    /**
     * Milliseconds an error message stays on screen before hintRunnable restores the hint.
     */
    private final int errorDelayMs = 1200;

    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onSuccess();
        }
    };

    /**
     * Puts the dialog back into its waiting state after a failure.
     */
    private Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            statusText.setText(R.string.fingerprint_hint);
            iconView.setImageResource(R.drawable.ic_fp_40px);
        }
    };

    /**
     * A null listener is rejected here because every callback path dereferences it.
     */
    public FingerprintDialogFragment(FingerprintListener listener) {
        if (listener == null) {
            throw new IllegalStateException("Listener can not be null");
        }

        this.listener = listener;
    }

    /**
     * Used by the system to recreate the dialog after the process was killed; the listener is then
     * the host activity, which onAttach reads.
     */
    public FingerprintDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a dialog built with the no-argument constructor reaches this cast. The host must
        // implement FingerprintListener, or a ClassCastException follows.
        if (listener == null) {
            listener = (FingerprintListener) context;
        }
    }

    private void cancelAuthentication() {
        Reprint.cancelAuthentication();
    }

    public static boolean isFingerprintAvailable(final Context context) {
        // All three must hold: the f_auth preference (true when never set), fingerprint hardware,
        // and at least one enrolled fingerprint.
        return App.getBooleanPref("f_auth", true, context) &&
                Reprint.isHardwarePresent() &&
                Reprint.hasFingerprintRegistered();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its listener and runnables, across configuration changes.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        setCancelable(false); // Disables back and touch outside of dialog
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        cancelButton = (Button) view.findViewById(R.id.cancel_fingerprint_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the pending Reprint request before the listener is told.
                cancelAuthentication();
                listener.onCancel();
            }
        });

        statusText = (TextView) view.findViewById(R.id.fingerprint_status);
        iconView = (ImageView) view.findViewById(R.id.fingerprint_icon);

        statusText.setText(R.string.fingerprint_hint);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling here covers every way the dialog closes, not only the cancel button.
        cancelAuthentication();
        dismissed = true;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The fragment is not yet attached before it is shown, so the listener supplies the
        // context.
        if (!isFingerprintAvailable(listener.getContext())) {
            listener.onUnavailable();
            return;
        }

        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onFailure(AuthenticationFailureReason reason, boolean fatal,
                          CharSequence message,
                          int tag, int code) {
                iconView.setImageResource(R.drawable.ic_fingerprint_error);
                statusText.setText(message);
                // Drops any pending hint restore, so each new failure restarts the full error
                // delay.
                statusText.removeCallbacks(hintRunnable);

                // Restore the hint after a delay, except after a fatal lockout
                if (!fatal || !reason.equals(AuthenticationFailureReason.LOCKED_OUT)) {
                    // A non-fatal failure, or a fatal one for any other reason, brings the hint
                    // back after errorDelayMs. Only a fatal LOCKED_OUT leaves the error on screen.
                    statusText.postDelayed(hintRunnable, errorDelayMs);
                }

                listener.showError(message.toString());
            }

            @Override
            public void onSuccess(int id) {
                iconView.setImageResource(R.drawable.ic_fingerprint_success);
                statusText.setText(R.string.fingerprint_success);
                // Removing the callback first stops a repeated success from scheduling onSuccess
                // twice.
                statusText.removeCallbacks(successRunnable);
                // Notify the listener after a delay
                statusText.postDelayed(successRunnable, successDelayMs);
            }
        });

        super.show(manager, tag);
    }

    public interface FingerprintListener {
        Context getContext();
        void onCancel();
        void onSuccess();
        void onUnavailable();
        void showError(final String message);
    }
}
