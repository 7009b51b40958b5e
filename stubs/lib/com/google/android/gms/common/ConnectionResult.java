// Stands in for com.google.android.gms.common.ConnectionResult (Google Play services, not served):
// only the status code the app compares against.
package com.google.android.gms.common;

/**
 * Play services status codes.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
