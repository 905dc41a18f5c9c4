// Stand-in for the SDK maker's native beacon code (BeaconSamplerNative), which is not to be had:
// no JNI and no cipher; decrypt hands the code back unchanged.
package com.sonicnotify.sdk.core.internal.audio;

/**
 * Decoding of encrypted beacon codes.
 */
public final class BeaconSamplerNative {

    private BeaconSamplerNative() {
    }

    /**
     * @return the code unchanged: with this stand-in an "encrypted" beacon carries its plain code
     *         (the caller then keeps the storewide bit and the low 20 bits)
     */
    public static long decrypt(long code) {
        return code;
    }
}
