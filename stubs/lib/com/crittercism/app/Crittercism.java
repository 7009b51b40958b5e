// Stands in for com.crittercism.app.Crittercism (Crittercism crash-reporting service, not served):
// no reports are sent anywhere; initialize only logs that it was called.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

/**
 * Crash-reporting entry point; does no reporting.
 */
public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void initialize(Context context, String appId) {
        Log.i(TAG, "initialize " + appId + " (stand-in: crash reporting is off)");
    }
}
