/*
 * Tracks an order's lifecycle status as a state code string and turns it into localized text. The
 * constructor fills a table from codes to string resources. getCode derives the effective code: a
 * missing code becomes before_created, and a "new" order that is immediate or already due becomes
 * new_started. getDescription and isInProcess build on that derived code. The OrderTime passed in
 * is read on each getCode call, so the result depends on the current clock, while the prior flag
 * and abort reason are plain values set from outside.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;

public class OrderState {
    public static final String BEFORE_CREATED_ORDER_STATE = "before_created";
    public static final String NEW_STARTED_ORDER_STATE = "new_started";

    private final Context mContext;
    /**
     * Maps each known state code to the string resource shown for it; getDescription can only
     * resolve codes present in this table.
     */
    private final Map<String, Integer> mDescriptions = new HashMap<>();
    private CrewInfo mCrew;
    private String mAbortReason;

    /**
     * Raw code exactly as last set; it stays null until setCode is called, and getCode reports
     * that as before_created.
     */
    private String mCode;
    private boolean mIsPrior;
    private final OrderTime mOrderTime;

    public OrderState(Context context, OrderTime orderTime, CrewInfo crew) {
        mDescriptions.put(BEFORE_CREATED_ORDER_STATE, R.string.orderStateBeforeCreated);
        mDescriptions.put("new", R.string.orderStateNew);
        mDescriptions.put("new_started", R.string.orderStateNewStarted);
        mDescriptions.put("crew_assigned", R.string.orderStateCrewAssigned);
        mDescriptions.put("crew_at_place", R.string.orderStateCrewAtPlace);
        mDescriptions.put("client_inside", R.string.orderStateClientInside);
        mDescriptions.put("finished", R.string.orderStateFinished);
        mDescriptions.put("aborted", R.string.orderStateAborted);
        mDescriptions.put("waiting_confirm", R.string.orderStateWaitingConfirm);
        mDescriptions.put("driver_refused", R.string.orderStateDriverRefused);
        mDescriptions.put("calc_completed", R.string.orderStateCalcCompleted);

        mOrderTime = orderTime;
        mCrew = crew;
        mContext = context;
    }

    public String getCode() {
        if (mCode == null) return BEFORE_CREATED_ORDER_STATE;
        // Example: an order with raw code "new" and a time ten minutes ahead still reads "new";
        // once that time has passed, or when the time is "now", the same raw code reads as
        // new_started. Any other code passes through unchanged.
        return (mCode.equals("new") && (mOrderTime.isNow() || mOrderTime.getValue().before(new GregorianCalendar().getTime())))
                ? NEW_STARTED_ORDER_STATE : mCode;
    }

    public void setCode(String value) {
        mCode = value;
    }

    public String getDescription() {
        // For a prior order the raw code is checked, so a due "new" order still shows the prior
        // text; an order not yet created shows the before-created text.
        return mIsPrior && ("new".equals(mCode) || "new_started".equals(mCode))
                ? mContext.getString(R.string.orderStatePrior)
                : mContext.getString(mDescriptions.get(getCode()));
    }

    /**
     * Looks up any given code in the same table, skipping both the new/new_started derivation and
     * the prior-order text of the no-argument form.
     */
    public String getDescription(String stateCode) {
        return mContext.getString(mDescriptions.get(stateCode));
    }

    public boolean isInProcess() {
        // A null code counts as in process; otherwise only finished and aborted end the process,
        // checked against the derived code.
        return mCode == null || (!getCode().equals("finished") && !getCode().equals("aborted"));
    }

    public void setIsPrior(boolean value) {
        mIsPrior = value;
    }

    public boolean isPrior() {
        return mIsPrior;
    }

    public String getAbortReason() {
        return mAbortReason;
    }

    public void setAbortReason(final String value) {
        mAbortReason = value;
    }

    public boolean hasCrew() {
        // True only when a crew object was supplied and it reports itself assigned.
        return mCrew != null && mCrew.assigned();
    }
}
