package ru.zenrenix.tmtaxicaller;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.Set;

import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.forms.ExistingOrdersActivity;
import ru.zenrenix.tmtaxicaller.gui.forms.StartUpTest;
import ru.zenrenix.tmtaxicaller.wrap.CrewCache;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.OrdersLoader;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** Test set-up through the app's own classes: the first start, and a client logged in by SMS code. */
public final class Session
{
    public static final String NAME = "Anna";
    public static final String PHONE = "+79001234567";

    private Session() { }

    /** Resets the stubs, starts the app, takes the first city and service; returns the home route. */
    public static Intent start()
    {
        StubControl.reset();
        // The stubs are reset before the new process, so the fresh start sees the reset server.
        newProcess();
        return StartUpTest.startAndChoose(0);
    }

    /**
     * Robolectric keeps the app's statics from test to test; a new process has no options, SMS time, orders
     * (the stub numbers them from 1001 again after a reset), order loader, crew cache or local address base,
     * and no local-broadcast receivers of screens left open by earlier tests.
     */
    public static void newProcess()
    {
        try {
            // Each field is static; set(null, null) clears it, and a renamed field throws and
            // fails the test.
            for (Field field : new Field[] {Customization.class.getDeclaredField("mInstance"),
                    Customization.class.getDeclaredField("mProgramKey"),
                    ApiWrapper.class.getDeclaredField("mLastSmsRequestTime"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance"),
                    OrdersLoader.class.getDeclaredField("mInstance"),
                    CrewCache.class.getDeclaredField("mInstance"),
                    LocalDb.class.getDeclaredField("mInstance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            OrderList.clear();
            // The set is cleared in place rather than replaced.
            Field finished = Order.class.getDeclaredField("finishedIds");
            finished.setAccessible(true);
            ((Set<?>) finished.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A logged-in client's next start with these served options; returns the home route. */
    public static Intent restart(String options)
    {
        // Login state kept in settings survives the newProcess inside serve.
        start();
        logIn();
        return serve(options);
    }

    /** The next start, of whoever is logged in now, with these served options; returns the home route. */
    public static Intent serve(String options)
    {
        // The options are changed before the new process, so the fresh start loads them.
        StubControl.changeData("options.json", JsonParser.parseString(options).getAsJsonObject());
        newProcess();
        return Waits.started(Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get());
    }

    /** Ends a test: lets the server answers still on their way arrive here, not in the next test; then newProcess. */
    public static void end()
    {
        // This repeats until the request count stays the same over one pause. The first pass
        // always waits, since seen starts at -1.
        for (int seen = -1; seen != StubControl.requests("").size(); ) {
            seen = StubControl.requests("").size();
            Waits.pause(1000);
        }
        newProcess();
    }

    /** Logs the client in with the code the stub issued, as ConfirmAuthActivity does. */
    public static String logIn()
    {
        Context context = RuntimeEnvironment.getApplication();
        final SettingsProvider settings = new SettingsProvider(context);
        settings.setUserName(NAME);
        settings.setPhoneNumber(PHONE);
        ApiWrapper.startAuth(context, null);
        // The stub throws IllegalStateException until it has issued the code, so polling
        // continues.
        String code = Waits.until(() -> {
            try {
                return StubControl.smsCode(PHONE);
            } catch (IllegalStateException notYetSent) {
                return null;
            }
        });
        ApiWrapper.finishAuth(context, code, null);
        // An empty token means authorisation has not finished yet.
        return Waits.until(() -> settings.getAuthToken().isEmpty() ? null : settings.getAuthToken());
    }
}
