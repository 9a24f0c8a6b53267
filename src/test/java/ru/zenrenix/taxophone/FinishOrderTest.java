/*
 * Robolectric tests of the end-of-ride payment screen against the test server. The @Before signs a
 * user in, gives them one saved card and records a finished ride for them. Each test then changes
 * the user, card, order or payments state and opens the screen with open or openByCard. Those
 * methods start FinishOrderActivity through follow, which records each controller so closeScreens
 * can tear it down. Assertions check both the screen's text and the server's state: the paid flag,
 * the payment kind, bonuses, promo counters and tips. Waits go through Screens.idleUntil, which
 * polls until its condition holds.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import items.CardItemView;
import items.PaymentItemView;
import orders.OrderManager;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import standin.server.Accounts;
import standin.server.History;
import standin.server.Payments;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * Paying a ride that ended, from the finished order that the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderTest {
    static final String PHONE = "+1 555 0100 500";

    private World m_world;
    private Accounts.User m_user;
    private Payments.Card m_card;
    private History.Order m_order;
    private final List<ActivityController<?>> m_opened = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, PHONE);
        m_user = m_world.accounts.users.get("+15550100500");
        m_card = new Payments.Card("card-1", "Visa •••• 4242");
        m_user.cards.add(m_card);
        // The finished ride's crew is 17, its pickup is "Lake Street 5" and its arrival is
        // "Harbour 2". The last test checks those addresses on the completion and history screens.
        m_order = m_world.history.finishRide(PHONE, 1, m_world.history.crew("17"), new JsonObject(),
                new History.Point("Lake Street 5", 50.50, 31.00), new History.Point("Harbour 2", 50.53, 31.04));
    }

    /**
     * Closes the screens that the test opened, so that nothing of theirs runs on in the next.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : m_opened) {
            // The calls follow the activity lifecycle order, pause then stop then destroy, so each
            // screen's callbacks end before the next test starts.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Opens the activity that the screen starts next, which must be of the given type.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // The started intent's class is checked before the activity is built, so if a different
        // screen opens, the test fails naming both classes.
        Intent next = Screens.nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through creation to resumed and visible before the test
        // touches its views.
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        m_opened.add(screen);
        return screen.get();
    }

    /**
     * The screen that the ride's end opens, the order's payment loaded.
     */
    private FinishOrderActivity open() {
        Screens.chooseCity();
        OrderManager.getInstance().refreshOrderAndClient(m_order.id);
        Activity ride = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity stands as the launcher, so the intent that startNotReadyToProcess starts
        // can be read back from it.
        FinishOrderActivity.startNotReadyToProcess(ride);
        FinishOrderActivity finish = follow(ride, FinishOrderActivity.class);
        // The wait ends on whichever appears first: the completion cost that a cash ride shows, or
        // the saved card's payment row. That lets open serve both kinds of order.
        Screens.idleUntil(() -> finish.findViewById(R.id.completion_cost) != null || row(finish, m_card.title) != null);
        return finish;
    }

    /**
     * The card payment screen, the user's card row shown.
     */
    private FinishOrderActivity openByCard() {
        // The payment kind is set on the server's order before open reloads it, so the screen
        // shows the card payment options.
        m_order.payment = "card";
        return open();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The payment options' row with the title; null when none shows.
     */
    static PaymentItemView row(Activity activity, String title) {
        // rows is null when the options layout is absent, as on the completion view. The loop
        // condition then returns null instead of throwing.
        ViewGroup rows = activity.findViewById(R.id.payment_options_list_layout);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only shown rows match, so a row that is hidden with the same title does not count;
            // the card deletion test relies on this to see the card gone.
            if (row.isShown() && ((TextView) row.findViewById(R.id.payment_item_title)).getText().toString().equals(title)) {
                return (PaymentItemView) row;
            }
        }
        return null;
    }

    static AlertDialog dialogTitled(String title) {
        // The wait matches the newest dialog's title as well as its type and showing state, so an
        // earlier dialog still on top is not mistaken for the expected one.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private void waitPaid(FinishOrderActivity finish) {
        // Both the server's paid flag and the screen's text must agree. For example, a cost of
        // 12.6 rounds to 13 and needs "Paid: $13…".
        Screens.idleUntil(() -> m_order.paid && finish.findViewById(R.id.completion_paid) != null
                && text(finish, R.id.completion_paid).startsWith("Paid: $" + Math.round(m_order.cost)));
    }

    @Test
    public void cashRideShowsItsResultAndIsMarkedPaid() {
        FinishOrderActivity finish = open();
        waitPaid(finish);
        assertEquals("Cost: $" + Math.round(m_order.cost), text(finish, R.id.completion_cost));
        assertEquals("cash", m_order.payment);
        assertEquals("The ride is paid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCardPaysTheRide() {
        FinishOrderActivity finish = openByCard();
        assertEquals("To pay: $" + Math.round(m_order.cost), text(finish, R.id.finish_payment_due));
        finish.findViewById(R.id.finish_payment_pay).performClick();
        waitPaid(finish);
        assertEquals("card", m_order.payment);
    }

    @Test
    public void cashChosenInPlaceOfTheCardPaysTheRide() {
        FinishOrderActivity finish = openByCard();
        // Picking the Cash row alone is expected to pay the ride, with no press of the pay button.
        row(finish, "Cash").performClick();
        waitPaid(finish);
        assertEquals("cash", m_order.payment);
    }

    @Test
    public void cardThatAsksItsCodePaysOnceTheCodeIsRight() {
        // A card with an auth code makes paying ask for the code in a "Card confirmation" dialog;
        // entering the same "4321" lets the payment through.
        m_card.authCode = "4321";
        FinishOrderActivity finish = openByCard();
        finish.findViewById(R.id.finish_payment_pay).performClick();
        AlertDialog code = dialogTitled("Card confirmation");
        ((EditText) code.findViewById(R.id.card_auth_code)).setText("4321");
        click(code, DialogInterface.BUTTON_POSITIVE);
        waitPaid(finish);
    }

    @Test
    public void wrongCodeLeavesTheRideUnpaid() {
        m_card.authCode = "4321";
        FinishOrderActivity finish = openByCard();
        finish.findViewById(R.id.finish_payment_pay).performClick();
        AlertDialog code = dialogTitled("Card confirmation");
        ((EditText) code.findViewById(R.id.card_auth_code)).setText("1111");
        click(code, DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> "The payment did not go through".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(m_order.paid);
        assertTrue(finish.findViewById(R.id.finish_payment_pay).isEnabled());
    }

    @Test
    public void heldCardShareIsConfirmedAndItsFailureTold() {
        m_card.declined = true;
        m_order.payment = "card";
        // The held payment shows a "Please wait" dialog as soon as the screen opens, without a
        // press of pay. The declined card then makes the server mark the payment "failed".
        m_world.payments.order(m_order).hold = true;
        FinishOrderActivity finish = open();
        AlertDialog held = dialogTitled("Please wait");
        Screens.idleUntil(() -> "The payment did not go through".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("failed", m_world.payments.order(m_order).state);
        // The wait dialog is dismissed, and pressing pay again must bring up "Payment failed"
        // while the ride stays unpaid.
        click(held, DialogInterface.BUTTON_POSITIVE);
        finish.findViewById(R.id.finish_payment_pay).performClick();
        click(dialogTitled("Payment failed"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(m_order.paid);
        assertEquals("failed", m_world.payments.order(m_order).state);
    }

    @Test
    public void bonusesAndCardSplitTheRideWithAPromoCodeAndTheCardPaysTips() {
        m_user.bonuses = 40;
        // A promo code worth 20 is added to the user's list; its use counter is expected to read 1
        // after this one payment.
        m_world.payments.promoCodes.put(m_user.phone, new ArrayList<>(List.of(
                new Payments.Promo("SPRING", "promo", 20, "2099-12-31", 2))));
        FinishOrderActivity finish = openByCard();
        row(finish, "Bonuses").performClick();
        RecyclerView codes = finish.findViewById(R.id.finish_payment_promo_codes);
        // The promo list must show its one code before it can be clicked.
        Screens.idleUntil(() -> codes.getChildCount() == 1);
        Screens.clickItem(codes, 0);
        long cost = Math.round(m_order.cost);
        // Worked through with a rounded cost of 100: the promo brings the amount due to 80, and 30
        // in bonuses then brings it to 50.
        Screens.idleUntil(() -> text(finish, R.id.finish_payment_due).equals("To pay: $" + (cost - 20)));
        assertEquals("SPRING", m_world.payments.order(m_order).promoCode);
        ((EditText) finish.findViewById(R.id.finish_payment_bonus)).setText("30");
        finish.findViewById(R.id.finish_payment_distribution_confirm).performClick();
        Screens.idleUntil(() -> text(finish, R.id.finish_payment_due).equals("To pay: $" + (cost - 20 - 30)));
        finish.findViewById(R.id.finish_payment_pay).performClick();
        Screens.idleUntil(() -> m_order.paid && finish.findViewById(R.id.completion_paid) != null
                && text(finish, R.id.completion_paid).contains("Bonuses used: 30"));
        // 40 bonuses minus the 30 spent leaves 10.
        assertEquals(10, m_user.bonuses, 0);
        assertEquals(1, m_world.payments.promoCodes.get(m_user.phone).get(0).counter);

        // After payment, the award link opens the tip entry; sending 50 must store 50 as the
        // order's tips.
        finish.findViewById(R.id.completion_award_link).performClick();
        ((EditText) finish.findViewById(R.id.completion_award_amount)).setText("50");
        finish.findViewById(R.id.completion_action).performClick();
        Screens.idleUntil(() -> finish.findViewById(R.id.completion_tips_success).isShown());
        assertEquals(50, m_order.tips, 0);
    }

    @Test
    public void moreBonusesThanTheUserHasAreRefused() {
        // Asking for 30 bonuses when the user has 10 is refused with a toast, and the server's
        // order keeps a bonus of 0.
        m_user.bonuses = 10;
        FinishOrderActivity finish = openByCard();
        row(finish, "Bonuses").performClick();
        ((EditText) finish.findViewById(R.id.finish_payment_bonus)).setText("30");
        finish.findViewById(R.id.finish_payment_distribution_confirm).performClick();
        Screens.idleUntil(() -> "Could not split the payment".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, m_world.payments.order(m_order).bonus, 0);
    }

    /**
     * The add-card screen that the options' add-card row opens, the card's number typed and
     * sent.
     */
    private AddCardActivity addCard(FinishOrderActivity finish, String number) {
        // The Add a card row first asks in a "New card" dialog, and its positive button starts
        // AddCardActivity, which follow then opens.
        row(finish, "Add a card").performClick();
        click(dialogTitled("New card"), DialogInterface.BUTTON_POSITIVE);
        AddCardActivity add = follow(finish, AddCardActivity.class);
        ((EditText) add.findViewById(R.id.add_card_number)).setText(number);
        ((EditText) add.findViewById(R.id.add_card_expiry)).setText("12/99");
        add.findViewById(R.id.add_card_button).performClick();
        return add;
    }

    @Test
    public void addedCardShowsInTheOptionsAndADeletedOneGoes() {
        FinishOrderActivity finish = openByCard();
        AddCardActivity add = addCard(finish, "5555 5555 5555 4444");
        Screens.idleUntil(add::isFinishing);
        // Robolectric does not deliver activity results by itself, so the add screen's result
        // intent is handed to the finish screen here.
        shadowOf(finish).receiveResult(new Intent(finish, AddCardActivity.class), Activity.RESULT_OK,
                shadowOf(add).getResultIntent());
        Screens.idleUntil(() -> row(finish, "Mastercard •••• 4444") != null);
        assertEquals(2, m_user.cards.size());

        ((CardItemView) row(finish, m_card.title)).findViewById(R.id.payment_item_action).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Screens.idleUntil(() -> row(finish, m_card.title) == null && row(finish, "Mastercard •••• 4444") != null);
        assertEquals(1, m_user.cards.size());
        ViewGroup rows = finish.findViewById(R.id.payment_options_list_layout);
        // After the deletion, the Add a card row must still be the last of the options.
        assertEquals("Add a card", ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.payment_item_title)).getText().toString());
    }

    @Test
    public void cardNumberThatFailsTheCheckIsNotAdded() {
        // This number differs from the accepted one only in its last digit. It is refused with a
        // toast, the add screen stays open and the user still has one card.
        AddCardActivity add = addCard(openByCard(), "5555 5555 5555 4445");
        Screens.idleUntil(() -> "Invalid card number".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(1, m_user.cards.size());
    }

    @Test
    public void afterPayingTheRideItsDetailsSharingAndRatingShowAndDoneLeavesToTheMainScreen() {
        // Both flags make the paid ride open the sharing screen, and closing that screen is
        // followed by the rating question, which is declined here.
        m_world.config.addProperty("sharing_after_ride", true);
        m_world.config.addProperty("rate_app", true);
        FinishOrderActivity finish = open();
        waitPaid(finish);
        SharingActivity sharing = follow(finish, SharingActivity.class);
        sharing.findViewById(R.id.close_screen_img).performClick();
        click(dialogTitled("Do you like the app?"), DialogInterface.BUTTON_NEGATIVE);

        // The details link opens the order history, which must show the ride's arrival, while the
        // completion route shows its pickup.
        finish.findViewById(R.id.completion_details).performClick();
        OrdersHistoryActivity history = follow(finish, OrdersHistoryActivity.class);
        Screens.idleUntil(() -> history.findViewById(R.id.order_history_address_view) != null);
        assertEquals("Harbour 2", HistoryTest.text(history.findViewById(R.id.root_view), R.id.history_address_arrival));
        assertTrue(text(finish, R.id.completion_route).contains("Lake Street 5"));

        // The completion action must start the main screen and finish this one.
        finish.findViewById(R.id.completion_action).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(finish).getComponent().getClassName());
        assertTrue(finish.isFinishing());
    }
}
