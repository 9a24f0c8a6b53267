/*
 * Robolectric tests of the order history. They cover the list and its finished and cancelled tabs,
 * the order detail, feedback with stars, choices, comment and photos, repeating an order or
 * reusing its addresses, the chat and map, refresh, deletion, and the favourites and black lists.
 * Before each test a new server starts, the PHONE account signs in, a city is chosen and two
 * orders are recorded: one finished with crew 17 and one option, one cancelled with a reason.
 * Tests change those History.Order objects or the server config before opening screens. They then
 * check both the views and the same objects once the app's requests have landed. The static
 * helpers wait through Screens.idleUntil for the screen or dialog they need, so they must be
 * called in the order the UI reaches those screens.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import crewtypes.CrewTypeManager;
import lf.CrewRepository;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import standin.map.PlainMapView;
import standin.server.History;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The phone of the signed-in account, under which both setup orders are recorded. The
     * favourite and black lists are read back under the same number written without spaces.
     */
    static final String PHONE = "+1 555 0100 900";

    /**
     * Each test gets a fresh folder for its generated photo files, and JUnit deletes the folder
     * afterwards.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private World m_world;
    /**
     * Tests change these setup orders to alter what the server returns, and read them back to see
     * what the app sent.
     */
    private History.Order m_finished;
    private History.Order m_cancelled;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, PHONE);
        Screens.chooseCity();
        // The single option set to true here is what the detail later lists as its one
        // requirement. After a repeat it comes back as a true requirement.
        JsonObject options = new JsonObject();
        options.addProperty("101", true);
        m_finished = m_world.history.finishRide(PHONE, 1, m_world.history.crew("17"), options,
                new History.Point("Lake Street 5", 50.50, 31.00), new History.Point("Harbour 2", 50.53, 31.04));
        // The cancelled order has no crew. Its reason appears on the detail after the prefix
        // Reason.
        m_cancelled = m_world.history.cancelRide(PHONE, 2, null, "The car was late",
                new History.Point("Mill Road 1", 50.49, 31.01), new History.Point("Station", 50.52, 30.98));
    }

    /**
     * Assumes the id names a TextView in the root. A missing id throws NullPointerException.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The history screen from the main screen's side menu, its list loaded.
     */
    static OrdersHistoryActivity openHistory() {
        // MainActivity is built from the intent that InitialActivity started, so that this test
        // holds MainActivity itself.
        Intent toMain = Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        NavigationView menu = main.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.nav_item_history, 0);
        OrdersHistoryActivity history = Screens.follow(main, OrdersHistoryActivity.class);
        // Crew type 1 is the type that a repeated order carries. The wait ensures the types are
        // loaded before the list is read.
        Screens.idleUntil(() -> CrewTypeManager.getInstance().getCrewType(1) != null);
        // The recycler is looked up inside the lambda because it is null until the history layout
        // is in place.
        Screens.idleUntil(() -> history.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() > 0);
        return history;
    }

    /**
     * The detail screen of the list's row, its details loaded.
     */
    static View openDetail(OrdersHistoryActivity history, int position) {
        // The detail replaces the list inside the same activity. The detail counts as ready once
        // its address view exists, and the whole root is returned for lookups.
        Screens.clickItem(history.findViewById(R.id.history_recycler), position);
        Screens.idleUntil(() -> history.findViewById(R.id.order_history_address_view) != null);
        return history.findViewById(R.id.root_view);
    }

    @Test
    public void historyListsFinishedAndCancelledOrdersAndOpensTheirDetail() {
        OrdersHistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.history_recycler);
        // Only the finished order is on the first tab. Its cost is shown as a dollar sign followed
        // by the cost rounded to a whole number.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Lake Street 5", text(list.getChildAt(0), R.id.history_address_departure));
        assertEquals("$" + Math.round(m_finished.cost), text(list.getChildAt(0), R.id.history_address_cost));

        TabLayout tabs = history.findViewById(R.id.history_filter_tab);
        // The second tab holds cancelled orders. The wait checks the departure text, not just the
        // row count, so it knows the rows have actually been replaced.
        tabs.getTabAt(1).select();
        Screens.idleUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.history_address_departure).equals("Mill Road 1"));
        assertEquals("Cancelled", text(list.getChildAt(0), R.id.history_address_cost));
        View cancelled = openDetail(history, 0);
        assertEquals("Reason: The car was late", text(cancelled, R.id.order_history_cancel_reason));
        // A cancelled order takes no feedback, so its add-feedback entry is hidden.
        assertEquals(View.GONE, cancelled.findViewById(R.id.add_feedback_clickable).getVisibility());
        // Back closes the detail and returns to the list within the same activity.
        history.onBackPressed();

        ((TabLayout) history.findViewById(R.id.history_filter_tab)).getTabAt(0).select();
        RecyclerView finished = history.findViewById(R.id.history_recycler);
        Screens.idleUntil(() -> finished.getChildCount() == 1 && text(finished.getChildAt(0), R.id.history_address_departure).equals("Lake Street 5"));
        View detail = openDetail(history, 0);
        // Crew details such as the plate can appear after the address view, so the test waits for
        // them before it reads the other fields.
        Screens.idleUntil(() -> text(detail, R.id.crew_mark).equals("A 123 BC"));
        assertEquals("Harbour 2", text(detail, R.id.history_address_arrival));
        assertEquals("Economy", text(detail, R.id.order_history_tariff));
        assertEquals("Bob Stone", text(detail, R.id.driver_name_0));
        assertEquals("Child seat", ((TextView) ((android.view.ViewGroup) detail.findViewById(R.id.order_history_requirements)).getChildAt(0)).getText().toString());
        assertTrue(text(detail, R.id.statistics_cost).contains(String.valueOf(Math.round(m_finished.cost))));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.add_feedback_clickable).getVisibility());
        // The order has no rating yet, so the stars view stays hidden on its detail.
        assertEquals(View.GONE, detail.findViewById(R.id.finish_order_rating).getVisibility());
    }

    @Test
    public void feedbackSendsStarsChoicesCommentAndPhotosAndTheDetailShowsThem() throws Exception {
        OrdersHistoryActivity history = openHistory();
        View detail = openDetail(history, 0);
        detail.findViewById(R.id.add_feedback_clickable).performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.choice_recycler) != null);
        RatingBar stars = history.findViewById(R.id.finish_order_rating);
        // Stars are set before the choices are read. The first choice's title is drawn on two
        // lines, and it is sent with that line break turned into a space.
        stars.setRating(4);
        RecyclerView choices = history.findViewById(R.id.choice_recycler);
        Screens.idleUntil(() -> choices.getChildCount() > 0);
        assertEquals("Careful\ndriving", text(choices.getChildAt(0), R.id.choice_title));
        Screens.clickItem(choices, 0);

        ((LinkToOtherOptionView) history.findViewById(R.id.finish_order_comment_link)).getClickable().performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.order_comment) != null);
        ((TextView) history.findViewById(R.id.order_comment)).setText("  Good ride ");
        // Back leaves the comment screen. The comment typed with surrounding spaces is sent as
        // Good ride, then a blank line, then the chosen title.
        history.onBackPressed();
        Screens.idleUntil(() -> history.findViewById(R.id.finish_order_comment_link) != null);

        File photo = writePhoto(m_folder);
        // Each pass adds one photo through MediaViewerActivity. The viewer must ask for content
        // with ACTION_GET_CONTENT and finish once it gets the file, so two passes add the same
        // image twice.
        for (int i = 0; i < 2; i++) {
            history.findViewById(R.id.order_statistics_add_photo).performClick();
            MediaViewerActivity viewer = Screens.follow(history, MediaViewerActivity.class);
            Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            assertTrue(viewer.isFinishing());
        }
        RecyclerView photos = history.findViewById(R.id.order_statistics_selected_photos);
        Screens.idleUntil(() -> photos.getChildCount() == 2);
        // Removing the second photo leaves one, so exactly one photo must reach the server.
        photos.getChildAt(1).findViewById(R.id.order_statistics_remove_photo_img).performClick();
        Screens.idleUntil(() -> photos.getChildCount() == 1);

        history.findViewById(R.id.finish_order_comment_send).performClick();
        // The server's photo count is the signal that the send has completed, and only then are
        // the rating and text checked.
        Screens.idleUntil(() -> m_finished.photos.size() == 1);
        assertEquals(Integer.valueOf(4), m_finished.rating);
        assertEquals("Good ride\n\nCareful driving", m_finished.text);
        Screens.idleUntil(() -> history.findViewById(R.id.order_history_comment) != null
                && history.findViewById(R.id.order_history_comment).getVisibility() == View.VISIBLE);
        View rated = history.getWindow().getDecorView();
        // Once the detail is reloaded it shows the four stars sent, the combined text and the
        // photo titled by its number, starting from one.
        Screens.idleUntil(() -> ((RatingBar) rated.findViewById(R.id.finish_order_rating)).getRating() == 4);
        assertEquals("Good ride\n\nCareful driving", text(rated, R.id.order_history_comment));
        assertEquals("Photo 1", text(((RecyclerView) rated.findViewById(R.id.order_history_photos)).getChildAt(0), R.id.order_statistics_remove_photo_title));
    }

    /**
     * Chooses the action of the detail screen's "More" dialog.
     */
    static void chooseOption(OrdersHistoryActivity history, int action) {
        // Opens the More dialog. ShadowDialog only reports the latest dialog, so the wait is for
        // that dialog to be a showing AlertDialog.
        history.findViewById(R.id.menu_more_options).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Items are matched by their displayed string. An action missing from the list is
            // simply not clicked, and the caller's next assertion then fails.
            if (options.getItemAtPosition(i).equals(history.getString(action))) {
                options.performItemClick(null, i, i);
            }
        }
        // Idling the main looper lets the chosen action run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes the container's first child is a view group whose first child is the PlainMapView.
     * Any other layout throws ClassCastException.
     */
    private static PlainMapView shownMap(OrdersHistoryActivity history) {
        ViewGroup mapView = (ViewGroup) ((ViewGroup) history.findViewById(R.id.map_view_container)).getChildAt(0);
        return (PlainMapView) mapView.getChildAt(0);
    }

    /**
     * A ride paid by bonuses repeated from the history, its destination then cleared on the main
     * screen's form, leaves the form without one.
     */
    @Test
    public void theDestinationOfARepeatedBonusRideClearedOnTheFormIsRemoved() {
        // Payment is set to bonuses before the history loads, so that the repeated order carries
        // it.
        m_finished.payment = "bonuses";
        Intent toMain = Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get());
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        MainActivity main = screen.get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_history, 0);
        OrdersHistoryActivity history = Screens.follow(main, OrdersHistoryActivity.class);
        // MainActivity is paused and stopped while the history is on top. After the repeat it is
        // restarted and resumed, the same lifecycle it goes through when the history closes.
        screen.pause().stop();
        Screens.idleUntil(() -> ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() > 0);
        openDetail(history, 0).findViewById(R.id.repeat_order).performClick();
        screen.restart().resume();
        Screens.idleUntil(() -> "Harbour 2".equals(text(main.findViewById(R.id.menu_address_destination), R.id.title_holder)));
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_input_edit) != null);
        EditText input = main.findViewById(R.id.arrival_address_container).findViewById(R.id.address_input_edit);
        // Emptying the destination and pressing Done must clear the arrival on the order form, not
        // keep the repeated one.
        input.setText("");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(OrderManager.getInstance().getOrderForm().getArrival());
    }

    @Test
    public void repeatAndAnOrdersAddressFillTheOrderFormAndCloseTheHistory() {
        // The order's other-phone value must be copied into the form's other phone.
        m_finished.otherPhone = "+1 555 0100 900";
        OrdersHistoryActivity history = openHistory();
        openDetail(history, 0).findViewById(R.id.repeat_order).performClick();
        // Repeating an order finishes the history, so the filled form on the main screen is shown
        // next.
        assertTrue(history.isFinishing());
        OrderForm form = OrderManager.getInstance().getOrderForm();
        assertEquals("Lake Street 5", form.getDeparture().getTitle());
        assertEquals("Harbour 2", form.getArrival().getTitle());
        assertEquals(Integer.valueOf(1), form.getCrewType().getId());
        // The order's one option comes back as the crew type's first requirement, set to true.
        assertTrue(CrewRepository.getInstance().getRequirements(form.getCrewType()).get(0).getValue().getBooleanValue());
        assertEquals("+1 555 0100 900", form.getOtherPhone());

        OrdersHistoryActivity again = openHistory();
        openDetail(again, 0);
        // Reversing swaps the addresses: the old arrival becomes the departure and the old
        // departure becomes the arrival.
        chooseOption(again, R.string.order_history_reverse_order);
        assertTrue(again.isFinishing());
        OrderForm reversed = OrderManager.getInstance().getOrderForm();
        assertEquals("Harbour 2", reversed.getDeparture().getTitle());
        assertEquals("Lake Street 5", reversed.getArrival().getTitle());
    }

    @Test
    public void anUnrecognisedPickupIsNotOrderedFromUnlessTheServiceAllowsIt() {
        // The server marks the cancelled order's pickup as unrecognised. Using it as the departure
        // brings a toast, leaves the history open and leaves the form's departure empty, while the
        // recognised arrival can still be used.
        m_cancelled.route.get(0).recognized = false;
        OrdersHistoryActivity history = openHistory();
        ((TabLayout) history.findViewById(R.id.history_filter_tab)).getTabAt(1).select();
        Screens.idleUntil(() -> ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() == 1);
        openDetail(history, 0);
        chooseOption(history, R.string.order_history_use_departure);
        assertEquals("Address not found: where from?", ShadowToast.getTextOfLatestToast());
        assertFalse(history.isFinishing());
        assertNull(OrderManager.getInstance().getOrderForm().getDeparture());

        chooseOption(history, R.string.order_history_use_arrival);
        assertTrue(history.isFinishing());
        assertEquals("Station", OrderManager.getInstance().getOrderForm().getArrival().getTitle());
    }

    @Test
    public void chatHistoryShowsTheDriversLocationAndTheMapShowsTheTrack() {
        // A message with empty text and coordinates is listed as the driver's location, one minute
        // after the text message.
        History.Message message = new History.Message("driver", "I am at the gate", m_finished.createTime);
        History.Message location = new History.Message("driver", "", m_finished.createTime.plusMinutes(1));
        location.latitude = 50.501;
        location.longitude = 31.002;
        m_finished.chat.addAll(List.of(message, location));
        OrdersHistoryActivity history = openHistory();
        openDetail(history, 0);
        chooseOption(history, R.string.order_history_view_chat);
        ViewGroup messages = history.findViewById(R.id.chat_messages);
        Screens.idleUntil(() -> messages.getChildCount() == 2);
        assertEquals("I am at the gate", text(messages.getChildAt(0), R.id.chat_message_text));
        assertEquals("Driver's location", text(messages.getChildAt(1), R.id.chat_message_text));
        // Clicking the location entry opens a map whose first marker sits at those coordinates.
        messages.getChildAt(1).performClick();
        Screens.idleUntil(() -> !shownMap(history).getMarkers().isEmpty());
        PlainMapView.Marker driver = shownMap(history).getMarkers().get(0);
        assertEquals(50.501, driver.latitude, 1e-9);
        assertEquals(31.002, driver.longitude, 1e-9);

        // Two presses of back leave the chat map and then the chat, and return to the detail and
        // its map.
        history.onBackPressed();
        history.onBackPressed();
        history.findViewById(R.id.map_touchable_layer).performClick();
        // The full map draws the whole track as its route. The last point is at the arrival's
        // latitude, and two markers are shown.
        Screens.idleUntil(() -> shownMap(history).getRoute().size() == m_finished.track.size());
        assertEquals(50.53, shownMap(history).getRoute().get(m_finished.track.size() - 1)[0], 1e-9);
        assertEquals(2, shownMap(history).getMarkers().size());
    }

    @Test
    public void detailOpensTheFeedbacksPhotoRefreshesAndDeletesTheOrder() throws Exception {
        // Before the history loads, the order already has five stars, a text and one photo stored
        // in base64 under key 1.
        m_finished.rating = 5;
        m_finished.text = "Fine";
        m_finished.photos.put(1, Base64.getEncoder().encodeToString(Files.readAllBytes(writePhoto(m_folder).toPath())));
        OrdersHistoryActivity history = openHistory();
        View detail = openDetail(history, 0);
        RecyclerView photos = detail.findViewById(R.id.order_history_photos);
        Screens.idleUntil(() -> photos.getChildCount() == 1);
        Screens.clickItem(photos, 0);
        MediaViewerActivity viewer = Screens.follow(history, MediaViewerActivity.class);
        // The viewer gets a file path extra. The photo is written to a file named photo_ plus its
        // key, with a jpg extension, and the file must not be empty.
        File saved = new File(viewer.getIntent().getStringExtra("path"));
        assertTrue(saved.getName().equals("photo_1.jpg") && saved.length() > 0);

        // The crew is marked favourite on the server only now, so the favourite icon appearing
        // shows that the refresh reloaded the detail.
        m_world.history.lists.put(m_world.accounts.users.get("+15550100900").phone, new HashMap<>(Map.of("17", "favourite")));
        SwipeRefreshLayout refresh = history.findViewById(R.id.swipe_to_refresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called the way a swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Screens.idleUntil(() -> !refresh.isRefreshing() && detail.findViewById(R.id.crew_favorite).getVisibility() == View.VISIBLE);

        // Deleting the only finished order empties the first tab and removes the order from the
        // server's list.
        chooseOption(history, R.string.order_history_delete);
        Screens.idleUntil(() -> history.findViewById(R.id.history_empty).getVisibility() == View.VISIBLE);
        assertFalse(m_world.history.orders.contains(m_finished));
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.history_recycler)).getAdapter().getItemCount());
    }

    /**
     * Writes an 8 by 8 all-black RGB PNG to a new file in the folder.
     */
    static File writePhoto(TemporaryFolder folder) throws Exception {
        File photo = folder.newFile();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        return photo;
    }

    /**
     * The feedback screen of the detail's order, its stars set.
     */
    static void rate(OrdersHistoryActivity history, int stars) {
        // The entry must actually be shown, not just present, before it can take the click.
        Screens.idleUntil(() -> history.findViewById(R.id.add_feedback_clickable).isShown());
        history.findViewById(R.id.add_feedback_clickable).performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.choice_recycler) != null);
        ((RatingBar) history.findViewById(R.id.finish_order_rating)).setRating(stars);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE.
     */
    static void confirmDialog(int which) {
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void highStarsPutTheDriverAmongFavouritesAndLowStarsInTheBlackList() {
        // With requirements feedback turned on, a low rating offers requirements as its answers.
        // Here there is a single answer, Child seat.
        m_world.config.addProperty("requirements_feedback", true);
        History.Order second = m_world.history.finishRide(PHONE, 2, m_world.history.crew("23"), new JsonObject(),
                new History.Point("Harbour 2", 50.53, 31.04), new History.Point("Lake Street 5", 50.50, 31.00));
        OrdersHistoryActivity history = openHistory();
        // Orders are listed newest first, so the order added here is at position 0 and the setup's
        // finished order is at position 1.
        openDetail(history, 1);
        rate(history, 5);
        TextView button = history.findViewById(R.id.universal_button);
        // At five stars the universal button offers Favourites. Confirming the dialog changes its
        // label before anything is sent.
        Screens.idleUntil(() -> "Favourites".equals(button.getText().toString()));
        button.performClick();
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("In favourites", button.getText().toString());
        history.findViewById(R.id.finish_order_comment_send).performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.crew_favorite) != null
                && history.findViewById(R.id.crew_favorite).getVisibility() == View.VISIBLE);
        // Crew 17 of the setup's order ends up in the favourites list on the server.
        assertEquals("favourite", m_world.history.lists.get("+15550100900").get("17"));

        history.onBackPressed();
        openDetail(history, 0);
        rate(history, 1);
        RecyclerView answers = history.findViewById(R.id.choice_recycler);
        Screens.idleUntil(() -> answers.isShown() && answers.getChildCount() == 1);
        assertEquals("Child seat", text(answers.getChildAt(0), R.id.choice_title));
        TextView black = history.findViewById(R.id.universal_button);
        Screens.idleUntil(() -> "Black list".equals(black.getText().toString()));
        black.performClick();
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("In the black list", black.getText().toString());
        history.findViewById(R.id.finish_order_comment_send).performClick();
        Screens.idleUntil(() -> second.rating != null);
        // Crew 23 of the order added here ends up in the black list.
        assertEquals("black", m_world.history.lists.get("+15550100900").get("23"));
    }

    @Test
    public void withoutTheListsALowRatingAsksWhatWentWrongAndEachOrdersPhotosCountFromOne() throws Exception {
        // With both lists turned off, a two-star rating asks what went wrong instead of offering a
        // list button.
        m_world.config.addProperty("favourites_enabled", false);
        m_world.config.addProperty("black_list_enabled", false);
        History.Order second = m_world.history.finishRide(PHONE, 2, m_world.history.crew("23"), new JsonObject(),
                new History.Point("Harbour 2", 50.53, 31.04), new History.Point("Lake Street 5", 50.50, 31.00));
        File photo = writePhoto(m_folder);
        OrdersHistoryActivity history = openHistory();
        for (History.Order order : List.of(m_finished, second)) {
            openDetail(history, order == m_finished ? 1 : 0);
            rate(history, 2);
            assertEquals("Sorry. What went wrong?", text(history.getWindow().getDecorView(), R.id.finish_order_rating_comment));
            history.findViewById(R.id.order_statistics_add_photo).performClick();
            MediaViewerActivity viewer = Screens.follow(history, MediaViewerActivity.class);
            shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
            history.findViewById(R.id.finish_order_comment_send).performClick();
            // the detail shows the rating sent, so its refresh is over before the next order
            Screens.idleUntil(() -> order.photos.size() == 1 && history.findViewById(R.id.finish_order_comment_send) == null
                    && ((RatingBar) history.findViewById(R.id.finish_order_rating)).getRating() == 2);
            // Each order's single photo is stored under key 1, so the numbering starts again for
            // each order and does not continue from the previous one.
            assertEquals(Set.of(1), order.photos.keySet());
            history.onBackPressed();
        }
    }

    @Test
    public void feedbackIsTakenOnlyWithinItsTimeAndARefusalIsReported() {
        // This order finished two days ago and is listed first. Feedback is no longer allowed for
        // it, so its feedback entry is hidden.
        History.Order old = m_world.history.finishRide(PHONE, 1, null, new JsonObject(),
                new History.Point("Mill Road 1", 50.49, 31.01), new History.Point("Station", 50.52, 30.98));
        old.finishTime = old.finishTime.minusDays(2);
        OrdersHistoryActivity history = openHistory();
        assertEquals(View.GONE, openDetail(history, 0).findViewById(R.id.add_feedback_clickable).getVisibility());
        history.onBackPressed();

        openDetail(history, 1);
        rate(history, 3);
        // The server's feedback window closes only after the form is already open. The server
        // refuses the send, the app shows a retry dialog and keeps the send button.
        LocalDateTime finished = m_finished.finishTime;
        m_finished.finishTime = finished.minusDays(2);
        history.findViewById(R.id.finish_order_comment_send).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Check the connection and send it again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(m_finished.rating);
        assertEquals(View.VISIBLE, history.findViewById(R.id.finish_order_comment_send).getVisibility());

        // With the finish time restored, confirming the dialog sends again, and the server stores
        // the three stars.
        m_finished.finishTime = finished;
        confirmDialog(DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> m_finished.rating != null);
        assertEquals(Integer.valueOf(3), m_finished.rating);
    }
}
