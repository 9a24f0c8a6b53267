package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import orders.OrderManager;
import ru.zenrenix.taxophone.R;

/**
 * The ride screen's bar under the crew lists: how many crews are near the pickup, or that none
 * is, and the wait while they load.
 */
public class CrewListView extends LinearLayout {

    /** Told when the crews near the pickup changed. */
    public interface OrderCrewsListener {
        void onCrewListChanged();
    }

    private OrderCrewsListener m_listener;
    private final TextView m_text;
    private final ProgressBar m_progress;
    private boolean m_blocked;
    private boolean m_listVisible = true;
    private boolean m_routeVisible;

    public CrewListView(Context context) {
        super(context);
        m_text = new TextView(context);
        m_text.setId(R.id.crew_list_text);
        addView(m_text);
        m_progress = new ProgressBar(context);
        m_progress.setVisibility(GONE);
        addView(m_progress);
        setOnClickListener(v -> {
            if (!m_blocked && m_listener != null) {
                m_listener.onCrewListChanged();
            }
        });
    }

    public void setListener(OrderCrewsListener listener) {
        m_listener = listener;
    }

    /** The count of the crews near the pickup, from the last price estimate. */
    public void refresh() {
        int count = OrderManager.getInstance().getPreliminaryInfo() != null
                && OrderManager.getInstance().getPreliminaryInfo().getCrews() != null
                ? OrderManager.getInstance().getPreliminaryInfo().getCrews().size() : 0;
        if (count == 0) {
            showEmptyState();
        } else {
            m_text.setText(getResources().getQuantityString(R.plurals.crews_near_pickup, count, count));
        }
        m_text.setVisibility(m_listVisible ? VISIBLE : GONE);
    }

    public void showEmptyState() {
        m_text.setText(R.string.crews_near_pickup_none);
    }

    public void setLoading(boolean loading) {
        m_progress.setVisibility(loading ? VISIBLE : GONE);
    }

    /** While blocked, a tap does not open the lists. */
    public void setBlocked(boolean blocked) {
        m_blocked = blocked;
    }

    public void setListVisible(boolean visible) {
        m_listVisible = visible;
        refresh();
    }

    /** The order's route shows on the map beside the crews. */
    public void setRouteVisible(boolean visible) {
        m_routeVisible = visible;
    }

    public void setPanelHidden(boolean hidden) {
        setVisibility(hidden ? GONE : VISIBLE);
    }
}
