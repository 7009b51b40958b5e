/*
 * Strict check that passes when the order's time is not before the current time. It is always
 * active, and its error message says the date is invalid.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;

public class TimeBeforeNowCheck extends StrictOrderCheck {

    public TimeBeforeNowCheck(NewOrderInfoActivity activity) {
        super(activity);
    }

    @Override
    public boolean check() {
        // The order is read from the activity's order fragment at each call, so it reflects the
        // current form.
        return !mActivity.isOrderTimeBeforeNow(mActivity.getOrderFragment().getOrder());
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    protected String getDialogMessage() {
        return mActivity.getString(R.string.errorInvalidDate);
    }
}
