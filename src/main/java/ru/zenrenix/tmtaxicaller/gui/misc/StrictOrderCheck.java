/*
 * Base for order checks whose failure blocks the order: it shows a warning dialog with the
 * subclass's message and reports isStrict true.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;

public abstract class StrictOrderCheck extends OrderCheckWithDialog {

    public StrictOrderCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    public void showDialog() {
        WarningDialog.showAlertDialog(mActivity, getDialogMessage());
    }

    public boolean isStrict(){
        return true;
    };
}
