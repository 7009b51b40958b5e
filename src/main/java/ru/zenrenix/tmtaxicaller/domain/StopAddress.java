/*
 * An address entry for an intermediate stop. Its caption is its one-based position in the owning
 * StopOver's list, and its view is the stop-over view passed in rather than one inflated from a
 * layout.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.view.View;

import ru.zenrenix.tmtaxicaller.R;

public class StopAddress extends Address {
    private StopOver mContainer;

    public StopAddress(Context context, View stopoverView, StopOver container, Order order) {
        super(context, order);
        mContainer = container;
        mCardView = stopoverView;
    }

    public String getTitle() {
        return getCaption();
    }

    public String getCaption() {
        // Example: the third stop in the list has index 2 and is captioned 3; a stop missing from
        // the list gets index -1 and is captioned 0.
        return mContext.getString(R.string.stopTitle, mContainer.getStops().indexOf(this) + 1);
    }

    public int getImageResource() {
        return 0;
    }

    public int getCardLayoutId() {
        return 0;
    }

    public boolean isVisible() {
        return true;
    }

}
