/*
 * Follows a committed order on its screen through the dispatcher's states and rating, a driver's
 * refusal, a second active order, panel dragging and crew-choice visibility, and covers the error
 * screen with its mail action. trackNewOrder restarts the session, checks that the home is the
 * order form, commits the form and opens the order screen for the first order id. move then
 * advances the order through StubControl and runs the main looper for one poll interval before
 * waiting for the title. orderForm and maps are package-visible. The session is ended after every
 * test.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.domain.OrderPart;
import ru.zenrenix.tmtaxicaller.domain.OrderedCrewInfo;
import ru.zenrenix.tmtaxicaller.gui.misc.ExpandablePanel;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.utils.GeoUtils;
import ru.zenrenix.tmtaxicaller.wrap.OfficeInfoCache;
import stubs.server.StubControl;

/** J10, J14 and J25: tracking an order through its states, rating it, and an API error on its screen. */
@RunWith(RobolectricTestRunner.class)
public class OrderTrackingTest
{
    /**
     * Id the first committed order must get; trackNewOrder asserts it and move and the feedback
     * check use it.
     */
    static final int FIRST_ORDER = 1001;

    @After
    public void forgetOptions()
    {
        Session.end();
    }

    /** The order form as the map screen hands it over, from Tverskaya Street, 1. */
    static NewOrderInfoActivity orderForm()
    {
        // The start address is passed to prepareData together with its point and marked as the
        // From address.
        Context context = RuntimeEnvironment.getApplication();
        ApiWrapper.GeoInfo from = new ApiWrapper.GeoInfo(context, "Tverskaya Street", "1", "Moscow", null, null,
                new GeoUtils.CommonGeoPoint(55.7573, 37.6129), false, GeoUtils.GeocoderType.Unknown);
        Intent intent = new Intent(context, NewOrderInfoActivity.class).putExtras(NewOrderInfoActivity
                .prepareData("Tverskaya Street, 1", from, NewOrderInfoActivity.StartingAddressType.From));
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // form is ready for handleCommitNewOrder.
        return Robolectric.buildActivity(NewOrderInfoActivity.class, intent).setup().get();
    }

    /** Without the map screen, home is the order form; the committed form opens the new order's screen. */
    private static OrderInfoActivity trackNewOrder()
    {
        // The returned intent is where the restart sends the client first.
        Intent home = Session.restart("{\"map_type\": 0, \"allow_choose_crew\": false, \"show_bonus_balance_hint\": false}");
        assertEquals(NewOrderInfoActivity.class.getName(), home.getComponent().getClassName());
        NewOrderInfoActivity form = orderForm();
        form.handleCommitNewOrder(null);
        Intent opened = Waits.started(form);
        // The order id travels as a string extra, so the int constant is converted before
        // comparing.
        assertEquals(String.valueOf(FIRST_ORDER), opened.getStringExtra("order_id"));
        return Robolectric.buildActivity(OrderInfoActivity.class, opened).setup().get();
    }

    /** The dispatcher moves the order; the screen's next poll (every 10 s) shows the state as its title. */
    private static void move(OrderInfoActivity screen, String state, int title)
    {
        StubControl.moveOrder(FIRST_ORDER, state);
        // Ten seconds of looper time let the screen's poll timer fire once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // getTitle returns a CharSequence, so it is turned into a String before comparing with the
        // state's text.
        Waits.until(() -> screen.getString(title).equals(String.valueOf(screen.getSupportActionBar().getTitle())));
    }

    @Test
    public void orderShowsEachStateWithTheCarAndIsRated()
    {
        OrderInfoActivity screen = trackNewOrder();
        move(screen, "crew_assigned", R.string.orderStateCrewAssigned);
        // The car number in the served order's crew_info must be what the crew group view shows.
        String car = StubControl.orders().get(0).getAsJsonObject().getAsJsonObject("crew_info").get("car_number").getAsString();
        TextView shown = (TextView) screen.getOrder().getCrewInfo().getGroupView().findViewById(R.id.carNumber);
        assertEquals(car, shown.getText().toString());
        assertTrue(screen.getOrder().getState().hasCrew());
        move(screen, "crew_at_place", R.string.orderStateCrewAtPlace);
        move(screen, "client_inside", R.string.orderStateClientInside);
        move(screen, "calc_completed", R.string.orderStateCalcCompleted);
        move(screen, "finished", R.string.orderStateFinished);
        // Polling ends with the finished state: only the poll already due follows it.
        int polls = StubControl.requests("get_order_state").size();
        // Thirty seconds would cover three more polls if polling went on; the test then demands
        // exactly one more get_order_state request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Waits.until(() -> StubControl.requests("get_order_state").size() > polls);
        // The pause gives any further poll time to arrive before the count is checked.
        Waits.pause(1000);
        assertEquals(polls + 1, StubControl.requests("get_order_state").size());

        FinishedOrderFragment finished = (FinishedOrderFragment) screen.getFragmentManager()
                .findFragmentByTag(FinishedOrderFragment.FINISHED_ORDER_FRAGMENT_TAG);
        // The positive smile must send a feed_back request with rating 5 and this order's id.
        finished.getView().findViewById(R.id.smilePlus).performClick();
        JsonObject feedBack = Waits.until(() -> StubControl.lastRequest("feed_back"));
        assertEquals(5, feedBack.getAsJsonObject("body").get("rating").getAsInt());
        assertEquals(FIRST_ORDER, feedBack.getAsJsonObject("body").get("order_id").getAsInt());
    }

