package com.aldavio.sdk.core.internal.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.aldavio.sdk.core.SignalService;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalBluetoothCodeHeard;

import java.util.LinkedList;
import java.util.List;

/**
 * BLE sampler for Android Lollipop (API 21) and above, using the
 * {@link android.bluetooth.le.BluetoothLeScanner} API.
 *
 * This class uses a separate thread to scan for Bluetooth devices, and we use a {@link Handler}
 * to post a timer to stop the scan after a certain time period.
 *
 * If Bluetooth is not enabled when a scan is due, this sampler will not attempt to scan.
 *
 * The class responsible for parsing scan results is {@link StrongestSignalStrategy}.
 *
 * After each scan the thread sleeps for the strategy's sleep time before scanning again.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothSamplerLInternal extends AbstractSampler  {
    String snUUID  = "1F4FB808-E87A-4E0F-8D01-BD9FC717D112";
    String snsUUID = "05237AE-EAE5-4376-8160-65AAB33084C5";

    private static final String TAG = "SONIC-BLUETOOTH";

    private final SignalService mService;
    private final SignalInternal mSonicInternal;
    private final CodeStrategy mStrategy;

    // Bluetooth
    private final BluetoothManager mBluetoothManager;
    private final BluetoothAdapter mBluetoothAdapter;

    // Listening state
    private final Object mListenLock = new Object();
    private final Handler mHandler = new Handler();
    private boolean mIsListening = false;
    private boolean mScanInProgress = false;

    /**
     * Constructor for this class.
     *
     * @param sonicService - {@link SignalService} instance.
     */
    public BluetoothSamplerLInternal(SignalService sonicService, SignalInternal sonicInternal) {
        // All fields are assigned before start() at the end, so the scan thread never sees them
        // unset.
        mService = sonicService;
        mSonicInternal = sonicInternal;
        mStrategy = new StrongestSignalStrategy(mSonicInternal);

        // Initialize bluetooth
        Context context = mService.getApplicationContext();
        // Without a context or BLE hardware the adapter stays null; start and stop then do nothing
        // and the thread stays parked on mListenLock.
        if(context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        } else {
            mBluetoothManager = null;
            mBluetoothAdapter = null;
        }
        // Start listener
        start();
    }

    @Override
    public void startListening() {
        if (mBluetoothAdapter == null) {
            return;
        }

        try {
            // The flag is set before the notify, so the woken thread sees it and begins a scan
            // cycle.
            mIsListening = true;
            synchronized (mListenLock) {
                mListenLock.notifyAll();
            }
            Log.i(TAG, "Bluetooth sampling started");
        } catch (SecurityException ex) {
            Log.d(TAG, "Security exception while starting scan.  Are the two bluetooth permissions in the manifest?", ex);
        }
    }

    @Override
    public void stopListening() {
        if (mBluetoothAdapter == null) {
            return;
        }
        Log.i(TAG, "Bluetooth sampling stopped");
        // Clearing the flag first makes the loop park after the current cycle; stopLEScan() then
        // ends any scan in progress and wakes the scan thread.
        mIsListening = false;

        synchronized (mListenLock) {
            mListenLock.notifyAll();
        }

        // The scan's stop timer is not needed once stopLEScan() has ended it.
        mHandler.removeCallbacksAndMessages(null);
        stopLEScan();
    }

    @Override
    public void destroy() {
        Log.i(TAG, "Bluetooth sampler destroyed");
        // Stopping first delivers the strategy's pending result; the interrupt then breaks any
        // wait or sleep and ends run().
        stopListening();
        interrupt();
    }

    @Override
    public void run() {
        super.run();
        try {
            while (true) {
                if(mIsListening && mBluetoothAdapter != null) {
                    Log.v(TAG, "Starting LE scan...");
                    // getBluetoothLeScanner() returns null while Bluetooth is off. Without a scan
                    // the cycle still runs: the timer fires, scanDone() is called and the thread
                    // sleeps.
                    if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        try {
                            // Report delay 0 sends each result to onScanResult at once; low-power
                            // mode trades scan latency for battery.
                            ScanSettings settings = new ScanSettings.Builder()
                                    .setReportDelay(0)
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                    .build();

                            // An empty filter list matches every advertisement; records are
                            // matched by byte pattern in the strategy instead.
                            List<ScanFilter> filters = new LinkedList<>();

                            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanLeCallback);
                        } catch (Exception e) {
                            Log.v(TAG, "Unable to start bluetooth scan");
                        }
                    }
                    mScanInProgress = true;
                    // Stop until we get a result or a timeout.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "Stopped LE scan...");
                            // Stop our scan
                            stopLEScan();
                        }
                    }, mStrategy.SCAN_TIME);
                    // Wait until the scan is done or until timeout is triggered.
                    synchronized (scanInProgressLock) {
                        // The flag check covers a timer that already fired before this lock was
                        // taken; waiting then would block with no notify left to come.
                        if (mScanInProgress) {
                            scanInProgressLock.wait();
                        }
                    }
                    // Sleeps without scanInProgressLock, so a stopLEScan() from stopListening() does
                    // not wait for it.
                    Thread.sleep(mStrategy.SLEEP_TIME);
                } else {
                    // Sleep until we need to start again. The flag is checked again under the lock,
                    // so a startListening() since the check above is not missed.
                    synchronized (mListenLock) {
                        if (!mIsListening) {
                            mListenLock.wait();
                        }
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Interruption from destroy() is the loop's only exit.
            return;
        }
    }

    final Object scanInProgressLock = new Object();

    /**
     * Runs from the Handler timer and from stopListening(); the lock keeps them from running
     * scanDone() at the same time.
     */
    private void stopLEScan() {

        synchronized (scanInProgressLock) {
            if (mBluetoothAdapter == null) {
                return;
            }
            try {
                // The scanner can be null once Bluetooth is off; the strategy result is still
                // collected below.
                if(mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanLeCallback);
                }
            } catch(Exception e) {
                Log.v(TAG, "Unable to stop scan");
            }

            // Only a non-null result from the strategy reaches the service.
            SignalBluetoothCodeHeard heardBlueToothCode = mStrategy.scanDone();
            if(heardBlueToothCode != null ) {
                //  Give the Blue Tooth Code
                Log.v(TAG, "[Code Processing] Bluetooth Emitting Heard Code: " + heardBlueToothCode);
                mService.heardCode(heardBlueToothCode);
            }

            // Cleared and notified under the lock so the waiting scan thread resumes.
            mScanInProgress = false;
            scanInProgressLock.notifyAll();
        }
    }

    private final ScanCallback mScanLeCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result's raw record bytes go to the strategy, which finds the code pattern
            // itself. A result without a record has none.
            if (result.getScanRecord() != null) {
                mStrategy.heardCode(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results only come with a non-zero report delay; with delay 0 they arrive
            // through onScanResult.
            for (ScanResult result: results) {
                if (result.getScanRecord() != null) {
                    mStrategy.heardCode(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }
            }
        }

        // Failures are ignored here; the timer still ends the cycle and scanDone() runs.
        @Override
        public void onScanFailed(int errorCode) {
        }
    };


    @Override
    public boolean isListening() {
        // Reports the requested state, not whether a scan is running right now.
        return mIsListening;
    }
}
