/*
 * Robolectric tests of the balance top-up screen against the test server. The @Before signs in a
 * user with a balance of 5 and one saved card. open starts FundsFillingActivity from a bare
 * activity with a close callback, and follow waits until the loading indicator is gone. pay types
 * an amount and presses the action button, and enterCode answers a card-code dialog. Assertions
 * check the server balance, the screen's amount text and, in one test, the profile's balance link.
 * The wallet client's ready flag is global, so the @After resets it for later tests.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import standin.server.Accounts;
import standin.server.Payments;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class FundsFillingTest {
    private World m_world;
    private Accounts.User m_user;
    private Payments.Card m_card;
    /**
     * This flag is set only by the callback passed to start, and is checked after the action
     * button is pressed on the confirmed screen.
     */
    private boolean m_closed;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, "+1 555 0100 400");
        m_user = m_world.accounts.users.get("+15550100400");
        m_user.balance = 5;
        m_card = new Payments.Card("card-1", "Visa •••• 4242");
        m_user.cards.add(m_card);
    }

    @After
    public void stopGpay() {
        // The ready flag is set through a static call, so a test that turns it on would otherwise
        // leave it on for every test after.
        PaymentsClient.setReadyToPay(false);
    }

    private FundsFillingActivity open() {
        Activity order = Robolectric.buildActivity(Activity.class).setup().get();
        FundsFillingActivity.start(order, () -> m_closed = true);
        return follow(order);
    }

    private static FundsFillingActivity follow(Activity from) {
        FundsFillingActivity topUp = Screens.follow(from, FundsFillingActivity.class);
        // Once the loading indicator is gone, the balance and the card list have been filled, and
        // tests can read them.
        Screens.idleUntil(() -> topUp.findViewById(R.id.user_info_load_progress).getVisibility() == View.GONE);
        return topUp;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pay(Activity activity, String amount) {
        ((TextView) activity.findViewById(R.id.bonus_selected_value)).setText(amount);
        activity.findViewById(R.id.action_button).performClick();
    }

    @Test
    public void savedCardRaisesTheBalanceAndEmptyAmountIsRefused() {
        FundsFillingActivity topUp = open();
        assertEquals("$5", text(topUp, R.id.item_payment_options_amount));
        RadioGroup cards = topUp.findViewById(R.id.payment_options_list_layout);
        assertEquals(1, cards.getChildCount());
        assertEquals("Visa •••• 4242", ((RadioButton) cards.getChildAt(0)).getText().toString());
        // The only saved card is preselected, so pay works without choosing a card.
        assertTrue(((RadioButton) cards.getChildAt(0)).isChecked());

        // An empty amount is refused with a toast, and the balance stays 5.
        pay(topUp, "");
        assertEquals("Enter the amount to add", ShadowToast.getTextOfLatestToast());

        // 5 + 20 makes 25. After that, the shadow overlay is hidden and the result is RESULT_OK,
        // and a second press of the action button closes the screen and runs the callback.
        pay(topUp, "20");
        Screens.idleUntil(() -> topUp.findViewById(R.id.transfer_confirmed_img).getVisibility() == View.VISIBLE);
        assertEquals(25, m_user.balance, 0);
        assertEquals("$25", text(topUp, R.id.item_payment_options_amount));
        assertEquals(View.GONE, topUp.findViewById(R.id.funds_filling_shadow).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(topUp).getResultCode());
        topUp.findViewById(R.id.action_button).performClick();
        assertTrue(topUp.isFinishing() && m_closed);
    }

    /**
     * The top bar's back arrow.
     */
    private static void back(Activity activity) {
        ((TopBarView) activity.findViewById(R.id.standard_top_bar)).getBackButton().performClick();
    }

    private static void enterCode(String code) {
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.card_auth_code)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void topUpsByAPlainCardAndByACodeAskingCardShowOnTheProfile() {
        // The second card needs code "1234", so paying with it opens a code dialog.
        Payments.Card asking = new Payments.Card("card-2", "Visa •••• 1881");
        asking.authCode = "1234";
        m_user.cards.add(asking);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        TextView balance = profile.findViewById(R.id.detail_link).findViewById(R.id.link_view);
        Screens.idleUntil(() -> "Balance: $5".contentEquals(balance.getText()));

        profile.findViewById(R.id.detail_link).performClick();
        FundsFillingActivity topUp = follow(profile);
        pay(topUp, "20");
        Screens.idleUntil(() -> topUp.findViewById(R.id.transfer_confirmed_img).getVisibility() == View.VISIBLE);
        // The back arrow returns to the profile, whose balance link must already read the new
        // total of 25.
        back(topUp);
        assertEquals("Balance: $25", balance.getText().toString());

        profile.findViewById(R.id.detail_link).performClick();
        FundsFillingActivity byCode = follow(profile);
        ((RadioButton) ((RadioGroup) byCode.findViewById(R.id.payment_options_list_layout)).getChildAt(1)).setChecked(true);
        pay(byCode, "10");
        // A wrong code gets a declined toast and the balance stays the same. The retry with "1234"
        // then brings 25 + 10 to 35.
        enterCode("0000");
        Screens.idleUntil(() -> "The bank declined the card".equals(ShadowToast.getTextOfLatestToast()));
        pay(byCode, "10");
        enterCode("1234");
        Screens.idleUntil(() -> byCode.findViewById(R.id.transfer_confirmed_img).getVisibility() == View.VISIBLE);
        assertEquals(35, m_user.balance, 0);
        back(byCode);
        assertEquals("Balance: $35", balance.getText().toString());
    }

    @Test
    public void declinedCardLeavesTheBalanceAndLetsTheUserRetry() {
        // With the card declined, the balance stays 5, the action button stays enabled for a retry
        // and no confirmation mark shows.
        m_card.declined = true;
        FundsFillingActivity topUp = open();
        pay(topUp, "20");
        Screens.idleUntil(() -> "The bank declined the card".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, m_user.balance, 0);
        assertTrue(topUp.findViewById(R.id.action_button).isEnabled());
        assertEquals(View.GONE, topUp.findViewById(R.id.transfer_confirmed_img).getVisibility());
    }

    @Test
    public void googlePayIsOfferedOnlyWhenReadyAndPaysWithTheSheetsToken() {
        // Without the ready flag, only the saved card is offered.
        RadioGroup cards = open().findViewById(R.id.payment_options_list_layout);
        assertEquals(1, cards.getChildCount());

        // With the flag on, a second option is offered after the saved card.
        PaymentsClient.setReadyToPay(true);
        FundsFillingActivity topUp = open();
        RadioGroup offered = topUp.findViewById(R.id.payment_options_list_layout);
        assertEquals(2, offered.getChildCount());
        RadioButton gpay = (RadioButton) offered.getChildAt(1);
        assertEquals("Google Pay", gpay.getText().toString());
        gpay.setChecked(true);
        pay(topUp, "10");
        // Paying with the wallet option starts the payment sheet, and the balance stays 5 until
        // the sheet's result comes back.
        Intent sheet = Screens.nextStarted(topUp);
        assertEquals(PaymentsClient.ACTION_PAYMENT_SHEET, sheet.getAction());
        assertEquals(5, m_user.balance, 0);

        // The sheet's result carries the payment data JSON, with the card's network, its last
        // digits and the token.
        String paymentData = "{\"paymentMethodData\":{\"info\":{\"cardNetwork\":\"VISA\",\"cardDetails\":\"1234\"},"
                + "\"tokenizationData\":{\"token\":\"gpay-token\"}}}";
        shadowOf(topUp).receiveResult(sheet, Activity.RESULT_OK,
                new Intent().putExtra(PaymentData.EXTRA_PAYMENT_DATA, paymentData));
        Screens.idleUntil(() -> topUp.findViewById(R.id.transfer_confirmed_img).getVisibility() == View.VISIBLE);
        // 5 + 10 makes 15, and the wallet row's title now shows the card network and last digits
        // from the payment data.
        assertEquals(15, m_user.balance, 0);
        assertEquals("Google Pay · VISA •••• 1234", ((RadioButton) offered.getChildAt(1)).getText().toString());
    }
}
