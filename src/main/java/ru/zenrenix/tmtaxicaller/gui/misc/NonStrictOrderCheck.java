/*
 * Base for order checks that do not block the order: it shows a confirmation dialog with the
 * subclass's message and reports isStrict false, with hooks for a three-way dialog that subclasses
 * may enable.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ThreeWayConfirmationDialog;

public abstract class NonStrictOrderCheck extends OrderCheckWithDialog {
    public NonStrictOrderCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    public void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel onConfirmDialogListener) {
        SimpleConfirmationDialog.show(mActivity, onConfirmDialogListener, getDialogMessage());
    }

    @Override
    public boolean isStrict() {
        return false;
    }

    /**
     * Callers use this to choose between showConfirmDialog and showThreeWayConfirmationDialog; the
     * default is the simple dialog.
     */
    public boolean isThreeWayDialog(){
        return false;
    }

    /**
     * Does nothing here; subclasses returning true from isThreeWayDialog override it.
     */
    public void showThreeWayConfirmationDialog(ThreeWayConfirmationDialog.ThreeWayConfirmationDialogListener listener){};
}
