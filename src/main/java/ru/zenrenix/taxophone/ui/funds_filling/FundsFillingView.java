/*
 * Runs the balance top-up screen through a FundsFillingPresenter. The presenter is created with
 * the view, started on attach and stopped on detach, and it calls back into the view's show and
 * hide methods. The action button has three paths. After confirmation it closes through the
 * payment callback. With the Google Pay option checked it launches the Google Pay sheet. The
 * activity routes that answer to onGpayResult. Otherwise it asks the presenter to pay with the
 * checked saved card. setPaymentCallback must be called before any tap or payment result, and the
 * context must be FundsFillingActivity.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;

import analytics.Analytics;
import auth.AuthManager;
import butterknife.ButterKnife;
import payment.PaymentManager;
import presenter.FundsFillingPresenter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import rh.OrderCancelListener;

/**
 * The account with its balance, the amount to add, the saved cards to pay with (and Google Pay
 * where it is ready), and the confirmation once paid, after which the button closes the screen.
 */
public class FundsFillingView extends BaseView implements FundsFillingContract {
    /**
     * The activity matches this request code in onActivityResult and forwards the answer to
     * onGpayResult.
     */
    static final int REQUEST_GPAY = 43;
    /**
     * Tag of the Google Pay radio button; onAction compares the checked tag with it to choose the
     * Google Pay path.
     */
    private static final String GPAY = "gpay";

    TextView titleTextView;
    TextView subtitleTextView;
    TextView amountTextView;
    ImageView accountImageView;
    EditText valueEditText;
    TextView valueHintTextView;
    NestedScrollView cardsContainerScroll;
    LinearLayout cardsContainerLayout;
    Button actionButton;
    ProgressBar userInfoLoad;
    Group clientInfoGroup;
    ImageView transferConfirmed;
    TextView transferConfirmedMsg;

    private final FundsFillingPresenter m_presenter;
    private PaymentCallback m_paymentCallback;
    /**
     * Set once the presenter reports Google Pay ready; from then on every refresh adds the Google
     * Pay option after the saved cards.
     */
    private boolean m_gpayShown;
    private PaymentOptions.GpayCardInfo m_gpayCardInfo;
    /**
     * Amount that opened the sheet, kept so onGpayResult pays the same sum.
     */
    private double m_gpayAmount;
    /**
     * Once true, the action button no longer pays and only closes the screen.
     */
    private boolean m_confirmed;

