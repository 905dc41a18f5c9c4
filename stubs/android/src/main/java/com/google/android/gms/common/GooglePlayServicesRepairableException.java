// Stand-in for Google Play services' GooglePlayServicesRepairableException: a recoverable error.
// The stand-in never throws it; it exists so that callers can catch it.
package com.google.android.gms.common;

/**
 * Thrown on an error the user could repair (e.g. by updating the services).
 */
public class GooglePlayServicesRepairableException extends Exception {
    /**
     * This stub takes a message only, whereas the Play services exception also holds a status code
     * and an Intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
