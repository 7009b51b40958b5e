/*
 * Promo notification whose tap opens the promo code screen, passing the code cut out of the
 * message text.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification.items;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.gui.forms.PromoCodeActivity;

public class NotificationPromo extends NotificationItem {
    public NotificationPromo(Context context, Bundle extras) {
        super(context, extras);
    }

    @Nullable
    @Override
    protected PendingIntent generatePendingIntent() {
        if (mMessage == null) {
            return null;
        }

        Intent openIntent = new Intent(mContext, PromoCodeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing promo screen to the front, closing
        // activities above it, instead of stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra("ru_zenrenix_tmtaxicaller_code", getPromoCode(mContext, mMessage));

        return PendingIntent.getActivity(mContext,
                INTENT_REQUEST_CODE,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Removes every occurrence of the two fixed message parts and trims, e.g. with parts "Your
     * code:" and "share it", the message "Your code: AB12 share it" gives "AB12"; if neither part
     * occurs, the whole message comes back trimmed.
     */
    private String getPromoCode(Context context, String msg) {
        String startPartStr = context.getString(R.string.promoCodePushMsgFirstPart);
        String lastPartStr = context.getString(R.string.promoCodePushMsgLastPart);

        return msg.replace(startPartStr, "").replace(lastPartStr, "").trim();
    }
}
