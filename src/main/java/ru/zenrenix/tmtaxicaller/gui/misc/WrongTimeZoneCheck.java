/*
 * Warns about an order placed for a later time when TimeUtils reports a time difference of 30
 * minutes or more. The check applies only to orders not placed for now, passes below that
 * difference, and otherwise shows a dialog quoting the order time converted to server time.
 */
package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WrongTimeZoneDialog;
import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;
import ru.zenrenix.tmtaxicaller.utils.TimeUtils;

/**
 * Проверка высчитывает разницу таймзон между телефоном клиента и сервером и предупреждает клиента,
 * что время заказа - неверное.
 */
public class WrongTimeZoneCheck extends NonStrictOrderCheck {

    private OrderTime mOrderTime;

    public WrongTimeZoneCheck(NewOrderInfoActivity activity) {
        super(activity);

        // The order's time object is fetched once here, and isActive and getDialogMessage both
        // read this reference.
        mOrderTime = mActivity.getOrderFragment().getOrder().getTime();
    }

    @Override
    public boolean isActive() {
        return (!mOrderTime.isNow());
    }

    @Override
    public boolean check() {

        // The limit is 30 × 60 × 1000 = 1,800,000 ms, so a difference of 1,799,999 ms passes,
        // while 2,700,000 ms (45 minutes) fails.
        return TimeUtils.getTimeDifference() < 1800000L; // 30 минут
    }

    @Override
    public void showConfirmDialog(SimpleConfirmationDialog.OnConfirmDialogWithCancel onConfirmDialogListener) {
        WrongTimeZoneDialog.show(mActivity, onConfirmDialogListener, getDialogMessage());
    }

    @Override
    public String getDialogMessage() {

        GregorianCalendar calendar = new GregorianCalendar();
        // The locally chosen order time is shifted to server time before formatting, so the
        // message shows the converted time rather than the one the user picked.
        calendar.setTime(TimeUtils.convertLocalTimeToServer(mOrderTime.getValue()));

        return mActivity.getString(R.string.wrongTimeZoneDialogMessage,
                                        DateTimeUtils.convertSpecifiedDateToString(mActivity, calendar));
    }
}
