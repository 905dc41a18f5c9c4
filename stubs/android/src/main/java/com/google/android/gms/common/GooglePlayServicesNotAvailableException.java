// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: the services are
// not available on the device.
package com.google.android.gms.common;

/**
 * Thrown when Google Play services are not available.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
