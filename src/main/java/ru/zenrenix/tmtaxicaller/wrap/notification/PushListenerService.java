package ru.zenrenix.tmtaxicaller.wrap.notification;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives push messages and shows each one as a notification built from its extras
 * ("type", "msg", "order_id").
 */
public class PushListenerService extends GcmListenerService {
    /**
     * GcmListenerService calls this on a worker thread, not the main thread.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The notification is built later on the main looper, after this service has stopped,
        // so it gets the application context.
        NotificationProvider.sendNotification(getApplicationContext(), data);
    }
}
