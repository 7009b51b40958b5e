/*
 * Describes the crew assigned to an order: its id (-1 until setId), position, distance and a
 * straight-distance flag. It also owns one Car and one Driver, both final inner objects filled
 * through their setters. As an order part, its title is the car's mark and model and its summary
 * condition is a non-empty color. It is visible only in four crew-related states when the car's
 * mark, model or number is known. setupView finds the car number view before the base setup, and
 * updateView fills that view and hides it when the number is empty.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.utils.ViewUtils;

public class CrewInfo extends OrderPart {

    /**
     * -1 marks "no crew"; assigned() tests for it.
     */
    private int mId = -1;
    private double mLatitude;
    private double mLongitude;
    private double mDistance = 0;
    private boolean mIsStraightDistance = true;

    /**
     * Car is an inner, non-static class, so it can read this CrewInfo's mContext in
     * getNotificationStrings.
     */
    private final Car mCar = new Car();
    private final Driver mDriver = new Driver();

    /**
     * transient keeps the view reference out of Java serialization.
     */
    private transient TextView mCarNumber;

    public CrewInfo(Context context, Order order) {
        super(context, order);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Override
    protected String getTitle() {
        return mCar.toString();
    }

    @Override
    protected boolean hasSummary() {
        // Only the color decides whether a summary is shown; mark and model do not.
        return !StringUtils.isEmpty(getCar().getColor());
    }

    @Override
    public String toString() {
        // Returns the car color, which is null when no color was set.
        return getCar().getColor();
    }

    /**
     * Both parts must hold. E.g. state "crew_at_place" with only the number "A123" is visible,
     * while a car with only a color, or state "finished", is hidden.
     */
    @Override
    public boolean isVisible() {
        String orderState = mOrder.getState().getCode();
        return (orderState.equals("crew_assigned") || orderState.equals("waiting_confirm")
                || orderState.equals("crew_at_place") || orderState.equals("client_inside"))
                && (!StringUtils.isEmpty(mCar.getMark()) || !StringUtils.isEmpty(mCar.getModel())
                || !StringUtils.isEmpty(mCar.getNumber()));
    }

    public Car getCar() {
        return mCar;
    }

    public Driver getDriver() {
        return mDriver;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        this.mDistance = distance;
    }

    public boolean isStraightDistance() {
        return mIsStraightDistance;
    }

    public void setIsStraightDistance(boolean isStraightDistance) {
        this.mIsStraightDistance = isStraightDistance;
    }

    /**
     * True as soon as any id other than -1 is set, including 0.
     */
    public boolean assigned() {
        return mId != -1;
    }

    /**
     * Plain holder for the driver's name and phone; both start as null.
     */
    public class Driver {
        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getPhone() {
            return mPhone;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }

        private String mName;
        private String mPhone;
    }

    @Override
    protected int getGroupLayoutId() {
        return R.layout.group_crew_info;
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_car;
    }

    @Override
    protected void setupView(View view) {
        // Found before super.setupView, so the field is already set for anything the base setup
        // runs.
        mCarNumber = (TextView) view.findViewById(R.id.carNumber);
        super.setupView(view);
    }

    /**
     * mCarNumber must have been set by setupView first. The text is written even when empty, and
     * the view is then hidden.
     */
    public void updateView() {
        super.updateView();
        mCarNumber.setText(getCar().getNumber());
        ViewUtils.setViewVisible(mCarNumber, !StringUtils.isEmpty(getCar().getNumber()));
    }

    /**
     * Plain holder for the car's mark, model, color and plate number, compared field by field in
     * equals.
     */
    public class Car {
        public String getMark() {
            return mMark;
        }

        public void setMark(String mark) {
            mMark = mark;
        }

        public String getModel() {
            return mModel;
        }

        public void setModel(String model) {
            mModel = model;
        }

        public String getColor() {
            return mColor;
        }

        public void setColor(String color) {
            mColor = color;
        }

        public String getNumber() {
            return mNumber;
        }

        public void setNumber(String number) {
            mNumber = number;
        }

        /**
         * Only all four fields being null counts as null; empty strings make it non-null.
         */
        public boolean isNull() {
            return mMark == null && mModel == null && mColor == null && mNumber == null;
        }

        private String mMark;
        private String mModel;
        private String mColor;
        private String mNumber;
        private static final String CAR_INFO_FORMAT = "%1$s %2$s";

        @Override
        public String toString() {
            // A null mark or model is left out, e.g. mark "Lada" and model null give "Lada".
            return String.format(CAR_INFO_FORMAT, getMark() != null ? getMark() : "",
                    getModel() != null ? getModel() : "").trim();
        }

        /**
         * Returns two lines: the first from mark, model and color, the second from the number,
         * each put through its string resource.
         */
        public String[] getNotificationStrings() {
            String[] result = new String[2];

            result[0] = mContext.getString(R.string.notificationCarInfoFormat1, getMark(), getModel(), getColor());
            result[1] = mContext.getString(R.string.notificationCarInfoFormat2, getNumber());

            return result;
        }

        /**
         * A non-Car argument makes the exception path return false. Fields are compared null-safe,
         * so two cars with the same null field are equal; hashCode is not overridden to match.
         */
        public boolean equals(Object another) {
            boolean result = false;
            try {
                final Car anotherCar = (Car) another;
                // A null argument passes the cast but fails on the field access here, which the
                // catch also turns into false.
                result = TextUtils.equals(mMark, anotherCar.mMark)
                        && TextUtils.equals(mModel, anotherCar.mModel)
                        && TextUtils.equals(mColor, anotherCar.mColor)
                        && TextUtils.equals(mNumber, anotherCar.mNumber);
            }
            catch (Exception exc) {
            }
            return result;
        }
    }
}
