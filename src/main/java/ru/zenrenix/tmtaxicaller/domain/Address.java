/*
 * Base class for an order's address parts. It holds the typed source text, a suggest item carrying
 * the geo point, and a city and a description. setSuggestItem rewrites the source from the item,
 * and the coordinate getters read through the item, falling back to 0 when there is none. After
 * setupView, Card mode wires the icon, header and summary to click handlers that end in
 * selectAddressFromList or a subclass details handler. getSelectFromListHandler can also build a
 * Group-mode listener that forwards to the part's click listener.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.misc.ClearableAutoCompleteTextView;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;

public abstract class Address extends OrderPart {

    private String mSource;
    private SuggestItem mSuggestItem;
    private String mDescription;
    private String mCityString;
    private boolean isFromMap;

    /**
     * Builds a placeholder GeoInfo whose only text is the source, at point (0, 0) with geocoder
     * type Unknown, and copies its city as the initial city string.
     */
    protected Address(Context context, String source, Order order) {
        this(context, order);
        mSource = source;

        mSuggestItem = new ApiWrapper.GeoInfo(context, null, null, null, source, null, new GeoUtils.CommonGeoPoint(0, 0), false, GeoUtils.GeocoderType.Unknown);
        mCityString = mSuggestItem.getCity();
    }

    /**
     * Field initializers run after the OrderPart constructor returns, so this is read once per
     * instance at that point.
     */
    protected boolean mMapEnabled = Customization.isMapEnabled();

    protected TextView mDetailText;
    protected ProgressBar mAddressProgress;
    protected ClearableAutoCompleteTextView mSourceEdit;

    public Address(Context context, Order order) {
        super(context, order);
    }

    public abstract String getCaption();

    @Override
    public abstract String getTitle();

    /**
     * Falls back from city to description to the empty string; e.g. a null city with description
     * "near the mall" gives "near the mall".
     */
    public String getDetailText() {
        return mCityString != null ? mCityString : mDescription != null ? mDescription : "";
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public SuggestItem getSuggestItem() {
        return mSuggestItem;
    }

    /**
     * A null item leaves the source unchanged. A non-null item replaces the source with its
     * toString, so an EmptyGeoInfo sets it to the address-not-found string.
     */
    public void setSuggestItem(SuggestItem suggestItem) {
        this.mSuggestItem = suggestItem;

        if (suggestItem != null)
            mSource = suggestItem.toString();
    }

    @Override
    public String toString() {
        // Falls back to the not-specified text when hasValue is false, whereas getHistoryString
        // falls back only on null, so an empty source gives "" there.
        return hasValue() ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    @Override
    public boolean hasValue() {
        return !StringUtils.isEmpty(mSource);
    }

    public String getHistoryString() {
        return mSource != null ? mSource : mContext.getString(R.string.valueNotSpecified);
    }

    public boolean isRequired() {
        return false;
    }

    /**
     * isNull is checked first so trim never runs on null; a source of "   " counts as empty here.
     */
    public boolean isEmpty() {
        return isNull() || mSource.trim().length() == 0;
    }

    public boolean isNull() {
        return mSource == null;
    }

    /**
     * Requires mSourceEdit to have been assigned, since this class never sets it.
     */
    protected void showSource() {
        mSourceEdit.setText(mSource);
    }

    public void setupControlsListeners() {
        setupSelectAddressAction();
    }

    protected void setupSelectAddressAction() {

        // Only Card mode wires clicks here; in Group mode this method attaches nothing.
        if (mMode == Mode.Card) {
            final Activity activty = (Activity) mContext;
            View.OnClickListener selectFromListHandler = getSelectFromListHandler(activty);
            // The icon and the header share one listener that opens the address list.
            getGroupIcon().setOnClickListener(selectFromListHandler);
            getGroupHeader().setOnClickListener(selectFromListHandler);

            TextView summary = getGroupSummary();
            // The summary view may be missing from the layout, so it gets the details handler only
            // when present.
            if (summary != null) {
                summary.setOnClickListener(getSelectAddressDetailsHandler(activty));
            }
        }
    }

    protected View.OnClickListener getSelectFromListHandler(final Activity activty) {
        View.OnClickListener listener = null;

        // For any mode other than Card or Group the listener stays null.
        switch (mMode) {
            case Card:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectAddressFromList(activty);
                    }
                };
                break;
            case Group:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getClickListener() != null)
                            getClickListener().onClick();
                    }
                };
                break;
        }

        return listener;
    }

    /**
     * By default the details click behaves like the list click; FromAddress overrides this with
     * its details screen.
     */
    protected View.OnClickListener getSelectAddressDetailsHandler(final Activity activty) {
        return getSelectFromListHandler(activty);
    }

    /**
     * Empty hook, so Card-mode clicks do nothing unless a subclass overrides it.
     */
    protected void selectAddressFromList(Activity activty) {
    }

    public GeoUtils.CommonGeoPoint getGeoPoint() {
        return mSuggestItem != null ? mSuggestItem.getGeoPoint() : null;
    }

    /**
     * Updates the existing item in place. Without one it creates an EmptyGeoInfo, which, unlike
     * setSuggestItem, leaves mSource untouched.
     */
    public void setGeoPoint(GeoUtils.CommonGeoPoint geoPoint) {

        if (mSuggestItem != null)
            mSuggestItem.setGeoPoint(geoPoint);
        else
            mSuggestItem = new EmptyGeoInfo(mContext, geoPoint);
    }

    /**
     * All three conditions are needed: an item, a point and that point reporting itself defined.
     */
    public boolean isLocationDefined() {
        return mSuggestItem != null && mSuggestItem.getGeoPoint() != null && mSuggestItem.getGeoPoint().isDefined();
    }

    /**
     * Returns 0 when no point exists, which reads the same as a real 0, so use isLocationDefined
     * to tell the two apart.
     */
    public double getLatitude() {
        double result = 0;

        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            result = geoPoint.getLatitude();

        return result;
    }

    public double getLongitude() {
        double result = 0;

        GeoUtils.CommonGeoPoint geoPoint = getGeoPoint();
        if (geoPoint != null)
            result = geoPoint.getLongitude();

        return result;
    }

    @Override
    protected void setupView(View view) {
        // The base setup runs first, then the listeners are attached to the views returned by
        // getGroupIcon, getGroupHeader and getGroupSummary.
        super.setupView(view);

        setupControlsListeners();
    }

    // Устанавливает разметку карточки
    public void setCardView(View cardView) {
        this.mCardView = cardView;
    }

    // Устанавливает разметку группы
    public void setGroupView(View groupView) {
        this.mGroupView = groupView;
    }

    // Устанавливает разметку детальной информации
    public void setDetailTextView(TextView detailText) {
        this.mDetailText = detailText;
    }

    public TextView getDetailTextView() {
        return mDetailText;
    }

    public String getCity() {
        return mCityString;
    }

    public void setCity(String cityString) {
        mCityString = cityString;
    }

    public boolean isFromMap() {
        return isFromMap;
    }

    public void setIsFromMap(boolean fromMap) {
        this.isFromMap = fromMap;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
