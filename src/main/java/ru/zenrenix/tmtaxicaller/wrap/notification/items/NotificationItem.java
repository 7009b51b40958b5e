/*
 * Common base for the notification kinds: a subclass supplies only the PendingIntent for taps and
 * build() assembles the rest. The constructor reads the message from the extras; build() asks the
 * subclass for its intent first, then returns null if message or intent is missing, otherwise a
 * notification with the app name as title, the default notification sound, auto-cancel on tap and
 * a custom content view from NotificationProvider.build showing the message beside the launcher
 * icon.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification.items;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.utils.ResourceUtils;
import ru.zenrenix.tmtaxicaller.wrap.notification.NotificationFactory;
import ru.zenrenix.tmtaxicaller.wrap.notification.NotificationProvider;

abstract class NotificationItem {
    /**
     * Used by the default and promo items; the stack item uses the order id as request code
     * instead.
     */
    static final int INTENT_REQUEST_CODE = 633;

    protected Context mContext;
    String mMessage;

    NotificationItem(Context context, Bundle extras) {
        mContext = context;
        mMessage = extras.getString(NotificationFactory.NOTIFICATION_MESSAGE_FIELD);
    }

    @Nullable
    public Notification build() {
        PendingIntent contentIntent = generatePendingIntent();
        Notification notification;
        if (mMessage == null || contentIntent == null) {
            notification = null;
        } else {
            // The launcher drawable must be a BitmapDrawable for this cast; the same bitmap serves
            // as large icon and inside the custom view.
            Bitmap notificationIcon = ((BitmapDrawable) ResourceUtils.getDrawable(mContext, R.drawable.ic_launcher)).getBitmap();

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.car_gray)
                            .setLargeIcon(notificationIcon)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setContentTitle(mContext.getString(R.string.app_name))
                            .setContent(NotificationProvider.build(mContext, mMessage, notificationIcon))
                            .setContentIntent(contentIntent);

            notification = builder.build();
        }

        return notification;
    }

    @Nullable
    protected abstract PendingIntent generatePendingIntent();
}
