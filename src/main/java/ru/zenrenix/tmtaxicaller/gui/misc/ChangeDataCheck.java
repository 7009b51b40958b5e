/*
 * Passes when the order is unchanged; otherwise it fails and supplies the question about losing
 * the entered data.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

/**
 * Asks before leaving the new order form when the order was changed.
 */
public class ChangeDataCheck extends NonStrictOrderCheck {
    /**
     * Fixed at construction, so later edits are reflected only by a new check.
     */
    private boolean mIsOrderChanged;

    public ChangeDataCheck(NewOrderInfoActivity activity, boolean isOrderChanged) {
        super(activity);
        mIsOrderChanged = isOrderChanged;
    }

    @Override
    public boolean check() {
        return !mIsOrderChanged;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    protected String getDialogMessage() {
        return mActivity.getString(R.string.confirmLossOrderData);
    }
}
