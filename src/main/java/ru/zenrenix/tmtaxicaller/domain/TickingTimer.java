/*
 * Drives the animated four-digit clock shown while an order waits for a car. On each view update
 * it computes the time elapsed since the order time, or the time left while a crew is assigned,
 * splits it into minute and second digits, and animates only the digits that changed. Prior orders
 * instead show the order's own hour and minute. A Handler loop blinks the colon once a second and
 * rechecks the digits. startTicks and stopTicks turn that loop on and off, even before the view
 * exists.
 */
package ru.zenrenix.tmtaxicaller.domain;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;
import java.util.GregorianCalendar;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.AnimationUtils;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;

public class TickingTimer extends OrderPart
{
    private static final int ANIMATION_PERIOD = 1000;
    private static final int ANIMATION_HALF_PERIOD = ANIMATION_PERIOD / 2;

    /**
     * Set by startTicks even before the view exists, so setupView can start the blink once the
     * colon is found.
     */
    private boolean mTickingAnimationEnabled = false;

    private View mTimerColon;

    private ImageView mMinute0;
    private ImageView mMinute1;
    private ImageView mSecond0;
    private ImageView mSecond1;

    private AnimationUtils.NumberAnimationCollection mMinute0Animation;
    private AnimationUtils.NumberAnimationCollection mMinute1Animation;
    private AnimationUtils.NumberAnimationCollection mSecond0Animation;
    private AnimationUtils.NumberAnimationCollection mSecond1Animation;

    /**
     * Digits last shown; null until the first display, when the digit image is set without
     * animation.
     */
    private Integer mMinute0Value;
    private Integer mMinute1Value;
    private Integer mSecond0Value;
    private Integer mSecond1Value;

    private Handler mTickTimer;

