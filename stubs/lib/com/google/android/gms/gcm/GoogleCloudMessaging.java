// Stands in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Cloud Messaging, not
// served). Registration hands out a local token; pushes are delivered by starting the app's
// GcmListenerService with the push extras (see GcmListenerService).
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Push registration without a push service.
 */
public class GoogleCloudMessaging {
    /** One random part per process, so a token stays the same until the process restarts. */
    private static final String PROCESS_ID = UUID.randomUUID().toString();

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new object per call; the library keeps one shared instance.
        return new GoogleCloudMessaging(context);
    }

    /**
     * Returns the registration token "senderIds:package:processId". The real service may fail
     * with IOException; this one does not.
     */
    public String register(String... senderIds) throws IOException {
        return TextUtils.join(",", senderIds) + ":" + mContext.getPackageName() + ":" + PROCESS_ID;
    }
}
