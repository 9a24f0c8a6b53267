/*
 * Robolectric tests of placing an order from the main screen, each against the World that setUp
 * takes from TaxiServer.start() before every test. A test may change the World's config first,
 * then builds the signed-in screen and its draft through form, presses order through
 * OrderFormTest.order, and waits with Screens.idleUntil for a ride on the server, a dialog found
 * by its fragment tag, or a toast. OrderManager, CrewTypeManager and PaymentManager are reached
 * through getInstance, so the draft that form fills in is the one read when the order is pressed.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import address.AddressInfo;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * Placing an order: the checks before it is sent, each stopping with its dialog, the dialog's
 * choice running them again, and the server making the order or refusing it by the part at fault.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * The server's state for the current test: tests add config properties to it before building
     * the screen, and read its rides to learn whether anything was ordered.
     */
    private World m_world;

    @Before
    public void setUp() throws Exception {
        m_world = TaxiServer.start().getWorld();
    }

    /**
     * A point of the map in Lakeside (or outside it), with the entrance that the city wants.
     */
    private static AddressInfo point(String title, double latitude, double longitude) {
        AddressInfo address = new AddressInfo(title, latitude, longitude);
        address.setSource("map");
        // eachFailingCheckStopsWithItsDialog clears the entrance on one copy to reach the
        // empty-entrance dialog, so every other case relies on it being set here.
        address.setEntrance("2");
        return address;
    }

    /**
     * The main screen signed in, the draft going from the pickup to the arrival by the first
     * tariff, paid in cash.
     */
    private static MainActivity form(World world, AddressInfo pickup, AddressInfo arrival) {
        // TariffsTest.mainScreen signs in with the World's accounts and opens the screen; the
        // draft is then filled in through OrderManager's shared form rather than through the
        // views.
        MainActivity main = TariffsTest.mainScreen(world.accounts);
        OrderForm form = OrderManager.getInstance().getOrderForm();
        form.setArrival(arrival);
        OrderManager.getInstance().setCurrentAddress(pickup);
        // The default crew type is chosen explicitly, and validOrderIsMadeOnTheServer compares its
        // id with the tariff id of the ride the server made.
        CrewTypeManager.getInstance().setSelectedCrewType(CrewTypeManager.getInstance().getDefaultCrewType());
        // Cash is chosen only when the config allows it; with cash_payment set to false, as in
        // noWayToPayStopsTheOrder, no way to pay is selected.
        if (PaymentManager.getInstance().isCashPaymentEnabled()) {
            PaymentManager.getInstance().getPaymentOptions().selectCash();
        }
        // For a valid pickup this waits for the preliminary info to arrive; an invalid one, such
        // as the empty AddressInfo in eachFailingCheckStopsWithItsDialog, ends the wait at once
        // without it.
        Screens.idleUntil(() -> !pickup.isValid() || OrderManager.getInstance().getPreliminaryInfo() != null);
        return main;
    }

    /**
     * Waits until a fragment with the tag is attached, then returns its dialog cast to
     * AlertDialog, so callers can press its buttons or just check that it opened.
     */
    static AlertDialog dialog(MainActivity main, String tag) {
        Screens.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void validOrderIsMadeOnTheServer() {
        MainActivity main = form(m_world, point("Lake st 1", 50.5, 31.0), point("Pier", 50.55, 31.02));
        OrderFormTest.order(main);
        // Waits for the app to set its current order before comparing it with the first ride the
        // server holds.
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        Rides.Ride ride = m_world.rides.rides.get(0);
        assertEquals(ride.id, OrderManager.getInstance().getCurrentOrder().getId());
        assertEquals((long) CrewTypeManager.getInstance().getDefaultCrewType().getId(), ride.tariff.id);
        // Route index 1 is the arrival; index 0 holds the pickup.
        assertEquals("Pier", ride.route.get(1).title);
        assertEquals("cash", ride.paymentMethod);
        assertTrue(OrderManager.getInstance().getCreationState().isCanCreate());
    }

    @Test
    public void refusalNamesTheFieldAtFault() {
        // This arrival is the one the server refuses, as the destination error flag asserted below
        // shows.
        MainActivity main = form(m_world, point("Lake st 1", 50.5, 31.0), point("Far away", 52.0, 31.0));
        OrderFormTest.order(main);
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(OrderManager.getInstance().getCreationState().hasDestinationAddressError());
        // The title is read from AppCompat's alertTitle view and must equal the
        // destination-address error text.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(main.getString(R.string.order_error_destination_address), title.getText().toString());
        assertTrue(m_world.rides.rides.isEmpty());
        assertNull(OrderManager.getInstance().getCurrentOrder());
    }

    @Test
    public void eachFailingCheckStopsWithItsDialog() {
        MainActivity main = form(m_world, new AddressInfo(), point("Pier", 50.55, 31.02));
        OrderFormTest.order(main);
        // With an empty pickup the empty-addresses dialog opens; its positive button is pressed
        // before the next case reuses the same screen and draft.
        dialog(main, "EMPTY_ADDRESSES_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // An arrival with a title but no coordinates gets past the empty check and stops at the
        // strict address check.
        AddressInfo noPoint = new AddressInfo();
        noPoint.setTitle("Nowhere st");
        OrderManager.getInstance().setCurrentAddress(point("Lake st 1", 50.5, 31.0));
        OrderManager.getInstance().getOrderForm().setArrival(noPoint);
        OrderFormTest.order(main);
        assertNotNull(dialog(main, "STRICT_ADDRESSES_CHECK_DIALOG_TAG"));
        // The arrival is put back so that the cases after this fail only on the pickup.
        OrderManager.getInstance().getOrderForm().setArrival(point("Pier", 50.55, 31.02));

        // Latitude 50.75 is out of the taxi radius in this World, while the 50.5 used elsewhere
        // lies inside it.
        OrderManager.getInstance().setCurrentAddress(point("Out of town", 50.75, 31.0));
        OrderFormTest.order(main);
        assertNotNull(dialog(main, "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG"));

        AddressInfo noEntrance = point("Lake st 1", 50.5, 31.0);
        noEntrance.setEntrance(null);
        OrderManager.getInstance().setCurrentAddress(noEntrance);
        OrderFormTest.order(main);
        assertNotNull(dialog(main, "EMPTY_ENTRANCE_ERROR_DIALOG_TAG"));

        // A pre-order one minute (60 000 ms) in the past stops with a toast instead of a dialog,
        // and no case in this test sends a ride.
        OrderManager.getInstance().setCurrentAddress(point("Lake st 1", 50.5, 31.0));
        OrderForm form = OrderManager.getInstance().getOrderForm();
        form.setImmediate(false);
        form.setOrderTime(new Date(System.currentTimeMillis() - 60_000));
        OrderFormTest.order(main);
        assertEquals(main.getString(R.string.activity_main_order_in_past_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(m_world.rides.rides.isEmpty());
    }

    @Test
    public void noWayToPayStopsTheOrder() {
        // Cash is turned off before form runs, so form skips selectCash and no way to pay is
        // chosen.
        m_world.config.addProperty("cash_payment", false);
        MainActivity main = form(m_world, point("Lake st 1", 50.5, 31.0), point("Pier", 50.55, 31.02));
        OrderFormTest.order(main);
        assertNotNull(dialog(main, "NO_PAYMENTS_DIALOG_TAG"));
        assertTrue(m_world.rides.rides.isEmpty());
    }

    @Test
    public void dialogChoiceRunsTheChecksAgain() {
        // Unlike point, this address gets no source; with it the order stops at the non-strict
        // check, and the positive choice goes on to create exactly one ride.
        AddressInfo street = new AddressInfo("Lake st", 50.5, 31.0);
        street.setEntrance("1");
        MainActivity main = form(m_world, street, point("Pier", 50.55, 31.02));
        OrderFormTest.order(main);
        dialog(main, "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        assertEquals(1, m_world.rides.rides.size());
    }

    @Test
    public void aPreOrderIsMadeByTheFormThoughCrewListsAreAllowed() {
        // Crew lists and prepayment are switched on, yet a pre-order an hour ahead (3 600 000 ms)
        // is still sent straight from the form, carrying its preOrderTime.
        m_world.config.addProperty("crew_list_allowed", true);
        m_world.config.addProperty("prepayment_enabled", true);
        MainActivity main = form(m_world, point("Lake st 1", 50.5, 31.0), point("Pier", 50.55, 31.02));
        OrderForm form = OrderManager.getInstance().getOrderForm();
        form.setImmediate(false);
        form.setOrderTime(new Date(System.currentTimeMillis() + 3_600_000));
        OrderFormTest.order(main);
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty());
        assertNotNull(m_world.rides.rides.get(0).preOrderTime);
    }

    @Test
    public void noFreeCrewIsToldUntilTheUserOrdersAnyway() {
        m_world.config.addProperty("crews_check", true);
        // Books rides from another phone until there are as many rides as crews in the history,
        // capped at ten calls so the loop ends even if booking stops adding rides.
        for (int i = 0; i < 10 && m_world.rides.rides.size() < m_world.history.crews.size(); i++) {
            m_world.rides.order("+1 555 0100 999", 1, "tm12", new standin.server.History.Point("A", 50.5, 31.0),
                    new standin.server.History.Point("B", 50.55, 31.0));
        }
        MainActivity main = form(m_world, point("Lake st 1", 50.5, 31.0), point("Pier", 50.55, 31.02));
        int busy = m_world.rides.rides.size();
        // Waits until the app's settings list no crews, so that pressing order meets the crews
        // check.
        Screens.idleUntil(() -> settings.AppSettings.getInstance().getCrews().isEmpty());
        OrderFormTest.order(main);
        AlertDialog crews = dialog(main, "CREWS_NOT_FOUND_DIALOG_TAG");
        // While the dialog shows, no ride has been added; its positive button orders anyway, which
        // adds exactly one.
        assertEquals(busy, m_world.rides.rides.size());
        crews.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        assertEquals(busy + 1, m_world.rides.rides.size());
    }
}
