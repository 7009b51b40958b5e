/*
 * Fallback notification whose tap opens the app's launch activity. Sharing INTENT_REQUEST_CODE
 * with FLAG_UPDATE_CURRENT reuses one PendingIntent across default notifications with the newest
 * intent's extras, and FLAG_ONE_SHOT lets it fire only once.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification.items;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class NotificationDefault extends NotificationItem {
    public NotificationDefault(Context context, Bundle extras) {
        super(context, extras);
    }

    @Nullable
    @Override
    protected PendingIntent generatePendingIntent() {
        Intent openIntent;
        openIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());

        return PendingIntent.getActivity(mContext,
                INTENT_REQUEST_CODE,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }
}
