/*
 * Declares what the funds filling screen offers its presenter: showing card and account info,
 * messages and progress, confirming a transfer and clearing input, and taking an order status and
 * a payment callback.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import presenter.FundsFillingPresenter;

import payment.PaymentManager;

import analytics.Analytics;

import mvp.MvpView;

import rh.OrderCancelListener;

public interface FundsFillingContract extends MvpView<FundsFillingPresenter> {

    /**
     * The view receives this through setPaymentCallback, with one method each for success, finish
     * and cancel.
     */
    interface PaymentCallback {
        void onSuccess();

        void onFinish();

        void onCancel();
    }

    void showGpayCardInfo(PaymentOptions.GpayCardInfo gpayCardInfo);

    PaymentManager getRouter();

    Analytics getPaymentAdapter();

    void showMessage(final String message);

    void showProgress();

    void hideProgress();

    void setOrderStatus(final OrderStatus orderStatus);

    void showAccountInfo();

    void setPaymentCallback(final PaymentCallback paymentCallback);

    void showTransferConfirmed();

    /**
     * Asks the code that the card's bank sent, as the finishing screen does.
     */
    void showCardAuth(OrderCancelListener.Callback callback);

    void clearInput();

    /**
     * The presenter passes one of these two states to setOrderStatus: the order is either not yet
     * created or already created.
     */
    enum OrderStatus {
        UNCREATED_ORDER,
        CREATED_ORDER
    }
}
