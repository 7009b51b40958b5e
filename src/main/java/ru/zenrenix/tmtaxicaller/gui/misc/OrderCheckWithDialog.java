/*
 * Base for order checks that report a failure in a dialog, holding the order activity and
 * requiring a message for that dialog.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public abstract class OrderCheckWithDialog implements OrderCheck{
    protected NewOrderInfoActivity mActivity;

    public OrderCheckWithDialog(NewOrderInfoActivity activity) {
        mActivity = activity;
    }

    protected abstract String getDialogMessage();
}
