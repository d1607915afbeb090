/*
 * Stand-in for the Reprint fingerprint library (com.github.ajalt.reprint.core), not served here:
 * why a fingerprint authentication failed.
 */
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    /** No fingerprint reader (always the case with this stand-in). */
    NO_HARDWARE,
    /** Too many failed attempts; the reader is locked for a while. */
    LOCKED_OUT
}
