/*
 * Shows an indeterminate progress dialog with the wait message and tells an optional listener
 * whenever the dialog goes away.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Modal "please wait" progress dialog. The dismiss listener hears every dismissal.
 */
public class WaitForOrdersDialog extends DialogFragment {
    private DismissListener mDismissListener;

    /**
     * Set the listener before the dialog can be dismissed; a dismissal with no listener set passes
     * unnoticed.
     */
    public void setDismissListener(DismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.waitMessage));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for every kind of closing, back included, so the listener cannot tell why
        // the dialog closed.
        if (mDismissListener != null) mDismissListener.onDismiss();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
