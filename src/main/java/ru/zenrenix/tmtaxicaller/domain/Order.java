/*
 * Holds one taxi order. That covers its sections (pickup, destination, stops, time, payment,
 * crew), its id, payment and bonus flags, and invite and referral codes. The constructor builds
 * every section against this order and sets the card flag from the stored payment system. The
 * section list that screens iterate is built lazily on the first getPartCount or getPart call and
 * is then fixed. When both pickup and destination are visible, they are merged into one
 * FromAndToAddresses section. Ratings go through SettingsProvider keyed by the order id, and a
 * static set of finished ids is shared by all Order instances.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.TaxiCallerApplication;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

public class Order {
    public interface ChangeListener {
        void onChange();
    }

    private Context mContext;
    private FromAddress mFrom;
    private ToAddress mTo;
    private StopOver mStopOver;
    private FromAndToAddresses mFromAndTo;
    private OrderTime mTime;
    private OrderedCrewInfo mOrderedCrewInfo;
    private OrderState mState;
    private final CrewInfo mCrewInfo;
    private final OrderStatistics mStatistics;
    private PaymentSettingsOrderPart mPaymentSettings;

    private String mId;
    private String mDriverPhone = null;
    private OrderPart[] mParts = null;
    private List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    private boolean mHasAuthError = false;
    private boolean mUseBonus = false;

    private String mCommission;

    private boolean mUseCard = false;
    private boolean mUseCashless = false;

    private String mPaymentId = null;

    private String mInviteCode = null;
    private String mReferralCode = null;

    /**
     * Static, so it is shared by every Order in the process and exists only in memory. Only
     * non-null ids are added.
     */
    private static Set<String> finishedIds = new HashSet<String>();

    public Order(Context context) {
        mContext            = context;

        mFrom               = new FromAddress(context, this);
        mTo                 = new ToAddress(context, this);
        mStopOver           = new StopOver(context, this);
        mTime               = new OrderTime(context, this);
        mOrderedCrewInfo    = new OrderedCrewInfo(context, this);
        mCrewInfo           = new CrewInfo(mContext, this);
        // Order state is built from the order time and the crew, so those parts have to exist first.
        mState              = new OrderState(context, mTime, mCrewInfo);
        mStatistics         = new OrderStatistics();
        mPaymentSettings    = new PaymentSettingsOrderPart(context, this);

        // Uses the application context rather than the one passed in. Card payment starts on for
        // any payment system other than cashPaymentSystem.
        SettingsProvider sp = new SettingsProvider(TaxiCallerApplication.getContext());
        setUseCard(!(sp.getCurrentPaymentSystem().equals("cashPaymentSystem")));
    }

    public FromAddress getFrom() { return mFrom; }
    public ToAddress getTo() { return mTo; }
    public StopOver getStopOver() { return mStopOver; }
    public OrderTime getTime() { return mTime; }
    public CrewInfo getCrewInfo() { return mCrewInfo; }

    /**
     * Copies field by field into the existing mCrewInfo instead of replacing it. mCrewInfo is
     * final and was passed to mState in the constructor, so both must keep seeing the same object.
     */
    public void assignCrew(CrewInfo crewInfo) {
        mCrewInfo.setId(crewInfo.getId());
        mCrewInfo.setIsStraightDistance(crewInfo.isStraightDistance());
        mCrewInfo.setDistance(crewInfo.getDistance());
        mCrewInfo.setLatitude(crewInfo.getLatitude());
        mCrewInfo.setLongitude(crewInfo.getLongitude());
        mCrewInfo.getDriver().setName(crewInfo.getDriver().getName());
        mCrewInfo.getDriver().setPhone(crewInfo.getDriver().getPhone());
        mCrewInfo.getCar().setColor(crewInfo.getCar().getColor());
        mCrewInfo.getCar().setMark(crewInfo.getCar().getMark());
        mCrewInfo.getCar().setModel(crewInfo.getCar().getModel());
        mCrewInfo.getCar().setNumber(crewInfo.getCar().getNumber());
    }

    public OrderedCrewInfo getOrderedCrewInfo() { return mOrderedCrewInfo; }
    public OrderStatistics getStatistics() { return mStatistics; }

    public PaymentSettingsOrderPart getPaymentSettings() {
        return mPaymentSettings;
    }

    @Override
    public String toString() {
        // An order's text form is just its pickup address.
        return getFrom().toString();
    }

    /**
     * Visibility is checked only on the first call. Later changes to pickup or destination
     * visibility do not rebuild the array.
     */
    private void makeParts() {
        if (mParts == null) {
            OrderPart[] simpleParts = new OrderPart[]{
                    mFrom,
                    mTo,
                    mStopOver,
                    mTime,
                    mPaymentSettings,
                    mOrderedCrewInfo
            };

            // With both visible, there are five sections with the merged pickup and destination
            // first. Otherwise there are six, with pickup and destination listed separately.
            if (mFrom.isVisible() && mTo.isVisible()) {
                mFromAndTo = new FromAndToAddresses(mContext, this, mFrom, mTo);
                mParts = new OrderPart[]{
                        mFromAndTo,
                        mStopOver,
                        mTime,
                        mPaymentSettings,
                        mOrderedCrewInfo
                };
            } else {
                mParts = simpleParts;
            }
        }
    }

    public boolean isCreatedInTM() {
        return mId != null;
    }

    public int getPartCount() {
        makeParts();
        return mParts.length;
    }

    public OrderPart getPart(int i) {
        makeParts();
        // Indexes the array directly, so i must be from 0 to getPartCount() - 1.
        return mParts[i];
    }

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }

    public OrderState getState() { return mState; }

    public void setDriverPhone(String value) {
        // Both null and empty input are stored as null, so callers need only a null check.
        mDriverPhone = value == null || value.length() == 0 ? null : value;
    }

    public String getDriverPhone() {
        return mDriverPhone;
    }

    /**
     * Listeners run in the order they were added. None are ever removed, and one added twice runs
     * twice.
     */
    public void notifyChange() {
        for (ChangeListener changeListener : mChangeListeners)
            changeListener.onChange();
    }

    public void addChangeListener(ChangeListener changeListener) {
        mChangeListeners.add(changeListener);
    }

    /**
     * These rating methods key their stored data by mId, so they depend on the id having been set.
     */
    public boolean isRated() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        return settingsProvider.isOrderRated(mId);
    }

    public void setRated(boolean isRated) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setIsOrderRated(mId, isRated);
    }

    public int getRating() {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        return settingsProvider.getOrderRating(mId);
    }

    public void setRating(int value) {
        SettingsProvider settingsProvider = new SettingsProvider(mContext);
        settingsProvider.setOrderRating(mId, value);
    }

    /**
     * Returns a new list in route order: pickup, then each stop, then destination.
     */
    public List<Address> getAddresses() {
        List<Address> addresses = new ArrayList<Address>();
        addresses.add(getFrom());
        addresses.addAll(getStopOver().getStops());
        addresses.add(getTo());

        return addresses;
    }

    public void setHasAuthError(boolean hasAuthError) {
        mHasAuthError = hasAuthError;
    }

    public boolean hasAuthError() {
        return mHasAuthError;
    }

    public boolean useBonus() {
        return mUseBonus;
    }

    /**
     * Unlike the boolean overload, this sets only the local flag and does not pass it to
     * mOrderedCrewInfo.
     */
    public void setUseBonus() {
        mUseBonus = true;
    }

    public void setUseBonus(boolean useBonus) {
        mUseBonus = useBonus;
        // Kept in step with the crew section so that section sees the same bonus choice.
        mOrderedCrewInfo.setUseBonus(useBonus);
    }

    public boolean useCard() {
        return mUseCard;
    }

    public void setUseCard(boolean useCard) {
        mUseCard = useCard;
    }

    public String getCommissionForCurrentCard() {
        return mCommission;
    }

    public void setCommission(String commissionFromGate) {
        mCommission = commissionFromGate;
    }

    public boolean useCashless() {
        return mUseCashless;
    }

    public void setUseCashless(boolean useCashless) {
        mUseCashless = useCashless;
        // Like the bonus setter, this also forwards the choice to the crew section.
        mOrderedCrewInfo.setUseCashless(useCashless);
    }

    /**
     * A null id is ignored, so an order without an id is never recorded as finished.
     */
    public void addToFinishedList() {
        if (mId != null)
            finishedIds.add(mId);
    }

    public void removeFromFinishedList() {
        if (mId != null)
            finishedIds.remove(mId);
    }

    /**
     * False for an order with no id, even if finished ids are stored.
     */
    public boolean isInFinishedList() {
        return mId != null && finishedIds.contains(mId);
    }

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }

    public String getInviteCode() {
        return mInviteCode;
    }

    public void setReferralCode(String referralCode) {
        mReferralCode = referralCode;
    }

    public String getReferralCode() {
        return mReferralCode;
    }
}
