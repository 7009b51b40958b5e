/*
 * A yes/no dialog with a fixed message. Yes calls rejectOrder on the host activity, and no
 * dismisses it without doing anything.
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
 * Asks before cancelling the order; on yes the host activity rejects it.
 */
public class ConfirmOrderRejectDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirmOrderRejectMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // Casts to TaxiCallerActivity, so the host must be one or the click fails with
                    // ClassCastException.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TaxiCallerActivity) getActivity()).rejectOrder();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