    public FundsFillingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_funds_filling, this);
        ButterKnife.bind(this);
        m_presenter = new FundsFillingPresenter(this);
        actionButton.setOnClickListener(v -> onAction());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter's work is tied to the window attachment; a re-attach starts it again.
        m_presenter.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        m_presenter.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void refresh() {
        AuthManager auth = AuthManager.getInstance();
        titleTextView.setText(auth.getName());
        subtitleTextView.setText(auth.getPhone());
        amountTextView.setText(getRouter().formatPrice(auth.getBalance()));
        // The layout's cards container is cast to RadioGroup, so it must be one.
        RadioGroup cards = (RadioGroup) cardsContainerLayout;
        // The checked id is read before the buttons are removed so the choice survives the
        // rebuild. For example, if the Google Pay option was checked when new card info arrives,
        // the rebuilt button is found by the same tag and checked again.
        String checked = selectedCardId();
        cards.removeAllViews();
        for (PaymentCard card : getRouter().getCards()) {
            addCard(card.getId(), card.getTitle());
        }
        if (m_gpayShown) {
            String title = getContext().getString(R.string.funds_filling_gpay);
            addCard(GPAY, m_gpayCardInfo != null ? title + " · " + m_gpayCardInfo.getTitle() : title);
        }
        RadioButton toCheck = checked != null ? cards.findViewWithTag(checked) : null;
        // If the old choice is gone, or there was none, the first option is checked. With no cards
        // and no Google Pay, nothing is.
        if (toCheck == null && cards.getChildCount() > 0) {
            toCheck = (RadioButton) cards.getChildAt(0);
        }
        if (toCheck != null) {
            toCheck.setChecked(true);
        }
    }

    private void addCard(String id, String title) {
        RadioButton button = new RadioButton(getContext());
        // RadioGroup tracks the checked button by view id, so each button needs a unique one. The
        // card id goes in the tag instead.
        button.setId(generateViewId());
        button.setTag(id);
        button.setText(title);
        cardsContainerLayout.addView(button);
    }

    private String selectedCardId() {
        // With nothing checked the group returns -1, which findViewById matches to no view, so the
        // result is null.
        RadioButton checked = findViewById(((RadioGroup) cardsContainerLayout).getCheckedRadioButtonId());
        return checked != null ? (String) checked.getTag() : null;
    }

    private void onAction() {
        String amountText = valueEditText.getText().toString();
        if (m_confirmed) {
            m_paymentCallback.onFinish();
        } else if (GPAY.equals(selectedCardId())) {
            // Only a positive amount from checkAmount opens the sheet; zero or less does nothing
            // here.
            m_gpayAmount = m_presenter.checkAmount(amountText);
            if (m_gpayAmount > 0) {
                // The builder's JSON becomes a PaymentDataRequest. AutoResolveHelper shows the
                // sheet and returns its answer through the hosting Activity's onActivityResult
                // under REQUEST_GPAY.
                AutoResolveHelper.resolveTask(getRouter().getPaymentsClient().loadPaymentData(PaymentDataRequest.fromJson(
                        getRouter().getGpayRequestBuilder().buildPaymentDataRequest(m_gpayAmount).toString())),
                        (Activity) getContext(), REQUEST_GPAY);
            }
        } else {
            m_presenter.pay(amountText, selectedCardId());
        }
    }

    /**
     * What Google Pay's sheet answered.
     */
    void onGpayResult(int resultCode, Intent data) {
        PaymentData paymentData = PaymentData.getFromIntent(data);
        // Only an OK result carrying payment data pays; any other answer, such as backing out of
        // the sheet, calls onCancel.
        if (resultCode == Activity.RESULT_OK && paymentData != null) {
            m_presenter.payWithGpay(m_gpayAmount, paymentData);
        } else {
            m_paymentCallback.onCancel();
        }
    }

    @Override
    public void showGpayCardInfo(PaymentOptions.GpayCardInfo gpayCardInfo) {
        m_gpayShown = true;
        m_gpayCardInfo = gpayCardInfo;
        refresh();
    }

    @Override
    public PaymentManager getRouter() {
        return PaymentManager.getInstance();
    }

    @Override
    public Analytics getPaymentAdapter() {
        return Analytics.getInstance();
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The transfer overlay belongs to the hosting activity, so this cast needs
     * FundsFillingActivity as the context.
     */
    @Override
    public void showProgress() {
        ((FundsFillingActivity) getContext()).showTransfer(true);
    }

    @Override
    public void hideProgress() {
        ((FundsFillingActivity) getContext()).showTransfer(false);
    }

    @Override
    public void setOrderStatus(OrderStatus orderStatus) {
        // Only UNCREATED_ORDER leaves the button and the amount field usable; any other status
        // locks both.
        boolean idle = orderStatus == OrderStatus.UNCREATED_ORDER;
        actionButton.setEnabled(idle);
        valueEditText.setEnabled(idle);
    }

    @Override
    public void showAccountInfo() {
        // The loader gives way to the account group, and refresh fills in name, phone, balance and
        // cards.
        userInfoLoad.setVisibility(GONE);
        clientInfoGroup.setVisibility(VISIBLE);
        refresh();
    }

    @Override
    public void setPaymentCallback(PaymentCallback paymentCallback) {
        m_paymentCallback = paymentCallback;
    }

    @Override
    public void showTransferConfirmed() {
        // Setting the flag first makes the next tap on the relabelled button go to onFinish rather
        // than pay again.
        m_confirmed = true;
        transferConfirmed.setVisibility(VISIBLE);
        transferConfirmedMsg.setVisibility(VISIBLE);
        actionButton.setText(R.string.funds_filling_done);
        m_paymentCallback.onSuccess();
    }

    @Override
    public void showCardAuth(OrderCancelListener.Callback callback) {
        OrderCancelListener dialog = new OrderCancelListener();
        dialog.setCallback(callback);
        // Not cancellable, so back or an outside tap cannot dismiss it; it is left to the callback
        // given.
        dialog.setCancelable(false);
        dialog.show(((FundsFillingActivity) getContext()).getSupportFragmentManager(), "card_auth");
    }

    @Override
    public void clearInput() {
        valueEditText.setText("");
    }
}
