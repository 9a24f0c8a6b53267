/*
 * End-to-end Robolectric tests that drive a ride from the main screen's form through crew
 * selection to the finishing screen, against a World from TaxiServer.start(). Screens are built as
 * ActivityControllers kept in s_opened: follow checks the intent a screen started, closes finished
 * screens and sets up the next, and closeScreens tears down the rest after each test. signIn gives
 * the user a saved card, ride places and completes one order, and mainAfter brings back a
 * refreshed main screen. The tests chain these with payment, bonuses, the history, rating, Repeat
 * and tips.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import clients.ClientManager;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import standin.server.Accounts;
import standin.server.History;
import standin.server.Payments;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * A ride ordered from the main screen's form, from its end to its payment, the history, Repeat
 * and the rating, and one on the company account with its tips, with the graphics that the app's
 * start runs with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderedRideTest {
    /**
     * The signed-in phone; signIn looks the same user up in the accounts by the number written
     * without spaces.
     */
    static final String PHONE = "+1 555 0100 800";
    /**
     * The saved card's label, which also finds its row on the payment page and on the finishing
     * screen.
     */
    static final String CARD = "Visa •••• 4242";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();
    /**
     * Static so that the static helper follow can register screens; closeScreens must clear it, or
     * controllers left from one test would be torn down again in the next.
     */
    private static final List<ActivityController<?>> s_opened = new ArrayList<>();

    /**
     * Closes the screens that the test opened, so that nothing of theirs runs on in the next.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : s_opened) {
            screen.pause().stop().destroy();
        }
        s_opened.clear();
    }

    /**
     * Opens the activity that the screen starts next; the screens that finished are closed, as
     * the system closes them.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = Screens.nextStarted(from);
        // Fails the test when the started intent targets any activity other than the expected one.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Iterates over a copy because finished controllers are removed from s_opened inside the
        // loop.
        for (ActivityController<?> screen : new ArrayList<>(s_opened)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                s_opened.remove(screen);
            }
        }
        // setup runs the new screen through its start lifecycle on the very intent the previous
        // screen started, so it sees the same extras.
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        s_opened.add(screen);
        return screen.get();
    }

    /**
     * The order placed from the main screen's form, its addresses picked, its entrance given and
     * the saved card chosen, or the company account Acme, driven by the server to its end, which
     * opens the finishing screen, its card row loaded, or the company's ride's result.
     */
    private static FinishOrderActivity ride(World world, MainActivity main, String pickup, boolean company) {
        // Pickup and destination are each chosen through the address search with
        // OrderFormTest.pick; the destination opens through its clickable area.
        main.findViewById(R.id.menu_address_pickup).performClick();
        OrderFormTest.pick(main, pickup, pickup);
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        OrderFormTest.pick(main, "Mill Road 3", "Mill Road 3");
        // Opens the payment page; the company branch clicks the parent of the row showing the
        // account's name, then waits until ClientManager reports a business client.
        main.findViewById(R.id.payment_type_tab_view).performClick();
        if (company) {
            ((View) OrderFormTest.row(main, R.id.client_type_name, "Acme").getParent()).performClick();
            Screens.idleUntil(() -> ClientManager.getInstance().getClientInfo().isBusiness());
        } else {
            OrderFormTest.paymentRow(main, CARD).performClick();
        }
        // Back closes the payment page so that the form's order button can be pressed.
        main.onBackPressed();
        // The ride count before ordering is the index the new ride will get, so the helper also
        // works for a test's second ride.
        int rides = world.rides.rides.size();
        OrderFormTest.orderGivingEntrance(main, "1", "");
        Screens.idleUntil(() -> world.rides.rides.size() > rides);
        // The company account is sent as cashless, the saved card as card.
        assertEquals(company ? "cashless" : "card", world.rides.rides.get(rides).paymentMethod);
        SelectCrewActivity screen = follow(main, SelectCrewActivity.class);
        // Moving the server's time an hour ahead ends the ride, and the crew screen then starts
        // the finishing screen.
        world.rides.advance(Duration.ofHours(1));
        FinishOrderActivity finish = follow(screen, FinishOrderActivity.class);
        // The main screen that the ride's end brings back shows again once the finishing screen closes
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(screen).getComponent().getClassName());
        // Requires both the paid line, or the card row, and no dialog still showing, so the caller
        // starts on a settled finishing screen.
        Screens.idleUntil(() -> (company ? finish.findViewById(R.id.completion_paid) : FinishOrderTest.row(finish, CARD)) != null
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return finish;
    }

    /**
     * The finishing screen's Done, once it shows the ride's result, brings back the main screen
     * beneath (its intent clears the screens above it): its form reads as a new one, on the
     * tariffs' own prices, with all its tabs.
     */
    private static void mainAfter(Activity finish, ActivityController<MainActivity> main) throws Exception {
        // Done is pressed only once it is shown, since it appears after the ride's result.
        Screens.idleUntil(() -> finish.findViewById(R.id.completion_action) != null && finish.findViewById(R.id.completion_action).isShown());
        finish.findViewById(R.id.completion_action).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(finish).getComponent().getClassName());
        // Cycling the main screen through pause, stop, restart and resume plays its return to the
        // front.
        main.pause().stop().restart().resume();
        View form = main.get().findViewById(R.id.crew_types_view_container);
        // The requirements tab and a minimum price of from $100 are what a reset form shows.
        Screens.idleUntil(() -> form.findViewById(R.id.requirements_tab_view).isShown() && "from $100".equals(HistoryTest.text(form, R.id.min_price)));
        // A picture of the refreshed main screen is written under target/screens.
        AppStart.show(main.get(), new java.io.File("target/screens", "main-after-ride.png"));
    }

    /**
     * Signs in as the user of the rides, whose card is saved.
     */
    private static Accounts.User signIn(World world) {
        Screens.signIn(world.accounts, PHONE);
        // Accounts keys users by the phone number written without spaces.
        Accounts.User user = world.accounts.users.get("+15550100800");
        // The card's id card-1 is the tag the tip test later clicks to pick it.
        user.cards.add(new Payments.Card("card-1", CARD));
        return user;
    }

    @Test
    public void aRideOrderedInTheAppIsPaidShownInTheHistoryRepeatedAndRated() throws Exception {
        World world = TaxiServer.start().getWorld();
        Accounts.User user = signIn(world);
        // The main screen is opened from the intent that the initial screen starts after sign-in
        // and the city choice.
        Screens.chooseCity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get())).setup();
        FinishOrderActivity finish = ride(world, main.get(), "Pine Avenue 1", false);
        History.Order first = world.history.orders.get(0);
        assertEquals(world.rides.rides.get(0).id, first.id);
        // The amount due is the cost rounded to whole dollars; a cost of 12.6 would show To pay:
        // $13.
        assertEquals("To pay: $" + Math.round(first.cost), FinishOrderTest.text(finish, R.id.finish_payment_due));
        finish.findViewById(R.id.finish_payment_pay).performClick();
        // Waits until the server records the order as paid and by card.
        Screens.idleUntil(() -> first.paid && "card".equals(first.payment));

        // Bonuses are given on the server before the second ride so that its finishing screen
        // offers them.
        user.bonuses = 40;
        mainAfter(finish, main);
        FinishOrderActivity second = ride(world, main.get(), "Harbor Street 2", false);
        History.Order next = world.history.orders.get(1);
        // Spending 30 of the 40 bonuses lowers the due amount by 30: a cost of 210.4 rounds to
        // 210, so the screen must read To pay: $180.
        FinishOrderTest.row(second, "Bonuses").performClick();
        ((EditText) second.findViewById(R.id.finish_payment_bonus)).setText("30");
        second.findViewById(R.id.finish_payment_distribution_confirm).performClick();
        Screens.idleUntil(() -> FinishOrderTest.text(second, R.id.finish_payment_due).equals("To pay: $" + (Math.round(next.cost) - 30)));
        second.findViewById(R.id.finish_payment_pay).performClick();
        Screens.idleUntil(() -> next.paid && next.bonusAmount == 30);
        // Neither ride was cancelled along the way.
        assertTrue(world.rides.rides.stream().allMatch(ride -> ride.cancelled == null));

        // Back leaves the ended ride as Done does: the main screen's form searches a destination again
        second.onBackPressed();
        // The main screen is only paused and resumed here, unlike the full cycle in mainAfter.
        main.pause().resume();
        main.get().findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        Screens.idleUntil(() -> main.get().findViewById(R.id.address_input_edit) != null && main.get().findViewById(R.id.address_input_edit).isShown());
        main.get().onBackPressed();
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_history, 0);
        OrdersHistoryActivity history = Screens.follow(main.get(), OrdersHistoryActivity.class);
        // Pausing the main screen while the history covers it follows the lifecycle the system
        // would run.
        main.pause();
        // Two rows are expected, one for each ride.
        Screens.idleUntil(() -> history.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() == 2);
        // Each row shows its own ride's time
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        // The list is newest first, so row i shows ride 1 - i; the server's creation time is read
        // as UTC and formatted in the default zone as dd.MM.yyyy HH:mm.
        for (int i = 0; i < 2; i++) {
            assertEquals(shown.format(Date.from(world.rides.rides.get(1 - i).created.toInstant(ZoneOffset.UTC))), HistoryTest.text(
                    ((RecyclerView) history.findViewById(R.id.history_recycler)).findViewHolderForAdapterPosition(i).itemView, R.id.history_address_time));
        }
        // Row 0 is therefore the second ride.
        assertEquals("Harbor Street 2", HistoryTest.text(HistoryTest.openDetail(history, 0), R.id.history_address_departure));
        history.onBackPressed();
        View detail = HistoryTest.openDetail(history, 1);
        assertEquals("Pine Avenue 1", HistoryTest.text(detail, R.id.history_address_departure));
        assertEquals("Mill Road 3", HistoryTest.text(detail, R.id.history_address_arrival));
        // No option was set on the form: the detail lists only the cargo's default
        ViewGroup options = detail.findViewById(R.id.order_history_requirements);
        assertEquals(1, options.getChildCount());
        assertEquals("Cargo, m³: 0.5", ((TextView) options.getChildAt(0)).getText().toString());

        // Rates the first ride 5, then marks its crew favourite by confirming the dialog.
        HistoryTest.rate(history, 5);
        TextView favourites = history.findViewById(R.id.universal_button);
        Screens.idleUntil(() -> "Favourites".equals(favourites.getText().toString()));
        favourites.performClick();
        HistoryTest.confirmDialog(DialogInterface.BUTTON_POSITIVE);
        ((LinkToOtherOptionView) history.findViewById(R.id.finish_order_comment_link)).getClickable().performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.order_comment) != null);
        ((TextView) history.findViewById(R.id.order_comment)).setText("Good ride");
        history.onBackPressed();
        Screens.idleUntil(() -> history.findViewById(R.id.finish_order_comment_link) != null);
        File photo = HistoryTest.writePhoto(m_folder);
        // Attaches the same photo twice: each click opens the media viewer, whose
        // started-for-result intent is answered with the file's URI.
        for (int i = 0; i < 2; i++) {
            history.findViewById(R.id.order_statistics_add_photo).performClick();
            MediaViewerActivity viewer = Screens.follow(history, MediaViewerActivity.class);
            shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(photo)));
        }
        history.findViewById(R.id.finish_order_comment_send).performClick();
        // After sending, the first order holds both photos, the rating and the comment, and the
        // user's list marks its crew favourite.
        Screens.idleUntil(() -> first.photos.size() == 2);
        assertEquals(Integer.valueOf(5), first.rating);
        assertTrue(first.text.startsWith("Good ride"));
        assertEquals("favourite", world.history.lists.get("+15550100800").get(first.crew.id));

        Screens.idleUntil(() -> history.findViewById(R.id.repeat_order) != null && history.findViewById(R.id.repeat_order).isShown());
        // Repeat finishes the history screen and fills the main form with the first ride's pickup
        // and destination.
        history.findViewById(R.id.repeat_order).performClick();
        assertTrue(history.isFinishing());
        main.resume();
        Screens.idleUntil(() -> "Pine Avenue 1".equals(HistoryTest.text(main.get().getWindow().getDecorView(), R.id.menu_address_pickup)));
        assertEquals("Mill Road 3", HistoryTest.text(main.get().findViewById(R.id.menu_address_destination), R.id.title_holder));
    }

    /**
     * A ride on the company account, Acme chosen on the form's payment page, ends paid from it; a
     * tip by the declined card tells that it failed, offering Retry, and the server holds none; one
     * by the good card lands.
     */
    @Test
    public void aRideOnTheCompanyAccountIsPaidFromItAndATipByADeclinedCardIsToldFailed() throws Exception {
        World world = TaxiServer.start().getWorld();
        Accounts.User user = signIn(world);
        // A second card that the server declines, used for the failed tip.
        user.cards.add(new Payments.Card("card-2", "Mastercard •••• 4444"));
        user.cards.get(1).declined = true;
        // A company account whose balance of 300 pays for the ride.
        Accounts.Account acme = new Accounts.Account(7, "business", "Acme", 300);
        user.accounts.add(acme);
        FinishOrderActivity finish = ride(world, OrderFormTest.mainScreen(), "Pine Avenue 1", true);
        History.Order order = world.history.orders.get(0);
        Screens.idleUntil(() -> FinishOrderTest.text(finish, R.id.completion_paid).startsWith("Paid: $" + Math.round(order.cost)));
        // The ride's cost comes off the account: a cost of 42.5 takes the balance from 300 to
        // 257.5, compared within half a cent.
        assertEquals(300 - order.cost, acme.balance, 0.005);

        finish.findViewById(R.id.completion_award_link).performClick();
        RadioGroup cards = finish.findViewById(R.id.completion_award_cards);
        // One radio button for each card, each tagged with its card id.
        Screens.idleUntil(() -> cards.getChildCount() == 2);
        cards.findViewWithTag("card-2").performClick();
        ((EditText) finish.findViewById(R.id.completion_award_amount)).setText("20");
        finish.findViewById(R.id.completion_action).performClick();
        // The declined card gives the failure dialog offering Retry; its negative button gives up,
        // and the server records no tip.
        AlertDialog failed = FinishOrderTest.dialogTitled("The tip did not go through");
        assertEquals("Retry", failed.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, order.tips, 0);
        // The amount typed before stays in the field, so choosing card-1 and pressing the action
        // again sends 20.
        finish.findViewById(R.id.completion_award_link).performClick();
        cards.findViewWithTag("card-1").performClick();
        finish.findViewById(R.id.completion_action).performClick();
        Screens.idleUntil(() -> finish.findViewById(R.id.completion_tips_success).isShown());
        assertEquals(20, order.tips, 0);
    }
}
