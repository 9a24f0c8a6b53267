/*
 * Tests the main screen's payment choice, bonus amount, company and family accounts and footer
 * price, building each panel directly on a MainActivity prepared in openForm. openForm gives the
 * signed-in user bonuses, a card and a funded company account in the TaxiServer world, reloads the
 * profile, clients and cards, then sets a route and waits for its estimate. Each test changes the
 * world's config or user data, reloads the matching manager and reads the panels again; text calls
 * refreshMenu before each read so the panel shows current state.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import address.AddressInfo;
import auth.AuthManager;
import clients.ClientManager;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import menu.DisplayingType;
import payment.PaymentManager;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.ClientTypeHorizontalListView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter2;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuItemView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuBonusView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import settings.SettingsHolder;
import standin.server.Accounts;
import standin.server.Payments;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The order form's bottom panel, accounts list and bonus block on the main screen, with the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormPanelsTest {
    /**
     * The server's data, which tests edit directly to change what the app loads next.
     */
    private World m_world;
    private Accounts.User m_user;
    private MainActivity m_main;

    @Before
    public void openForm() throws Exception {
        m_world = TaxiServer.start().getWorld();
        m_main = TariffsTest.mainScreen(m_world.accounts);
        m_user = m_world.accounts.users.get("+15550100200");
        // The user gets 130 bonuses, a card, and a company account with id 7 and balance 300 on
        // the server side, so the loads that follow bring them into AuthManager, ClientManager and
        // PaymentManager.
        m_user.bonuses = 130;
        m_user.cards.add(new Payments.Card("card-1", "Visa •••• 4242"));
        m_user.accounts.add(new Accounts.Account(7, "business", "Acme", 300));
        // blockingAwait and blockingGet make each load finish before the next step, so the panels
        // built later see the new profile, clients and cards.
        AuthManager.getInstance().loadProfile().blockingAwait();
        ClientManager.getInstance().loadClients().blockingGet();
        PaymentManager.getInstance().loadCards().blockingGet();
        Screens.idleUntil(() -> OrderManager.getInstance().getPreliminaryInfo() != null);
        // Keeps the estimate made before the route is set, so the wait further down can spot a
        // newer one by identity.
        OrderPreliminaryInfo formEstimate = OrderManager.getInstance().getPreliminaryInfo();
        OrderManager.getInstance().getOrderForm().setArrival(point("Pier", 50.55, 31.02));
        OrderManager.getInstance().setCurrentAddress(point("Lake st 1", 50.5, 31.0));
        CrewTypeManager.getInstance().setSelectedCrewType(CrewTypeManager.getInstance().getDefaultCrewType());
        // Compares references, so the wait ends only once OrderManager holds a different estimate
        // object from the one kept above, made for the route and default tariff just set.
        Screens.idleUntil(() -> OrderManager.getInstance().getPreliminaryInfo() != formEstimate);
    }

    /**
     * A point of the map in Lakeside, with the entrance that the city wants.
     */
    private static AddressInfo point(String title, double latitude, double longitude) {
        AddressInfo address = new AddressInfo(title, latitude, longitude);
        // The source is set to "map" and the entrance to "2" so the pickup carries an entrance and
        // ordering does not stop to ask for one.
        address.setSource("map");
        address.setEntrance("2");
        return address;
    }

    private static String text(MainMenuView2 panel, int id) {
        // Refreshes the menu first, so the text reflects the payment options and price as they are
        // now and not as they were when the panel was built.
        panel.refreshMenu();
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private MenuBonusView bonusesOn() {
        // Shows the bonus view on the main screen through TariffsTest.show and then checks its
        // switch, so PaymentOptions starts using bonuses.
        MenuBonusView bonus = TariffsTest.show(m_main, new MenuBonusView(m_main));
        ((SwitchCompat) bonus.findViewById(R.id.bonus_switch)).setChecked(true);
        return bonus;
    }

    /**
     * The pager's payment page as the form makes it, telling what it opens.
     */
    private PaymentMenuView paymentPage(List<String> opened) {
        // Each callback only appends a fixed word to opened, so a test can assert which action a
        // click led to and in what order.
        PaymentMenuView.Listener listener = new PaymentMenuView.Listener() {
            public void onBonusClick() {
                opened.add("bonuses");
            }

            public void openCodeInput() {
                opened.add("codes");
            }

            public void onPaymentMethodChanged() {
                opened.add("account");
            }
        };
        // Builds a new MainMenuPagerAdapter2 with this listener and returns the first
        // PaymentMenuView among its pages, shown and made active; if the adapter has no such page,
        // the test fails.
        for (MainMenuItemView page : new MainMenuPagerAdapter2(m_main, listener, null).getPages()) {
            if (page instanceof PaymentMenuView) {
                TariffsTest.show(m_main, page).setActive(true);
                return (PaymentMenuView) page;
            }
        }
        throw new AssertionError("no payment page");
    }

    private static View row(PaymentMenuView page, String title) {
        ViewGroup rows = page.findViewById(R.id.payment_options_list_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only shown rows count, so a hidden row with the same title is skipped; the first
            // match among the list's direct children is returned.
            if (row.isShown() && ((TextView) row.findViewById(R.id.payment_item_title)).getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void paymentIsChosenByCashCardAndBonuses() {
        MainMenuView2 panel = TariffsTest.show(m_main, new MainMenuView2(m_main));
        List<String> opened = new ArrayList<>();
        PaymentMenuView page = paymentPage(opened);
        // Cash is selected before anything is clicked.
        assertEquals("Cash", text(panel, R.id.payment_type));

        // The rows are looked up only once the options list is shown, since until then row would
        // find nothing.
        Screens.idleUntil(() -> page.findViewById(R.id.payment_options_list_layout).isShown());
        row(page, "Visa •••• 4242").performClick();
        assertEquals("Visa •••• 4242", text(panel, R.id.payment_type_subtitle));

        // The bonuses row does not change the payment; it only fires onBonusClick, recorded as
        // "bonuses".
        row(page, "Bonuses").performClick();
        assertEquals(List.of("bonuses"), opened);
        MenuBonusView bonus = bonusesOn();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        assertTrue(options.isUseBonus());
        // With the switch on but no custom amount entered, the bonus sum stays at 0.
        assertEquals(0, options.getBonusSum(), 0);
        bonus.findViewById(R.id.bonus_view_custom_usage).performClick();
        ((EditText) bonus.findViewById(R.id.bonus_selected_value)).setText("40");
        // Typing 40 sets the sum straight away, without a Done action.
        assertEquals(40, options.getBonusSum(), 0);

        OrderFormTest.order(m_main);
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        // The first ride the server recorded carries the card method and the 40 bonuses chosen
        // above.
        Rides.Ride ride = m_world.rides.rides.get(0);
        assertEquals("card", ride.paymentMethod);
        assertEquals(40, ride.bonus, 0);
    }

    /**
     * With the cashless offer on, an order in cash asks first, and the offer taken orders the ride
     * from the user's balance.
     */
    @Test
    public void theCashlessOfferTakenOrdersTheRideCashless() throws Exception {
        // The balance and the cashless_offer flag are set on the server, then the settings are
        // reloaded so the app sees the flag.
        m_user.balance = 100;
        m_world.config.addProperty("cashless_offer", true);
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        // Cash is picked on the payment tab, and back returns to the form so the footer can place
        // the order.
        m_main.findViewById(R.id.payment_type_tab_view).performClick();
        OrderFormTest.paymentRow(m_main, "Cash").performClick();
        m_main.onBackPressed();
        OrderFormTest.order(m_main);
        // Accepting the offer dialog by its tag is what changes the ride's payment method to
        // cashless.
        OrderTest.dialog(m_main, "CASHLESS_OFFER_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        assertEquals("cashless", m_world.rides.rides.get(0).paymentMethod);
    }

    @Test
    public void companyAccountPaysFromItsBalance() {
        MainMenuView2 panel = TariffsTest.show(m_main, new MainMenuView2(m_main));
        List<String> opened = new ArrayList<>();
        PaymentMenuView page = paymentPage(opened);
        // Position 1 of the pager's accounts list selects the company account, as the business
        // check that follows shows.
        Screens.clickItem(page.findViewById(R.id.recycler), 1);
        Screens.idleUntil(() -> ClientManager.getInstance().getClientInfo().isBusiness());
        assertEquals(List.of("account"), opened);
        // Choosing a company account with money on it sets the payment type to cashless and shows
        // the company name as the tab's subtitle.
        assertEquals("cashless", PaymentManager.getInstance().getPaymentOptions().getSelectedPaymentType());
        assertEquals("Company account", text(panel, R.id.payment_type));
        assertEquals("Acme", text(panel, R.id.payment_type_subtitle));

        OrderFormTest.order(m_main);
        Screens.idleUntil(() -> OrderManager.getInstance().getCurrentOrder() != null);
        Rides.Ride ride = m_world.rides.rides.get(0);
        // clientId 7 is the id given to the company account in openForm.
        assertEquals(7, ride.clientId);
        assertEquals("cashless", ride.paymentMethod);
    }

    @Test
    public void bonusAmountIsCappedAndTakenByTheStep() throws Exception {
        MenuBonusView bonus = bonusesOn();
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        EditText amount = bonus.findViewById(R.id.bonus_selected_value);
        bonus.findViewById(R.id.bonus_view_custom_usage).performClick();
        // 500 is more than the form allows, so the sum is capped at 100 and the field is rewritten
        // as "100.00".
        amount.setText("500");
        assertEquals(100, options.getBonusSum(), 0);
        assertEquals("100.00", amount.getText().toString());

        amount.setText("37");
        // After Done, 37 becomes 40; every amount this test expects is a multiple of ten.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(40, options.getBonusSum(), 0);

        // With the profile reloaded at 65 bonuses, 500 now gives 60, the largest multiple of ten
        // not above 65.
        m_user.bonuses = 65;
        AuthManager.getInstance().loadProfile().blockingAwait();
        amount.setText("500");
        assertEquals(60, options.getBonusSum(), 0);

        ((SwitchCompat) bonus.findViewById(R.id.bonus_switch)).setChecked(false);
        // Turning bonuses off also resets the sum to 0.
        assertFalse(options.isUseBonus());
        assertEquals(0, options.getBonusSum(), 0);
    }

    @Test
    public void accountWithoutMoneyKeepsThePaymentChosen() {
        // The company account's balance is set to 0 and clients are reloaded before the list is
        // built, so the list reads the empty balance.
        m_user.accounts.get(0).balance = 0;
        ClientManager.getInstance().loadClients().blockingGet();
        ClientTypeHorizontalListView accounts = TariffsTest.show(m_main, new ClientTypeHorizontalListView(m_main, null));
        accounts.setSelectable(true);
        Screens.clickItem(accounts.findViewById(R.id.recycler), 1);
        Screens.idleUntil(() -> ClientManager.getInstance().getClientInfo().isBusiness());
        // The account is selected but, with no money on it, the payment stays cash instead of
        // switching to cashless.
        assertEquals("cash", PaymentManager.getInstance().getPaymentOptions().getSelectedPaymentType());
    }

    @Test
    public void footerShowsThePriceLessTheDiscountOrThatNothingCanPay() throws Exception {
        MainMenuView2 panel = TariffsTest.show(m_main, new MainMenuView2(m_main));
        panel.setDisplayingType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
        // 163 is the estimate for the route set in openForm.
        assertEquals("Order ~$163", text(panel, R.id.footer_button));

        m_world.config.addProperty("discount_percent", 10);
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        // A 10% discount puts the reduced price before the full one: 163 × 0.9 = 146.7.
        assertEquals("Order ~$146.7 ~$163", text(panel, R.id.footer_button));

        m_world.config.addProperty("cash_payment", false);
        m_world.config.addProperty("card_payment", false);
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        // With both cash and card turned off in the config, the footer says that nothing can pay.
        assertEquals("No way to pay for the order", text(panel, R.id.footer_button));
    }

    @Test
    public void googlePayShowsOnThePaymentTab() {
        MainMenuView2 panel = TariffsTest.show(m_main, new MainMenuView2(m_main));
        // Selecting the option directly on PaymentOptions, without a click, is enough for the tab
        // title to change once the menu is refreshed.
        PaymentManager.getInstance().getPaymentOptions().selectGooglePay();
        assertEquals("Google Pay", text(panel, R.id.payment_type));
    }

    @Test
    public void accountsListOffersToAddAFamilyUntilThereIsOne() throws Exception {
        m_world.config.addProperty("family_enabled", true);
        m_world.config.addProperty("family_payment", true);
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        // The list is built after the settings reload so that it reflects the two family flags.
        RecyclerView.Adapter<?> items = ((RecyclerView) TariffsTest.show(m_main, new ClientTypeHorizontalListView(m_main, null))
                .findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, items.getItemCount());
        // At first there are three entries, and position 2 has view type 1, which the test's name
        // calls the offer to add a family.
        assertEquals(1, items.getItemViewType(2));

        m_user.accounts.add(new Accounts.Account(8, "family", "Home", 50));
        ClientManager.getInstance().loadClients().blockingGet();
        items = ((RecyclerView) TariffsTest.show(m_main, new ClientTypeHorizontalListView(m_main, null))
                .findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, items.getItemCount());
        // Once a family account exists and clients are reloaded, a newly built list still has
        // three entries, but position 2 now has view type 0 instead of 1.
        assertEquals(0, items.getItemViewType(2));
    }
}
