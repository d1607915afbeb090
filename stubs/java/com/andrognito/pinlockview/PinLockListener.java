/*
 * Stand-in for the PinLockView library (com.andrognito.pinlockview), not served here:
 * what a PinLockView reports as the user types a PIN.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN has reached the set length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted; pinLength is the new length. */
    void onPinChange(int pinLength, String intermediatePin);
}
