/*
 * Names the four states the sdk can report, from never initialized through enabled, disabled and
 * trial.
 */
package com.aldavio.sdk.core;

/**
 * State of the sdk as reported by {@link Signal#getStatus()}. The status is persisted by its
 * ordinal, so the order of the values must not change.
 */
public enum SignalSdkStatus {
    NOT_INITIALIZED,
    ENABLED,
    DISABLED,
    TRIAL
}
