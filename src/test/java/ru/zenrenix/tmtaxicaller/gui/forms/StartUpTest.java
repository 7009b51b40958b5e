/*
 * Covers the first start of the app. Before each test, setUp resets the stub server and begins a
 * new process session. startAndChoose launches ExistingOrdersActivity, and while the next started
 * activity is ListActivity, it opens that list, clicks the given row and hands the list's result
 * back to the launcher. The loop ends when the launcher routes anywhere other than a list. The
 * test then checks that route and the key header sent with get_options.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import stubs.server.StubControl;

/** J1 and J2: the first start asks for the city and service, loads its systems and routes home. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    @Before
    public void setUp()
    {
        StubControl.reset();
        Session.newProcess();
    }

    /** Starts the launcher and answers each city/service list with the given row; returns the home route. */
    public static Intent startAndChoose(int row)
    {
        ExistingOrdersActivity home = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        Intent next = Waits.started(home);
        // Loops once for each list the launcher asks for, so the count of lists does not need to
        // be known here.
        while (next.getComponent().getClassName().equals(ListActivity.class.getName())) {
            ListActivity list = Robolectric.buildActivity(ListActivity.class, next).setup().get();
            final ListView rows = (ListView) list.findViewById(R.id.listView);
            // Rows load asynchronously; a count above row guarantees the clicked row exists.
            Waits.until(() -> rows.getAdapter().getCount() > row);
            shadowOf(rows).performItemClick(row);
            ShadowActivity result = shadowOf(list);
            // Robolectric does not deliver the result between these activities, so the launcher
            // receives it by hand.
            shadowOf(home).receiveResult(next, result.getResultCode(), result.getResultIntent());
            next = Waits.started(home);
        }
        return next;
    }

    @Test
    public void firstStartChoosesServiceAndRoutesToNewOrder()
    {
        Intent next = startAndChoose(1);
        assertEquals(NewOrderMapActivity.class.getName(), next.getComponent().getClassName());
        JsonObject options = StubControl.lastRequest("get_options");
        // The x-tm-key header of the options request carries "volga-tver", the value chosen at row
        // 1.
        assertEquals("volga-tver", options.getAsJsonObject("headers").get("x-tm-key").getAsString());
    }
}
