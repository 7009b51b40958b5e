/*
 * Lets the user set the time of an order in place. The dialog fills a day spinner and a time
 * picker from the order's current time, and OK or Now writes the choice straight into the Order
 * object it was built with. finish then refreshes the order fragment, notifies the order's
 * observers, scrolls the NewOrderInfoActivity to the time field and closes the dialog through that
 * activity, so the host must be a NewOrderInfoActivity. Cancel leaves the order untouched.
 */
package ru.zenrenix.tmtaxicaller.gui.forms.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderTime;
import ru.zenrenix.tmtaxicaller.gui.forms.NewOrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

/**
 * Picks the order time: now, or a day within the preliminary-order limit and a time of day.
 */
public class SelectTimeDialog extends DialogFragment {
    private final Order mOrder;
    private Spinner mDaySpinner;
    private TimePicker mTimePicker;

    public SelectTimeDialog(Order order) {
        mOrder = order;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_select_time, null);
        OrderTime time = mOrder.getTime();
        // An order set to now, or one without a specified date, starts the pickers at the current
        // moment.
        GregorianCalendar selected = time.isNow() || time.getSpecifiedDate() == null
                ? new GregorianCalendar() : time.getSpecifiedDate();

        // Today and the following days up to the limit.
        List<String> days = new ArrayList<>();
        int selectedDay = 0;
        GregorianCalendar day = new GregorianCalendar();
        // The loop runs limit + 1 times: with a limit of 2 the list holds today, tomorrow and the
        // day after. A negative limit is clamped to 0, which leaves only today.
        for (int i = 0; i <= Math.max(0, Customization.getPreliminaryOrderDaysBeforeLimit()); i++) {
            days.add(DateFormat.getDateFormat(getActivity()).format(day.getTime()));
            // Year and day of year are compared together, so the same calendar day in another year
            // does not match. If the stored date is outside the list, selectedDay stays 0 and
            // today is shown.
            if (day.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)) {
                selectedDay = i;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, days);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySpinner = (Spinner) view.findViewById(R.id.selectTimeDay);
        mDaySpinner.setAdapter(adapter);
        mDaySpinner.setSelection(selectedDay);

        mTimePicker = (TimePicker) view.findViewById(R.id.selectTimeTime);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        mTimePicker.setCurrentHour(selected.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(selected.get(Calendar.MINUTE));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.selectTimeTitle)
                .setView(view)
                .setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner position is an offset in days from today, matching how the
                        // list was built. For example, position 1 with 14:30 on the picker gives
                        // tomorrow at 14:30:00.000.
                        GregorianCalendar date = new GregorianCalendar();
                        date.add(Calendar.DAY_OF_MONTH, mDaySpinner.getSelectedItemPosition());
                        date.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
                        date.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
                        // Seconds and milliseconds are cleared so the stored time is exactly the
                        // picked minute.
                        date.set(Calendar.SECOND, 0);
                        date.set(Calendar.MILLISECOND, 0);
                        mOrder.getTime().set(date.getTime());
                        finish();
                    }
                })
                .setNeutralButton(R.string.timeNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOrder.getTime().setNow(true);
                        finish();
                    }
                })
                .setNegativeButton(R.string.buttonCancel, null)
                .create();
    }

    private void finish() {
        NewOrderInfoActivity activity = (NewOrderInfoActivity) getActivity();
        activity.getOrderFragment().refreshView();
        mOrder.notifyChange();
        activity.scrollTo(mOrder.getTime());
        activity.dismissDialog();
    }
}
