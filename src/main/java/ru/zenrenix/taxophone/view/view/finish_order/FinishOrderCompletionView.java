/*
 * Shows a finished ride from the PaymentManager's options, or from options handed in, and lets the
 * user tip the driver. setup() wires the clicks, adds a view for each stored feedback photo and
 * fills the payment choices; refresh(), which BaseView runs on attach, writes the cost lines. The
 * single action button either closes the ride or, while the tips panel shows, pays with the
 * checked radio button, whose tag holds a card id or the Google Pay marker. The host drives
 * progress and results through the setters and hears every user choice through Listener.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import helpers.NumberUtils;
import payment.PaymentManager;
import photos.FeedbackPhotoStore;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The ride's result once it is paid: its cost and how it was paid, the photos of its feedback,
 * the order's details, and the tips to the driver, paid by a saved card or Google Pay.
 */
public class FinishOrderCompletionView extends BaseView {
    /**
     * Tag of the Google Pay choice, which onActionClick tells apart from the saved cards' ids.
     */
    private static final String GPAY = "gpay";

    /**
     * RESULT shows the ride's outcome with a done button; AWARD adds the tips panel and makes the
     * button pay.
     */
    public enum DisplayMode {
        RESULT,
        AWARD
    }

    public interface Listener {
        void onTipsPayClicked(double amount, String cardId);

        void onGpayTipsClicked();

        void onAddCardClicked();

        void onOrderDetailsClicked();

        void onMediaClicked(String assetId, boolean updateHistory);

        void onCloseOrder();
    }

    private final TextView m_route;
    private final TextView m_cost;
    private final TextView m_paid;
    private final ViewGroup m_media;
    private final TextView m_awardLink;
    private final View m_awardPanel;
    private final EditText m_awardAmount;
    private final View m_cardsLoading;
    private final RadioGroup m_cards;
    private final TextView m_tipsSuccess;
    private final Button m_action;
    private Listener m_listener;
    /**
     * When set, refresh() uses these amounts instead of the PaymentManager's current options.
     */
    private PaymentOptions m_lastLoadedOptions;
    private DisplayMode m_displayMode = DisplayMode.RESULT;
    /**
     * True from the add-card tap until the next reloadCards(), so the host can tell that a new
     * card may need listing.
     */
    private boolean m_waitingForCard;

