/*
 * Robolectric tests that run the app's order polling against a simulated taxi server: each test
 * gets a new server world and a signed-in phone, seeds rides and config, chooses the city, and
 * then reads the order list, order updates or the server's history. Rides and config settings are
 * placed before chooseCity, and a first poll comes before order updates are read. Failures from
 * the Rx streams come out as thrown RuntimeExceptions, and the tests inspect their causes.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import api.ApiClient;
import auth.AuthManager;
import crew.TrackPoint;
import errors.ServerErrorException;
import exceptions.CriticalErrorException;
import formatting.DateFormatter;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateProvider;
import ru.zenrenix.taxophone.provider.order_provider.internal.RouteTrackUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import standin.server.History;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;
import utils.DateUtils;

/**
 * A live order followed by polling: the user's orders as the fetcher filters them, the current
 * order's state and its crew's track.
 */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * Every ride is ordered with this phone, so each ride belongs to the account that signIn
     * opens.
     */
    static final String PHONE = "+1 555 0100 700";
    static final History.Point PICKUP = new History.Point("Lake Street 5", 50.50, 31.00);
    static final History.Point ARRIVAL = new History.Point("Harbour 2", 50.53, 31.04);

    /**
     * Replaced before each test by signIn, so no test sees another test's rides, config or
     * history.
     */
    private World m_world;

    @Before
    public void signIn() throws Exception {
        // A newly started server per test gives an empty ride store and history.
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, PHONE);
    }

    /**
     * Lakeside's company chosen, its config (the world's, as set before) loaded.
     */
    private static void chooseCity() {
        Screens.chooseCity();
    }

    /**
     * blockingFirst waits for the first list emitted; an error in the stream is thrown here
     * instead, wrapped in a RuntimeException.
     */
    private static List<OrderForStateResponse> poll() {
        return OrderManager.getInstance().getOrderListObservable().blockingFirst();
    }

    /**
     * Keeps the list's order, so the assertions check sequence as well as membership.
     */
    private static List<Long> ids(List<OrderForStateResponse> orders) {
        List<Long> ids = new ArrayList<>();
        orders.forEach(order -> ids.add(order.getOrderId()));
        return ids;
    }

    @Test
    public void pollingKeepsTheCompanysEarliestVisibleRecentOrderAndFinishesTheOldOne() {
        Rides.Ride old = m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        // Created forty minutes before the server's clock, unlike the rides placed after it.
        old.created = m_world.rides.now().minusMinutes(40);
        m_world.rides.order(PHONE, 1, "tm10", PICKUP, ARRIVAL);
        Rides.Ride hidden = m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        hidden.visible = false;
        Rides.Ride own = m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        // Placed with a second company argument and no key, so it is the order belonging to
        // another company.
        m_world.rides.order(PHONE, 2, null, PICKUP, ARRIVAL);
        chooseCity();

        // Another company's, a hidden and an old order go; of the rest only the earliest stays
        assertEquals(List.of(own.id), ids(poll()));
        assertEquals(own.id, OrderManager.getInstance().getCurrentOrder().getId());
        // The old ride has finished on the server: it goes with its finish logged, hidden from now on
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("on_order_finish")));
        assertTrue(OrderManager.getInstance().getSavedOrderIds().contains(String.valueOf(old.id)));
        // The history's first entry is the first ride placed, the backdated one.
        assertEquals("finished", m_world.history.orders.get(0).state);
    }

    @Test
    public void inTestModeEveryOrderOfTheCompanyComesIncludingHiddenOnes() {
        m_world.rides.order(PHONE, 1, "tm10", PICKUP, ARRIVAL);
        Rides.Ride hidden = m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        hidden.visible = false;
        Rides.Ride noCompany = m_world.rides.order(PHONE, 2, null, PICKUP, ARRIVAL);
        // Set before chooseCity so the flag is part of the config that chooseCity loads.
        m_world.config.addProperty("test_mode", true);
        chooseCity();

        List<OrderForStateResponse> orders = poll();

        // The ride keyed tm10 is still left out; the hidden one and the keyless one come back in
        // the order they were placed.
        assertEquals(List.of(hidden.id, noCompany.id), ids(orders));
        // An order without the company's key is given it
        assertEquals("tm12", orders.get(1).getVtmKey());
    }

    @Test
    public void aServersFailureIsReportedAsSuchAndOtherErrorCodesAsFailedRequests() throws Exception {
        m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        chooseCity();
        // Turned on only after chooseCity, so choosing the city succeeds and only the poll fails.
        m_world.rides.unavailable = true;

        RuntimeException failure = assertThrows(RuntimeException.class, RideTest::poll);
        assertTrue(failure.getCause() instanceof ServerErrorException);

        m_world.rides.unavailable = false;
        // An order that the server doesn't know: its code is told, not taken for the session's end
        RuntimeException missing = assertThrows(RuntimeException.class, () -> OrderStateProvider.singleOrderStateById(999).blockingGet());
        // The cause carries the server's not-found code, turned into a string, as its message.
        assertEquals(String.valueOf(History.NOT_FOUND), missing.getCause().getMessage());
        assertFalse(missing.getCause() instanceof CriticalErrorException);
        // The session that the server has ended
        ApiClient.getInstance().signOut(AuthManager.getInstance().getToken());
        RuntimeException ended = assertThrows(RuntimeException.class, () -> OrderStateProvider.singleOrderStateById(5001).blockingGet());
        assertTrue(ended.getCause() instanceof CriticalErrorException);
    }

    @Test
    public void theCurrentOrdersStateAndItsCrewsTrackFollowTheServer() {
        Rides.Ride ride = m_world.rides.order(PHONE, 1, "tm12", PICKUP, ARRIVAL);
        chooseCity();
        // Sets the current order, which getOrderUpdates follows.
        poll();
        OrderManager orders = OrderManager.getInstance();
        assertEquals("new", orders.getOrderUpdates().blockingFirst().getStatus());
        // Seventy seconds after creation the server reports a crew assigned.
        m_world.rides.advance(Duration.ofSeconds(70));
        assertEquals("crew_assigned", orders.getOrderUpdates().blockingFirst().getStatus());

        // 40 seconds after the crew set out: five points of its track
        m_world.rides.advance(Duration.ofSeconds(60));
        Order moving = orders.getOrderUpdates().blockingFirst();
        assertEquals("moving_to_source_address", moving.getStatus());
        assertEquals(5, moving.getCrew().getTrackPoints().size());
        // The points' 50 seconds are shrunk to the 10 of a poll, the request's delay spread over them
        assertEquals(5 * (2000 + orders.getTrackDelay() / 4), totalDuration(moving));

        // The next state brings the points after the last one had, joined to those
        m_world.rides.advance(Duration.ofSeconds(20));
        Order later = orders.getOrderUpdates().blockingFirst();
        List<TrackPoint> points = new ArrayList<>(later.getCrew().getTrackPoints());
        assertEquals(7, points.size());
        // After 150 seconds in all, the seventh point is stamped at the ride's creation plus 150
        // seconds, with the first five points kept ahead of it.
        assertEquals(ride.created.plusSeconds(150), LocalDateTime.parse(DateUtils.format(points.get(6).getTime())));

        // After 250 seconds in all the crew has arrived, and fifteen minutes later the ride is
        // finished.
        m_world.rides.advance(Duration.ofSeconds(100));
        assertEquals("crew_at_place", orders.getOrderUpdates().blockingFirst().getStatus());
        m_world.rides.advance(Duration.ofMinutes(15));
        assertEquals("finished", orders.getOrderUpdates().blockingFirst().getStatus());
        assertEquals("finished", m_world.history.orders.get(0).state);
        // A finished order remains the current one.
        assertEquals(ride.id, orders.getCurrentOrder().getId());
    }

    /**
     * Sums each point's duration; a crew with no points gives 0.
     */
    private static long totalDuration(Order order) {
        long total = 0;
        for (TrackPoint point : order.getCrew().getTrackPoints()) {
            total += point.getDuration();
        }
        return total;
    }

    @Test
    public void aTrackIsAskedFromAMinuteAgoAtMost() {
        // Read once, so both inputs and the expected clamp are measured from the same instant.
        long now = System.currentTimeMillis();
        String recent = DateUtils.format(DateFormatter.getInstance().toServerTime(new Date(now - 30_000)));
        String old = DateUtils.format(DateFormatter.getInstance().toServerTime(new Date(now - 300_000)));

        // A time thirty seconds back lies inside the minute and comes back unchanged.
        assertEquals(recent, RouteTrackUtils.clampTimeToLastMinute(recent));
        long clamped = DateUtils.parseIso(RouteTrackUtils.clampTimeToLastMinute(old)).getTimeInMillis();
        // Five minutes back is moved up to about a minute before now; the two-second margin allows
        // for the time that passes between this reading and the clamp's own.
        assertTrue(Math.abs(now - 60_000 - clamped) < 2_000);
    }

    /**
     * Throws a ClassCastException if the view found is not a TextView, and a NullPointerException
     * if no view has the id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
