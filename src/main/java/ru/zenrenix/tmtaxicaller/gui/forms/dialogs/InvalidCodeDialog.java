package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.ConfirmAuthActivity;

/**
 * Tells that the SMS code was wrong. The user enters it again, or asks for a new code.
 */
public class InvalidCodeDialog extends DialogFragment {
    private final ConfirmAuthActivity mActivity;

    public InvalidCodeDialog(ConfirmAuthActivity activity) {
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Within the SMS interval the message tells how long to wait; an early request only
        // repeats that warning.
        String waitMessage = ApiWrapper.getRequestSmsTimeString(mActivity);
        // Built on the activity from the constructor rather than getActivity.
        return new AlertDialog.Builder(mActivity)
                .setMessage(waitMessage != null ? waitMessage : getString(R.string.invalidCodeDialogMessage))
                .setPositiveButton(R.string.enterCodeAgainButton, null)
                .setNeutralButton(R.string.requestNewCodeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.requestNewCode();
                    }
                })
                .create();
    }
}
