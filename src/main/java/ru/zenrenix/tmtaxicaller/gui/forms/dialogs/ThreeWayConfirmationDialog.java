/*
 * Base for a question with three answers, each mapped to an overridable hook. onCreateDialog
 * builds the AlertDialog from getMessage and the three label getters, and routes the positive,
 * negative and neutral buttons to onContinue, onCancel() and onNeutral(). The framework's
 * onCancel(DialogInterface), run on back, also goes to onNeutral. Each hook does nothing unless a
 * subclass overrides it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;

/**
 * A question with positive, negative and neutral answers; subclasses give the message and the
 * handlers. Back counts as the neutral answer.
 */
public abstract class ThreeWayConfirmationDialog extends DialogFragment {

    /**
     * Called when the dialog is created, so it may use the fragment's resources.
     */
    protected abstract String getMessage();

    /**
     * The default labels are yes, no and cancel; override a getter to change any of them.
     */
    protected int getPositiveButtonResource() {
        return R.string.yes;
    }

    protected int getNegativeButtonResource() {
        return R.string.no;
    }

    protected int getNeutralButtonResource() {
        return R.string.cancelButton;
    }

    protected void onContinue() {
    }

    /**
     * Do not confuse this with onCancel(DialogInterface) below. This no-argument overload is the
     * negative-button hook, while the framework method stands for back and leads to onNeutral.
     */
    protected void onCancel() {
    }

    protected void onNeutral() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getMessage())
                .setPositiveButton(getPositiveButtonResource(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onContinue();
                    }
                })
                .setNegativeButton(getNegativeButtonResource(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel();
                    }
                })
                .setNeutralButton(getNeutralButtonResource(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNeutral();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onNeutral();
    }

    /**
     * Listener form of the same three answers, each one given the dialog fragment.
     */
    public interface ThreeWayConfirmationDialogListener {
        void onConfirm(DialogFragment dialog);

        void onCancel(DialogFragment dialog);

        void onNeutral(DialogFragment dialog);
    }
}
