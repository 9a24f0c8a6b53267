/*
 * Hosts a ChatView in HISTORY mode for one order-history item. The listener and item are handed in
 * through setters and only pushed into the ChatView in onResume, which also makes it visible and
 * refreshes it. onPause hides it again. The ChatView is released when a new view replaces it and
 * when the fragment is destroyed.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import base.BaseFragment;

public class OrderChatFragment extends BaseFragment {

    private ChatView chatView;
    private ChatView.ChatListener chatListener;
    private OrdersHistoryItem historyItem;

    /**
     * Stored only; the value reaches the ChatView on the next onResume, so it should be set before
     * the fragment resumes.
     */
    public void setListener(ChatView.ChatListener listener) {
        this.chatListener = listener;
    }

    public void setHistoryItem(OrdersHistoryItem item) {
        this.historyItem = item;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_chat, container, false);
    }

    @Override
    public void onDestroy() {
        if (chatView != null) {
            chatView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field outlives the fragment's view. When a new view is created, the ChatView from
        // the previous view is released before being replaced.
        if (chatView != null) {
            chatView.release();
        }
        chatView = view.findViewById(R.id.chat_view);
        chatView.setWorkMode(ChatView.WorkMode.HISTORY);
    }

    @Override
    public void onPause() {
        // Hidden on pause and made VISIBLE again in onResume, so the chat only shows while the
        // fragment is resumed.
        chatView.setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chatView != null) {
            // Listener and item are re-applied on every resume, so changes made through the
            // setters while paused take effect here.
            chatView.setListener(chatListener);
            chatView.setHistoryItem(historyItem);
            chatView.setDisplayState(OrderSlidingPanel.DisplayState.VISIBLE);
            chatView.refresh();
        }
        // The top bar update only happens when the host is OrdersHistoryActivity.
        if (getActivity() instanceof OrdersHistoryActivity) {
            ((OrdersHistoryActivity) getActivity()).updateTopBarChat();
        }
    }
}
