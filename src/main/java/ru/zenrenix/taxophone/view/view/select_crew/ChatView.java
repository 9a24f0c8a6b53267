/*
 * Shows an order's chat as a vertical list of rows. refresh picks the order id by mode: the
 * history item in HISTORY mode and the created order in STATE mode. It then loads that order's
 * chat from the server once for each order id, parses the "messages" JSON array with Gson and
 * builds one row for each message on the main thread. The unread count is the number of messages
 * loaded minus the number seen. Opening the panel, or a load that finishes while the view is
 * visible, marks every message as seen. release disposes a load still in progress.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import crew.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import xh.OrderItem;
import xh.OrderPanelAnimator;

/**
 * The chat of an order with its driver and the dispatcher. In the history mode it shows a past
 * order's messages, loaded from the server; a message that sent the driver's location opens it
 * on the map.
 */
public class ChatView extends BaseView {
    private final LinearLayout m_messages;
    private final TextView m_empty;
    private ChatListener m_listener;
    private WorkMode m_workMode = WorkMode.HISTORY;
    private OrdersHistoryItem m_historyItem;
    private Order m_createdOrder;
    private Crew m_crew;
    /**
     * The size of the most recently loaded message list.
     */
    private int m_messageCount;
    /**
     * How many of the loaded messages the user has seen. For example, 5 loaded and 3 seen gives an
     * unread count of 2.
     */
    private int m_seenCount;
    private boolean m_internetAvailable = true;
    /**
     * The last order whose messages were loaded. Zero means none, and reloadMessages sets it to
     * zero to force a new load.
     */
    private long m_loadedOrderId;
    /**
     * The last order shown, kept separately so that a reload of the same order keeps its seen
     * count.
     */
    private long m_shownOrderId;
    /**
     * Starts disposed, so the first refresh does not treat a load as already running. The code
     * takes a non-disposed value to mean a load is in progress.
     */
    private Disposable m_loading = Disposables.disposed();
    private OrderSlidingPanel.DisplayState m_displayState = OrderSlidingPanel.DisplayState.HIDDEN;

    public enum WorkMode {
        HISTORY,
        /** The live order's chat with its driver. */
        STATE
    }

    public interface ChatListener {
        void onChatOpened();

        void onLoadingStarted();

        void onLoadingFinished();

        void onChatUpdated();

        void onCoordsClick(OrderPanelAnimator animator);

        /**
         * True when the listener has handled the error.
         */
        boolean onError(Throwable t);

        void onChatClosed();
    }

    /**
     * A message: who wrote it ("client", "driver" or "dispatcher"), its text and time, and the
     * point of a location sent.
     */
    private static class Message {
        @SerializedName("from")
        String from;

        @SerializedName("text")
        String text;

        @SerializedName("time")
        String time;

        @SerializedName("lat")
        Double latitude;

