/*
 * The base for one section of an order, shown either as a card or as a group row. getCardView or
 * getGroupView inflates the matching layout once, sets mMode and calls setupView. setupView binds
 * the icon, header and optional summary widgets, then calls updateView to fill them from getTitle,
 * hasValue and toString. A group view also forwards taps on the whole row to mClickListener.
 * Subclasses pick layouts and content by overriding the hooks.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public abstract class OrderPart {
    public enum Mode { Card, Group }

    public interface ExternalClickListener {
        void onClick();
    }

    protected Context mContext;
    protected Order mOrder;
    protected View mCardView;
    protected View mGroupView;
    protected TextView mGroupHeader;
    protected View mExpandSummary;
    /**
     * Starts as Card. getCardView and getGroupView set it before calling setupView, so setup sees
     * the mode being built. It ends up holding the mode of whichever view was inflated last.
     */
    protected Mode mMode = Mode.Card;
    private ImageView mGroupIcon;
    private TextView mGroupSummary;
    protected ExternalClickListener mClickListener;

    public OrderPart(Context context, Order order) {
        mContext = context;
        mOrder = order;
    }

    public ExternalClickListener getClickListener() {
        return mClickListener;
    }

    public void setClickListener(ExternalClickListener externalClickListener) {
        mClickListener = externalClickListener;
    }

    protected boolean hasSummary() {
        return false;
    }

    /**
     * The layout choice follows hasSummary, so a subclass that turns on summaries gets the layout
     * containing the summary widgets.
     */
    protected int getCardLayoutId() { return hasSummary() ? R.layout.card_item_with_summary : R.layout.card_item_without_summary; }

    protected int getGroupLayoutId() { return hasSummary() ? R.layout.group_item_with_summary : R.layout.group_item_without_summary; }

    protected boolean hasValue() { return true; }

    public View getCardView() {
        // Inflated only once. Later calls return the same view without running setupView again.
        if (mCardView == null) {
            mCardView = View.inflate(mContext, getCardLayoutId(), null);
            mMode = Mode.Card;
            setupView(mCardView);
        }

        return mCardView;
    }

    public View getGroupView() {
        if (mGroupView == null) {
            mGroupView = View.inflate(mContext, getGroupLayoutId(), null);
            mMode = Mode.Group;
            setupView(mGroupView);
            // Added after setupView, and mClickListener is read at tap time, so setClickListener
            // works before or after inflation.
            setGroupViewClickListener();
        }

        return mGroupView;
    }

    private void setGroupViewClickListener() {
        mGroupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mClickListener != null) mClickListener.onClick();
            }
        });
    }

    protected void setupView(View view) {
        mGroupIcon = (ImageView) view.findViewById(R.id.groupIcon);
        mGroupIcon.setImageResource(getImageResource());
        mGroupHeader = (TextView) view.findViewById(R.id.groupHeader);
        // Summary widgets are looked up only for parts with a summary. Otherwise mGroupSummary
        // stays null, and setSummaryText skips it because it checks hasSummary too.
        if (hasSummary()) {
            mGroupSummary = (TextView) view.findViewById(R.id.groupSummary);
            mExpandSummary = view.findViewById(R.id.expandSummary);
            // In Group mode, the expand-summary view is hidden when the layout has one.
            if (mMode == Mode.Group && mExpandSummary != null) {
                ViewUtils.setViewVisibleInHorizontalLayout(mExpandSummary, false);
            }
        }

        // Runs last, so the header and summary widgets are already assigned when updateView fills
        // them.
        updateView();
    }

    protected abstract int getImageResource();

    protected abstract String getTitle();

    public abstract boolean isVisible();

    public ImageView getGroupIcon() {
        return mGroupIcon;
    }

    public void setGroupIcon(ImageView groupIcon) {
        mGroupIcon = groupIcon;
    }

    public TextView getGroupHeader() {
        return mGroupHeader;
    }

    public void setGroupHeader(TextView groupHeader) {
        mGroupHeader = groupHeader;
    }

    public TextView getGroupSummary() {
        return mGroupSummary;
    }

    public void setGroupSummary(TextView groupSummary) {
        mGroupSummary = groupSummary;
    }

    public void updateView() {
        setGroupHeaderText();
        setSummaryText();
    }

    protected void setGroupHeaderText() {
        // The header turns secondary-colored when the part has no value yet, and primary once it
        // has one.
        mGroupHeader.setTextColor(ContextCompat.getColor(
                mContext,
                hasValue() ? R.color.primary_text : R.color.secondary_text
        ));
        mGroupHeader.setText(getTitle());
    }

    protected void setSummaryText() {
        if (hasSummary()) {
            String summaryText = toString();
            mGroupSummary.setText(summaryText);
            // The summary view is hidden when toString gives an empty string.
            ViewUtils.setViewVisible(mGroupSummary, !StringUtils.isEmpty(summaryText));
        }
    }

    public void setMode(Mode value) {
        mMode = value;
    }

    public void setOrder(Order value) {
        mOrder = value;
    }
}
