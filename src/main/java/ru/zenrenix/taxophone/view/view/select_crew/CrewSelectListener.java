/*
 * A vertical panel of a title, a point's coordinates and an OK button. It starts hidden and shows
 * only while its display state is VISIBLE. OK hides the panel, then asks the callback to show the
 * main map. setLocation and updateLocation store a point and redraw its text, and updateLocation
 * first clears the updating flag. The work mode is only stored and read back here.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.location.Location;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;

/**
 * The ride screen's panel over the map that shows a point: the user's, to send in the chat, or
 * the driver's; its button goes back to the order.
 */
public class CrewSelectListener extends LinearLayout {

    /** Whose point the panel shows. */
    public enum WorkMode { CHAT, DRIVER_LOCATION }

    /** Told when the user leaves the panel. */
    public interface Callback {
        void showMainMap();
    }

    /**
     * Starts HIDDEN to match the GONE visibility set in the constructor; setDisplayState keeps the
     * two in step.
     */
    private OrderSlidingPanel.DisplayState m_displayState = OrderSlidingPanel.DisplayState.HIDDEN;
    private WorkMode m_workMode = WorkMode.CHAT;
    private Callback m_listener;
    private Location m_location;
    private boolean m_updating;
    private final TextView m_title;
    private final TextView m_point;
    private final Button m_finish;

    public CrewSelectListener(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        m_title = new TextView(context);
        addView(m_title);
        m_point = new TextView(context);
        addView(m_point);
        m_finish = new Button(context);
        m_finish.setText(R.string.app_ok);
        m_finish.setOnClickListener(v -> {
            // The panel hides before the callback runs, so it closes even when no listener is set.
            setDisplayState(OrderSlidingPanel.DisplayState.HIDDEN);
            if (m_listener != null) {
                m_listener.showMainMap();
            }
        });
        addView(m_finish);
    }

    public void setListener(Callback listener) {
        m_listener = listener;
    }

    public OrderSlidingPanel.DisplayState getDisplayState() {
        return m_displayState;
    }

    /**
     * Any state other than VISIBLE makes the view GONE.
     */
    public void setDisplayState(OrderSlidingPanel.DisplayState displayState) {
        m_displayState = displayState;
        setVisibility(displayState == OrderSlidingPanel.DisplayState.VISIBLE ? VISIBLE : GONE);
    }

    public WorkMode getWorkMode() {
        return m_workMode;
    }

    public void setWorkMode(WorkMode workMode) {
        m_workMode = workMode;
    }

    public void setTopBarTitle(int title) {
        m_title.setText(title);
    }

    public void setFinishButtonEnabled(boolean enabled) {
        m_finish.setEnabled(enabled);
    }

    /** While updating, the point shown is the last one until the new one comes. */
    public void setUpdating(boolean updating) {
        m_updating = updating;
    }

    public void setLocation(Location location) {
        m_location = location;
        refresh();
    }

    /**
     * The updating flag is cleared before the point is stored, so the wait ends as the new point
     * is drawn.
     */
    public void updateLocation(Location location) {
        setUpdating(false);
        setLocation(location);
    }

    public void refresh() {
        // With no location the text is empty; otherwise the latitude and then the longitude fill
        // the point_coordinates format string.
        m_point.setText(m_location == null ? "" : getResources().getString(R.string.point_coordinates,
                m_location.getLatitude(), m_location.getLongitude()));
    }
}
