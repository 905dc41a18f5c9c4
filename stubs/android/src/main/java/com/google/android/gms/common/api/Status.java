// Stand-in for Google Play services' Status: the result code of an API call.
package com.google.android.gms.common.api;

/**
 * Result code of an API call; codes of 0 or less are successes.
 */
public final class Status {
    /** A successful call. */
    public static final Status SUCCESS = new Status(0);

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + "}";
    }
}
