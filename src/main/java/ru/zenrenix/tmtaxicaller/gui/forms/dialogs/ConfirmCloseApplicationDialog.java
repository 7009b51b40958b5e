/*
 * A yes/no dialog whose message resource is set at construction. Yes calls the closeApplication
 * hook with the host activity, and no only dismisses. Subclasses pick their own text and way of
 * closing.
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
 * Asks before closing the application, then closes it.
 */
public class ConfirmCloseApplicationDialog extends DialogFragment {
    /**
     * String resource id shown as the message.
     */
    private final int mMessageRes;

    /**
     * The public no-argument constructor uses the default exit question.
     */
    public ConfirmCloseApplicationDialog() {
        this(R.string.confirmExitMessage);
    }

    protected ConfirmCloseApplicationDialog(int messageRes) {
        mMessageRes = messageRes;
    }

    /**
     * Hook for the yes button; the OnEdit subclass overrides it to finish every activity instead.
     */
    protected void closeApplication(TaxiCallerActivity activity) {
        activity.finishApp();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessageRes)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host must be a TaxiCallerActivity for this cast to succeed.
                        closeApplication((TaxiCallerActivity) getActivity());
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
