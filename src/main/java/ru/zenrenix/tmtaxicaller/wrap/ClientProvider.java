/*
 * Keeps one shared provider that fetches client info from the server and remembers it, together
 * with a flag saying whether a new fetch is needed. Each fetch clears the flag first. When the
 * result arrives it stores the info, hands it to the caller, publishes it to ClientCache and
 * copies a non-empty referral code into settings as the promo code. checkUseBonusOrCashless
 * answers from memory when the flag is clear and fetches first otherwise. The nested ClientInfo,
 * Bonus and Cashless types carry the fetched values and work out eligibility from balances and
 * thresholds.
 */
package ru.zenrenix.tmtaxicaller.wrap;

import android.content.Context;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Класс управляет состоянием баланса
 */
public class ClientProvider {
    /**
     * Starts true so the first check fetches; setNeedRefresh(true) makes the next check fetch
     * again.
     */
    private boolean mNeedRefresh = true;
    /**
     * Last fetched info; null before the first result arrives, or when the fetch delivered null.
     */
    private ClientInfo mClientInfo;
    private static ClientProvider mInstance;

    /**
     * Lazy creation; the second null test inside the lock stops two threads that both saw null
     * from creating two instances.
     */
    public static ClientProvider instance() {
        if (mInstance == null) {
            synchronized (ClientProvider.class) {
                if (mInstance == null) {
                    mInstance = new ClientProvider();
                }
            }
        }
        return mInstance;
    }

    public boolean needRefresh() {
        return mNeedRefresh;
    }

    public void setNeedRefresh(boolean value) {
        mNeedRefresh = value;
    }


    public void checkUseBonusOrCashless(final Context context, final UsingResult usingResult) {
        if (!needRefresh()) {
            // With the flag clear the remembered info answers; no info means false.
            usingResult.onResult(mClientInfo != null && mClientInfo.use());
        } else {
            refresh(context, false, new ApiWrapper.ClientInfoListener() {
                @Override
                public void onResult(ClientInfo result) {
                    // The field was set by refresh just before this listener runs, so it holds
                    // this result.
                    usingResult.onResult(mClientInfo != null && mClientInfo.use());
                }
            });
        }
    }

    public void getInfo(Context context, ApiWrapper.ClientInfoListener clientInfoListener) {
        // Shows a progress indicator by default.
        refresh(context, true, clientInfoListener);
    }

    public void getInfo(Context context, boolean showProgress, ApiWrapper.ClientInfoListener clientInfoListener) {
        refresh(context, showProgress, clientInfoListener);
    }

    private void refresh(final Context context, boolean showProgress, final ApiWrapper.ClientInfoListener clientInfoListener) {
        // Cleared before the request starts, so a check made while the request is in flight
        // answers from the older info instead of starting another fetch.
        setNeedRefresh(false);

        ApiWrapper.getClientInfo(context, showProgress, new ApiWrapper.ClientInfoListener() {
            @Override
            public void onResult(ClientInfo result) {
                mClientInfo = result;

                // The caller is notified before ClientCache is updated, so code in the listener
                // that reads ClientCache still sees the previous info.
                clientInfoListener.onResult(mClientInfo);

                ClientCache.setBalanceInfo(result);

                SettingsProvider settingsProvider = new SettingsProvider(context);
                // ClientCache was just set from result, so this is the referral code of the new
                // result.
                String promoCode = ClientCache.getReferralCode();
                if (!StringUtils.isEmpty(promoCode)) {
                    settingsProvider.setPromoCode(promoCode);
                }
            }
        });
    }

    public interface UsingResult {
        void onResult(boolean use);
    }

    /**
     * Snapshot of the client's payment state as the server reported it; it has no setters.
     */
    public static class ClientInfo {
        private Bonus mBonus;
        private Cashless mCashless;
        private String mReferralCode;
        private boolean mInviteReferralCodeUsed;
        private String mInviteReferralCode;

        public Bonus getBonus() {
            return mBonus;
        }

        public Cashless getCashless() {
            return mCashless;
        }

