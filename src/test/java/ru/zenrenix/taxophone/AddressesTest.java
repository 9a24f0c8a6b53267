/*
 * Robolectric tests of the order form's address views. Before each test the taxi test server
 * starts, a city is chosen and MainActivity is built. Most tests host one view in the menu
 * container and drive it directly, while the last drives the whole screen after signing in.
 * Helpers type text and wait for the address search to finish, read suggestion titles from the
 * list's adapter and wait until they match, and waitForEstimate reads the server's log of
 * estimated routes. The tests check OrderManager's pickup, the form's stops, favourites and the
 * recent addresses kept across a SessionCache clear.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import address.Address;
import address.AddressInfo;
import addresses.SavedAddress;
import orders.OrderManager;
import panel.OrderPanelCallback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.EntranceCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import routes.RouteResult;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionCache;
import standin.map.PlainMapView;
import search.AddressSearchManager;
import settings.SettingsHolder;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The address views of the order form, hosted on the main screen, with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressesTest {
    /**
     * The server's world: the last test signs in with its accounts, and waitForEstimate reads its
     * estimatedRoutes under its lock.
     */
    private World m_world;
    private MainActivity m_main;

    /**
     * The order is needed: the server runs and a city is chosen before setup takes MainActivity
     * through create, start and resume.
     */
    @Before
    public void openMain() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.chooseCity();
        m_main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Adds the view to the menu container at full size and drains the main looper, so posted
     * layout and adapter work has run before the test reads the view; the view is returned for
     * chaining.
     */
    private <T extends View> T host(T view) {
        ViewGroup container = m_main.findViewById(R.id.main_menu_container);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Parses an Address whose title and latitude are given, with kind "house" and a fixed
     * longitude of 31.0, tagged "search". For example, place("Mill Road 3", 50.53) parses
     * {"title":"Mill Road 3","kind":"house","lat":50.53,"lon":31.0}. The title is pasted into the
     * JSON as is, so it must hold no quote marks.
     */
    private static AddressInfo place(String title, double latitude) {
        return new AddressInfo(new Gson().fromJson("{\"title\":\"" + title + "\",\"kind\":\"house\",\"lat\":" + latitude
                + ",\"lon\":31.0}", Address.class), "search");
    }

    /**
     * setText fires the field's text watchers; the idle loop then waits until AddressSearchManager
     * reports no search running, so the caller looks only after the search for this text has
     * ended.
     */
    private static void type(EditText field, String text) {
        field.setText(text);
        Screens.idleUntil(() -> !AddressSearchManager.getInstance().isSearching());
    }

    /**
     * Reads the titles that the SuggestedAddressAdapter holds, not the rows drawn. A list with no
     * adapter yet reads as empty, so a wait for an empty list also passes before any adapter is
     * set.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        if (list.getAdapter() == null) {
            return titles;
        }
        for (Address address : ((SuggestedAddressAdapter) list.getAdapter()).getAddresses()) {
            titles.add(address.getTitle());
        }
        return titles;
    }

    /**
     * Passes only on an exact match, with order and count included: ["Pine Avenue 12"] does not
     * match ["Central Station", "Pine Avenue 12"].
     */
    private static void waitForTitles(RecyclerView list, List<String> expected) {
        Screens.idleUntil(() -> titles(list).equals(expected));
    }

    /**
     * The listener ignores every callback, so the test sees only the view's effect on its own
     * fields and on OrderManager.
     */
    private MenuComboAddressesView comboView() {
        MenuComboAddressesView view = new MenuComboAddressesView(m_main);
        view.setListener(new MenuComboAddressesView.AddressListener() {
            public void onAddressCleared() { }
            public void onRouteResult(RouteResult resultData) { }
            public void onFinish() { }
            public void onFinishedWithAddress() { }
            public void onMapRequested() { }
            public void onFavoriteRequested() { }
            public void onScrolled(boolean canScrollDown, boolean canScrollUp) { }
            public void onSearch(OrderPanelCallback type, String text) { }
            public void onSwapped() { }
        });
        return host(view);
    }

    @Test
    public void typingSuggestsStreetsThenHousesAndAHouseSetsThePickup() {
        MenuComboAddressesView combo = comboView();
        RecyclerView list = combo.findViewById(R.id.address_recycler);
        EditText input = combo.findViewById(R.id.address_input_edit);

        // A street-level match comes first. Choosing it fills the field but sets no pickup, which
        // the null previous order node shows.
        type(input, "pine");
        waitForTitles(list, List.of("Pine Avenue"));
        Screens.clickItem(list, 0);
        assertEquals("Pine Avenue", input.getText().toString());
        assertTrue(OrderManager.getInstance().getPreviousOrderNode() == null);

        // Typing the chosen street with a number offers houses. Both "Pine Avenue 1" and "Pine
        // Avenue 12" begin with the text, and the second one, at index 1, becomes the pickup with
        // a latitude.
        type(input, "Pine Avenue 1");
        waitForTitles(list, List.of("Pine Avenue 1", "Pine Avenue 12"));
        Screens.clickItem(list, 1);
        AddressInfo pickup = OrderManager.getInstance().getPreviousOrderNode();
        assertEquals("Pine Avenue 12", pickup.getTitle());
        assertNotNull(pickup.getLatitude());
    }

    @Test
    public void recentAndFavouriteAddressesShowInTheirTabsAndAFavouriteIsRemoved() {
        // Setting the current address makes Mill Road 3 a recent pickup, which the RECENT display
        // of a DEPARTURE view then lists.
        OrderManager.getInstance().setCurrentAddress(place("Mill Road 3", 50.53));
        SuggestedAddressesView view = new SuggestedAddressesView(m_main);
        view.setSelectionType(OrderPanelCallback.DEPARTURE);
        view.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        host(view);
        RecyclerView list = view.findViewById(R.id.suggested_addresses_recycler_view);
        waitForTitles(list, List.of("Mill Road 3"));

        TabLayout tabs = view.findViewById(R.id.address_tabs);
        // Tab 1 holds the favourites, which start out empty.
        tabs.getTabAt(1).select();
        waitForTitles(list, List.of());
        view.findViewById(R.id.add_favor_addr_button).performClick();
        FavoriteAddressActivity favorites = Screens.follow(m_main, FavoriteAddressActivity.class);
        // After the favourites screen opens, switching to tab 0 and back to tab 1 makes the list
        // load again, and it then holds Mill Road 3.
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        waitForTitles(list, List.of("Mill Road 3"));

        RecyclerView favoriteList = favorites.findViewById(R.id.favorite_list);
        Screens.idleUntil(() -> favoriteList.getChildCount() == 1);
        // The favourites screen's delete icon removes the only row; the adapter's count is checked
        // rather than the child views.
        favoriteList.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        Screens.idleUntil(() -> favoriteList.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aStopIsAddedAndDeletedAndThePickupSwapsWithTheDestination() {
        // The form starts with a pickup and a single destination.
        OrderForm form = OrderManager.getInstance().getOrderForm();
        form.setDeparture(place("Harbor Street 1", 50.51));
        form.addAddress(place("Mill Road 5", 50.53));
        ArrivalAddressViews arrivals = new ArrivalAddressViews(m_main, null);
        arrivals.setListener(new ArrivalAddressViews.ArrivalAddressListener() {
            public void onAddressEditRequested() { }
            public void onAddressSelected() { }
            public void onArrivalAdded() { }
            public void onStopRemoved() { }
        });
        host(arrivals);
        MenuComboAddressesView combo = comboView();

        // Adding a stop makes two stops and selects the new one at index 1, which setStopAt then
        // fills with Pine Avenue 2.
        arrivals.findViewById(R.id.add_address).performClick();
        assertEquals(2, form.getStopCount());
        assertEquals(1, OrderManager.getInstance().getSelectedIndex());
        form.setStopAt(place("Pine Avenue 2", 50.52), 1);

        // The swap turns the last point, Pine Avenue 2, into the pickup and the old pickup, Harbor
        // Street 1, into the arrival.
        combo.findViewById(R.id.addresses_swap_icon).performClick();
        assertEquals("Pine Avenue 2", form.getDeparture().getTitle());
        assertEquals("Harbor Street 1", form.getArrival().getTitle());

        // refresh redraws the arrival rows for the swapped form. The delete icon asks first in a
        // dialog, and the looper is idled so that getLatestDialog finds it.
        arrivals.refresh();
        arrivals.findViewById(R.id.icon_delete_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removes the shown destination, Harbor Street 1, which leaves one stop with
        // Mill Road 5 as the arrival.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, form.getStopCount());
        assertEquals("Mill Road 5", form.getArrival().getTitle());
    }

    @Test
    public void entranceAndCommentAreKeptAndAMissingEntranceShowsTheDialog() {
        OrderManager.getInstance().setCurrentAddress(place("Harbor Street 2", 50.51));
        EntranceCommentView view = new EntranceCommentView(m_main);
        // The listener asks for the empty-entrance error, which the second half of the test relies
        // on.
        view.setListener(new EntranceCommentView.EntranceCommentListener() {
            public void onFinish() { }
            public void onEntranceInputStarted() { }
            public boolean shouldShowEmptyEntranceError() {
                return true;
            }
        });
        host(view);
        EditText entrance = view.findViewById(R.id.entrance_view).findViewById(R.id.entrance_content);
        EditText comment = view.findViewById(R.id.order_comment);

        // Done on the comment field saves both fields into the current pickup.
        entrance.setText("3");
        comment.setText("Gate code 12");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AddressInfo pickup = OrderManager.getInstance().getPreviousOrderNode();
        assertEquals("3", pickup.getEntrance());
        assertEquals("Gate code 12", pickup.getComment());

        // Once the entrance is empty, Done shows a dialog with the empty-entrance message instead.
        entrance.setText("");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(m_main.getString(R.string.empty_entrance_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theAddressesOfALiveOrderAreEditedAndReordered() {
        // The live order holds three stops in a mutable list, which the adapter's move and the
        // edit view change in place.
        ActiveOrder order = new ActiveOrder();
        order.setStops(new ArrayList<>(List.of(place("Harbor Street 1", 50.51), place("Mill Road 2", 50.52),
                place("Pine Avenue 3", 50.53))));
        MenuTrackListView track = new MenuTrackListView(m_main, null);
        track.setUpdatedOrder(order);
        host(track);
        RecyclerView rows = track.findViewById(R.id.track_list);
        ((TrackListAdapter) rows.getAdapter()).onItemMove(1, 2);
        assertEquals("Pine Avenue 3", order.getStopAt(0).getTitle());
        assertEquals("Mill Road 2", order.getArrival().getTitle());

        SuggestedAddressesView edit = new SuggestedAddressesView(m_main);
        // In ORDER_EDIT mode the chosen address replaces the order's departure and leaves
        // OrderManager's pickup null.
        edit.setWorkMode(SuggestedAddressesView.WorkMode.ORDER_EDIT);
        edit.setUpdatedOrder(order);
        edit.setSelectionType(OrderPanelCallback.DEPARTURE);
        edit.setDisplayType(SuggestedAddressesView.DisplayType.RECENT);
        host(edit);
        RecyclerView list = edit.findViewById(R.id.suggested_addresses_recycler_view);
        type(edit.findViewById(R.id.address_title_edit_text), "central");
        waitForTitles(list, List.of("Central Station"));
        Screens.clickItem(list, 0);
        assertEquals("Central Station", order.getDeparture().getTitle());
        assertEquals(null, OrderManager.getInstance().getPreviousOrderNode());
    }

    @Test
    public void recentPickupsAreKeptNewestFirstOnceEachAcrossARestart() {
        OrderManager orders = OrderManager.getInstance();
        // Mill Road 3 is set before and after Pine Avenue 1, so a recent list that keeps each
        // address once with the newest first reads Mill Road 3, then Pine Avenue 1.
        orders.setCurrentAddress(place("Mill Road 3", 50.53));
        orders.setCurrentAddress(place("Pine Avenue 1", 50.52));
        orders.setCurrentAddress(place("Mill Road 3", 50.53));
        // Clearing SessionCache makes getInstance build new holders, which read what was stored on
        // the device; blockingAwait waits for the server's cities and companies to load again.
        SessionCache.getInstance().clear();
        SettingsHolder.getInstance().loadSettings().blockingAwait();

        List<String> recent = new ArrayList<>();
        for (SavedAddress address : SavedAddressesProvider.getInstance().getRecentAddresses().blockingGet()) {
            recent.add(address.getTitle());
        }
        assertEquals(List.of("Mill Road 3", "Pine Avenue 1"), recent);
    }

    /**
     * Waits for the server to be asked the estimate of the route, by the titles of its points.
     */
    private void waitForEstimate(String... route) {
        // Idles until the newest route the server was asked to estimate has exactly these titles
        // in order; an empty log counts as an empty route. For example, waitForEstimate("Pine
        // Avenue 12") passes once the last entry is a single point titled Pine Avenue 12.
        Screens.idleUntil(() -> {
            List<String> last = new ArrayList<>();
            synchronized (m_world) {
                int count = m_world.estimatedRoutes.size();
                for (JsonElement point : count == 0 ? new JsonArray() : m_world.estimatedRoutes.get(count - 1)) {
                    last.add(point.getAsJsonObject().get("title").getAsString());
                }
            }
            return last.equals(List.of(route));
        });
    }

    /**
     * Native graphics mode does real rendering, which the visible-rect checks, the line count and
     * the saved image below need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addressesPickedStopsSwapAndFavouritesFollowTheFormAndItsEstimate() throws Exception {
        // Signs in with a number from the world's accounts, then opens the main screen through
        // OrderFormTest's helper.
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = OrderFormTest.mainScreen();
        main.findViewById(R.id.menu_address_pickup).performClick();
        // "On the map" lowers the form to its addresses' row, the map showing above it
        View form = main.findViewById(R.id.main_menu_container);
        View onTheMap = main.findViewById(R.id.open_map_button_container);
        Screens.idleUntil(() -> onTheMap.getGlobalVisibleRect(new Rect()));
        // The form's top is read before the click, so the wait can tell that the form has moved
        // down and the button has left the screen.
        int top = form.getTop();
        onTheMap.performClick();
        Screens.idleUntil(() -> form.getTop() > top && !onTheMap.getGlobalVisibleRect(new Rect()));
        // Back leaves the map mode, and the pickup field is opened again for the search.
        main.onBackPressed();
        main.findViewById(R.id.menu_address_pickup).performClick();
        EditText input = main.findViewById(R.id.address_input_edit);
        RecyclerView list = main.findViewById(R.id.address_recycler);
        type(input, "pine");
        waitForTitles(list, List.of("Pine Avenue"));
        // A text with no match empties the list, and Done on it shows a toast that names the
        // pickup as not recognised.
        type(input, "pinewood");
        waitForTitles(list, List.of());
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.unrecognized_address, main.getString(R.string.departure_address)),
                ShadowToast.getTextOfLatestToast());
        // The house is chosen through OrderFormTest.pick, after which the estimate asked for holds
        // only the pickup.
        OrderFormTest.pick(main, "Pine Avenue 1", "Pine Avenue 12");
        waitForEstimate("Pine Avenue 12");

        // The destination field opens its own input; once a point is picked, the estimate covers
        // both points.
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_input_edit) != null);
        OrderFormTest.pick(main, "Mill Road 3", "Mill Road 3");
        waitForEstimate("Pine Avenue 12", "Mill Road 3");

        // Opened again, "Where from?" offers the pickup chosen
        main.findViewById(R.id.menu_address_pickup).performClick();
        waitForTitles(list, List.of("Pine Avenue 12"));
        // The add icon appears on the reopened pickup field and adds a third point, Harbor Street
        // 5.
        Screens.idleUntil(() -> main.findViewById(R.id.addresses_add_icon) != null && main.findViewById(R.id.addresses_add_icon).isShown());
        main.findViewById(R.id.addresses_add_icon).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_input_edit) != null);
        OrderFormTest.pick(main, "Harbor Street 5", "Harbor Street 5");
        waitForEstimate("Pine Avenue 12", "Mill Road 3", "Harbor Street 5");
        View destination = main.findViewById(R.id.menu_address_destination);
        Screens.idleUntil(() -> destination.findViewById(R.id.icon_delete_address) != null);
        PlainMapView map = (PlainMapView) ((ViewGroup) main.findViewById(R.id.map_view)).getChildAt(0);
        // The map draws one marker for each point, so three are shown here. Deleting the last stop
        // and confirming its dialog leaves two markers and a two-point estimate.
        Screens.idleUntil(() -> map.getMarkers().size() == 3);
        destination.findViewById(R.id.icon_delete_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, map.getMarkers().size());
        waitForEstimate("Pine Avenue 12", "Mill Road 3");

        main.findViewById(R.id.menu_address_pickup).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.addresses_swap_icon) != null);
        // Swapping here makes the route Pine Avenue 12, Mill Road 3, Pine Avenue 12, so it ends
        // where it starts.
        main.findViewById(R.id.addresses_swap_icon).performClick();
        waitForEstimate("Pine Avenue 12", "Mill Road 3", "Pine Avenue 12");

        // The favourites screen opened from the destination's field, as the swap left it
        Screens.idleUntil(() -> main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_input_edit) != null);
        main.findViewById(R.id.add_favorite_address_btn).performClick();
        FavoriteAddressActivity favorites = Screens.follow(main, FavoriteAddressActivity.class);
        // A search result chosen on the favourites screen joins its list, which then counts one.
        type(favorites.findViewById(R.id.address_title_edit_text), "central");
        RecyclerView found = favorites.findViewById(R.id.suggested_addresses_recycler_view);
        waitForTitles(found, List.of("Central Station"));
        Screens.clickItem(found, 0);
        RecyclerView favoriteList = favorites.findViewById(R.id.favorite_list);
        Screens.idleUntil(() -> favoriteList.getAdapter().getItemCount() == 1);
        // The new favourite's row reads on its lines beside the entrance
        assertEquals(1, ((TextView) favorites.findViewById(R.id.address_subtitle)).getLineCount());
        AppStart.show(favorites, new java.io.File("target/screens", "favourites.png"));

        // Back on the form, the field offers the favourite, and "Where from?" offers it with the pickup chosen
        favorites.finish();
        // finish does not take main back through resume here, so onResume is called directly to
        // let the form refresh its suggestions.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitForTitles(list, List.of("Central Station"));
        main.onBackPressed();
        main.findViewById(R.id.menu_address_pickup).performClick();
        // The pickup field lists the favourite before the recent pickup.
        waitForTitles(main.findViewById(R.id.address_recycler), List.of("Central Station", "Pine Avenue 12"));

        // The app starts anew: the favourite and the recent pickup are offered
        SessionCache.getInstance().clear();
        // The main screen is built again after the clear, so it reads only what the device kept.
        MainActivity restarted = OrderFormTest.mainScreen();
        restarted.findViewById(R.id.menu_address_pickup).performClick();
        waitForTitles(restarted.findViewById(R.id.address_recycler), List.of("Central Station", "Pine Avenue 12"));
    }
}
