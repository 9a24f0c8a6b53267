/*
 * Shows what is left to pay for a finished ride, the list of ways to pay and the pay button, plus
 * a split panel for paying part of the cost with bonuses. Amounts are read from PaymentManager's
 * PaymentOptions on each refresh, and user actions go out through the Listener, which must be set
 * before any tap. The list reports back through the PaymentOptionsListener methods at the end.
 * Opening the bonus row puts the split panel in place of the list and loads promo codes.
 * Confirming the split hides the panel and passes the shares to the host. A progress dialog covers
 * the loading of the user's accounts and is shown again on reattach while that loading lasts.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import errors.ErrorHandlers;
import helpers.NumberUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import payment.PaymentManager;
import promocodes.PromoCode;
import referral.ReferralManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.PromoCodeAdapter;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import screens.PaymentOptionsScreen;

/**
 * The payment of a ride that ended: the sum due, the ways to pay it, and the pay button; the
 * bonus row opens the split of the cost between the bonuses and the way chosen, with the user's
 * promo codes to apply.
 */
public class FinishOrderPaymentOptionsView extends BaseView implements PaymentOptionsListView.PaymentOptionsListener {

    /**
     * Host callbacks; the click handlers and list callbacks call m_listener directly, so
     * setListener has to come before the view takes input.
     */
    public interface Listener {
        void onPayClicked();

        void onPaymentMethodSelected(PaymentOptionsListView.PaymentMethod paymentMethod);

        void onDistributionOpened();

        void onDistributionClosed();

        void onDistributionConfirmed(double cash, double bonus, double parkCard, double federalCard);

        void onFundsFillingClicked();

        void onAddCardClicked();

        void onProgressCancelled();

        void setAdjustPanMode();

        void setAdjustResizeMode();
    }

    private final TextView m_due;
    private final PaymentOptionsListView m_list;
    /**
     * Split panel; showDistribution and hideDistribution swap its visibility with m_list, and
     * isDistributionShown reads it.
     */
    private final View m_distribution;
    private final EditText m_bonus;
    private final TextView m_bonusAvailable;
    private final Button m_pay;
    private final PromoCodeAdapter m_promoCodes = new PromoCodeAdapter();
    /**
     * Made by the first showLoading and reused after that, so its message and cancel listener are
     * set once.
     */
    private ProgressDialog m_loading;
    /** The user's accounts are loading: the dialog tells so while the view is shown. */
    private boolean m_clientsLoading;
    private Listener m_listener;

