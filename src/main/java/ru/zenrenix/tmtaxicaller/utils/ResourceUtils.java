package ru.zenrenix.tmtaxicaller.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Drawable look-ups, including the digits of the order timer.
 * <p>
 * Digit changes are played as frames: the change from digit d to the next one uses the 14 frames
 * starting at NUMBERS[d], and the wrap from 5 to 0 those starting at NUMBER_5_TO_0. A frame shows
 * the old digit in its first half and the new digit in its second half.
 */
public class ResourceUtils {
    private static final int FRAMES_PER_CHANGE = 14;

    private static final int[] DIGITS = {
            R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3,
            R.drawable.number_4, R.drawable.number_5, R.drawable.number_6, R.drawable.number_7,
            R.drawable.number_8, R.drawable.number_9};

    /**
     * First frame of the change from each digit to the next one.
     */
    public static final int[] NUMBERS = new int[10];
    /**
     * The 5 to 0 wrap takes frames 140 to 153, right after the ten regular changes at 0 to 139.
     */
    public static final int NUMBER_5_TO_0 = 10 * FRAMES_PER_CHANGE;

    static {
        for (int i = 0; i < NUMBERS.length; i++) {
            NUMBERS[i] = i * FRAMES_PER_CHANGE;
        }
    }

    public static Drawable getDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Drawable id of a digit from 0 to 9.
     */
    public static int getNumberResource(Context context, int digit) {
        // A digit outside 0 to 9 throws ArrayIndexOutOfBoundsException.
        return DIGITS[digit];
    }

    public static Drawable getNumberFrameDrawable(Context context, int frame) {
        // For example, frame 30 is change 2, from 2 to 3; 30 % 14 = 2 is below 7, so digit 2
        // shows. Frame 147 is the wrap, and 147 % 14 = 7 shows the 0.
        int change = frame / FRAMES_PER_CHANGE;
        int from = change == 10 ? 5 : change;
        // The change from 9 wraps to 0 through the % 10.
        int to = change == 10 ? 0 : (change + 1) % 10;
        boolean firstHalf = frame % FRAMES_PER_CHANGE < FRAMES_PER_CHANGE / 2;
        return getDrawable(context, getNumberResource(context, firstHalf ? from : to));
    }
}
