package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import stubs.server.StubControl;

/** Start-up branches: the served options say the service is off, or this version is too old. */
@RunWith(RobolectricTestRunner.class)
public class StartUpBranchesTest
{
    /** A later start in a new process, with one served option changed after the first start. */
    private ExistingOrdersActivity restartWith(String option, int value)
    {
        // The first start runs on unchanged data; the change applies only to later starts.
        Session.start();
        JsonObject fields = new JsonObject();
        fields.addProperty(option, value);
        StubControl.changeData("options.json", fields);
        // A new process makes the activity below a later start, not the first.
        forgetOptions();
        return Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
    }

    @After
    public void forgetOptions()
    {
        Session.newProcess();
    }

    /** Waits for the closing message, checks its text, confirms it and checks the app closes. */
    private static void closesWithMessage(ExistingOrdersActivity home, int message)
    {
        // Yields null, and so keeps waiting, until an AlertDialog is the latest dialog.
        AlertDialog dialog = Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(home.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ExitActivity.class.getName(), Waits.started(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void disabledServiceClosesTheApp()
    {
        closesWithMessage(restartWith("work_status", 1), R.string.serviceDisabledMessage);
    }

    @Test
    public void unknownServiceStatusClosesTheApp()
    {
        // An unrecognised status gets the same message as a disabled service.
        closesWithMessage(restartWith("work_status", 5), R.string.serviceDisabledMessage);
    }

    @Test
    public void deprecatedVersionClosesTheApp()
    {
        // A minimum above this build's version, so the app counts as too old.
        closesWithMessage(restartWith("min_android_version", 906), R.string.deprecatedVersionMessage);
    }
}