        public ClientInfo(Bonus bonus, Cashless cashless, String referralCode, boolean inviteReferralCodeUsed, String clientInviteReferralCode) {
            mBonus = bonus;
            mCashless = cashless;
            mReferralCode = referralCode;
            mInviteReferralCodeUsed = inviteReferralCodeUsed;
            mInviteReferralCode = clientInviteReferralCode;
        }

        public String getReferralCode() {
            return mReferralCode;
        }

        public boolean inviteReferralCodeUsed() {
            return mInviteReferralCodeUsed;
        }

        public String getInviteReferralCode() {
            return mInviteReferralCode;
        }


        /**
         * True when either the bonus or cashless part is usable; both parts must be non-null, or
         * this throws NullPointerException.
         */
        public boolean use() {
            return getBonus().use() || getCashless().use();
        }

        public static class Bonus {
            private boolean mUse;
            private boolean mUseMinimalValueForStart;
            private double mMinimalValueForStart;
            private final boolean mUseMaximumForOrder;
            private double mMaximumForOrder;
            private double mValue;

            public boolean use() {
                return mUse;
            }

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            public boolean useMaximumForOrder() {
                return mUseMaximumForOrder;
            }

            public double getMaximumForOrder() {
                return mMaximumForOrder;
            }

            public double getValue() {
                return mValue;
            }

            public Bonus(boolean use, boolean useMinimalValueForStart, double minimalValueForStart, boolean useMaximumForOrder, double maximumForOrder, double value) {
                mUse = use;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mUseMaximumForOrder = useMaximumForOrder;
                mMaximumForOrder = maximumForOrder;
                mValue = value;
            }

            public boolean canUseForOrder() {
                // Usable when bonus is enabled and the balance clears the threshold. With no
                // minimum, any positive value counts; with a minimum, the value must exceed it
                // strictly. For example, with a minimum of 100, a value of 100 gives false and
                // 100.5 gives true.
                return use() && ((!useMinimalValueForStart() && getValue() > 0) || (useMinimalValueForStart() && getValue() > getMinimalValueForStart()));
            }

            public String getValueAsString() {
                // The format pattern comes from Customization; String.format applies the default
                // locale, so the decimal separator can differ between devices.
                return String.format(Customization.getFloatFormat(), getValue());
            }
        }

        public static class Cashless {
            private boolean mUseByDefault;
            private boolean mUseMinimalValueForStart;
            private double mMinimalValueForStart;
            private boolean mUseMinimalValue;
            private double mMinimalValue;
            private double mValue;

            public boolean use() {
                // Counts as usable when cashless is on by default or the balance is positive, even
                // if the balance is below the start minimum.
                return useByDefault() || getValue() > 0;
            }

            public boolean useByDefault() {
                return mUseByDefault;
            }

            public boolean useMinimalValueForStart() {
                return mUseMinimalValueForStart;
            }

            public double getMinimalValueForStart() {
                return mMinimalValueForStart;
            }

            public boolean useMinimalValue() {
                return mUseMinimalValue;
            }

            public double getMinimalValue() {
                return mMinimalValue;
            }

            public double getValue() {
                return mValue;
            }

            public boolean canUseForOrder() {
                // Same threshold test as Bonus.canUseForOrder, but gated by use(), so a positive
                // balance can pass without useByDefault. For example, useByDefault false, no
                // minimum and value 50 give true.
                return use() && ((!useMinimalValueForStart() && getValue() > 0) || (useMinimalValueForStart() && getValue() > getMinimalValueForStart()));
            }

            public boolean showSwitch() {
                // Stricter than canUseForOrder because it needs useByDefault itself; in the same
                // example, useByDefault false, no minimum and value 50, this gives false.
                return useByDefault() && ((!useMinimalValueForStart() && getValue() > 0) || (useMinimalValueForStart() && getValue() > getMinimalValueForStart()));
            }

            public Cashless(boolean useByDefault, boolean useMinimalValueForStart, double minimalValueForStart, boolean useMinimalValue, double minimalValue, double value) {
                mUseByDefault = useByDefault;
                mUseMinimalValueForStart = useMinimalValueForStart;
                mMinimalValueForStart = minimalValueForStart;
                mUseMinimalValue = useMinimalValue;
                mMinimalValue = minimalValue;
                mValue = value;
            }
        }
    }
}
