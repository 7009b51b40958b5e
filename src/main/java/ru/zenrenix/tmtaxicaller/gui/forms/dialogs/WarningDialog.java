/*
 * Shows a message with a single OK button. The text is fixed when the object is built, and the
 * static helpers show the dialog through TaxiCallerActivity.showDialog.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * A message with one OK button.
 */
public class WarningDialog extends DialogFragment {
    private final String mMessage;

    public WarningDialog(Activity activity, String message) {
        mMessage = message;
    }

    /**
     * The format argument fills the placeholder in the string resource, the same way
     * Context.getString with format arguments does.
     */
    public WarningDialog(Activity activity, int messageRes, String formatArg) {
        mMessage = activity.getString(messageRes, formatArg);
    }

    public WarningDialog(int messageRes, Activity activity) {
        mMessage = activity.getString(messageRes);
    }

    public static void showAlertDialog(TaxiCallerActivity activity, String message) {
        activity.showDialog(new WarningDialog(activity, message));
    }

    public static void showAlertDialog(TaxiCallerActivity activity, int messageRes) {
        activity.showDialog(new WarningDialog(messageRes, activity));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setPositiveButton(R.string.buttonOK, null)
                .create();
    }
}
