/*
 * Handles instance ID token refresh by asking the SDK singleton to redo registration in the
 * background.
 */
package com.aldavio.sdk.core;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.aldavio.sdk.core.internal.SignalInternal;

public class GcmInstanceIdService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        SignalInternal.getInternal().registerInBackground();
    }

}
