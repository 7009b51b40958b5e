/*
 * Shows notifications and builds their custom content view. sendNotification takes a fresh id on
 * the caller's thread, then posts work to the main looper, where NotificationFactory turns the
 * extras into a Notification that is shown under that id with a one-second vibration. build()
 * fills a RemoteViews layout with message, current time and icon, styled to match the platform's
 * default notification. To get that styling, a sample system notification is inflated on first use
 * and its view tree walked to copy the time and body text color and size and the icon padding into
 * static fields, each read once per process.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.zenrenix.tmtaxicaller.R;

public class NotificationProvider {
    private static final String SEARCH_RECURSE_TIP = "SEARCH_RECURSE_TIP";
    static private int mLastNotifyId = 0;
    private static final int VIBRATE_TIME_IN_MILLISECONDS = 1000;

    static private boolean mParamsDefined = false;
    private static boolean mTextParamsDefined = false;
    private static boolean mImageParamsDefined = false;
    private static boolean mTimeParamsDefined = false;

    private static int mTimeColor;
    private static int mImageLeft;
    private static int mImageRight;
    private static int mImageTop;
    private static int mImageBottom;

    private static int mNotificationTextColor;

    private static float mTimeTextSize;
    private static float mNotificationTextSize;

    private static DisplayMetrics mDisplayMetrics;

    /**
     * The extras carry only a message and no type, so the factory falls back to the default item.
     */
    public static void sendErrorNotification(Context context, String error) {
        Bundle extras = new Bundle();
        extras.putString(NotificationFactory.NOTIFICATION_MESSAGE_FIELD, error);
        sendNotification(context, extras);
    }
    public static int sendNotification(final Context context, final Bundle extras) {
        // Id is taken on the calling thread; the counter is synchronized, so concurrent callers
        // from several threads get different ids.
        final int notificationId = generateNotifyId();

        // Building and posting run on the main thread whatever thread calls this; the returned id
        // is known before any notification exists and stays unused if the factory returns null.
        Handler mainHandler = new Handler(context.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = NotificationFactory.getNotification(context, extras);

                if (notification != null) {
                    notificationManager.notify(notificationId, notification);

                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VIBRATE_TIME_IN_MILLISECONDS);
                }
            }
        });

        return notificationId;
    }

    /**
     * Ids start at 1 and grow by one per call, so notifications sent in one process run get
     * distinct ids and do not replace each other.
     */
    private static synchronized int generateNotifyId() {
        mLastNotifyId++;
        return mLastNotifyId;
    }

    public static RemoteViews build(Context context, String text, Bitmap icon) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification_view);

        // Must run before the flag checks below; if sampling failed or a part was not found, the
        // matching flag stays false and the layout keeps its own styling for that part.
        defineStandardNotificationParams(context);

        view.setTextViewText(R.id.notificationText, text);

        // Text size and color are applied only on API 16 and later, where
        // RemoteViews.setTextViewTextSize exists.
        if (mTextParamsDefined && isJellyBean()) {
            view.setTextViewTextSize(R.id.notificationText, TypedValue.COMPLEX_UNIT_SP, mNotificationTextSize);
            view.setTextColor(R.id.notificationText, mNotificationTextColor);
        }

        Date date = new Date();
        DateFormat formater = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        String time = formater.format(date);

        view.setTextViewText(R.id.notificationTime, time);
        if (mTimeParamsDefined && isJellyBean()) {
            view.setTextViewTextSize(R.id.notificationTime, TypedValue.COMPLEX_UNIT_SP, mTimeTextSize);
            view.setTextColor(R.id.notificationTime, mTimeColor);
        }

        view.setImageViewBitmap(R.id.notificationIcon, icon);

        if (mImageParamsDefined) {
            view.setViewPadding(R.id.notificationIcon, mImageLeft, mImageTop, mImageRight, mImageBottom);
            // The text gets the icon's horizontal padding but no vertical padding, so it lines up
            // beside the icon.
            view.setViewPadding(R.id.notificationText, mImageLeft, 0, mImageRight, 0);
        }

        return view;
    }

    private static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Depth-first walk that fills each still-unset group of style fields from the first matching
     * view; mDisplayMetrics must already be set.
     */
    private static void recurseGroup(Context context, ViewGroup gp) {
        final int count = gp.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = gp.getChildAt(i);

            // The DateTimeView test comes before the TextView test because the time view is
            // handled as a TextView and would otherwise land in the text branch. Sizes arrive in
            // pixels and are divided by scaledDensity to get sp, e.g. 42 px at scaledDensity 3.0
            // gives 14 sp, the unit build() passes back.
            if (child.getClass().getName().contains("DateTimeView") && !mTimeParamsDefined) {
                TextView date = (TextView) child;
                mTimeColor = date.getTextColors().getDefaultColor();
                mTimeTextSize = date.getTextSize();
                mTimeTextSize /= mDisplayMetrics.scaledDensity;

                mTimeParamsDefined = true;
            } else if (child instanceof TextView && !mTextParamsDefined) {
                TextView text = (TextView) child;
                String szText = text.getText().toString();

                // Only the view showing the marker set as content text counts as the body, which
                // skips the title view.
                if (SEARCH_RECURSE_TIP.equals(szText)) {
                    mNotificationTextColor = text.getTextColors().getDefaultColor();
                    mNotificationTextSize = text.getTextSize();
                    mNotificationTextSize /= mDisplayMetrics.scaledDensity;

                    mTextParamsDefined = true;
                }
            } else if (child instanceof ImageView && !mImageParamsDefined) {
                ImageView image = (ImageView)child;
                int left = image.getPaddingLeft();
                int right = image.getPaddingRight();
                int top = image.getPaddingTop();
                int bottom = image.getPaddingBottom();
                // An icon with any zero padding side is passed over and the search goes on.
                if (left != 0 && top != 0 && right != 0 && bottom != 0) {
                    mImageLeft = left;
                    mImageRight = right;
                    mImageTop = top;
                    mImageBottom = bottom;

                    mImageParamsDefined = true;
                }
            } else if (child instanceof ViewGroup) {
                recurseGroup(context, (ViewGroup) child);
            }
        }
    }

    // Inflates a sample system notification once to pick up the default text, time and icon styling
    private static void defineStandardNotificationParams(Context context) {
        // The flag is set only after a complete pass, so an exception leaves it false and sampling
        // is tried again on the next build().
        if (!mParamsDefined) {
            try {
                Notification ntf = new NotificationCompat.Builder(context)
                        .setContentTitle("test")
                        .setContentText(SEARCH_RECURSE_TIP)
                        .build();

                LinearLayout group = new LinearLayout(context);
                ViewGroup event = (ViewGroup) ntf.contentView.apply(context, group);

                mDisplayMetrics = new DisplayMetrics();
                WindowManager systemWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                systemWM.getDefaultDisplay().getMetrics(mDisplayMetrics);

                recurseGroup(context, event);
                group.removeAllViews();

                mParamsDefined = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
