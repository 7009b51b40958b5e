/*
 * Notification that opens a given activity for one order, with a back stack built from the
 * manifest's parent declarations so Back leads through the parent screens. It yields no intent,
 * and so no notification, when the extras carry no order id.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification.items;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.TaskStackBuilder;

import ru.zenrenix.tmtaxicaller.wrap.notification.NotificationFactory;

public class NotificationStack extends NotificationItem {
    private String mOrderId;

    private Class mActivityClass;

    public NotificationStack(Context context, Bundle extras, Class activity) {
        super(context, extras);
        mOrderId = extras.getString(NotificationFactory.NOTIFICATION_ORDER_ID_FIELD);
        mActivityClass = activity;
    }

    @Nullable
    @Override
    protected PendingIntent generatePendingIntent() {
        PendingIntent pendingIntent = null;

        if (mOrderId == null) pendingIntent = null;
        else {
            // The id must parse as an int; using it as request code gives each order its own
            // PendingIntent, while flags 0 reuse an existing one for the same order unchanged.
            int requestCode = Integer.valueOf(mOrderId);

            Intent startActivity = new Intent(mContext, mActivityClass);

            Bundle src = new Bundle();
            src.putString("order_id", mOrderId);
            src.putBoolean("do_auth_request", true);

            startActivity.putExtras(src);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(mContext);
            taskStackBuilder.addParentStack(mActivityClass);
            taskStackBuilder.addNextIntent(startActivity);

            pendingIntent = taskStackBuilder.
                    getPendingIntent(
                            requestCode,
                            0);
        }

        return pendingIntent;
    }
}
