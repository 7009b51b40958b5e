/*
 * Chooses how a push payload becomes a notification: it reads the "type" string from the extras
 * Bundle and hands the whole Bundle to one NotificationItem subclass, whose build() gives the
 * result. Order-state and auth types share the back-stack item and differ only in the activity it
 * opens; the promo type gets its own item; any other type, or none at all, gets the default item
 * that opens the app.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.zenrenix.tmtaxicaller.gui.forms.EditProfileActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.wrap.notification.items.NotificationDefault;
import ru.zenrenix.tmtaxicaller.wrap.notification.items.NotificationPromo;
import ru.zenrenix.tmtaxicaller.wrap.notification.items.NotificationStack;

public class NotificationFactory {
    public static final String NOTIFICATION_TYPE_ORDER = "orderState";
    public static final String NOTIFICATION_TYPE_AUTH = "needAuth";
    private static final String NOTIFICATION_TYPE_PROMO = "refferalCode";
    public static final String NOTIFICATION_ORDER_ID_FIELD = "order_id";
    public static final String NOTIFICATION_TYPE_FIELD = "type";
    public static final String NOTIFICATION_MESSAGE_FIELD = "msg";

    @Nullable
    static Notification getNotification(Context context, Bundle extras) {
        Notification out = null;
        String type = extras.getString(NOTIFICATION_TYPE_FIELD);

        if (type != null) {
            switch (type) {
                case NOTIFICATION_TYPE_ORDER:
                    out = new NotificationStack(context, extras, OrderInfoActivity.class).build();
                    break;
                case NOTIFICATION_TYPE_AUTH:
                    out = new NotificationStack(context, extras, EditProfileActivity.class).build();
                    break;
                case NOTIFICATION_TYPE_PROMO:
                    out = new NotificationPromo(context, extras).build();
                    break;
                default:
                    out = new NotificationDefault(context, extras).build();
                    break;
            }
        } else {
            out = new NotificationDefault(context, extras).build();
        }

        return out;
    }
}
