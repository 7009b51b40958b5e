/*
 * Drives the side menu's items from a freshly started home screen and follows each one to the
 * screen it opens. home runs Session.start and builds whatever activity its intent names.
 * fromDrawer clicks a drawer entry and returns the intent started next, which shown or answerList
 * then build and wait on, handing list choices back through receiveResult. The x-tm-key header of
 * the stub's recorded get_options request shows which city and service the app is using.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import stubs.server.StubControl;

/** J2, J16-J19 and J24: the side menu's city/service choice, info screens and closing the app. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest
{
    /** The home screen after a first start with the first city and service. */
    private static Activity home()
    {
        Intent route = Session.start();
        return Robolectric.buildActivity(routeClass(route), route).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> routeClass(Intent intent)
    {
        try {
            // The cast is unchecked, so nothing confirms here that the class is an Activity.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test, so callers need not declare the
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** Taps the side-menu item with the given title; returns the screen it starts. */
    private static Intent fromDrawer(Activity screen, int title)
    {
        ShadowActivity shadow = shadowOf(screen);
        // Drains the intents already started, such as those from the screen's own setup, so
        // Waits.started below returns the one the menu tap starts.
        while (shadow.getNextStartedActivity() != null) { }
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) screen.getFragmentManager()
                .findFragmentById(R.id.navigationDrawer);
        // mMenuViews maps each item's title string id to its view, which is clicked as a user tap
        // would be.
        drawer.mMenuViews.get(title).performClick();
        return Waits.started(screen);
    }

    /** Opens the item's screen and waits until the view shows a text. */
    private static String shown(int title, int viewId)
    {
        Intent intent = fromDrawer(home(), title);
        Activity screen = Robolectric.buildActivity(routeClass(intent), intent).setup().get();
        final TextView view = (TextView) screen.findViewById(viewId);
        // The text comes from a server answer, so null is returned until it is non-empty, which
        // keeps Waits.until looping.
        return Waits.until(() -> view.getText().length() > 0 ? view.getText().toString() : null);
    }

    /** Answers a city or service list (requests 9/10) started by caller with the given row. */
    private static void answerList(Activity caller, Intent list, int row)
    {
        ListActivity screen = Robolectric.buildActivity(ListActivity.class, list).setup().get();
        final ListView rows = (ListView) screen.findViewById(R.id.listView);
        // Rows arrive asynchronously; waiting until the count exceeds row keeps the click within
        // the list.
        Waits.until(() -> rows.getAdapter().getCount() > row);
        shadowOf(rows).performItemClick(row);
        // The list's result is handed to the caller by hand, as the two activities were built
        // separately.
        shadowOf(caller).receiveResult(list, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void drawerCityAndServiceChoiceChangesTheKey()
    {
        Activity screen = home();
        // Before any choice the app uses the first city and service, whose key reaches the stub as
        // citytaxi-msk.
        assertEquals("citytaxi-msk", StubControl.lastRequest("get_options")
                .getAsJsonObject("headers").get("x-tm-key").getAsString());
        // Picks the second city; the caller then starts the service list, whose second row is
        // answered on the next line.
        answerList(screen, fromDrawer(screen, R.string.menuSelectCity), 1);
        answerList(screen, Waits.started(screen), 1);
        // After both choices the home screen starts ExistingOrdersActivity, which reloads the
        // options under the new key.
        Intent again = Waits.started(screen);
        assertEquals(ExistingOrdersActivity.class.getName(), again.getComponent().getClassName());
        ExistingOrdersActivity reload = Robolectric.buildActivity(ExistingOrdersActivity.class, again).setup().get();
        // Waiting for the reload screen to start its next screen makes sure its get_options
        // request is recorded before the key is read.
        Waits.started(reload);
        assertEquals("volga-tver", StubControl.lastRequest("get_options")
                .getAsJsonObject("headers").get("x-tm-key").getAsString());
    }

    @Test
    public void listRestoredWithoutItsListCloses() throws ReflectiveOperationException
    {
        Intent list = fromDrawer(home(), R.string.menuSelectCity);
        // The field is static, hence get(null); once cleared, the list screen has no list for its
        // intent and must finish during setup.
        Field lists = ListActivity.class.getDeclaredField("mLists"); // a restored process has none
        lists.setAccessible(true);
        ((SparseArray<?>) lists.get(null)).clear();
        assertTrue(Robolectric.buildActivity(ListActivity.class, list).setup().get().isFinishing());
    }

    @Test
    public void newsShowServedNews()
    {
        Intent intent = fromDrawer(home(), R.string.menuViewNews);
        Activity screen = Robolectric.buildActivity(routeClass(intent), intent).setup().get();
        final ListView news = (ListView) screen.findViewById(R.id.newsListView);
        // The adapter is set only once the news answer arrives, so it is null-checked before the
        // count; the stub serves three items.
        Waits.until(() -> news.getAdapter() != null && news.getAdapter().getCount() == 3);
        TextView header = (TextView) news.getAdapter().getView(0, null, news).findViewById(R.id.headerText);
        assertEquals("Card payments", header.getText().toString());
    }

    @Test
    public void balanceShowsServedBonus()
    {
        Activity screen = home();
        // Logging in after the home screen is built, so the balance screen opened next finds a
        // session.
        Session.logIn();
        Intent intent = fromDrawer(screen, R.string.menuViewBalance);
        Activity balance = Robolectric.buildActivity(routeClass(intent), intent).setup().get();
        final TextView bonus = (TextView) balance.findViewById(R.id.bonusAvailableValue);
        assertEquals("150.00", Waits.until(() -> bonus.getText().length() > 0 ? bonus.getText().toString() : null));
    }

    @Test
    public void ratesShowServedTariffs()
    {
        assertTrue(shown(R.string.menuViewRates, R.id.ratesInfo).startsWith("Economy: 99 RUB boarding"));
    }

    @Test
    public void officeInfoShowsServedOffice()
    {
        assertEquals("+74951234567", shown(R.string.menuAboutOffice, R.id.phoneText));
    }

    @Test
    public void closeFromDrawerFinishesTheApp()
    {
        Activity screen = home();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) screen.getFragmentManager()
                .findFragmentById(R.id.navigationDrawer);
        drawer.mMenuViews.get(R.string.closeApplication).performClick();
        // The close question is a plain AlertDialog, not a fragment, so the latest shown dialog is
        // polled until it is one.
        AlertDialog confirm = Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent exit = Waits.started(screen);
        assertTrue(screen.isFinishing());
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The exit screen is started with FLAG_ACTIVITY_CLEAR_TASK so no earlier screen stays
        // beneath it, and it must finish as soon as it is created.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }
}
