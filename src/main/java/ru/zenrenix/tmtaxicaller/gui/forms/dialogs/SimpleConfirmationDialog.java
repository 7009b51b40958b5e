/*
 * Asks a yes-or-cancel question and reports the answer to a listener the caller passes in. Every
 * show overload ends in showWith, which sets the listener, the message and the positive button
 * label on the fragment before handing it to the activity. onCreateDialog reads those fields, so
 * they must be set before the dialog is created. Closing with back counts as a cancel, so one
 * onCancel handler covers both the cancel button and back.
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
 * A question with a confirm and a cancel button, reported to an OnConfirmDialogWithCancel.
 * It is shown through TaxiCallerActivity.showDialog, so handlers may close it with
 * dismissDialog().
 */
public class SimpleConfirmationDialog extends DialogFragment {
    private OnConfirmDialogWithCancel mListener;
    private String mMessage;
    private int mPositiveButtonRes;

    /**
     * The message resource is resolved through the activity first, and then shown like a text
     * message with the default yes label.
     */
    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageRes) {
        show(activity, listener, activity.getString(messageRes));
    }

    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, String message) {
        showWith(activity, new SimpleConfirmationDialog(), listener, message, R.string.yes);
    }

    public static void show(TaxiCallerActivity activity, OnConfirmDialogWithCancel listener, int messageRes, int positiveButtonRes) {
        showWith(activity, new SimpleConfirmationDialog(), listener, activity.getString(messageRes), positiveButtonRes);
    }

    /**
     * Package-private, so subclasses in this package can show their own instance with the same
     * wiring, as WrongTimeZoneDialog does.
     */
    static void showWith(TaxiCallerActivity activity, SimpleConfirmationDialog dialog,
                         OnConfirmDialogWithCancel listener, String message, int positiveButtonRes) {
        dialog.mListener = listener;
        dialog.mMessage = message;
        dialog.mPositiveButtonRes = positiveButtonRes;
        activity.showDialog(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setPositiveButton(mPositiveButtonRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onConfirm(SimpleConfirmationDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onCancel(SimpleConfirmationDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The framework calls this only for a cancel without a button press; an AlertDialog button
        // dismisses rather than cancels, so the listener hears each cancel once.
        mListener.onCancel(this);
    }

    public interface OnConfirmDialogWithCancel {
        void onConfirm(DialogFragment dialog);

        void onCancel(DialogFragment dialog);
    }

    /**
     * Closes the dialog on cancel; subclasses give onConfirm.
     */
    public static abstract class DefaultOnConfirmDialogWithCancel implements OnConfirmDialogWithCancel {
        /**
         * The default reaction to either kind of cancel is to close the dialog.
         */
        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
        }
    }
}
