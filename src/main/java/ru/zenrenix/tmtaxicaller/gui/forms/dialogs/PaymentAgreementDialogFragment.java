/*
 * Builds a three-button dialog around a message that names the agreement. Accept and show are
 * reported to the host activity through the listener interface, while cancel only dismisses. The
 * agreement name comes from the customisation settings, with a built-in title used when that
 * setting is empty.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Asks the user to accept the payment agreement before a card is added, or to read it first. The
 * host activity must implement PaymentAgreementDialogFragmentListener.
 */
public class PaymentAgreementDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A customised agreement name takes priority over the default title.
        String agreementName = Customization.getAgreementName();
        if (StringUtils.isEmpty(agreementName)) {
            // Fallback used when no customised name is set, so the message never shows a blank
            // name.
            agreementName = getString(R.string.title_activity_agreement);
        }

        // The name is put into the message string's format placeholder.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.paymentAgreementDialogMessage, agreementName))
                .setPositiveButton(R.string.paymentAgreementAcceptButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onPaymentAgreementDialogOk();
                    }
                })
                .setNeutralButton(R.string.paymentAgreementShowButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only asks the host to show the agreement text, without accepting it.
                        getListener().onPaymentAgreementDialogShowAgreement();
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create();
    }

    /**
     * Casts the host on each click; a host without the interface fails here with
     * ClassCastException.
     */
    private PaymentAgreementDialogFragmentListener getListener() {
        return (PaymentAgreementDialogFragmentListener) getActivity();
    }

    /**
     * Accept and show are the only choices reported, since cancel has no listener.
     */
    public interface PaymentAgreementDialogFragmentListener {
        void onPaymentAgreementDialogOk();
        void onPaymentAgreementDialogShowAgreement();
    }
}