    public TickingTimer(Context context, Order order) {
        super(context, order);
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public boolean isVisible()
    {
        String orderState = mOrder.getState().getCode();
        // Shown only for non-prior orders in state new, new_started or crew_assigned.
        return !mOrder.getState().isPrior() && (orderState.equals("new") || orderState.equals("new_started") || orderState.equals("crew_assigned"));
    }

    @Override
    protected int getImageResource() {
        return R.drawable.ic_clock;
    }

    @Override
    public int getGroupLayoutId()
    {
        return R.layout.group_item_ticking_timer;
    }

    @Override
    protected void setupView(View container) {
        mTimerColon = container.findViewById(R.id.colon);
        if (mTickingAnimationEnabled)
            startTicks();

        mMinute0 = (ImageView)container.findViewById(R.id.hour0);
        mMinute1 = (ImageView)container.findViewById(R.id.hour1);

        mSecond0 = (ImageView)container.findViewById(R.id.minute0);
        mSecond1 = (ImageView)container.findViewById(R.id.minute1);

        mMinute0Animation = new AnimationUtils.NumberAnimationCollection(mContext, mMinute0, false, true);
        mMinute1Animation = new AnimationUtils.NumberAnimationCollection(mContext, mMinute1, false, false);
        mSecond0Animation = new AnimationUtils.NumberAnimationCollection(mContext, mSecond0, false, true);
        mSecond1Animation = new AnimationUtils.NumberAnimationCollection(mContext, mSecond1, true, false);

        updateView();
    }

    @Override
    public void updateView() {
        setTimeValues(false);
    }

    /**
     * onlyForFives is true when called from the once-per-second tick loop.
     */
    private void setTimeValues(boolean onlyForFives)
    {
        if (mOrder.getState().isPrior())
        {
            setPriorTime();
        }
        else
        {
            Date now = new GregorianCalendar().getTime();

            long milliseconds = now.getTime() - mOrder.getTime().getValue().getTime();
            long itemValue = milliseconds / 1000;

            boolean rightToLeft = false;

            // With a crew assigned, the clock counts down to the order time and digits roll the
            // other way. Once that time is reached it stays at 00:00 and the ticking stops.
            if (mOrder.getState().getCode().equals("crew_assigned"))
            {
                if (itemValue < 0)
                {
                    itemValue = -itemValue;
                    rightToLeft = true;
                }
                else
                {
                    itemValue = 0;
                    stopTicks();
                }
            }

            // Only reached outside crew_assigned when the order time is still in the future; the
            // order's own time is shown instead.
            if (itemValue < 0)
            {
                setPriorTime();
            }
            else
            {
                // Splits seconds into mm:ss digits. For example, 754 s gives second1 4, then 75
                // gives second0 3, then 12 gives minute1 2, then minute0 1, so the display reads
                // 12:34. The tens of minutes are taken mod 6, so the display wraps every hour.
                int newSecond1Value = (int) (itemValue % 10);
                itemValue /= 10;

                int newSecond0Value = (int) (itemValue % 6);
                itemValue /= 6;

                int newMinute1Value = (int) (itemValue % 10);
                itemValue /= 10;

                int newMinute0Value = (int) (itemValue % 6);

                // Tick calls redraw only when the seconds units digit is 0 or 5, so the digits
                // change in five-second steps; the stored values change only when redrawn.
                if (!onlyForFives || (newSecond1Value == 0) || (newSecond1Value == 5))
                {
                    showNumberIfNeeded(mSecond1, mSecond1Animation, mSecond1Value, newSecond1Value, rightToLeft);
                    showNumberIfNeeded(mSecond0, mSecond0Animation, mSecond0Value, newSecond0Value, rightToLeft);
                    showNumberIfNeeded(mMinute1, mMinute1Animation, mMinute1Value, newMinute1Value, rightToLeft);
                    showNumberIfNeeded(mMinute0, mMinute0Animation, mMinute0Value, newMinute0Value, rightToLeft);

                    mSecond1Value = newSecond1Value;
                    mSecond0Value = newSecond0Value;
                    mMinute1Value = newMinute1Value;
                    mMinute0Value = newMinute0Value;
                }
            }
        }
    }

    /**
     * Shows the order's hour and minute in the same four images: the hours go into the minute
     * slots and the minutes into the second slots.
     */
    private void setPriorTime()
    {
        int second = mOrder.getTime().getValue().getSeconds();
        int minute = mOrder.getTime().getValue().getMinutes();
        int hour = mOrder.getTime().getValue().getHours();

        // Rounds up when seconds exceed 35. For example, 10:59:40 becomes minute 60, which rolls
        // to 11:00.
        if (second > 35) minute++;
        if (minute > 59) {
            minute = 0;
            hour++;
        }

        int second1 = minute % 10;
        int second0 = minute / 10;

        int minute1 = hour % 10;
        int minute0 = hour / 10 % 10;

        mSecond1.setImageResource(ResourceUtils.getNumberResource(mContext, second1));
        mSecond0.setImageResource(ResourceUtils.getNumberResource(mContext, second0));
        mMinute1.setImageResource(ResourceUtils.getNumberResource(mContext, minute1));
        mMinute0.setImageResource(ResourceUtils.getNumberResource(mContext, minute0));
    }

    /**
     * Draws the first value directly and animates between values afterwards; an unchanged digit is
     * left alone.
     */
    private void showNumberIfNeeded(ImageView image, AnimationUtils.NumberAnimationCollection animation, Integer prevValue, int newValue, boolean rightToLeft)
    {
        if (prevValue == null)
            image.setImageResource(ResourceUtils.getNumberResource(mContext, newValue));
        else if (newValue != prevValue)
            animation.animateNumber(prevValue, newValue, rightToLeft);
    }

    public void startTicks()
    {
        mTickingAnimationEnabled = true;
        // Without a colon view the loop is not started yet; setupView starts it later because the
        // flag is set.
        if (mTimerColon != null)
            getTickTimer().post(mHideAnimationMethod);
    }

    public void stopTicks()
    {
        mTickingAnimationEnabled = false;
        // Drops every pending blink and digit check, then posts a show so the colon ends visible.
        getTickTimer().removeCallbacksAndMessages(null);
        getTickTimer().post(mShowAnimationMethod);
    }

    private Runnable mHideAnimationMethod = new Runnable() {
        @Override
        public void run() {
            startHideAnimation();
        }
    };

    private Runnable mShowAnimationMethod = new Runnable() {
        @Override
        public void run() {
            startShowAnimation();
        }
    };

    private Runnable mCheckNumbersMethod = new Runnable() {
        @Override
        public void run() {
            updateTimeValues();
        }
    };

    private Animator mHideAnimation;
    private Animator mShowAnimation;

    /**
     * Each run schedules the next hide one period later, a show half a period later and a digit
     * check, then hides the colon. The colon is hidden for 500 ms and shown for 500 ms, and
     * rescheduling stops once the flag is cleared.
     */
    private void startHideAnimation()
    {
        if (mTickingAnimationEnabled) {
            getTickTimer().postDelayed(mHideAnimationMethod, ANIMATION_PERIOD);
            getTickTimer().postDelayed(mShowAnimationMethod, ANIMATION_HALF_PERIOD);
            getTickTimer().postDelayed(mCheckNumbersMethod, ANIMATION_PERIOD);
        }
        getHideAnimation().start();
    }

    private void startShowAnimation()
    {
        getShowAnimation().start();
    }

    private void updateTimeValues()
    {
        setTimeValues(true);
    }

    private Animator getHideAnimation()
    {
        if (mHideAnimation == null)
            mHideAnimation = AnimationUtils.getHideAnimation(mTimerColon);

        return mHideAnimation;
    }

    private Animator getShowAnimation()
    {
        if (mShowAnimation == null)
            mShowAnimation = AnimationUtils.getShowAnimation(mTimerColon);

        return mShowAnimation;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls this, so that
     * call must come from a looper thread such as the UI thread.
     */
    private Handler getTickTimer()
    {
        if (mTickTimer == null)
            mTickTimer = new Handler();

        return mTickTimer;
    }
}
