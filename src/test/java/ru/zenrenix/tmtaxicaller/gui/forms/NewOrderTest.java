/*
 * Covers placing, pricing, searching for, cancelling and recalling orders against the stub
 * servers. setUp starts a session and logs in, and settle ends it after each test. openForm builds
 * the order form and keeps it and its Order in fields that tomorrow, formFromTheatre and
 * placeOrder then drive. pick answers each address screen the form starts with a search and a tap,
 * and shown waits for a dialog fragment to have its dialog. The requests the app sent are checked
 * afterwards through StubControl, with body reading the last request's body.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.db.LocalDb;
import ru.zenrenix.tmtaxicaller.domain.Order;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ConfirmOrderRejectDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.ContextMenuDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SelectTimeDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.SimpleConfirmationDialog;
import ru.zenrenix.tmtaxicaller.gui.forms.dialogs.WarningDialog;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.HistoryProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;
import stubs.server.StubControl;

/** J5-J8, J11, J15: a new order from the map or the form, its cost, address search, cancel and history. */
@RunWith(RobolectricTestRunner.class)
public class NewOrderTest
{
    /**
     * Set only by openForm; every helper that uses mForm or mOrder needs openForm to have run
     * first.
     */
    private NewOrderInfoActivity mForm;
    private Order mOrder;

    @Before
    public void setUp()
    {
        Session.start();
        Session.logIn();
    }

    /** Lets the screens' last server answers arrive within this test, not in the next one. */
    @After
    public void settle()
    {
        Session.end();
    }

    /** Waits until the order screen shows the served order: no driver to call yet. */
    private static void showsOrder(OrderInfoActivity info)
    {
        // The button must be exactly INVISIBLE; any other visibility keeps the wait going until
        // its timeout.
        Waits.until(() -> info.findViewById(R.id.callButton).getVisibility() == View.INVISIBLE);
    }

    private void openForm(Intent intent)
    {
        mForm = Robolectric.buildActivity(NewOrderInfoActivity.class, intent).setup().get();
        // The order model is read after setup, once the form's fragment has created it.
        mOrder = mForm.getOrderFragment().getOrder();
    }

