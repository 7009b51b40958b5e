/*
 * Builds an alert dialog around the amount-entry layout and reports the user's choice to the host
 * activity. The authorization id is kept in the fragment's arguments, so it is still there when
 * the OK button is pressed. That button hands back the id together with the typed text, and cancel
 * reports only that the dialog was dismissed. The listener is looked up from the activity on each
 * click and is not stored.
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
 * Asks for the amount held on a new card to finish its authorization. The host activity must
 * implement CardAuthorizationDialogFragmentListener.
 */
public class CardAuthorizationDialog extends DialogFragment {

    /**
     * Bundle key that carries the authorization id from newInstance to the OK click.
     */
    private static final String AUTHORIZATION_ID_ARGUMENT = "authorization_id";

    /**
     * Puts the id in the arguments rather than a field, since the framework keeps arguments when
     * it recreates the fragment.
     */
    public static CardAuthorizationDialog newInstance(String authorizationId) {
        CardAuthorizationDialog dialog = new CardAuthorizationDialog();
        Bundle args = new Bundle();
        args.putString(AUTHORIZATION_ID_ARGUMENT, authorizationId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog gives the view its place through
        // setView.
        View view = View.inflate(getActivity(), R.layout.dialog_amount_confirmation, null);
        // Declared final so the anonymous OK listener can read the field when it is clicked.
        final EditText amountEdit = (EditText) view.findViewById(R.id.confirmationAmountEdit);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cardAuthorizationDialogTitle)
                .setMessage(R.string.cardAuthorizationDialogMessage)
                .setView(view)
                .setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent exactly as typed, neither parsed nor checked, so it may
                        // be empty.
                        getListener().onCardAuthorizationDialogOk(
                                getArguments().getString(AUTHORIZATION_ID_ARGUMENT),
                                amountEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.buttonCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCardAuthorizationDialogCancel();
                    }
                })
                .create();
    }

    /**
     * Casts the host on every call; a host without the interface fails here with
     * ClassCastException.
     */
    private CardAuthorizationDialogFragmentListener getListener() {
        return (CardAuthorizationDialogFragmentListener) getActivity();
    }

    public interface CardAuthorizationDialogFragmentListener {
        /**
         * The second argument receives the text typed in the amount field.
         */
        void onCardAuthorizationDialogOk(String id, String authCode);
        void onCardAuthorizationDialogCancel();
    }
}
