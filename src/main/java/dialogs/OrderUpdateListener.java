/*
 * Offers to create a road event at a map point. The screen sets the point and the listener, ok
 * hands the stored point to onRoadEventPointChosen, and cancel passes no action.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;
import xh.OrderItem;

/**
 * Offers to tell of a road event at the point of the map that was held.
 */
public class OrderUpdateListener extends BaseDialogFragment {

    public interface Listener {
        void onRoadEventPointChosen(OrderItem point);
    }

    private Listener m_listener;
    /**
     * Passed to the listener as it stands when ok is pressed, so calling setPoint after showing
     * changes what is sent.
     */
    private OrderItem m_point;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setPoint(OrderItem point) {
        m_point = point;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return buildDialog(R.string.road_event_create_msg, R.string.app_ok, () -> m_listener.onRoadEventPointChosen(m_point),
                R.string.cancel, null);
    }
}