    /** Answers the address screen the caller started: searches, taps the match, returns it. */
    private static void pick(Activity caller, String text)
    {
        // The caller must already have started the address screen, otherwise this wait times out.
        Intent request = Waits.started(caller);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        ListView list = search(screen, text);
        tap(list, text);
        screen.findViewById(R.id.selectAddressButton).performClick();
        // The chosen address is handed back by hand, since the two activities were built
        // separately.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Types into the address screen's search field; returns its suggestion list. */
    private static ListView search(SelectAddressActivity screen, String text)
    {
        ((EditText) screen.findViewById(R.id.addressEdit)).setText(text);
        // Setting the text starts the search; the suggestions fill in asynchronously, so callers
        // wait on them through listed.
        return (ListView) screen.findViewById(R.id.suggestList);
    }

    /** Taps the suggestion whose text holds match, once it is listed. */
    private static void tap(ListView list, String match)
    {
        shadowOf(list).performItemClick(listed(list, match));
    }

    /** Waits until a suggestion whose text holds match is listed; returns its row. */
    private static int listed(ListView list, String match)
    {
        return Waits.until(() -> {
            // The adapter is null before the first answer; the loop then ends at once and null
            // keeps the wait going.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each row is a map whose title entry holds the shown text; String.valueOf turns a
                // missing title into the text null instead of throwing.
                if (String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("title")).contains(match)) {
                    return i;
                }
            }
            return null;
        });
    }

    private static <T extends DialogFragment> T shown(Activity activity, Class<T> type)
    {
        return Waits.until(() -> {
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                // A fragment that is added but has no Dialog yet is passed over, so the returned
                // dialog can be pressed at once.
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
        // 24 * 3600 * 1000 is 86,400,000 ms, which fits in an int; callers match the result as a
        // prefix of the order's source_time.
        return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000));
    }

    /** The order form with From found by the address search. */
    private void formFromTheatre()
    {
        openForm(null);
        mOrder.getFrom().getGroupHeader().performClick();
        // The From header starts an address screen, which pick answers with the theatre.
        pick(mForm, "Bolshoi Theatre");
    }

    /** A prior order from the theatre placed through the form; returns the order screen's intent. */
    private Intent placeOrder()
    {
        formFromTheatre();
        tomorrow();
        mForm.handleCommitNewOrder(null);
        // Committing starts the order screen, whose intent carries the new order's id.
        return Waits.started(mForm);
    }

    private static JsonObject body(String call)
    {
        return StubControl.lastRequest(call).getAsJsonObject("body");
    }

    @Test
    public void filledFormCreatesOrderAndOpensIt()
    {
        formFromTheatre();
        mOrder.getTo().getGroupHeader().performClick();
        pick(mForm, "Kursky Railway Station");

        mOrder.getStopOver().getCardView().performClick();
        StopOverEditor stops = shown(mForm, StopOverEditor.class);
        // The neutral button adds a stop by starting an address screen, which pick answers; the
        // positive button then saves the stops.
        press(stops, DialogAction.NEUTRAL);
        pick(mForm, "Red Square");
        press(stops, DialogAction.POSITIVE);

        String day = tomorrow();

        mOrder.getOrderedCrewInfo().getCardView().performClick();
        CrewInfoEditor crew = shown(mForm, CrewInfoEditor.class);
        // Tab 1 holds the crew wishes; each row view is a CompoundButton, so its check state is
        // set directly.
        crew.mTabHost.getChildAt(1).performClick();
        ListView wishes = (ListView) crew.getDialog().findViewById(R.id.crewProperties);
        for (int i = 0; i < wishes.getAdapter().getCount(); i++) {
            CompoundButton wish = (CompoundButton) wishes.getAdapter().getView(i, null, wishes);
            // Only air conditioning stays checked, which the request must carry as requirements
            // [3].
            wish.setChecked("Air conditioning".contentEquals(wish.getText()));
        }
        press(crew, DialogAction.POSITIVE);

        mForm.handleCommitNewOrder(null);
        Intent info = Waits.started(mForm);
        JsonObject order = body("create_order");
        double[] lats = {55.7601, 55.7539, 55.7580}; // from, stop, to
        for (int i = 0; i < 3; i++) {
            // The stop goes between From and To in the addresses array, so index 1 must be Red
            // Square's latitude.
            assertEquals(lats[i], order.getAsJsonArray("addresses").get(i).getAsJsonObject().get("lat").getAsDouble(), 1e-6);
        }
        assertFalse(order.get("source_time_is_now").getAsBoolean());
        assertTrue(order.get("source_time").getAsString().startsWith(day));
        assertEquals(2, order.get("crew_group").getAsInt());
        assertEquals("[3]", order.get("requirements").toString());

        // The stub numbers its first order 1001, which the order screen then polls for.
        assertEquals("1001", info.getStringExtra("order_id"));
        showsOrder(Robolectric.buildActivity(OrderInfoActivity.class, info).setup().get());
        assertEquals("1001", StubControl.lastRequest("get_order_state").getAsJsonObject("query").get("order_id").getAsString());
    }

    @Test
    public void crewEditorWithUnknownGroupSavesTheFirst()
    {
        openForm(null);
        mOrder.getOrderedCrewInfo().setCurrentGroupId(99); // a group the service no longer has
        mOrder.getOrderedCrewInfo().getCardView().performClick();
        press(shown(mForm, CrewInfoEditor.class), DialogAction.POSITIVE);
        // An unknown group falls back to the first group, id 1, when the editor is saved.
        assertEquals(1, (int) mOrder.getOrderedCrewInfo().getCurrentCrewGroupId());
    }

    @Test
    public void crewEditorSurvivesRecreation()
    {
        ActivityController<NewOrderInfoActivity> form = Robolectric.buildActivity(NewOrderInfoActivity.class).setup();
        form.get().getOrderFragment().getOrder().getOrderedCrewInfo().getCardView().performClick();
        shown(form.get(), CrewInfoEditor.class);
        // Recreating the activity restores the editor fragment, which must show its dialog again.
        shown(form.recreate().get(), CrewInfoEditor.class);
    }

    @Test
    public void mapPinAddressGoesToFormWithCostEstimate()
    {
        NewOrderMapActivity map = Robolectric.buildActivity(NewOrderMapActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the map listens after 1 s
        map.mMapFragment.setMyLocationPosition(new GeoUtils.CommonGeoPoint(55.7603, 37.6087), true);
        TextView address = (TextView) map.findViewById(R.id.fromAddressText);
        Waits.until(() -> { // the map's geocoding waits on delayed posts: the clock has to move
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return address.getText().toString().equals("Tverskaya Street, 7");
        });
        assertEquals(55.7603, body("get_addresses_in_radius").get("lat").getAsDouble(), 1e-6);

        map.handleCommitNewOrder(null);
        openForm(Waits.started(map));
        // The form's source adds the city in parentheses after the street, unlike the map's short
        // text.
        assertEquals("Tverskaya Street (Moscow), 7", mOrder.getFrom().getSource());
        assertEquals(55.7603, mOrder.getFrom().getLatitude(), 1e-6);

        // J7: From alone costs the tariff's minimum, 150 at the first group's factor 1.0
        TextView cost = (TextView) mForm.findViewById(R.id.costValue);
        assertEquals("150.00 RUB", Waits.until(() -> cost.getText().length() > 0 ? cost.getText().toString() : null));
        // The cost request goes out with the first crew group, whose factor 1.0 leaves the minimum
        // unchanged.
        assertEquals(1, body("calc_order_cost").get("crew_group").getAsInt());
    }

    @Test
    public void recreatedMapScreenKeepsOneMap()
    {
        ActivityController<NewOrderMapActivity> map = Robolectric.buildActivity(NewOrderMapActivity.class).setup();
        // The recreated screen must hold exactly one map, not the old one plus a new one.
        assertEquals(1, OrderTrackingTest.maps(map.recreate().get()));
    }

    @Test
    public void failedOrderAfterCrewChoiceShowsTheMapAgain() throws ReflectiveOperationException
    {
        NewOrderMapActivity map = Robolectric.buildActivity(NewOrderMapActivity.class).setup().get();
        Field order = NewOrderMapActivity.class.getDeclaredField("mOrder"); // one the server refuses: no From
        order.setAccessible(true);
        order.set(map, new Order(map));
        // Delivers a crew choice straight to the map as if the crew screen returned it; the order
        // this sends has no From, so the server refuses it.
        map.onActivityResult(13, Activity.RESULT_OK, new Intent().putExtra("crew_id", 0));
        Field visible = Activity.class.getDeclaredField("mVisibleFromClient"); // what setVisible sets
        visible.setAccessible(true);
        // The map is hidden while the order is sent and must become visible again once the refusal
        // arrives.
        assertFalse((Boolean) visible.get(map));
        // visible.get returns a Boolean, which Waits.until accepts: false keeps it waiting.
        Waits.until(() -> visible.get(map));
    }

    @Test
    public void addressSearchChoosesHouseOrOpensMap()
    {
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        screen.findViewById(R.id.selectOnMapButton).performClick();
        // The map button starts SelectFromMapActivity; the search below then runs on the same
        // screen.
        assertEquals(SelectFromMapActivity.class.getName(), Waits.started(screen).getComponent().getClassName());

        ListView list = search(screen, "Tverskaya");
        tap(list, "Tverskaya Street");
        Waits.until(() -> list.getAdapter().getCount() == 4); // the stub's houses of the street
        assertEquals("Tverskaya Street", StubControl.lastRequest("get_addresses_like").getAsJsonObject("query").get("street").getAsString());
        // Tapping a house finishes the screen with that house's source and coordinates as its
        // result.
        tap(list, "(Moscow), 7");
        Waits.until(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Tverskaya Street (Moscow), 7", result.getStringExtra("source"));
        assertEquals(37.6087, result.getDoubleExtra("longitude", 0), 1e-6);
    }

    @Test
    public void searchAfterOneNamingACityKeepsToTheSelectedCity()
    {
        // Session.serve changes the options the stub serves; this one limits address search to the
        // selected city.
        Session.serve("{\"filter_addresses_by_selected_city\": true}");
        Intent request = new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class);
        SelectAddressActivity screen = Robolectric.buildActivity(SelectAddressActivity.class, request).setup().get();
        ListView list = search(screen, "Tver Imperial");
        // The first query names Tver and finds its palace; the next search must still keep to
        // Moscow, the selected city.
        listed(list, "Imperial Palace");
        search(screen, "Railway Station");
        listed(list, "Kursky");
        assertEquals(2, list.getAdapter().getCount()); // Moscow's two stations, not Tver's
    }

    @Test
    public void mapPausedBeforeAnyCenterIsKnown()
    {
        // With the served map center at 0, 0, setting up and pausing the screen must complete
        // without an exception.
        Session.serve("{\"map_latitude\": 0, \"map_longitude\": 0}");
        Robolectric.buildActivity(NewOrderMapActivity.class).setup().pause();
    }

    @Test
    public void localStreetSearchKeepsMatchesBelowTheFirstRows() throws Exception
    {
        Session.serve("{\"geocoding_source\": 1}"); // the next start loads the local address base
        Context app = RuntimeEnvironment.getApplication();
        List<DbAndTMAddresses.AddressItem> streets =
                LocalDb.instance(app).getStreetsWithHeuristic(app, Arrays.asList("Arbat", "Novy"), 1);
        // Of the base's streets, only Novy Arbat Avenue holds both words, and exactly one match is
        // expected.
        assertEquals(1, streets.size());
        assertEquals("Novy Arbat Avenue", streets.get(0).getName());
    }

    @Test
    public void rejectFromOrderScreenCancelsAndGoesHome()
    {
        OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, placeOrder()).setup().get();
        showsOrder(info);
        info.findViewById(R.id.rejectButton).performClick();
        press(shown(info, ConfirmOrderRejectDialog.class), DialogInterface.BUTTON_POSITIVE);

        Intent home = Waits.started(info);
        assertEquals(1001, body("cancel_order").get("order_id").getAsInt());
        // The stub records the cancelled order's state as aborted.
        assertEquals("aborted", StubControl.orders().get(0).getAsJsonObject().get("state").getAsString());
        assertEquals(ExistingOrdersActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void historyReordersFromOrToAndDeletes()
    {
        placeOrder();
        // Moving the order to finished is what puts it into the history list.
        StubControl.moveOrder(1001, "finished");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());

        // Each starting type opens a form with the history address in that slot, From for From and
        // To for the other type, with the other slot left empty.
        for (NewOrderInfoActivity.StartingAddressType type : NewOrderInfoActivity.StartingAddressType.values()) {
            shadowOf(list).performItemClick(0);
            // clickOnItem takes the enum's ordinal as the row index, so the menu's rows must
            // follow the order of StartingAddressType.
            shadowOf((AlertDialog) shown(history, ContextMenuDialog.class).getDialog()).clickOnItem(type.ordinal());
            openForm(Waits.started(history));
            boolean from = type == NewOrderInfoActivity.StartingAddressType.From;
            assertEquals("Bolshoi Theatre (Moscow)", (from ? mOrder.getFrom() : mOrder.getTo()).getSource());
            assertTrue((from ? mOrder.getTo() : mOrder.getFrom()).isEmpty());
        }

        // The row's imageView1 deletes the entry; the list read again from the screen must then be
        // empty.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1).performClick();
        assertEquals(0, ((ListView) history.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void historyRanksByUsesPerDayOfAge() throws Exception
    {
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
        long now = System.currentTimeMillis();
        JSONArray saved = new JSONArray() // 3 uses, the last yesterday: 1.5 a day; 5 uses, two days ago: 1.67
                .put(new JSONObject().put("value", "Kursky Railway Station").put("count", 3)
                        .put("last_date", day.format(new Date(now - 24L * 3600 * 1000))))
                .put(new JSONObject().put("value", "Red Square").put("count", 5)
                        .put("last_date", day.format(new Date(now - 48L * 3600 * 1000))));
        Context app = RuntimeEnvironment.getApplication();
        new SettingsProvider(app).setHistory(saved);
        // The higher rate of uses per day wins, so Red Square ranks first although the station was
        // used more recently.
        assertEquals("Red Square", new HistoryProvider(app).getItems().get(0).getValue());
    }

    @Test
    public void emptyFromIsRefusedAndBackAsksAfterChanges()
    {
        openForm(null);
        // The check_auth count is taken first so the refused commit can be shown to send no auth
        // check.
        int checks = StubControl.requests("check_auth").size();
        mForm.handleCommitNewOrder(null);
        WarningDialog warning = shown(mForm, WarningDialog.class);
        assertTrue(shadowOf((AlertDialog) warning.getDialog()).getMessage().toString()
                .contains(mForm.getString(R.string.fromAddressTitle)));
        assertEquals(checks, StubControl.requests("check_auth").size());
        press(warning, DialogInterface.BUTTON_POSITIVE);

        // Changing the time marks the form as changed, so Back now asks before leaving.
        tomorrow();
        mForm.onBackPressed();
        SimpleConfirmationDialog ask = shown(mForm, SimpleConfirmationDialog.class);
        // The form stays open until the question is answered, and the positive answer closes it.
        assertFalse(mForm.isFinishing());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mForm.isFinishing());
    }
}
