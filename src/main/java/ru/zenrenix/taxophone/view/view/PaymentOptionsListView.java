package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import analytics.Analytics;

import auth.AuthManager;

import clients.ClientManager;

import dialogs.CardAgreementDialog;
import dialogs.CardDeleteDialog;

import errors.ErrorHandlers;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import items.BalanceItemView;
import items.CardItemView;
import items.LinkItemView;

import orders.OrderManager;

import payment.PaymentManager;

import referral.ReferralManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentSource;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuContainer;

import screens.PaymentOptionsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * List view that also serves as the CardDeleteDialog listener, so confirming a delete in that
 * dialog calls back into deleteSelectedCard.
 */
public class PaymentOptionsListView extends BaseView implements CardDeleteDialog.Listener
{
    /**
     * Gates scroll-state callbacks in onScrollChanged; only setActive turns it on, and detaching
     * turns it off.
     */
    private boolean active;
    /**
     * Guard against a nested reloadCards call; it is set and cleared inside one synchronous pass,
     * so it blocks only re-entry from within that pass.
     */
    private boolean cardsLoading;

    /**
     * Holds the load, card-binding and card add/delete subscriptions; clear() on detach disposes
     * them but leaves the container usable after the view is attached again.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Also added to compositeDisposable; kept separately so dismissing the progress dialog can
     * cancel just this load.
     */
    private Disposable loadSubscription;
    /**
     * Add-card availability stream; not in compositeDisposable, so disposeOptionsSubscription has
     * to release it on detach.
     */
    private Disposable paymentSubscription;

    /**
     * Created once in initView and reused; any dismissal, by the user or by code, runs
     * onProgressDismissed and cancels the load.
     */
    private ProgressDialog progressDialog;
    /**
     * Selected payment id captured at construction, the baseline for isPaymentOptionsChanged.
     */
    private String initialPaymentId;
    /**
     * Reset to false on each attach; while false, showItemsProgress puts spinners on the visible
     * balance rows on the main screen.
     */
    private boolean userDataLoaded;

    private LinearLayout optionsContainer;
    private NestedScrollView scrollView;
    /**
     * Kept as a field so the same listener instance can be removed in setupScrollListener and
     * onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener = () -> onScrollChanged();

    /**
     * Row references are replaced on every refresh; the update methods null-check them because
     * several add methods skip creating a row when it should not show.
     */
    private LinkItemView bonusItem;
    private BalanceItemView businessItem;
    private BalanceItemView individualItem;
    private CardItemView cashItem;
    private CardItemView qrItem;
    private LinkItemView promoItem;
    private CardItemView googlePayItem;

    private CardItemView addCardItem;
    /**
     * Parallel to cards by index: reloadCards builds one view per card in the same order, and
     * updateCardItems relies on that pairing.
     */
    private final List<CardItemView> cardViews = new ArrayList<>();
    /**
     * Placeholder row shown while a card add or delete is in progress; removeCardViews takes it
     * out with the card rows.
     */
    private CardItemView updatingItem;

    /**
     * Snapshot of the cards taken by the last reloadCards; updateCardItems reads it instead of
     * asking the manager again.
     */
    private List<PaymentCard> cards = new ArrayList<>();
    /**
     * Card waiting for delete confirmation; set in onRemoveCardClicked and read when the dialog
     * calls deleteSelectedCard.
     */
    private PaymentCard selectedCard;

    private PaymentOptionsListener listener;
    /**
     * Screen mode; it decides which client getSelectedClientInfo returns, which rows are built and
     * whether clicks also confirm the payment.
     */
    private PaymentOptionsScreen viewState = PaymentOptionsScreen.MAIN_SCREEN;

    /**
     * Reported to the listener only on the finish-order screen; the business and individual rows
     * both report CASHLESS.
     */
    public enum PaymentMethod
    {
        CASH,
        CASHLESS,
        CARD,
        QR,
        GP
    }

    /**
     * Callbacks to the hosting screen. refreshPaymentOptions calls onPaymentOptionsUpdated (and
     * onOptionsRefreshing on the finish-order screen) without a null check, so setListener must
     * run before any selection click or card result.
     */
    public interface PaymentOptionsListener
    {
        void onBonusOpened();
        void onOptionsRefreshing();
        void onCodesRequested();
        void onPaymentMethodSelected(PaymentMethod method);
        void onScrollStateChanged(boolean hasScrollDown, boolean hasScrollUp);
        void onAddCardCancelled();
        void onAddFundsRequested();
        void onPaymentOptionsUpdated();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Inflates the layout and reads the initial selection; the rows themselves are not built
        // until refresh is called.
        initView();
    }

    /**
     * Meant to run once user data has arrived: it clears the bonus spinner (main screen only) and
     * the balance spinners, then fills in the amounts.
     */
    public void refreshAfterUserData()
    {
        onBonusProgressFinished();
        finishItemsLoading();
    }

    public void setListener(PaymentOptionsListener listener)
    {
        this.listener = listener;
    }

    public void setUserDataLoadComplete(boolean complete)
    {
        // onAttachedToWindow resets this to false, so a value set before attaching does not
        // survive the attach.
        this.userDataLoaded = complete;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public PaymentOptionsScreen getViewState()
    {
        return viewState;
    }

    /**
     * Does not rebuild anything; refresh must follow for the new mode to affect the rows or the
     * resolved client.
     */
    public void setViewState(PaymentOptionsScreen state)
    {
        this.viewState = state;
    }

    public boolean isBusinessSelected()
    {
        // Uses the same client resolution as the rows, so on the finish-order screen it reflects
        // the order's client.
        ClientInfo client = getSelectedClientInfo();

        if (client != null)
        {
            return client.isBusiness();
        }

        return false;
    }

    public boolean isIndividualSelected()
    {
        ClientInfo client = getSelectedClientInfo();

        if (client != null)
        {
            return client.isIndividual();
        }

        return false;
    }

    /**
     * False when nothing is selected now, even if something was selected at construction. For
     * example, initial "a" and current "b" gives true, current "a" gives false and current null
     * gives false.
     */
    public boolean isPaymentOptionsChanged()
    {
        String current = PaymentManager.getInstance().getPaymentOptions().getSelectedPaymentId();

        if (current != null)
        {
            return !current.equals(initialPaymentId);
        }

        return false;
    }

    /**
     * Order matters: the manager is told first, then the placeholder replaces the card rows, then
     * the view subscribes to results and, after 500 ms, scrolls down so the placeholder is in
     * view.
     */
    public void onCardAddStarted()
    {
        PaymentManager.getInstance().startCardAdding();
        showUpdatingCardItem();
        getAddingCardUpdates();
        scrollToBottomDelayed();
    }

    /**
     * Puts spinners on the amounts while an order is in progress. The bonus spinner shows only
     * when bonus is unused and its amount is exactly 0.0. The business amount is cleared even when
     * that row is hidden, but its spinner appears only when the row is visible; the individual
     * amount is left as it is.
     */
    public void showOrderProgress()
    {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (bonusItem != null && options != null && !options.isBonusUsed() && options.getBonusAmount() == 0.0)
        {
            bonusItem.setValue(null);
            bonusItem.setValueProgress(true);
        }

        ClientInfo client = getSelectedClientInfo();

        if (businessItem != null && client != null && client.isBalanceVisible())
        {
            businessItem.setAmount(null);

            if (businessItem.getVisibility() == VISIBLE)
            {
                businessItem.setProgress(true);
            }
        }

        if (individualItem != null && client != null && client.isBalanceVisible())
        {
            if (individualItem.getVisibility() == VISIBLE)
            {
                individualItem.setProgress(true);
            }
        }
    }

    @Override
    public void refresh()
    {
        // Rows are appended in the order of the calls below, which is their display order.
        optionsContainer.removeAllViews();

        addPromoItem();
        addBonusItem();
        addBusinessItem();
        addIndividualItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        // At this point the old addCardItem is no longer in the container, so indexOfChild returns
        // -1 and addView appends; the cards therefore land before the add-card row added next.
        processCardUpdates();
        addAddCardItem();
        // Styling runs after every row exists; showItemsProgress comes after it because it checks
        // the visibility that refreshItems sets.
        refreshItems();
        showItemsProgress();

        // Needs a parent and a grandparent: getParent() is dereferenced directly, so refresh must
        // run while the view is attached.
        notifyParentScreen();

        applyStyle(this);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Forces balance spinners on the next main-screen refresh until refreshAfterUserData or
        // setUserDataLoadComplete reports the data.
        userDataLoaded = false;

        subscribeToPaymentOptions();
        loadCardsIfAvailable();
        // Registered again on attach because the observer can change across attaches; the
        // remove-then-add inside avoids a duplicate.
        setupScrollListener();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Disposes every pending load and card-update subscription so no callback touches the rows
        // after detach.
        compositeDisposable.clear();
        // Dismissing also fires onProgressDismissed, whose cancel finds the load already disposed.
        dismissProgressDialog();

        // Reports the card count for the currently resolved client, corporate cards included.
        Analytics.getInstance().setCardsCount(getCards().size());

        disposeOptionsSubscription();

        setActive(false);

        getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);

        super.onDetachedFromWindow();
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);

