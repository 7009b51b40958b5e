/*
 * Shows the abort reason of an aborted order as one order part. It is visible only when the
 * order's state code is "aborted" and the state holds a non-empty reason. Its title puts that
 * reason into a string resource, drawn with the clear icon in the group layout without a summary.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;

public class AbortReason extends OrderPart {

    private TextView mAbortReson;

    public AbortReason(Context context, Order order) {
        super(context, order);
    }

    @Override
    public boolean isVisible() {
        boolean isAborted = mOrder.getState().getCode().equals("aborted");
        boolean isAbortReasonPresent = !TextUtils.isEmpty(mOrder.getState().getAbortReason());

        return isAborted && isAbortReasonPresent;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.clear;
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_item_without_summary;
    }

    @Override
    protected String getTitle() {
        return mContext.getString(R.string.abortReasonFormat, mOrder.getState().getAbortReason());
    }
}
