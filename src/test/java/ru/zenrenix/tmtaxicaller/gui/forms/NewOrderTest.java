package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.domain.OrderList;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ContextMenuDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import stubs.server.StubControl;

/** J5-J8, J11, J15: a new order from the map or the form, its cost, address search, cancel and history. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest
{
    private NewOrderInfoActivity mForm;
    private Order mOrder;

    @Before
    public void setUp()
    {
        OrderList.clear(); // orders of earlier tests share the stub's ids
        Session.start();
        Session.logIn();
    }

    private void openForm(Intent intent)
    {
        mForm = Robolectric.buildActivity(NewOrderInfoActivity.class, intent).setup().get();
        mOrder = mForm.getOrderFragment().getOrder();
    }

    /** Answers the address screen the caller started: searches the text, taps the match, returns it. */
    private static void pick(Activity caller, String text, String match)
    {
        Intent request = Waits.started(caller);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        ListView list = search(screen, text);
        shadowOf(list).performItemClick(Waits.until(() -> row(list, match)));
        if (!screen.isFinishing()) {
            screen.findViewById(R.id.selectAddressButton).performClick();
        }
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static ListView search(SelectAddressActivity screen, String text)
    {
        ((EditText) screen.findViewById(R.id.addressEdit)).setText(text);
        return (ListView) screen.findViewById(R.id.suggestList);
    }

    /** The row of the suggestion list whose text holds match, or null. */
    private static Integer row(ListView list, String match)
    {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("title")).contains(match)) {
                return i;
            }
        }
        return null;
    }

    private <T extends DialogFragment> T shown(Activity activity, Class<T> type)
    {
        return Waits.until(() -> {
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null) {
                    return type.cast(fragment);
                }
            }
            return null;
        });
    }

    private static void press(DialogFragment dialog, int button)
    {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's handler runs from a message
    }

    private static void press(DialogFragment dialog, DialogAction action)
    {
        ((MaterialDialog) dialog.getDialog()).getActionButton(action).performClick();
    }

    /** Sets the order time to tomorrow through SelectTimeDialog; returns that day as yyyyMMdd. */
    private String tomorrow()
    {
        mOrder.getTime().getCardView().performClick();
        SelectTimeDialog time = shown(mForm, SelectTimeDialog.class);
        ((Spinner) time.getDialog().findViewById(R.id.selectTimeDay)).setSelection(1);
        press(time, DialogInterface.BUTTON_POSITIVE);
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyyMMdd").format(day.getTime());
    }

    /** Commits the form; returns the order screen it opens. */
    private Intent commit()
    {
        mForm.handleCommitNewOrder(null);
        return Waits.started(mForm);
    }

    /** A prior order from the Bolshoi Theatre placed through the form; returns the order screen's intent. */
    private Intent placeOrder()
    {
        openForm(null);
        mOrder.getFrom().getGroupHeader().performClick();
        pick(mForm, "Bolshoi", "Bolshoi Theatre");
        tomorrow();
        return commit();
    }

    /** Runs the main looper with its clock moving, for the screens' delayed posts. */
    private static <T> T ticking(Callable<T> condition)
    {
        return Waits.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private static JsonObject body(String call)
    {
        return StubControl.lastRequest(call).getAsJsonObject("body");
    }

    @Test
    public void filledFormCreatesOrderAndOpensIt()
    {
        openForm(null);
        mOrder.getFrom().getGroupHeader().performClick();
        pick(mForm, "Bolshoi", "Bolshoi Theatre");
        mOrder.getTo().getGroupHeader().performClick();
        pick(mForm, "Kursky", "Kursky Railway Station");

        mOrder.getStopOver().getCardView().performClick();
        StopOverEditor stops = shown(mForm, StopOverEditor.class);
        press(stops, DialogAction.NEUTRAL);
        pick(mForm, "Red Square", "Red Square");
        press(stops, DialogAction.POSITIVE);

        String day = tomorrow();

        mOrder.getOrderedCrewInfo().getCardView().performClick();
        CrewInfoEditor crew = shown(mForm, CrewInfoEditor.class);
        crew.mTabHost.getChildAt(1).performClick();
        ListView requirements = (ListView) crew.getDialog().findViewById(R.id.crewProperties);
        for (int i = 0; i < requirements.getAdapter().getCount(); i++) {
            CompoundButton requirement = (CompoundButton) requirements.getAdapter().getView(i, null, requirements);
            requirement.setChecked("Air conditioning".contentEquals(requirement.getText()));
        }
        press(crew, DialogAction.POSITIVE);

        Intent info = commit();
        JsonObject order = body("create_order");
        JsonArray addresses = order.getAsJsonArray("addresses");
        assertEquals(55.7601, addresses.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
        assertEquals(55.7539, addresses.get(1).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
        assertEquals(55.7580, addresses.get(2).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
        assertFalse(order.get("source_time_is_now").getAsBoolean());
        assertTrue(order.get("source_time").getAsString().startsWith(day));
        assertEquals(2, order.get("crew_group").getAsInt());
        assertEquals("[3]", order.get("requirements").toString());

        assertEquals(OrderInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("1001", info.getStringExtra("order_id"));
        assertEquals(1, StubControl.orders().size());
        Robolectric.buildActivity(OrderInfoActivity.class, info).setup();
        Waits.until(() -> StubControl.lastRequest("get_order_state") != null);
        assertTrue(StubControl.lastRequest("get_order_state").toString().contains("1001"));
    }

    @Test
    public void mapPinAddressGoesToFormWithCostEstimate()
    {
        NewOrderMapActivity map = Robolectric.buildActivity(NewOrderMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(55.7603, 37.6087), true);
        TextView address = (TextView) map.findViewById(R.id.fromAddressText);
        ticking(() -> address.getText().toString().contains("Tverskaya Street"));
        assertEquals(55.7603, body("get_addresses_in_radius").get("lat").getAsDouble(), 1e-6);

        map.handleCommitNewOrder(null);
        Intent form = Waits.started(map);
        assertEquals(NewOrderInfoActivity.class.getName(), form.getComponent().getClassName());
        openForm(form);
        assertEquals("Tverskaya Street (Moscow), 7", mOrder.getFrom().getSource());
        assertEquals(55.7603, mOrder.getFrom().getLatitude(), 1e-6);

        // J7: From alone costs the tariff's minimum, 150 at the first group's factor 1.0
        TextView cost = (TextView) mForm.findViewById(R.id.costValue);
        assertEquals("150.00 RUB", Waits.until(() -> cost.getText().length() > 0 ? cost.getText().toString() : null));
        assertEquals(1, body("calc_order_cost").get("crew_group").getAsInt());
    }

    @Test
    public void addressSearchChoosesHouseOrOpensMap()
    {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        screen.findViewById(R.id.selectOnMapButton).performClick();
        assertEquals(SelectFromMapActivity.class.getName(), Waits.started(screen).getComponent().getClassName());

        ListView list = search(screen, "Tverskaya");
        shadowOf(list).performItemClick(Waits.until(() -> row(list, "Tverskaya Street")));
        assertTrue(StubControl.lastRequest("get_addresses_like").toString().contains("Tverskaya"));
        Waits.until(() -> list.getAdapter().getCount() == 4);
        shadowOf(list).performItemClick(row(list, "7"));
        Waits.until(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Tverskaya Street (Moscow), 7", result.getStringExtra("source"));
        assertEquals(37.6087, result.getDoubleExtra("longitude", 0), 1e-6);
    }

    @Test
    public void rejectFromOrderScreenCancelsAndGoesHome()
    {
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, placeOrder()).setup().get();
        Waits.until(() -> OrderList.get("1001") != null); // the order screen has the served order
        info.findViewById(R.id.rejectButton).performClick();
        press(shown(info, ConfirmOrderRejectDialog.class), DialogInterface.BUTTON_POSITIVE);

        Intent home = Waits.started(info);
        assertEquals(1001, body("cancel_order").get("order_id").getAsInt());
        assertEquals("aborted", StubControl.orders().get(0).getAsJsonObject().get("state").getAsString());
        assertEquals(ExistingOrdersActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void historyReordersFromOrToAndDeletes()
    {
        placeOrder();
        StubControl.moveOrder(1001, "finished");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        for (NewOrderInfoActivity.StartingAddressType type : NewOrderInfoActivity.StartingAddressType.values()) {
            shadowOf(list).performItemClick(0);
            shadowOf((AlertDialog) shown(history, ContextMenuDialog.class).getDialog()).clickOnItem(type.ordinal());
            openForm(Waits.started(history));
            String source = (type == NewOrderInfoActivity.StartingAddressType.From ? mOrder.getFrom() : mOrder.getTo()).getSource();
            assertTrue(source.contains("Bolshoi Theatre"));
        }

        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).performClick();
        assertEquals(0, ((ListView) history.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void emptyFromIsRefusedAndBackAsksAfterChanges()
    {
        openForm(null);
        int checks = StubControl.requests("check_auth").size();
        mForm.handleCommitNewOrder(null);
        WarningDialog warning = shown(mForm, WarningDialog.class);
        assertTrue(shadowOf((AlertDialog) warning.getDialog()).getMessage().toString()
                .contains(mForm.getString(R.string.fromAddressTitle)));
        assertEquals(checks, StubControl.requests("check_auth").size());
        press(warning, DialogInterface.BUTTON_POSITIVE);

        tomorrow();
        mForm.onBackPressed();
        SimpleConfirmationDialog ask = shown(mForm, SimpleConfirmationDialog.class);
        assertFalse(mForm.isFinishing());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mForm.isFinishing());
    }
}
