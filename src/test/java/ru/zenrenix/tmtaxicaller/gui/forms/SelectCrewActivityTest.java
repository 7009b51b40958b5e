/*
 * Drives the crew-choice step of a new order against the stub server. crewScreen restarts the
 * session with crew choice allowed, commits an order form and opens the SelectCrewActivity that
 * the commit started. It then waits until both the list tab and the OSM map's marker table match
 * the crews the stub returned for get_optimal_crews. view taps a list row and returns the
 * ConfirmCrewActivity intent. orderedCrew reads crew_id from the last create_order body the stub
 * recorded, so the tests check what the server was asked to do. The final test maps every map_type
 * value to the fragment class that TaxiCallerActivity.createMapFragment builds.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.Session;
import ru.zenrenix.tmtaxicaller.Waits;
import ru.zenrenix.tmtaxicaller.domain.CrewInfo;
import ru.zenrenix.tmtaxicaller.map.MapFragment;
import ru.zenrenix.tmtaxicaller.map._2gis.Osm2GisMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.CustomSourcedOsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.osm.OsmMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexMapFragment;
import ru.zenrenix.tmtaxicaller.map.yandex.OsmYandexPeopleMapFragment;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import stubs.server.StubControl;

/** J9: choosing a crew for a new order from the list and map tabs, and the map fragment of each map type. */
@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest
{
    @After
    public void forgetOptions()
    {
        // Ends the session after each test so the options passed to Session.restart do not carry
        // into the next test.
        Session.end();
    }

    /**
     * Reads a private field from the class that declares it. getDeclaredField does not search
     * superclasses, so callers pass the declaring class, such as OsmMapFragment.class or
     * TaxiCallerActivity.class, rather than owner.getClass().
     */
    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Commits a new order with crew choice on; returns the crew screen once it shows the crews in both tabs. */
    private static SelectCrewActivity crewScreen() throws ReflectiveOperationException
    {
        // With allow_choose_crew on, committing the order routes to SelectCrewActivity, as the
        // class-name assertion below checks.
        Session.restart("{\"allow_choose_crew\": true, \"show_bonus_balance_hint\": false}");
        NewOrderInfoActivity form = OrderTrackingTest.orderForm();
        form.handleCommitNewOrder(null);
        // Waits.started yields the intent the form started after the commit, which becomes the
        // input for building the crew screen.
        Intent select = Waits.started(form);
        assertEquals(SelectCrewActivity.class.getName(), select.getComponent().getClassName());
        SelectCrewActivity screen = Robolectric.buildActivity(SelectCrewActivity.class, select).setup().get();

        // The crews the stub actually replied with set the expectation. Their ids go into a
        // TreeSet so the comparison with marker keys ignores order.
        JsonArray served = StubControl.lastRequest("get_optimal_crews").getAsJsonObject("reply")
                .getAsJsonObject("data").getAsJsonArray("crews_info");
        TreeSet<Integer> ids = new TreeSet<>();
        served.forEach(crew -> ids.add(crew.getAsJsonObject().get("crew_id").getAsInt()));
        // The crews arrive asynchronously, so the adapter and marker checks run only after the
        // screen holds as many crews as were served.
        Waits.until(() -> screen.getCrews().size() == served.size());
        RecyclerView list = (RecyclerView) screen.mPagerAdapter.getCrewsListFragment().getView()
                .findViewById(R.id.driversRecyclerView);
        assertEquals(served.size(), list.getAdapter().getItemCount());
        // mMarkers is keyed by crew id: its key set must equal the served ids, so every served
        // crew has exactly one map marker.
        Map<?, ?> markers = (Map<?, ?>) field(screen.mPagerAdapter.getMapFragment(), OsmMapFragment.class, "mMarkers");
        assertEquals(ids, new TreeSet<>(markers.keySet()));
        return screen;
    }

    /** Taps the crew's row in the list tab; returns the confirm screen it opens. */
    private static Intent view(SelectCrewActivity screen, int row)
    {
        // The list ignores taps within a second of the last one, counted from the clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = (RecyclerView) screen.mPagerAdapter.getCrewsListFragment().getView()
                .findViewById(R.id.driversRecyclerView);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent confirm = Waits.started(screen);
        assertEquals(ConfirmCrewActivity.class.getName(), confirm.getComponent().getClassName());
        return confirm;
    }

    /**
     * Waits until a create_order request is recorded. It returns that request's crew_id; the
     * auto-select test expects 0 here.
     */
    private static int orderedCrew()
    {
        return Waits.until(() -> StubControl.lastRequest("create_order")).getAsJsonObject("body").get("crew_id").getAsInt();
    }

    @Test
    public void confirmedCrewIsOrdered() throws Exception
    {
        SelectCrewActivity screen = crewScreen();
        // Row 1 is used, so the stub must serve at least two crews. The crew is read before the
        // tap so the ordered id can be compared with it.
        CrewInfo picked = screen.getCrews().get(1);
        ConfirmCrewActivity confirm = Robolectric.buildActivity(ConfirmCrewActivity.class, view(screen, 1)).setup().get();
        confirm.handleConfirmCrew(null);
        assertEquals(OrderInfoActivity.class.getName(), Waits.started(confirm).getComponent().getClassName());
        // The created order carries the id of the crew shown at row 1 and confirmed on the next
        // screen.
        assertEquals(picked.getId(), orderedCrew());
    }

    @Test
    public void autoAfterBackFromViewedCrewOrdersAnyCrew() throws Exception
    {
        SelectCrewActivity screen = crewScreen();
        Intent viewed = view(screen, 1);
        ConfirmCrewActivity confirm = Robolectric.buildActivity(ConfirmCrewActivity.class, viewed).setup().get();
        confirm.onBackPressed();
        // Activities built separately do not pass results to each other, so the result of the
        // confirm screen's back press is handed to the crew screen by hand before auto-select.
        shadowOf(screen).receiveResult(viewed, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        screen.handleAutoSelectCrew(null);
        assertEquals(OrderInfoActivity.class.getName(), Waits.started(screen).getComponent().getClassName());
        // Auto selection still orders crew_id 0 after a crew was viewed and backed out of.
        assertEquals(0, orderedCrew());
    }

    @Test
    public void pickupPinIsShownOnceAfterAnotherUpdate() throws Exception
    {
        SelectCrewActivity screen = crewScreen();
        // Runs one more crew update on top of the one crewScreen waited for.
        screen.mPagerAdapter.updateCrews(false);
        OsmMapFragment map = (OsmMapFragment) screen.mPagerAdapter.getMapFragment();
        Map<?, ?> crews = (Map<?, ?>) field(map, OsmMapFragment.class, "mMarkers");
        int pins = 0;
        // Pins are Marker overlays that are not crew markers. Exactly one after the second update
        // means the pickup pin was not added again.
        for (Overlay overlay : ((MapView) field(map, OsmMapFragment.class, "mMapView")).getOverlays()) {
            if (overlay instanceof Marker && !crews.containsValue(overlay)) {
                pins++;
            }
        }
        assertEquals(1, pins);
    }

    @Test
    public void unavailableCrewOnAutoSelectFreesTheScreenAndTells() throws Exception
    {
        SelectCrewActivity screen = crewScreen();
        screen.getCurrentOrder().getCrewInfo().setId(99999); // a crew the server does not know
        screen.handleAutoSelectCrew(null);
        // Waits until the latest toast shows the error106 text.
        Waits.until(() -> screen.getString(R.string.error106).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog field being cleared shows that the screen was released after the
        // failed order.
        Waits.until(() -> field(screen, TaxiCallerActivity.class, "mProgressDialog") == null);
    }

    @Test
    public void crewCardWithMapOffKeepsTheConfirmScreen() throws Exception
    {
        // map_type 0 makes createMapFragment return null, as the last test checks. crewScreen is
        // not reused because it reads markers from a map fragment that does not exist here.
        Session.restart("{\"allow_choose_crew\": true, \"show_bonus_balance_hint\": false, \"map_type\": 0}");
        NewOrderInfoActivity form = OrderTrackingTest.orderForm();
        form.handleCommitNewOrder(null);
        SelectCrewActivity screen = Robolectric.buildActivity(SelectCrewActivity.class, Waits.started(form)).setup().get();
        // Waits for at least one crew, since row 0 is tapped next.
        Waits.until(() -> screen.getCrews().size() > 0);
        ConfirmCrewActivity confirm = Robolectric.buildActivity(ConfirmCrewActivity.class, view(screen, 0)).setup().get();
        // Clicks the crew card's group view on the confirm screen; with no map, the screen must
        // stay open.
        confirm.getCurrentOrder().getCrewInfo().getGroupView().performClick();
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void eachMapTypeMakesItsMapFragment() throws Exception
    {
        Session.start();
        // mData holds the options JSON that createMapFragment reads, so putting map_type here
        // switches the map type without restarting the session.
        JSONObject options = (JSONObject) field(Customization.instance(), Customization.class, "mData");
        // The index is the map_type value: 0 gives no fragment, and 1 to 5 give the listed
        // classes.
        Class<?>[] expected = {null, OsmYandexMapFragment.class, OsmYandexPeopleMapFragment.class, OsmMapFragment.class,
                CustomSourcedOsmMapFragment.class, Osm2GisMapFragment.class};
        for (int type = 0; type < expected.length; type++) {
            options.put("map_type", type);
            MapFragment map = TaxiCallerActivity.createMapFragment();
            assertEquals(expected[type], map == null ? null : map.getClass());
            if (map != null) {
                Activity host = Robolectric.buildActivity(Activity.class).setup().get();
                // commitNow attaches the fragment to a bare Activity synchronously, so its view is
                // created before the assertion.
                host.getFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
                assertNotNull(map.getView());
            }
        }
    }
}
