// Stands in for com.google.android.gms.gcm.GcmListenerService (Google Cloud Messaging, not served).
// A push is "delivered" by starting the subclass declared in the manifest with an Intent whose
// extras are the push data, plus the sender under the extra "from".
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands each start intent's extras to onMessageReceived, then stops for that start.
 */
public abstract class GcmListenerService extends Service {
    private static final String EXTRA_FROM = "from";

    /**
     * Called on the main thread with the sender and the push data (the extras without "from").
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Any start intent with extras counts as a push, unlike the real service.
        if (extras != null) {
            Bundle data = new Bundle(extras);
            data.remove(EXTRA_FROM);
            onMessageReceived(extras.getString(EXTRA_FROM), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
