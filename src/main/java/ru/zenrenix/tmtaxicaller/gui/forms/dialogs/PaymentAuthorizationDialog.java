/*
 * Collects a confirmation amount for one pending card payment and hands it, with the payment id,
 * to the host activity. newInstance is how it is built: it puts the id into the fragment
 * arguments, which onCreateDialog reads back. Both buttons then report through getListener, which
 * casts the activity.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Asks for the amount that confirms a card payment waiting for confirmation. The host activity
 * must implement PaymentAuthorizationDialogFragmentListener.
 */
public class PaymentAuthorizationDialog extends DialogFragment {

    private static final String PAYMENT_ID_ARGUMENT = "payment_id";

    /**
     * Keeping the id in the arguments rather than in a field lets it survive the system recreating
     * the fragment, for example after a rotation.
     */
    public static PaymentAuthorizationDialog newInstance(String paymentId) {
        PaymentAuthorizationDialog dialog = new PaymentAuthorizationDialog();
        Bundle args = new Bundle();
        args.putString(PAYMENT_ID_ARGUMENT, paymentId);
        dialog.setArguments(args);
        // The payment waits for an answer, so only the buttons close the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_amount_confirmation, null);
        final EditText amountEdit = (EditText) view.findViewById(R.id.confirmationAmountEdit);
        final String paymentId = getArguments().getString(PAYMENT_ID_ARGUMENT);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.paymentAuthorizationDialogTitle)
                .setMessage(R.string.paymentAuthorizationDialogMessage)
                .setView(view)
                .setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is passed exactly as typed, unparsed and possibly
                        // empty; checking it is left to the listener.
                        getListener().onPaymentAuthorizationDialogOk(paymentId,
                                amountEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onPaymentAuthorizationDialogCancel(paymentId);
                    }
                })
                .create();
    }

    /**
     * The cast runs on each call, so a host activity that does not implement the listener fails
     * with a ClassCastException only when a button is pressed.
     */
    private PaymentAuthorizationDialogFragmentListener getListener() {
        return (PaymentAuthorizationDialogFragmentListener) getActivity();
    }

    /**
     * Both callbacks get the id that was passed to newInstance, so the host can tell which payment
     * the answer belongs to.
     */
    public interface PaymentAuthorizationDialogFragmentListener {
        void onPaymentAuthorizationDialogOk(String paymentId, String code);
        void onPaymentAuthorizationDialogCancel(String paymentId);
    }
}
