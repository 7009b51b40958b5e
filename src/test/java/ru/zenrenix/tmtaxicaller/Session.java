package ru.zenrenix.tmtaxicaller;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.gui.forms.StartUpTest;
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
        return StartUpTest.startAndChoose(0);
    }

    /** Logs the client in with the code the stub issued, as ConfirmAuthActivity does. */
    public static String logIn()
    {
        Context context = RuntimeEnvironment.getApplication();
        final SettingsProvider settings = new SettingsProvider(context);
        settings.setUserName(NAME);
        settings.setPhoneNumber(PHONE);
        ApiWrapper.startAuth(context, null);
        String code = Waits.until(() -> {
            try {
                return StubControl.smsCode(PHONE);
            } catch (IllegalStateException notYetSent) {
                return null;
            }
        });
        ApiWrapper.finishAuth(context, code, null);
        return Waits.until(() -> settings.getAuthToken().isEmpty() ? null : settings.getAuthToken());
    }
}
