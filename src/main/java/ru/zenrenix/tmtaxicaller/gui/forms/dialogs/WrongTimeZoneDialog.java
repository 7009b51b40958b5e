package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * Asks whether to keep an order time that the phone's time zone may have shifted.
 */
public class WrongTimeZoneDialog extends SimpleConfirmationDialog {

    /**
     * Hides the parent's show(..., String) so the created instance is a WrongTimeZoneDialog and
     * gets its title.
     */
    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, String message) {
        showWith(activity, new WrongTimeZoneDialog(), listener, message, R.string.yes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is added on top of the parent's message and buttons.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.wrongTimeZoneDialogTitle);
        return dialog;
    }
}
