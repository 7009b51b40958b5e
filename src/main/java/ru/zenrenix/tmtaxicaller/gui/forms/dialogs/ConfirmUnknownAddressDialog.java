/*
 * A yes/no dialog whose message is fixed when it is constructed. Yes calls confirmUnknownAddress
 * on the host activity, and no only dismisses. The resource constructor turns the id into text at
 * once, so the dialog holds only a string.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmUnknownAddressListener;

/**
 * Asks whether to order with an empty or unrecognised address; on yes the host activity, a
 * ConfirmUnknownAddressListener, goes on.
 */
public class ConfirmUnknownAddressDialog extends DialogFragment {
    /**
     * Message text shown as is.
     */
    private final String mMessage;

    public ConfirmUnknownAddressDialog(String message) {
        mMessage = message;
    }

    /**
     * Resolves the resource through the given context right away and delegates to the string
     * constructor.
     */
    public ConfirmUnknownAddressDialog(Context context, int messageRes) {
        this(context.getString(messageRes));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    // The host must implement ConfirmUnknownAddressListener, or this cast fails.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmUnknownAddressListener) getActivity()).confirmUnknownAddress();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
