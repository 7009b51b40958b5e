/*
 * Represents when an order should be served, either immediately or at a chosen date and time, and
 * shows that choice as one card or group entry of the order. The mIsNow flag decides which branch
 * each reader takes. set, setAsString and setNow switch between the two modes, and only set and
 * setAsString fill mSpecifiedDate. In card mode a click opens a time-picker dialog on the hosting
 * activity. Visibility depends on whether prior orders are allowed, or, in group mode, on the
 * order's prior flag and state.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.TaxiCallerActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.YandexMetricaWrapper;

public class OrderTime extends OrderPart {
    /**
     * Starts as true, so a fresh order is immediate and mSpecifiedDate stays null until a date is
     * set; readers of mSpecifiedDate depend on this flag being false.
     */
    private Boolean mIsNow = true;
    private GregorianCalendar mSpecifiedDate;

    public OrderTime(Context context, Order order) {
        super(context, order);
    }

    public String getSummary() {
        // The "now" text appears only in card mode; in group mode the concrete date is printed
        // even for an immediate order.
        return mIsNow && mMode == Mode.Card
                ? mContext.getString(R.string.timeNow)
                : getSpecifiedDateFormat();
    }

    private String getSpecifiedDateFormat() {
        // Example: 12:29:40 shifts to 12:30:05 and prints as 12:30, while 12:29:30 shifts to
        // 12:29:55 and still prints as 12:29.
        Date printedDate = new Date(mSpecifiedDate.getTime().getTime() + 25 * 1000); //сдвиг на 25 секунд для округления до минуты
        return DateFormat.getDateFormat(mContext).format(printedDate) + " "
                + DateFormat.getTimeFormat(mContext).format(printedDate);
    }

    public String getTitle() {
        return getSummary();
    }

    public Date getValue() {
        // For an immediate order the current clock is read on every call, so two calls can return
        // different instants.
        return mIsNow
                ? new GregorianCalendar().getTime()
                : mSpecifiedDate.getTime();
    }

    public boolean isNow() {
        return mIsNow;
    }

    public void setAsString(final String value) {
        try {
            mSpecifiedDate = new GregorianCalendar();
            // Expects a 14-digit year-month-day-hour-minute-second stamp. On a parse failure the
            // trace is printed and mIsNow keeps its old value, but mSpecifiedDate has already been
            // replaced by a calendar holding the current time.
            mSpecifiedDate.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(value));
            mIsNow = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean hasSummary() {
        return false;
    }

    public void set(Date date) {
        mSpecifiedDate = new GregorianCalendar();
        mSpecifiedDate.setTime(date);
        mIsNow = false;
    }

    public boolean isVisible() {
        boolean visibilities = true;
        // Modes other than Card and Group keep the default and are visible.
        switch (mMode) {
            case Card:
                visibilities = Customization.canUsePreliminaryOrders();
                break;
            case Group:
                String orderState = mOrder.getState().getCode();
                // In group mode the time is shown only for a prior order that is waiting or being
                // served (new, new_started, crew_assigned or crew_at_place), using the derived
                // code from OrderState.
                visibilities = mOrder.getState().isPrior() &&
                        (orderState.equals("new")
                                || orderState.equals("new_started")
                                || orderState.equals("crew_assigned")
                                || orderState.equals("crew_at_place"));
                break;
        }
        return visibilities;
    }

    @Override
    public String toString() {
        return getSummary();
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_clock;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    protected void setupView(final View view) {
        super.setupView(view);
        setupEditorOpen(view);
    }

    private void setupEditorOpen(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports an analytics event before the dialog opens; the cast requires the
                // context to be a TaxiCallerActivity.
                YandexMetricaWrapper.orderDetailsTimeChangedEvent();
                ((TaxiCallerActivity)mContext).showDialog(new SelectTimeDialog(mOrder));
            }
        });
    }

    public GregorianCalendar getSpecifiedDate() {
        return mSpecifiedDate;
    }

    public void setNow(boolean value) {
        mIsNow = value;
    }

    public boolean isInCurrentTimeLimit(){
        Date currentDate = new Date();
        // Example: with a 30-minute limit, an order set 20 minutes ahead is within the limit and
        // one set 40 minutes ahead is not. An immediate order always counts, and the short-circuit
        // means a null mSpecifiedDate is never read.
        currentDate.setTime(currentDate.getTime() + Customization.getPriorToCurrentBeforeMinutes() * 60 * 1000);
        return isNow() || mSpecifiedDate.getTime().before(currentDate);
    }
}
