/*
 * The pickup address part. It adds entrance, apartment and comment to Address. In Card mode the
 * icon and header open SelectAddressActivity under FROM_ADDRESS_REQUEST. When Customization allows
 * address details, the summary and the expand control open the details screen under
 * FROM_ADDRESS_DETAILS_REQUEST, and both results go to the hosting activity. The title is the
 * source with its city stripped, and the detail line shows the city or the description. In Group
 * mode the part hides once the order is calc_completed or finished, and its header shows the title
 * followed by the comment.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.SelectAddressActivity;
import ru.zenrenix.tmtaxicaller.utils.ActivityUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public class FromAddress extends Address {

    private String mEntrance;
    private String mApartment;
    private String mComment;
    private View mExpandSummary;

    public FromAddress(Context context, Order order) {
        super(context, order);
    }

    public FromAddress(Context context, String source, Order order) {
        super(context, source, order);
    }

    @Override
    protected int getCardLayoutId() {
        return R.layout.card_item_from_with_summary;
    }

    @Override
    protected int getGroupLayoutId() {
        // hasSummary is false outside Card mode, so in Group mode this always yields the layout
        // without a summary.
        return hasSummary() ?
                R.layout.group_item_from_with_summary : R.layout.group_item_from_without_summary;
    }

    @Override
    public String getTitle() {
        String result = null;

        // With a value the city is stripped from the source. Without one, Card mode shows the
        // caption and Group mode the not-specified text; any other mode gives null.
        if (hasValue())
            result = StringUtils.stripOfCity(getSource());
        else
            switch (mMode) {
                case Card:
                    result = getCaption();
                    break;
                case Group:
                    result = mContext.getString(R.string.valueNotSpecified);
                    break;
            }

        return result;
    }

    @Override
    public String toString() {
        // Returns "" without a summary, and the without-details text when both entrance and
        // apartment are empty. Otherwise the entrance line (e.g. with "2") is joined to the
        // apartment part (e.g. with "15") and the result is capitalized.
        return !hasSummary() ? "" : (StringUtils.isEmpty(mEntrance) && StringUtils.isEmpty(mApartment) ?
                withoutDetailString() :
                new StringUtils.Builder()
                        .addLineIfNotEmpty(mContext, R.string.entranceFormat, mEntrance)
                        .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentFormat, mApartment)
                        .capitalize()
                        .build());
    }

    public String detailsInternalString() {
        // Follows the same branching as toString but uses the internal format strings and does not
        // capitalize.
        return !hasSummary() ? "" : (StringUtils.isEmpty(mEntrance) && StringUtils.isEmpty(mApartment) ?
                withoutDetailString() :
                new StringUtils.Builder()
                        .addLineIfNotEmpty(mContext, R.string.entranceInternalFormat, mEntrance)
                        .addWithCommaAndSpaceIfNotEmpty(mContext, R.string.apartmentInternalFormat, mApartment)
                        .build());
    }

    public String withoutDetailString() {
        // Non-null only in Card mode; both callers reach it only when hasSummary holds, which
        // implies Card, so they never get null.
        String result = null;

        switch (mMode) {
            case Card:
                result = mContext.getString(R.string.withoutDetails);
                break;
        }

        return result;
    }

    @Override
    protected void selectAddressFromList(Activity activty) {
        // The result returns to the activity's onActivityResult under FROM_ADDRESS_REQUEST.
        activty.startActivityForResult(
                ActivityUtils.getSelectFromAddressIntent(SelectAddressActivity.class, activty, this),
                ActivityUtils.FROM_ADDRESS_REQUEST);
    }

    private void selectAddressDetails(Activity activty) {
        // This request code identifies the result of the address details screen; it must stay
        // distinct from FROM_ADDRESS_REQUEST.
        activty.startActivityForResult(ActivityUtils.getFromAddressDetailsIntent(activty, this), ActivityUtils.FROM_ADDRESS_DETAILS_REQUEST);
    }

    @Override
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty) {
        // Gives no handler outside Card mode; the base class only asks for one in Card mode
        // anyway.
        return mMode == Mode.Card ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddressDetails(activty);
            }
        } : null;
    }

    @Override
    public boolean isVisible() {
        boolean result = true;

        // Card mode hides the part when Customization reports all order wishes hidden; Group mode
        // hides it in the two final states; any other mode leaves it visible.
        switch (mMode) {
            case Card:
                result = !Customization.areAllOrderWishesHidden(mContext);
                break;
            case Group:
                String orderState = mOrder.getState().getCode();
                result = !(orderState.equals("calc_completed") || orderState.equals("finished"));
                break;
        }

        return result;
    }

    public String getEntrance() {
        return mEntrance;
    }

    public String getApartment() {
        return mApartment;
    }

    public String getComment() {
        return mComment;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public int getImageResource() {
        return R.drawable.ic_from;
    }

    @Override
    public boolean hasSummary() {
        // Shown only for a Card when address details are enabled.
        return mMode == Mode.Card && Customization.canUseAddressDetails();
    }

    @Override
    protected void setupSelectAddressAction() {
        super.setupSelectAddressAction();

        // Relies on setupView having found the expand view in the card layout before this runs.
        if (hasSummary()) {
            mExpandSummary.setOnClickListener(getSelectAddressDetailsHandler((Activity) mContext));
        }
    }

    public void setEntrance(String entrance) {
        mEntrance = entrance;
    }

    public void setApartment(String apartment) {
        mApartment = apartment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setExpandSummary(View expandSummary) {
        mExpandSummary = expandSummary;
    }

    @Override
    protected void setupView(View view) {
        // Both views must be looked up before super.setupView, because the base setup calls
        // setupSelectAddressAction, which uses mExpandSummary.
        mExpandSummary = view.findViewById(R.id.expandSummary);
        mDetailText = (TextView) view.findViewById(R.id.addressCityFrom);

        super.setupView(view);
    }

    @Override
    public String getCaption() {
        return mContext.getString(R.string.fromAddressTitle);
    }

    public void updateView() {
        super.updateView();

        // Hidden when neither a city nor a description exists.
        if (StringUtils.isEmpty(getDetailText())) {
            mDetailText.setVisibility(View.GONE);
        } else {
            mDetailText.setVisibility(View.VISIBLE);
            mDetailText.setText(getDetailText());
        }

        // Without a summary, the expand control and the group summary are hidden where present, so
        // no unusable details entry remains.
        if (!hasSummary()) {
            if (mExpandSummary != null) ViewUtils.setViewVisibleInHorizontalLayout(mExpandSummary, false);
            if (getGroupSummary() != null) ViewUtils.setViewVisible(getGroupSummary(), false);
        }
    }

    protected void setGroupHeaderText() {
        // Primary text color when a source exists, secondary when the header shows a placeholder.
        mGroupHeader.setTextColor(ContextCompat.getColor(mContext, hasValue() ? R.color.primary_text : R.color.secondary_text));

        // The comment is added after the title only when it is non-empty.
        String groupHeaderText = new StringUtils.Builder().addString(getTitle()).addWithCommaAndSpaceIfNotEmpty(getComment()).build();
        mGroupHeader.setText(groupHeaderText);
    }
}
