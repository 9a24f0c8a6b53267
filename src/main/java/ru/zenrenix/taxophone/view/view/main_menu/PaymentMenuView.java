package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;

/**
 * The payment page of the order form's pager: the accounts that the order can go on, and the ways
 * to pay from the one chosen (cash, its balance, cards, Google Pay, QR), with the rows that open
 * the bonuses and the codes.
 */
public class PaymentMenuView extends MainMenuItemView implements PaymentOptionsListView.PaymentOptionsListener,
        ClientTypeHorizontalListView.ClientTypeListener {
    private final ClientTypeHorizontalListView m_accounts;
    private final PaymentOptionsListView m_options;
    private Listener m_listener;

    public interface Listener {
        void onBonusClick();

        void openCodeInput();

        void onPaymentMethodChanged();
    }

    public PaymentMenuView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_payment_menu_view, this, true);
        m_accounts = findViewById(R.id.payment_menu_accounts);
        m_options = findViewById(R.id.payment_menu_options);
        m_accounts.setListener(this);
        m_options.setListener(this);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    public void setActive(boolean value) {
        m_options.setActive(value);
        m_accounts.setSelectable(value);
    }

    @Override
    public void bindData() {
        m_options.refresh();
    }

    @Override
    public void onBonusOpened() {
        m_listener.onBonusClick();
    }

    @Override
    public void onCodesRequested() {
        m_listener.openCodeInput();
    }

    /**
     * The list's own refresh, on the finish screen only.
     */
    @Override
    public void onOptionsRefreshing() {
    }

    /**
     * Tells of a choice on the finish screen only; the form's choice stays in the payment options.
     */
    @Override
    public void onPaymentMethodSelected(PaymentOptionsListView.PaymentMethod method) {
    }

    @Override
    public void onScrollStateChanged(boolean hasScrollDown, boolean hasScrollUp) {
    }

    /**
     * The gate gave no card: the card is added on the add-card screen.
     */
    @Override
    public void onAddCardCancelled() {
        AddCardActivity.start((Activity) getContext());
    }

    @Override
    public void onAddFundsRequested() {
        FundsFillingActivity.start(getContext(), null);
    }

    @Override
    public void onPaymentOptionsUpdated() {
    }

    /**
     * Another account pays: its own ways to pay show.
     */
    @Override
    public void onClientChanged() {
        m_options.refresh();
        m_listener.onPaymentMethodChanged();
    }

    /**
     * The family's items: the app has no screen of the family to open.
     */
    @Override
    public void onSpecialSelected() {
    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void onTouchUp() {
    }
}