    public FinishOrderCompletionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_finish_order_completion, this, true);
        m_route = findViewById(R.id.completion_route);
        m_cost = findViewById(R.id.completion_cost);
        m_paid = findViewById(R.id.completion_paid);
        m_media = findViewById(R.id.completion_media);
        m_awardLink = findViewById(R.id.completion_award_link);
        m_awardPanel = findViewById(R.id.completion_award_panel);
        m_awardAmount = findViewById(R.id.completion_award_amount);
        m_cardsLoading = findViewById(R.id.completion_cards_loading);
        m_cards = findViewById(R.id.completion_award_cards);
        m_tipsSuccess = findViewById(R.id.completion_tips_success);
        m_action = findViewById(R.id.completion_action);
    }

    /**
     * The click handlers read this field when tapped, so it must be set before the user can tap.
     */
    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * The amounts loaded once the payment ended; null for the options as they stand.
     */
    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        m_lastLoadedOptions = options;
    }

    /**
     * Binds the buttons and the feedback's photos.
     */
    public void setup() {
        m_awardLink.setOnClickListener(v -> setDisplayMode(DisplayMode.AWARD));
        m_awardLink.setVisibility(PaymentManager.getInstance().isCardPaymentEnabled() ? VISIBLE : GONE);
        findViewById(R.id.completion_add_card).setOnClickListener(v -> {
            // The flag is raised before the host is told, so it is already true when the host
            // reacts.
            m_waitingForCard = true;
            m_listener.onAddCardClicked();
        });
        findViewById(R.id.completion_details).setOnClickListener(v -> m_listener.onOrderDetailsClicked());
        m_action.setOnClickListener(this::onActionClick);
        // Each call adds one view per stored photo; the path tag lets removeMedia find the view
        // again and is passed on when the photo is tapped.
        for (String path : FeedbackPhotoStore.getInstance().getPhotoPaths()) {
            ImageView photo = new ImageView(getContext());
            int size = getResources().getDimensionPixelSize(R.dimen.crew_info_image_height);
            photo.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            photo.setImageBitmap(FeedbackPhotoStore.getInstance().loadScaledBitmap(path));
            photo.setTag(path);
            photo.setOnClickListener(v -> m_listener.onMediaClicked(path, true));
            m_media.addView(photo);
        }
        reloadCards();
    }

    @Override
    public void refresh() {
        PaymentManager payment = PaymentManager.getInstance();
        // The amounts come from the options handed in, if there are any, and otherwise from the
        // PaymentManager.
        PaymentOptions options = m_lastLoadedOptions != null ? m_lastLoadedOptions : payment.getPaymentOptions();
        m_cost.setText(getResources().getString(R.string.completion_cost, payment.formatPrice(options.getCost())));
        String paid = getResources().getString(R.string.completion_paid, payment.formatPrice(options.getPaidAmount()));
        // Bonus and tips lines are added only when they are positive: bonus 0 and tips 50 give the
        // paid line plus one tips line.
        if (options.getBonusAmount() > 0) {
            paid += "\n" + getResources().getString(R.string.completion_bonus, payment.formatAmount(options.getBonusAmount()));
        }
        if (options.getTipsAmount() > 0) {
            paid += "\n" + getResources().getString(R.string.completion_tips, payment.formatPrice(options.getTipsAmount()));
        }
        m_paid.setText(paid);
    }

    /**
     * The order as the history has it: its route shows.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        // With either address missing, the route keeps whatever text and visibility it already
        // had.
        if (item.getDepartureAddress() != null && item.getArrivalAddress() != null) {
            m_route.setText(getResources().getString(R.string.completion_route, item.getDepartureAddress().getTitle(),
                    item.getArrivalAddress().getTitle()));
            m_route.setVisibility(VISIBLE);
        }
    }

    public void removeMedia(List<String> paths) {
        for (String path : paths) {
            View photo = m_media.findViewWithTag(path);
            if (photo != null) {
                m_media.removeView(photo);
            }
        }
    }

    /**
     * The tips panel, or the ride's result.
     */
    public void setDisplayMode(DisplayMode mode) {
        m_displayMode = mode;
        m_awardPanel.setVisibility(mode == DisplayMode.AWARD ? VISIBLE : GONE);
        m_action.setText(mode == DisplayMode.AWARD ? R.string.completion_pay_tips : R.string.completion_done);
    }

    /**
     * Pays the tips with the way chosen while the tips panel shows; else closes the ride.
     */
    public void onActionClick(View view) {
        // Outside the tips panel, the button always closes the ride.
        if (m_displayMode != DisplayMode.AWARD) {
            m_listener.onCloseOrder();
        } else if (m_cards.getCheckedRadioButtonId() != View.NO_ID) {
            // The checked button's tag, set in addCardChoice, is either the card id or the Google
            // Pay marker.
            String cardId = (String) m_cards.findViewById(m_cards.getCheckedRadioButtonId()).getTag();
            if (GPAY.equals(cardId)) {
                m_listener.onGpayTipsClicked();
            } else {
                // The amount is parsed from the field when the button is tapped.
                m_listener.onTipsPayClicked(getAwardAmount(), cardId);
            }
        }
    }

    public double getAwardAmount() {
        return NumberUtils.parseDecimal(m_awardAmount.getText().toString());
    }

    public boolean isAwardPanelShown() {
        return m_displayMode == DisplayMode.AWARD;
    }

    public void hideAwardPanel() {
        // The keyboard opened for the amount is hidden before the panel goes.
        hideKeyboard(m_awardAmount);
        setDisplayMode(DisplayMode.RESULT);
    }

    public void setAwardLinkClickable(boolean clickable) {
        m_awardLink.setEnabled(clickable);
    }

    public void showTipsSuccess() {
        hideAwardPanel();
        m_tipsSuccess.setVisibility(VISIBLE);
    }

    public void setActionButtonEnabled(boolean enabled) {
        m_action.setEnabled(enabled);
    }

    public void setActionButtonInProgress(boolean inProgress) {
        // While paying, the text shows progress; afterwards it goes back to the text that matches
        // the current mode.
        m_action.setText(inProgress ? R.string.completion_tips_paying
                : isAwardPanelShown() ? R.string.completion_pay_tips : R.string.completion_done);
    }

    public void setTipsInProgress(boolean inProgress) {
        // This is the same loading view that showCardsLoading uses, so the tips payment and the
        // card reload can hide what the other showed.
        m_cardsLoading.setVisibility(inProgress ? VISIBLE : GONE);
    }

    public boolean isWaitingForCard() {
        return m_waitingForCard;
    }

    public void showCardsLoading() {
        m_cardsLoading.setVisibility(VISIBLE);
    }

    public void hideCardsLoading() {
        m_cardsLoading.setVisibility(GONE);
    }

    public void setListElementsClickable(boolean clickable) {
        for (int i = 0; i < m_cards.getChildCount(); i++) {
            m_cards.getChildAt(i).setEnabled(clickable);
        }
    }

    /**
     * Shows the ways to pay the tips, or hides them.
     */
    public void showTipsPaymentMethods(boolean show) {
        m_cards.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The saved cards, and Google Pay when it can pay, as the ways to pay the tips; the first is
     * chosen.
     */
    public void reloadCards() {
        // Clearing the flag here ends the wait that the add-card tap started.
        m_waitingForCard = false;
        // The choices are rebuilt from the PaymentManager's current cards on each call.
        m_cards.removeAllViews();
        for (PaymentCard card : PaymentManager.getInstance().getCards()) {
            addCardChoice(card.getTitle(), card.getId());
        }
        // Google Pay comes after the cards, so it is checked first only when there are no saved
        // cards.
        if (PaymentManager.getInstance().isGooglePayEnabled()) {
            addCardChoice(getResources().getString(R.string.funds_filling_gpay), GPAY);
        }
        if (m_cards.getChildCount() > 0) {
            m_cards.check(m_cards.getChildAt(0).getId());
        }
    }

    private void addCardChoice(String title, String cardId) {
        RadioButton choice = new RadioButton(getContext());
        // A fresh id is needed because the RadioGroup checks and finds its buttons by id.
        choice.setId(View.generateViewId());
        choice.setText(title);
        choice.setTag(cardId);
        m_cards.addView(choice);
    }
}
