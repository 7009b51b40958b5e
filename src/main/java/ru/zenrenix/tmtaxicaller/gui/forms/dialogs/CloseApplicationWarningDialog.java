/*
 * Shows a single message passed in as text, with one OK button that calls finishApp on the host
 * activity. Because the dialog cannot be cancelled, pressing OK is the only way to dismiss it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * A message after which the application closes: the service is off, the version is out of date,
 * or start-up loading failed.
 */
public class CloseApplicationWarningDialog extends DialogFragment {
    /**
     * Bundle key for the message text, read back in onCreateDialog.
     */
    private static final String MESSAGE_PARAM = "message";

    public static CloseApplicationWarningDialog newInstance(String message) {
        CloseApplicationWarningDialog dialog = new CloseApplicationWarningDialog();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE_PARAM, message);
        dialog.setArguments(arguments);
        // Back presses and touches outside do not dismiss it, so the user must press OK and close
        // the app.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(MESSAGE_PARAM))
                .setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                    // The host must be a TaxiCallerActivity, or the cast fails when OK is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TaxiCallerActivity) getActivity()).finishApp();
                    }
                })
                .create();
    }
}
