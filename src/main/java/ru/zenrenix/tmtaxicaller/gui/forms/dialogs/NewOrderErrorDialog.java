package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Tells that a new order cannot be made while the paid order is still being settled.
 */
public class NewOrderErrorDialog extends DialogFragment {

    /**
     * Takes no arguments because the message is fixed and OK only dismisses.
     */
    public static NewOrderErrorDialog newInstance() {
        return new NewOrderErrorDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.newOrderErrorMessage)
                .setPositiveButton(R.string.buttonOK, null)
                .create();
    }
}