        optionsContainer = findViewById(R.id.payment_options_list_layout);
        scrollView = findViewById(R.id.scroller);

        // Read at construction, while viewState is still MAIN_SCREEN; getPaymentOptions() is
        // dereferenced without a null check here.
        initialPaymentId = PaymentManager.getInstance().getPaymentOptions().getSelectedPaymentId();

        Analytics.getInstance().trackPaymentOptionsOpened();

        createProgressDialog();
        setupScrollListener();
    }

    /**
     * Always created and added; updateBusinessOrIndividualItem decides later whether it is
     * visible.
     */
    private void addBusinessItem()
    {
        businessItem = new BalanceItemView(getContext());

        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo selectedClient = getSelectedClientInfo();

        businessItem.setTitle(R.string.activity_balance_item_client_type_entity);

        // The subtitle needs both loaded client data and a resolved client; otherwise the row
        // shows only its title.
        if (clientManager.isClientDataLoaded() && selectedClient != null)
        {
            businessItem.setSubTitle(selectedClient.getName());
        }

        businessItem.setAddFundsClickListener(v -> onAddFundsClicked(v));
        businessItem.setClickListener(v -> onBusinessSelected(v));

        optionsContainer.addView(businessItem);

        String comment = getCashLessComment();
        // The cashless comment shows only when it is non-empty and the client's balance is
        // visible; otherwise any comment is cleared.
        if (!comment.isEmpty() && selectedClient != null && selectedClient.isBalanceVisible())
        {
            businessItem.setComment(comment);
        }
        else
        {
            businessItem.setComment(null);
        }
    }

    /**
     * Always created and added; its title reads as family for family or corporate clients and as
     * individual otherwise.
     */
    private void addIndividualItem()
    {
        individualItem = new BalanceItemView(getContext());

        ClientManager clientManager = ClientManager.getInstance();
        ClientInfo selectedClient = getSelectedClientInfo();

        if (clientManager.isClientDataLoaded() && selectedClient != null)
        {
            individualItem.setTitle((selectedClient.isFamily() || selectedClient.isCorporate())
                    ? R.string.nav_item_favorites_family_msg
                    : R.string.activity_balance_item_client_type_individual);
            individualItem.setSubTitle(selectedClient.getName());
        }

        individualItem.setClickListener(v -> onCashlessSelected(v));
        individualItem.setAddFundsClickListener(v -> onBusinessAddFunds(v));

        optionsContainer.addView(individualItem);

        String comment = getCashLessComment();
        if (!comment.isEmpty() && selectedClient != null && selectedClient.isBalanceVisible())
        {
            individualItem.setComment(comment);
        }
        else
        {
            individualItem.setComment(null);
        }

        // On the finish-order screen both amounts are filled at once without a spinner;
        // businessItem already exists because addBusinessItem runs earlier in refresh.
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            updateIndividualAmount();
            updateBusinessAmount();
        }
    }

    private void addCashItem()
    {
        // Corporate clients get no cash option on the main screen
        if (!isCorporateClient(false) || viewState != PaymentOptionsScreen.MAIN_SCREEN)
        {
            // With no resolved client, isCorporateClient(false) returns false, so the row can
            // still appear when shouldShowCashItem allows it.
            if (shouldShowCashItem())
            {
                cashItem = new CardItemView(getContext());
                cashItem.setTitle(R.string.statistics_cash_text);
                cashItem.setClickListener(v -> onCashSelected(v));
                optionsContainer.addView(cashItem);

                cashItem.setRemoveCardImageVisibility(false);
            }
        }
        else
        {
            cashItem = null;
        }
    }

    private void addQrItem()
    {
        // The QR row depends only on the manager flag; client type plays no part.
        if (PaymentManager.getInstance().isQrPaymentEnabled())
        {
            qrItem = new CardItemView(getContext());
            qrItem.setTitle(R.string.select_payment_options_qr);
            qrItem.setClickListener(v -> onQrSelected(v));
            optionsContainer.addView(qrItem);

            qrItem.setRemoveCardImageVisibility(false);
        }
        else
        {
            qrItem = null;
        }
    }

    private void addGooglePayItem()
    {
        // With no resolved client, isCorporateClient(true) treats the client as corporate, so no
        // row is built.
        if (!isCorporateClient(true))
        {
            if (shouldShowGooglePay())
            {
                googlePayItem = new CardItemView(getContext());
                googlePayItem.setTitle("Google Pay");
                googlePayItem.setRemoveCardImageVisibility(false);
                googlePayItem.setClickListener(v -> onGooglePaySelected(v));
                optionsContainer.addView(googlePayItem);

                // Only the title emphasis is set here; updateGooglePayItem sets the icons and
                // alpha later in refresh.
                boolean isGooglePaySelected = PaymentManager.getInstance().getPaymentOptions().isGooglePaySelected();

                googlePayItem.setActiveTitle(isGooglePaySelected);
            }
        }
        else
        {
            googlePayItem = null;
        }
    }

    private void addPromoItem()
    {
        ClientInfo client = getSelectedClientInfo();

        // Built only for referral-enabled, main-screen, non-corporate clients; otherwise promoItem
        // keeps whatever it held before.
        if (ReferralManager.getInstance().isReferralEnabled())
        {
            if (viewState == PaymentOptionsScreen.MAIN_SCREEN && client != null && !client.isCorporate())
            {
                promoItem = new LinkItemView(getContext());
                // Title first, then subtitle, both from ReferralManager state.
                updatePromoTitle();
                updatePromoItem();
                promoItem.setVisibility(VISIBLE);
                promoItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));
                promoItem.setIconPadding(R.dimen.smallest_margin);
                promoItem.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));
                promoItem.setClickListener(() -> onCodesClicked());
                optionsContainer.addView(promoItem);

                // With bonus disabled the promo row gets the bottom gap itself. The params exist
                // because addView has already given the child LinearLayout params.
                if (!PaymentManager.getInstance().isBonusEnabled())
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) promoItem.getLayoutParams();

                    if (params != null)
                    {
                        params.bottomMargin = (int)getResources().getDimension(R.dimen.small_margin);
                        promoItem.setLayoutParams(params);

                        requestLayout();
                    }
                }
            }
        }
    }

    private void onBonusProgressFinished()
    {
        // Only the main screen shows a bonus value, so the finish-order screen keeps whatever the
        // row already shows.
        if (bonusItem != null && viewState == PaymentOptionsScreen.MAIN_SCREEN)
        {
            bonusItem.setValueProgress(false);
            updateBonusValue();
        }
    }

    private void addBonusItem()
    {
        // The bonus row is built when the client is present and any of these holds: bonus enabled
        // on the main screen; on the finish-order screen, bonus enabled, available for the order
        // and enabled for payment; or bonus always shown.
        ClientInfo selectedClient = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (selectedClient != null)
        {
            // Corporate clients without bonus permission get no bonus row at all.
            if (selectedClient.isCorporate() && !selectedClient.isBonusAllowed())
            {
                bonusItem = null;
                return;
            }
        }

        if ((selectedClient != null) && ((paymentManager.isBonusEnabled() && (viewState == PaymentOptionsScreen.MAIN_SCREEN)) ||
                (paymentManager.isBonusEnabled() && (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN) &&
                paymentManager.isBonusAvailableForOrder() && paymentManager.isBonusPaymentEnabled()) || paymentManager.isBonusAlwaysShown()))
        {
            bonusItem = new LinkItemView(getContext());
            bonusItem.setTitle(R.string.select_payment_options_bonus);
            bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusItem.setVisibility(VISIBLE);
            bonusItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent));
            bonusItem.setIconPadding(R.dimen.smallest_margin);
            bonusItem.setLinkIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, R.color.accent));

            // Used or positive bonus gets the bold "used" subtitle. The inner check truncates: an
            // amount of 0.5 passes the outer test, but (int)0.5 is 0, so unless bonus is used it
            // falls to the plain subtitle.
            if (paymentOptions != null && (paymentOptions.isBonusUsed() || paymentOptions.getBonusAmount() > 0))
            {
                if ((int)paymentOptions.getBonusAmount() > 0 || paymentOptions.isBonusUsed())
                {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(true);
                }
                else
                {
                    bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                    bonusItem.setSubtitleTypeFaceBold(false);
                }
            }
            else
            {
                bonusItem.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
                bonusItem.setSubtitleTypeFaceBold(false);
            }

            bonusItem.setClickListener(() -> onBonusClicked());
            optionsContainer.addView(bonusItem);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)bonusItem.getLayoutParams();

            if (params != null)
            {
                params.bottomMargin = (int)getResources().getDimension(R.dimen.small_margin);

                // The extra top gap applies only when a promo row can sit above it, meaning
                // referral is enabled on the main screen.
                if (ReferralManager.getInstance().isReferralEnabled() && (viewState == PaymentOptionsScreen.MAIN_SCREEN))
                {
                    params.topMargin = (int)getResources().getDimension(R.dimen.small_margin);
                }

                bonusItem.setLayoutParams(params);

                requestLayout();
            }
        }
    }

    /**
     * Runs only when card payment is enabled and not restricted. An add or delete still running in
     * the manager, for example across a rebuild, gets its placeholder and subscription back;
     * otherwise the card rows are built from the current list.
     */
    private void processCardUpdates()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isCardPaymentEnabled() && !paymentManager.isCardPaymentRestricted())
        {
            if (paymentManager.isCardAdding())
            {
                showUpdatingCardItem();
                getAddingCardUpdates();
            }
            else if (paymentManager.isCardDeleting())
            {
                showUpdatingCardItem();
                getDeletingCardUpdates();
            }
            else
            {
                reloadCards();
            }
        }
    }

    private void notifyParentScreen()
    {
        // The list's grandparent is checked because MainMenuContainer wraps it one level up; other
        // hosts are left alone.
        ViewParent parent = getParent().getParent();

        if (parent instanceof MainMenuContainer)
        {
            MainMenuContainer container = (MainMenuContainer)parent;
            container.refreshLayout();
        }
    }

    /**
     * With no client or no bonus row nothing changes. With hidden balance or unloaded client data
     * the value is cleared. Otherwise, when bonus is unused, a positive balance shows through
     * getBonusFormat, while zero or less clears the value and shows the no-bonus subtitle; used
     * bonus also clears it.
     */
    private void updateBonusValue()
    {
        ClientInfo selectedClient = getSelectedClientInfo();

        if (selectedClient != null)
        {
            if (bonusItem != null)
            {
                if (!selectedClient.isBalanceVisible() || !ClientManager.getInstance().isClientDataLoaded())
                {
                    bonusItem.setValue(null);
                }
                else
                {
                    PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

                    if (options == null || !options.isBonusUsed())
                    {
                        double baseBonus = PaymentManager.getInstance().getBonusBalance();

                        if (baseBonus > 0)
                        {
                            bonusItem.setValue(String.format(PaymentManager.getInstance().getBonusFormat(),
                                    baseBonus));
                        }
                        else
                        {
                            bonusItem.setValue(null);
                            bonusItem.setSubtitle(R.string.no_bonus_str);
                        }
                    }
                    else
                    {
                        bonusItem.setValue(null);
                    }
                }
            }
        }
    }

    private void updateGooglePayItem()
    {
        if (PaymentManager.getInstance().isGooglePayEnabled() && (googlePayItem != null))
        {
            // Selected shows the plain mark at full opacity; unselected shows a tinted mark on a
            // white background at 0.35 alpha, matching the other rows.
            boolean selected = PaymentManager.getInstance().getPaymentOptions().isGooglePaySelected();

            googlePayItem.setActiveTitle(selected);
            googlePayItem.setCheckIcon(selected ? BitmapUtils
                    .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                    .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayItem.setCardIcon(selected ? ContextCompat
                    .getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) : BitmapUtils
                    .getTintedDrawableWithBackground(R.drawable.ic_google_pay_mark_800_gray,
                            R.color.icon_disabled_color, Color.parseColor("#FFFFFF")), true, false);
            googlePayItem.setAlpha(selected ? 1.0f : 0.35f);
        }
    }

    private void updatePromoItem()
    {
        if (promoItem != null)
        {
            ReferralManager referralManager = ReferralManager.getInstance();
            String referralCode = referralManager.getReferralCode();

            // The bold "used" subtitle shows for an applied, unexpired, non-empty referral code or
            // an applied promo; otherwise the plain call-to-action subtitle shows.
            if (!referralManager.isCodeApplied() || referralManager.isCodeExpired() || TextUtils.isEmpty(referralCode))
            {
                if (!referralManager.isPromoApplied())
                {
                    promoItem.setSubtitle(R.string.menu_payment_item_subtitle);
                    promoItem.setSubtitleTypeFaceBold(false);
                }
                else
                {
                    promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                    promoItem.setSubtitleTypeFaceBold(true);
                }
            }
            else
            {
                promoItem.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                promoItem.setSubtitleTypeFaceBold(true);
            }
        }
    }

    /**
     * Title precedence: an activated referral code shows the applied code; else an applied promo
     * shows the promo code; else an applied, unexpired code shows that code; else the generic
     * title. Codes are upper-cased with the default locale.
     */
    private void updatePromoTitle()
    {
        if (promoItem != null)
        {
            ReferralManager referralManager = ReferralManager.getInstance();

            if (!referralManager.isReferralCodeActivated())
            {
                if (!referralManager.isPromoApplied())
                {
                    if (!referralManager.isCodeApplied() || referralManager.isCodeExpired())
                    {
                        promoItem.setTitle(R.string.link_to_payment_option_promo_title);
                    }
                    else
                    {
                        promoItem.setTitle(referralManager.getAppliedCode().toUpperCase());
                    }
                }
                else
                {
                    promoItem.setTitle(referralManager.getPromoCode().toUpperCase());
                }
            }
            else
            {
                promoItem.setTitle(referralManager.getAppliedCode().toUpperCase());
            }
        }
    }

    private boolean shouldShowCashItem()
    {
        // Reads ClientManager's current client directly rather than getSelectedClientInfo, so on
        // the finish-order screen it can judge a different client from the rows.
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        if (selectedClient == null)
        {
            return true;
        }

        boolean beneficiaryHasPersonality = PaymentManager.getInstance().isCardPaymentEnabled();
        boolean canPayWithCash = selectedClient.isCashlessAllowed();
        boolean hasCardBindings = PaymentManager.getInstance().isCashPaymentEnabled();

        // beneficiaryHasPersonality holds isCardPaymentEnabled and hasCardBindings holds
        // isCashPaymentEnabled. With card payment disabled, cashless not allowed and cash
        // disabled, cash shows as the fallback.
        if (!beneficiaryHasPersonality && !canPayWithCash && !hasCardBindings)
        {
            return true;
        }

        // Otherwise cash needs cash payment enabled and an unrestricted client; for example, card
        // enabled with cash disabled gives false.
        return !selectedClient.isPaymentRestricted() && hasCardBindings;
    }

    private boolean shouldShowGooglePay()
    {
        // Like shouldShowCashItem, it uses ClientManager's current client. The row needs a client,
        // no payment restriction, the feature enabled and payment data already loaded.
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        if (selectedClient == null)
        {
            return false;
        }

        if (selectedClient.isPaymentRestricted())
        {
            return false;
        }

        if (PaymentManager.getInstance().isGooglePayEnabled() && PaymentManager.getInstance().isPaymentDataLoaded())
        {
            return true;
        }

        return false;
    }

    private boolean shouldShowAddCard()
    {
        ClientInfo selectedClient = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Without a client only the card-payment flags matter; with one, the client must also be
        // allowed to add cards or be personal or business.
        if (selectedClient == null)
        {
            return paymentManager.isCardPaymentEnabled() && !paymentManager.isCardPaymentRestricted();
        }

        if (paymentManager.isCardPaymentEnabled() && !paymentManager.isCardPaymentRestricted() &&
                (selectedClient.canAddCards() || selectedClient.isPersonal() || selectedClient.isBusiness()))
        {
            return true;
        }

        return false;
    }

    private void addAddCardItem()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (shouldShowAddCard())
        {
            addCardItem = new CardItemView(getContext());
            setAddCardItemEnabled(true);
            // The manager instance is captured by the click handler, which checks the card limit
            // against it.
            addCardItem.setClickListener(v -> onAddCardClicked(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            addCardItem.applyAddCardStyle();
            optionsContainer.addView(addCardItem);
        }
    }

    /**
     * Expects businessItem and individualItem to exist, which refresh ensures by building them
     * first.
     */
    private void refreshItems()
    {
        updateBusinessOrIndividualItem();
        updateCashItem();
        updateQrItem();
        updateGooglePayItem();
    }

    /**
     * Runs on every dismissal, including the one after a finished load; cancelOptionsLoading then
     * does nothing because the load is already disposed.
     */
    private void onProgressDismissed(DialogInterface dialog)
    {
        dismissProgressDialog();
        cancelOptionsLoading();
    }

    private void cancelOptionsLoading()
    {
        if ((loadSubscription != null) && (!loadSubscription.isDisposed()))
        {
            loadSubscription.dispose();
            loadSubscription = null;
        }
    }

    /**
     * Selects the card when the resolved client has exactly one, for example right after the first
     * card is added; with zero or several cards the selection is left alone.
     */
    private void autoSelectSingleCard()
    {
        List<PaymentCard> cards = getCards();

        if (cards != null && cards.size() == 1)
        {
            PaymentCard card = (cards.get(0));
            ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();

            if ((card != null) && (selectedClient != null))
            {
                PaymentManager paymentManager = PaymentManager.getInstance();

                paymentManager.getPaymentOptions().selectCard(card.getId());
                refreshPaymentOptions();
            }
        }
    }
    /**
     * refresh runs even when the result is false, so the rows always leave the placeholder state.
     */
    private void handleCardAddResult(boolean success)
    {
        if (success)
        {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
            setAddCardItemEnabled(true);
            Analytics.getInstance().logEvent("on_card_add", new Bundle());
            Analytics.getInstance().trackCardAdded();
            autoSelectSingleCard();
        }

        refresh();
    }

    /**
     * At most one of the two balance rows is visible. A business client shows businessItem if
     * business payment is enabled; an individual client shows individualItem if
     * isIndividualAvailable allows; any other client hides both. In both cases the row counts as
     * checked when cashless or balance is selected.
     */
    private void updateBusinessOrIndividualItem()
    {
        if (isBusinessSelected())
        {
            individualItem.setVisibility(GONE);
            individualItem.setClickable(false);

            boolean isEnabled = PaymentManager.getInstance().isBusinessPaymentEnabled();
            boolean isChecked = PaymentManager.getInstance().getPaymentOptions().isCashlessSelected() ||
                    PaymentManager.getInstance().getPaymentOptions().isBalanceSelected();

            businessItem.setVisibility(isEnabled ? VISIBLE : View.GONE);
            businessItem.setIcon(isChecked ? BitmapUtils.getDrawable(R.drawable.ic_acc_business_large) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            businessItem.setActiveTitle(isChecked);
            businessItem.setCheckIcon(isChecked ? BitmapUtils
                    .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                    .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            businessItem.setAlpha(isChecked ? 1.0f : 0.35f);
        }
        else
        {
            if (!isIndividualSelected())
            {
                individualItem.setVisibility(GONE);
                businessItem.setVisibility(View.GONE);

                return;
            }

            businessItem.setVisibility(GONE);
            businessItem.setClickable(false);

            ClientInfo client = getSelectedClientInfo();

            boolean isEnabled = isIndividualAvailable(client);
            boolean isChecked = PaymentManager.getInstance().getPaymentOptions().isCashlessSelected() || PaymentManager.getInstance()
                    .getPaymentOptions().isBalanceSelected();

            individualItem.setVisibility(isEnabled ? VISIBLE : GONE);
            individualItem.setIcon(isChecked ? BitmapUtils.getDrawable(R.drawable.ic_individual) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color));
            individualItem.setActiveTitle(isChecked);
            individualItem.setCheckIcon(isChecked ? BitmapUtils
                    .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                    .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            individualItem.setAlpha(isChecked ? 1.0f : 0.35f);
        }
    }

    private void updateQrItem()
    {
        if (PaymentManager.getInstance().isQrPaymentEnabled() && (qrItem != null))
        {
            // The name isEnabled holds whether QR is the current selection; it drives icon tint,
            // title emphasis, radio icon and alpha.
            boolean isEnabled = PaymentManager.getInstance().getPaymentOptions().isQrSelected();

            qrItem.setCardIcon(isEnabled ? BitmapUtils.getDrawable(R.drawable.ic_qr) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_qr, R.color.icon_disabled_color), false, false);
            qrItem.setActiveTitle(isEnabled);
            qrItem.setCheckIcon(isEnabled ? BitmapUtils
                    .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                    .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            qrItem.setAlpha(isEnabled ? 1.0f : 0.35f);
        }
    }

    private void updateCashItem()
    {
        // cashItem can hold a row from an earlier refresh when addCashItem did not replace it; the
        // shouldShowCashItem check guards the restyle.
        if (shouldShowCashItem() && (cashItem != null))
        {
            boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isCashSelected();

            cashItem.setCardIcon(isSelected ? BitmapUtils.getDrawable(R.drawable.ic_cash) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_cash, R.color.icon_disabled_color),
                    false, false);
            cashItem.setActiveTitle(isSelected);
            cashItem.setCheckIcon(isSelected ? BitmapUtils
                    .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                    .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            cashItem.setAlpha(isSelected ? 1.0f : 0.35f);
        }
    }

    private void addCardItemFor(PaymentCard card)
    {
        CardItemView cardItem = new CardItemView(getContext());
        cardItem.setClickListener(v -> onCardSelected(card, v));
        cardItem.setRemoveCardClickListener(v -> onRemoveCardClicked(card, v));
        cardItem.setTitle(card.getTitle());

        // The commission comes from the manager and is the same for every card; it is hidden when
        // empty or exactly "0", so "1.5" shows a comment and "0" does not.
        String selectedPaymentCardCommission = PaymentManager.getInstance().getCardCommission();

        if (!TextUtils.isEmpty(selectedPaymentCardCommission) && !selectedPaymentCardCommission.equals("0"))
        {
            cardItem.setComment(getContext().getString(R.string.select_payment_options_card_commission, selectedPaymentCardCommission));
        }

        // Corporate clients cannot remove cards from here; with no client resolved the remove icon
        // shows.
        cardItem.setRemoveCardImageVisibility(!isCorporateClient(false));

        // Appended to cardViews in the same order as cards so updateCardItems can pair them by
        // index.
        cardViews.add(cardItem);
        // Before the add-card row when it shows, which stays last.
        optionsContainer.addView(cardItem, optionsContainer.indexOfChild(addCardItem));
    }

    /**
     * The placeholder is removed first, so any rebuild of the card rows also ends the "updating"
     * state.
     */
    private void removeCardViews()
    {
        optionsContainer.removeView(updatingItem);

        for (View item : cardViews)
        {
            optionsContainer.removeView(item);
        }

        cardViews.clear();
    }

    /**
     * Replaces the cards snapshot, drops the old rows and placeholder, builds one row per card,
     * then styles them from the current selection.
     */
    private void reloadCards()
    {
        if (cardsLoading)
        {
            return;
        }

        cardsLoading = true;

        cards = getCards();

        removeCardViews();

        for (PaymentCard card : cards)
        {
            addCardItemFor(card);
        }

        updateCardItems();

        cardsLoading = false;
    }

    private void updateCardItems()
    {
        // With no cards or no rows there is nothing to pair; otherwise both lists come from the
        // same reloadCards pass and have equal length.
        if ((cards.size() == 0) || (cardViews.size() == 0))
        {
            return;
        }

        for (int i = 0; i < cards.size(); i++)
        {
            PaymentCard card = cards.get(i);
            CardItemView view = cardViews.get(i);

            bindCardItem(card, view);
        }
    }

    /**
     * Picks the brand icon from isVisa, then isMasterCard, else a generic card; selected cards
     * show it untinted at full alpha, others tinted at 0.35.
     */
    private void bindCardItem(PaymentCard card, CardItemView cardItem)
    {
        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isCardSelected(card.getId());
        Drawable drawable;

        if (card.isVisa())
        {
            drawable = isSelected ? getResources().getDrawable(R.drawable.ic_visa) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color);
        }
        else if (card.isMasterCard())
        {
            drawable = isSelected ? getResources().getDrawable(R.drawable.ic_mastercard) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color);
        }
        else
        {
            drawable = isSelected ? BitmapUtils.getDrawable(R.drawable.ic_bank_card) : BitmapUtils
                    .getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color);
        }

        cardItem.setCardIcon(drawable, false, false);
        cardItem.setActiveTitle(isSelected);

        cardItem.setCheckIcon(isSelected ? BitmapUtils
                .getTintedDrawable(R.drawable.icon_radio_button_active, R.color.accent) : ContextCompat
                .getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        cardItem.setAlpha(isSelected ? 1.0f : 0.35f);
    }

    /**
     * When nothing is selected, a default is chosen first. Then the rows are restyled and the
     * listener is told. On the finish-order screen the listener is also warned before the restyle
     * and the change is logged after it. The listener must be set.
     */
    private void refreshPaymentOptions()
    {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (!options.isPaymentSelected())
        {
            options.selectDefaultPayment();
        }

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            listener.onOptionsRefreshing();
        }

        refreshItems();
        updateCardItems();

        listener.onPaymentOptionsUpdated();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            notifyPaymentOptionChanged();
        }
    }

    /**
     * Priority: cash if enabled, else cashless if allowed, else QR if preferred, else the first
     * card. For example, with cash disabled, no cashless, QR not preferred and cards [A, B], card
     * A is selected; with no cards the selection is cleared. Nothing happens without a client.
     */
    private void selectDefaultPaymentOption()
    {
        ClientInfo selectedClient = getSelectedClientInfo();

        if (selectedClient != null)
        {
            PaymentManager paymentManager = PaymentManager.getInstance();
            // Corporate clients use their account cards here even without hasCorporateCards,
            // unlike getCards.
            List<PaymentCard> cards = selectedClient.isCorporate() ? paymentManager.getClientCards(selectedClient.getAccountId()) : paymentManager.getCards();

            if (paymentManager.isCashPaymentEnabled())
            {
                paymentManager.getPaymentOptions().selectCash();
            }
            else if (selectedClient.isCashlessAllowed())
            {
                paymentManager.getPaymentOptions().selectCashless();
            }
            else if (paymentManager.isQrPaymentPreferred())
            {
                paymentManager.getPaymentOptions().selectQr();
            }
            else if (cards != null && !cards.isEmpty())
            {
                PaymentCard card = cards.get(0);

                if (card != null)
                {
                    paymentManager.getPaymentOptions().selectCard(card.getId());
                }
            }
            else
            {
                paymentManager.clearSelectedPayment();
            }
        }
    }

    private void startCardBinding()
    {
        CardForGate cardForGate = new CardForGate("", "", "", "");
        // The gate check runs on the IO scheduler and reports on the main thread; the subscription
        // is held so a detach disposes it.
        Disposable subscription = PaymentManager.getInstance().checkCardGate(cardForGate)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(method -> onBindingCompleted(method), error -> onBindingError(error));

        compositeDisposable.add(subscription);
    }

    private void notifyPaymentOptionChanged()
    {
        Analytics.getInstance().logEvent("on_payment_option_change", new Bundle());
    }

    /**
     * The placeholder is appended at the end, after the add-card row when one is present, because
     * addView is given no index.
     */
    private void showUpdatingCardItem()
    {
        removeCardViews();

        updatingItem = new CardItemView(getContext());
        updatingItem.setCardIcon(BitmapUtils
                .getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingItem.setActiveTitle(false);
        updatingItem.setCardProgress(true);
        updatingItem.setRemoveCardImageVisibility(false);
        optionsContainer.addView(updatingItem);
    }

    private void createProgressDialog()
    {
        // Created only once; the cancelable flag lets the user dismiss it, and that dismissal
        // cancels the load.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(dialog -> onProgressDismissed(dialog));
        }
    }

    private void showProgressDialog()
    {
        if (progressDialog != null && !progressDialog.isShowing())
        {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog()
    {
        if ((progressDialog != null) && (progressDialog.isShowing()))
        {
            progressDialog.dismiss();
        }
    }

    private void showItemsProgress()
    {
        ClientInfo client = getSelectedClientInfo();

        // Spinners show only before user data arrives, on the main screen, for a client whose
        // balance is visible, and only on rows that are visible.
        if (!userDataLoaded && viewState == PaymentOptionsScreen.MAIN_SCREEN && client != null && client.isBalanceVisible())
        {
            if (businessItem != null && businessItem.getVisibility() == VISIBLE)
            {
                businessItem.setProgress(true);
            }

            if (individualItem != null && individualItem.getVisibility() == VISIBLE)
            {
                individualItem.setProgress(true);
            }
        }
    }

    private void finishItemsLoading()
    {
        if (businessItem != null && businessItem.getVisibility() == VISIBLE)
        {
            businessItem.setProgress(false);
            updateBusinessAmount();
        }

        // userDataLoaded flips only when individualItem exists, so finishing before the first
        // refresh leaves the spinners to show.
        if (individualItem != null)
        {
            userDataLoaded = true;

            if (individualItem.getVisibility() == VISIBLE)
            {
                individualItem.setProgress(false);
                updateIndividualAmount();
            }
        }
    }

    private void subscribeToPaymentOptions()
    {
        // Any emission re-enables the add-card row whatever the value; errors go to the shared
        // handler.
        paymentSubscription = PaymentManager.getInstance().getAddCardAvailabilityUpdates().observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> enableAddCardAfterSuccess(result), error -> logError(error));
    }

    private void loadCardsIfAvailable()
    {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Nothing loads when payment data is already present, card payment is off or the user is
        // not authorized.
        if (paymentManager.isPaymentDataLoaded())
        {
            return;
        }

        if (!paymentManager.isCardPaymentEnabled() || !AuthManager.getInstance().isAuthorized())
        {
            return;
        }

        // The dialog shows with no current order or an editable one; the load itself runs either
        // way.
        if (isCardPaymentAllowed())
        {
            showProgressDialog();
        }

        // Waits 1 s, or 2 s inside FinishOrderActivity, then loads cards, then requests payment
        // options. Only the final completion or error reaches the main thread, where the rows are
        // rebuilt.
        loadSubscription = Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                .andThen(paymentManager.loadCards())
                .flatMapCompletable(cards -> loadPaymentOptions(paymentManager, cards)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(() -> onOptionsLoaded(), error -> onOptionsLoadError(error));

        compositeDisposable.add(loadSubscription);
    }

    // Without a current order the progress dialog is always shown
    private boolean isCardPaymentAllowed()
    {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order == null)
        {
            return true;
        }

        // With an order present, only an editable one shows the dialog.
        return order.isEditable();
    }

    private void disposeOptionsSubscription()
    {
        if (paymentSubscription != null)
        {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    /**
     * Fills the amount only for individual clients with a visible balance. With auto-order on, the
     * bare formatPrice value shows; otherwise formatAmount is inserted into the funds-filling
     * template.
     */
    private void updateIndividualAmount()
    {
        if (individualItem == null)
        {
            return;
        }

        ClientInfo client = getSelectedClientInfo();

        if (client != null)
        {
            if (client.isIndividual())
            {
                if (!client.isBalanceVisible())
                {
                    individualItem.setAmount(null);
                }
                else
                {
                    if (!OrderManager.getInstance().isAutoOrderEnabled())
                    {
                        String cashableSum = PaymentManager.getInstance().formatAmount(client.getBalance());
                        String format = getResources().getString(R.string.funds_filling_screen_amount_title);
                        individualItem.setAmount(String.format(format, cashableSum));
                    }
                    else
                    {
                        String cashlessBalance = PaymentManager.getInstance().formatPrice(client.getBalance());
                        individualItem.setAmount(cashlessBalance);
                    }
                }
            }
        }
    }

    /**
     * Same rules as updateIndividualAmount, applied to business clients and businessItem.
     */
    private void updateBusinessAmount()
    {
        if (businessItem == null)
        {
            return;
        }

        ClientInfo selectedClient = getSelectedClientInfo();

        if (selectedClient != null && selectedClient.isBusiness())
        {
            if (!selectedClient.isBalanceVisible())
            {
                businessItem.setAmount(null);
            }
            else
            {
                if (!OrderManager.getInstance().isAutoOrderEnabled())
                {
                    String cashableSum = PaymentManager.getInstance().formatAmount(selectedClient.getBalance());
                    String format = getResources().getString(R.string.funds_filling_screen_amount_title);
                    businessItem.setAmount(String.format(format, cashableSum));
                }
                else
                {
                    String cashlessBalance = PaymentManager.getInstance().formatPrice(selectedClient.getBalance());
                    businessItem.setAmount(cashlessBalance);
                }
            }
        }
    }

    /**
     * The Boolean value is ignored; any availability update re-enables adding.
     */
    private void enableAddCardAfterSuccess(Boolean ignored) throws Exception
    {
        setAddCardItemEnabled(true);
    }

    private static void logError(Throwable error) throws Exception
    {
        ErrorHandlers.getInstance().handle(error);
    }

    private void setupScrollListener()
    {
        ViewTreeObserver observer = getViewTreeObserver();
        observer.removeOnScrollChangedListener(scrollChangedListener);
        observer.addOnScrollChangedListener(scrollChangedListener);
    }

    /**
     * Direction 1 asks about scrolling down and -1 about scrolling up. When the content fits and
     * neither is possible, it reports (true, false) instead of (false, false).
     */
    private void onScrollChanged()
    {
        boolean hasScrollUp = true;
        boolean hasScrollDown = true;

        hasScrollDown = scrollView.canScrollVertically(1);
        hasScrollUp = scrollView.canScrollVertically(-1);

        if (listener != null && active)
        {
            if (hasScrollDown || hasScrollUp)
            {
                listener.onScrollStateChanged(hasScrollDown, hasScrollUp);
            }
            else
            {
                listener.onScrollStateChanged(true, false);
            }
        }
    }

    /**
     * The 500 ms delay gives the newly added placeholder time to lay out before fullScroll
     * measures the content.
     */
    private void scrollToBottomDelayed()
    {
        if (scrollView != null)
        {
            scrollView.postDelayed(() -> scrollToBottom(), 500);
        }
    }

    private void scrollToBottom()
    {
        if (scrollView != null)
        {
            scrollView.fullScroll(
                    FOCUS_DOWN);
        }
    }

    /**
     * The loaded card list is ignored; the options request's value is discarded, so only its
     * completion or error carries on.
     */
    private static CompletableSource loadPaymentOptions(PaymentManager paymentManager, List cards) throws Exception
    {
        return paymentManager.requestPaymentOptions(true).ignoreElement();
    }

    private void onOptionsLoaded() throws Exception
    {
        dismissProgressDialog();
        refresh();
    }

    /**
     * refresh runs first because it recreates addCardItem visible; hiding it afterwards keeps the
     * add-card row out after a failed load.
     */
    private void onOptionsLoadError(Throwable error) throws Exception
    {
        dismissProgressDialog();
        ErrorHandlers.getInstance().handle(error);
        refresh();

        if ((addCardItem != null) && (addCardItem.getVisibility() == VISIBLE))
        {
            addCardItem.setVisibility(GONE);
        }
    }

    /**
     * For a CardForGate result, no agreement needed means adding is cancelled through the
     * listener. For a PaymentCard result, no agreement needed ends quietly. Any other type is
     * ignored. The remaining cases show the agreement dialog.
     */
    private void onBindingCompleted(PaymentSource method) throws Exception
    {
        if (method instanceof CardForGate)
        {
            if (!PaymentManager.getInstance().isCardAgreementRequired())
            {
                if (listener != null)
                {
                    listener.onAddCardCancelled();
                }

                return;
            }
        }
        else if (method instanceof PaymentCard)
        {
            if (!PaymentManager.getInstance().isCardAgreementRequired())
            {
                return;
            }
        }
        else
        {
            return;
        }

        showCardAgreementDialog();
    }

    private void getDeletingCardUpdates()
    {
        // Each delete result, whatever its value, goes to onCardDeleted; errors rebuild the rows
        // and show a failure toast.
        Disposable subscription = PaymentManager.getInstance().getCardDeletingUpdates()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onDeleteCardResult(result), error -> onDeleteCardError(error));

        compositeDisposable.add(subscription);
    }

    private void getAddingCardUpdates()
    {
        // While detached nothing subscribes; processCardUpdates subscribes again on the next
        // refresh if the manager still reports adding.
        if (isAttachedToWindow())
        {
            Disposable subscription = PaymentManager.getInstance().getCardAddingUpdates()
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> handleCardAddResult(result), error -> onCardAddError(error));

            compositeDisposable.add(subscription);
        }
    }

    private void onDeleteCardResult(Boolean ignored) throws Exception
    {
        onCardDeleted();
    }

    /**
     * Agreement still required: the dialog shows even after an error; otherwise the listener hears
     * a cancel. The error is reported in both cases.
     */
    private void onBindingError(Throwable error) throws Exception
    {
        if (PaymentManager.getInstance().isCardAgreementRequired())
        {
            showCardAgreementDialog();
        }
        else if (listener != null)
        {
            listener.onAddCardCancelled();
        }

        ErrorHandlers.getInstance().handle(error);
    }

    private void showCardAgreementDialog()
    {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListener());

        // The context must be a FragmentActivity for this cast; the dialog is not cancelable, so
        // the user has to accept or decline.
        cardAgreementDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), null);
    }

    private CardAgreementDialog.Listener getCardAgreementDialogListener()
    {
        return new CardAgreementDialog.Listener()
        {
            @Override
            public void onAgreementAccepted()
            {
                setAddCardItemEnabled(true);
            }

            @Override
            public void onAgreementDeclined()
            {
                if (listener != null)
                {
                    listener.onAddCardCancelled();
                }
            }
        };
    }

    /**
     * The title is reset in both states. Disabling greys the icons and blocks clicks, which stops
     * a second tap from starting another binding while one runs.
     */
    private void setAddCardItemEnabled(boolean enabled)
    {
        if (addCardItem != null)
        {
            addCardItem.setTitle(R.string.select_payment_options_add_card);

            if (enabled)
            {
                addCardItem.setCardIcon(BitmapUtils
                        .getDrawable(R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(BitmapUtils
                        .getTintedDrawable(R.drawable.ic_add_bank_card, R.color.accent));
                addCardItem.setClickable(true);
            }
            else
            {
                addCardItem.setCardIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
                addCardItem.setActiveTitle(false);
                addCardItem.setCheckIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color));
                addCardItem.setClickable(false);
            }
        }
    }

    /**
     * Builds up to two lines: cashless available, then the minimum limit after a newline. With
     * only the limit shown, the result starts with the newline; with no client, it is empty.
     */
    private String getCashLessComment()
    {
        ClientInfo selectedClient = getSelectedClientInfo();

        if (selectedClient != null)
        {
            StringBuilder builder = new StringBuilder();
            PaymentManager paymentManager = PaymentManager.getInstance();

            String cashless = paymentManager.getCashlessBalance();

            if (!TextUtils.isEmpty(cashless) && selectedClient.isCashlessAvailableShown())
            {
                String cashlessAmount = cashless;

                // With auto-order on, the numeric cashless balance is formatted with formatPrice
                // instead of using the manager's string as is.
                if (OrderManager.getInstance().isAutoOrderEnabled())
                {
                    cashlessAmount = paymentManager.formatPrice(paymentManager.getCashlessBalanceValue());
                    cashlessAmount = getContext().getString(R.string.activity_balance_cashless_available, cashlessAmount);
                }
                else
                {
                    cashlessAmount = getContext().getString(R.string.activity_balance_cashless_available, cashless);
                }

                builder.append(cashlessAmount);
            }

            if (selectedClient.isMinLimitShown())
            {
                // The limit is first formatted from the client's minimum; with auto-order on it is
                // replaced by the manager's formatted minimum.
                String limit = String.format(paymentManager.getCashlessLimitFormat(), selectedClient.getMinLimit());

                if (!TextUtils.isEmpty(limit))
                {
                    builder.append("\n");

                    if (OrderManager.getInstance().isAutoOrderEnabled())
                    {
                        limit = PaymentManager.getInstance().formatPrice(PaymentManager.getInstance().getCashlessMinLimit());
                        limit = getContext().getString(R.string.activity_balance_cashless_min_limit, limit);
                    }
                    else
                    {
                        limit = getContext().getString(R.string.activity_balance_cashless_min_limit, limit);
                    }

                    builder.append(limit);
                }
            }

            return builder.toString();
        }

        return "";
    }

    private void onDeleteCardError(Throwable error)
    {
        // Rebuilding the rows removes the placeholder even though the delete failed.
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();
        ErrorHandlers.getInstance().handle(error);
    }

    private void onCardAddError(Throwable error)
    {
        reloadCards();
        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();
        ErrorHandlers.getInstance().handle(error);
        // Re-enabled after the error because onAddCardClicked disabled the row before binding.
        setAddCardItemEnabled(true);
    }

    // Returns the given default when no client is selected
    private boolean isCorporateClient(boolean selected)
    {
        // Uses the same client resolution as the rows, so the finish-order screen checks the
        // order's client.
        ClientInfo clientInfo = getSelectedClientInfo();

        if (clientInfo == null)
        {
            return selected;
        }

        return clientInfo.isCorporate();
    }

    /**
     * Order matters: rows are rebuilt first, then a default is chosen in case the deleted card was
     * selected, then the rows are restyled and the listener is told.
     */
    private void onCardDeleted()
    {
        reloadCards();
        selectDefaultPaymentOption();
        refreshPaymentOptions();
        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * On the finish-order screen, the current order's client is used when its id is positive and
     * found in the client list. For example, order client 7 with clients [5, 7] returns client 7.
     * A zero id, a missing order or no match falls back to ClientManager's current client.
     */
    private ClientInfo getSelectedClientInfo()
    {
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            Order order = OrderManager.getInstance().getCurrentOrder();

            if (order != null)
            {
                int clientId = order.getClientId();

                if (clientId > 0)
                {
                    List<ClientInfo> clients = ClientManager.getInstance().getClients();

                    if (clients != null && !clients.isEmpty())
                    {
                        for (ClientInfo clientInfo : clients)
                        {
                            if (clientInfo != null && (clientInfo.getId() == clientId))
                            {
                                return clientInfo;
                            }
                        }
                    }
                }
            }
        }

        return ClientManager.getInstance().getClientInfo();
    }

    private long getTimeOut()
    {
        // The finish-order activity waits 2 s before loading cards; other hosts wait 1 s.
        if (getContext() instanceof FinishOrderActivity)
        {
            return 2 * 1000;
        }

        return 1 * 1000;
    }

    /**
     * Corporate clients get their account cards only when hasCorporateCards is true, else an empty
     * list; no client also gives an empty list.
     */
    private List<PaymentCard> getCards()
    {
        ClientInfo selectedClientInfo = getSelectedClientInfo();

        if (selectedClientInfo != null)
        {
            if (selectedClientInfo.isCorporate())
            {
                if (selectedClientInfo.hasCorporateCards())
                {
                    String clientId = selectedClientInfo.getAccountId();

                    return PaymentManager.getInstance().getClientCards(clientId);
                }
                else
                {
                    return new ArrayList<>();
                }
            }

            return PaymentManager.getInstance().getCards();
        }
        else
        {
            return new ArrayList<>();
        }
    }

    private void onCashSelected(View v)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCash();
        refreshPaymentOptions();

        // Only the finish-order screen confirms the payment and reports the method; the main
        // screen just records the selection.
        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().confirmCashPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.CASH);
            }
        }
    }

    private void onQrSelected(View v)
    {
        PaymentManager.getInstance().getPaymentOptions().selectQr();
        refreshPaymentOptions();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            // QR confirms through confirmCashPayment but reports QR to the listener.
            PaymentManager.getInstance().getPaymentOptions().confirmCashPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.QR);
            }
        }
    }

    private void onAddFundsClicked(View v)
    {
        if (listener != null)
        {
            listener.onAddFundsRequested();
        }
    }

    private void onCashlessSelected(View v)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCashless();
        refreshPaymentOptions();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().confirmCashlessPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.CASHLESS);
            }
        }
    }

    private void onBusinessSelected(View v)
    {
        // Business selection records cashless, the same as the individual row, and reports
        // CASHLESS.
        PaymentManager.getInstance().getPaymentOptions().selectCashless();

        refreshPaymentOptions();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().confirmCashlessPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.CASHLESS);
            }
        }
    }

    private void onBusinessAddFunds(View v)
    {
        if (listener != null)
        {
            listener.onAddFundsRequested();
        }
    }

    private void onBonusClicked()
    {
        // The analytics event is logged only when a listener is there to open the screen.
        if (listener != null)
        {
            listener.onBonusOpened();
            Analytics.getInstance().logEvent("on_bonus_opened", new Bundle());
        }
    }

    private void onCodesClicked()
    {
        if (listener != null)
        {
            listener.onCodesRequested();
            Analytics.getInstance().logEvent("on_codes_opened", new Bundle());
        }
    }

    private void onGooglePaySelected(View v)
    {
        // Unauthorized users get a toast and the selection stays as it was.
        if (!AuthManager.getInstance().isAuthorized())
        {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();

            return;
        }

        PaymentManager.getInstance().getPaymentOptions().selectGooglePay();

        Analytics.getInstance().logEvent("on_gpay_select", new Bundle());
        Analytics.getInstance().trackGooglePaySelected();

        refreshPaymentOptions();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            // This option confirms through the card-payment path but reports GP.
            PaymentManager.getInstance().getPaymentOptions().confirmCardPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.GP);
            }
        }
    }

    private void onCardSelected(PaymentCard card, View v)
    {
        PaymentManager.getInstance().getPaymentOptions().selectCard(card.getId());
        refreshPaymentOptions();

        if (viewState == PaymentOptionsScreen.FINISH_ORDER_SCREEN)
        {
            PaymentManager.getInstance().getPaymentOptions().confirmCardPayment();

            if (listener != null)
            {
                listener.onPaymentMethodSelected(PaymentMethod.CARD);
            }
        }
    }

    private void onRemoveCardClicked(PaymentCard card, View v)
    {
        // The card is stored for deleteSelectedCard, which the dialog calls through this view's
        // Listener on confirmation.
        selectedCard = card;
        CardDeleteDialog deleteDialog = new CardDeleteDialog();
        deleteDialog.setListener(this);
        deleteDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    @Override
    public void deleteSelectedCard()
    {
        // Deletion runs in the manager; the placeholder stays until the delete stream reports.
        PaymentManager.getInstance().deleteCard(selectedCard);
        showUpdatingCardItem();
        getDeletingCardUpdates();
    }

    private void onAddCardRequested()
    {
        if (!AuthManager.getInstance().isAuthorized())
        {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            // The add-card row was disabled by the click, so it is re-enabled when authorization
            // blocks binding.
            setAddCardItemEnabled(true);

            return;
        }

        startCardBinding();
    }

    private void onAddCardClicked(PaymentManager paymentManager, View v)
    {
        // A limit of 0 means no limit. For example, a limit of 3 with 3 cards shows the limit
        // toast, while 2 cards start binding; the count comes from the manager, not from getCards.
        int maxCards = paymentManager.getMaxCardsCount();

        if (maxCards == 0 || paymentManager.getCardsCount() < maxCards)
        {
            setAddCardItemEnabled(false);
            onAddCardRequested();
        }
        else
        {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Corporate clients need both individual-balance permission and cashless permission; others
     * need only cashless; no client gives false.
     */
    public static boolean isIndividualAvailable(ClientInfo client)
    {
        if (client != null)
        {
            if (client.isCorporate())
            {
                return client.isIndividualBalanceAllowed() && client.isCashlessAllowed();
            }

            return client.isCashlessAllowed();
        }

        return false;
    }
}
