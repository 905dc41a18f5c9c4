/*
 * Turns the raw bytes of a BLE advertisement into a beacon code. heardCode looks in the record for
 * one of two fixed 16-byte patterns through scanToCode, which reads the four bytes after a match
 * as a 32-bit code. A code found after the second pattern is first passed through
 * BeaconSamplerNative.decrypt and then masked, and its top bit marks it as storewide. Each parsed
 * code goes to the subclass's heardCode hook and is then returned to the caller.
 */
package com.aldavio.sdk.core.internal.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;
import com.aldavio.sdk.core.objects.SignalCodeHeard;
import com.sonicnotify.sdk.core.internal.audio.BeaconSamplerNative;

public abstract class AbstractStrategy implements CodeStrategy {
    protected final static String TAG = "SONIC-BLUETOOTH";
    private final static String DEVICE_PREFIX = "Sonic";
    private SignalInternal mSonicInternal = null;

    public AbstractStrategy(SignalInternal sonicInternal) {
        mSonicInternal = sonicInternal;
    }

    /**
     * These are the patterns searched for in the scan record; uuid1 is tried first, so a record
     * holding both yields only the uuid1 code.
     */
    byte[] uuid1 = { (byte) 0x1F,(byte) 0x4F,(byte) 0xB8, 0x08, (byte) 0xE8, 0x7A, 0x4E, 0x0F,
            (byte) 0x8D, 0x01, (byte) 0xBD, (byte) 0x9F, (byte) 0xC7, 0x17, (byte) 0xD1, 0x12 };
    byte[] uuid2 = { (byte) 0x80,0x52,0x37,(byte)0xAE,(byte)0xEA,(byte)0xE5,0x43,0x76,(byte)0x81,0x60,0x65,
            (byte)0xAA,(byte)0xB3,0x30,(byte)0x84,(byte)0xC5 };


    /**
     * Subclass hook called with every code that heardCode parses, before that code is returned.
     */
    protected abstract void heardCode(SignalBluetoothCodeHeard signalBluetoothCodeHeard);

    /**
     * Searches the record for the pattern and reads the four bytes following it
     * as a big-endian code.
     *
     * @return the code, or 0 when the pattern was not found
     */
    private long scanToCode(byte[] pattern, byte[] scanRecord){
        // This leaves room for the pattern plus four code bytes: for a 30-byte record and a
        // 16-byte pattern, len is 11, so i runs 0 to 10 and the last code byte read is at index
        // 10+19=29.
        final int len = scanRecord.length-pattern.length-3;
        for(int i=0; i < len; i++) {
            int j = 0;
            for(; j < pattern.length; j++) {
                if(scanRecord[i+j] != pattern[j]) break;
            }
            if(j==pattern.length) {
                // Each byte is masked with 0xff so it counts as unsigned; the bytes 12 34 56 78
                // give part1 0x1234, part2 0x5678 and a code of 0x12345678.
                long part1 = (((long)scanRecord[i+j++] & 0xff) << 8) | ((long)scanRecord[i+j++] & 0xff);
                long part2 = (((long)scanRecord[i+j++] & 0xff) << 8) | ((long)scanRecord[i+j++] & 0xff);
                Log.d(TAG, String.format("Match uuid starting %02x %02x", pattern[0], pattern[1]));
                return (part1 << 16) | (part2);
            }
        }
        return 0L;
    }

    /**
     *
     * @param device
     * @param rssi
     * @param scanRecord
     * @return the code found in the scan record, or null if none was found
     */
    public SignalBluetoothCodeHeard heardCode(BluetoothDevice device, int rssi, byte[] scanRecord) {
        long beaconCode = 0L;

        // Codes come from unsigned bytes and are never negative, so the check fails only on 0,
        // which a match with four zero code bytes also gives.
        if ((beaconCode = scanToCode(uuid1, scanRecord)) > 0L) {
            SignalBluetoothCodeHeard scannedCode = new SignalBluetoothCodeHeard(beaconCode, rssi);

            Log.v(TAG, "got a beacon code " +
                            scannedCode.getBeaconCode() +
                            (scannedCode.isStorewide() ? " type storewide" : " type shelf")
            );
            heardCode(scannedCode);
            return scannedCode.isStorewide() ? scannedCode : scannedCode;

        } else if ((beaconCode = scanToCode(uuid2, scanRecord)) > 0L) {
            // encrypted beacon code
            beaconCode = BeaconSamplerNative.decrypt(beaconCode);

            // The mask keeps bit 31 and the low 20 bits: a decrypted 0x8ABCDEF1 becomes
            // 0x800CDEF1, whose top bit makes it storewide.
            final long MASK = 0x800fffffL;
            beaconCode = beaconCode & MASK;


            final boolean storewide = (0x80000000L & beaconCode) != 0;
            SignalBluetoothCodeHeard scannedCode = new SignalBluetoothCodeHeard(
                    beaconCode,
                    rssi,
                    storewide ? SignalCodeHeard.STOREWIDE|SignalCodeHeard.SECURITY_1 : SignalCodeHeard.SECURITY_1
            );

            Log.v(TAG, "got a beacon code " +
                            scannedCode.getBeaconCode() +
                            (scannedCode.isStorewide() ? " type storewide" : " type shelf")
            );
            heardCode(scannedCode);
            return storewide ? scannedCode : scannedCode;
            }

        // Neither pattern was found, so the hook is not called.
        return null;
    }


}