    public FinishOrderPaymentOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_finish_order_payment_options, this, true);
        m_due = findViewById(R.id.finish_payment_due);
        m_list = findViewById(R.id.finish_payment_options_list);
        m_list.setViewState(PaymentOptionsScreen.FINISH_ORDER_SCREEN);
        m_list.setListener(this);
        m_distribution = findViewById(R.id.finish_payment_distribution);
        m_bonus = findViewById(R.id.finish_payment_bonus);
        m_bonusAvailable = findViewById(R.id.finish_payment_bonus_available);
        m_pay = findViewById(R.id.finish_payment_pay);
        // The pay button's enabled state is set only from outside, through setPayButtonState.
        m_pay.setOnClickListener(v -> m_listener.onPayClicked());
        findViewById(R.id.finish_payment_distribution_confirm).setOnClickListener(v -> confirmDistribution());
        RecyclerView codes = findViewById(R.id.finish_payment_promo_codes);
        codes.setLayoutManager(new LinearLayoutManager(context));
        codes.setAdapter(m_promoCodes);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    protected void refresh() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // The due line shows the cost less the bonuses already applied: a cost of 500 with 150 in
        // bonuses shows 350.
        double due = options.getCost() - options.getBonusAmount();
        m_due.setText(getResources().getString(R.string.finish_payment_due, PaymentManager.getInstance().formatPrice(due)));
    }

    /**
     * Shows the order's payment as it loaded.
     */
    public void update() {
        refresh();
        m_list.refresh();
    }

    public void refreshSelection() {
        m_list.refresh();
    }

    public void setPayButtonState(boolean enabled) {
        m_pay.setEnabled(enabled);
    }

    /**
     * Chooses QR, or leaves it for the order's own way to pay.
     */
    public void setQrSelected(boolean selected) {
        // Passing false does not always reset the choice: it goes back to the default only when QR
        // is the current choice, so any other way the user picked stays.
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (selected) {
            options.selectQr();
        } else if (options.isQrSelected()) {
            options.selectDefaultPayment();
        }
    }

    /**
     * The add-card screen gave a card: the list loads the cards again.
     */
    public void onCardAdded() {
        m_list.onCardAddStarted();
    }

    /**
     * The user's accounts load; the list waits for them.
     */
    public void showLoading() {
        if (m_loading == null) {
            m_loading = new ProgressDialog(getContext());
            m_loading.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            m_loading.setOnCancelListener(dialog -> m_listener.onProgressCancelled());
        }
        // The flag is set even when the dialog can't show yet, so onAttachedToWindow can show it
        // when the view attaches.
        m_clientsLoading = true;
        if (isAttachedToWindow()) {
            m_loading.show();
        }
    }

    /**
     * Expects showLoading to have made the dialog first. The list takes the user data before its
     * own refresh, so that the refresh draws the loaded accounts.
     */
    public void onClientsLoaded() {
        m_clientsLoading = false;
        m_loading.dismiss();
        m_list.refreshAfterUserData();
        m_list.refresh();
    }

    public void onClientsLoadFailed() {
        m_clientsLoading = false;
        m_loading.dismiss();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Shows the dialog again after a detach, because onDetachedFromWindow dismisses it but
        // leaves the flag set.
        if (m_clientsLoading) {
            m_loading.show();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The dialog exists only once showLoading has run.
        if (m_loading != null) {
            m_loading.dismiss();
        }
        super.onDetachedFromWindow();
    }

    public boolean isDistributionShown() {
        return m_distribution.getVisibility() == VISIBLE;
    }

    private void showDistribution() {
        PaymentManager payment = PaymentManager.getInstance();
        m_bonusAvailable.setText(getResources().getString(R.string.finish_payment_bonus_available,
                payment.formatAmount(payment.getBonusBalance())));
        m_distribution.setVisibility(VISIBLE);
        m_list.setVisibility(GONE);
        // The host's soft-input mode is switched here and switched back in hideDistribution.
        m_listener.setAdjustResizeMode();
        m_listener.onDistributionOpened();
        // Promo codes are fetched again each time the panel opens. Results are handled on the main
        // thread because they touch the adapter, and errors go to the shared handler.
        addDisposable(ReferralManager.getInstance().loadPromoCodes()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showPromoCodes, ErrorHandlers.getInstance()::handle));
    }

    private void showPromoCodes(List<PromoCode> codes) {
        m_promoCodes.setPromoCodes(codes);
        // The click listener indexes into the list passed to this call, so a position maps to the
        // code shown in that row.
        m_promoCodes.setOnItemClickListener(position -> applyPromoCode(codes.get(position)));
        m_promoCodes.refresh();
    }

    private void applyPromoCode(PromoCode code) {
        addDisposable(ReferralManager.getInstance().applyPromoCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    m_promoCodes.refresh();
                    update();
                }, error -> Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show()));
    }

    public void hideDistribution() {
        // Hides the keyboard while the bonus field is still visible, before the panel goes away.
        hideKeyboard(m_bonus);
        m_distribution.setVisibility(GONE);
        m_list.setVisibility(VISIBLE);
        m_listener.setAdjustPanMode();
        m_listener.onDistributionClosed();
    }

    /**
     * The bonuses typed pay their share; the rest goes to cash or to the card, as the order pays.
     */
    private void confirmDistribution() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        // For a cost of 500 and 200 typed, rest is 300. Typing 600 makes rest max(0, -100) = 0,
        // and the full 600 is still passed as the bonus share.
        double bonus = NumberUtils.parseDecimal(m_bonus.getText().toString());
        double rest = Math.max(0, options.getCost() - bonus);
        hideDistribution();
        // Arguments are cash, bonus, park card and federal card. A cash order gives (300, 200, 0,
        // 0), any other gives (0, 200, 300, 0), and the federal card share is always 0.
        m_listener.onDistributionConfirmed(options.isCashPayment() ? rest : 0, bonus, options.isCashPayment() ? 0 : rest, 0);
    }

    @Override
    public void onBonusOpened() {
        // Both the bonus row and the codes request open the same split panel.
        showDistribution();
    }

    @Override
    public void onCodesRequested() {
        showDistribution();
    }

    @Override
    public void onOptionsRefreshing() {
        // Only the due line is redrawn here, not the list.
        refresh();
    }

    @Override
    public void onPaymentMethodSelected(PaymentOptionsListView.PaymentMethod method) {
        m_listener.onPaymentMethodSelected(method);
    }

    @Override
    public void onScrollStateChanged(boolean hasScrollDown, boolean hasScrollUp) {
    }

    /**
     * The gate gave no card: the card is added on the add-card screen.
     */
    @Override
    public void onAddCardCancelled() {
        m_listener.onAddCardClicked();
    }

    @Override
    public void onAddFundsRequested() {
        m_listener.onFundsFillingClicked();
    }

    @Override
    public void onPaymentOptionsUpdated() {
        refresh();
    }
}
