package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.R;

/**
 * The panel of the order's screen that slides over the map; as the ride screen's acceleration
 * panel it offers sums to add to the order's price, one of which is sent as an order update.
 */
public class OrderSlidingPanel extends LinearLayout {

    /**
     * Whether a panel shows.
     */
    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    /** Told when an acceleration is to be sent and when the panel has closed. */
    public interface PanelListener {
        void reloadOrderData();

        void restorePanelsAfterTransition();
    }

    /** Runs when a panel that cancels the order has closed. */
    public interface CancelCallback {
        void onCancel();
    }

    /** Runs when a panel's transition has ended. */
    public interface FinishCallback {
        void onFinish();
    }

    private DisplayState m_displayState = DisplayState.HIDDEN;
    private PanelListener m_listener;
    private boolean m_expanded;
    private boolean m_canAccelerate = true;
    private boolean m_listenOrderStateUpdate;
    private double m_lastAccelerationValue;
    private final TextView m_message;

    public OrderSlidingPanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);
        m_message = new TextView(context);
        m_message.setId(R.id.acceleration_message);
        m_message.setText(R.string.acceleration_title);
        addView(m_message);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        for (int value : getResources().getIntArray(R.array.acceleration_values)) {
            Button button = new Button(context);
            button.setText(PaymentManager.getInstance().formatPrice(value));
            button.setOnClickListener(v -> accelerate(value));
            buttons.addView(button);
        }
        addView(buttons);
    }

    public void setAccelerationCompletedListener(PanelListener listener) {
        m_listener = listener;
    }

    public DisplayState getDisplayState() {
        return m_displayState;
    }

    public void setDisplayState(DisplayState displayState) {
        m_displayState = displayState;
        m_expanded = displayState == DisplayState.VISIBLE;
        setVisibility(m_expanded ? VISIBLE : GONE);
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    /** The panel shows its sums only while no acceleration waits for the server. */
    public boolean isSemiExpanded() {
        return m_expanded && !m_canAccelerate;
    }

    /**
     * Sends the sum as the order's acceleration, once until the server answers.
     */
    private void accelerate(double value) {
        if (!m_canAccelerate || m_listener == null) {
            return;
        }
        m_canAccelerate = false;
        m_lastAccelerationValue = value;
        OrderManager.getInstance().setAcceleration(value);
        m_listener.reloadOrderData();
    }

    public double getLastAccelerationValue() {
        return m_lastAccelerationValue;
    }

    public void setCanAccelerate(boolean canAccelerate) {
        m_canAccelerate = canAccelerate;
    }

    public void resetAcceleration() {
        m_lastAccelerationValue = 0;
        m_canAccelerate = true;
        m_message.setText(R.string.acceleration_title);
    }

    public boolean isListenOrderStateUpdate() {
        return m_listenOrderStateUpdate;
    }

    /** The panel closes at the order's next state update. */
    public void setListenOrderStateUpdate(boolean listen) {
        m_listenOrderStateUpdate = listen;
    }

    public void onOrderUpdated() {
        m_message.setText(R.string.acceleration_sent);
    }

    public void onOrderUpdateFailed(Throwable error) {
        m_canAccelerate = true;
        m_message.setText(R.string.acceleration_failed);
    }

    public void hidePanel() {
        setDisplayState(DisplayState.HIDDEN);
    }

    /** Gives the screen its panels back (while this one still shows), then hides it. */
    public void closePanel() {
        if (m_listener != null) {
            m_listener.restorePanelsAfterTransition();
        }
        hidePanel();
    }

    /** Shows the panel again after the map was moved under it. */
    public void restorePanel() {
        setAlpha(1f);
        setVisibility(m_expanded ? VISIBLE : GONE);
    }
}