    /** The map fragments the screen holds. */
    static long maps(Activity screen)
    {
        // Counts the MapFragment instances among the activity's fragments.
        return screen.getFragmentManager().getFragments().stream().filter(f -> f instanceof MapFragment).count();
    }

    @Test
    public void recreatedOrderScreenKeepsOneMap()
    {
        // With map_type 3, unlike the 0 used elsewhere, the screen must hold a map fragment, which
        // the wait confirms.
        Session.restart("{\"map_type\": 3, \"allow_choose_crew\": false, \"show_bonus_balance_hint\": false}");
        NewOrderInfoActivity form = orderForm();
        form.handleCommitNewOrder(null);
        ActivityController<OrderInfoActivity> screen = Robolectric.buildActivity(OrderInfoActivity.class, Waits.started(form)).setup();
        Waits.until(() -> maps(screen.get()) == 1);
        // Recreation restores fragments from saved state; after a pause for any late additions,
        // exactly one map may remain.
        OrderInfoActivity again = screen.recreate().get();
        Waits.pause(1000);
        assertEquals(1, maps(again));
    }

    @Test
    public void cancelledPanelDragEndsTheDrag() throws ReflectiveOperationException
    {
        OrderInfoActivity screen = trackNewOrder();
        View handle = screen.findViewById(R.id.panelHandle);
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; only the
        // action matters here.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0)); // a parent took it
        // The panel's private mMoving flag, read by reflection, must be false after the cancel.
        Field moving = ExpandablePanel.class.getDeclaredField("mMoving");
        moving.setAccessible(true);
        assertFalse((Boolean) moving.get(screen.findViewById(R.id.expandablePanel)));
    }

    @Test
    public void crewChoiceRowFollowsTheGroups()
    {
        // Waits until the screen has loaded its order, then takes its crew-choice part.
        OrderedCrewInfo choice = Waits.until(trackNewOrder()::getOrder).getOrderedCrewInfo();
        choice.setMode(OrderPart.Mode.Group); // as the order screen shows it
        choice.getCrewGroups().get(0).getRequirements().clear(); // Economy without wishes; Comfort and Minivan keep theirs
        assertTrue(choice.isVisible());
        // Removing groups 1 and 2 leaves only the first group, whose wishes were cleared above.
        choice.getCrewGroups().subList(1, 3).clear(); // Economy alone, without wishes: nothing to show
        assertFalse(choice.isVisible());
    }

    @Test
    public void driverRefusalReopensCrewSelection()
    {
        OrderInfoActivity screen = trackNewOrder();
        // After one poll with driver_refused the screen must start SelectCrewActivity with
        // is_driver_refused set.
        StubControl.moveOrder(FIRST_ORDER, "driver_refused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent select = Waits.started(screen);
        assertEquals(SelectCrewActivity.class.getName(), select.getComponent().getClassName());
        assertTrue(select.getBooleanExtra("is_driver_refused", false));
    }

    @Test
    public void homeListsTwoActiveOrders()
    {
        trackNewOrder();
        // A second active order, as made from another device: the form itself sends home while one is active.
        NewOrderInfoActivity form = orderForm();
        // The second order is created straight through ApiWrapper; the listener ignores every
        // callback, and the wait on StubControl.orders() confirms the creation instead.
        ApiWrapper.createNewOrder(form, form.getOrderFragment().getOrder(), new ApiWrapper.CreateOrderListener() {
            public void onResult(int orderId) { }
            public void onError() { }
            public void onCannotAssignCrewForPreliminaryOrder() { }
            public void onCrewUnavailable() { }
        });
        Waits.until(() -> StubControl.orders().size() == 2);

        // A fresh orders screen must list both active orders.
        ExistingOrdersActivity home = Robolectric.buildActivity(ExistingOrdersActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.ordersList);
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    @Test
    public void apiErrorOnOrderScreenMailsTheOffice()
    {
        Session.start();
        Session.logIn();
        Context context = RuntimeEnvironment.getApplication();
        // No order was committed in this session, so id 999 is not among the served orders; the
        // screen must then start ErrorActivity.
        OrderInfoActivity screen = Robolectric.buildActivity(OrderInfoActivity.class,
                new Intent(context, OrderInfoActivity.class).putExtra("order_id", "999")).setup().get();
        Intent error = Waits.started(screen);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        // Waits until the office cache gives its info, so the send button has the office's address
        // to mail to.
        Waits.until(() -> OfficeInfoCache.instance(context).get(false, (a, b, c, d, e, f, g) -> { }));
        ErrorActivity errorScreen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        errorScreen.findViewById(R.id.sendButton).performClick();
        Intent mail = Waits.started(errorScreen);
        // The mail intent must be ACTION_SEND with the office's address first among its
        // recipients.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@citytaxi.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void errorMailWithoutAMailAppSaysSo()
    {
        Session.start();
        Application app = RuntimeEnvironment.getApplication();
        // ShowError is given the application context, so the started intent is taken from the
        // application's shadow.
        ErrorActivity.ShowError(app, "error 999");
        Intent error = shadowOf(app).getNextStartedActivity();
        // With checkActivities(true) Robolectric fails to start activities that nothing resolves,
        // so no mail app is found and the screen must say so in a toast.
        shadowOf(app).checkActivities(true);
        ErrorActivity errorScreen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        errorScreen.findViewById(R.id.sendButton).performClick();
        Waits.until(() -> app.getString(R.string.errorNoEmailClientFound).equals(ShadowToast.getTextOfLatestToast()));
    }
}