        @SerializedName("lon")
        Double longitude;
    }

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_chat_view, this, true);
        m_messages = findViewById(R.id.chat_messages);
        m_empty = findViewById(R.id.chat_empty);
    }

    public void setWorkMode(WorkMode workMode) {
        m_workMode = workMode;
    }

    public void setListener(ChatListener listener) {
        m_listener = listener;
    }

    public void setHistoryItem(OrdersHistoryItem historyItem) {
        m_historyItem = historyItem;
    }

    /** The live order whose chat the view shows (STATE mode). */
    public void setCreatedOrder(Order order) {
        m_createdOrder = order;
    }

    /** The crew the user writes to. */
    public void setCrewInfo(Crew crew) {
        m_crew = crew;
    }

    public OrderSlidingPanel.DisplayState getDisplayState() {
        return m_displayState;
    }

    /** The messages that came since the chat last showed. */
    public int getUnreadCount() {
        return m_messageCount - m_seenCount;
    }

    public void setInternetAvailable(boolean available) {
        m_internetAvailable = available;
        // Going offline shows the error text; going online again does not hide it, and only a
        // later load replaces it.
        if (!available) {
            m_empty.setText(R.string.chat_load_error);
            m_empty.setVisibility(VISIBLE);
        }
    }

    /** Loads the messages again, even those of the order already loaded. */
    public void reloadMessages() {
        // A real order id is never zero, because refresh stops on zero, so after this the current
        // order no longer counts as loaded.
        m_loadedOrderId = 0;
        refresh();
    }

    public void refreshChat() {
        reloadMessages();
    }

    public void setDisplayState(OrderSlidingPanel.DisplayState displayState) {
        // Computed before the assignment so the listener hears only of real changes between shown
        // and hidden.
        boolean changed = m_displayState != displayState;
        m_displayState = displayState;
        boolean visible = displayState == OrderSlidingPanel.DisplayState.VISIBLE;
        if (visible) {
            // Opening the panel marks every loaded message as seen, which brings the unread count
            // to zero.
            m_seenCount = m_messageCount;
        }
        setVisibility(visible ? VISIBLE : GONE);
        if (m_listener != null && changed) {
            if (visible) {
                m_listener.onChatOpened();
            } else {
                m_listener.onChatClosed();
            }
        }
    }

    /**
     * Loads the history item's messages, once for each order.
     */
    @Override
    public void refresh() {
        // An id of zero, meaning there is no item or order for the current mode, stops the load in
        // the next check.
        long orderId = m_workMode == WorkMode.HISTORY ? (m_historyItem != null ? m_historyItem.getOrderId() : 0)
                : (m_createdOrder != null ? m_createdOrder.getId() : 0);
        // Skips the load when there is no order, the order is already loaded, a load is running,
        // or the device is offline. onLoadingFinished is sent only when no load is running, so a
        // load in progress does not get a second finish.
        if (orderId == 0 || orderId == m_loadedOrderId || !m_loading.isDisposed() || !m_internetAvailable) {
            if (m_listener != null && m_loading.isDisposed()) {
                m_listener.onLoadingFinished();
            }
            return;
        }
        if (m_listener != null) {
            m_listener.onLoadingStarted();
        }
        // The response's "messages" field is parsed into Message objects before switching to the
        // main thread, where the rows are built.
        m_loading = ApiClient.request(() -> OrderApi.getInstance().getChat(AuthManager.getInstance().getToken(), orderId))
                .map(data -> new Gson().<List<Message>>fromJson(data.get("messages"), new TypeToken<List<Message>>() { }.getType()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(messages -> showMessages(orderId, messages), this::onLoadError);
    }

    private void showMessages(long orderId, List<Message> messages) {
        m_loadedOrderId = orderId;
        // A different order resets the seen count to zero, so all its messages count as unread.
        // The same order keeps the count.
        if (orderId != m_shownOrderId) {
            m_seenCount = 0;
            m_shownOrderId = orderId;
        }
        m_messageCount = messages.size();
        // Messages that arrive while the chat is on screen count as seen at once.
        if (getVisibility() == VISIBLE) {
            m_seenCount = m_messageCount;
        }
        m_messages.removeAllViews();
        for (Message message : messages) {
            // Any author other than "client" or "driver", including a missing one, shows as the
            // dispatcher. The time shows the characters at positions 11 to 15 of the time string,
            // and a string shorter than 16 characters shows no time.
            View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_chat_message, m_messages, false);
            ((TextView) row.findViewById(R.id.chat_message_author)).setText("client".equals(message.from) ? R.string.chat_author_client
                    : "driver".equals(message.from) ? R.string.chat_author_driver : R.string.chat_author_dispatcher);
            ((TextView) row.findViewById(R.id.chat_message_time)).setText(message.time != null && message.time.length() >= 16
                    ? message.time.substring(11, 16) : null);
            TextView text = row.findViewById(R.id.chat_message_text);
            // A message with both coordinates shows a header in place of its text, and tapping the
            // row opens that point.
            if (message.latitude != null && message.longitude != null) {
                text.setText(R.string.chat_msg_driver_coords_header);
                text.setTextColor(getContext().getColor(R.color.accent));
                OrderItem location = new OrderItem(message.latitude, message.longitude);
                row.setOnClickListener(v -> onCoordsClick(location));
            } else {
                text.setText(message.text);
            }
            m_messages.addView(row);
        }
        // The empty label shows only when the loaded list has no messages, and this also hides any
        // earlier error text.
        m_empty.setVisibility(messages.isEmpty() ? VISIBLE : GONE);
        if (m_listener != null) {
            m_listener.onLoadingFinished();
            m_listener.onChatUpdated();
        }
    }

    private void onCoordsClick(OrderItem location) {
        // Stored on the history item because the map's DRIVER_LOCATION display reads
        // getDriverLocation from the history manager's pending item.
        if (m_historyItem != null) {
            m_historyItem.setDriverLocation(location);
        }
        if (m_listener != null) {
            m_listener.onCoordsClick(OrderPanelAnimator.DRIVER_LOCATION);
        }
    }

    private void onLoadError(Throwable t) {
        // A listener that returns true takes over the error, so the default handling and the error
        // text are skipped. onLoadingFinished is still sent either way.
        if (m_listener == null || !m_listener.onError(t)) {
            ErrorHandlers.getInstance().handle(t);
            m_empty.setText(R.string.chat_load_error);
            m_empty.setVisibility(VISIBLE);
        }
        if (m_listener != null) {
            m_listener.onLoadingFinished();
        }
    }

    /**
     * Stops loading.
     */
    public void release() {
        // After disposing, m_loading counts as disposed, so the next refresh may start a new load.
        m_loading.dispose();
    }
}
