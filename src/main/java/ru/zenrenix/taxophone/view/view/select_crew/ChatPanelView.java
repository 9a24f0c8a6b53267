/*
 * Builds a cancel panel in code: a title, one radio button for each entry of the cancel_reasons
 * array, and confirm and back buttons. Confirm with a reason chosen stores that reason's text in
 * the order manager, hides the panel, tells the close callback, and then runs the cancel callback.
 * Back hides the panel and tells the listener that the order goes on. The display state decides
 * visibility; the panel starts hidden. The cancel state is only held here for callers and is never
 * read by the panel itself.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import xh.CrewState;

/**
 * The ride screen's cancel panel: the reasons to choose one from, then the order is cancelled with
 * it; or back to the order.
 */
public class ChatPanelView extends LinearLayout {

    /** Told when the user goes back to the order. */
    public interface Listener {
        void onResumeOrderFlow();
    }

    /** Told when the panel has closed. */
    public interface Callback {
        void onChatDismissed();
    }

    /**
     * Starts HIDDEN to match the GONE visibility set in the constructor.
     */
    private OrderSlidingPanel.DisplayState m_displayState = OrderSlidingPanel.DisplayState.HIDDEN;
    /**
     * Only stored and returned; the panel's own logic never reads it.
     */
    private CrewState m_cancelState;
    private Listener m_listener;
    private Callback m_closeListener;
    private OrderSlidingPanel.CancelCallback m_cancelCallback;
    private final RadioGroup m_reasons;

    public ChatPanelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.white);
        setVisibility(GONE);
        TextView title = new TextView(context);
        title.setText(R.string.cancel_reasons_title);
        addView(title);
        m_reasons = new RadioGroup(context);
        m_reasons.setId(R.id.cancel_reasons);
        String[] reasons = getResources().getStringArray(R.array.cancel_reasons);
        for (int i = 0; i < reasons.length; i++) {
            RadioButton reason = new RadioButton(context);
            // Ids start at 1 because RadioGroup reports -1 when nothing is checked, and id i + 1
            // maps back to array index checked - 1. For example, the third reason gets id 3 and
            // index 2.
            reason.setId(i + 1);
            reason.setText(reasons[i]);
            m_reasons.addView(reason);
        }
        addView(m_reasons);
        Button confirm = new Button(context);
        confirm.setId(R.id.cancel_reasons_confirm);
        confirm.setText(R.string.cancel_reasons_confirm);
        confirm.setOnClickListener(v -> confirm());
        addView(confirm);
        Button back = new Button(context);
        back.setId(R.id.cancel_reasons_back);
        back.setText(R.string.cancel_penalty_keep);
        back.setOnClickListener(v -> back());
        addView(back);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setViewCloseListener(Callback closeListener) {
        m_closeListener = closeListener;
    }

    /** What runs once a reason is chosen; null leaves the order as it is. */
    public void setCancelCallback(OrderSlidingPanel.CancelCallback cancelCallback) {
        m_cancelCallback = cancelCallback;
    }

    public void setCancelState(CrewState cancelState) {
        m_cancelState = cancelState;
    }

    public CrewState getCancelState() {
        return m_cancelState;
    }

    public OrderSlidingPanel.DisplayState getDisplayState() {
        return m_displayState;
    }

    public void setDisplayState(OrderSlidingPanel.DisplayState displayState) {
        m_displayState = displayState;
        // Any state other than VISIBLE makes the view GONE.
        setVisibility(displayState == OrderSlidingPanel.DisplayState.VISIBLE ? VISIBLE : GONE);
    }

    /**
     * Nothing happens until a reason is chosen.
     */
    private void confirm() {
        int checked = m_reasons.getCheckedRadioButtonId();
        // Catches -1, the id RadioGroup gives when no reason is checked, so confirming without a
        // choice does nothing.
        if (checked <= 0) {
            return;
        }
        // Reads the array again and indexes it by the id set in the constructor, so both reads
        // must see the same entries in the same order.
        OrderManager.getInstance().setCancelReason(getResources().getStringArray(R.array.cancel_reasons)[checked - 1]);
        // Closing comes first, so the panel is hidden and the dismiss callback has run before the
        // cancellation starts.
        close();
        if (m_cancelCallback != null) {
            m_cancelCallback.onCancel();
        }
    }

    private void back() {
        close();
        if (m_listener != null) {
            m_listener.onResumeOrderFlow();
        }
    }

    /**
     * Shared by confirm and back, so both paths hide the panel and notify the close callback the
     * same way.
     */
    private void close() {
        setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        if (m_closeListener != null) {
            m_closeListener.onChatDismissed();
        }
    }
}
