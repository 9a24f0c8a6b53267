/*
 * Lists the actions on a past order, turns the tapped row back into its action, and hands the
 * stored order to the matching listener method.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.orderfeedback.OrderHistoryDetailFragment;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

/**
 * The more actions on a past order: its chat, a new order from its pickup or to its
 * destination, the way back, and removing it from the history.
 */
public class OrderHistoryOptionsDialog extends DialogFragment {
    /**
     * This order is both the order of the rows and the key: the tapped index picks a resource id,
     * and onAction tells the actions apart by that id.
     */
    private static final int[] ACTIONS = {R.string.order_history_view_chat, R.string.order_history_use_departure,
            R.string.order_history_use_arrival, R.string.order_history_reverse_order, R.string.order_history_delete};

    private OrdersHistoryItem m_order;
    private OrderHistoryDetailFragment.ActionListener m_listener;

    public void setOrder(OrdersHistoryItem order) {
        m_order = order;
    }

    public void setListener(OrderHistoryDetailFragment.ActionListener listener) {
        m_listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The titles are resolved because setItems needs text; index i of titles matches
        // ACTIONS[i].
        String[] titles = new String[ACTIONS.length];
        for (int i = 0; i < ACTIONS.length; i++) {
            titles[i] = getString(ACTIONS[i]);
        }
        // Cancel has no listener, so it only closes the list; setOrder and setListener must run
        // before a row is tapped.
        return new AlertDialog.Builder(requireContext())
                .setItems(titles, (dialog, which) -> onAction(ACTIONS[which]))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The chat row calls onTipsOpened, pickup calls onCrewInfoOpened, destination calls
     * onStatisticsOpened and the way back calls onRateRequested. Any other id, which among the
     * five is only delete, calls onCancelRequested. For example, tapping the third row gives which
     * 2, so ACTIONS[2] is the destination id and onStatisticsOpened runs.
     */
    private void onAction(int action) {
        if (action == R.string.order_history_view_chat) {
            m_listener.onTipsOpened(m_order);
        } else if (action == R.string.order_history_use_departure) {
            m_listener.onCrewInfoOpened(m_order);
        } else if (action == R.string.order_history_use_arrival) {
            m_listener.onStatisticsOpened(m_order);
        } else if (action == R.string.order_history_reverse_order) {
            m_listener.onRateRequested(m_order);
        } else {
            m_listener.onCancelRequested(m_order);
        }
    }
}
