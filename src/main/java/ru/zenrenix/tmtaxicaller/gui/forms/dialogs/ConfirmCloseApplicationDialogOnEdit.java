package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;

/**
 * Close confirmation of the profile screen: it finishes every screen, as that screen's other
 * exit confirmations do.
 */
public class ConfirmCloseApplicationDialogOnEdit extends ConfirmCloseApplicationDialog {

    public ConfirmCloseApplicationDialogOnEdit(TaxiCallerActivity activity, int messageRes) {
        super(messageRes);
    }

    @Override
    protected void closeApplication(TaxiCallerActivity activity) {
        // Finishes every screen instead of calling finishApp as the base does.
        activity.finishAllActivities();
    }
}
