// Stand-in for Google Play services' InstanceIDListenerService: a Service that calls
// onTokenRefresh when started with the InstanceID action.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told when the instance's tokens must be refreshed.
 */
public class InstanceIDListenerService extends Service {
    /** The action the service is started with (as declared in the manifest). */
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** Called when the tokens must be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start with this action calls onTokenRefresh here, whereas Play services also
        // calls it on its own when tokens must be renewed.
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
