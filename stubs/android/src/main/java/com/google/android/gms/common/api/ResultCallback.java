// Stand-in for Google Play services' ResultCallback: receives the result of a PendingResult.
package com.google.android.gms.common.api;

/**
 * Called on the main thread with the result of a {@link PendingResult}.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
