/*
 * Holds trip totals for an order (the full fare, the trip time and the distance) plus an optional
 * breakdown of how the fare splits among cash, cashless, bonus and bank-card payment. Every value
 * is a plain mutable field filled through a setter and read back unchanged. The only exception is
 * the time, which can also be read as text through the shared time-span formatter.
 */
package ru.zenrenix.tmtaxicaller.domain;

import ru.zenrenix.tmtaxicaller.utils.DateTimeUtils;

public class OrderStatistics {
    private double mFullTax;
    /**
     * Stored as an int and passed unchanged to the time-span formatter by getTimeAsString.
     */
    private int mTime;
    private double mDistance;
    /**
     * Stays null until setTaxDetails is called, so callers of getTaxDetails must allow for a null
     * result.
     */
    private TaxDetailsInfo mTaxDetails;

    public void setTaxDetails(final TaxDetailsInfo value) {
        mTaxDetails = value;
    }

    public TaxDetailsInfo getTaxDetails() {
        return mTaxDetails;
    }

    public double getFullTax() {
        return mFullTax;
    }

    public void setFullTax(final double value) {
        mFullTax = value;
    }

    public int getTime() {
        return mTime;
    }

    public String getTimeAsString() {
        return DateTimeUtils.formatTimeSpan(getTime());
    }

    public void setTime(final int value) {
        mTime = value;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(final double value) {
        mDistance = value;
    }

    /**
     * Static nested holder, so it can be created and filled without an OrderStatistics instance;
     * each amount starts at zero.
     */
    public static class TaxDetailsInfo {
        private double mCash;
        private double mCashless;
        private double mBonus;
        private double mBankCard;

        public double getCash() {
            return mCash;
        }

        public void setCash(final double cash) {
            mCash = cash;
        }

        public double getCashless() {
            return mCashless;
        }

        public void setCashless(final double cashless) {
            mCashless = cashless;
        }

        public double getBonus() {
            return mBonus;
        }

        public void setBonus(final double value) {
            mBonus = value;
        }

        public double getBankCard() {
            return mBankCard;
        }

        public void setBankCard(final double value) {
            mBankCard = value;
        }
    }
}
