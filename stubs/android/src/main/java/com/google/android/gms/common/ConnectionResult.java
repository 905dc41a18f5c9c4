// Stand-in for Google Play services' ConnectionResult: the outcome of connecting to the services
// (only the codes this SDK checks).
package com.google.android.gms.common;

/**
 * Outcome of an availability check or a connection attempt.
 */
public class ConnectionResult {
    /** The services are available / the connection succeeded. */
    public static final int SUCCESS = 0;
    /** The services are missing on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
