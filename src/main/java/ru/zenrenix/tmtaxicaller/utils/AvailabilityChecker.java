/*
 * Checks whether Google Play services can be used from activity and returns true only on SUCCESS.
 * Any other status returns false, and when the user can resolve the problem the library's error
 * dialog is also shown, with request code 2404.
 */
package ru.zenrenix.tmtaxicaller.utils;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class AvailabilityChecker {
    public boolean isGoogleServicesAvailability(Activity activity){
        boolean result = true;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS){
            if (googleApiAvailability.isUserResolvableError(status)){
                final Dialog dialog = googleApiAvailability.getErrorDialog(activity, status, 2404);
                dialog.show();
            }

            result = false;
        }

        return result;
    }
}
