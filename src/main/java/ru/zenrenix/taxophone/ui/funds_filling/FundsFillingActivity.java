package ru.zenrenix.taxophone.ui.funds_filling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The balance top-up (FundsFillingView) over the screen that opened it, with the overlay shown
 * while money is transferred; its result is OK once a payment went through. Closing it tells the
 * screen that opened it.
 */
public class FundsFillingActivity extends BaseActivity implements FundsFillingContract.PaymentCallback {
    TopBarView topBarView;
    ViewGroup container;
    View shadow;
    ProgressBar progress;
    TextView waitMsg;

    private FundsFillingView m_view;

    /**
     * Opens the top-up; onClose, when given, runs once it closes.
     */
    public static void start(Context context, Runnable onClose) {
        startWithOnClose(context, new Intent(context, FundsFillingActivity.class), onClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_view = new FundsFillingView(this, null);
        m_view.setPaymentCallback(this);
        setStandardContent(R.layout.activity_funds_filling, R.string.funds_filling_title, m_view);
    }

    void showTransfer(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        shadow.setVisibility(visibility);
        progress.setVisibility(visibility);
        waitMsg.setVisibility(visibility);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FundsFillingView.REQUEST_GPAY) {
            m_view.onGpayResult(resultCode, data);
        }
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK);
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onCancel() {
        setResult(RESULT_CANCELED);
    }
}
