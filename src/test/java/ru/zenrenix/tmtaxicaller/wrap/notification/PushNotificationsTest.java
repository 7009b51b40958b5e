/*
 * Covers push notifications in two parts. The first test captures OkHttp log messages through a
 * java.util.logging handler while Session.start registers the device. It waits until
 * SettingsProvider holds the push id, then checks the registration the stub recorded and what was
 * logged. The other tests pass a push Intent to deliver, which runs PushListenerService, idles the
 * main looper, requires exactly one notification and returns the last intent its content
 * PendingIntent opens. Each test then checks which activity that intent targets for its push type.
 */
package ru.zenrenix.tmtaxicaller.wrap.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.OrderInfoActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.PromoCodeActivity;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** J23: push registration at start-up, and each kind of delivered push as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    @Test
    public void startUpRegistersDeviceWithPushTokenAndVersion() throws Exception
    {
        // What the HTTP clients log (here through java.util.logging, on a device to its log).
        StringBuffer logged = new StringBuffer();
        // OkHttpClient writes its log lines under this logger name.
        Logger okHttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler capture = new Handler() {
            public void publish(LogRecord record) { logged.append(record.getMessage()).append('\n'); }
            public void flush() { }
            public void close() { }
        };
        // The handler is attached before the session starts so the registration request is logged
        // into the buffer. It is removed once the id is stored, since the logger is shared by the
        // whole JVM.
        okHttp.addHandler(capture);
        Session.start();
        Context context = RuntimeEnvironment.getApplication();
        SettingsProvider settings = new SettingsProvider(context);
        // The id is stored once the push server has accepted it.
        String token = Waits.until(() -> settings.getPushRegistrationId().isEmpty() ? null : settings.getPushRegistrationId());
        okHttp.removeHandler(capture);

        // Before any log-in the device id (the auth token) is still empty.
        JsonObject registration = StubControl.pushRegistrations().getAsJsonObject("");
        assertEquals(token, registration.get("push_token").getAsString());
        assertEquals("android", registration.get("platform").getAsString());
        // The release field must equal the app's versionName from the package manager.
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
                registration.get("release").getAsString());
        // The call goes over HTTPS and is logged by its request line only: the body with the token stays out.
        assertTrue(logged.toString().contains("POST https://localhost:18080/api/v1/device_info"));
        // The push token must not appear anywhere in the captured log.
        assertFalse(logged.toString().contains(token));
    }

    @Test
    public void orderStatePushOpensThatOrder()
    {
        Intent opened = deliver(new Intent().putExtra("type", "orderState")
                .putExtra("msg", "The car is waiting").putExtra("order_id", "1001"));

        assertEquals(OrderInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The order id from the push is passed on to OrderInfoActivity.
        assertEquals("1001", opened.getStringExtra("order_id"));
    }

    @Test
    public void referralCodePushOpensPromoCodeWithTheCode()
    {
        // The type is written "refferalCode"; the promo code is taken from the msg text, which
        // here gives "TAXI42".
        Intent opened = deliver(new Intent().putExtra("type", "refferalCode")
                .putExtra("msg", "Your promo code: TAXI42. Share it with friends!"));

        assertEquals(PromoCodeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("TAXI42", opened.getStringExtra(PromoCodeActivity.PROMO_CODE_EXTRA));
    }

    @Test
    public void pushWithoutTypeOpensLauncher()
    {
        // A push with no type opens the launcher.
        Intent opened = deliver(new Intent().putExtra("msg", "Welcome back"));

        assertEquals(ExistingOrdersActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** Delivers a push as the GCM service would; returns the last intent its notification opens. */
    private static Intent deliver(Intent push)
    {
        Context context = RuntimeEnvironment.getApplication();
        // The "from" extra names a sender, as a delivered push would.
        push.setClass(context, PushListenerService.class).putExtra("from", "sender");
        // Creates the service and sends the push as a start command with start id 1.
        Robolectric.buildService(PushListenerService.class, push).create().startCommand(0, 1);
        // Idling the main looper runs any work the service posted there, so the notification
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // A content PendingIntent may hold several saved intents; the last one is the activity
        // shown on top.
        Intent[] intents = shadowOf(shown.get(0).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }
}
